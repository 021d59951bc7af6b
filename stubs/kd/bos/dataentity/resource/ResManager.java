/* Stand-in for the platform: localised texts. Only the default (Chinese) text is held, so the
 * text passed in is the text returned, formatted with the arguments where there are any. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceKey, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
