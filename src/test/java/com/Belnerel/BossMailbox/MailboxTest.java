/*
 * Runs the mailbox from the user's side against a local messaging server. Messages are sent with
 * send(), fetched by the polling SoapService started through mailbox() or startService(), and
 * checked in three places: the rendered rows, the local Nachrichten table and the server's own
 * answers. Several tests stop the service and start it again. The test host runs only the services
 * a test starts itself, so this is how a fresh poll happens under changed conditions such as no
 * network or a stopped server.
 */
package com.Belnerel.BossMailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StaffDatabase;

/** Jobs 9 to 18 on a phone: inbox, reading, replying, read states, writing, folders, deleting. */
public class MailboxTest extends AppTestBase {

	/**
	 * The message texts in list order, rendered through the adapter the way the list shows them.
	 */
	static List<String> messages(Activity mail) {
		return rows(mail.findViewById(R.id.lvMessages), R.id.tvNachricht);
	}

	static ListView list(Activity a) {
		return a.findViewById(R.id.lvMessages);
	}

	/** The phone's folder dialog: 0 inbox, 1 sent, 2 trash; waits until the folder is loaded. */
	static void folder(MailView mail, int position) throws Exception {
		shadowOf(mail).clickMenuItem(R.id.menu_folder);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView folders = dialog.findViewById(R.id.lvOrdnerDialog);
		// Before clicking, checks that the dialog offers the three folders in this order.
		assertEquals(Arrays.asList("Eingang", "Gesendet", "Papierkorb"), rows(folders, R.id.tvOrdner));
		click(folders, position);
		// The loading bar hides once the chosen folder is loaded.
		View loading = mail.findViewById(R.id.llLadeBalken);
		waitFor(() -> loading.getVisibility() == View.GONE);
	}

