// Stand-in for the browser, another program that hosts the Trusted Web Activity: the host's part
// only, for Robolectric. It installs a signed browser package that is the default https handler
// and offers a Custom Tabs service, and answers binds to that service with a session or a refusal.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.support.customtabs.ICustomTabsService;

import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

public final class StandInBrowser {
    public static final String PACKAGE = "com.android.chrome";
    public static final int UID = 10_123;
    private static final String SERVICE = "android.support.customtabs.action.CustomTabsService";

    /** When set, newSession refuses the session. */
    public volatile boolean refuseSession;

    public StandInBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.uid = UID;
        // A fixed four-byte signature, not the X.509 certificate a real browser package is signed
        // with.
        info.signatures = new Signature[] {new Signature(new byte[] {7, 1, 2, 3})};
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(info.signatures);
        packages.installPackage(info);
        packages.setPackagesForUid(UID, PACKAGE);

        ComponentName activity = new ComponentName(PACKAGE, PACKAGE + ".Browser");
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        packages.addActivityIfNotPresent(activity);
        packages.addIntentFilterForActivity(activity, https);

        ComponentName service = new ComponentName(PACKAGE, PACKAGE + ".CustomTabs");
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter(SERVICE));

        Binder binder = new Binder();
        Object tabs = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ICustomTabsService.class}, (proxy, method, args) ->
                        switch (method.getName()) {
                            case "warmup" -> true;
                            case "newSession" -> !refuseSession;
                            case "asBinder" -> binder;
                            default -> null;
                        });
        binder.attachInterface((IInterface) tabs, ICustomTabsService.DESCRIPTOR);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SERVICE).setPackage(PACKAGE), service, binder);
    }

    /**
     * Waits, idling the main looper, until the app starts an activity, and returns its intent, or
     * null if none is started within five seconds.
     */
    public static Intent opened() throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Up to 500 rounds of idling and 10 ms sleeps, about five seconds; stops at the first
        // started activity.
        for (int i = 0; i < 500 && app.peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return app.getNextStartedActivity();
    }
}
