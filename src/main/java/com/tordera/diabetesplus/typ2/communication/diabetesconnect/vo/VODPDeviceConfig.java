/*
 * Holds one boolean flag read from JSON. Unknown JSON properties are ignored instead of failing
 * deserialization.
 */
package com.tordera.diabetesplus.typ2.communication.diabetesconnect.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VODPDeviceConfig {
	/**
	 * Defaults to false when the property is absent.
	 */
	private boolean showDiabetesConnect;

	public boolean isShowDiabetesConnect() {
		return showDiabetesConnect;
	}

	public void setShowDiabetesConnect(boolean showDiabetesConnect) {
		this.showDiabetesConnect = showDiabetesConnect;
	}
}
