/*
 * Carries the outcome of one request: HTTP status, the server's error message and per-field error
 * map, a timeout flag and headers. checkErrors() reduces it to true for success, or false plus,
 * when allowed, an error dialog chosen by the kind of failure.
 */
package com.tordera.diabetesplus.typ2.communication.diabetesconnect;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.tordera.diabetesplus.typ2.AlertDialogFactory;
import com.tordera.diabetesplus.typ2.R;

import java.util.HashMap;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpStatus;

public abstract class AbstractResponse {

	private Integer status;
	private String errorMessage;
	/**
	 * Starts empty rather than null, until setMapErrors replaces it.
	 */
	private HashMap<String, String> mapErrors = new HashMap<String, String>();
	/**
	 * Defaults to false; status stays null until set, which checkErrors treats as a failure.
	 */
	private Boolean isTimeout = false;
	private Header[] headers;
	
	/**
	 * The checks run in this order: null response, timeout, missing status, then the status value.
	 * Only exactly 200 returns true, so 201 or 204 also count as errors. showErrorMessages
	 * suppresses every dialog except the one for 401, which depends only on unauthorizedMessageId.
	 * For 401, a non-null id shows that string even when showErrorMessages is false, and null
	 * shows nothing. For 500 and up, the server's message is shown if it is non-empty, otherwise a
	 * generic internal-error text. Other 4xx and 3xx statuses get the generic communication error.
	 */
	public static boolean checkErrors(AbstractResponse res, Context context, boolean showErrorMessages, Integer unauthorizedMessageId) {
		
		Resources r = context.getResources();
		
		if (res == null) {
			if (showErrorMessages)
				AlertDialogFactory.getInstance().showError(r.getString(R.string.kommunikation_allgemeiner_fehler), context, null);
		} else {
			if (res.getIsTimeout()) {
				if (showErrorMessages)
					AlertDialogFactory.getInstance().showError(r.getString(R.string.kommunikation_allgemeiner_fehler), context, null);
			} else {
				if (res.getStatus() == null) {
					if (showErrorMessages)
						AlertDialogFactory.getInstance().showError(r.getString(R.string.kommunikation_allgemeiner_fehler), context, null);
				} else {
					// The Integer unboxes for ==, so this compares values, not references.
					if (res.getStatus() == HttpStatus.SC_OK) {
						return true;
					} else if (res.getStatus() == HttpStatus.SC_UNAUTHORIZED) {
						if (unauthorizedMessageId != null)
							AlertDialogFactory.getInstance().showError(r.getString(unauthorizedMessageId), context);
					} else if (res.getStatus() >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {
						if (showErrorMessages) {
							if (TextUtils.isEmpty(res.getErrorMessage()))
								AlertDialogFactory.getInstance().showError(r.getString(R.string.http_status_internal_server_error), context, null);
							else
								AlertDialogFactory.getInstance().showError(res.getErrorMessage(), context);
						}
					} else if (res.getStatus() >= HttpStatus.SC_BAD_REQUEST) {
						if (showErrorMessages)
							AlertDialogFactory.getInstance().showError(r.getString(R.string.kommunikation_allgemeiner_fehler), context, null);
					} else {
						if (showErrorMessages)
							AlertDialogFactory.getInstance().showError(r.getString(R.string.kommunikation_allgemeiner_fehler), context, null);
					}
				}
			}			
		}
		
		return false;
	}
	
	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public HashMap<String, String> getMapErrors() {
		return mapErrors;
	}

	public void setMapErrors(HashMap<String, String> mapErrors) {
		this.mapErrors = mapErrors;
	}

	public Boolean getIsTimeout() {
		return isTimeout;
	}

	public void setIsTimeout(Boolean isTimeout) {
		this.isTimeout = isTimeout;
	}

	public Header[] getHeaders() {
		return headers;
	}

	public void setHeaders(Header[] headers) {
		this.headers = headers;
	}

}
