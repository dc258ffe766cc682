/*
 * Builds and immediately shows modal alert dialogs for three cases: an error with one close
 * button, a yes/no question, and an info notice with one close button. Callers get the shared
 * instance from getInstance and pass the Context the dialog belongs to, plus the click listeners
 * to run; the factory keeps no state for any dialog.
 */
package com.tordera.diabetesplus.typ2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Factory class for AlertDialogs
 * 
 */
public class AlertDialogFactory {

	private final String LOG_TAG = getClass().getSimpleName();

	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static AlertDialogFactory instance = null;

	/**
	 * private Constructor for Singleton
	 */
	private AlertDialogFactory() {
	}

	/**
	 * Singleton Pattern.
	 */
	public static AlertDialogFactory getInstance() {
		if (instance == null) {
			instance = new AlertDialogFactory();
		}
		return instance;
	}

	public void showError(String errorMessage, Context context) {
		// A null listener means the close button only dismisses the dialog.
		showError(errorMessage, context, null);
	}

	public void showError(String errorMessage, Context context, DialogInterface.OnClickListener clickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Not cancelable, so the back key does not close it; only the button does.
		builder.setMessage(errorMessage).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
		        .setTitle(R.string.alert_dialog_title_error).setNeutralButton(R.string.dialog_close, clickListener);
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void showQuestion(String questionMessage, Context context, DialogInterface.OnClickListener clickListenerPositive,
	        DialogInterface.OnClickListener clickListenerNegative) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Either listener may be null; the dialog still closes when its button is pressed.
		builder.setMessage(questionMessage).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
		        .setTitle(R.string.alert_dialog_title_confirmation).setPositiveButton(android.R.string.yes, clickListenerPositive)
		        .setNegativeButton(android.R.string.no, clickListenerNegative);
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void showInfo(String infoMessage, Context context, DialogInterface.OnClickListener clickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(infoMessage).setCancelable(false).setIcon(android.R.drawable.ic_dialog_info)
		        .setTitle(R.string.alert_dialog_title_info).setNeutralButton(R.string.dialog_close, clickListener);
		AlertDialog alert = builder.create();
		alert.show();
	}

}
