// Stand-in for the scan server's API (no registry serves it): only the members this plug-in calls.
package scanserver.released.rdpi;

/** Prints each entry to the console. */
public class ReleaseLog {
    public boolean isDebugEnabled() {
        return true;
    }

    public void debug(String message) {
        System.out.println("DEBUG " + message);
    }

    public void info(String message) {
        System.out.println("INFO " + message);
    }

    public void warn(String message) {
        System.out.println("WARN " + message);
    }

    public void error(String message) {
        System.out.println("ERROR " + message);
    }

    public void error(String message, Throwable cause) {
        error(message + ": " + cause);
    }
}
