// Stand-in for the scan server's API (no registry serves it): only the members this plug-in calls.
package scanserver.released.rdpi;

public class ReleaseException extends Exception {
    public ReleaseException(String message) {
        super(message);
    }

    public ReleaseException(Throwable cause) {
        super(cause);
    }

    public ReleaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
