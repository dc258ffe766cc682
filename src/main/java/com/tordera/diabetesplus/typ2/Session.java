package com.tordera.diabetesplus.typ2;

import com.tordera.diabetesplus.typ2.communication.diabetesconnect.vo.VOImportResponseLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds data handed from one screen to the next in memory, such as the warning and error lines of
 * a Diabetes Connect export that the log screen shows.
 */
public class Session {

	private static Session instance = null;

	/**
	 * Starts empty, so the log screen shows no lines when nothing was handed over.
	 */
	private List<VOImportResponseLine> listResponseLines = new ArrayList<VOImportResponseLine>();

	/**
	 * private Constructor for Singleton
	 */
	private Session() {
	}

	/**
	 * Singleton Pattern.
	 */
	public static Session getInstance() {
		if (instance == null) {
			instance = new Session();
		}
		return instance;
	}

	public List<VOImportResponseLine> getListResponseLines() {
		return listResponseLines;
	}

	public void setListResponseLines(List<VOImportResponseLine> listResponseLines) {
		this.listResponseLines = listResponseLines;
	}
}