	@Test
	public void inboxShowsNewestFirstAndALaterPollNotifies() throws Exception {
		configure();
		send(2, "Erste", 1);
		MailView mail = mailbox(1);
		assertEquals(Collections.singletonList("Erste"), messages(mail));
		// The status icon is visible on the unread message.
		assertEquals(View.VISIBLE, list(mail).getAdapter().getView(0, null, list(mail)).findViewById(R.id.imgStatus).getVisibility());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The poll that mailbox() waited for raised no notification.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		// Logging out and stopping the service means the second message arrives while nothing is
		// polling.
		shadowOf(mail).clickMenuItem(R.id.menu_logout);
		stopServices();
		send(3, "Zweite", 1);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the new service's poll shows the no-network dialog. The network
		// is restored before the dialog is confirmed, and the service is restarted for a clean
		// poll.
		shadowOf(cm).setActiveNetworkInfo(null);
		mail = login(1);
		startService();
		waitFor(() -> dialogMessage().equals("Es wurde kein aktives Netzwerk gefunden."));
		shadowOf(cm).setActiveNetworkInfo(network);
		answer(AlertDialog.BUTTON_POSITIVE);
		stopServices();
		startService();
		// The notification counts both unread messages, not just the new one.
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1
				&& "Sie haben 2 ungelesene Nachrichten.".equals(String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT))));
		MailView current = mail;
		// Newest first: the second message sorts above the first.
		waitFor(() -> messages(current).equals(Arrays.asList("Zweite", "Erste")));
		// The inbox shows the sender as "surname, first name" with a space, unlike the spinner's
		// "surname,first name".
		assertEquals("Wagner, Maria", rows(list(mail), R.id.tvAbsender).get(0));

		Notification note = shadowOf(nm).getAllNotifications().get(0);
		// The notification's content Intent opens main, which goes straight to person 1's mailbox.
		Robolectric.buildActivity(main.class, shadowOf(note.contentIntent).getSavedIntent()).setup();
		assertEquals(1, started(MailView.class).getIntent().getIntExtra("PersonalID", 0));
	}

	@Test
	public void aBadIntervalIsToldAndASecondStartLeavesOnePollTimer() throws Exception {
		ConfigScreen config = configure();
		// A non-numeric interval is saved, so the service refuses to start and says so in a toast.
		type(config, R.id.edIntervall, "fünf");
		tap(config, R.id.btnSaveEndpoint);
		login(1);
		SoapService service = startService();
		assertEquals("Der Service konnte aufgrund fehlerhafter Einstellungen nicht gestartet werden.", ShadowToast.getTextOfLatestToast());
		// A second onStartCommand (startId 2) on the same service instance. java.util.Timer names
		// its threads "Timer-N", so the wait passes only when destroying the service has left no
		// timer thread from either start.
		service.onStartCommand(new Intent(app, SoapService.class).putExtra("PersonalID", 1), 0, 2);
		stopServices();
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-")));
	}

	@Test
	public void readingShowsTheMessageAndMarksItRead() throws Exception {
		configure();
		// Sent to persons 1 and 3, so that reading by one leaves the other unread.
		send(2, "Bitte melden", 1, 3);
		MailView mail = mailbox(1);
		click(list(mail), 0);
		ViewMail view = started(ViewMail.class);
		assertEquals(Arrays.asList("Schulz,Peter", "Bitte melden", "Becker,Anna"),
				Arrays.asList(text(view, R.id.tvAbsender), text(view, R.id.tvNachricht), text(view, R.id.tvRecipients)));
		// Opening the message sets the local status to 2 and person 1's server state to 2; person
		// 3 stays at 1.
		waitFor(() -> query("SELECT Status FROM Nachrichten").equals(Collections.singletonList("2")));
		assertEquals(2, stateOnServer(1, 1));
		assertEquals(1, stateOnServer(1, 3));
		// The recipients line first shows only the reader; the button loads every recipient.
		tap(view, R.id.btnShowRecipients);
		waitFor(() -> text(view, R.id.tvRecipients).equals("Becker,Anna; Wagner,Maria"));
	}

	@Test
	public void replyQuotesTheTextAndReachesTheSender() throws Exception {
		configure();
		send(2, "Hallo", 1);
		MailView mail = mailbox(1);
		click(list(mail), 0);
		tap(started(ViewMail.class), R.id.btnAnswer);
		NewMail reply = started(NewMail.class);
		// The reply starts with two empty lines, then "<sender> schrieb:" and the quoted text; the
		// sender is the preset recipient.
		assertEquals("\n\nSchulz,Peter schrieb:\nHallo", text(reply, R.id.edMessage));
		assertEquals("Schulz,Peter; ", text(reply, R.id.tvNewMessageRecipients));
		tap(reply, R.id.btnsend);
		JSONArray inbox = fromServer("/messages/userid/2/date/0/status/1/mandant/" + MANDANT);
		assertEquals(1, inbox.getJSONObject(0).getInt("Absender"));
		assertTrue(inbox.getJSONObject(0).getString("Nachricht").endsWith("schrieb:\nHallo"));
	}

	@Test
	public void readStatesOfASentMessage() throws Exception {
		configure();
		send(1, "Dienstplan", 2, 3);
		// Person 2 opens the message, so person 2's state becomes 2 while person 3's stays 1.
		click(list(mailbox(2)), 0);
		waitFor(() -> query("SELECT Status FROM Nachrichten WHERE Receiver = 2").equals(Collections.singletonList("2")));
		stopServices();

		MailView mail = mailbox(1);
		folder(mail, 1);
		click(list(mail), 0);
		ViewMail sent = started(ViewMail.class);
		// In the sent folder the reply button is hidden.
		assertEquals(View.GONE, sent.findViewById(R.id.btnAnswer).getVisibility());
		tap(sent, R.id.btnShowStates);
		StatusList states = started(StatusList.class);
		ListView rows = states.findViewById(R.id.lvStates);
		waitFor(() -> rows.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("Schulz, Peter", "Wagner, Maria"), rows(rows, R.id.txtName));
		List<Integer> icons = new ArrayList<>();
		for (int i = 0; i < 2; i++)
			icons.add(shadowOf(((ImageView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.imgState)).getDrawable()).getCreatedFromResId());
		// Person 2 has read it and shows the ok icon; person 3, still at status 1, shows
		// ball_blue.
		assertEquals(Arrays.asList(R.drawable.ok, R.drawable.ball_blue), icons);
	}

	@Test
	public void sendingThroughAGroupAndSelectAllReachesEachRecipient() throws Exception {
		configure();
		NewMail write = write(login(2));
		tap(write, R.id.btnAddContacts);
		((Spinner) write.findViewById(R.id.spnGroups)).setSelection(1);
		idle();
		assertEquals(Arrays.asList("Becker,Anna", "Wagner,Maria"), rows(write.findViewById(R.id.lvContacts), R.id.myBox));
		tap(write, R.id.btnCheckAll);
		tap(write, R.id.btnApply);
		assertEquals("Becker,Anna; Wagner,Maria; ", text(write, R.id.tvNewMessageRecipients));
		type(write, R.id.edMessage, "Übergabe um 14 Uhr");
		tap(write, R.id.btnsend);
		assertTrue(write.isFinishing());

		assertEquals(Collections.singletonList("Übergabe um 14 Uhr"), messages(mailbox(1)));
		// Person 3 received the message too, checked on the server, since no one polls for that
		// person here.
		assertEquals(1, fromServer("/messages/userid/3/date/0/status/1/mandant/" + MANDANT).length());
	}

	@Test
	public void sendingWithoutRecipientIsRefused() throws Exception {
		configure();
		NewMail write = write(login(2));
		type(write, R.id.edMessage, "an niemanden");
		tap(write, R.id.btnsend);
		assertEquals("Bitte wählen Sie einen Empfänger.", dialogMessage());
		assertFalse(write.isFinishing());
		// The server still reports 0 messages, so the refused send posted nothing.
		assertEquals("bereit, 0 Nachrichten", new RestClient().GetString(url, "/connection/test"));
	}

	@Test
	public void dictationAppendsThePickedResult() throws Exception {
		configure();
		NewMail write = write(login(1));
		type(write, R.id.edMessage, "Notiz: ");
		tap(write, R.id.btnSpeak);
		Intent speech = shadowOf(app).getNextStartedActivity();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
		// Recognition returns two candidates; the dialog lists both, and picking position 1
		// appends it and a space to the existing text.
		shadowOf(write).receiveResult(speech, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Termin morgen", "Termine morgen"))));
		ListView matches = ShadowDialog.getLatestDialog().findViewById(R.id.lvMatches);
		assertEquals(2, matches.getCount());
		click(matches, 1);
		assertEquals("Notiz: Termine morgen ", text(write, R.id.edMessage));
	}

	@Test
	public void foldersShowInboxSentAndTrashFromTheServer() throws Exception {
		configure();
		send(2, "An Anna", 1);
		send(1, "Von Anna", 3);
		MailView mail = mailbox(1);
		// The sent folder holds only what person 1 wrote, the trash is empty, and the inbox holds
		// only what person 1 received.
		folder(mail, 1);
		assertEquals(Collections.singletonList("Von Anna"), messages(mail));
		folder(mail, 2);
		assertEquals(Collections.emptyList(), messages(mail));
		folder(mail, 0);
		assertEquals(Collections.singletonList("An Anna"), messages(mail));
	}

	@Test
	public void deletingMovesInboxAndSentToTrashAndEmptiesIt() throws Exception {
		configure();
		send(2, "Eins", 1);
		send(1, "Zwei", 2);
		MailView mail = mailbox(1);
		// In this mode a row click ticks its delete box instead of opening the message.
		shadowOf(mail).clickMenuItem(R.id.menu_settings);
		click(list(mail), 0);
		assertTrue(((CheckBox) list(mail).getAdapter().getView(0, null, list(mail)).findViewById(R.id.cbDelete)).isChecked());
		tap(mail, R.id.btnDelete);
		waitFor(() -> messages(mail).isEmpty());
		// Deleting from the inbox sets status 5 locally and on the server, and the message then
		// shows up in the trash.
		waitFor(() -> query("SELECT Status FROM Nachrichten").equals(Collections.singletonList("5")));
		assertEquals(5, stateOnServer(1, 1));

		folder(mail, 1);
		click(list(mail), 0);
		tap(mail, R.id.btnDelete);
		waitFor(() -> messages(mail).isEmpty());
		folder(mail, 2);
		// Both deleted messages are in the trash, oldest first; deleting them there leaves both
		// the trash and the sent folder empty on the server.
		assertEquals(Arrays.asList("Eins", "Zwei"), messages(mail));
		click(list(mail), 0);
		click(list(mail), 1);
		tap(mail, R.id.btnDelete);
		waitFor(() -> messages(mail).isEmpty());
		assertEquals(0, fromServer("/messages/trashcanmessages/1/" + MANDANT).length());
		assertEquals(0, fromServer("/messages/sentmessages/1/mandant/" + MANDANT).length());
	}

	@Test
	public void offlineRequestsAreKeptAndReplayedExactly() throws Exception {
		configure();
		send(2, "Frage", 1);
		MailView mail = mailbox(1);
		// With the server down, three requests fail and are kept: marking the message read, the
		// new message and the deletion.
		server.stop();

		click(list(mail), 0);
		NewMail write = write(mail);
		tick(write, 2);
		// The '=' and '&' check that the form encoding survives the cache and the replay intact.
		type(write, R.id.edMessage, "Treffen 10 = 11 & 12 Uhr");
		tap(write, R.id.btnsend);
		shadowOf(mail).clickMenuItem(R.id.menu_settings);
		click(list(mail), 0);
		tap(mail, R.id.btnDelete);
		waitFor(() -> new RESTCache().GetCacheLength() == 3);
		assertTrue(((MailboxApp) app).ConnectionFail);

		server.start(port);
		shadowOf(mail).clickMenuItem(R.id.menu_logout);
		stopServices();
		login(1);
		startService();
		// The new service polls with the server back up, replays the cache and clears the flag.
		waitFor(() -> !((MailboxApp) app).ConnectionFail);
		assertEquals(0, new RESTCache().GetCacheLength());
		// The replayed deletion and message reach the server with their original effect and text.
		assertEquals(5, stateOnServer(1, 1));
		JSONArray inbox = fromServer("/messages/userid/2/date/0/status/1/mandant/" + MANDANT);
		assertEquals("Treffen 10 = 11 & 12 Uhr", inbox.getJSONObject(0).getString("Nachricht"));
	}

	@Test
	public void logoutStopsTheServiceAndShowsTheLoginWithoutAutoLogin() throws Exception {
		// Person 1 is the BoS&S Mobil user here, yet after logout main stays open instead of
		// logging in again.
		StaffDatabase.create(2, 1);
		configure();
		MailView mail = login(1);
		shadowOf(mail).clickMenuItem(R.id.menu_logout);
		assertTrue(mail.isFinishing());
		assertEquals(SoapService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		main start = started(main.class);
		assertFalse(start.isFinishing());
	}
}
