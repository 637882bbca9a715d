// Stand-in for the host platform: a page cache kept in memory for the life of the view.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class PageCache {
    private final String pageId;
    private final Map<String, String> values = new HashMap<>();

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
