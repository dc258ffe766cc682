/*
 * Reads the showDiabetesConnect flag from the config XML fetched by getDeviceConfig. parseResponse
 * walks pull-parser events: a matching start tag (any case) marks the field, and the following
 * text sets the value. The flag stays false when the tag is absent, and if the tag appears several
 * times the last one wins.
 */
package com.tordera.diabetesplus.typ2.communication;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DeviceConfigResponse extends AbstractResponse {

	private final String		LOG_TAG					= this.getClass().getSimpleName();
	private static final String	SHOW_DIABETES_CONNECT	= "showDiabetesConnect";
	private boolean				showDiabetesConnect		= false;

	@Override
	public void parseResponse(final String response) throws Exception {
		final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		final XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(response));
		int eventType = parser.getEventType();
		String currentField = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_TAG:
					currentField = null;
					final String startTagName = parser.getName();
					if (SHOW_DIABETES_CONNECT.equalsIgnoreCase(startTagName)) {
						currentField = SHOW_DIABETES_CONNECT;
					}
					break;
				case XmlPullParser.TEXT:
					if (SHOW_DIABETES_CONNECT.equals(currentField)) {
						// Boolean.parseBoolean gives true only for "true" in any case, so "1" or
						// "yes" give false.
						this.showDiabetesConnect = Boolean.parseBoolean(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					// Cleared so that whitespace text after the element cannot overwrite the
					// value.
					currentField = null;
					break;
			}
			eventType = parser.next();
		}
	}

	public boolean getShowDiabetesConnect() {
		return showDiabetesConnect;
	}
}
