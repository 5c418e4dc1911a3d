/*
 * Bridges extra commands from a trusted web activity client to Android location services and hands
 * every other command to the notification delegation handler. onExtraCommand only queues work on a
 * main-looper handler and answers at once. locate, stopLocation, the listener and the timeout all
 * run on the main thread, so the shared locationManager, listener and timeout fields are touched
 * from one thread. Each request ends with one message through the callback: a fix, an error or a
 * timeout error. stopLocation then removes the listener and the pending timeout.
 */
package br.com.beldania.app;

import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityCallbackRemote;
import androidx.browser.trusted.TrustedWebActivityService;

import com.google.androidbrowserhelper.trusted.NotificationDelegationExtraCommandHandler;
import com.google.androidbrowserhelper.trusted.SharedPreferencesTokenStore;

public final class ExtremeDelegationService extends TrustedWebActivityService {
    /**
     * Every location step is posted here, which keeps the mutable fields below on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final NotificationDelegationExtraCommandHandler notifications =
            new NotificationDelegationExtraCommandHandler();

    /**
     * State of the single active location request; listener and timeout are null when no request
     * is running.
     */
    private LocationManager locationManager;
    private LocationListener listener;
    private Runnable timeout;

    @Override
    public TokenStore getTokenStore() {
        // Shared-preferences token store, the same store type LauncherActivity writes the verified
        // browser package into.
        return new SharedPreferencesTokenStore(this);
    }

    @Override
    public Bundle onExtraCommand(
            String commandName, Bundle args, TrustedWebActivityCallbackRemote callback) {
        Bundle result = new Bundle();
        switch (commandName) {
            case "startLocation":
                // Without a callback there is nowhere to report a result, so an empty bundle
                // without the success flag is returned.
                if (callback == null) return result;
                // A missing enableHighAccuracy key reads as false, which leads locate to the
                // network provider.
                handler.post(() -> locate(callback, args.getBoolean("enableHighAccuracy")));
                break;
            case "stopLocation":
                handler.post(this::stopLocation);
                break;
            case "checkAndroidLocationPermission":
                if (callback == null) return result;
                handler.post(() -> ExtremeLocationPermission.request(this, callback));
                break;
            default:
                // The notification handler's bundle is returned as is, without the success flag
                // added below.
                return notifications.handleExtraCommand(this, commandName, args, callback);
        }
        // Success only means the work was queued; the real outcome arrives later through the
        // callback.
        result.putBoolean("success", true);
        return result;
    }

    private void locate(TrustedWebActivityCallbackRemote callback, boolean accurate) {
        // Cancels any earlier request so only one listener and one timeout exist; the replaced
        // request's callback gets no message.
        stopLocation();
        if (!ExtremeLocationPermission.granted(this)) {
            locationError(callback, "Permissão de localização não concedida.");
            return;
        }
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null) {
            locationError(callback, "Localização indisponível.");
            return;
        }
        boolean fine = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Example: with accurate true, fine permission held and GPS on, this picks gps; otherwise
        // it picks network.
        String provider = accurate && fine && locationManager.isProviderEnabled("gps")
                ? "gps" : "network";
        // Falls back to gps when network is off, e.g. accurate false, network disabled, fine held
        // and GPS on turns network into gps.
        if (!locationManager.isProviderEnabled(provider)
                && fine && locationManager.isProviderEnabled("gps")) {
            provider = "gps";
        }
        try {
            if (!locationManager.isProviderEnabled(provider)) {
                // Reached when the chosen provider is still off, e.g. both providers disabled, or
                // only coarse permission with network disabled.
                locationError(callback, "Ative a localização do aparelho ou escolha a cidade.");
                return;
            }
            listener = new LocationListener() {
                @Override public void onLocationChanged(Location location) {
                    // Stopping first makes only the first fix count and cancels the timeout so it
                    // cannot send an error afterwards.
                    stopLocation();
                    Bundle data = new Bundle();
                    data.putDouble("latitude", location.getLatitude());
                    data.putDouble("longitude", location.getLongitude());
                    data.putLong("timeStamp", location.getTime());
                    if (location.hasAccuracy()) data.putDouble("accuracy", location.getAccuracy());
                    send(callback, "onNewLocationAvailable", data);
                }
                @Override public void onProviderDisabled(String name) {
                    stopLocation();
                    locationError(callback, "Localização desativada.");
                }
                @Override public void onProviderEnabled(String name) { }
                @Override public void onStatusChanged(String name, int status, Bundle extras) { }
            };
            // Minimum interval 500 ms and distance 0 m; updates arrive on the main looper, the
            // same thread as the handler.
            locationManager.requestLocationUpdates(
                    provider, 500, 0, listener, Looper.getMainLooper());
            // Give up if no fix arrives in time.
            timeout = () -> {
                stopLocation();
                locationError(callback, "Localização indisponível no momento. Escolha a cidade.");
            };
            // After 12 seconds without a fix the timeout stops updates and reports an error; every
            // other outcome removes it through stopLocation.
            handler.postDelayed(timeout, 12_000);
        } catch (IllegalArgumentException | SecurityException error) {
            stopLocation();
            locationError(callback, "Localização indisponível.");
        }
    }

    private void stopLocation() {
        if (timeout != null) handler.removeCallbacks(timeout);
        timeout = null;
        if (locationManager != null && listener != null) locationManager.removeUpdates(listener);
        listener = null;
    }

    /**
     * Package-private so ExtremeLocationPermission reuses it; a RemoteException, such as when the
     * client is gone, drops the message.
     */
    static void send(TrustedWebActivityCallbackRemote callback, String name, Bundle data) {
        try {
            callback.runExtraCallback(name, data);
        } catch (RemoteException ignored) { }
    }

    /**
     * Errors go out as onNewErrorAvailable with the text under the message key.
     */
    private static void locationError(TrustedWebActivityCallbackRemote callback, String message) {
        Bundle data = new Bundle();
        data.putString("message", message);
        send(callback, "onNewErrorAvailable", data);
    }

    @Override
    public void onDestroy() {
        stopLocation();
        // Drops posted locate, stop and permission tasks that have not run yet, after updates are
        // removed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
