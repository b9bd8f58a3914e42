// Stand-in for the scan server's API (no registry serves it): only the members this plug-in calls.
package scanserver.released.rdpi;

public interface ReleaseDestinationConfiguration {
    String getParameter(String name);
}
