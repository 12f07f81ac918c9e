package highlight;

/**
 * The area the tutorial leaves clear in its dimmed overlay, in pixels of the overlay view.
 */
public class HighlightRect {
    public int left;
    public int top;
    public int width;
    public int height;

    @Override
    public String toString() {
        return left + ", " + top + ", " + width + " x " + height;
    }
}
