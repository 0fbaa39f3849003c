/*
 * Checks that the settings screen, opened from the main menu, has a preference for every option
 * key, and that the mode picked there is the one that Start then runs. It goes through the phone's
 * menu, builds SettingsActivity from the intent the menu sent, and sets the mode there.
 */
package edu.gallavan.cs.mssn.applicationonthego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private static final String[] KEYS = {
            "option_application", "option_download_file_url", "option_ping_interval",
            "option_ping_target", "option_udp_server", "option_udp_downlink_port",
            "option_udp_bandwidth", "option_udp_uplink_port", "option_udp_uplink_bandwidth",
            "option_location_min_interval", "option_file_upload_size", "option_file_upload_server",
            "option_customize_preference"};

    @Test
    public void settingsEditEveryOptionAndStartRunsTheChosenMode() {
        // Answers the permission request that MainActivity makes at setup, as Phone.inMode does.
        Phone phone = new Phone().answerPermissions(true);
        assertTrue(shadowOf(phone.activity).clickMenuItem(R.id.settings));
        // The menu click only queues the intent, so the test builds SettingsActivity itself from
        // that same intent.
        Intent intent = shadowOf(phone.app).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent)
                                               .setup().get();
        for (String key : KEYS) {
            assertNotNull(key, settings.findPreference(key));
        }
        ((ListPreference) settings.findPreference("option_application")).setValue("Udp Uplink");

        // Calls the activity directly instead of phone.start(), whose runStartedServices would
        // drain the queue of started services that the checks below read in order.
        phone.activity.buttonStartOnClick(null);
        assertTrue(phone.screen().contains("Start App: Udp Uplink......"));
        // LocationService comes off the queue first and the chosen mode's service second.
        assertEquals(LocationService.class.getName(),
                     shadowOf(phone.app).getNextStartedService().getComponent().getClassName());
        assertEquals(UdpUplinkService.class.getName(),
                     shadowOf(phone.app).getNextStartedService().getComponent().getClassName());
        phone.controller.pause().stop().destroy();
    }
}
