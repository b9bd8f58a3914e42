/*
 * Holds the authentication method, tenant, site, target list and credentials that
 * SharepointRestConnector reads for each token and Graph request; instances are also written as
 * XML for a panel's configuration. Which credentials the connector uses depends on the method:
 * user and password for OAUTH_ROPC, secret and refresh token for OAUTH_ACG, and the secret alone
 * for any other method.
 */
package com.telnotra.sharepoint.online.util;

import com.telnotra.sharepoint.online.facade.SPDTO;

/**
 * The connection settings of one SharePoint Online site and, for a release, its target library.
 */
public class SharepointConfig implements Cloneable {

	private ReleaseCommon.AuthMehod authMethod;
	private String tenantName;
	private SPDTO.Site site;
	private SPDTO.List list;
	private String clientId;
	private String clientSecret;
	private String refreshToken;
	private String username;
	private String password;

	public ReleaseCommon.AuthMehod getAuthMethod() {
		return authMethod;
	}

	public void setAuthMethod(ReleaseCommon.AuthMehod authMethod) {
		this.authMethod = authMethod;
	}

	public String getTenantName() {
		return tenantName;
	}

	public void setTenantName(String tenantName) {
		this.tenantName = tenantName;
	}

	public SPDTO.Site getSite() {
		return site;
	}

	public void setSite(SPDTO.Site site) {
		this.site = site;
	}

	public SPDTO.List getList() {
		return list;
	}

	public void setList(SPDTO.List list) {
		this.list = list;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** A copy of these settings, so that one release can set its own list. */
	@Override
	public SharepointConfig clone() {
		try {
			// Object.clone copies fields shallowly, so the copy shares the same Site and List
			// objects. Replacing the list through setList leaves the original alone, but changing
			// a field of a shared list would reach both.
			return (SharepointConfig) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	/** Secrets are left out, as this is logged. */
	@Override
	public String toString() {
		// A null site or list prints as null instead of throwing.
		return "SharepointConfig [authMethod=" + authMethod + ", tenantName=" + tenantName + ", site=" + (site == null ? null : site.name)
				+ ", list=" + (list == null ? null : list.name) + ", clientId=" + clientId + ", username=" + username + "]";
	}
}
