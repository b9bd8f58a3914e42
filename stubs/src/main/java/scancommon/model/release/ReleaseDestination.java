// Stand-in for the scan server's API (no registry serves it): only the members this plug-in calls.
package scancommon.model.release;

import java.util.List;

/** A destination's definition: its name, release class, configuration panel class and parameters. */
public class ReleaseDestination {
    private final String name;
    private final String releaseClass;
    private String configurationHelperClass;
    private List<ReleaseParam> parameters;

    public ReleaseDestination(String name, String releaseClass) {
        this.name = name;
        this.releaseClass = releaseClass;
    }

    public String getName() {
        return name;
    }

    public String getReleaseClass() {
        return releaseClass;
    }

    public String getConfigurationHelperClass() {
        return configurationHelperClass;
    }

    public void setConfigurationHelperClass(String configurationHelperClass) {
        this.configurationHelperClass = configurationHelperClass;
    }

    public List<ReleaseParam> getParameters() {
        return parameters;
    }

    public void setParameters(List<ReleaseParam> parameters) {
        this.parameters = parameters;
    }
}
