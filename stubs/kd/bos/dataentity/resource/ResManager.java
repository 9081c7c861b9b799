/* Stand-in for the platform's resource manager: it has no translations, so it gives the given text with the args formatted in. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
