package com.pridenia.sage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts Sage as the launcher does and prints the URL its WebView loaded; run by the README's
 *  start command, outside the default test run. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).create().start().resume().get();
        System.out.println("Loaded: " + shadowOf(PageTest.web(a)).getLastLoadedUrl());
    }
}
