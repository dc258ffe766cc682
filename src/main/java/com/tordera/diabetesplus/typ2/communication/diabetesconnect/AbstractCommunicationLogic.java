/*
 * Provides what the server clients share: the base URL, host and auth scope for the configured
 * host type, a User-Agent built from the installed package's version, and Jackson helpers that
 * read a JSON stream into one object or a list. Subclasses supply the credentials. The host type
 * comes from Constants.DiabetesConnectHost.CURRENT_HOST, so the URL and the auth scope always
 * point at the same host.
 */
package com.tordera.diabetesplus.typ2.communication.diabetesconnect;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.tordera.diabetesplus.typ2.Constants;
import com.tordera.diabetesplus.typ2.enums.HostType;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.auth.AuthScope;

public abstract class AbstractCommunicationLogic {
	
	private final String LOG_TAG = getClass().getSimpleName();

	protected final Context context;
	
	/**
	 * A value of -1 for lastSync, below any real timestamp.
	 */
	protected static final long LAST_SYNC_DEFAULT = -1;
	
	public AbstractCommunicationLogic(Context context) {
		this.context = context;
	}
	
	protected abstract Credentials getCredentials();
	
	protected String getBaseUrl() {
		
		if (Constants.DiabetesConnectHost.CURRENT_HOST == HostType.DEV) {
			return String.format("http://%s/%s", "dev.service-host.example", "rest-api");
	    } else if (Constants.DiabetesConnectHost.CURRENT_HOST == HostType.PROD) {
	    	return String.format("https://%s/%s", "service-host.example", "rest-api");
	    } else if (Constants.DiabetesConnectHost.CURRENT_HOST == HostType.LOCALHOST) {
	    	return String.format("http://10.20.30.100:8080/%s", "rest-api");
	    }
	    
	    return "";
	}
	
	/**
	 * If the package lookup fails, the error is logged and both version fields are left empty, so
	 * a User-Agent is still returned.
	 */
	protected String getUserAgent() {
		
		PackageInfo pInfo = null;
		
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "", e);
		}
		
		return String.format("%s (versionCode: %s, versionName: %s)", "DiabetesPlus (Typ2) AndroidApp", pInfo == null ? "" : pInfo.versionCode, pInfo == null ? "" : pInfo.versionName);
		
	}
	
	protected AuthScope getAuthScope() {
		return getAuthScopeByHostType(Constants.DiabetesConnectHost.CURRENT_HOST);
	}
	
	/**
	 * ANY_PORT lets the credentials match the host on whatever port the URL uses.
	 */
	protected AuthScope getAuthScopeByHostType(HostType hostType) {
		
		String host = getHostByHostType(hostType);
		
		return new AuthScope(host, AuthScope.ANY_PORT);
	}

	/**
	 * The host names match those in getBaseUrl; any other host type returns null.
	 */
	protected String getHostByHostType(HostType hostType) {
		String host = null;
		
		switch (hostType) {
			case DEV:
				host = "dev.service-host.example";
				break;
			case PROD:
				host = "service-host.example";
				break;
			case LOCALHOST:
				host = "10.20.30.100";
				break;
			default:
				break;
		}
		
		return host;
	}
	
	/**
	 * The parser wraps the given stream and is closed in finally, even when reading fails.
	 */
	protected <T> T streamToObject(InputStream responseStream, Class<T> returnClass) throws JsonParseException, IOException {
		
		JsonParser jp = null;
		
		try {
			JsonFactory f = new JsonFactory();
			jp = f.createJsonParser(responseStream);
			return ObjectMapperFactory.getInstance().<T> readValue(jp, returnClass);
		} finally {
			if (jp != null) jp.close();
		}
	}
	
	protected <T> List<T> streamToObjectList(InputStream responseStream, Class<T> returnClass) throws JsonParseException, IOException {
		
		JsonParser jp = null;

		try {
			JsonFactory f = new JsonFactory();
			jp = f.createJsonParser(responseStream);
			// A List type of returnClass is built so that Jackson makes typed elements instead of
			// generic maps.
			CollectionType type = ObjectMapperFactory.getInstance().getTypeFactory().constructCollectionType(List.class, returnClass);
			return ObjectMapperFactory.getInstance().<List<T>> readValue(jp, type);
		} finally {
			if (jp != null) jp.close();
		}
	}
	
	/**
	 * These hold the header names and values used by the request subclasses.
	 */
	protected class HttpConstants {
		static final String USER_AGENT = "User-Agent";
		static final String ACCEPT_ENCODING = "Accept-Encoding";
		static final String GZIP = "gzip";
		static final String IDENTITY = "identity";
	}
	
	/**
	 * These are the query parameter names used by the request subclasses.
	 */
	protected class RequestParams {
		static final String DEVICE_ID = "deviceId";
		static final String LAST_SYNC = "lastSync";
	}
	
}
