package com.telnotra.sharepoint.online.rpc;

import com.google.gson.Gson;
import com.telnotra.sharepoint.online.facade.SPDTO;
import com.telnotra.sharepoint.online.facade.SharepointOnlineITFacade;
import com.telnotra.sharepoint.online.util.ReleaseCommon;
import com.telnotra.sharepoint.online.util.SharepointConfig;
import com.imagetrust.rpc.server.RpcContext;
import com.imagetrust.rpc.server.RpcException;
import com.imagetrust.rpc.server.RpcExecutor;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * WebService Executor implementation.
 * 
 * This simply calls the SharepointOnlineITFacade instance and passes the call
 * to the appropriate method.
 */

public class WsExecutor implements RpcExecutor {

	private static final Logger logger = Logger.getLogger(WsExecutor.class);

	/**
	 * Nothing to set up or release, since every call creates its own facade.
	 */
	@Override
	public void initialize() throws RpcException {
	}

	@Override
	public void shutdown() {

	}

	/**
	 * Main entry point. Calls appropriate responding method based on the
	 * provided operation (methodName)
	 * 
	 * @param rpcCtx
	 *            Execution context.
	 * @param operation
	 *            The method that needs to be called.
	 * @param args
	 *            The arguments for the method.
	 * @return The result of the operation.
	 */
	@Override
	public Object invoke(RpcContext rpcCtx, String operation, Object[] args) throws RpcException {
		logger.debug("invoke: entering");

		// Checked first because equalsIgnoreCase is called on operation below; a null would
		// otherwise end as a NullPointerException instead of an RpcException.
		if (operation == null)
			throw new RpcException("Invalid operation: null");

		// Names match case-insensitively. Each branch either returns or throws, so only an
		// unmatched name reaches the final exception. Any failure inside a branch is wrapped as
		// RpcException, including a wrong argument type or too few args.
		if (operation.equalsIgnoreCase("getGenericResponse"))
		{
			try {
				SharepointConfig spConfig = (SharepointConfig) args[0];
				logger.debug("RPC executing getGenericResponse with args: " + spConfig.toString());
				return getGenericResponse(spConfig);
			} catch (Exception e) {
				throw new RpcException("Web Service call failed", e);
			}
		}
		if (operation.equalsIgnoreCase("getActiveLists"))
		{
			try {
				SharepointConfig spConfig = (SharepointConfig) args[0];
				logger.debug("RPC executing getActiveLists with args: " + spConfig.toString());
				return getActiveLists(spConfig);
			} catch (Exception e) {
				throw new RpcException("Web Service call failed", e);
			}
		}
		if (operation.equalsIgnoreCase("getIndexFieldsWithAttribs"))
		{
			try {
				SharepointConfig spConfig = (SharepointConfig) args[0];
				logger.debug("RPC executing getIndexFieldsWithAttribs with args: " + spConfig.toString());
				return getIndexFieldsWithAttribs(spConfig);
			} catch (Exception e) {
				throw new RpcException("Web Service call failed", e);
			}
		}
		if (operation.equalsIgnoreCase("getFolders"))
		{
			// getFolders expects seven strings in this order: tenant, site name, user, password,
			// client id, client secret, relative path.
			try {
				// get the args as strings
				String tenantName = (String) args[0];
				String siteName = (String) args[1];
				String user = (String) args[2];
				String password = (String) args[3];
				String clientId = (String) args[4];
				String clientSecret = (String) args[5];
				String relativePath = (String) args[6];

				SharepointConfig spConfig = new SharepointConfig();
				spConfig.setTenantName(tenantName);
				// The site carries only its name here; getFolders replaces it with the full site,
				// when there is one, before listing.
				SPDTO.Site site = new SPDTO.Site();
				site.name = siteName;
				spConfig.setSite(site);
				spConfig.setUsername(user);
				spConfig.setPassword(password);
				spConfig.setClientId(clientId);
				spConfig.setClientSecret(clientSecret);
				// A non-empty client id selects client-credentials OAuth; a null or empty one
				// falls back to AATO365.
				if (clientId != null && !clientId.isEmpty())
					spConfig.setAuthMethod(ReleaseCommon.AuthMehod.OAUTH_CCG);
				else
					spConfig.setAuthMethod(ReleaseCommon.AuthMehod.AATO365);

				logger.debug("RPC executing getFolders with args: " + spConfig.toString() + " and relativePath= " + relativePath);
				return getFolders(spConfig, relativePath);
			} catch (Exception e) {
				throw new RpcException("Web Service call failed", e);
			}
		}
		if (operation.equalsIgnoreCase("getActiveListsAsString"))
		{
			// Same argument order as getFolders, without the relative path.
			try {
				// get the args as strings
				String tenantName = (String) args[0];
				String siteName = (String) args[1];
				String user = (String) args[2];
				String password = (String) args[3];
				String clientId = (String) args[4];
				String clientSecret = (String) args[5];

				SharepointConfig spConfig = new SharepointConfig();
				spConfig.setTenantName(tenantName);
				SPDTO.Site site = new SPDTO.Site();
				site.name = siteName;
				spConfig.setSite(site);
				spConfig.setUsername(user);
				spConfig.setPassword(password);
				spConfig.setClientId(clientId);
				spConfig.setClientSecret(clientSecret);
				if (clientId != null && !clientId.isEmpty())
					spConfig.setAuthMethod(ReleaseCommon.AuthMehod.OAUTH_CCG);
				else
					spConfig.setAuthMethod(ReleaseCommon.AuthMehod.AATO365);

				logger.debug("RPC executing getActiveListsAsString with args: " + spConfig.toString());
				return getActiveListsAsString(spConfig);
			} catch (Exception e) {
				throw new RpcException("Web Service call failed", e);
			}
		}

		throw new RpcException("Unsupported opreration " + operation);
	}

