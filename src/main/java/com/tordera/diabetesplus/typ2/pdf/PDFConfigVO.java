/*
 * Holds the settings for one PDF export: target file name, user name and birthday, a fromDate to
 * toDate range, two boolean flags, a meal unit label, and a set of caption strings. The
 * constructor fills everything except the captions. Those stay null until their setters are
 * called, so any caption that is never set reads back as null. No check ensures that fromDate
 * comes before toDate.
 */
package com.tordera.diabetesplus.typ2.pdf;

import java.util.Date;

public class PDFConfigVO {
	private String targetFileName;
	private String username;
	/**
	 * java.util.Date is mutable and stored by reference, so changing the caller's Date object
	 * later also changes this config.
	 */
	private Date birthday;
	private Date fromDate;
	private Date toDate;
	/**
	 * The accessors are isInsulineUsed and setInsulineUsed, so bean-style tools see these flags as
	 * insulineUsed and weightTracked.
	 */
	private boolean isInsulineUsed;
	private boolean isWeightTracked;
	/**
	 * Kept as a plain String label and filled by the constructor.
	 */
	private String mealUnit;
	/**
	 * The caption fields from here on are not constructor parameters, and each starts null.
	 */
	private String bzCaption;
	private String bolusCaption;
	private String basalCaption;
	private String totalCaption;
	private String weightCaption;
	private String notesSportsCaption;
	private String dateCaption;
	private String bloodPressureCaption;
	private String pulseCaption;
	private String footerCaption;
	private String nameCaption;
	private String birthdayCaption;
	private String statisticsCaption;

	/**
	 * The first parameter is stored as targetFileName. The last three go through setters that only
	 * assign, which gives the same result as direct assignment.
	 */
	public PDFConfigVO(String targetFile, String username, Date birthday, Date fromDate, Date toDate,boolean isInsulineUsed, boolean isWeightTracked, String mealUnit) {
		this.targetFileName = targetFile;
		this.username = username;
		this.birthday = birthday;
		this.fromDate = fromDate;
		this.toDate = toDate;
		this.setInsulineUsed(isInsulineUsed);
		this.setWeightTracked(isWeightTracked);
		this.setMealUnit(mealUnit);
	}

	public String getTargetFileName() {
		return targetFileName;
	}

	/**
	 * Can replace the constructor's name at any time, with no null or path check.
	 */
	public void setTargetFileName(String targetFileName) {
		this.targetFileName = targetFileName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Date getBirthday() {
		return birthday;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	public boolean isInsulineUsed() {
		return isInsulineUsed;
	}

	public void setInsulineUsed(boolean isInsulineUsed) {
		this.isInsulineUsed = isInsulineUsed;
	}

	public boolean isWeightTracked() {
		return isWeightTracked;
	}

	public void setWeightTracked(boolean isWeightTracked) {
		this.isWeightTracked = isWeightTracked;
	}

	public String getMealUnit() {
		return mealUnit;
	}

	public void setMealUnit(String mealUnit) {
		this.mealUnit = mealUnit;
	}

	public String getBzCaption() {
		return bzCaption;
	}

	public void setBzCaption(String bzCaption) {
		this.bzCaption = bzCaption;
	}

	public String getBolusCaption() {
		return bolusCaption;
	}

	public void setBolusCaption(String bolusCaption) {
		this.bolusCaption = bolusCaption;
	}

	public String getBasalCaption() {
		return basalCaption;
	}

	public void setBasalCaption(String basalCaption) {
		this.basalCaption = basalCaption;
	}

	public String getNotesSportsCaption() {
		return notesSportsCaption;
	}

	public void setNotesSportsCaption(String notesSportsCaption) {
		this.notesSportsCaption = notesSportsCaption;
	}

	public String getWeightCaption() {
		return weightCaption;
	}

	public void setWeightCaption(String weightCaption) {
		this.weightCaption = weightCaption;
	}

	public String getTotalCaption() {
		return totalCaption;
	}

	public void setTotalCaption(String totalCaption) {
		this.totalCaption = totalCaption;
	}

	public String getDateCaption() {
		return dateCaption;
	}

	public void setDateCaption(String dateCaption) {
		this.dateCaption = dateCaption;
	}

	public String getBloodPressureCaption() {
		return bloodPressureCaption;
	}

	public void setBloodPressureCaption(String bloodPressureCaption) {
		this.bloodPressureCaption = bloodPressureCaption;
	}

	public String getPulseCaption() {
		return pulseCaption;
	}

	public void setPulseCaption(String pulseCaption) {
		this.pulseCaption = pulseCaption;
	}

	public String getFooterCaption() {
		return footerCaption;
	}

	public void setFooterCaption(String footerCaption) {
		this.footerCaption = footerCaption;
	}

	public String getStatisticsCaption() {
		return statisticsCaption;
	}

	public void setStatisticsCaption(String statisticsCaption) {
		this.statisticsCaption = statisticsCaption;
	}

	public String getNameCaption() {
		return nameCaption;
	}

	public void setNameCaption(String nameCaption) {
		this.nameCaption = nameCaption;
	}

	public String getBirthdayCaption() {
		return birthdayCaption;
	}

	public void setBirthdayCaption(String birthdayCaption) {
		this.birthdayCaption = birthdayCaption;
	}

}
