/*
 * Turns an XML string into a list of insert operations for BolusInsulin, one per
 * shortActingInsuline element, each carrying that element's name text. A pull parser walks the
 * events. A start tag opens a new insert builder, the matching end tag adds the built insert, and
 * a state flag decides which text is stored. parseResponse must run before getOperationList, which
 * returns null until then.
 */
package com.tordera.diabetesplus.typ2.communication;

import android.content.ContentProviderOperation;

import com.tordera.diabetesplus.typ2.provider.BolusInsulin;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ShortActingListWithLocaleResponse extends AbstractResponse {

	private final String LOG_TAG = getClass().getSimpleName();

	private ArrayList<ContentProviderOperation> operationList;
	
	@Override
	public void parseResponse(String response) throws Exception {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    factory.setNamespaceAware(true);
	    XmlPullParser xpp = factory.newPullParser();
	    xpp.setInput(new StringReader(response));
	    int eventType = xpp.getEventType();
	    
	    // The list is recreated on every call, so parsing a second response drops the operations
	    // from the first.
	    operationList = new ArrayList<ContentProviderOperation>();
	    ContentProviderOperation.Builder builder = null;
	    String state = null;
	    while (eventType != XmlPullParser.END_DOCUMENT) {
	     switch (eventType) {
	      case XmlPullParser.START_DOCUMENT:
	       break;
	      case XmlPullParser.START_TAG:
	       String tagName = xpp.getName();
	       // State is reset on every start and end tag, so only text directly inside a name element is
	       // stored; text of id or other elements is ignored.
	       state = null;
	       
	       if ("shortActingInsuline".equalsIgnoreCase(tagName)) {
	    	   // Each opening shortActingInsuline starts a new builder; the name text that follows
	    	   // goes into this builder until the closing tag builds it.
	    	   builder = ContentProviderOperation.newInsert(BolusInsulin.CONTENT_URI);
	       } else if ("id".equalsIgnoreCase(tagName)) {
	       } else if ("name".equalsIgnoreCase(tagName)) {
	    	   state = "name";
	       }
	       break;
	      case XmlPullParser.END_TAG:
	       String endTag = xpp.getName();
	       
	       if ("shortActingInsuline".equalsIgnoreCase(endTag)) {
	    	   // The build happens on the closing tag, so an insert holds whatever name text was
	    	   // seen in between, or no name at all if there was none.
	    	   operationList.add(builder.build());
	       }
	       
	       state = null;
	       break;
	      case XmlPullParser.TEXT:
	    	  
	       // Whitespace and any text outside a name element arrive here with state null and are
	       // skipped.
	       if ("name".equals(state)) {
	    	   builder.withValue("name", xpp.getText());
	       }
	       
	       break;
	      default:
	       break;
	     }
	     eventType = xpp.next();
	    }
	}

	/**
	 * This returns the list built by the last parseResponse call, not a copy.
	 */
	public ArrayList<ContentProviderOperation> getOperationList() {
		return operationList;
	}

}
