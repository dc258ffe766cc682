/*
 * Sends one JSON POST to a server and turns the reply into a response object of type T. run()
 * creates the response object, asks the subclass for the URL and the body, executes the request
 * with optional preemptive credentials and fixed timeouts, and records the status. For status 500,
 * or any status below 400, it reads the body, unzipping it when the Content-Encoding header says
 * gzip. A 500 body is parsed as an error object; other bodies go to processResponse. Building the
 * body and processing the reply each run inside their own database transaction around the abstract
 * hooks.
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

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public abstract class AbstractPostLogic<T extends AbstractResponse> extends AbstractCommunicationLogic {
	
	/**
	 * Taken from the runtime class, so log lines carry the concrete subclass's name.
	 */
	private final String LOG_TAG = getClass().getSimpleName();
	
	/**
	 * Response of the latest run(); run() replaces it first, so subclass hooks called during that
	 * run can fill it.
	 */
	protected T res;
	
	public AbstractPostLogic(Context context) {
		super(context);
	}
	
	/**
	 * HTTP errors do not throw. A status of 400 or more other than 500 leaves only the status set,
	 * and a socket timeout sets the timeout flag. Exceptions from building the body, connecting or
	 * parsing propagate. Streams and the connection are released in every case.
	 */
	public T run() throws Exception {

		res = createResponseObject();
		InputStream isResponse = null;
		GZIPInputStream gzipInputStream = null;
        PostMethod post = null;
		
		try {

			String url = getUrl();
            Log.d(LOG_TAG, "URL:");
            Log.d(LOG_TAG, url);

			post = new PostMethod(url);

            // Only asks for compression; whether the body is actually gzip is decided later from
            // the response header.
            post.addRequestHeader("Accept-Encoding", "gzip");
            post.addRequestHeader("User-Agent", getUserAgent());

            final String requestContent;
			try {
				// The body is built before any client exists, so a failure here throws before
				// anything is sent.
				requestContent = getRequestContent();
			} catch (Exception e1) {
				throw e1;
			}

            Log.d(LOG_TAG, "posting content:");
            Log.d(LOG_TAG, requestContent);
			StringRequestEntity sre = new StringRequestEntity(requestContent, "application/json", "UTF-8");
			
			post.setRequestEntity(sre);
            HttpClient client = new HttpClient();

			HttpState state = client.getState();
			Credentials credentials = getCredentials();
			if (credentials != null) {
				state.setCredentials(getAuthScope(), credentials);
				// Preemptive mode sends the credentials with the first request instead of waiting
				// for a 401 challenge.
				client.getParams().setAuthenticationPreemptive(true);
			}
			
			//set timeouts
			client.getHttpConnectionManager().getParams().setConnectionTimeout(Constants.HTTP_TIMEOUT);
			// The same value limits both connecting and waiting for data; a read timeout arrives
			// as the SocketTimeoutException caught below.
			client.getHttpConnectionManager().getParams().setSoTimeout(Constants.HTTP_TIMEOUT);
			
			long millisPreExecute = Calendar.getInstance().getTimeInMillis();
			Log.i(LOG_TAG, "about to call executeMethod()");
			int status = client.executeMethod(post);
			long millisPostExecute = Calendar.getInstance().getTimeInMillis();
			// Integer division truncates, so 1999 ms is logged as 1 second.
			Log.i(LOG_TAG, String.format("executeMethod() took %d seconds", (millisPostExecute-millisPreExecute)/1000));
							
			Log.d(LOG_TAG, String.format(Util.formatHttpStatus(status)));
			
			res.setStatus(status);
			
			// Example: 200 and 500 read the body, while 401 or 404 leave res with only its status.
			if (status == HttpStatus.SC_INTERNAL_SERVER_ERROR || status < HttpStatus.SC_BAD_REQUEST) {

				boolean isGzip = false;
                final Header headerContentEncoding = post.getResponseHeader("Content-Encoding");
				// is gzip encoded?
				if (headerContentEncoding != null) {
					String contentEncoding = headerContentEncoding.getValue();
					isGzip = "gzip".equalsIgnoreCase(contentEncoding);
				}

                Log.d(LOG_TAG, String.format("isGzip: %b", isGzip));

				// getResponseBody buffers the whole body in the method, so the stream opened
				// afterwards still yields the full content.
				if (Util.getInstance().isDebugCertificate(context)) {
                    Log.d(LOG_TAG, "received:");
                    Log.d(LOG_TAG, Util.getInstance().byteArrayToString(
                            post.getResponseBody(), isGzip));
				}
				
				isResponse = post.getResponseBodyAsStream();

				GZIPInputStream in;

				if (isGzip) {
					in = new GZIPInputStream(isResponse);
					// Kept in its own variable so the finally block can close the decompressing
					// stream.
					gzipInputStream = in;
				} else {
					in = null;
				}

				if (status == HttpStatus.SC_INTERNAL_SERVER_ERROR) {

					// The server's message and per-field errors are copied into res, where
					// checkErrors can show the message.
					VOErrorResponse er = streamToObject(isGzip ? in
							: isResponse, VOErrorResponse.class);
					
					res.setErrorMessage(er.getErrorMessage());
					res.setMapErrors(er.getMapErrors());

				} else {

					try {
						processResponse(isGzip ? in : isResponse);
					} catch(Exception e) {
						throw e;
					}

				}
			}
		} catch (SocketTimeoutException ste) {
			// The status stays unset if the timeout hits before the reply arrives.
			res.setIsTimeout(true);
		} finally {
			// Each close sits in its own try, so one failing close still lets the others and
			// releaseConnection run.
			if (gzipInputStream != null) {
				try {
					gzipInputStream.close();
				} catch (Exception e) {
					Log.e(LOG_TAG, "", e);
				}
			}
			if (isResponse != null) {
				try {
					isResponse.close();
				} catch (Exception e) {
					Log.e(LOG_TAG, "", e);
				}
			}
			if (post != null) {
				try {
					post.releaseConnection();
				} catch (Exception e) {
					Log.e(LOG_TAG, "", e);
				}
			}
		}

		return res;
	}

	/**
	 * The subclass builds the body inside a write transaction that is marked successful only if
	 * the hook returns. If it throws, the finally block ends the transaction unmarked, rolling
	 * back its writes. The database and helper are closed afterwards.
	 */
	protected String getRequestContent() throws Exception {
		String requestContent;
		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;
		try {
			dbHelper = new DatabaseHelper(context);
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			requestContent = getRequestContent(db);
			db.setTransactionSuccessful();
			// This call commits; the inTransaction check in finally only matters on the failure
			// path.
			db.endTransaction();
		} finally {
			if (db != null && db.inTransaction())
				db.endTransaction();

			if (db != null)
				db.close();
			dbHelper.close();
		}
		return requestContent;
	}

	/**
	 * Same transaction pattern as getRequestContent, so all database writes made while handling
	 * one reply commit together or not at all.
	 */
	protected void processResponse(InputStream inputStream) throws Exception {
		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;
		try {
			dbHelper = new DatabaseHelper(context);
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			processResponse(inputStream, db);
			db.setTransactionSuccessful();
			db.endTransaction();
		} finally {
			if (db != null && db.inTransaction())
				db.endTransaction();

			if (db != null)
				db.close();
			dbHelper.close();
		}
	}
	
	/**
	 * A subclass builds the body with an open transaction, parses a successful body in another,
	 * names the endpoint, and supplies a fresh response object for each run.
	 */
	protected abstract String getRequestContent(SQLiteDatabase db) throws Exception;
	protected abstract void processResponse(InputStream inputStream, SQLiteDatabase db) throws Exception;
	protected abstract String getUrl();
	protected abstract T createResponseObject();


}
