/*
 * Helpers for a release destination. Two of them read a required parameter, one from the
 * destination's configuration and one from the release context, and both treat null or
 * whitespace-only values as missing. The configuration form throws ConfigurationException and the
 * release form ReleaseException, so a missing setting is reported as the error type of the stage
 * that reads it. The third matches each document to its file in a folder.
 */
package com.telnotra.sharepoint.online.util;

import com.imagetrust.tc.model.object.IDocument;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scanserver.released.rdpi.ConfigurationException;
import scanserver.released.rdpi.ReleaseContext;
import scanserver.released.rdpi.ReleaseDestinationConfiguration;
import scanserver.released.rdpi.ReleaseException;
import scanserver.released.rdpi.ReleaseLog;

public class ReleaseUtil {

	/**
	 * An absent or blank global parameter is a configuration error.
	 */
	public static String getReleaseDestinationRequiredParamField(ReleaseDestinationConfiguration configuration, String name)
			throws ConfigurationException {
		String value = configuration.getParameter(name);
		if (value == null || value.trim().isEmpty()) {
			throw new ConfigurationException("Missing required parameter " + name);
		}
		return value;
	}

	/**
	 * An absent or blank release parameter fails the release.
	 */
	public static String getRequiredParamField(ReleaseContext context, String name) throws ReleaseException {
		String value = context.getReleaseParameter(name);
		if (value == null || value.trim().isEmpty()) {
			throw new ReleaseException("Missing required parameter " + name);
		}
		return value;
	}

	/**
	 * Finds each document's file in the folder: the document's name with one of the extensions.
	 */
	public static Map<IDocument, File> getDocumentFiles(List<IDocument> documents, File folder, ReleaseLog log, Set<String> extensions)
			throws FileNotFoundException {
		Map<IDocument, File> docFiles = new HashMap<>();
		for (IDocument document : documents) {
			// Extensions are tried in the set's iteration order and the first existing file wins;
			// document a with extension pdf resolves to folder/a.pdf.
			for (String extension : extensions) {
				File file = new File(folder, document.getName() + "." + extension);
				if (file.isFile()) {
					docFiles.put(document, file);
					break;
				}
			}
			// The first document without a file throws, so no partial map is returned.
			if (!docFiles.containsKey(document)) {
				throw new FileNotFoundException("No file for document " + document.getName() + " in " + folder);
			}
			log.debug("Document " + document.getName() + " has file " + docFiles.get(document));
		}
		return docFiles;
	}
}
