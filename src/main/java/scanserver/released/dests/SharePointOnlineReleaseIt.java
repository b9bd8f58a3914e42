/*
 * Uploads each scanned document of a release item to a SharePoint Online document library, along
 * with index field values and a target folder. configure must run first: it stores the log, the
 * thread count and the connection settings in the shared SharepointConfig. release then clones
 * that config for each call and evaluates the field mapping and folder path expressions. It checks
 * that ImagesRelease left its output path, then sends each document through processDocument, which
 * builds the file name, and createDocument, which resolves conflicts, creates folders and uploads
 * by either the AATO365 branch or the facade's MSGraph calls. Temporary files of finished
 * documents can be deleted afterwards.
 */
package scanserver.released.dests;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnotra.sharepoint.online.facade.SPDTO;
import com.telnotra.sharepoint.online.facade.SharepointOnlineITFacade;
import com.telnotra.sharepoint.online.util.ReleaseCommon;
import com.telnotra.sharepoint.online.util.ReleaseUtil;
import com.telnotra.sharepoint.online.util.SharepointConfig;
import com.imagetrust.tc.model.object.IBatch;
import com.imagetrust.tc.model.object.IDocument;
import com.imagetrust.tc.model.object.IField;
import com.imagetrust.tc.model.object.IFolder;
import com.imagetrust.tc.model.object.INode;
import com.independentsoft.share.FieldValue;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scanclient.model.index.Field;
import scanclient.util.FileUtils;
import scanclient.util.NativeUtils;
import scanclient.util.ObjUtils;

import scancommon.model.release.ImageOutputUtils;

import scanserver.released.rdpi.ConfigurationException;
import scanserver.released.rdpi.LifecycleException;
import scanserver.released.rdpi.ReleaseContext;
import scanserver.released.rdpi.ReleaseDestination;
import scanserver.released.rdpi.ReleaseDestinationConfiguration;
import scanserver.released.rdpi.ReleaseException;
import scanserver.released.rdpi.ReleaseLog;
import scanserver.released.rdpi.ReleaseUtility;

public class SharePointOnlineReleaseIt implements ReleaseDestination {

    /**
     * Assigned only in configure, which therefore has to run before release or any helper that
     * logs.
     */
    private ReleaseLog LOG;
    /**
     * Zero until configure runs; configure always stores a value of at least 1.
     */
    private int threadNum;

    @Override
    public void stop() throws LifecycleException {
    }

    @Override
    public void start() throws LifecycleException {
    }

    @Override
    public int getMaxConcurrentThreads() {
        return threadNum;
    }

    /**
     * One instance is shared by all release calls on this destination. configure fills in the
     * connection settings, and each release sets the target list on its own copy.
     */
    private final SharepointConfig spConfig = new SharepointConfig();

    @Override
    public void configure(ReleaseDestinationConfiguration configuration, ReleaseLog log) throws ConfigurationException {
        LOG = log;
        String threadNumStr = ReleaseUtil.getReleaseDestinationRequiredParamField(configuration, ReleaseCommon.PARAM_THREADS);
        int threadCount;
        try {
            // A value that is not a decimal integer, such as "four" or "", ends configure with a
            // ConfigurationException before any connection setting is stored.
            threadCount = Integer.parseInt(threadNumStr);
        } catch (NumberFormatException ex) {
            throw new ConfigurationException("Error parsing concurrent threads parameter", ex);
        }
        // Zero or negative counts are not rejected: "0" or "-3" logs a warning and is stored as 1.
        if (threadCount <= 0) {
            log.warn(String.format("Invalid value for parameter %s: %d. Will assume 1 (single-threaded)", ReleaseCommon.PARAM_THREADS, threadCount));
            threadCount = 1;
        }
        threadNum = threadCount;

        String authMethod = ReleaseUtil.getReleaseDestinationRequiredParamField(configuration, ReleaseCommon.PARAM_AUTH_METHOD);

        String tenantName = ReleaseUtil.getReleaseDestinationRequiredParamField(configuration, ReleaseCommon.PARAM_TENANT_NAME);
        String siteStr = ReleaseUtil.getReleaseDestinationRequiredParamField(configuration, ReleaseCommon.PARAM_SITE);
        // The site arrives as serialized XML and is decoded into an SPDTO.Site; the credential
        // values below are read with plain getParameter, unlike the four values above.
        SPDTO.Site site = (SPDTO.Site) ObjUtils.objFromXml(siteStr);
        String clientId = configuration.getParameter(ReleaseCommon.PARAM_CLIENT_ID);
        String clientSecret = configuration.getParameter(ReleaseCommon.PARAM_CLIENT_SECRET);
        String username = configuration.getParameter(ReleaseCommon.PARAM_WS_USERNAME);
        String password = configuration.getParameter(ReleaseCommon.PARAM_WS_PASSWORD);
        String refreshToken = configuration.getParameter(ReleaseCommon.PARAM_REFRESH_TOKEN);

        // The auth method name is mapped to the AuthMehod enum here; createDocument later branches
        // on it to choose how folders are created and files uploaded.
        spConfig.setAuthMethod(ReleaseCommon.AuthMehod.get(authMethod));
        spConfig.setTenantName(tenantName);
        spConfig.setSite(site);
        spConfig.setClientId(clientId);
        spConfig.setClientSecret(clientSecret);
        spConfig.setUsername(username);
        spConfig.setPassword(password);
        spConfig.setRefreshToken(refreshToken);
    }

