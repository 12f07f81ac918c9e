package events;

/** A package was removed or went away with external storage. */
public class PackageRemovedEvent extends PackageEvent {

    public PackageRemovedEvent(String packageName, int userId) {
        super(packageName, userId);
    }
}
