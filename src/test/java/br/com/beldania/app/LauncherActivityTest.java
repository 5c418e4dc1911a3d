/*
 * Tests how LauncherActivity, started from the launcher, opens its start URL. With a browser that
 * grants a session it is a trusted launch with a session binder. With a refused session it is a
 * sessionless tab in the same browser, with no Custom Tabs browser a plain VIEW intent, and with
 * no handler at all a toast. Each test reads the started intent through StandInBrowser.opened,
 * which idles the looper until an activity starts.
 */
package br.com.beldania.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.browser.trusted.Token;

import com.google.androidbrowserhelper.trusted.SharedPreferencesTokenStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInBrowser;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private static final Uri START_URL = Uri.parse("https://news.example/?app=1");
    /**
     * Package-private so ExtremeDelegationServiceTest and StartApp can check for the trusted
     * launch too.
     */
    static final String TRUSTED =
            "android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY";
    private static final String SESSION = "android.support.customtabs.extra.SESSION";

    /** Starts LauncherActivity as Android's launcher does. */
    static LauncherActivity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start and resume, so the launch happens before this returns;
        // opened() still idles the looper for anything posted.
        return Robolectric.buildActivity(LauncherActivity.class, main).setup().get();
    }

    @Test
    public void grantedSessionOpensTheSiteTrustedAndVerifiesTheBrowser() throws Exception {
        new StandInBrowser();
        LauncherActivity activity = launch();
        assertEquals("br.com.beldania.app", activity.getPackageName());
        assertEquals(34, activity.getApplicationInfo().targetSdkVersion);

        Intent intent = StandInBrowser.opened();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(START_URL, intent.getData());
        assertEquals(StandInBrowser.PACKAGE, intent.getPackage());
        assertNotNull(intent.getExtras().getBinder(SESSION));
        assertTrue(intent.getBooleanExtra(TRUSTED, false));
        assertEquals(1, intent.getIntExtra("androidx.browser.customtabs.extra.COLOR_SCHEME", 0));
        assertEquals(0xFFFAF9F6,
                intent.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
        assertTrue(activity.isFinishing());
        // The token stored by the launch must serialize to the same bytes as one made now for the
        // browser package, showing the launch recorded that browser as verified.
        assertArrayEquals(
                Token.create(StandInBrowser.PACKAGE, activity.getPackageManager()).serialize(),
                new SharedPreferencesTokenStore(activity).load().serialize());
    }

    @Test
    public void refusedSessionOpensTheSiteUntrustedInTheBrowser() throws Exception {
        // Makes the browser's newSession return false.
        new StandInBrowser().refuseSession = true;
        launch();
        Intent intent = StandInBrowser.opened();
        assertEquals(START_URL, intent.getData());
        assertEquals(StandInBrowser.PACKAGE, intent.getPackage());
        // The session key is present but holds null, so the URL opens as a tab without a session
        // and with the trusted flag false.
        assertTrue(intent.getExtras().containsKey(SESSION));
        assertNull(intent.getExtras().getBinder(SESSION));
        assertFalse(intent.getBooleanExtra(TRUSTED, true));
    }

    @Test
    public void withoutCustomTabsTheSiteOpensInAnyHandler() throws Exception {
        // No StandInBrowser is built, so no package offers a Custom Tabs service: the intent names
        // no package and carries no trusted extra.
        launch();
        Intent intent = StandInBrowser.opened();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(START_URL, intent.getData());
        assertNull(intent.getPackage());
        assertFalse(intent.hasExtra(TRUSTED));
    }

    @Test
    public void withNothingToOpenTheSiteAToastAsksForABrowser() {
        // With activity checking on, a start that nothing resolves fails. Since no browser is
        // installed, the launcher must answer with the toast and still finish.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        LauncherActivity activity = launch();
        assertEquals("Instale um navegador para abrir o Extreme News.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
