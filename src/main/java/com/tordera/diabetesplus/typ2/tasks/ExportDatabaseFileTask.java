package com.tordera.diabetesplus.typ2.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * Copies the database file to the top of external storage, where it can be taken off the device.
 * diabetesplus_export is left alone, since each PDF export empties that folder.
 */
public class ExportDatabaseFileTask extends AsyncTask<Void, Void, Void> {
  private final String LOG_TAG = getClass().getSimpleName();
  private final Context ctx;
  private ProgressDialog progressDialog;

  public ExportDatabaseFileTask(Context ctx) {
    this.ctx = ctx;
  }

  @Override
  protected void onPreExecute() {
    progressDialog = ProgressDialog.show(ctx, "", "Exporting database", true, false);
  }

  @Override
  protected Void doInBackground(Void... params) {
    File dbFile = ctx.getDatabasePath("diabetesplus.db");
    File exportFile = new File(Environment.getExternalStorageDirectory(), dbFile.getName());
    try {
      FileUtils.copyFile(dbFile, exportFile);
      Log.d(LOG_TAG, String.format("database copied to %s", exportFile));
    } catch (Exception e) {
      Log.e(LOG_TAG, "", e);
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    progressDialog.dismiss();
  }

}
