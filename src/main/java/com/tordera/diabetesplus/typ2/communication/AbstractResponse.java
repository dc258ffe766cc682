package com.tordera.diabetesplus.typ2.communication;

/**
 * A reply of the list web service: the status of the diabetesconnect responses, plus the XML
 * body, which each subclass parses into its own fields.
 */
public abstract class AbstractResponse extends com.tordera.diabetesplus.typ2.communication.diabetesconnect.AbstractResponse {

	public abstract void parseResponse(String response) throws Exception;
}
