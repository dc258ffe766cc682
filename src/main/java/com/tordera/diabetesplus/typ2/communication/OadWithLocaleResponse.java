/*
 * Turns the OAD list XML into insert operations on OadPrototyp, one per oad element. Inside an
 * element, the camelCase tags map to the columns name, dosierungen, einheit_dosierung,
 * einheit_einnahme and typ. A start tag sets currentField, and the next text event writes that
 * column on the current builder. Operations are collected but not applied, and getOperationList
 * returns null before the first parse.
 */
package com.tordera.diabetesplus.typ2.communication;

import android.content.ContentProviderOperation;

import com.tordera.diabetesplus.typ2.provider.OadPrototyp;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class OadWithLocaleResponse extends AbstractResponse {

	private final String				LOG_TAG	= this.getClass().getSimpleName();
	private ArrayList<ContentProviderOperation>	operationList;

	@Override
	public void parseResponse(final String response) throws Exception {
		final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		final XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(response));
		int eventType = parser.getEventType();
		ContentProviderOperation.Builder currentOperation = null;
		String currentField = null;
		this.operationList = new ArrayList<ContentProviderOperation>();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_TAG:
					// A tag not listed below leaves currentField null, so its text is ignored.
					currentField = null;
					final String startTagName = parser.getName();
					if ("oad".equalsIgnoreCase(startTagName)) currentOperation = ContentProviderOperation.newInsert(OadPrototyp.CONTENT_URI);
					else if ("id".equalsIgnoreCase(startTagName)) {
						// does nothing
					} else if ("name".equalsIgnoreCase(startTagName)) currentField = "name";
					else if ("dosierungen".equalsIgnoreCase(startTagName)) currentField = "dosierungen";
					else if ("einheitDosierung".equalsIgnoreCase(startTagName)) currentField = "einheit_dosierung";
					else if ("einheitEinnahme".equalsIgnoreCase(startTagName)) currentField = "einheit_einnahme";
					else if ("typ".equalsIgnoreCase(startTagName)) currentField = "typ";
					break;
				case XmlPullParser.TEXT:
					if ("name".equals(currentField)) currentOperation.withValue("name", parser.getText());
					else if ("dosierungen".equals(currentField)) currentOperation.withValue("dosierungen", parser.getText());
					else if ("einheit_dosierung".equals(currentField)) currentOperation.withValue("einheit_dosierung", parser.getText());
					else if ("einheit_einnahme".equals(currentField)) currentOperation.withValue("einheit_einnahme", parser.getText());
					else if ("typ".equals(currentField)) currentOperation.withValue("typ", Integer.parseInt(parser.getText()));
					break;
				case XmlPullParser.END_TAG:
					final String endTagName = parser.getName();
					// The operation is built when the oad element closes, so all of its child
					// values are included.
					if ("oad".equalsIgnoreCase(endTagName)) this.operationList.add(currentOperation.build());
					// Cleared so text between elements, such as whitespace, is not written into
					// the last field.
					currentField = null;
					break;
			}
			eventType = parser.next();
		}
	}

	public ArrayList<ContentProviderOperation> getOperationList() {
		return this.operationList;
	}
}
