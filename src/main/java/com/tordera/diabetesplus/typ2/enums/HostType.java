package com.tordera.diabetesplus.typ2.enums;

/**
 * 
 * Enum für das grobe Setzten des Hosttyps
 *
 */
public enum HostType {
	/**
	 * values() and ordinal() follow this order, so append new constants at the end.
	 */
	DEV, PROD, LOCALHOST;
}
