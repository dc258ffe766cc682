package com.tordera.diabetesplus.typ2.communication.diabetesconnect.vo;

public class VODPMedikament {

	private String name;

	/**
	 * Unit of one intake, e.g. "Tabl."
	 */
	private String einheit;

	/**
	 * Boxed, so it stays null until a type is set. The values are those of DBConst.
	 */
	private Integer typ;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEinheit() {
		return einheit;
	}

	public void setEinheit(String einheit) {
		this.einheit = einheit;
	}

	public Integer getTyp() {
		return typ;
	}

	public void setTyp(Integer typ) {
		this.typ = typ;
	}
}
