/*
 * Response type for log-entry uploads, adding nothing to AbstractResponse.
 */
package com.tordera.diabetesplus.typ2.communication.diabetesconnect;

public class PostLogEntriesResponse extends AbstractResponse {
}
