/*
 * Sends requests to the medication web service and fills response objects with the results. Each
 * public getter creates the matching AbstractResponse subclass, passes it to performPostRequest or
 * performGetRequest, and returns it. Callers read the status and parsed data from that object, not
 * from a return value or an exception. POST bodies are an XML command from getCommand with the
 * default locale. The single instance is created lazily by getInstance and keeps no per-request
 * state.
 */
package com.tordera.diabetesplus.typ2.communication;

import android.content.Context;
import android.util.Log;

import com.tordera.diabetesplus.typ2.Constants;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public class Communication {

	public static final String	BASE_URL_HTTP						= "http://webservice.medservice.example:8080/";
	private static final String	URL_LONG_ACTING_LIST_WITH_LOCALE	= "/longactinglistwithlocale";
	private static final String	URL_SHORT_ACTING_LIST_WITH_LOCALE	= "/shortactinglistwithlocale";
	private static final String	URL_SPORTS_LIST_WITH_LOCALE			= "/sportslistwithlocale";
	private static final String	URL_GET_OAD_WITH_LOCALE				= "/getoadwithlocalev2";
	private static final String	GET_CONFIG_V2						= "/getConfigV2";
	/**
	 * Used both as the wait for a pooled connection and as the socket read timeout, 10 seconds
	 * each.
	 */
	private static final int	TIMEOUT_IN_MILLIS					= 10000;
	public static final String	CONTENT_TYPE__APPLICATION_XML		= "application/xml";
	public static final String	CONTENT_TYPE__APPLICATION_JSON		= "application/json";
	private final String		LOG_TAG								= this.getClass().getSimpleName();

	/**
	 * Created on the first getInstance call.
	 */
	private static Communication	instance	= null;

	private Communication() {
	}

	public static Communication getInstance() {
		if (instance == null)
			instance = new Communication();
		return instance;
	}

	public LongActingListWithLocaleResponse getLongActingListWithLocale(final Context context) {
		LongActingListWithLocaleResponse res = new LongActingListWithLocaleResponse();
		performPostRequest(String.format("%s%s", BASE_URL_HTTP, URL_LONG_ACTING_LIST_WITH_LOCALE), res, getCommand(context));
		return res;
	}

	public ShortActingListWithLocaleResponse getShortActingListWithLocale(final Context context) {
		ShortActingListWithLocaleResponse res = new ShortActingListWithLocaleResponse();
		performPostRequest(String.format("%s%s", BASE_URL_HTTP, URL_SHORT_ACTING_LIST_WITH_LOCALE), res, getCommand(context));
		return res;
	}

	/**
	 * aktiveSportarten and istFirstSync go into the response object, not into the request body.
	 */
	public SportsListWithLocaleResponse getSportsListWithLocale(final Context context, final Set<String> aktiveSportarten, boolean istFirstSync) {
		SportsListWithLocaleResponse res = new SportsListWithLocaleResponse(aktiveSportarten, istFirstSync);
		performPostRequest(String.format("%s%s", BASE_URL_HTTP, URL_SPORTS_LIST_WITH_LOCALE), res, getCommand(context));
		return res;
	}

	public OadWithLocaleResponse getOadWithLocale(final Context context) {
		OadWithLocaleResponse res = new OadWithLocaleResponse();
		// This is the only request that passes sendAppType as true.
		performPostRequest(String.format("%s%s", BASE_URL_HTTP, URL_GET_OAD_WITH_LOCALE), res, getCommand(context, true));
		return res;
	}

	public DeviceConfigResponse getDeviceConfig(final Context context) {
		DeviceConfigResponse res = new DeviceConfigResponse();
		// A GET without a body; the default locale's country code is the last path segment, for
		// example DE for Germany.
		performGetRequest(String.format("%s%s/%s", BASE_URL_HTTP, GET_CONFIG_V2, Locale.getDefault().getCountry()), res);
		return res;
	}

	/**
	 * Same flow as performPostRequest but without a body: the status is recorded first, then the
	 * body is parsed only for statuses below 400.
	 */
	private void performGetRequest(final String url, final AbstractResponse response) {
		Log.d(this.LOG_TAG, String.format("URL: %s", url));
		Log.d(this.LOG_TAG, String.format("xml:"));
		GetMethod getMethod = null;
		try {
			final HttpClient client = new HttpClient();
			client.getParams().setLongParameter("http.connection-manager.timeout", TIMEOUT_IN_MILLIS);
			client.getParams().setIntParameter("http.socket.timeout", TIMEOUT_IN_MILLIS);
			getMethod = new GetMethod(url);
			final int status = client.executeMethod(getMethod);
			response.setStatus(status);
			Log.d(this.LOG_TAG, String.format("status: %d", status));
			// SC_BAD_REQUEST is 400, so a 200 or 304 body is parsed, while a 404 or 500 leaves
			// only the status set.
			if (status < HttpStatus.SC_BAD_REQUEST) {
				try {
					final String responseBody = new String(getMethod.getResponseBody());
					Log.d(this.LOG_TAG, "response body:");
					Log.d(this.LOG_TAG, responseBody);
					// Exceptions other than IOException, such as parser errors, reach the outer
					// catch and are only logged, and the status stays set.
					response.parseResponse(responseBody);
				} catch (final IOException ioe) {
					// A body that could not be read is no reply.
					response.setStatus(null);
				}
			}
		} catch (final Exception e) {
			// Failures before executeMethod returns, such as timeouts, leave setStatus uncalled.
			Log.e(this.LOG_TAG, "", e);
		} finally {
			// The connection is released after errors too; getMethod is still null only when the
			// failure came before it was created.
			if (getMethod != null)
				getMethod.releaseConnection();
		}
	}

	private void performPostRequest(final String url, final AbstractResponse response, final String xml) {
		Log.d(this.LOG_TAG, String.format("URL: %s", url));
		Log.d(this.LOG_TAG, String.format("xml:"));
		PostMethod postMethod = null;
		try {
			final HttpClient client = new HttpClient();
			client.getParams().setLongParameter("http.connection-manager.timeout", TIMEOUT_IN_MILLIS);
			client.getParams().setIntParameter("http.socket.timeout", TIMEOUT_IN_MILLIS);
			postMethod = new PostMethod(url);
			// The command XML is sent as application/xml, encoded in UTF-8.
			postMethod.setRequestEntity(new StringRequestEntity(xml, CONTENT_TYPE__APPLICATION_XML, "UTF-8"));
			final int status = client.executeMethod(postMethod);
			response.setStatus(status);
			Log.d(this.LOG_TAG, String.format("status: %d", status));
			if (status < HttpStatus.SC_BAD_REQUEST) {
				try {
					final String responseBody = new String(postMethod.getResponseBody());
					Log.d(this.LOG_TAG, "response body:");
					Log.d(this.LOG_TAG, responseBody);
					response.parseResponse(responseBody);
				} catch (final IOException ioe) {
					// A body that could not be read is no reply.
					response.setStatus(null);
				}
			}
		} catch (final Exception e) {
			Log.e(this.LOG_TAG, "", e);
		} finally {
			if (postMethod != null)
				postMethod.releaseConnection();
		}
	}

	private String getCommand(final Context context) {
		return getCommand(context, false);
	}

	/**
	 * Wraps the credentials and the default locale string, for example de_DE, in a command
	 * element; the apptype element is appended only when sendAppType is true.
	 */
	private String getCommand(final Context context, boolean sendAppType) {
		return new StringBuilder().append("<command>")
				.append("<username>YOUR_USERNAME</username>")
				.append("<password>YOUR_PASSWORD</password>")
				.append(String.format("<locale>%s</locale>", Locale.getDefault().toString()))
				.append(sendAppType ? String.format(Constants.NEUTRAL_LOCALE, "<apptype>%d</apptype>", 0) : "")
				.append("</command>").toString();
	}
}
