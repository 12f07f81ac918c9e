package model;

/**
 * A row of the web-protection detail list: 0 a header with the count, 1 one blocked page.
 */
public class CategoryItem {
    private final int viewType;
    private final Category header;
    private final CategoryDetail record;

    public CategoryItem(int viewType, Category header, CategoryDetail record) {
        this.viewType = viewType;
        this.header = header;
        this.record = record;
    }

    public int getViewType() {
        return viewType;
    }

    public Category getHeader() {
        return header;
    }

    public CategoryDetail getRecord() {
        return record;
    }
}
