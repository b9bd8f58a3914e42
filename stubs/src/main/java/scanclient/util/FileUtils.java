// Stand-in for the scan server's API (no registry serves it): only the members this plug-in calls.
package scanclient.util;

public class FileUtils {
    /** The text after the last dot, or "" when there is none. */
    public static String extractFileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }
}
