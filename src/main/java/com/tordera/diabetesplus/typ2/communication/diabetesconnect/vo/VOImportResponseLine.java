package com.tordera.diabetesplus.typ2.communication.diabetesconnect.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are ignored when this response line is parsed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VOImportResponseLine {

	/**
	 * 0 is a warning, any other value an error.
	 */
	private Integer type;

	private String text;

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
