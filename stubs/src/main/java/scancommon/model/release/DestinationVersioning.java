// Stand-in for the scan server's API (no registry serves it): only the members this plug-in calls.
package scancommon.model.release;

public interface DestinationVersioning {
    String getCompatibilityVersion();
}
