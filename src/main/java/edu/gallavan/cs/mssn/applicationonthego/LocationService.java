package edu.gallavan.cs.mssn.applicationonthego;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;

import java.util.Objects;

/**
 * Bound by MainActivity on Start: it hands out the location manager for the activity's listener
 * and keeps the best fix so far, which isBetterLocation ranks new fixes against.
 */
public class LocationService extends Service {
    private static final int TWO_MINUTES                = 1000 * 60 * 2;
    private static final int SIGNIFICANTLY_LESS_ACCURATE = 200;

    public LocationManager locationManager;
    public Location        previousBestLocation = null;
    private final IBinder  binder               = new LocalBinder();

    public class LocalBinder extends Binder {
        LocationService getService() {
            return LocationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * A fix more than two minutes newer than the current best wins and one more than two minutes
     * older loses; otherwise accuracy decides, and a newer, somewhat less accurate fix wins only
     * from the same provider.
     */
    public boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        if (timeDelta > TWO_MINUTES) {
            return true;
        } else if (timeDelta < -TWO_MINUTES) {
            return false;
        }
        boolean isNewer = timeDelta > 0;
        float accuracyDelta = location.getAccuracy() - currentBestLocation.getAccuracy();
        boolean isFromSameProvider = Objects.equals(location.getProvider(),
                                                    currentBestLocation.getProvider());
        if (accuracyDelta < 0) {
            return true;
        } else if (isNewer && accuracyDelta == 0) {
            return true;
        }
        return isNewer && accuracyDelta <= SIGNIFICANTLY_LESS_ACCURATE && isFromSameProvider;
    }
}
