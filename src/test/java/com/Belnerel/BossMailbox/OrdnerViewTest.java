/*
 * Builds the folder activity through Robolectric and compares its list view's rows, read by
 * AppTestBase.rows with the tvOrdner id, against the three folder names in this exact order.
 */
package com.Belnerel.BossMailbox;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 21: the folder screen lists its three folders. */
@RunWith(RobolectricTestRunner.class)
public class OrdnerViewTest {

	@Test
	public void showsTheThreeFolders() {
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views exist before findViewById reads them.
		OrdnerView view = Robolectric.buildActivity(OrdnerView.class).setup().get();
		assertEquals(Arrays.asList("Eingang", "Gesendet", "Papierkorb"), AppTestBase.rows((ListView) view.findViewById(R.id.lvOrdner), R.id.tvOrdner));
	}
}
