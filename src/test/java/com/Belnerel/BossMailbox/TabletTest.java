/*
 * Runs the mail screen with the xlarge qualifier, so Robolectric loads the large-screen layout,
 * and drives it through the AppTestBase helpers. The first test opens the sent folder and deletes
 * its one message in delete mode. It checks both the screen and the server's sent list, then logs
 * out. The second test installs one known package before configure, then checks that only its tile
 * appears and that the tile launches it for the logged-in person.
 */
package com.Belnerel.BossMailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The tablet layout: folder list, delete mode and logout buttons (jobs 15, 16, 18), app tiles (job 20). */
@Config(qualifiers = "xlarge")
public class TabletTest extends AppTestBase {

	@Test
	public void folderListDeleteModeAndLogoutButton() throws Exception {
		configure();
		send(2, "Eins", 1);
		send(1, "Zwei", 3);
		MailView mail = mailbox(1);
		ListView folders = mail.findViewById(R.id.lvOrdner);
		assertEquals(Arrays.asList("Eingang", "Gesendet", "Papierkorb"), rows(folders, R.id.tvOrdner));
		// Row 1 is Gesendet. Its contents load while llLadeBalken shows, so the test waits until
		// the bar is GONE before reading the folder title and messages.
		click(folders, 1);
		View loading = mail.findViewById(R.id.llLadeBalken);
		waitFor(() -> loading.getVisibility() == View.GONE);
		assertEquals("Gesendet", text(mail, R.id.txtOrdnerInfo));
		assertEquals(Collections.singletonList("Zwei"), MailboxTest.messages(mail));

		// The first tap enters delete mode, which hides btnNeu. Clicking row 0 then picks the
		// message, and the second tap removes it, after which the list empties and btnNeu is
		// visible again.
		tap(mail, R.id.btnDeleteMode);
		assertEquals(View.GONE, mail.findViewById(R.id.btnNeu).getVisibility());
		click(MailboxTest.list(mail), 0);
		tap(mail, R.id.btnDeleteMode);
		waitFor(() -> MailboxTest.messages(mail).isEmpty());
		assertEquals(View.VISIBLE, mail.findViewById(R.id.btnNeu).getVisibility());
		// An empty sent list for person 1 under MANDANT proves that the delete reached the server
		// and did not only change the screen.
		assertEquals(0, fromServer("/messages/sentmessages/1/mandant/" + MANDANT).length());

		tap(mail, R.id.btnLogout);
		// getBooleanExtra falls back to false, so this fails if main is started without the Logout
		// extra.
		assertEquals(SoapService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(started(main.class).getIntent().getBooleanExtra("Logout", false));
	}

	@Test
	public void appTilesLaunchTheKnownInstalledApps() throws Exception {
		// The package and its ApplicationInfo go into Robolectric's package manager before
		// configure and login, so they are installed when the screen is created.
		PackageInfo docs = new PackageInfo();
		docs.packageName = "com.Belnerel.Sync";
		docs.versionName = "3.1";
		docs.applicationInfo = new ApplicationInfo();
		docs.applicationInfo.packageName = docs.packageName;
		shadowOf(app.getPackageManager()).installPackage(docs);
		configure();
		MailView mail = login(2);
		ListView apps = mail.findViewById(R.id.lvApps);
		// the Einsatzleitung app (com.androBossPDL) is not installed: no tile for it
		assertEquals(Collections.singletonList("Docs"), rows(apps, R.id.tvCaption));
		click(apps, 0);
		Intent launched = shadowOf(app).getNextStartedActivity();
		// The launch intent names the activity class inside the installed package. Its PersonalID
		// must be 2, the person passed to login; the getIntExtra default of 0 would fail here.
		assertEquals("com.Belnerel.Sync.BossSyncActivity", launched.getComponent().getClassName());
		assertEquals(2, launched.getIntExtra("PersonalID", 0));
		// Launching the other app leaves the mail screen open rather than finishing it.
		assertFalse(mail.isFinishing());
	}
}
