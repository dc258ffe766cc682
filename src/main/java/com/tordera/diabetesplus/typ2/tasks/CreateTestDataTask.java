/*
 * Fills the database with test data on a background thread while a blocking progress dialog is
 * shown. onPreExecute shows the dialog, doInBackground writes the data and notifies observers of
 * the log URIs, and onPostExecute dismisses the dialog.
 */
package com.tordera.diabetesplus.typ2.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.tordera.diabetesplus.typ2.Util;
import com.tordera.diabetesplus.typ2.provider.LogEntry;
import com.tordera.diabetesplus.typ2.provider.ViewLogEntryList;

public class CreateTestDataTask extends AsyncTask<Void, Void, Void> {
  private final String LOG_TAG = getClass().getSimpleName();
  private final Context ctx;
  private ProgressDialog progressDialog;

  public CreateTestDataTask(Context ctx) {
    this.ctx = ctx;
  }
  
  @Override
  protected void onPreExecute() {
    // The dialog is indeterminate (true) and cannot be cancelled (false), so the user waits until
    // onPostExecute closes it.
    progressDialog = ProgressDialog.show(ctx, "", "Creating test data", true, false);
  }  
  
  @Override
  protected Void doInBackground(Void... params) {
    Util.getInstance().createTestData(ctx);
    // Observers of both the log list view and the log entries are told to reload, because the
    // inserted rows change both.
    ctx.getContentResolver().notifyChange(ViewLogEntryList.CONTENT_URI, null);
    ctx.getContentResolver().notifyChange(LogEntry.CONTENT_URI, null);
    return null;
  }
  
  @Override
  protected void onPostExecute(Void result) {
    progressDialog.dismiss();
  }

}
