package model;

/**
 * One page that web protection blocked: why, where and when. Natural order is newest first.
 */
public class CategoryDetail implements Comparable<CategoryDetail> {
    private final String description;
    private final String url;
    private final long time;

    public CategoryDetail(String description, String url, long time) {
        this.description = description;
        this.url = url;
        this.time = time;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public long getTime() {
        return time;
    }

    @Override
    public int compareTo(CategoryDetail o) {
        return Long.compare(o.time, time);
    }
}
