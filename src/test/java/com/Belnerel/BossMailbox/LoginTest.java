/*
 * Checks main, the start screen, both as a person at the device and as other apps reach it through
 * Intent extras. It covers the staff list, the version and network lines, missing settings or
 * staff data, the PIN rules, automatic login from the last BoS&S Mobil choice and the service
 * status line. As these tests use it, the first argument of StaffDatabase.create is the PIN option
 * (2 asks no PIN, 1 asks one). The second argument is the person logged in to BoS&S Mobil, with 0
 * for none.
 */
package com.Belnerel.BossMailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StaffDatabase;

/** Jobs 1, 7, 8 and 19: the start screen, logging in, starts by other apps, the service line. */
public class LoginTest extends AppTestBase {

	/**
	 * This network is reported as connected before main is launched, so its line is built from it.
	 */
	@Test
	public void startShowsStaffVersionNetworkAndAsksForTheServiceAddress() throws Exception {
		// the host's network: Wi-Fi connected, named as a device names it
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The type name is set directly so that the line can be matched against "WIFI verbunden".
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);

		main start = launch();
		Spinner names = start.findViewById(R.id.spnNames);
		// The spinner lists all three staff in ID order as "surname,first name" with no space.
		assertEquals(Arrays.asList("Becker,Anna", "Schulz,Peter", "Wagner,Maria"),
				Arrays.asList(names.getItemAtPosition(0), names.getItemAtPosition(1), names.getItemAtPosition(2)));
		assertEquals("Version: 1.0", text(start, R.id.txtVersion));
		assertTrue(text(start, R.id.txtNetworkInfo).contains("WIFI verbunden"));
		// No service address is saved yet, so the start screen asks for one at once.
		assertEquals(app.getString(R.string.str_fail_getendpoint), dialogMessage());
		// The service status is filled in later, so the test waits for it; no service runs yet, so
		// it reads "Service aus".
		waitFor(() -> text(start, R.id.tvServiceInfo).equals("Service aus"));
	}

	@Test
	public void missingStaffDatabaseIsReported() throws Exception {
		configure();
		// CONN_STR[0] is the staff database file. Deleting it after configure makes the next start
		// report it missing, and the login button then starts nothing.
		new File(Utils.CONN_STR[0]).delete();
		main start = launch();
		assertEquals(app.getString(R.string.str_mde_fail), dialogMessage());
		tap(start, R.id.btnAuthenticate);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void loginOpensTheMailboxAndIsPreselectedNextTime() throws Exception {
		configure();
		MailView mail = login(3);
		assertEquals("Nachrichten von Wagner,Maria", mail.getTitle().toString());
		// Position 2 is person 3, because login() selects position ID - 1; the last person to log
		// in is preselected.
		assertEquals(2, ((Spinner) launch().findViewById(R.id.spnNames)).getSelectedItemPosition());
	}

	@Test
	public void pinIsAskedBelowPinOptionsTwo() throws Exception {
		// With PIN option 1, logging in through the button asks for a PIN.
		StaffDatabase.create(1, 0);
		configure();
		main start = launch();
		((Spinner) start.findViewById(R.id.spnNames)).setSelection(1);
		tap(start, R.id.btnAuthenticate);
		AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bitte geben Sie Ihre PIN ein.", dialogMessage());
		((EditText) shadowOf(pin).getView()).setText("1111");
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Die PIN ist nicht korrekt.", dialogMessage());
		// A wrong PIN gives an error and starts no activity. The second try below uses person 2's
		// PIN from the staff data and opens that person's mailbox.
		assertNull(shadowOf(app).getNextStartedActivity());

		tap(start, R.id.btnAuthenticate);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("2222");
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Nachrichten von Schulz,Peter", started(MailView.class).getTitle().toString());
	}

	@Test
	public void aPersonWithoutPinIsRefused() throws Exception {
		StaffDatabase.create(1, 0);
		SQLiteDatabase staff = SQLiteDatabase.openDatabase(Utils.CONN_STR[0], null, SQLiteDatabase.OPEN_READWRITE);
		// Person 1, first in the spinner, gets a NULL PIN, so the empty entry confirmed below is
		// refused.
		staff.execSQL("UPDATE Personal SET PIN = NULL WHERE ID = 1");
		staff.close();
		configure();
		tap(launch(), R.id.btnAuthenticate);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Die PIN ist nicht korrekt.", dialogMessage());
		// ID 9 is not among the three staff, and it too ends in the PIN error rather than a
		// mailbox.
		Robolectric.buildActivity(main.class, new Intent(app, main.class).putExtra("PersonID", 9)).setup();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Die PIN ist nicht korrekt.", dialogMessage());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void otherAppsOpenTheMailboxAndNewMail() throws Exception {
		configure();
		// Under option 2, a PersonID extra from another app logs that person in with no PIN
		// dialog.
		Robolectric.buildActivity(main.class, new Intent(app, main.class).putExtra("PersonID", 2)).setup();
		assertEquals("Nachrichten von Schulz,Peter", started(MailView.class).getTitle().toString());

		Robolectric.buildActivity(main.class, new Intent(app, main.class).putExtra("PersonID", 1)
				.putExtra("IsPflegeDoku", true).putExtra("Nachricht", "Wunde versorgt")).setup();
		NewMail doku = started(NewMail.class);
		assertEquals("Wunde versorgt", text(doku, R.id.edMessage));
		assertEquals("Nachrichten von Becker,Anna", started(MailView.class).getTitle().toString());

		Robolectric.buildActivity(main.class, new Intent(app, main.class).putExtra("PersonID", 1)
				.putExtra("IsPreparedMessage", true).putExtra("RecipientID", 3)).setup();
		NewMail prepared = started(NewMail.class);
		assertEquals("Wagner,Maria; ", text(prepared, R.id.tvNewMessageRecipients));
		tap(prepared, R.id.btnsend);
		assertEquals(1, fromServer("/messages/userid/3/date/0/status/1/mandant/" + MANDANT).getJSONObject(0).getInt("Absender"));
	}

	@Test
	public void otherAppsNeedThePinOfAnyoneButTheBossMobilUser() throws Exception {
		StaffDatabase.create(1, 3);
		configure();
		// Under option 1, person 2 coming from another app is asked for a PIN, and nothing starts
		// until it is given.
		Robolectric.buildActivity(main.class, new Intent(app, main.class).putExtra("PersonID", 2)
				.putExtra("IsPreparedMessage", true).putExtra("RecipientID", 3)).setup();
		assertEquals("Bitte geben Sie Ihre PIN ein.", dialogMessage());
		assertNull(shadowOf(app).getNextStartedActivity());
		// Person 3 is the BoS&S Mobil user here and gets in without a PIN.
		Robolectric.buildActivity(main.class, new Intent(app, main.class).putExtra("PersonID", 3)).setup();
		assertEquals(3, started(MailView.class).getIntent().getIntExtra("PersonalID", 0));
	}

	@Test
	public void lastChoiceOfBossMobilLogsInUnlessLoggedOut() throws Exception {
		StaffDatabase.create(2, 3);
		configure();
		main start = launch();
		// A plain launch logs in the BoS&S Mobil user (person 3): it shows that user, finishes
		// main and opens person 3's mailbox.
		assertEquals("Angemeldet an BoS&S Mobil: Wagner,Maria", text(start, R.id.tvTest));
		assertTrue(start.isFinishing());
		assertEquals(3, started(MailView.class).getIntent().getIntExtra("PersonalID", 0));

		// The Logout extra suppresses that automatic login, so main stays open and starts nothing.
		main loggedOut = Robolectric.buildActivity(main.class, new Intent(app, main.class).putExtra("Logout", true)).setup().get();
		assertFalse(loggedOut.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void serviceStopButtonStopsTheService() throws Exception {
		configure();
		mailbox(1);
		// Logout keeps main on screen while the service that mailbox(1) started is still running.
		main start = Robolectric.buildActivity(main.class, new Intent(app, main.class).putExtra("Logout", true)).setup().get();
		waitFor(() -> text(start, R.id.tvServiceInfo).equals("Service an"));
		tap(start, R.id.btnServiceStop);
		// Robolectric only records the stop request, so stopServices() destroys the service before
		// the line can turn to "Service aus".
		assertEquals(SoapService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		stopServices();
		waitFor(() -> text(start, R.id.tvServiceInfo).equals("Service aus"));
	}
}
