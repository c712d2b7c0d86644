package com.Belnerel.BossMailbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.DeviceFolders;
import standin.MessagingServer;
import standin.StaffDatabase;

/**
 * The device for each test: the stand-in server, the staff database and the device folders, plus the
 * user's steps (settings, login, writing a message) that the tests share. Staff: 1 Becker, 2 Schulz,
 * 3 Wagner; groups 10 Pflege (1, 3) and 11 Verwaltung (2).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static final String MANDANT = "M1";
	protected Application app;
	protected MessagingServer server;
	protected String url;
	protected int port;
	private final List<ServiceController<SoapService>> services = new ArrayList<>();

	@Before
	public void setUpDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		DeviceFolders.link(app);
		StaffDatabase.create(2, 0);
		server = new MessagingServer();
		port = server.start(0);
		url = "http://127.0.0.1:" + port;
	}

	@After
	public void tearDownDevice() {
		for (ServiceController<SoapService> s : services)
			s.destroy();
		server.stop();
	}

	/**
	 * What a user does first: main's menu "Einstellungen", the fields of ConfigScreen and Save
	 * (job 2), then the groups button until its progress dialog closes (job 4).
	 */
	protected ConfigScreen configure() throws Exception {
		shadowOf(launch()).clickMenuItem(R.id.menu_settings);
		ConfigScreen config = started(ConfigScreen.class);
		type(config, R.id.edServiceEndpoint, url);
		type(config, R.id.edMandant, MANDANT);
		type(config, R.id.edIntervall, "5");
		tap(config, R.id.btnSaveEndpoint);
		tap(config, R.id.btnDownloadGroups);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(() -> !progress.isShowing());
		return config;
	}

	/** The launcher opens main, the person is chosen and logged in; no PIN (pinoptions 2). */
	protected MailView login(int personalId) {
		main start = launch();
		((Spinner) start.findViewById(R.id.spnNames)).setSelection(personalId - 1);
		tap(start, R.id.btnAuthenticate);
		return started(MailView.class);
	}

	protected main launch() {
		return Robolectric.buildActivity(main.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
	}

	/** Logs in and lets the host start the service that MailView asked for; waits for its first poll. */
	protected MailView mailbox(int personalId) throws Exception {
		MailView mail = login(personalId);
		startService();
		View loading = mail.findViewById(R.id.llLadeBalken);
		waitFor(() -> loading.getVisibility() == View.GONE);
		return mail;
	}

	/** The host starts SoapService from the last Intent given to startService (the queue is oldest first). */
	protected SoapService startService() {
		Intent intent = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			intent = i;
		ServiceController<SoapService> service = Robolectric.buildService(SoapService.class, intent).create().startCommand(0, 1);
		services.add(service);
		return service.get();
	}

	protected void stopServices() {
		for (ServiceController<SoapService> s : services)
			s.destroy();
		services.clear();
	}

	/** Writes a message as the sender would: log in, menu "Neue Nachricht", tick the recipients, send. */
	protected void send(int from, String text, int... to) throws Exception {
		NewMail write = write(login(from));
		tick(write, to);
		type(write, R.id.edMessage, text);
		tap(write, R.id.btnsend);
		assertTrue(write.isFinishing());
	}

	/** MailView's menu "Neue Nachricht" opens NewMail. */
	protected NewMail write(MailView mail) {
		shadowOf(mail).clickMenuItem(R.id.menu_neu);
		return started(NewMail.class);
	}

	/** Opens the recipient list of NewMail, ticks the people and applies the choice. */
	protected void tick(NewMail write, int... ids) {
		tap(write, R.id.btnAddContacts);
		ListView contacts = write.findViewById(R.id.lvContacts);
		idle();
		for (int id : ids)
			for (int i = 0; i < contacts.getCount(); i++)
				if (((com.Belnerel.MailBox.Objects.Personal) contacts.getItemAtPosition(i)).ID == id)
					click(contacts, i);
		tap(write, R.id.btnApply);
	}

	/** The activity of this class that the app started last, built by the host (newest Intent first). */
	protected <T extends Activity> T started(Class<T> cls) {
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
				return Robolectric.buildActivity(cls, i).setup().get();
		throw new AssertionError("not started: " + cls.getSimpleName());
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static void tap(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
		idle();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void click(ListView list, int position) {
		idle();
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		idle();
	}

	/** The texts of a list's rows as the adapter shows them. */
	protected static List<String> rows(ListView list, int textId) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
		return rows;
	}

	protected static String dialogMessage() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	protected static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 20 s for work on the app's own threads, handling what they post to the UI. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** What the stand-in answers to a GET, read with the app's own client. */
	protected JSONArray fromServer(String path) throws Exception {
		return new RestClient().GetJSONArray(url, path);
	}

	/** The read state that the stand-in keeps for this recipient of the message. */
	protected int stateOnServer(int messageId, int personalId) throws Exception {
		JSONArray states = fromServer("/status/messageid/" + messageId + "/" + MANDANT);
		for (int i = 0; i < states.length(); i++)
			if (states.getJSONObject(i).getInt("PersonalID") == personalId)
				return states.getJSONObject(i).getInt("NachrichtenStatusID");
		return -1;
	}

	/** One column of the app's settings database. */
	protected List<String> query(String sql) {
		SQLiteDatabase db = app.openOrCreateDatabase(Utils.LOCAL_SETTINGS_DB, 0, null);
		List<String> out = new ArrayList<>();
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext())
			out.add(c.getString(0));
		c.close();
		db.close();
		return out;
	}
}
