/*
 * Starts the About screen under Robolectric. It compares the two texts with the app name resource
 * and the package's version name, then checks that the back button finishes the activity.
 */
package com.zallelio.aQrRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The About screen shows the app's name and the package's version. */
@RunWith(RobolectricTestRunner.class)
public class AboutSoftwareActivityTest {

	@Test
	public void showsNameAndPackageVersionAndGoesBack() throws Exception {
		AboutSoftwareActivity activity = Robolectric.buildActivity(AboutSoftwareActivity.class).setup().get();
		String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;

		// This pins the build's version name, so the assertion must change with it.
		assertEquals("1.0", version);
		assertEquals(activity.getString(R.string.app_name),
				((TextView) activity.findViewById(R.id.tw_aboutAppName)).getText().toString());
		assertEquals(version, ((TextView) activity.findViewById(R.id.tw_aboutVersion)).getText().toString());

		activity.findViewById(R.id.bt_aboutBack).performClick();
		assertTrue(activity.isFinishing());
	}
}
