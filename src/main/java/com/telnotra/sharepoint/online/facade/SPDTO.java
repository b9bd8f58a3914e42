/*
 * Plain field holders that Gson fills from Graph JSON by field name, so each public field must
 * match the JSON key it reads, and each plural type wraps a response's value array. Column reports
 * its type by which facet object is non-null, and DriveItem tells folders from files the same way.
 * A List carries the driveId that every drive path is built from. Folder and Folders use
 * capitalized names, matching the Name and ServerRelativeUrl keys of the folder answers.
 */
package com.telnotra.sharepoint.online.facade;

import com.google.gson.annotations.SerializedName;

/**
 * Data objects of the SharePoint site: read by Gson from Microsoft Graph's JSON and kept as XML
 * in the destination's parameters.
 */
public class SPDTO {

	public static class Site {
		public String id;
		public String name;
		public String displayName;
		public String webUrl;
	}

	public static class Generic {
		public Site site;
	}

	public static class ListInfo {
		public boolean hidden;
		public String template;
	}

	public static class List {
		public String id;
		public String name;
		public String displayName;
		public String webUrl;
		public ListInfo list;
		/**
		 * Drive id of a document library; SharepointRestConnector builds every drive path from it,
		 * so a list used for uploads must carry it.
		 */
		public String driveId;
	}

	public static class Lists {
		public java.util.List<List> value;
	}

	public static class Column {
		public String name;
		public String displayName;
		public boolean hidden;
		public boolean readOnly;
		public boolean required;
		// Graph sets exactly one type facet
		public Object text;
		public Object number;
		public Object dateTime;
		public Object choice;
		public Object currency;
		public Object lookup;
		public Object personOrGroup;
		public Object calculated;
		public Object hyperlinkOrPicture;
		/**
		 * Java cannot name a field boolean, so the annotation maps the JSON key boolean onto this
		 * field.
		 */
		@SerializedName("boolean")
		public Object booleanFacet;

		/**
		 * Ordered to match the facets array in getTypeAsString index by index; a new facet must go
		 * at the same position in both.
		 */
		private static final String[] TYPE_NAMES = { "text", "number", "dateTime", "choice", "currency", "lookup", "personOrGroup",
				"calculated", "hyperlinkOrPicture", "boolean" };

		/** The name of the column's type facet, null for a type not listed here. */
		public String getTypeAsString() {
			Object[] facets = { text, number, dateTime, choice, currency, lookup, personOrGroup, calculated, hyperlinkOrPicture, booleanFacet };
			// The first non-null facet wins: a column with only text set yields "text"; with none
			// set the loop ends and null is returned.
			for (int i = 0; i < facets.length; i++) {
				if (facets[i] != null) {
					return TYPE_NAMES[i];
				}
			}
			return null;
		}
	}

	public static class Columns {
		public java.util.List<Column> value;
	}

	public static class Drive {
		public String id;
		public String name;
		public String webUrl;
	}

	public static class Drives {
		public java.util.List<Drive> value;
	}

	public static class DriveItem {
		public String id;
		public String name;
		public String webUrl;
		public Object folder;
		public Object file;

		/**
		 * Graph sets the folder facet only on folders, so its presence alone decides.
		 */
		public boolean isFolder() {
			return folder != null;
		}
	}

	public static class DriveItems {
		public java.util.List<DriveItem> value;
	}

	public static class CreateUploadSessionResponse {
		public String uploadUrl;
		public String expirationDateTime;
	}

	public static class SharePointIds {
		public String siteId;
		public String listId;
		public String listItemId;
	}

	public static class Folder {
		/**
		 * Capitalized to match the keys of the folders answer, which the tests' expected JSON
		 * shows as Name and ServerRelativeUrl.
		 */
		public String ItemCount;
		public String Name;
		public String ServerRelativeUrl;
		public String TimeCreated;
		public String TimeLastModified;
		public String UniqueId;
		public String WelcomePage;
	}

	public static class Folders {
		public java.util.List<Folder> value;
	}
}
