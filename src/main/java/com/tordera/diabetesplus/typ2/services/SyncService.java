/*
 * Background service that refreshes four lookup tables from a server: oral medicine prototypes,
 * sport types, bolus insulins and basal insulins. A Timer calls SyncTask every minute, and each
 * run compares the stored last-sync time for each table with a one-day interval. Each table that
 * is due gets a server response whose operations are applied as one batch after a delete of all
 * rows. Each table's timestamp in the default shared preferences is written only after its batch
 * succeeds, so a failed table is tried again on the next tick.
 */
package com.tordera.diabetesplus.typ2.services;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tordera.diabetesplus.typ2.communication.Communication;
import com.tordera.diabetesplus.typ2.communication.LongActingListWithLocaleResponse;
import com.tordera.diabetesplus.typ2.communication.OadWithLocaleResponse;
import com.tordera.diabetesplus.typ2.communication.ShortActingListWithLocaleResponse;
import com.tordera.diabetesplus.typ2.communication.SportsListWithLocaleResponse;
import com.tordera.diabetesplus.typ2.provider.BasalInsulin;
import com.tordera.diabetesplus.typ2.provider.BolusInsulin;
import com.tordera.diabetesplus.typ2.provider.OadPrototyp;
import com.tordera.diabetesplus.typ2.provider.Sportart;

