/*
 * Wraps one nullable Integer that stays null until setTyp is called.
 */
package com.tordera.diabetesplus.typ2.communication.diabetesconnect.vo;

public class VODPKennzeichnung {
	private Integer typ;

	public Integer getTyp() {
		return typ;
	}

	public void setTyp(Integer typ) {
		this.typ = typ;
	}
}
