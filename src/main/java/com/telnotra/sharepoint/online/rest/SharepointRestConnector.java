/*
 * Calls Microsoft Graph over the JDK HttpClient for one SharepointConfig: it fetches an OAuth
 * token once, then reads the site, its lists, drives and columns, finds or creates folders,
 * uploads files through upload sessions and writes list item fields. Every Graph call goes through
 * graph(), which adds the bearer token and a Gson body, and most go through check(), which turns a
 * non-2xx answer into an IOException. Site calls need the config's site id, while getSite needs
 * only its name; drive calls need the list's driveId. The upload methods chain by their results:
 * createFolders, createUploadSession, uploadLargeFile, getSharePointIds, then updateListItem.
 */
package com.telnotra.sharepoint.online.rest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.telnotra.sharepoint.online.facade.SPDTO;
import com.telnotra.sharepoint.online.util.ReleaseCommon;
import com.telnotra.sharepoint.online.util.SharepointConfig;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.log4j.Logger;

/**
 * Microsoft Graph client of the OAuth authentication methods. The sign-in and Graph addresses are
 * read from the system properties sharepoint.login.url and sharepoint.graph.url.
 */
public class SharepointRestConnector {

	private final static Logger log = Logger.getLogger(SharepointRestConnector.class);

	/** Graph takes upload chunks in multiples of 320 KiB. */
	private static final int CHUNK_SIZE = 10 * 320 * 1024;

	/**
	 * Read once, when the connector is constructed, so the property must be set before the
	 * connector is created to take effect.
	 */
	private final String loginUrl = System.getProperty("sharepoint.login.url", "https://login.microsoftonline.com");
	private final String graphUrl = System.getProperty("sharepoint.graph.url", "https://graph.microsoft.com/v1.0");
	private final HttpClient httpClient = HttpClient.newHttpClient();
	// dates in column values are sent as the AATO365 branch sends them
	private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
	private final SharepointConfig spConfig;
	/**
	 * Kept for the connector's lifetime after the first successful request; nothing clears it.
	 */
	private String accessToken;

	public SharepointRestConnector(SharepointConfig spConfig) {
		this.spConfig = spConfig;
	}

