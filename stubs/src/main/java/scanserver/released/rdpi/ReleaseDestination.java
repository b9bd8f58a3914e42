// Stand-in for the scan server's API (no registry serves it): only the members this plug-in calls.
package scanserver.released.rdpi;

public interface ReleaseDestination {
    void configure(ReleaseDestinationConfiguration configuration, ReleaseLog log) throws ConfigurationException;

    void start() throws LifecycleException;

    void release(ReleaseContext context) throws ReleaseException;

    void stop() throws LifecycleException;

    int getMaxConcurrentThreads();
}
