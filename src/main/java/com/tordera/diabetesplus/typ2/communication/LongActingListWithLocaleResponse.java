/*
 * Turns the long-acting insulin list XML into insert operations on BasalInsulin, one per
 * longActingInsuline element and carrying only its name. parseResponse keeps the current builder
 * and field across pull-parser events; the operations are collected here but not applied.
 * getOperationList returns null until parseResponse has run.
 */
package com.tordera.diabetesplus.typ2.communication;

import android.content.ContentProviderOperation;

import com.tordera.diabetesplus.typ2.provider.BasalInsulin;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LongActingListWithLocaleResponse extends AbstractResponse {
	
	private final String LOG_TAG = this.getClass().getSimpleName();
	private ArrayList<ContentProviderOperation> operationList;
	
	@Override
	public void parseResponse(final String response) throws Exception {
		final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		final XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(response));
		int eventType = parser.getEventType();
		ContentProviderOperation.Builder currentOperation = null;
		String currentField = null;
		// A fresh list for each parse, so parsing again replaces the earlier operations rather
		// than adding to them.
		operationList = new ArrayList<ContentProviderOperation>();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				currentField = null;
				final String startTagName = parser.getName();
				if ("longActingInsuline".equalsIgnoreCase(startTagName))
					currentOperation = ContentProviderOperation.newInsert(BasalInsulin.CONTENT_URI);
				else if ("id".equalsIgnoreCase(startTagName)) {}
				else if ("name".equalsIgnoreCase(startTagName)) currentField = "name";
				break;
			case XmlPullParser.TEXT:
				// currentOperation stays null until a longActingInsuline start tag, so the name
				// text has to come inside such an element.
				if ("name".equals(currentField)) currentOperation.withValue("name", parser.getText());
				break;
			case XmlPullParser.END_TAG:
				final String endTagName = parser.getName();
				// The operation is built at the closing tag, after its name has been added.
				if ("longActingInsuline".equalsIgnoreCase(endTagName)) operationList.add(currentOperation.build());
				currentField = null;
				break;
			}
			eventType = parser.next();
		}
	}

	public ArrayList<ContentProviderOperation> getOperationList() {
		return operationList;
	}
}
