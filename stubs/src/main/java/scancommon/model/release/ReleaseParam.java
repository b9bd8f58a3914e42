// Stand-in for the scan server's API (no registry serves it): only the members this plug-in calls.
package scancommon.model.release;

public class ReleaseParam {
    private String name;
    private String displayName;
    private String value;
    private boolean required;
    private boolean init;
    private boolean password;
    private boolean overridable;

    public ReleaseParam() {
    }

    public ReleaseParam(String name, String displayName, String value, boolean required, boolean init, boolean password,
            boolean overridable) {
        this.name = name;
        this.displayName = displayName;
        this.value = value;
        this.required = required;
        this.init = init;
        this.password = password;
        this.overridable = overridable;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isPassword() {
        return password;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }

    public void setOverridable(boolean overridable) {
        this.overridable = overridable;
    }

    @Override
    public String toString() {
        return String.format("%s (%s) = \"%s\" required=%b init=%b password=%b overridable=%b", name, displayName, value, required,
                init, password, overridable);
    }
}
