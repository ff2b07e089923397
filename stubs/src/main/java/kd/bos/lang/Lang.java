// Stand-in for the host platform's enum of this name: the language of the request.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    /**
     * Always zh_CN in this stub, unlike the platform, which gives the current request's language.
     */
    public static Lang get() {
        return zh_CN;
    }
}
