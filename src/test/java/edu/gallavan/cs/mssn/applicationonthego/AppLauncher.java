package edu.gallavan.cs.mssn.applicationonthego;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): runs the app on Robolectric and does its user's part. Not one of
 * the tests; properties: option_* (option_customize_preference takes a comma-separated list),
 * seconds (how long Start runs, 10), menu (settings, restart or about: that item instead of
 * Start), deny (answer the permission request with no), location (latitude,longitude: a simulated
 * GPS fix after Start), png (where the screen is saved, target/screen.png), input (files that the
 * user puts into the phone's external storage, comma-separated). At the end the external storage,
 * with the app's logs and captures, is copied to target/phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    private int printed;

    @Test
    public void run() throws Exception {
        // Robolectric reports every broadcast on standard error; that and the app's stack traces
        // go to a file, the screen and the toasts to standard output.
        System.setErr(new PrintStream(new FileOutputStream("target/launcher-stderr.log"), true));
        Peers.sdcard(); // the phone's /sdcard, which the app names by absolute path
        Path storage = Environment.getExternalStorageDirectory().toPath();
        for (String input : System.getProperty("input", "").split(",")) {
            if (!input.isEmpty()) {
                Files.copy(Paths.get(input), storage.resolve(Paths.get(input).getFileName()));
            }
        }
        Phone phone = new Phone().answerPermissions(!Boolean.getBoolean("deny"));
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(phone.app).edit();
        for (String key : System.getProperties().stringPropertyNames()) {
            String value = System.getProperty(key);
            if (key.equals("option_customize_preference")) {
                editor.putStringSet(key, new HashSet<>(Arrays.asList(value.split(","))));
            } else if (key.startsWith("option_")) {
                editor.putString(key, value);
            }
        }
        editor.commit();
        Activity shown = phone.activity;
        String menu = System.getProperty("menu");
        if (menu != null) {
            shadowOf(phone.activity).clickMenuItem(
                    phone.app.getResources().getIdentifier(menu, "id", phone.app.getPackageName()));
            Intent next;
            do { // the permission request was started as an activity too
                next = shadowOf(phone.app).getNextStartedActivity();
            } while (next != null && next.getComponent() == null);
            if (next != null) {
                shown = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
                        next).setup().get();
            }
            show(phone, 1);
        } else {
            phone.start();
            String location = System.getProperty("location");
            if (location != null) {
                show(phone, 1);
                String[] latitudeLongitude = location.split(",");
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(latitudeLongitude[0]));
                fix.setLongitude(Double.parseDouble(latitudeLongitude[1]));
                fix.setAccuracy(5);
                fix.setTime(System.currentTimeMillis());
                shadowOf(phone.locationService.locationManager).simulateLocation(fix);
            }
            show(phone, Integer.getInteger("seconds", 10));
            phone.stop();
            // The download mode stops when its dialog is touched.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
            show(phone, 2);
        }
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(System.getProperty("png", "target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        phone.close();
        Path copy = Paths.get("target/phone");
        try (Stream<Path> files = Files.walk(storage)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = copy.resolve(storage.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("[file] " + target + " (" + Files.size(file) + " bytes)");
                }
            }
        }
    }

    /** Lets the app run, printing what appears on the screen and each toast. */
    private void show(Phone phone, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            String screen = phone.screen();
            System.out.print(screen.substring(printed));
            printed = screen.length();
            Thread.sleep(100);
        }
        System.out.flush();
    }
}
