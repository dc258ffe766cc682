/*
 * Pairs a VODPMedikament with a BigDecimal amount. Both start null and change only through their
 * setters.
 */
package com.tordera.diabetesplus.typ2.communication.diabetesconnect.vo;

import java.math.BigDecimal;

public class VODPMedEinnahme {

	private VODPMedikament medikament;

	/**
	 * BigDecimal keeps decimal amounts exact.
	 */
	private BigDecimal menge;

	public BigDecimal getMenge() {
		return menge;
	}

	public void setMenge(BigDecimal menge) {
		this.menge = menge;
	}

	public VODPMedikament getMedikament() {
		return medikament;
	}

	public void setMedikament(VODPMedikament medikament) {
		this.medikament = medikament;
	}
}
