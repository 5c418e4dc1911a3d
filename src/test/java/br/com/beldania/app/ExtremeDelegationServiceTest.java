/*
 * Tests ExtremeDelegationService, the service the browser binds to for the page's extra commands.
 * Setup launches the app through StandInBrowser so that the browser is opened as a trusted launch
 * first, then makes Binder calls appear to come from the browser's uid before binding the service.
 * Each test sends commands through command(), which idles the main looper so work the service
 * posted runs. Each test then reads what the callback recorded in names and replies, in the order
 * it arrived.
 */
package br.com.beldania.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.customtabs.trusted.ITrustedWebActivityCallback;
import android.support.customtabs.trusted.ITrustedWebActivityService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLocationManager;

import stubs.ShadowSigningPackageManager;
import stubs.StandInBrowser;

/**
 * ShadowSigningPackageManager gives PackageManager.hasSigningCertificate an answer, so the signing
 * check on the calling browser can run under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSigningPackageManager.class)
public class ExtremeDelegationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in step with replies by the callback, so index i of both lists belongs to the same
     * callback; tests compare the whole list to catch extra or missing calls.
     */
    private final List<String> names = new ArrayList<>();
    private final List<Bundle> replies = new ArrayList<>();
    /**
     * A local Stub, so the service's replies land in names and replies in this process without a
     * real remote peer.
     */
    private final ITrustedWebActivityCallback.Stub callback = new ITrustedWebActivityCallback.Stub() {
        @Override public void onExtraCallback(String name, Bundle data) {
            names.add(name);
            replies.add(data);
        }
        @Override public int getInterfaceVersion() { return VERSION; }
    };
    private ITrustedWebActivityService service;
    /**
     * Both providers are enabled in setup; a test that needs one off turns it off itself.
     */
    private ShadowLocationManager locations;

    /** The browser is verified by a trusted launch, then binds the service as that browser. */
    @Before
    public void bindAsVerifiedBrowser() throws Exception {
        // Must come before the launch, so the browser package and its Custom Tabs service are
        // installed when LauncherActivity looks for them.
        new StandInBrowser();
        LauncherActivityTest.launch();
        // Fails setup early unless the browser was opened as a trusted launch, the state every
        // test below starts from.
        assertTrue(StandInBrowser.opened().getBooleanExtra(LauncherActivityTest.TRUSTED, false));
        // From here Binder.getCallingUid gives the browser's UID, which StandInBrowser maps to its
        // package, so the service sees each call as coming from that browser.
        ShadowBinder.setCallingUid(StandInBrowser.UID);
        service = ITrustedWebActivityService.Stub.asInterface(
                Robolectric.setupService(ExtremeDelegationService.class).onBind(new Intent(
                        "android.support.customtabs.trusted.TRUSTED_WEB_ACTIVITY_SERVICE")));
        locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Returns the service's immediate result Bundle, whose "success" the tests read. Idling at
     * zero time afterwards runs tasks already due, so callbacks posted by the command are recorded
     * before the caller asserts.
     */
    private Bundle command(String name, boolean highAccuracy) throws RemoteException {
        Bundle args = new Bundle();
        args.putBoolean("enableHighAccuracy", highAccuracy);
        Bundle result = service.extraCommand(name, args, callback);
        idleFor(Duration.ZERO);
        return result;
    }

    /**
     * Advances the paused main looper's clock by the given time and runs every task that falls
     * due, which is how the tests pass the service's location time limit without waiting.
     */
    private static void idleFor(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Asserts that the callback got this error alone, then forgets it. */
    private void assertError(String message) {
        // Requires exactly one callback and that it is an error. Clearing afterwards lets
        // startLocationErrors check each following error on its own.
        assertEquals(List.of("onNewErrorAvailable"), names);
        assertEquals(message, replies.get(0).getString("message"));
        names.clear();
        replies.clear();
    }

    @Test
    public void startLocationSendsTheFirstFix() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        assertTrue(command("startLocation", true).getBoolean("success"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.5);
        fix.setLongitude(-46.6);
        fix.setTime(1_700_000_000_000L);
        fix.setAccuracy(8);
        locations.simulateLocation(fix);
        // 13 seconds is past the point where startLocationErrors gets the unavailable error at 12
        // seconds, so a single location entry also shows that no timeout error follows a fix.
        idleFor(Duration.ofSeconds(13));

        assertEquals(List.of("onNewLocationAvailable"), names);
        Bundle data = replies.get(0);
        assertEquals(-23.5, data.getDouble("latitude"), 0);
        assertEquals(-46.6, data.getDouble("longitude"), 0);
        assertEquals(1_700_000_000_000L, data.getLong("timeStamp"));
        // Set as a float 8 and read back as a double, so the reply carries accuracy as a double.
        assertEquals(8, data.getDouble("accuracy"), 0);
    }

    @Test
    public void startLocationErrors() throws Exception {
        // No permission has been granted yet, so the first failure is the permission error.
        command("startLocation", true);
        assertError("Permissão de localização não concedida.");

        // Coarse permission alone with high accuracy off is enough to pass the permission check,
        // so the error that follows comes from the providers being off.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        command("startLocation", false);
        assertError("Ative a localização do aparelho ou escolha a cidade.");

        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        command("startLocation", false);
        // The network provider is on but no fix is simulated, so after 12 seconds the service
        // gives up with the unavailable error.
        idleFor(Duration.ofSeconds(12));
        assertError("Localização indisponível no momento. Escolha a cidade.");
    }

    @Test
    public void stopLocationBeforeTheFixSendsNothing() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        command("startLocation", false);
        // Stopping before any fix must cancel both the pending fix and the time limit: neither the
        // simulated location nor 13 seconds of idling may produce a callback.
        command("stopLocation", false);
        locations.simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
        idleFor(Duration.ofSeconds(13));
        assertTrue(names.isEmpty());
    }

    @Test
    public void commandsThatCannotReplyAreNotQueued() throws Exception {
        // With a null callback there is no way to reply, so neither command reports "success".
        assertFalse(service.extraCommand("startLocation", new Bundle(), null).containsKey("success"));
        assertFalse(service.extraCommand("checkAndroidLocationPermission", new Bundle(), null)
                .containsKey("success"));
        // A callback is present here, yet an unknown name still gets a result without "success".
        assertFalse(command("unknownCommand", false).containsKey("success"));
    }

    @Test
    public void heldLocationPermissionIsAnsweredAtOnce() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        // When the permission is already held the reply comes without opening any dialog.
        assertTrue(command("checkAndroidLocationPermission", false).getBoolean("success"));
        assertEquals(List.of("checkAndroidLocationPermission"), names);
        assertTrue(replies.get(0).getBoolean("locationPermissionResult"));
    }

    @Test
    public void locationPermissionDialogReportsTheRealState() throws Exception {
        // Without permission nothing is answered yet; the service instead starts
        // ExtremeLocationPermission, which carries a Messenger for sending its answer back.
        command("checkAndroidLocationPermission", false);
        assertTrue(names.isEmpty());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ExtremeLocationPermission.class.getName(),
                started.getComponent().getClassName());
        assertNotNull(started.<Messenger>getParcelableExtra("permissionReceiver"));

        ExtremeLocationPermission dialog =
                Robolectric.buildActivity(ExtremeLocationPermission.class, started).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(dialog).getLastRequestedPermission();
        // The dialog asks for fine then coarse, in that order.
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
                asked.requestedPermissions);
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        // Empty arrays stand for a request that was interrupted. The reply must still say true,
        // because it follows the coarse permission actually held, not the arrays passed in.
        dialog.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        // Lets the message sent through the Messenger be handled on the main looper before the
        // callback is checked.
        idleFor(Duration.ZERO);

        assertTrue(dialog.isFinishing());
        assertEquals(List.of("checkAndroidLocationPermission"), names);
        assertTrue(replies.get(0).getBoolean("locationPermissionResult"));
    }

    @Test
    public void notificationPermissionIsDelegated() throws Exception {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertTrue(command("checkNotificationPermission", false).getBoolean("success"));
        assertEquals(List.of("checkNotificationPermission"), names);
        // The default true makes a missing key fail, so this proves the reply holds an explicit
        // false.
        assertFalse(replies.get(0).getBoolean("notificationPermissionResult", true));
    }
}
