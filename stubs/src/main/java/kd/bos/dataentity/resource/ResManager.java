// Stand-in for the host platform's class of this name: returns the text itself (one language), formatted with
// its arguments when there are any.
package kd.bos.dataentity.resource;

public class ResManager {
    /**
     * The resource id and project are ignored, while the platform uses them to look up the text.
     */
    public static String loadKDString(String text, String resId, String project) {
        return text;
    }

    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (java.util.IllegalFormatException e) {
            return text;
        }
    }
}
