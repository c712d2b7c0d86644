/*
 * Drives the settings screen through its UI against a local test server and checks the dialogs,
 * the field texts and the rows written to TMailboxSettings, Gruppen, Gruppenzuordnung and
 * Nachrichten. Most tests start from configure() in the base class. The QR tests open settings on
 * a device that has no settings yet, and so does the first test before it calls configure().
 */
package com.Belnerel.BossMailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 2 to 6: settings, connection test, groups, deleting local messages, the QR code. */
public class ConfigTest extends AppTestBase {

	/**
	 * The settings screen is reached the way a user reaches it, through main's menu; started()
	 * then builds the ConfigScreen from the Intent that main queued.
	 */
	private ConfigScreen openSettings() {
		shadowOf(launch()).clickMenuItem(R.id.menu_settings);
		return started(ConfigScreen.class);
	}

	@Test
	public void settingsAreSavedShownAgainAndBackAsksToSave() throws Exception {
		openSettings();
		// A fresh device has neither address nor mandant, so the warning names both gaps in one
		// message.
		assertTrue(dialogMessage().startsWith("Konfiguration unvollständig"));
		assertTrue(dialogMessage().contains("Service-Adresse nicht eingetragen") && dialogMessage().contains("Mandant nicht eingetragen"));
		configure();

		// Reopening shows the three values that configure() saved: the server URL, M1 and interval
		// 5.
		ConfigScreen again = openSettings();
		assertEquals(Arrays.asList(url, MANDANT, "5"),
				Arrays.asList(text(again, R.id.edServiceEndpoint), text(again, R.id.edMandant), text(again, R.id.edIntervall)));
		type(again, R.id.edIntervall, "7");
		// Back with an unsaved change asks first; answering yes saves the new value and closes the
		// screen.
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Möchten Sie die Einstellungen speichern?", dialogMessage());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(again.isFinishing());
		// A single 'Intervall' row holding "7" shows that saving again replaces the stored value
		// instead of adding a second row.
		assertEquals(Collections.singletonList("7"), query("SELECT SettingsValue FROM TMailboxSettings WHERE SettingsKey = 'Intervall'"));
	}

	@Test
	public void connectionTestReportsTheAnswerOrSilence() throws Exception {
		ConfigScreen config = configure();
		tap(config, R.id.btnCheckConnection);
		// The server's test answer is shown after the prefix "Service meldet: ".
		assertEquals("Service meldet: bereit, 0 Nachrichten", text(config, R.id.tvStatus));
		// Once the server is stopped, the same button shows the silence text rather than an error
		// dialog.
		server.stop();
		tap(config, R.id.btnCheckConnection);
		assertEquals("Service antwortet nicht.", text(config, R.id.tvStatus));
	}

	@Test
	public void groupsAreDownloadedAndOfferedInNewMail() throws Exception {
		configure();
		// Group 10 holds persons 1 and 3 and group 11 holds person 2, as the base class sets them
		// up.
		assertEquals(Arrays.asList("Pflege", "Verwaltung"), query("SELECT Bezeichnung FROM Gruppen ORDER BY GruppenID"));
		assertEquals(Arrays.asList("10:1", "10:3", "11:2"), query("SELECT GruppenID || ':' || PersonID FROM Gruppenzuordnung ORDER BY GruppenID, PersonID"));

		Spinner groups = write(login(1)).findViewById(R.id.spnGroups);
		// Position 0 is the entry for all staff, followed by the downloaded groups in GruppenID
		// order.
		assertEquals(Arrays.asList("alle Mitarbeiter", "Pflege", "Verwaltung"),
				Arrays.asList(groups.getItemAtPosition(0), groups.getItemAtPosition(1), groups.getItemAtPosition(2)));
	}

	@Test
	public void deleteAllMessagesOnlyAfterYes() throws Exception {
		configure();
		// Person 2 writes to person 1, and mailbox(1) waits for a poll, so one local message row
		// exists before deletion.
		send(2, "Hallo", 1);
		mailbox(1);
		ConfigScreen config = openSettings();
		tap(config, R.id.btnDeleteMessages);
		// Answering no must leave the row in place.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Collections.singletonList("Hallo"), query("SELECT Nachricht FROM Nachrichten"));
		tap(config, R.id.btnDeleteMessages);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Collections.emptyList(), query("SELECT Nachricht FROM Nachrichten"));
	}

	@Test
	public void qrCodeFillsAndSavesTheSettings() throws Exception {
		ConfigScreen config = openSettings();
		tap(config, R.id.btnReadQRCode);
		Intent scan = shadowOf(app).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// The scanned payload carries the address, the mandant and ilivemail, which becomes the
		// interval field (4); iliveservice appears in no field.
		String json = "{\"liveserver\":\"" + url + "\",\"mandant\":\"M7\",\"iliveservice\":\"2\",\"ilivemail\":\"4\"}";
		shadowOf(config).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", json));
		assertEquals(Arrays.asList(url, "M7", "4"),
				Arrays.asList(text(config, R.id.edServiceEndpoint), text(config, R.id.edMandant), text(config, R.id.edIntervall)));
		List<String> saved = query("SELECT SettingsValue FROM TMailboxSettings ORDER BY SettingsKey");
		// Sorted by SettingsKey, the values come out in key order; three rows show that a scan
		// saves on its own, without Save.
		assertEquals(Arrays.asList(url, "4", "M7"), saved);
	}

	@Test
	public void withoutAScannerTheDownloadIsOffered() throws Exception {
		ConfigScreen config = openSettings();
		// With checkActivities on, starting an Intent that no installed activity handles fails, so
		// the scan finds no scanner and the screen offers the download dialog.
		shadowOf(app).checkActivities(true);
		tap(config, R.id.btnReadQRCode);
		assertEquals("Barcode Scanner laden", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}
}
