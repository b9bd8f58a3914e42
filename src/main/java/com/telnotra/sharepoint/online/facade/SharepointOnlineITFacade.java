/*
 * Wraps SharePoint Online list, file and folder operations behind one facade. At construction it
 * picks one of two clients by the configured auth method: with AATO365 it builds a library Service
 * and ServiceCustom for the tenant site, and otherwise it builds a SharepointRestConnector. Most
 * methods re-read the auth method, branch, and map results into SPDTO types so callers see one
 * shape. getSpListByName, uploadFileSharepoint and createFolder use only the library service,
 * while uploadFileMSGraph and createFolderMSGraph use only the connector, so each suits only its
 * matching mode.
 */
package com.telnotra.sharepoint.online.facade;

import com.telnotra.sharepoint.online.rest.SharepointRestConnector;
import com.telnotra.sharepoint.online.util.ReleaseCommon;
import com.telnotra.sharepoint.online.util.SharepointConfig;
import com.independentsoft.share.Field;
import com.independentsoft.share.FieldValue;
import com.independentsoft.share.File;
import com.independentsoft.share.Folder;
import com.independentsoft.share.ListItemInfo;
import com.independentsoft.share.Service;
import com.independentsoft.share.ServiceCustom;
import com.independentsoft.share.ServiceException;
import com.independentsoft.share.queryoptions.And;
import com.independentsoft.share.queryoptions.Filter;
import com.independentsoft.share.queryoptions.IQueryOption;
import com.independentsoft.share.queryoptions.IsEqualTo;