import org.apache.commons.httpclient.HttpStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class SyncService extends Service {
  private final String LOG_TAG = getClass().getSimpleName();
  /**
   * 1000 × 60 × 60 × 24 = 86,400,000 ms.
   */
  private static final long SYNC_INTERVAL = 1000L * 60L * 60L * 24L; // einmal am Tag
  /**
   * 1000 × 60 = 60,000 ms; this is only how often the due check runs, not how often the server is
   * called.
   */
  private static final long TIMER_INTERVAL = 1000L * 60L; // einmal pro Minute
  /**
   * Created in onCreate and cancelled in onDestroy; a Timer runs its tasks on its own single
   * background thread, so the network calls in the sync methods stay off the main thread.
   */
  private Timer timer;
  
  /**
   * Returned by getLong when a key has never been written, which marks a table as never synced.
   */
  public static final long LAST_SYNC_DEFAULT = -1L;
  /**
   * Shared-preference keys for the last successful sync time of each table, in milliseconds since
   * the epoch.
   */
  public static final String LAST_SYNC_OAD = "lastSyncOad"; 
  public static final String LAST_SYNC_SPORT = "lastSyncSport"; 
  public static final String LAST_SYNC_BOLUS_INSULIN = "lastSyncBolusInsulin"; 
  public static final String LAST_SYNC_BASAL_INSULIN = "lastSyncBasalInsulin";   
  
  public SyncService() {
	    super();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    
    timer = new Timer();
    SyncTask task = new SyncTask();
    // A delay of 0 makes the first check run at once when the service starts, then every minute
    // after that.
    timer.schedule(task, 0, TIMER_INTERVAL);
  }  

  @Override
  public void onDestroy() {
    // Cancelling stops further ticks; a run already in progress is not interrupted by this call.
    timer.cancel();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means no client can bind; the service only runs while it is started.
    return null;
  }
  
  /**
   * Wir haben diese innere Klasse, um mit den bei Timer.schedule vorgegebenen Parametern zurecht zu kommen
   */
  private class SyncTask extends TimerTask {

    @Override
    public void run() {
      // Captured once so that all four checks in a run compare against the same instant.
      final long NOW = System.currentTimeMillis();

      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      long lastSyncOad = sharedPreferences.getLong(LAST_SYNC_OAD, LAST_SYNC_DEFAULT);
      // Example: last sync at T = 1,000,000 ms becomes due only when NOW > 87,400,000 ms, so it
      // runs on the first tick more than 24 h after T.
      if (lastSyncOad == LAST_SYNC_DEFAULT || lastSyncOad + SYNC_INTERVAL < NOW) {
        syncOad();
      }

      long lastSyncSport = sharedPreferences.getLong(LAST_SYNC_SPORT, LAST_SYNC_DEFAULT);
      if (lastSyncSport == LAST_SYNC_DEFAULT || lastSyncSport + SYNC_INTERVAL < NOW) {
        // The flag is true only when no sport sync has ever succeeded; it is passed on to the
        // server request.
        syncSport(lastSyncSport == LAST_SYNC_DEFAULT);
      }
      
      long lastSyncBolusInsulin = sharedPreferences.getLong(LAST_SYNC_BOLUS_INSULIN, LAST_SYNC_DEFAULT);
      if (lastSyncBolusInsulin == LAST_SYNC_DEFAULT || lastSyncBolusInsulin + SYNC_INTERVAL < NOW) {
        syncBolusInsulin();
      }

      long lastSyncBasalInsulin= sharedPreferences.getLong(LAST_SYNC_BASAL_INSULIN, LAST_SYNC_DEFAULT);
      if (lastSyncBasalInsulin == LAST_SYNC_DEFAULT || lastSyncBasalInsulin + SYNC_INTERVAL < NOW) {
        syncBasalInsulin();
      }      

    }
    
  }

  private void syncOad() {
	try {
	  Communication com = Communication.getInstance();
	  OadWithLocaleResponse response = com.getOadWithLocale(this);
	  
	  // A null status or any code other than 200 leaves the table and its timestamp unchanged.
	  if (response.getStatus() != null && response.getStatus().intValue() == HttpStatus.SC_OK) {
		Log.d(LOG_TAG, String.format("about to sync %d oad prototypes", response.getOperationList().size()));
		ArrayList<ContentProviderOperation> listOperations = response.getOperationList();
        // Every row is cleared first, so the table holds exactly the server's list. The delete is
        // the batch's first operation, and the batch is one transaction: if it fails, the old rows
        // stay.
        listOperations.add(0, ContentProviderOperation.newDelete(OadPrototyp.CONTENT_URI).build());
        // The authority string must match the provider holding OadPrototyp.CONTENT_URI, or
        // applyBatch fails and the catch below logs it.
        getApplicationContext().getContentResolver().applyBatch("com.tordera.diabetesplus.typ2.data", listOperations);
        // Written only after the batch returns, so an exception above skips it and the next
        // one-minute tick tries this table again.
        updatePreference(LAST_SYNC_OAD);
	  }
	  else {
	    Log.e(LOG_TAG, "unable to sync (status <> HttpStatus.SC_OK)");
	  }
	}
	catch (Exception e) {
      Log.e(LOG_TAG, "Error while syncing Oad", e);
	}
  }

  private void syncSport(boolean isFirstSync) {
	try {

	  // Collects the names of sport types marked active = 1, so the server request can take the
	  // user's current choice into account.
	  Cursor cursorAktiveSportarten = getContentResolver().query(Sportart.CONTENT_URI, null, String.format("%s = ?", "active"), new String[] { Integer.toString(1) }, null);
	  Set<String> aktiveSportarten = new HashSet<String>();
	  while(cursorAktiveSportarten.moveToNext()) {
	    int idxName = cursorAktiveSportarten.getColumnIndex("name");
		String name = cursorAktiveSportarten.getString(idxName);
		aktiveSportarten.add(name);
		Log.d(LOG_TAG, String.format("adding sportart: %s", name));
		
	  }
	  // Closed before the network call so the cursor is not held while waiting on the server.
	  cursorAktiveSportarten.close();
	  
	  Communication com = Communication.getInstance();
	  SportsListWithLocaleResponse response = com.getSportsListWithLocale(this, aktiveSportarten, isFirstSync);
	  
	  if (response.getStatus() != null && response.getStatus().intValue() == HttpStatus.SC_OK) {
	    Log.d(LOG_TAG, String.format("about to sync %d sports", response.getOperationList().size()));
		ArrayList<ContentProviderOperation> listOperations = response.getOperationList();
        // The same clear-then-insert as in syncOad: the delete runs first inside the same batch.
        listOperations.add(0, ContentProviderOperation.newDelete(Sportart.CONTENT_URI).build());
        getApplicationContext().getContentResolver().applyBatch("com.tordera.diabetesplus.typ2.data", listOperations);
        updatePreference(LAST_SYNC_SPORT);
	  }
	  else {
	    Log.e(LOG_TAG, "unable to sync (status <> HttpStatus.SC_OK)");
	  }
	}
	catch (Exception e) {
      Log.e(LOG_TAG, "Error while syncing sport", e);
	}
  }

  private void syncBolusInsulin() {
	try {
	  Communication com = Communication.getInstance();
	  ShortActingListWithLocaleResponse response = com.getShortActingListWithLocale(this);
	  
	  if (response.getStatus() != null && response.getStatus().intValue() == HttpStatus.SC_OK) {
		Log.d(LOG_TAG, String.format("about to sync %d bolus insuline", response.getOperationList().size()));
		ArrayList<ContentProviderOperation> listOperations = response.getOperationList();
        // The same delete-first batch, aimed at the bolus insulin table.
        listOperations.add(0, ContentProviderOperation.newDelete(BolusInsulin.CONTENT_URI).build());
        getApplicationContext().getContentResolver().applyBatch("com.tordera.diabetesplus.typ2.data", listOperations);
        updatePreference(LAST_SYNC_BOLUS_INSULIN);
	  }
	  else {
	    Log.e(LOG_TAG, "unable to sync (status <> HttpStatus.SC_OK)");
	  }
	}
	catch (Exception e) {
      Log.e(LOG_TAG, "Error while syncing bolus", e);
	}
  }

  private void syncBasalInsulin() {
	try {
	  Communication com = Communication.getInstance();
	  LongActingListWithLocaleResponse response = com.getLongActingListWithLocale(this);
	  
	  if (response.getStatus() != null && response.getStatus().intValue() == HttpStatus.SC_OK) {
		Log.d(LOG_TAG, String.format("about to sync %d basal insuline", response.getOperationList().size()));
		ArrayList<ContentProviderOperation> listOperations = response.getOperationList();
        // The same delete-first batch, aimed at the basal insulin table.
        listOperations.add(0, ContentProviderOperation.newDelete(BasalInsulin.CONTENT_URI).build());
        getApplicationContext().getContentResolver().applyBatch("com.tordera.diabetesplus.typ2.data", listOperations);
        updatePreference(LAST_SYNC_BASAL_INSULIN);
	  }
	  else {
	    Log.e(LOG_TAG, "unable to sync (status <> HttpStatus.SC_OK)");
	  }
	}
	catch (Exception e) {
      Log.e(LOG_TAG, "Error while syncing basal", e);
	}
  }
  
  /**
   * Stores the current time under the given key, which the next SyncTask run reads to decide if
   * the table is due. commit writes synchronously, which is fine on the timer thread.
   */
  private void updatePreference(String key) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putLong(key, System.currentTimeMillis());
    editor.commit();
  }
}
