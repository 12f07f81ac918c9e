package model;

import java.util.List;

/**
 * The web-protection blocks of the report period: their count and the blocked pages.
 */
public class Category {
    private int count;
    private final List<CategoryDetail> details;

    public Category(int count, List<CategoryDetail> details) {
        this.count = count;
        this.details = details;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<CategoryDetail> getDetails() {
        return details;
    }
}
