/*
 * Collects the action input parameter names, their default values and two enums, AuthMehod and
 * ConflictAction, that each pair their constants with human-readable text. AuthMehod can also map
 * a label back to its constant through a static lookup table.
 */
package com.telnotra.sharepoint.online.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ReleaseCommon {
	
	// Action input parameter names
	public static final String PARAM_THREADS = "ConcurrentThreads";
	public static final String PARAM_AUTH_METHOD = "AuthenticationMethod";
	public static final String PARAM_TENANT_NAME = "TenantName";
	public static final String PARAM_SITE = "Site";
	public static final String PARAM_CLIENT_ID = "ClientId";
	public static final String PARAM_CLIENT_SECRET = "ClientSecret";
	public static final String PARAM_REFRESH_TOKEN = "RefreshToken";
	public static final String PARAM_WS_USERNAME = "WSUser";
	public static final String PARAM_WS_PASSWORD = "WSPassword";
	public static final String PARAM_DOCUMENT_LIBRARY = "DocumentLibrary";
	public static final String PARAM_INDEX_FIELD_MAPPER = "IndexFieldMapper";
	public static final String PARAM_FOLDER_PATH = "FolderPath";
	public static final String PARAM_DOCUMENT_NAME_FORMAT = "DocumentNameFormat";
	public static final String PARAM_DELETE_TEMP_FILES = "deleteTempFiles";
	public static final String PARAM_CONFLICT_ACTION = "ConflictAction";
	
	// Default values
	public static final String DEF_MAX_THREADS = "1";
	public static final String DEF_FOLDER_VARIABLE = "";
	public static final String DEF_DOCUMENT_NAME_FORMAT = "";
	public static final String DEF_PROXY_HOST = "";
	public static final String DEF_PROXY_PORT = "";
	public static final String DEF_WS_URL_SPONLINE = "";
	public static final String DEF_USERNAME_SPONLINE = "";
	public static final String DEF_PASSWORD_SPONLINE = "";
	public final static String DEF_LIST_NAME_SPONLINE = "";
	/**
	 * Conflict handling falls back to RENAME, which creates a new document under a unique name.
	 */
	public static final ConflictAction DEFAULT_PARAM_CONFLICT_ACTION = ConflictAction.RENAME;
	
	
	/**
	 * Each constant carries a descriptive label, and the static get(String) turns that label back
	 * into the constant. For example, get("OAuth 2.0 Client Credentials Grant") yields OAUTH_CCG,
	 * while an unknown label or null yields null.
	 */
	public enum AuthMehod {
		AATO365("Active authentication to Office 365"),

		OAUTH_CCG("OAuth 2.0 Client Credentials Grant"),

		OAUTH_ROPC("OAuth 2.0 Resource Owner Password Credentials Grant"),

		OAUTH_ACG("OAuth 2.0 Auth Code Grant");

		private String value;
		/**
		 * The lookup is keyed by label, so labels must stay unique; a duplicate would overwrite
		 * the earlier entry.
		 */
		private static Map<String, AuthMehod> lookup = new HashMap<String, AuthMehod>();

		static {
			// The static block runs after all constants exist, so every constant is registered
			// before get can be called.
			for (AuthMehod value : AuthMehod.values())
				lookup.put(value.getValue(), value);
		}

		private AuthMehod(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public static AuthMehod get(String value) {
			return lookup.get(value);
		}

		/**
		 * These are live views of the HashMap, so their iteration order is not the declaration
		 * order.
		 */
		public static Collection<AuthMehod> get() {
			return lookup.values();
		}

		public static Collection<String> getKeys() {
			return lookup.keySet();
		}
	}
	
	/**
	 * The toString override returns the display label rather than the constant name. Code that
	 * needs the name must use name(), and valueOf must be given the name, not the label.
	 */
	public enum ConflictAction {
		RENAME {
			@Override
			public String toString() {
				return "Create a New Document";
			}
			
			@Override
			public String getDescription() {
				return "Create a new document in Sharepoint with a unique name";
			}
		},
		
		ERROR_AND_FAIL {
			@Override
			public String toString() {
				return "Send Task to Error";
			}
			
			@Override
			public String getDescription() {
				return "Send the Task to error status and stop processing";
			}
		},
		
		SKIP_AND_LOG {
			@Override
			public String toString() {
				return "Skip this Document";
			}
			
			@Override
			public String getDescription() {
				return "Skip this document, log the error, and continue processing the remaining documents(s)";
			}
		},
		
		REPLACE {
			@Override
			public String toString() {
				return "Replace Existing Document";
			}
			
			@Override
			public String getDescription() {
				return "Replace existing document and metadata (This is not recommended to be used on a " + 
						"production system as under certain rare conditions data loss may occur)";
			}
		};
		
		private ConflictAction() {
			
		}
		
		/**
		 * Each constant overrides this to supply the longer explanation shown with its label.
		 */
		public abstract String getDescription();
	}
}
