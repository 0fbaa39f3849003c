package edu.gallavan.cs.mssn.applicationonthego;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private static final long NOW = 1_700_000_000_000L;

    private static Location fix(String provider, double longitude, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(40.5);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    @Test
    public void startShowsAndLogsBetterFixesOnly() throws Exception {
        // An option_application that no case handles starts no traffic, only the location logging.
        Phone phone = Phone.inMode("none");
        phone.start();
        phone.screen();
        long now = System.currentTimeMillis();
        shadowOf(phone.locationService.locationManager).simulateLocation(
                fix(LocationManager.GPS_PROVIDER, -75.25, 5, now));
        shadowOf(phone.locationService.locationManager).simulateLocation(
                fix(LocationManager.GPS_PROVIDER, -80.5, 900, now + 1000));
        String screen = phone.screen();
        assertTrue(screen.contains("Location updated: -75.25, 40.5, 0.0,5.0."));
        assertFalse(screen.contains("-80.5"));
        String log = new String(Files.readAllBytes(phone.activity.fileTaskLog.toPath()));
        assertTrue(log.contains("\t-75.25\t40.5\t0.0\t5.0\n"));
        assertFalse(log.contains("-80.5"));
        phone.stop();
        phone.close();
    }

    @Test
    public void isBetterLocationRules() {
        LocationService service = Robolectric.setupService(LocationService.class);
        Location best = fix("gps", 0, 50, NOW);
        assertTrue(service.isBetterLocation(best, null));
        // more than two minutes newer wins, more than two minutes older loses, whatever the accuracy
        assertTrue(service.isBetterLocation(fix("gps", 0, 900, NOW + 121_000), best));
        assertFalse(service.isBetterLocation(fix("gps", 0, 1, NOW - 121_000), best));
        // within two minutes: more accurate wins, even when older
        assertTrue(service.isBetterLocation(fix("gps", 0, 10, NOW - 60_000), best));
        assertFalse(service.isBetterLocation(fix("gps", 0, 50, NOW - 60_000), best));
        // newer and as accurate wins
        assertTrue(service.isBetterLocation(fix("network", 0, 50, NOW + 1000), best));
        // newer and somewhat less accurate wins only from the same provider
        assertTrue(service.isBetterLocation(fix("gps", 0, 150, NOW + 1000), best));
        assertFalse(service.isBetterLocation(fix("network", 0, 150, NOW + 1000), best));
        // newer and much less accurate loses
        assertFalse(service.isBetterLocation(fix("gps", 0, 251, NOW + 1000), best));
    }
}