	/**
	 * Fetched once per connector, with the grant that the authentication method names.
	 */
	private String getAccessToken() throws IOException, InterruptedException {
		if (accessToken == null) {
			// LinkedHashMap keeps the form fields in insertion order in the body.
			Map<String, String> form = new LinkedHashMap<>();
			form.put("client_id", spConfig.getClientId());
			form.put("scope", "https://graph.microsoft.com/.default");
			switch (spConfig.getAuthMethod()) {
			case OAUTH_ROPC:
				form.put("grant_type", "password");
				form.put("username", spConfig.getUsername());
				form.put("password", spConfig.getPassword());
				break;
			case OAUTH_ACG:
				form.put("grant_type", "refresh_token");
				form.put("client_secret", spConfig.getClientSecret());
				form.put("refresh_token", spConfig.getRefreshToken());
				break;
			// Any other method, OAUTH_CCG included, uses the client credentials grant with only
			// the client id and secret.
			default:
				form.put("grant_type", "client_credentials");
				form.put("client_secret", spConfig.getClientSecret());
			}
			StringJoiner body = new StringJoiner("&");
			// Null settings are sent as empty values rather than skipped, so a missing secret
			// still reaches the endpoint and fails there with its HTTP status.
			form.forEach((name, value) -> body.add(name + "=" + URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8)));
			// The tenant name becomes a tenant domain in the path: tenant t gives
			// /t.onmicrosoft.com/oauth2/v2.0/token.
			String tokenUrl = loginUrl + "/" + spConfig.getTenantName() + ".onmicrosoft.com/oauth2/v2.0/token";
			log.debug("Requesting a token from " + tokenUrl + " with grant " + form.get("grant_type"));
			HttpRequest request = HttpRequest.newBuilder(URI.create(tokenUrl)).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(BodyPublishers.ofString(body.toString())).build();
			// A failed token request throws from check before the field is set, so the next call
			// asks for a token again.
			accessToken = JsonParser.parseString(check(send(request))).getAsJsonObject().get("access_token").getAsString();
		}
		return accessToken;
	}

	private HttpResponse<String> send(HttpRequest request) throws IOException, InterruptedException {
		return httpClient.send(request, BodyHandlers.ofString());
	}

	/**
	 * A failed answer becomes an exception that carries its status and body.
	 */
	private String check(HttpResponse<String> response) throws IOException {
		// Integer division groups statuses by hundreds: 200 and 201 give 2 and pass, 404 gives 4
		// and throws.
		if (response.statusCode() / 100 != 2) {
			throw new IOException(response.request().method() + " " + response.request().uri() + " failed with HTTP " + response.statusCode()
					+ ": " + response.body());
		}
		return response.body();
	}

	private HttpResponse<String> graph(String method, String path, Object body) throws IOException, InterruptedException {
		// The token is fetched while the headers are built, so a connector's first Graph call also
		// makes the token request.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(graphUrl + path)).header("Authorization", "Bearer " + getAccessToken());
		// The response goes back unchecked, so callers such as getDriveItemByPath can inspect
		// statuses like 404 themselves.
		if (body == null) {
			request.method(method, BodyPublishers.noBody());
		} else {
			request.header("Content-Type", "application/json").method(method, BodyPublishers.ofString(gson.toJson(body)));
		}
		return send(request.build());
	}

	private <T> T graph(String method, String path, Object body, Class<T> type) throws IOException, InterruptedException {
		return gson.fromJson(check(graph(method, path, body)), type);
	}

	/**
	 * URL-encodes each segment of a path.
	 */
	private static String encode(String path) {
		StringJoiner encoded = new StringJoiner("/");
		// The limit -1 keeps empty segments, so leading and trailing slashes survive: /In/B1 stays
		// /In/B1, and Invoice A.pdf becomes Invoice%20A.pdf. URLEncoder turns spaces into + and a
		// real + into %2B, so replacing + rewrites only the spaces into path form.
		for (String segment : path.split("/", -1)) {
			encoded.add(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
		}
		return encoded.toString();
	}

	private String drive() {
		return "/drives/" + spConfig.getList().driveId;
	}

	private static String itemId(SPDTO.DriveItem item) {
		// A null folder means the library root, which Graph addresses as root.
		return item == null ? "root" : item.id;
	}

	public SPDTO.Generic getSite() throws Exception {
		SPDTO.Generic generic = new SPDTO.Generic();
		// Addresses the site by host name and server-relative path, so only the site's name is
		// needed here; the Site answer is wrapped in Generic.
		generic.site = graph("GET", "/sites/" + spConfig.getTenantName() + ".sharepoint.com:/sites/" + encode(spConfig.getSite().name), null,
				SPDTO.Site.class);
		return generic;
	}

	public SPDTO.Lists getActiveLists() throws Exception {
		return graph("GET", "/sites/" + spConfig.getSite().id + "/lists", null, SPDTO.Lists.class);
	}

	public SPDTO.Drives getDrives() throws Exception {
		return graph("GET", "/sites/" + spConfig.getSite().id + "/drives", null, SPDTO.Drives.class);
	}

	public SPDTO.Columns getListColumns() throws Exception {
		return graph("GET", "/sites/" + spConfig.getSite().id + "/lists/" + spConfig.getList().id + "/columns", null, SPDTO.Columns.class);
	}

	/**
	 * The item at the path in the configured library, or null when there is none.
	 */
	public SPDTO.DriveItem getDriveItemByPath(String path) throws Exception {
		HttpResponse<String> response = graph("GET", drive() + "/root:" + encode(path), null);
		// Only 404 maps to null; any other failure still throws from check.
		return response.statusCode() == 404 ? null : gson.fromJson(check(response), SPDTO.DriveItem.class);
	}

	public SPDTO.DriveItems getFolders(String driveId, String path) throws Exception {
		// A null or empty path lists the root's children; otherwise the colon syntax addresses the
		// folder by its path.
		String children = path == null || path.isEmpty() ? "/root/children" : "/root:" + encode(path) + ":/children";
		return graph("GET", "/drives/" + driveId + children, null, SPDTO.DriveItems.class);
	}

	/**
	 * Creates each missing folder of the path in turn and returns the last one.
	 */
	public SPDTO.DriveItem createFolders(String path) throws Exception {
		SPDTO.DriveItem folder = null;
		String folderPath = "";
		// Splitting /In/B1 gives an empty first segment, then In and B1, and the empty one is
		// skipped. Each prefix, /In and then /In/B1, is looked up and, if missing, created under
		// the previous folder's id, or under root for the first.
		for (String name : path.split("/")) {
			if (name.isEmpty()) {
				continue;
			}
			folderPath += "/" + name;
			SPDTO.DriveItem existing = getDriveItemByPath(folderPath);
			if (existing == null) {
				existing = graph("POST", drive() + "/items/" + itemId(folder) + "/children", Map.of("name", name, "folder", Map.of()),
						SPDTO.DriveItem.class);
			}
			folder = existing;
		}
		// A path with no names, such as an empty string or /, returns null, which itemId then
		// treats as the library root.
		return folder;
	}

	public SPDTO.CreateUploadSessionResponse createUploadSession(String fileName, SPDTO.DriveItem folder, ReleaseCommon.ConflictAction conflictAction)
			throws Exception {
		// RENAME and REPLACE map to Graph's behaviours of the same meaning; every other action
		// asks Graph to fail on an existing name.
		String behavior = conflictAction == ReleaseCommon.ConflictAction.RENAME ? "rename"
				: conflictAction == ReleaseCommon.ConflictAction.REPLACE ? "replace" : "fail";
		Map<String, Object> body = Map.of("item", Map.of("@microsoft.graph.conflictBehavior", behavior));
		// The items/{id}:/{name}: form addresses the new file by name under the folder.
		return graph("POST", drive() + "/items/" + itemId(folder) + ":/" + encode(fileName) + ":/createUploadSession", body,
				SPDTO.CreateUploadSessionResponse.class);
	}

	/**
	 * Sends the file in chunks to the session's address, which takes no token; the last answer is the
	 * uploaded file's item.
	 */
	public SPDTO.DriveItem uploadLargeFile(SPDTO.CreateUploadSessionResponse session, String filePath) throws Exception {
		String answer = null;
		try (RandomAccessFile file = new RandomAccessFile(filePath, "r")) {
			long total = file.length();
			// readFully fills each chunk from the current file position, which advances, so chunks
			// are read in order without seeks. Ranges are inclusive: for 4,194,304 bytes the first
			// is bytes 0-3276799/4194304 and the second 3276800-4194303/4194304.
			for (long start = 0; start < total; start += CHUNK_SIZE) {
				// The cast is safe, since the value never exceeds CHUNK_SIZE.
				byte[] chunk = new byte[(int) Math.min(CHUNK_SIZE, total - start)];
				file.readFully(chunk);
				String range = "bytes " + start + "-" + (start + chunk.length - 1) + "/" + total;
				log.debug("Uploading " + range);
				answer = check(send(HttpRequest.newBuilder(URI.create(session.uploadUrl)).header("Content-Range", range)
						.PUT(BodyPublishers.ofByteArray(chunk)).build()));
			}
		}
		// Only the last answer is kept. For an empty file the loop never runs, answer stays null
		// and Gson returns null.
		return gson.fromJson(answer, SPDTO.DriveItem.class);
	}

	public SPDTO.SharePointIds getSharePointIds(SPDTO.DriveItem item) throws Exception {
		String answer = check(graph("GET", drive() + "/items/" + item.id + "?$select=sharepointIds", null));
		// The $select answer nests the ids under sharepointIds, so only that member is parsed.
		return gson.fromJson(JsonParser.parseString(answer).getAsJsonObject().get("sharepointIds"), SPDTO.SharePointIds.class);
	}

	public boolean updateListItem(SPDTO.SharePointIds ids, Map<String, Object> fields) throws Exception {
		// Returns true or throws; graph serializes the fields map as the JSON body.
		check(graph("PATCH", "/sites/" + ids.siteId + "/lists/" + ids.listId + "/items/" + ids.listItemId + "/fields", fields));
		return true;
	}
}
