package scanserver.released.dests;

import com.telnotra.sharepoint.gui.SharePointOnlineIndexPanel;
import com.telnotra.sharepoint.online.util.ReleaseCommon;

import java.util.Arrays;

import scanclient.util.ObjUtils;

import scancommon.model.release.DestinationHelper;
import scancommon.model.release.DestinationVersioning;
import scancommon.model.release.ReleaseDestination;
import scancommon.model.release.ReleaseParam;

public class SharepointOnlineHelper implements DestinationHelper, DestinationVersioning {
	private static final String COMPATIBILITY_VERSION = "1.0";
    /**
     * This internal name is what getName returns. It is separate from the display name used in
     * getDefinition.
     */
    private static final String DESTINATION_NAME = "SharepointOnlineExport";

    @Override
    public String getName() {
        return DESTINATION_NAME;
    }

    @Override
    public ReleaseDestination getDefinition() {

        // create the destination definition
        ReleaseDestination releaseDestination = new ReleaseDestination("Sharepoint Online Export", SharePointOnlineReleaseIt.class.getName());

        // set configuration panel
        releaseDestination.setConfigurationHelperClass(SharePointOnlineIndexPanel.class.getName());

        // set parameters
        releaseDestination.setParameters(Arrays.asList(
                // Global Parameters
                new ReleaseParam("ConcurrentThreads", "Threads", "1", true, true, false, false),
                new ReleaseParam("AuthenticationMethod", "Authentication Method", "", true, true, false, false),
                new ReleaseParam("TenantName", "Tenant Name", "", true, true, false, false),
                new ReleaseParam("Site", "Site", "", true, true, false, false),
                new ReleaseParam("ClientId", "Client Id", "", false, false, false, false),
                new ReleaseParam("ClientSecret", "Client Secret", "", false, false, true, false),
                new ReleaseParam("RefreshToken", "Refresh Token", "", false, false, true, false),
                new ReleaseParam("WSUser", "Username", "", false, false, false, false),
                new ReleaseParam("WSPassword", "Password", "", false, false, true, false),

                // AppIndex Parameters
                new ReleaseParam("DocumentLibrary", "Document Library", "", true, false, false, true),

                new ReleaseParam("FolderPath", "Folder Path in Export Class", "", true, false, false, true),
                new ReleaseParam("DocumentNameFormat", "Document name Format", "", true, false, false, true),
                new ReleaseParam("IndexFieldMapper", "Index Fields Mapping", "", false, false, false, true),

                createParamDeleteTempFiles(),
                createParamConflictAction()
        ));

        return releaseDestination;
    }

	@Override
	public String getCompatibilityVersion() {
		return COMPATIBILITY_VERSION;
	}

    /**
     * Builds a new confirm deletion during release parameter.
     *
     * @return
     *            A new release parameter.
     */
    public static ReleaseParam createParamDeleteTempFiles() {
        ReleaseParam param = new ReleaseParam();

        // Technical details of the parameter.
        param.setName("deleteTempFiles");

        // Properties of the parameter.
        param.setDisplayName("Delete source files after successful export (Recommended)");
        // The value is stored as text and parsed with Boolean.parseBoolean. Anything other than
        // "true", in any case, keeps the source files.
        param.setValue("true");

        // Checkbox parameters
        param.setRequired(true);
        param.setInit(false);
        param.setPassword(false);
        param.setOverridable(true);

        return param;
    }

    /**
     * Builds a new conflict action parameter to set how the export
     * should behave when there is a conflict in the destination storage.
     *
     * @return
     *            A new release parameter.
     */
    public static ReleaseParam createParamConflictAction() {
        ReleaseParam param = new ReleaseParam();

        // Technical details of the parameter.
        param.setName("ConflictAction");

        // Properties of the parameter.
        param.setDisplayName("Action upon Conflict");
        // The value is stored as XML because release decodes it with ObjUtils.objFromXml. An
        // absent value there falls back to RENAME.
        param.setValue(ObjUtils.objToXml(ReleaseCommon.DEFAULT_PARAM_CONFLICT_ACTION));

        // Checkbox parameters
        param.setRequired(true);
        param.setInit(false);
        param.setPassword(false);
        param.setOverridable(true);

        return param;
    }

}
