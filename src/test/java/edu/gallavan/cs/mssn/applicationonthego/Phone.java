package edu.gallavan.cs.mssn.applicationonthego;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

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
    /** Everything that the main screen's text view has shown, though it clears itself. */
    private final StringBuilder shown = new StringBuilder();
    private int                 toasts;

    Phone() {
        locationService = Robolectric.setupService(LocationService.class);
        shadowOf(locationService.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationService.locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), locationService.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((TextView) activity.findViewById(R.id.textviewMain)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                shown.append(text, start, start + count);
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
    }

    /** The app, its permissions granted, set to run mode with Start. */
    static Phone inMode(String mode) {
        return new Phone().answerPermissions(true).option("option_application", mode);
    }

    Phone answerPermissions(boolean granted) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(19, asked, results);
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
            if (intent.getComponent().getClassName().equals(LocationService.class.getName())) {
                continue; // bound above, not started
            }
            // Called directly: the controller's startCommand would then idle the main looper,
            // which a service's stream of broadcasts can keep busy for long.
            services.computeIfAbsent(intent.getComponent().getClassName(), name -> {
                try {
                    return Robolectric.buildService(
                            (Class<? extends Service>) Class.forName(name), started).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }).get().onStartCommand(started, 0, 0);
        }
    }

    /**
     * Lets the main looper run (for at most a fifth of a second, as the app's broadcasts can come
     * faster than it handles them); returns all the text that the main screen has shown, with a
     * line for the latest toast since the last call.
     */
    String screen() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 200;
        while (!looper.isIdle() && System.currentTimeMillis() < end) {
            looper.runOneTask();
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            shown.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return shown.toString();
    }

    /** Lets the main looper run until the screen shows text; fails after ten seconds. */
    void waitFor(String text) throws InterruptedException {
        waitUntil("\"" + text + "\" on the screen", 10, () -> screen().contains(text));
    }

    void waitForToast(String text) throws InterruptedException {
        waitUntil("toast \"" + text + "\"", 10, () -> {
            screen();
            return ShadowToast.showedToast(text);
        });
    }

    void waitUntil(String what, int seconds, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("No " + what + "; the screen:\n" + screen());
            }
            Thread.sleep(50);
        }
    }
}
