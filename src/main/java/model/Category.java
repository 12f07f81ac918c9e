package model;

import java.util.List;

/**
 * The web-protection blocks of the report period: their count and the blocked pages. Natural
 * order is the largest count first.
 */
public class Category implements Comparable<Category> {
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

    @Override
    public int compareTo(Category o) {
        return Integer.compare(o.count, count);
    }
}
