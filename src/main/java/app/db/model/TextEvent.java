package app.db.model;

/**
 * Text read from the screen by an accessibility handler, posted on the event bus.
 */
public class TextEvent {
    private final String text;

    public TextEvent(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return "TextEvent{" + text + "}";
    }
}
