package com.tordera.diabetesplus.typ2.communication.diabetesconnect.vo;

import java.util.List;

/**
 * One import request: the log entries of a batch with the device's locale and time zone.
 */
public class VOImport {

	/**
	 * e.g. "de_DE"
	 */
	private String locale;

	/**
	 * Time zone id, e.g. "Europe/Berlin"; the entries' dates are local to it.
	 */
	private String timezone;

	private List<VOLogEntry> logEntrys;

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public List<VOLogEntry> getLogEntrys() {
		return logEntrys;
	}

	public void setLogEntrys(List<VOLogEntry> logEntrys) {
		this.logEntrys = logEntrys;
	}
}
