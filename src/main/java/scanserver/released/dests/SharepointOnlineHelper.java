/*
 * Describes the SharePoint Online export destination to the release framework: its internal name,
 * the class that performs releases (SharePointOnlineReleaseIt), the configuration panel class and
 * every parameter with its display name and default. The connection parameters feed
 * SharePointOnlineReleaseIt.configure, while the library, folder path, name format, field mapping,
 * delete and conflict parameters are read on each release call. The two static builders set
 * parameter properties through setters rather than the positional constructor.
 */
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
	/**
	 * Version string reported through getCompatibilityVersion.
	 */
	private static final String COMPATIBILITY_VERSION = "1.0";
    /**
     * Internal name returned by getName; the readable label "Sharepoint Online Export" in
     * getDefinition is a separate string.
     */
    private static final String DESTINATION_NAME = "SharepointOnlineExport";

    @Override
    public String getName() {
        return DESTINATION_NAME;
    }

    /**
     * Builds a new definition on each call. The first nine parameters are read once in configure,
     * where Threads, Authentication Method, Tenant Name and Site go through the required-field
     * helper and the rest through plain getParameter. The others are read on every release, where
     * Document Library, Document name Format and Index Fields Mapping use the required-field
     * helper and Folder Path does not.
     */
    @Override
    public ReleaseDestination getDefinition() {

        // create the destination definition
        ReleaseDestination releaseDestination = new ReleaseDestination("Sharepoint Online Export", SharePointOnlineReleaseIt.class.getName());

        // set configuration panel
        releaseDestination.setConfigurationHelperClass(SharePointOnlineIndexPanel.class.getName());

        // set parameters
        releaseDestination.setParameters(Arrays.asList(
                // Global Parameters
                new ReleaseParam(ReleaseCommon.PARAM_THREADS, "Threads", ReleaseCommon.DEF_MAX_THREADS, true, true, false, false),
                new ReleaseParam(ReleaseCommon.PARAM_AUTH_METHOD, "Authentication Method", "", true, true, false, false),
                new ReleaseParam(ReleaseCommon.PARAM_TENANT_NAME, "Tenant Name", "", true, true, false, false),
                new ReleaseParam(ReleaseCommon.PARAM_SITE, "Site", "", true, true, false, false),
                new ReleaseParam(ReleaseCommon.PARAM_CLIENT_ID, "Client Id", "", false, false, false, false),
                new ReleaseParam(ReleaseCommon.PARAM_CLIENT_SECRET, "Client Secret", "", false, false, true, false),
                new ReleaseParam(ReleaseCommon.PARAM_REFRESH_TOKEN, "Refresh Token", "", false, false, true, false),
                new ReleaseParam(ReleaseCommon.PARAM_WS_USERNAME, "Username", "", false, false, false, false),
                new ReleaseParam(ReleaseCommon.PARAM_WS_PASSWORD, "Password", "", false, false, true, false),

                // AppIndex Parameters
                new ReleaseParam(ReleaseCommon.PARAM_DOCUMENT_LIBRARY, "Document Library", "", true, false, false, true),

                new ReleaseParam(ReleaseCommon.PARAM_FOLDER_PATH, "Folder Path in Export Class", "", true, false, false, true),
                new ReleaseParam(ReleaseCommon.PARAM_DOCUMENT_NAME_FORMAT, "Document name Format", "", true, false, false, true),
                new ReleaseParam(ReleaseCommon.PARAM_INDEX_FIELD_MAPPER, "Index Fields Mapping", "", false, false, false, true),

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
        // The display name says deletion follows a successful export, and release deletes only
        // files whose upload returned without an exception.
        ReleaseParam param = new ReleaseParam();

        // Technical details of the parameter.
        param.setName(ReleaseCommon.PARAM_DELETE_TEMP_FILES);

        // Properties of the parameter.
        param.setDisplayName("Delete source files after successful export (Recommended)");
        // Stored as text; release reads it with Boolean.parseBoolean, so only "true" in any letter
        // case turns deletion on.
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
        param.setName(ReleaseCommon.PARAM_CONFLICT_ACTION);

        // Properties of the parameter.
        param.setDisplayName("Action upon Conflict");
        // The default is stored as the XML form of the enum value, which release decodes with
        // ObjUtils.objFromXml; if decoding gives null, release falls back to the same default
        // constant.
        param.setValue(ObjUtils.objToXml(ReleaseCommon.DEFAULT_PARAM_CONFLICT_ACTION));

        // Checkbox parameters
        param.setRequired(true);
        param.setInit(false);
        param.setPassword(false);
        param.setOverridable(true);

        return param;
    }

}
