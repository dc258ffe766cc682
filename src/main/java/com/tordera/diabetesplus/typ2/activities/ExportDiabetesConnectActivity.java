/*
 * Collects the remote account's credentials and uploads the local log entries in batches on a
 * background task, showing a running count of processed entries. When the screen is created, it
 * checks whether a companion package is installed and, if not, offers to open its app store page.
 * Tapping start first counts sport units whose length is not a multiple of 15 and asks for
 * confirmation if there are any. When the upload ends, a success dialog closes the screen. If any
 * response lines were collected, they are stored in Session and the log screen is opened to list
 * them.
 */
package com.tordera.diabetesplus.typ2.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.tordera.diabetesplus.typ2.AlertDialogFactory;
import com.tordera.diabetesplus.typ2.Constants;
import com.tordera.diabetesplus.typ2.R;
import com.tordera.diabetesplus.typ2.Session;
import com.tordera.diabetesplus.typ2.Util;
import com.tordera.diabetesplus.typ2.communication.diabetesconnect.AbstractResponse;
import com.tordera.diabetesplus.typ2.communication.diabetesconnect.PostLogEntriesLogic;
import com.tordera.diabetesplus.typ2.communication.diabetesconnect.PostLogEntriesResponse;
import com.tordera.diabetesplus.typ2.communication.diabetesconnect.vo.VOImportResponseLine;
import com.tordera.diabetesplus.typ2.provider.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class ExportDiabetesConnectActivity extends SherlockActivity implements View.OnClickListener
{
	/**
	 * Used as the tag for log calls by both the activity and its inner upload task.
	 */
	private final String LOG_TAG = this.getClass().getSimpleName();

	/**
	 * Both fields are checked for emptiness on click, and their text is read again by the
	 * background task for every batch request.
	 */
	private EditText editTextUsername;
	private EditText editTextPassword;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export_diabetes_connect);

		getSupportActionBar().setTitle(R.string.app_name_actionbar);
		getSupportActionBar().setSubtitle(R.string.export);

		this.editTextUsername = (EditText)this.findViewById(R.id.txt_username);
		this.editTextUsername.setBackgroundDrawable(Util.getInstance().getDiabetesConnectListItemSelector(this.getContext()));

		this.editTextPassword = (EditText)this.findViewById(R.id.txt_password);
		this.editTextPassword.setTypeface(Typeface.DEFAULT);
		this.editTextPassword.setBackgroundDrawable(Util.getInstance().getDiabetesConnectListItemSelector(this.getContext()));

		this.findViewById(R.id.btn_start).setOnClickListener(this);

		Display display = this.getWindowManager().getDefaultDisplay();
		Util.getInstance().setDiabetesConnectApplicationBackground(this.getContext(), this.findViewById(android.R.id.content), display.getHeight());

		// Runs after the views are wired up, so the install prompt appears over the finished form
		// and does not block using it.
		this.checkDiabetesConnectDialog();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_start:
				// Both username and password must be non-empty; if either is blank, an error
				// dialog is shown and nothing is exported.
				if (!(TextUtils.isEmpty(this.editTextUsername.getText()) || TextUtils.isEmpty(this.editTextPassword.getText())))
				{
					DatabaseHelper dbHelper = new DatabaseHelper(this.getContext());
					SQLiteDatabase db = dbHelper.getReadableDatabase();

					// count sport units whose length is not a multiple of 15
					Cursor c = db.rawQuery(String.format("SELECT COUNT(*) FROM %s WHERE %s %s 15 > 0", "sporteinheit",
						"laenge", "%"), new String[]{});
					// A COUNT query always returns exactly one row. For example, lengths 30 and 45
					// leave remainder 0 and are not counted, while length 20 leaves 5 and adds 1.
					c.moveToFirst();
					int cnt = c.getInt(0);
					Log.d(this.LOG_TAG, String.format("cnt != 15: %d", cnt));
					c.close();
					// The cursor and helper are closed here; the upload task opens its own helper
					// on its own thread.
					dbHelper.close();

					DialogInterface.OnClickListener clPositive = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							new PostLogEntriesTask().execute();
						}
					};
					// Cancelling only dismisses the question, leaving the user on the form.
					DialogInterface.OnClickListener clNegative = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					};

					// Any nonzero count asks first, and the upload starts only from the positive
					// button. With no such units, it starts at once.
					if (cnt > 0)
					{
						AlertDialogFactory.getInstance().showQuestion(this.getString(R.string.export_diabetes_connect_sportWarning), this.getContext(), clPositive,
							clNegative);
					}
					else
					{
						new PostLogEntriesTask().execute();
					}
				}
				else
				{
					AlertDialogFactory.getInstance().showError(this.getString(R.string.export_diabetes_connect_noUsernamePssword), this.getContext());
				}
				break;
		}
	}

	/**
	 * Checks by package name. The dialog cannot be cancelled by back or outside taps, and its
	 * negative button has no listener, so choosing it just closes the dialog.
	 */
	private void checkDiabetesConnectDialog()
	{
		boolean isAppInstalled = Util.getInstance().isAppInstalled(this.getContext(), "com.tordera.diabetesconnect.android");

		if (!isAppInstalled)
		{
			DialogInterface.OnClickListener clPositive = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Util.getInstance().openInAppStore(ExportDiabetesConnectActivity.this, "com.tordera.diabetesconnect.android");
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
			builder
				.setMessage(R.string.export_diabetes_connect_alert_text)
				.setCancelable(false)
				.setTitle(R.string.export_diabetes_connect_alert_title)
				.setPositiveButton(R.string.export_diabetes_connect_toAppStore, clPositive)
				.setNegativeButton(R.string.export_diabetes_connect_noThanks, null);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private Context getContext()
	{
		return this;
	}

	/**
	 * Its fields are written in doInBackground and read in onProgressUpdate and onPostExecute, so
	 * they carry the totals and collected lines between threads.
	 */
	class PostLogEntriesTask extends AsyncTask<Void, Void, PostLogEntriesResponse>
	{
		private ProgressDialog progressDialog;
		/**
		 * cntTotal is set once from the row count of log_entry. cntProcessed starts at 0 and grows
		 * by each batch's exported count.
		 */
		private int cntTotal;
		private int cntProcessed = 0;
		private List<VOImportResponseLine> listResponseLines;

		@Override
		protected void onPreExecute()
		{
			// Indeterminate and not cancelable, with an empty message until the first progress
			// update fills it in.
			this.progressDialog = ProgressDialog.show(ExportDiabetesConnectActivity.this.getContext(), "", "", true, false);
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
			super.onProgressUpdate(values);
			this.progressDialog.setMessage(this.getProgressMessage());
		}
		private String getProgressMessage()
		{
			// Fills the resource's format string with the processed count first and the total
			// second, using the neutral locale for number formatting.
			return String.format(Constants.NEUTRAL_LOCALE, ExportDiabetesConnectActivity.this.getString(R.string.export_diabetes_connect_processed),
				this.cntProcessed, this.cntTotal);
		}

		@Override
		protected PostLogEntriesResponse doInBackground(Void... params)
		{
			DatabaseHelper dbHelper = new DatabaseHelper(ExportDiabetesConnectActivity.this.getContext());
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			Cursor cCountLogEntries = db.rawQuery(String.format("SELECT COUNT(*) FROM %s", "log_entry"), new String[]{});
			cCountLogEntries.moveToFirst();
			this.cntTotal = cCountLogEntries.getInt(0);
			cCountLogEntries.close();
			dbHelper.close();

			// Publishing once before any request shows 0 processed out of the total.
			this.publishProgress();

			this.listResponseLines = new ArrayList<VOImportResponseLine>();
			PostLogEntriesLogic logic = null;
			PostLogEntriesResponse res = null;
			boolean hasCommunicationErrors = false;

			// export in batches until a batch comes back incomplete or fails
			do
			{
				try
				{
					// A new logic object is built for every batch, and the running processed count
					// is passed into it.
					logic = new PostLogEntriesLogic(ExportDiabetesConnectActivity.this.getContext(), editTextUsername.getText().toString(),
						editTextPassword.getText().toString(), this.cntProcessed);
					res = logic.run();
					Log.d(LOG_TAG, String.format("logic.getCountExported(): %d", logic.getCountExported()));

					// A false result from checkErrors ends the loop after this pass, but this
					// batch's lines and count are still added below.
					if (!AbstractResponse.checkErrors(res, ExportDiabetesConnectActivity.this.getContext(), false, null))
					{
						hasCommunicationErrors = true;
					}
					else
					{
						hasCommunicationErrors = false;
					}

					this.listResponseLines.addAll(logic.getListResponseLines());
					this.cntProcessed += logic.getCountExported();
					this.publishProgress();
				}
				catch (Exception e)
				{
					// Any exception ends the loop, and the null result reaches onPostExecute
					// unchanged.
					Log.e(LOG_TAG, "", e);
					res = null;
					hasCommunicationErrors = true;
				}
			}
			while (!hasCommunicationErrors && (logic != null && logic.getCountExported() == PostLogEntriesLogic.LOG_ENTRIES_TO_EXPORT));

			// The loop continues only while a batch reports exactly 3 exported entries. For
			// example, counts 3, 3, 1 stop after the third pass with cntProcessed 7. The response
			// returned is from the last batch only, and is null when a call throws.
			return res;
		}

		@Override
		protected void onPostExecute(PostLogEntriesResponse response)
		{
			// The progress dialog is dismissed before any result dialog is shown.
			this.progressDialog.dismiss();

			// Here checkErrors is called with true and the bad-credentials message. The outcome
			// dialogs appear only when it returns true.
			if (AbstractResponse.checkErrors(response, ExportDiabetesConnectActivity.this.getContext(), true, R.string.export_diabetes_connect_badCredentials))
			{
				// An empty line list counts as full success, and confirming the dialog finishes
				// this activity.
				if (this.listResponseLines.size() == 0)
				{
					DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							ExportDiabetesConnectActivity.this.finish();
						}
					};
					AlertDialogFactory.getInstance().showInfo(ExportDiabetesConnectActivity.this.getString(R.string.export_diabetes_connect_success),
						ExportDiabetesConnectActivity.this.getContext(), cl);
				}
				else
				{
					DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The lines go through the Session singleton because the intent
							// carries no extras. The log activity reads them back in its onCreate.
							Session.getInstance().setListResponseLines(PostLogEntriesTask.this.listResponseLines);

							Intent intent = new Intent(ExportDiabetesConnectActivity.this.getBaseContext(), ExportDiabetesConnectLogActivity.class);
							ExportDiabetesConnectActivity.this.startActivity(intent);
						}
					};
					AlertDialogFactory.getInstance().showInfo(ExportDiabetesConnectActivity.this.getString(R.string.export_diabetes_connect_exportWarnings),
						ExportDiabetesConnectActivity.this.getContext(), cl);
				}
			}
		}
	}
}
