// Stand-in for the SharePoint client library com.independentsoft.share (commercial, served by no registry):
// only the members this plug-in calls, working on the stand-in storage (stubs.Storage).
package com.independentsoft.share;

import com.google.gson.JsonElement;
import com.independentsoft.share.queryoptions.IQueryOption;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import stubs.Storage;

/** A site, https://<tenant>.sharepoint.com/sites/<site>, as the folder <root>/<site>. */
public class Service {
    private final String siteName;
    final java.io.File site;

    /**
     * The username and password are ignored here, unlike the library, which authenticates with
     * them; the site is a folder named after the URL's site under the sharepoint.stub.root system
     * property.
     */
    public Service(String siteUrl, String username, String password) {
        siteName = siteUrl.substring(siteUrl.indexOf("/sites/") + "/sites/".length());
        site = new java.io.File(System.getProperty("sharepoint.stub.root"), siteName);
    }

    /** The file at a server-relative ("/sites/<site>/...") or site-relative path. */
    private java.io.File resolve(String url) {
        String prefix = "/sites/" + siteName + "/";
        return new java.io.File(site, url.startsWith(prefix) ? url.substring(prefix.length()) : url);
    }

    private String serverRelativeUrl(java.io.File file) {
        return "/sites/" + siteName + "/" + site.toPath().relativize(file.toPath()).toString().replace('\\', '/');
    }

    public void getContextInfo() throws ServiceException {
        if (!site.isDirectory()) {
            throw new ServiceException("No such site: " + siteName);
        }
    }

    public java.util.List<List> getLists(java.util.List<IQueryOption> queryOptions) throws ServiceException {
        getContextInfo();
        java.util.List<List> lists = new ArrayList<>();
        for (java.io.File library : Storage.libraries(site)) {
            List list = new List(siteName, library.getName());
            if (queryOptions.stream().allMatch(option -> option.test(list.properties()))) {
                lists.add(list);
            }
        }
        return lists;
    }

    public List getListByTitle(String title) throws ServiceException {
        for (List list : getLists(Collections.emptyList())) {
            if (list.getTitle().equals(title)) {
                return list;
            }
        }
        return null;
    }

    /** The library named by a list id. */
    static String library(String listId) {
        String name = Storage.name(listId);
        return name.substring(name.indexOf('/') + 1);
    }

    /**
     * The query options are ignored here, so every column of the columns file comes back, where
     * the library sends them to the server to filter the fields.
     */
    public java.util.List<Field> getListFields(String listId, java.util.List<IQueryOption> queryOptions) throws ServiceException {
        java.util.List<Field> fields = new ArrayList<>();
        try {
            for (JsonElement column : Storage.columns(site, library(listId))) {
                fields.add(new Field(column.getAsJsonObject()));
            }
        } catch (IOException e) {
            throw new ServiceException(e.toString());
        }
        return fields;
    }

    public File getFile(String url) throws ServiceException {
        java.io.File file = resolve(url);
        if (!file.isFile()) {
            throw new ServiceException("File not found: " + url);
        }
        return new File(serverRelativeUrl(file));
    }

    public File createFile(String url, InputStream content, boolean overwrite) throws ServiceException {
        java.io.File file = resolve(url);
        if (!file.getParentFile().isDirectory()) {
            throw new ServiceException("Folder not found: " + url);
        }
        if (file.exists() && !overwrite) {
            throw new ServiceException("File already exists: " + url);
        }
        try {
            Files.copy(content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new ServiceException(e.toString());
        }
        return new File(serverRelativeUrl(file));
    }

    /** The item id is the id of the file's path in its library. */
    public ListItemInfo getFileListItemInfo(String url) throws ServiceException {
        String inSite = getFile(url).getServerRelativeUrl().substring(("/sites/" + siteName + "/").length());
        // The item id is the Base64 of the library-relative path, so "Documents/Invoices/a.pdf"
        // gives the id of "/Invoices/a.pdf", not SharePoint's numeric list item id.
        return new ListItemInfo(Storage.id(inSite.substring(inSite.indexOf('/'))));
    }

    /** Creates the folder, whose parent must exist; an existing folder is kept. */
    public void createFolder(String url) throws ServiceException {
        java.io.File folder = resolve(url);
        if (!folder.isDirectory() && !folder.mkdir()) {
            throw new ServiceException("Cannot create folder: " + url);
        }
    }

    public java.util.List<Folder> getFolders(String url) throws ServiceException {
        java.io.File[] dirs = resolve(url).listFiles(java.io.File::isDirectory);
        if (dirs == null) {
            throw new ServiceException("Folder not found: " + url);
        }
        Arrays.sort(dirs);
        java.util.List<Folder> folders = new ArrayList<>();
        try {
            for (java.io.File dir : dirs) {
                folders.add(new Folder(dir, serverRelativeUrl(dir)));
            }
        } catch (IOException e) {
            throw new ServiceException(e.toString());
        }
        return folders;
    }
}
