/*
 * Checks the main screen's tab host and its three radio buttons. Six parallel arrays give, per
 * index, the tab tag, the activity it hosts, its label, its button, and its icon when selected and
 * when not. assertSelected compares the current tab with the expected one and each button's text
 * colour and top icon with those arrays.
 */
package com.zallelio.aQrRock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

/** The main screen's three tabs, switched by the radio buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsActivityTest {
	private static final String[] TAGS = {"A_TAB", "B_TAB", "C_TAB"};
	private static final Class<?>[] SCREENS = {OpenDoorActivity.class, SearchEventsActivity.class, GlobalSetingActivity.class};
	private static final int[] LABELS = {R.string.main_telopen, R.string.main_events, R.string.main_seting};
	private static final int[] BUTTONS = {R.id.radio_button0, R.id.radio_button1, R.id.radio_button2};
	private static final int[] SELECTED = {R.drawable.icon_4_d, R.drawable.icon_1_d, R.drawable.icon_3_d};
	private static final int[] UNSELECTED = {R.drawable.icon_4_n, R.drawable.icon_1_n, R.drawable.icon_3_n};

	private static void assertSelected(MainTabsActivity activity, int selected) {
		assertEquals(TAGS[selected], activity.getTabHost().getCurrentTabTag());
		for (int i = 0; i < BUTTONS.length; i++) {
			RadioButton button = activity.findViewById(BUTTONS[i]);
			// The selected button takes the blue colour, every other button the grey one.
			int color = i == selected ? R.color.color_tab_bg_blue_pre : R.color.color_tab_bg_gray_pre;
			assertEquals("colour of button " + i, activity.getColor(color), button.getCurrentTextColor());
			// getCompoundDrawables()[1] is the top drawable, and the resource it was created from
			// shows which icon was set.
			assertEquals("icon of button " + i, i == selected ? SELECTED[i] : UNSELECTED[i],
					shadowOf(button.getCompoundDrawables()[1]).getCreatedFromResId());
		}
	}

	@Test
	public void radioButtonsSwitchTabsAndHighlightTheSelectedOne() {
		MainTabsActivity activity = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
		for (int i = 0; i < TAGS.length; i++) {
			ShadowTabHost.ShadowTabSpec tab = shadowOf(shadowOf(activity.getTabHost()).getSpecByTag(TAGS[i]));
			assertEquals(activity.getString(LABELS[i]), tab.getIndicatorLabel());
			assertEquals(SCREENS[i].getName(), tab.getContentAsIntent().getComponent().getClassName());
		}
		assertSelected(activity, 0);

		// The order 1, 2, 0 ends on the first tab, so switching back to tab 0 from another tab is
		// covered too.
		for (int selected : new int[] {1, 2, 0}) {
			((RadioButton) activity.findViewById(BUTTONS[selected])).setChecked(true);
			assertSelected(activity, selected);
		}
	}
}
