/*
 * Turns an XML string into a list of insert operations for Sportart, one per sport element, with a
 * name and an active flag. A pull parser walks the events. A start tag opens a new builder, the
 * matching end tag adds the built insert, and text inside a name element sets both values. The
 * active flag is 1 when the name is in the user's set of active sports, or always on the first
 * sync. parseResponse must run before getOperationList, which returns null until then.
 */
package com.tordera.diabetesplus.typ2.communication;

import android.content.ContentProviderOperation;
import android.util.Log;

import com.tordera.diabetesplus.typ2.provider.Sportart;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SportsListWithLocaleResponse extends AbstractResponse {

	private final String LOG_TAG = getClass().getSimpleName();
	
	private ArrayList<ContentProviderOperation> operationList;
	/**
	 * These are the names of the sports the user has marked active; a name's text must match
	 * exactly for its row to count as active.
	 */
	private final Set<String> aktiveSportarten;
	/**
	 * When true, every parsed sport is inserted as active, whatever the set holds.
	 */
	private final boolean isFirstSync;
	
	public SportsListWithLocaleResponse(Set<String> aktiveSportarten, boolean isFirstSync) {
		this.aktiveSportarten = aktiveSportarten;
		this.isFirstSync = isFirstSync;
	}
	
	@Override
	public void parseResponse(String response) throws Exception {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    factory.setNamespaceAware(true);
	    XmlPullParser xpp = factory.newPullParser();
	    xpp.setInput(new StringReader(response));
	    int eventType = xpp.getEventType();
	    
	    // The list is recreated on every call, so parsing again drops the earlier operations.
	    operationList = new ArrayList<ContentProviderOperation>();
	    ContentProviderOperation.Builder builder = null;
	    String state = null;
	    while (eventType != XmlPullParser.END_DOCUMENT) {
	     switch (eventType) {
	      case XmlPullParser.START_DOCUMENT:
	       break;
	      case XmlPullParser.START_TAG:
	       String tagName = xpp.getName();
	       // State is reset on every start and end tag, so only text directly inside a name element sets
	       // name and active.
	       state = null;
	       
	       if ("sport".equalsIgnoreCase(tagName)) {
	    	   builder = ContentProviderOperation.newInsert(Sportart.CONTENT_URI);
	       } else if ("id".equalsIgnoreCase(tagName)) {
	       } else if ("name".equalsIgnoreCase(tagName)) {
	    	   state = "name";
	       }
	       break;
	      case XmlPullParser.END_TAG:
	       String endTag = xpp.getName();
	       
	       if ("sport".equalsIgnoreCase(endTag)) {
	    	   operationList.add(builder.build());
	       }
	       
	       state = null;
	       break;
	      case XmlPullParser.TEXT:
	    	  
	       if ("name".equals(state)) {
	        String name = xpp.getText();
	        // For example, a name missing from the set gives active false, which stores 0 unless
	        // isFirstSync is true, in which case it stores 1.
	        boolean active = aktiveSportarten.contains(name);
	        
        	// The name is left-padded into a 20-character column so that the log lines align.
        	Log.d(LOG_TAG, String.format("name: %-20s, active: %b, isFirstSync: %b", name, active, isFirstSync));
        	
	        builder.withValue("name", name);
	        // active wenn der Nutzer den aktiven Typ ausgewählt hat. Falls das die erste Synchronisation ist dann auch initial setzen.
	        builder.withValue("active", (active || isFirstSync) ? 1 : 0);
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
