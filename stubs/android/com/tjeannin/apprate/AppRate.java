/*
 * Stand-in for com.tjeannin.apprate.AppRate, written for this project from its callers
 * (LogEntryListActivity.initAppRate). It is not the real library and has only the members
 * the app calls.
 */
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

public class AppRate {

    private static final String PREFS_NAME = "apprate_prefs";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_DONT_SHOW_AGAIN = "dont_show_again";
    private static final String KEY_APP_CRASHED = "app_crashed";
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;
    private static boolean crashRecorderInstalled = false;

    private final Activity activity;
    private final SharedPreferences prefs;
    private AlertDialog.Builder dialogBuilder;
    private boolean showIfAppHasCrashed = true;
    private long minDaysUntilPrompt = 0;
    private long minLaunchesUntilPrompt = 0;

    public AppRate(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public AppRate setCustomDialog(AlertDialog.Builder builder) {
        this.dialogBuilder = builder;
        return this;
    }

    public AppRate setShowIfAppHasCrashed(boolean showIfAppHasCrashed) {
        this.showIfAppHasCrashed = showIfAppHasCrashed;
        return this;
    }

    public AppRate setMinDaysUntilPrompt(long minDaysUntilPrompt) {
        this.minDaysUntilPrompt = minDaysUntilPrompt;
        return this;
    }

    public AppRate setMinLaunchesUntilPrompt(long minLaunchesUntilPrompt) {
        this.minLaunchesUntilPrompt = minLaunchesUntilPrompt;
        return this;
    }

    /** Counts this launch and shows the dialog once both minimums are met. */
    public void init() {
        installCrashRecorder();
        if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)
                || (!showIfAppHasCrashed && prefs.getBoolean(KEY_APP_CRASHED, false))) {
            return;
        }
        long now = System.currentTimeMillis();
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0L);
        firstLaunch = firstLaunch == 0L ? now : firstLaunch;
        long launches = prefs.getLong(KEY_LAUNCH_COUNT, 0L) + 1;
        prefs.edit().putLong(KEY_LAUNCH_COUNT, launches).putLong(KEY_FIRST_LAUNCH, firstLaunch).apply();

        boolean due = (now - firstLaunch) / DAY_MILLIS >= minDaysUntilPrompt
                && launches >= minLaunchesUntilPrompt;
        if (due && dialogBuilder != null && !activity.isFinishing()) {
            showDialog();
        }
    }

    private void showDialog() {
        final AlertDialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface d) {
                attach(dialog, DialogInterface.BUTTON_POSITIVE);
                attach(dialog, DialogInterface.BUTTON_NEGATIVE);
                attach(dialog, DialogInterface.BUTTON_NEUTRAL);
            }
        });
        dialog.show();
    }

    /** Replaces the button's own click handling (the caller gave null listeners). */
    private void attach(final AlertDialog dialog, final int which) {
        Button button = dialog.getButton(which);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onButton(which);
                    dialog.dismiss();
                }
            });
        }
    }

    private void onButton(int which) {
        SharedPreferences.Editor editor = prefs.edit();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName())));
            } catch (ActivityNotFoundException e) {
                // No market app installed: nothing to open.
            }
            editor.putBoolean(KEY_DONT_SHOW_AGAIN, true);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            editor.putBoolean(KEY_DONT_SHOW_AGAIN, true);
        } else {
            // Later: the minimums start counting again from now.
            editor.putLong(KEY_LAUNCH_COUNT, 0L).putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        }
        editor.apply();
    }

    /** Records a crash flag in the prefs, then hands the exception to the previous handler. */
    private void installCrashRecorder() {
        if (crashRecorderInstalled) {
            return;
        }
        crashRecorderInstalled = true;
        final SharedPreferences crashPrefs = prefs;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable throwable) {
                // commit(), not apply(): the process is about to die.
                crashPrefs.edit().putBoolean(KEY_APP_CRASHED, true).commit();
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