    /**
     * Extensions of every ImageOutputUtils image format, sized to the format count and filled once
     * when the class is loaded.
     */
    private static final Set<String> IMAGE_FILE_EXTENSIONS = new HashSet<>(ImageOutputUtils.ImageFormat.values().length);

    static {
        for (ImageOutputUtils.ImageFormat format : ImageOutputUtils.ImageFormat.values()) {
            IMAGE_FILE_EXTENSIONS.add(format.ext());
        }
    }

    @Override
    public void release(ReleaseContext context) throws ReleaseException {
        LOG.debug("SharePoint Online release start...");

        // Library, folder path, name format, field mapping, delete and conflict settings are
        // per-release parameters read on every call; the library arrives as XML and is decoded
        // into an SPDTO.List.
        String spListStr = ReleaseUtil.getRequiredParamField(context, ReleaseCommon.PARAM_DOCUMENT_LIBRARY);
        SPDTO.List spList = (SPDTO.List) ObjUtils.objFromXml(spListStr);
        SharepointConfig spConfig = this.spConfig.clone();
        spConfig.setList(spList);

        Gson gson = new Gson();
        String indexFieldsJson = ReleaseUtil.getRequiredParamField(context, ReleaseCommon.PARAM_INDEX_FIELD_MAPPER);
        Type stringMap = new TypeToken<Map<String, String>> () {}.getType();
        // The mapping is a JSON object from SharePoint field name to expression; each expression
        // is evaluated once here without a node, so every document of a batch gets the same field
        // values.
        Map<String, String> indexFieldsMap = gson.fromJson(indexFieldsJson, stringMap);
        Map<String, Object> indexFieldsMapAfterEval = new HashMap<>(  );
        for (Map.Entry<String, String> entry : indexFieldsMap.entrySet()) {
            // A JSON null skips the field entirely, while an expression that evaluates to null is
            // still kept and is handled differently by the two upload branches in createDocument.
            if( entry.getValue() == null) {
                continue;
            }
            Object objFieldValue = context.evaluateExpression( entry.getValue( ) );
            indexFieldsMapAfterEval.put( entry.getKey(), objFieldValue );
        }

        String folderPath = context.getReleaseParameter(ReleaseCommon.PARAM_FOLDER_PATH);

        String documentnameFormat = ReleaseUtil.getRequiredParamField(context, ReleaseCommon.PARAM_DOCUMENT_NAME_FORMAT);

        // Boolean.parseBoolean turns a missing value or anything but "true" (in any letter case)
        // into false, so files are kept unless deletion is switched on.
        boolean deleteTempFiles = Boolean.parseBoolean(context.getReleaseParameter(ReleaseCommon.PARAM_DELETE_TEMP_FILES));

        // The conflict action is stored as XML; a null result falls back to the shared default
        // constant.
        ReleaseCommon.ConflictAction conflictAction = (ReleaseCommon.ConflictAction) ObjUtils.objFromXml(context.getReleaseParameter(ReleaseCommon.PARAM_CONFLICT_ACTION));
        if(conflictAction == null){
            conflictAction = ReleaseCommon.DEFAULT_PARAM_CONFLICT_ACTION;
        }

        // Fails the whole release, before any upload, unless ImagesRelease has shared an output
        // path that exists on disk.
        File irPath = getImgReleaseFiles(context);

        List<IDocument> documents = getDocumentsFromBatchOrSingleFile(context, irPath);

        INode node = context.getReleaseItem();

        Object folderPathObj = context.evaluateExpression(folderPath, node);

        List<File> filesToBeDeleted = new ArrayList<>();

        try {
            for (IDocument doc : documents) {

                // The local file found here supplies the extension that processDocument appends to
                // the SharePoint file name.
                File file = ReleaseUtility.getDocumentFile(context, doc);

                String folderPathStr = "";

                // The path is evaluated against the release item first. Only if that gives null is
                // it evaluated against the first document, and that result is then reused for
                // every later document. If both give null, the document goes to the library root.
                if(folderPathObj == null) {
                    folderPathObj = context.evaluateExpression(folderPath, doc);
                }

                folderPathStr = folderPathObj == null ? "" : folderPathObj.toString();

                LOG.info("folderPathStr: " + folderPathStr);
                processDocument(context, file, folderPathStr, doc, indexFieldsMapAfterEval, conflictAction, spConfig, documentnameFormat);

                // Added only after processDocument returns, so the file of a failed document and
                // of those not yet reached is never deleted; a SKIP_AND_LOG conflict still returns
                // normally and counts as finished.
                filesToBeDeleted.add(file);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Runs on success and failure alike; delete problems are only logged, so they neither
            // stop the other deletions nor replace an exception thrown by the loop.
            if (deleteTempFiles) {
                for (File docFile : filesToBeDeleted) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Deleting document file "+docFile.getAbsolutePath());
                    }

                    try {
                        if (!docFile.delete()) {
                            LOG.warn("Could not delete document file "+docFile.getAbsolutePath());
                        }
                    } catch (Exception ex) {
                        LOG.error("Error while deleting document file "+docFile.getAbsolutePath(), ex);
                    }
                }
            }
        }

