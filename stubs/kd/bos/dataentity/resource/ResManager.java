// Stand-in for the host platform's resource manager; not the real platform.
package kd.bos.dataentity.resource;

public class ResManager {
    /**
     * Ignores resourceId; the platform looks the text up by it.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }

    /** The text with %1, %2... filled in from args. */
    public static String loadResFormat(String text, String resourceId, String project, Object... args) {
        String result = text;
        for (int i = args.length; i >= 1; i--) {
            result = result.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return result;
    }
}
