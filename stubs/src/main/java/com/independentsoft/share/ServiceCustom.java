// Stand-in for the SharePoint client library com.independentsoft.share (commercial, served by no registry):
// only the members this plug-in calls, working on the stand-in storage (stubs.Storage).
package com.independentsoft.share;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import stubs.Storage;

public class ServiceCustom extends Service {

    public ServiceCustom(String siteUrl, String username, String password, String domain, String workstation) {
        super(siteUrl, username, password);
    }

    /** Records the values in <library>.items.json. */
    public void setFieldValues(String listId, String itemId, java.util.List<FieldValue> fieldValues) throws ServiceException {
        Map<String, String> values = new HashMap<>();
        for (FieldValue fieldValue : fieldValues) {
            values.put(fieldValue.name, fieldValue.value);
        }
        try {
            Storage.setFields(site, library(listId), Storage.name(itemId), values);
        } catch (IOException e) {
            throw new ServiceException(e.toString());
        }
    }
}
