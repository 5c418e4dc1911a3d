/*
 * Runs the trusted launch that LauncherActivityTest checks, but only prints the opened URL,
 * package and trusted flag, asserting nothing, so it shows the result rather than failing on it.
 */
package br.com.beldania.app;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInBrowser;

/**
 * Starts the app as Android would, against the stand-in browser, and prints what it opened.
 * Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        new StandInBrowser();
        LauncherActivityTest.launch();
        Intent opened = StandInBrowser.opened();
        System.out.println("Opened " + opened.getData() + " in " + opened.getPackage()
                + ", trusted launch: " + opened.getBooleanExtra(LauncherActivityTest.TRUSTED, false));
    }
}
