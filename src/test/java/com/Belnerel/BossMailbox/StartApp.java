/*
 * Launches the app's launcher activity, main, under Robolectric after linking the relative
 * database folder and creating the staff database. It then prints the visible screen as flat text:
 * the title, each non-empty text view, and each adapter view's items with [x] on the selected row.
 * Last, it prints the message of any dialog that is still showing. The method asserts nothing; it
 * exists only so that Robolectric hosts the run.
 */
package com.Belnerel.BossMailbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.DeviceFolders;
import standin.StaffDatabase;

/**
 * The README's start: the launcher's Intent opens main under Robolectric, with the staff database
 * and device folders of stubs/ in place, and the screen is printed. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// This must run before main is built so that paths the app opens relative to the working
		// directory reach the same database folder as the Robolectric context.
		DeviceFolders.link(app);
		StaffDatabase.create(2, 0);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(main.class, launch).setup().get();
		// The sleep leaves time for background work to post its results, and idle then runs
		// everything queued on the main looper, so those results are on screen before printing.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("==== " + screen.getTitle() + " ====");
		print(screen.getWindow().getDecorView(), "");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("[Dialog] " + shadowOf(dialog).getMessage());
	}

	/**
	 * Walks the tree depth first and skips a view that is not VISIBLE along with all its children.
	 * An AdapterView prints one line per item from getItemAtPosition, so its child views are never
	 * visited. A TextView with text prints its class name and text, and an empty one prints
	 * nothing. Other groups pass the same indent on, so the output never nests.
	 */
	static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getCount(); i++)
				System.out.println(indent + "[" + (i == list.getSelectedItemPosition() ? "x" : " ") + "] " + list.getItemAtPosition(i));
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent);
		}
	}
}
