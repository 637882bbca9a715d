// Stand-in for the host platform: the per-page string cache of a view.
package kd.bos.form;

public interface IPageCache {
    String getPageId();

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
