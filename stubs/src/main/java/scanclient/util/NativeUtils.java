// Stand-in for the scan server's API (no registry serves it): only the members this plug-in calls.
package scanclient.util;

public class NativeUtils {
    /** Replaces each character that a path name may not hold; the mode is not used here. */
    public static String replaceInvalidPathnameChars(int mode, String name, String replacement) {
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", replacement);
    }
}
