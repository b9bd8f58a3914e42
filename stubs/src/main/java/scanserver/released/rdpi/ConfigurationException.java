// Stand-in for the scan server's API (no registry serves it): only the members this plug-in calls.
package scanserver.released.rdpi;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