	/**
	 * Each call builds a new facade from the given config, so nothing is kept between invocations.
	 */
	public SPDTO.Generic getGenericResponse(SharepointConfig spConfig) throws Exception {
		SharepointOnlineITFacade fac = new SharepointOnlineITFacade(spConfig);
		SPDTO.Generic generic = fac.getGenericResponse();
		return generic;
	}

	public SPDTO.Lists getActiveLists(SharepointConfig spConfig) throws Exception {
		SharepointOnlineITFacade fac = new SharepointOnlineITFacade(spConfig);
		SPDTO.Lists lists = fac.getActiveLists();
		return lists;
	}

	public Map<String, List<String>> getIndexFieldsWithAttribs(SharepointConfig spConfig) throws Exception {
		SharepointOnlineITFacade fac = new SharepointOnlineITFacade(spConfig);
		Map<String, List<String>> indexFieldsWithAttribs = fac.getIndexFieldsWithAttributes();
		return indexFieldsWithAttribs;
	}

	public String getFolders(SharepointConfig spConfig, String relativePath) throws Exception {

		// to get the appropriate site before creating the facade!

		SharepointOnlineITFacade facForSite = new SharepointOnlineITFacade(spConfig);
		// A first facade resolves the full site from the generic response; AATO365 gives none and
		// keeps the given site. The second facade must be built after setSite so it uses that site.
		// This also changes the caller's spConfig.
		SPDTO.Generic generic = facForSite.getGenericResponse();
		if (generic != null)
			spConfig.setSite(generic.site);
		SharepointOnlineITFacade fac = new SharepointOnlineITFacade(spConfig);
		SPDTO.Folders folders = fac.getFolders(relativePath);
		// The result is returned as a JSON string, not as the DTO.
		Gson gson = new Gson();
		String foldersJson = gson.toJson(folders);

		return foldersJson;
	}

	public String getActiveListsAsString(SharepointConfig spConfig) throws Exception {

		// to get the appropriate site before creating the facade!
		SharepointOnlineITFacade facForSite = new SharepointOnlineITFacade(spConfig);
		SPDTO.Generic generic = facForSite.getGenericResponse();
		if (generic != null)
			spConfig.setSite(generic.site);

		SharepointOnlineITFacade fac = new SharepointOnlineITFacade(spConfig);
		SPDTO.Lists lists = fac.getActiveLists();
		Gson gson = new Gson();
		String listsJson = gson.toJson(lists);

		return listsJson;
	}
}
