/*
 * Runs one authenticated GET against the server and fills a response object for the caller. run
 * creates the response and sends the request with gzip accepted, a User-Agent, preemptive basic
 * credentials and timeouts, then records the status. A 500 body is read as an error object and
 * returned. Other bodies below 400 go to processResponse, which wraps the subclass's database work
 * in one transaction and calls afterCommitSuccess once it commits. Every other status returns with
 * only the status set.
 */
package com.tordera.diabetesplus.typ2.communication.diabetesconnect;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tordera.diabetesplus.typ2.Constants;
import com.tordera.diabetesplus.typ2.Util;
import com.tordera.diabetesplus.typ2.communication.diabetesconnect.vo.VOErrorResponse;
import com.tordera.diabetesplus.typ2.provider.DatabaseHelper;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public abstract class AbstractGetLogic<T extends AbstractResponse> extends AbstractCommunicationLogic {
	
	private final String LOG_TAG = getClass().getSimpleName();

	/**
	 * This is replaced on each run, so the response belongs to the last call.
	 */
	protected T res;
	
	public AbstractGetLogic(Context context) {
		super(context);
	}
	
	protected abstract String getUrl();
    
    protected abstract T createResponseObject();

	public T run() throws Exception {
		this.res = createResponseObject();
		
		GetMethod method = null;
		InputStream responseStream = null;
		GZIPInputStream gzipStream = null;
		
		try {
			String url = getUrl();
			
			Log.d(LOG_TAG, "URL:");
			Log.d(LOG_TAG, url);
			
			method = new GetMethod(url);
			
			method.addRequestHeader(HttpConstants.ACCEPT_ENCODING, HttpConstants.GZIP);
			method.addRequestHeader(HttpConstants.USER_AGENT, getUserAgent());
			
	        HttpClient client = new HttpClient();
	        
	        HttpState state = client.getState();
	        state.setCredentials(getAuthScope(), getCredentials());
	        // Preemptive mode sends the credentials with the first request instead of waiting for
	        // a 401 challenge.
	        client.getParams().setAuthenticationPreemptive(true);
	        
	        // 20000 ms, both for connecting and for each wait between reads.
	        client.getHttpConnectionManager().getParams().setConnectionTimeout(Constants.HTTP_TIMEOUT);
	        client.getHttpConnectionManager().getParams().setSoTimeout(Constants.HTTP_TIMEOUT);
	        
	        long millisPreExecute = Calendar.getInstance().getTimeInMillis();
	        
	        Log.i(LOG_TAG, "about to call executeMethod()");
	        
	        int statusCode = client.executeMethod(method);
	        
	        long millisPostExecute = Calendar.getInstance().getTimeInMillis();
	        Log.i(LOG_TAG, String.format("executeMethod() took %d seconds", (millisPostExecute - millisPreExecute) / 1000));

	        Log.d(LOG_TAG, String.format(Util.formatHttpStatus(statusCode)));
	        
	        res.setStatus(statusCode);
	        
	        // Only a 500 or a status below 400 reads the body; a 404 or a 503, for example,
	        // returns with just the status set.
	        if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR || statusCode < HttpStatus.SC_BAD_REQUEST) {
		        res.setHeaders(method.getResponseHeaders());
		        
		        Header header = method.getResponseHeader("Content-Encoding");
		        boolean isGzip = false;
		        if (header != null) {
		        	// The body is unpacked only when the server says it is gzip; otherwise it is
		        	// read as sent.
		        	isGzip = HttpConstants.GZIP.equalsIgnoreCase(header.getValue());
		        }
		        
		        Log.d(LOG_TAG, String.format("isGzip: %b", isGzip));
		        
				// getResponseBody buffers the whole body, so the stream taken below still reads
				// the same bytes.
				if (Util.getInstance().isDebugCertificate(context)) {
					Log.d(LOG_TAG, "received:");
					Log.d(LOG_TAG, Util.getInstance().byteArrayToString(method.getResponseBody(), isGzip));
				}
				
				responseStream = method.getResponseBodyAsStream();
				
				if (isGzip) {
					gzipStream = new GZIPInputStream(responseStream);
				}
				
				// A 500 body is read as the server's error object, and its message and map of
				// errors are copied onto the response; processResponse is not called.
				if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					VOErrorResponse err = streamToObject(isGzip ? gzipStream : responseStream, VOErrorResponse.class);
					res.setErrorMessage(err.getErrorMessage());
					res.setMapErrors(err.getMapErrors());
					return res;
				}
				
				try {
					processResponse(isGzip ? gzipStream : responseStream);
				} catch (Exception e) {
					throw e;
				}
	        }
	        
        } catch (SocketTimeoutException e) {
        	res.setIsTimeout(true);
        } finally {
        	// The gzip wrapper is closed before the stream beneath it, and releaseConnection frees
        	// the connection last; each close logs its own failure so the others still run.
        	if (gzipStream != null) { try { gzipStream.close(); } catch (Exception e) { Log.e(LOG_TAG, "", e); } }
        	if (responseStream != null) { try { responseStream.close(); } catch (Exception e) { Log.e(LOG_TAG, "", e); } }
        	if (method != null) { try { method.releaseConnection(); } catch (Exception e) { Log.e(LOG_TAG, "", e); } }
        }
		
		return res;
	}
		
	/**
	 * The subclass writes all of a response inside one transaction, so a failure part way through
	 * leaves none of its rows.
	 */
	protected void processResponse(InputStream responseStream) throws Exception {
		
		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;
		
		try {
			dbHelper = new DatabaseHelper(context);
			db = dbHelper.getWritableDatabase();
			
			db.beginTransaction();
			
			processResponse(responseStream, db);
			
			db.setTransactionSuccessful();
			// The transaction is ended, and so committed, before the hook runs; if
			// afterCommitSuccess throws, the data stays written.
			db.endTransaction();
			
			afterCommitSuccess();
			
		} finally {
			// This branch is reached only when an exception skipped setTransactionSuccessful, so
			// ending the transaction here rolls it back.
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
			if (db != null)
				db.close();
			dbHelper.close();
		}
	}
	
	protected abstract void processResponse(InputStream responseStream, SQLiteDatabase db) throws Exception;
	
	protected abstract void afterCommitSuccess() throws Exception;
	
}
