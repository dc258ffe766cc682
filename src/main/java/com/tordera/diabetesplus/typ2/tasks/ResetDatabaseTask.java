/*
 * Deletes every user-entered record on a background thread behind a progress dialog that cannot be
 * cancelled. doInBackground clears the intake and log entry tables first, notifies observers of
 * the log list view, and then clears each table of measured values. onPostExecute dismisses the
 * dialog that onPreExecute showed.
 */
package com.tordera.diabetesplus.typ2.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.tordera.diabetesplus.typ2.R;
import com.tordera.diabetesplus.typ2.provider.Blutdruck;
import com.tordera.diabetesplus.typ2.provider.Blutzucker;
import com.tordera.diabetesplus.typ2.provider.Gewicht;
import com.tordera.diabetesplus.typ2.provider.InsulinWert;
import com.tordera.diabetesplus.typ2.provider.LogEntry;
import com.tordera.diabetesplus.typ2.provider.Mahlzeit;
import com.tordera.diabetesplus.typ2.provider.MedikamentEinnahme;
import com.tordera.diabetesplus.typ2.provider.Puls;
import com.tordera.diabetesplus.typ2.provider.Sporteinheit;
import com.tordera.diabetesplus.typ2.provider.ViewLogEntryList;

public class ResetDatabaseTask extends AsyncTask<Void, Void, Void> {
  private final String LOG_TAG = getClass().getSimpleName();
  private final Context ctx;
  private ProgressDialog progressDialog;

  public ResetDatabaseTask(Context ctx) {
    this.ctx = ctx;
  }
  
  @Override
  protected void onPreExecute() {
    // The message comes from a string resource, and the dialog arguments are the same as in
    // CreateTestDataTask: indeterminate and not cancellable.
    progressDialog = ProgressDialog.show(ctx, "", ctx.getString(R.string.eintraege_loeschen_progress), true, false);
  }  
  
  @Override
  protected Void doInBackground(Void... params) {
    // A null selection and null arguments ask the provider to delete every row of each table.
    ctx.getContentResolver().delete(MedikamentEinnahme.CONTENT_URI, null, null);
    ctx.getContentResolver().delete(LogEntry.CONTENT_URI, null, null);
    // The view is notified right after the log entries are removed, before the value tables below
    // are cleared; no change notification for those tables is sent in this method.
    ctx.getContentResolver().notifyChange(ViewLogEntryList.CONTENT_URI, null);

    ctx.getContentResolver().delete(Blutdruck.CONTENT_URI, null, null);
    ctx.getContentResolver().delete(Blutzucker.CONTENT_URI, null, null);
    ctx.getContentResolver().delete(Gewicht.CONTENT_URI, null, null);
    ctx.getContentResolver().delete(InsulinWert.CONTENT_URI, null, null);
    ctx.getContentResolver().delete(Mahlzeit.CONTENT_URI, null, null);
    ctx.getContentResolver().delete(Puls.CONTENT_URI, null, null);
    // Sync-managed lookup tables such as sport types and insulins are not touched here, so the
    // server lists stay in place after a reset.
    ctx.getContentResolver().delete(Sporteinheit.CONTENT_URI, null, null);    
    return null;
  }
  
  @Override
  protected void onPostExecute(Void result) {
    progressDialog.dismiss();
  }

}
