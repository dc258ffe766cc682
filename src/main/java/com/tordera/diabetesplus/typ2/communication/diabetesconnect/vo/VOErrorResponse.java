/*
 * Carries an error message and a string-to-string map of errors. Unknown JSON properties are
 * ignored when it is read.
 */
package com.tordera.diabetesplus.typ2.communication.diabetesconnect.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VOErrorResponse {

	private HashMap<String, String> mapErrors;

	private String errorMessage;

	public VOErrorResponse() {
		// Because the map starts empty, callers can put entries without a null check, though
		// setMapErrors can still replace it with null.
		mapErrors = new HashMap<String, String>();

	}

	public HashMap<String, String> getMapErrors() {
		return mapErrors;
	}

	public void setMapErrors(HashMap<String, String> mapErrors) {
		this.mapErrors = mapErrors;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