import java.io.FileInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SharepointOnlineITFacade {

	private final static Logger log = Logger.getLogger(SharepointOnlineITFacade.class);

	/**
	 * Set only under AATO365 together with serviceCustom; serviceMSGraph is set only in the other
	 * mode, so exactly one client side is populated.
	 */
	Service service;
	ServiceCustom serviceCustom;
	SharepointRestConnector serviceMSGraph;
	SharepointConfig spConfig;

	public SharepointOnlineITFacade(SharepointConfig spConfig) {
		this.spConfig = spConfig;
		ReleaseCommon.AuthMehod authMethod = spConfig.getAuthMethod();

		if (authMethod.equals(ReleaseCommon.AuthMehod.AATO365)) {
			this.service = new Service("https://" + spConfig.getTenantName() + ".sharepoint.com/sites/" + spConfig.getSite().name, spConfig.getUsername(),
					spConfig.getPassword());
			this.serviceCustom = new ServiceCustom("https://" + spConfig.getTenantName() + ".sharepoint.com/sites/" + spConfig.getSite().name,
					spConfig.getUsername(), spConfig.getPassword(), "", "");
		} else {
			this.serviceMSGraph = new SharepointRestConnector(spConfig);
		}

		log.debug("SharepointOnlineITFacade initialized success. sharepointConfig: " + this.spConfig.toString());
	}

	/**
	 * Looks the configured list up by its display name; returns null after logging when not found,
	 * so callers must check.
	 */
	public com.independentsoft.share.List getSpListByName() throws ServiceException {

		log.debug("Calling getListIdByName listName: " + spConfig.getList().displayName);
		com.independentsoft.share.List list = service.getListByTitle(spConfig.getList().displayName);

		if (list == null) {
			log.error("List name not found: " + spConfig.getList().displayName);
			return null;
		}

		String listId = list.getId();
		log.debug("Done getListIdByName listId: " + listId);
		return list;
	}

	/**
	 * Field names skipped when collecting index fields, compared against entity property names or
	 * Graph column names.
	 */
	private final String[] FIELD_VALUE_FILTER = { "FileLeafRef", "Document Type", "ContentType" };
	private final List<String> FIELD_VALUE_FILTER_LIST = Arrays.asList(FIELD_VALUE_FILTER);

	/**
	 * Builds name -> [position, required, readOnly, type, title] for the configured list's
	 * editable fields. Hidden and read-only fields are skipped, so the readOnly entry is always
	 * "false". The map is a HashMap, so the position string is the only record of field order.
	 */
	public Map<String, List<String>> getIndexFieldsWithAttributes() throws Exception {
		log.debug("Calling getIndexFieldsWithAttributes listId: " + spConfig.getList().id);

		Map<String, List<String>> indexFieldsWithAttribs = new HashMap<String, List<String>>();

		ReleaseCommon.AuthMehod authMethod = spConfig.getAuthMethod();
		if (authMethod.equals(ReleaseCommon.AuthMehod.AATO365)) {

			List<Field> fields = service.getListFields(spConfig.getList().id, null);

			int lvl = 0;
			for (Field field : fields) {

				if (field.isHidden() || field.isReadOnly()) {
					continue;
				}

				String name = field.getEntityPropertyName();

				if (FIELD_VALUE_FILTER_LIST.contains(name)) {
					continue;
				}

				// The position counter advances only for kept fields: for fields X (hidden), Y and
				// Z, Y gets "0" and Z gets "1".
				String[] attributes = { String.valueOf(lvl++), String.valueOf(field.isRequired()), String.valueOf(field.isReadOnly()),
						field.getTypeAsString(), field.getTitle() };
				List<String> attribs = Arrays.asList(attributes);

				indexFieldsWithAttribs.put(name, attribs);
			}
		} else {
			SPDTO.Columns columns = serviceMSGraph.getListColumns();
			int lvl = 0;
			for (SPDTO.Column column : columns.value) {
				if (column.hidden || column.readOnly) {
					continue;
				}

				String name = column.name;

				if (FIELD_VALUE_FILTER_LIST.contains(name)) {
					continue;
				}

				String[] attributes = { String.valueOf(lvl++), String.valueOf(column.required), String.valueOf(column.readOnly),
						column.getTypeAsString(), column.displayName };
				List<String> attribs = Arrays.asList(attributes);

				indexFieldsWithAttribs.put(name, attribs);
			}
		}

		log.debug("Done indexFieldsWithAttribs fields has size: " + indexFieldsWithAttribs.size());
		return indexFieldsWithAttribs;
	}

	/**
	 * Under AATO365 getContextInfo only confirms the service answers and the method returns null;
	 * otherwise it returns the connector's site data.
	 */
	public SPDTO.Generic getGenericResponse() throws Exception {

		log.debug("Calling getGenericResponse");
		SPDTO.Generic generic = null;
		ReleaseCommon.AuthMehod authMethod = spConfig.getAuthMethod();
		if (authMethod.equals(ReleaseCommon.AuthMehod.AATO365)) {
			service.getContextInfo();
		} else {
			generic = serviceMSGraph.getSite();
		}

		return generic;
	}

	public SPDTO.Lists getActiveLists() throws Exception {

		log.debug("Calling getActiveLists");
		SPDTO.Lists lists = new SPDTO.Lists();
		lists.value = new ArrayList<SPDTO.List>();

		ReleaseCommon.AuthMehod authMethod = spConfig.getAuthMethod();
		if (authMethod.equals(ReleaseCommon.AuthMehod.AATO365)) {
			// Keeps only lists that allow folder creation, are not hidden and are not application
			// lists, combined as (efc AND hidden) AND ial.
			IsEqualTo efc = new IsEqualTo("EnableFolderCreation", true);
			IsEqualTo hidden = new IsEqualTo("Hidden", false);
			IsEqualTo ial = new IsEqualTo("IsApplicationList", false);

			And and1 = new And(efc, hidden);
			And and2 = new And(and1, ial);

			Filter filter = new Filter(and2);

			List<IQueryOption> queryOption = new ArrayList<IQueryOption>();
			queryOption.add(filter);

			List<com.independentsoft.share.List> activeLists = service.getLists(queryOption);

			for (com.independentsoft.share.List activeList : activeLists) {

				SPDTO.List list = new SPDTO.List();
				// Entity type names encode spaces as _x0020_, so "Shared_x0020_Documents" becomes
				// "Shared Documents".
				list.name = activeList.getEntityTypeName().replaceAll("_x0020_", " ");
				list.displayName = activeList.getTitle();
				list.id = activeList.getId();

				lists.value.add(list);
			}

		} else {

			SPDTO.Lists listsAll = serviceMSGraph.getActiveLists();
			SPDTO.Drives drivesAll = serviceMSGraph.getDrives();
			for (SPDTO.List activeList : listsAll.value) {

				// Only visible document libraries are returned in Graph mode; each gets the id of
				// the first drive whose name equals its display name exactly (case-sensitive).
				if (!activeList.list.hidden && activeList.list.template.equalsIgnoreCase("documentLibrary")) {
					for (SPDTO.Drive d : drivesAll.value) {

						if (d.name.equals(activeList.displayName)) {
							activeList.driveId = d.id;
							break;
						}
					}
					// Libraries without a matching drive are still added, keeping whatever driveId
					// the connector supplied.
					lists.value.add(activeList);
				}
			}

		}

		return lists;
	}

	public boolean fileExistsInSharepoint(String filePath) throws Exception {

		log.debug("Calling fileExistsInSharepoint");
		boolean fileExists = false;

		ReleaseCommon.AuthMehod authMethod = spConfig.getAuthMethod();

		if (authMethod.equals(ReleaseCommon.AuthMehod.AATO365)) {
			// filePath is appended directly, so it must start with "/": site "hr", list "Docs",
			// path "/a.pdf" give /sites/hr/Docs/a.pdf.
			String spRelativeUrl = "/sites/" + spConfig.getSite().name + "/" + spConfig.getList().name + filePath;
			log.debug("spRelativeUrl: " + spRelativeUrl);
			File file = null;

			try {
				file = service.getFile(spRelativeUrl);
				fileExists = (file != null);
			} catch (Exception e) {
				// Any lookup failure counts as absent in this mode; in Graph mode only a null
				// result means absent and exceptions propagate.
				fileExists = false;
			}
		} else {
			SPDTO.DriveItem di = serviceMSGraph.getDriveItemByPath(filePath);
			fileExists = (di != null);
		}

		return fileExists;
	}

	/**
	 * Uploads a local file into the configured list, then sets metadata on its list item when
	 * fieldValues is non-empty. Failures are logged with the cause and rethrown as a plain
	 * Exception carrying only the cause's text.
	 */
	public void uploadFileSharepoint(List<FieldValue> fieldValues, String folderPath, String fileName, String filepath, boolean isOverwrite)
			throws Exception {

		FileInputStream fileStream = null;
		try {

			// Slashes in fileName become dashes so the name cannot create extra folders: list
			// "Docs", folder "/2020", file "a/b.pdf" give "Docs/2020/a-b.pdf".
			String spRelativeUrl = spConfig.getList().name + folderPath + "/" + fileName.replace("/", "-");
			log.debug("spRelativeUrl :" + spRelativeUrl);
			fileStream = new FileInputStream(filepath);

			File file = service.createFile(spRelativeUrl, fileStream, isOverwrite);

			if (fieldValues != null && fieldValues.size() > 0) {
				// Metadata is set by list item id, which is only known after the file exists, so
				// this must follow createFile.
				ListItemInfo itemInfo = service.getFileListItemInfo(file.getServerRelativeUrl());
				serviceCustom.setFieldValues(spConfig.getList().id, itemInfo.getItemId(), fieldValues);
			}

			log.info("File " + filepath + " has been successfully uploaded to server" + "\n ");
		} catch (Exception ex) {
			log.error("Error in uploading file: " + filepath, ex);
			throw new Exception("Error: " + ex.toString());
		} finally {

			if (fileStream != null) {
				// Closed in finally so the local file handle is released on failure as well.
				fileStream.close();
			}
		}

	}

	/**
	 * Graph upload runs in a fixed order: open an upload session in folderItem, send the file,
	 * fetch the item's SharePoint ids, then write metadata through those ids.
	 */
	public void uploadFileMSGraph(Map<String, Object> indexFieldsMap, SPDTO.DriveItem folderItem, String fileName, String filepath,
			ReleaseCommon.ConflictAction conflictAction) throws Exception {

		try {

			SPDTO.CreateUploadSessionResponse usr = serviceMSGraph.createUploadSession(fileName, folderItem, conflictAction);
			log.debug("usr.uploadUrl: " + usr.uploadUrl);
			log.debug("usr.expirationDateTime: " + usr.expirationDateTime);
			SPDTO.DriveItem fileItem = serviceMSGraph.uploadLargeFile(usr, filepath);
			log.debug("fileItem.id: " + fileItem.id);
			log.debug("fileItem.name: " + fileItem.name);
			SPDTO.SharePointIds spids = serviceMSGraph.getSharePointIds(fileItem);

			if (indexFieldsMap != null && !indexFieldsMap.isEmpty()) {
				// A false result is only logged; the upload is still reported as successful.
				boolean result = serviceMSGraph.updateListItem(spids, indexFieldsMap);
				log.debug("updateListItem result: " + result);
			}

			log.info("File " + filepath + " has been successfully uploaded to server" + "\n ");
		} catch (Exception ex) {
			log.error("Error in uploading file: " + filepath, ex);
			throw new Exception("Error: " + ex.toString());
		}
	}

	public void createFolder(String relativePath) throws Exception {
		String fullPath = "";
		try {

			// relativePath is appended without a separator, so it needs a leading "/".
			fullPath = spConfig.getList().name + relativePath;

			log.debug("createFolder -> relativePath: " + relativePath);
			log.debug("createFolder -> fullPath: " + fullPath);

			service.createFolder(fullPath);

			log.info("Folder " + fullPath + " has been successfully created on server" + "\n ");
		} catch (Exception ex) {
			log.error("Error in creating Folder: " + fullPath, ex);
			throw new Exception("Error: " + ex.toString());
		}
	}

	/**
	 * Returns the created folder's drive item, which is the folderItem that uploadFileMSGraph
	 * expects.
	 */
	public SPDTO.DriveItem createFolderMSGraph(String fullPath) throws Exception {
		try {

			log.debug("createFolder -> fullPath: " + fullPath);
			SPDTO.DriveItem folderItem = serviceMSGraph.createFolders(fullPath);

			log.info("Folder(s) " + fullPath + " has been successfully created on server");
			log.debug("folderItem.id: " + folderItem.id);
			log.debug("folderItem.name: " + folderItem.name);
			return folderItem;
		} catch (Exception ex) {
			log.error("Error in creating Folder: " + fullPath, ex);
			throw new Exception("Error: " + ex.toString());
		}
	}

	public SPDTO.Folders getFolders(String relativePath) throws Exception {

		log.debug(String.format("Calling getFolders -> relativePath: %s", relativePath));

		SPDTO.Folders SPDTOFolders = null;

		ReleaseCommon.AuthMehod authMethod = spConfig.getAuthMethod();
		if (authMethod.equals(ReleaseCommon.AuthMehod.AATO365)) {
			List<Folder> folders = service.getFolders(relativePath);

			SPDTOFolders = new SPDTO.Folders();
			SPDTOFolders.value = new ArrayList<SPDTO.Folder>();

			// Copies each library folder into an SPDTO.Folder, turning item count and timestamps
			// into strings.
			for (int i = 0; i < folders.size(); i++) {
				SPDTO.Folder f = new SPDTO.Folder();
				f.ItemCount = folders.get(i).getItemCount() + "";
				f.Name = folders.get(i).getName();
				f.ServerRelativeUrl = folders.get(i).getServerRelativeUrl();
				f.TimeCreated = folders.get(i).getCreatedTime().toString();
				f.TimeLastModified = folders.get(i).getLastModifiedTime().toString();
				f.UniqueId = folders.get(i).getUniqueId();
				f.WelcomePage = folders.get(i).getWelcomePage();

				SPDTOFolders.value.add(f);
			}
		} else {
			SPDTOFolders = new SPDTO.Folders();
			SPDTOFolders.value = new ArrayList<SPDTO.Folder>();
			// Starts empty so the emptiness check below also covers a drive name that matched
			// nothing.
			String driveName = "";
			String driveId = "";
			String pathRelativeToRoot = "";

			// The first segment names the drive and the rest is the path below its root:
			// "Documents/A/B" gives drive "Documents" and path "/A/B"; without a slash the drive
			// root is listed.
			if (relativePath.contains("/")) {
				String[] folderPathArray = relativePath.split("/");

				driveName = folderPathArray[0];
				for (int index = 0; index < folderPathArray.length; index++) {
					String path = folderPathArray[index];
					if (index > 0) {
						pathRelativeToRoot += "/" + path;
					}
				}
			} else {
				driveName = relativePath;
			}

			SPDTO.Drives drives = serviceMSGraph.getDrives();
			for (SPDTO.Drive drive : drives.value) {
				if (drive.name.equalsIgnoreCase(driveName)) {
					driveId = drive.id;
					break;
				}
			}

			// No drive matched by name; match the decoded last segment of the drive URL instead
			if (driveId == null || driveId.isEmpty()) {
				for (SPDTO.Drive drive : drives.value) {
					// Plus signs become %2B before decoding so a literal "+" survives instead of
					// turning into a space; "My%20Docs" decodes to "My Docs".
					String realName = URLDecoder.decode(drive.webUrl.substring(drive.webUrl.lastIndexOf("/") + 1).replace("+", "%2B"), StandardCharsets.UTF_8.toString());
					if (realName.equalsIgnoreCase(driveName)) {
						driveId = drive.id;
						break;
					}
				}
			}

			SPDTO.DriveItems driveItems = serviceMSGraph.getFolders(driveId, pathRelativeToRoot);

			SPDTO.Folder folder;
			for (SPDTO.DriveItem driveItem : driveItems.value) {
				// Files in the drive listing are skipped; only folders are returned.
				if (!driveItem.isFolder()) {
					continue;
				}

				folder = new SPDTO.Folder();
				folder.Name = driveItem.name;
				String webUrl = driveItem.webUrl;
				webUrl = webUrl.replaceAll("//", "");
				int idx = webUrl.indexOf("/");
				folder.ServerRelativeUrl = URLDecoder.decode(webUrl.substring(idx).replace("+", "%2B"), StandardCharsets.UTF_8.toString());
				// Graph folders carry only Name and ServerRelativeUrl; their other fields stay
				// null.
				SPDTOFolders.value.add(folder);
			}
		}

		return SPDTOFolders;
	}

}
