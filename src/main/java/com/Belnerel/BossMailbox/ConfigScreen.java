/*
 * Settings screen that keeps its values in the key-value table TMailboxSettings of the local
 * SQLite database BossMailboxSettings.db. onCreate loads Endpoint, Mandant and Intervall through
 * getOption, and warns when either of the first two is empty. saveSettings writes the fields back
 * through insertOption, which deletes and then inserts each key. The buttons do several jobs: a
 * connection test against the endpoint; a group download on a worker thread that rebuilds the
 * Gruppen and Gruppenzuordnung tables; clearing Nachrichten; and an external QR scanner whose JSON
 * result fills the fields and saves them. The back key asks to save unless the saved flag is set.
 */
package com.Belnerel.BossMailbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigScreen extends Activity {

	private EditText edIntervall;
	private EditText edEndpoint;
	private Button btnSave;
	private Button btnTest;
	private Button btnGroups;
	private Button btnDelete;
	private Button btnReadQRCode;
	private String strMandant;
	private EditText edMandant;
	private String strIntervall;
	private String strEndpoint;
	/**
	 * Set only by saveSettings and never reset here, so once a save has run, onKeyDown lets back
	 * through without asking.
	 */
	private boolean saved = false;
	/**
	 * Shown by loadGroups before its worker thread starts, and dismissed through handler h.
	 */
	private ProgressDialog pd;
	/**
	 * Created in onCreate on the UI thread, so messages the worker thread sends are handled on
	 * that thread.
	 */
	private Handler h;
	private TextView tvStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_view);

		boolean checkEndpoint = false;
		boolean checkMandant = false;

		edIntervall = (EditText) findViewById(R.id.edIntervall);
		edEndpoint = (EditText) findViewById(R.id.edServiceEndpoint);
		edMandant = (EditText) findViewById(R.id.edMandant);

		btnSave = (Button) findViewById(R.id.btnSaveEndpoint);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveSettings();
			}
		});

		tvStatus = (TextView) findViewById(R.id.tvStatus);
		
		btnTest = (Button) findViewById(R.id.btnCheckConnection);
		btnTest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkEndpoint();
			}
		});

		btnGroups = (Button) findViewById(R.id.btnDownloadGroups);
		btnGroups.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadGroups();
			}
		});

		btnDelete = (Button) findViewById(R.id.btnDeleteMessages);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ConfigScreen.this);
				builder.setMessage(
						"Möchten Sie alle Nachrichten löschen?" +
						" Die Nachrichten werden bei der nächsten Anmeldung wieder Heruntergeladen.")
						.setCancelable(false).setPositiveButton("Ja",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										// Removes every row of Nachrichten but keeps the table;
										// this runs on the UI thread when the user confirms.
										SQLiteDatabase db = ConfigScreen.this
												.openOrCreateDatabase(
														"BossMailboxSettings.db",
														MODE_PRIVATE,
														null);
										db.execSQL("DELETE FROM Nachrichten;");
										db.close();
									}
								}).setNegativeButton("Nein",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {

										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		btnReadQRCode = (Button) findViewById(R.id.btnReadQRCode);
		btnReadQRCode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ReadQRCode();
			}
		});

		// getOption returns "" both for a missing key and on any database error, so this length
		// check treats both as not configured.
		strEndpoint = getOption("Endpoint");
		if (strEndpoint.length() > 0) {
			edEndpoint.setText(strEndpoint);
			checkEndpoint = true;
		}

		strMandant = getOption("Mandant");
		if (strMandant.length() > 0) {
			edMandant.setText(strMandant);
			checkMandant = true;
		}

		// Unlike the other two settings, Intervall is shown even when empty and does not count
		// toward the warning.
		strIntervall = getOption("Intervall");
		edIntervall.setText(strIntervall);

		// The message lists each missing item, so with both empty it names the service address and
		// the Mandant.
		if (!(checkEndpoint && checkMandant)) {
			String strInformationText = "Konfiguration unvollständig: \n";

			if (!checkEndpoint)
				strInformationText += "- Service-Adresse nicht eingetragen.\n";

			if (!checkMandant)
				strInformationText += "- Mandant nicht eingetragen.";

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(strInformationText).setCancelable(false)
					.setPositiveButton("ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();

		}

		// Every message dismisses pd, whatever its what value, so only code that has first shown
		// pd may send here.
		h = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Utils.HANDLER_DISMISS_DIALOG:
					pd.dismiss();
					break;
				default:
					pd.dismiss();
					break;
				}
			}
		};

	}

	private void loadGroups() {
		Runnable r = new Runnable() {
			public void run() {
				try {
					// Runs on a worker thread; every path sends HANDLER_DISMISS_DIALOG so the
					// progress dialog is always dismissed.
					SQLiteDatabase sqlDB = ConfigScreen.this.openOrCreateDatabase(
							"BossMailboxSettings.db",
							MODE_PRIVATE, null);
					// Dropping and recreating both tables guarantees they exist before the update
					// methods run DELETE on them. If a download then fails, that table stays
					// empty.
					sqlDB.execSQL("DROP TABLE IF EXISTS Gruppenzuordnung");
					sqlDB
							.execSQL("CREATE TABLE IF NOT EXISTS Gruppenzuordnung (GruppenID INTEGER, PersonID INTEGER);");
					sqlDB.execSQL("DROP TABLE IF EXISTS Gruppen");
					sqlDB
							.execSQL("CREATE TABLE IF NOT EXISTS Gruppen (GruppenID INTEGER, Bezeichnung VARCHAR(255));");
					sqlDB.close();
					// Each update method catches its own exceptions, so a failed group download
					// does not stop the assignment download, and control always reaches the
					// dismiss message.
					updateGruppen();
					updateGruppenZuordnung();
					h.sendEmptyMessage(Utils.HANDLER_DISMISS_DIALOG);
				} catch (Exception e) {
					e.printStackTrace();
					h.sendEmptyMessage(Utils.HANDLER_DISMISS_DIALOG);
				}
			}
		};

		// pd is assigned before the thread starts, so the handler's dismiss always has a dialog to
		// close.
		pd = ProgressDialog.show(this, "Synchronisation", "lade Gruppen...",
				true, false);

		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Fetches a JSON array from the endpoint with resource "/gruppen/get/" plus the Mandant text;
	 * with Mandant "7" the resource is "/gruppen/get/7". Each element's ID and Bezeichnung are
	 * inserted as strings, and SQLite's INTEGER affinity stores numeric text as integers. There is
	 * no transaction, so an element missing a key throws midway, keeps the rows already inserted
	 * and skips the rest.
	 */
	private void updateGruppen() {
		SQLiteDatabase sqlDB = null;
		try {
			RestClient rc = new RestClient();
			JSONArray json = rc.GetJSONArray(edEndpoint.getText().toString(),
					"/gruppen/get/" + edMandant.getText().toString());

			sqlDB = openOrCreateDatabase(
					"BossMailboxSettings.db", MODE_PRIVATE,
					null);

			sqlDB.execSQL("DELETE FROM Gruppen");

			for (int i = 0; i < json.length(); i++) {
				JSONObject jo = json.getJSONObject(i);
				sqlDB.execSQL("INSERT INTO Gruppen"
						+ "(GruppenID, Bezeichnung) VALUES (?, ?)",
						new Object[] { jo.getString("ID"),
								jo.getString("Bezeichnung") });
			}

			sqlDB.close();

		} catch (Exception e) {
			e.printStackTrace();
			// sqlDB is still null when the REST call itself failed, so it is closed only if it was
			// actually opened.
			if (sqlDB != null && sqlDB.isOpen())
				sqlDB.close();
		}
	}

	/**
	 * Same pattern as updateGruppen, using resource "/gruppen/zuordnung/get/" plus the Mandant and
	 * the keys Gruppen_ID and Person_ID.
	 */
	private void updateGruppenZuordnung() {
		SQLiteDatabase sqlDB = null;
		try {
			RestClient rc = new RestClient();
			JSONArray json = rc.GetJSONArray(edEndpoint.getText().toString(),
					"/gruppen/zuordnung/get/"
							+ edMandant.getText().toString());

			sqlDB = openOrCreateDatabase(
					"BossMailboxSettings.db", MODE_PRIVATE,
					null);

			sqlDB.execSQL("DELETE FROM Gruppenzuordnung");

			for (int i = 0; i < json.length(); i++) {
				JSONObject jo = json.getJSONObject(i);
				sqlDB.execSQL("INSERT INTO Gruppenzuordnung"
						+ "(GruppenID, PersonID) VALUES (?, ?)",
						new Object[] { jo.getString("Gruppen_ID"),
								jo.getString("Person_ID") });
			}

			sqlDB.close();

		} catch (Exception e) {
			e.printStackTrace();
			if (sqlDB != null && sqlDB.isOpen())
				sqlDB.close();
		}
	}

	/**
	 * Delete-then-insert keeps one row per key. Failures are only printed, so the caller is never
	 * told the value was not stored.
	 */
	private void insertOption(String key, String value) {
		try {
			SQLiteDatabase sqlDB = openOrCreateDatabase(
					"BossMailboxSettings.db", MODE_PRIVATE,
					null);

			// A failed delete is caught on its own so that the insert is still attempted.
			try {
				sqlDB.execSQL("DELETE FROM TMailboxSettings"
						+ " WHERE SettingsKey = ?", new Object[] { key });
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			sqlDB.execSQL("INSERT INTO TMailboxSettings"
					+ "(SettingsKey, SettingsValue) VALUES (?, ?)",
					new Object[] { key, value });

			sqlDB.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Returns the first matching SettingsValue, or "" when no row matches or anything throws.
	 */
	private String getOption(String key) {

		String ret = "";

		try {
			SQLiteDatabase sqlDB = openOrCreateDatabase(
					"BossMailboxSettings.db", MODE_PRIVATE,
					null);
			Cursor c = sqlDB.rawQuery("SELECT SettingsValue FROM TMailboxSettings"
					+ " WHERE SettingsKey = ?", new String[] { key });
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					ret = c.getString(0);
				}
				c.close();
			}
			sqlDB.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Request code 0 ties the scan to onActivityResult. Returns null when the scanner starts,
	 * otherwise the download dialog that was shown.
	 */
	public AlertDialog ReadQRCode() {
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.setPackage("com.google.zxing.client.android");
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		AlertDialog dialog = null;
		try {
			startActivityForResult(intent, 0);
		} catch (ActivityNotFoundException e) {
			// Barcode Scanner nicht gefunden
			dialog = showDownloadDialog();
		}
		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only request code 0 from ReadQRCode is handled, and only a successful scan; a cancelled
		// scan changes nothing.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				try {
					String contents = intent.getStringExtra("SCAN_RESULT");
					intent.getStringExtra("SCAN_RESULT_FORMAT");

					// Expects a JSON object with the keys iliveservice, liveserver, mandant and
					// ilivemail. A missing key throws JSONException, which is caught: fields set
					// before it keep their new text and saveSettings is not reached.
					JSONObject jo = new JSONObject(contents);

					edIntervall.setText(jo.getString("iliveservice"));
					edEndpoint.setText(jo.getString("liveserver"));
					edMandant.setText(jo.getString("mandant"));
					edIntervall.setText(jo.getString("ilivemail"));
					// Saving here also sets saved, so leaving with back afterwards needs no
					// prompt.
					saveSettings();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * show() both displays the dialog and returns it. The positive button opens a market search,
	 * and if no app handles that URI it only logs a warning.
	 */
	private AlertDialog showDownloadDialog() {
		AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
		downloadDialog.setTitle("Barcode Scanner laden");
		downloadDialog
				.setMessage("Möchten Sie jetzt den Barcode Scanner vom Market laden?");
		downloadDialog.setPositiveButton("ja",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						Uri uri = Uri
								.parse("market://search?q=pname:com.google.zxing.client.android");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Log.w("BIG PROBLEM", "Kein Market vorhanden!");
						}
					}
				});
		downloadDialog.setNegativeButton("nein",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				});
		return downloadDialog.show();
	}

	/**
	 * Always returns true, because insertOption reports no failure; saved is set even when nothing
	 * was written.
	 */
	private boolean saveSettings() {
		boolean ret = true;

		insertOption("Endpoint", edEndpoint.getText().toString());

		insertOption("Intervall", String.valueOf(2));

		insertOption("Mandant", edMandant.getText().toString());

		String strIntervall = edIntervall.getText().toString();

		insertOption("Intervall", strIntervall);

		saved = true;

		return ret;
	}

	/**
	 * The REST call runs on the calling thread, here the UI thread. A non-empty reply is shown, an
	 * empty one reads as no answer, and any exception shows a connection error.
	 */
	private void checkEndpoint() {
		try {
			RestClient rc = new RestClient();
			String result = rc.GetString(edEndpoint.getText().toString(),
					"/connection/test");
			if (result.length() > 0)
				tvStatus.setText("Service meldet: " + result);
			else
				tvStatus.setText("Service antwortet nicht.");
		} catch (Exception e) {
			e.printStackTrace();
			tvStatus.setText("Fehler bei der Verbindung.");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 ignores auto-repeats from a held back key, so only one prompt opens.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (!saved) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Möchten Sie die Einstellungen speichern?")
						.setCancelable(false).setPositiveButton("Ja",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										saveSettings();
										dialog.cancel();
										finish();
									}
								}).setNegativeButton("Nein",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {

										dialog.cancel();
										finish();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				return super.onKeyDown(keyCode, event);
			}
			// Consuming the key keeps the activity open until a dialog button is pressed; both
			// buttons call finish.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
