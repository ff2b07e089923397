// Stand-in for the host platform's interface of this name: the page's string cache.
package kd.bos.form;

public interface IPageCache {
    /** A null value removes the key. */
    void put(String key, String value);

    String get(String key);
}
