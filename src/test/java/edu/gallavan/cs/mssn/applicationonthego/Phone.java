package edu.gallavan.cs.mssn.applicationonthego;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the phone's part for the tests and the launcher: opens MainActivity, binds LocationService
 * for it and runs each service that it starts.
 */
class Phone {
    final Application                      app       = RuntimeEnvironment.getApplication();
    final LocationService                  locationService;
    final ActivityController<MainActivity> controller;
    final MainActivity                     activity;
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    Phone() {
        locationService = Robolectric.setupService(LocationService.class);
        shadowOf(locationService.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationService.locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), locationService.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    Phone answerPermissions(boolean granted) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        activity.onRequestPermissionsResult(19, asked, new int[]{granted ? 0 : -1});
        return this;
    }

    Phone option(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
        return this;
    }

    void start() {
        activity.buttonStartOnClick(null);
        runStartedServices();
    }

    void stop() {
        activity.buttonStopOnClick(null);
        runStartedServices();
    }

    void close() {
        controller.pause().stop().destroy();
        runStartedServices();
    }

    @SuppressWarnings("unchecked")
    void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final Intent started = intent;
            services.computeIfAbsent(intent.getComponent().getClassName(), name -> {
                try {
                    return Robolectric.buildService(
                            (Class<? extends Service>) Class.forName(name), started).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }).withIntent(started).startCommand(0, 0);
        }
    }

    String screen() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.textviewMain)).getText().toString();
    }

    /** Lets the main looper run until the screen shows text, or the time is up. */
    boolean waitFor(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!screen().contains(text)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }
}
