/*
 * Opens the start URL in a browser and prefers a trusted web activity session. onCreate picks a
 * browser package that offers the Custom Tabs service, binds to it and schedules a 1.8 second
 * fallback. On connection a background thread warms the browser up and requests a session, then
 * posts open back to the main thread. open runs only once because of the launched flag, so
 * whichever of the connection, disconnect, fallback or failure paths comes first wins. With no
 * provider it sends a plain view intent.
 */
package br.com.beldania.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.androidbrowserhelper.trusted.SharedPreferencesTokenStore;

public final class LauncherActivity extends Activity {
    private static final Uri START_URL = Uri.parse("https://news.example/?app=1");
    private static final String SERVICE = "android.support.customtabs.action.CustomTabsService";
    private static final String SESSION = "android.support.customtabs.extra.SESSION";
    private static final String TRUSTED = "android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY";
    /**
     * ARGB color whose top byte is full alpha, so the toolbar is opaque.
     */
    private static final int TOOLBAR_COLOR = 0xFFFAF9F6;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * bound decides whether onDestroy must unbind; launched makes open take effect only once.
     */
    private boolean bound;
    private boolean launched;
    /**
     * Ignores every browser event; its binder serves as the session token sent in the SESSION
     * extra.
     */
    private final ICustomTabsCallback callback = new ICustomTabsCallback.Stub() {
        @Override public void onNavigationEvent(int event, Bundle extras) { }
        @Override public void extraCallback(String callbackName, Bundle args) { }
        @Override public Bundle extraCallbackWithResult(String callbackName, Bundle args) {
            return null;
        }
        @Override public void onMessageChannelReady(Bundle extras) { }
        @Override public void onPostMessage(String message, Bundle extras) { }
        @Override public void onRelationshipValidationResult(int what, Uri requestedOrigin,
                boolean result, Bundle extras) { }
        @Override public int getInterfaceVersion() { return VERSION; }
        @Override public void onActivityLayout(int left, int top, int right, int bottom,
                int state, Bundle extras) { }
        @Override public void onActivityResized(int height, int width, Bundle extras) { }
        @Override public void onWarmupCompleted(Bundle extras) { }
        @Override public void onMinimized(Bundle extras) { }
        @Override public void onUnminimized(Bundle extras) { }
    };
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // The fallback timer may already have launched the browser, in which case the session
            // is not needed.
            if (launched) return;
            // The warmup and newSession binder calls block, so they run off the main thread.
            new Thread(() -> {
                ICustomTabsService service = ICustomTabsService.Stub.asInterface(binder);
                boolean trusted = false;
                try {
                    service.warmup(0);
                    // Only an accepted session makes the package get stored as the verified
                    // provider and the session binder get attached.
                    trusted = service.newSession(callback);
                    if (trusted) {
                        new SharedPreferencesTokenStore(LauncherActivity.this)
                                .setVerifiedProvider(name.getPackageName(), getPackageManager());
                    }
                } catch (RemoteException ignored) { }
                // A refused session or a RemoteException leaves the session null, so the browser
                // is opened without the trusted flag.
                IBinder session = trusted ? callback.asBinder() : null;
                handler.post(() -> open(name.getPackageName(), session));
            }, "BeldaNiaBrowser").start();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // A disconnect before launch opens without a session; after launch, open's guard
            // ignores it.
            open(name.getPackageName(), null);
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        String provider = findProvider();
        if (provider == null) {
            open(null, null);
            return;
        }
        try {
            // BIND_AUTO_CREATE starts the service if it is not running; a SecurityException is
            // treated as not bound.
            bound = bindService(new Intent(SERVICE).setPackage(provider), connection,
                    BIND_AUTO_CREATE);
        } catch (SecurityException error) {
            bound = false;
        }
        // Open without a trusted session if the browser does not answer in time.
        if (bound) handler.postDelayed(() -> open(provider, null), 1_800);
        else open(provider, null);
    }

    /**
     * Takes the default handler of a generic https link only if it exports the Custom Tabs
     * service, then the first package in a fixed list that does, and otherwise null.
     */
    private String findProvider() {
        PackageManager packages = getPackageManager();
        ResolveInfo browser = packages.resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.org")),
                PackageManager.MATCH_DEFAULT_ONLY);
        if (browser != null && browser.activityInfo != null) {
            String packageName = browser.activityInfo.packageName;
            if (packages.resolveService(new Intent(SERVICE).setPackage(packageName), 0) != null) {
                return packageName;
            }
        }
        String[] fallback = {
                "com.android.chrome", "com.chrome.beta", "com.chrome.dev", "com.chrome.canary"
        };
        for (String packageName : fallback) {
            if (packages.resolveService(new Intent(SERVICE).setPackage(packageName), 0) != null) {
                return packageName;
            }
        }
        return null;
    }

    private void open(String provider, IBinder session) {
        // Also skips when the activity is finishing, e.g. a delayed call after a launch.
        if (launched || isFinishing()) return;
        launched = true;
        Intent intent = new Intent(Intent.ACTION_VIEW, START_URL);
        if (provider != null) {
            intent.setPackage(provider);
            Bundle extras = new Bundle();
            // Even a null session is added under SESSION, which marks the intent as a Custom Tabs
            // request.
            extras.putBinder(SESSION, session);
            intent.putExtras(extras);
            // The trusted flag is true only when a session binder is attached.
            intent.putExtra(TRUSTED, session != null);
            intent.putExtra("androidx.browser.customtabs.extra.COLOR_SCHEME",
                    CustomTabsIntent.COLOR_SCHEME_LIGHT);
            intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", TOOLBAR_COLOR);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException error) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, START_URL));
            } catch (ActivityNotFoundException | SecurityException ignored) {
                Toast.makeText(this,
                        "Instale um navegador para abrir o Extreme News.",
                        Toast.LENGTH_LONG).show();
            }
        }
        // Finishes on every path, so the launcher leaves no screen of its own behind.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Removes the pending fallback and posted open calls so none run after destroy; unbinds
        // only if binding succeeded.
        handler.removeCallbacksAndMessages(null);
        if (bound) unbindService(connection);
        super.onDestroy();
    }
}
