package events;

/** A package was added, updated or came back on external storage. */
public class PackageStateEvent extends PackageEvent {

    public PackageStateEvent(String packageName, int userId) {
        super(packageName, userId);
    }
}