        LOG.debug("release process done");
    }

    private String findFolderPathVariableValue(List<IField> fields, String folderPath) {
        String foundVal = "";
        for (IField indexField : fields) {
            String fieldName = indexField.getName();
            if (!fieldName.equals(folderPath)) {
                continue;
            }
            // field name found. Grab corresponding value and leave loop
            if (indexField.isList()) {
                foundVal = (indexField.getCommitValue(true).startsWith("/") ? "" : "/") + indexField.getCommitValue(true);
            } else {
                foundVal = (indexField.getValue().startsWith("/") ? "" : "/") + indexField.getValue();
            }
            break;
        }
        return foundVal;
    }

    private File getImgReleaseFiles(ReleaseContext context) throws ReleaseException {
        // ImagesRelease shares the path of its output file
        String irPathStr = (String) context.getSharedObject("ImageOutputPath");
        // The path is a shared object left by ImagesRelease under "ImageOutputPath"; a missing key
        // stops the release with a message stating the required order.
        if (irPathStr == null) {
            throw new ReleaseException("ImagesRelease has not run. This Release Destination requires that "
                    + "ImagesRelease runs at the same level PRECEDING it.");
        }
        LOG.debug("Path from ImagesRelease: " + irPathStr);
        File irPath = new File(irPathStr);
        // An existing key is not enough: the file it names must also be on disk.
        if (!irPath.exists()) {
            throw new ReleaseException("Cannot find ImagesRelease output file " + irPathStr);
        }

        return irPath;
    }

    private Map<IDocument, File> getFilesFromDocuments(File irPath, List<IDocument> documents) throws ReleaseException {
        File irDir = irPath.getParentFile();
        try {
            return ReleaseUtil.getDocumentFiles(documents, irDir, LOG, IMAGE_FILE_EXTENSIONS);
        } catch (FileNotFoundException ex) {
            throw new ReleaseException(ex);
        }
    }

    private List<IDocument> getDocumentsFromBatchOrSingleFile(ReleaseContext context, File irPath) throws ReleaseException {
        INode node = context.getReleaseItem();
        List<IDocument> documents;
        // A batch or folder releases all its documents in the order getDocuments returns them; any
        // other item is treated as a single document and wrapped in a one-element list.
        if ((node instanceof IBatch) || (node instanceof IFolder)) {
            documents = node.getDocuments();
        } else {
            documents = new ArrayList<>(1);
            documents.add((IDocument) node);
        }

        return documents;
    }

    void processDocument(ReleaseContext context, File file, String folderPath, INode doc, Map<String, Object> indexFieldsMap, ReleaseCommon.ConflictAction conflictAction, SharepointConfig spConfig, String documentnameFormat) throws ReleaseException {
        LOG.debug("processDocument start: appId = " + spConfig.getList().displayName + "| file =" + file.getName());
        try {
            String scannedFilenameFullPath = file.getCanonicalPath();
            String extension = FileUtils.extractFileExtension(file.getName());

            // Name is the evaluated format plus "." plus the local extension: a format giving
            // "Invoice 42" and a file "0001.tif" yield "Invoice 42.tif", while a null evaluation
            // gives ".tif".
            String outputDocumentFilename = getOutputDocumentName(documentnameFormat, context, doc) + "." + extension;

            createDocument(outputDocumentFilename, scannedFilenameFullPath, folderPath, indexFieldsMap, conflictAction, spConfig);

            LOG.debug("DONE calling WS. Doc Ref: ");
        } catch (Exception ex) {
            throw new ReleaseException("Error during release " + ex.getMessage(), ex);
        }
        LOG.debug("processDocument done");
    }

    private String getOutputDocumentName(String filenameFormat, ReleaseContext context, INode node) throws ReleaseException {
        String filename = "";
        // The format is evaluated against the document node, not the release item, so each
        // document can get its own name.
        Object obj = context.evaluateExpression(filenameFormat, node);
        if (obj != null) {
            filename = obj.toString();
            filename = NativeUtils.replaceInvalidPathnameChars(                                    // replace all invalid filesystem characters with underscore
                    2,
                    filename,
                    "_");
        }

        return filename;

    }

    String sessionTicket = "";
    Map appFieldsmap;

    private void createDocument(String fileName, String scannedFilenameFullPath, String folderPath, Map<String, Object> indexFieldsMap, ReleaseCommon.ConflictAction conflictAction, SharepointConfig spConfig) throws Exception {
        LOG.info("createDocument fileName: " + fileName + " |FullPath: " + scannedFilenameFullPath + " |folderPath: " + folderPath);

        // One facade serves the existence checks and the upload; folder creation builds separate
        // facades from the same config.
        SharepointOnlineITFacade sharepointFacade = new SharepointOnlineITFacade(spConfig);

        // Null or whitespace-only paths become empty; a path with any other text is kept as is,
        // spaces included.
        folderPath = folderPath != null && !"".equals(folderPath.trim()) ? folderPath : "";
        // normalize separators and strip duplicate, leading and trailing slashes
        folderPath = folderPath.replace("\\", "/");
        // Trace: \a\\b\ becomes /a//b/, then /a/b/, then /a/b, then a/b, and the next step makes
        // it /a/b; an empty or all-slash path ends as "/".
        folderPath = folderPath.replaceAll("\\/{2,}", "/").replaceAll("\\/$", "").replaceAll("^\\/", "").replaceAll("^\\/{1,}$", "");
        folderPath = "/" + folderPath;

        boolean shouldCreateFolders = true;
        // Only the root "/" turns folder creation off, since the previous step always leaves a
        // leading slash.
        if (folderPath.isEmpty() || folderPath.equals("/") || folderPath.equals("\\")) {

            shouldCreateFolders = false;
        }

        // For example, folder "/a/b" and name "Invoice 42.tif" give "/a/b/Invoice 42.tif".
        String filePath = folderPath + "/" + fileName;

        LOG.debug(String.format("createDocument filePath: %s", filePath));
        // The conflict check comes before any folder is created, so ERROR_AND_FAIL and
        // SKIP_AND_LOG leave SharePoint unchanged.
        boolean fileExists = sharepointFacade.fileExistsInSharepoint(filePath);

        // Any other conflict action falls through to the upload with fileExists still true; RENAME
        // is acted on only in the AATO365 branch below, while the other branch passes the action
        // to the facade.
        if (fileExists) {
            if (conflictAction == ReleaseCommon.ConflictAction.ERROR_AND_FAIL) {
                String errorMessage = String.format("File already exists in Sharepoint and the configured action, for this case, is to ERROR AND FAIL. Aborting the upload of the file '%s' and intentionally producing an export ERROR.", filePath);
                LOG.error(errorMessage);
                throw new ReleaseException(errorMessage);
            } else if (conflictAction == ReleaseCommon.ConflictAction.SKIP_AND_LOG) {
                String skipMessage = String.format("File already exists in Sharepoint and the configured action, for this case, is to SKIP AND LOG. Aborting the upload of the file '%s' and continuing the export.", filePath);
                LOG.info(skipMessage);
                return;
            }
        }

        ReleaseCommon.AuthMehod authMethod = spConfig.getAuthMethod();

        if(authMethod.equals(ReleaseCommon.AuthMehod.AATO365)) {
            if(shouldCreateFolders)
            {
                // Creates each prefix in turn, so "/a/b" asks for "/a" and then "/a/b"; the empty
                // piece before the leading slash is skipped.
                String[] folderPathArray = folderPath.split("/");
                String relativePath = "";
                for (String path : folderPathArray) {
                    if (path == null || path.isEmpty()) {
                        continue;
                    }
                    relativePath += "/"+path;
                    SharepointOnlineITFacade createFolderFacade = new SharepointOnlineITFacade(spConfig);
                    createFolderFacade.createFolder(relativePath);
                }

            }

            //
            // Prepare parameter array.
            //
            int totalParams = indexFieldsMap.size();

            List<FieldValue> fieldValues = new ArrayList<>(totalParams);
            String valueStr = "";
            for(Map.Entry<String, Object> entry : indexFieldsMap.entrySet()) {
                Object valueObj = entry.getValue();
                valueStr = "";

                // Dates go to SharePoint as yyyy-MM-dd text and list items as their toString.
                // Fields with no value or whose text ends up empty are left out of the upload.
                if (valueObj instanceof Date) {
                    String pattern = "yyyy-MM-dd";
                    SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
                    valueStr = dateFormat.format((Date) valueObj);
                }else if (valueObj instanceof Field.FieldListItem)
                {
                    Field.FieldListItem listItem = (Field.FieldListItem) valueObj;
                    String value = listItem.toString();
                    if (value != null && !value.isEmpty( )) {
                        valueStr = value;
                    }
                }  else if (valueObj != null)
                {
                    valueStr = String.valueOf(valueObj);
                }

                if(!valueStr.isEmpty()) {
                    FieldValue fieldValue = new FieldValue(entry.getKey(), valueStr);
                    fieldValues.add(fieldValue);
                }
            }

            // apply retry file name here
            if (fileExists && conflictAction == ReleaseCommon.ConflictAction.RENAME) {
                // Splits at the last dot and tries "Invoice 42 1.tif" up to "Invoice 42 100.tif";
                // the first free name wins, and if all 100 exist the original name is uploaded
                // unchanged.
                int dotIndex = fileName.lastIndexOf('.');
                String baseName = dotIndex >= 0 ? fileName.substring(0, dotIndex) : fileName;
                String extensionPart = dotIndex >= 0 ? fileName.substring(dotIndex) : "";
                String newFileName = "";

                for (int i = 1; i <= 100; i++) {
                    newFileName = baseName + " " + i + extensionPart;

                    String candidatePath = folderPath + "/" + newFileName;
                    LOG.debug(String.format("createDocument fp: %s", candidatePath));
                    boolean candidateExists = sharepointFacade.fileExistsInSharepoint(candidatePath);

                    if (!candidateExists) {
                        fileName = newFileName;
                        break;
                    }
                }
            }

            sharepointFacade.uploadFileSharepoint(fieldValues, folderPath, fileName, scannedFilenameFullPath, true);

        }else{

            // Stays null when the target is the root, and is passed to uploadFileMSGraph in either
            // case.
            SPDTO.DriveItem folderItem = null;
            if(shouldCreateFolders) {
                SharepointOnlineITFacade createFolderFacade = new SharepointOnlineITFacade(spConfig);
                // One call with the full path, unlike the AATO365 branch, which creates the
                // folders one by one.
                folderItem = createFolderFacade.createFolderMSGraph(folderPath);
            }

            // Empty strings and list items with empty text are dropped and list items become their
            // text; anything else, including null and Date values, is passed on unchanged, unlike
            // the formatting in the AATO365 branch.
            Map<String, Object> indexFieldsMapNormalized = new HashMap<>();
            for (Map.Entry<String, Object> entry : indexFieldsMap.entrySet())
            {
                Object valueObj = entry.getValue();
                if (valueObj instanceof String) {
                    String strValue = (String) valueObj;
                    if (!strValue.isEmpty())
                        indexFieldsMapNormalized.put(entry.getKey(), entry.getValue());
                } else if (valueObj instanceof Field.FieldListItem)
                {
                    Field.FieldListItem listItem = (Field.FieldListItem) valueObj;
                    String value = listItem.toString();
                    if (value != null && !value.isEmpty( )) {
                        indexFieldsMapNormalized.put( entry.getKey( ), value );
                    }
                }else
                    indexFieldsMapNormalized.put(entry.getKey(), entry.getValue());
            }

            sharepointFacade.uploadFileMSGraph(indexFieldsMapNormalized, folderItem, fileName, scannedFilenameFullPath, conflictAction);

        }


    }

}
