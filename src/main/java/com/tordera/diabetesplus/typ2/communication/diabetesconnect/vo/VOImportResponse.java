/*
 * Collects VOImportResponseLine items in a list that keeps insertion order. Unknown JSON
 * properties are ignored when it is read.
 */
package com.tordera.diabetesplus.typ2.communication.diabetesconnect.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VOImportResponse {

	private List<VOImportResponseLine> responseLines;

	public VOImportResponse() {
		responseLines = new ArrayList<VOImportResponseLine>();

	}

	/**
	 * Appends in call order, but throws NullPointerException if setResponseLines has stored null.
	 */
	public void addResponseLine(VOImportResponseLine vo) {
		responseLines.add(vo);
	}

	public List<VOImportResponseLine> getResponseLines() {
		return responseLines;
	}

	public void setResponseLines(List<VOImportResponseLine> responseLines) {
		this.responseLines = responseLines;
	}
}
