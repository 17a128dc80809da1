/*
 * Drives the store-app price lookup end to end. A bridge call starts the store app's search, and a
 * bound accessibility reader is fed a built screen. The test then checks the reply sent to the
 * page and the return to the main activity. connect must run before a lookup for the reader to be
 * ready, and show must follow a lookup so that a tagged request is waiting for an answer. Replies
 * are read only after the main looper has run, and each one is matched by its tag.
 */
package com.pridenia.sage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class AppLookTest extends PageTest {
    private static final String WALMART = "com.walmart.android";
    private AppReader reader;

    @After public void disconnect() {
        // Unbinds a reader that a test left connected; a test that unbinds the reader itself
        // clears the field, so this step does not unbind it a second time.
        if (reader != null) reader.onUnbind(new Intent());
    }

    private void install(String pkg) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        // Only the package is registered, which is enough for the app to count the store app as
        // installed.
        shadowOf(activity.getPackageManager()).installPackage(p);
    }

    /** Binds the reader as the system does once the user enables it. */
    private void connect() {
        reader = Robolectric.setupService(AppReader.class);
        reader.onServiceConnected();
    }

    /** Puts a screen of the app in front and lets its burst of events settle. */
    private void show(String pkg, String... lines) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg);
        // Each line becomes one child node of the root, in the order given, so the reader sees the
        // screen's text lines in that order.
        for (String line : lines) {
            AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
            n.setText(line);
            shadowOf(root).addChild(n);
        }
        // The root is set before the event fires, so the reader finds the new screen when the
        // event arrives, and the event names the package so it can be told apart from other
        // windows.
        shadowOf(reader).setRootInActiveWindow(root);
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        e.setPackageName(pkg);
        reader.onAccessibilityEvent(e);
        idle(2500);
    }

    private static String shop(String tag, String json) {
        // Builds the expected reply call: the tag, the store name, then the result JSON as a
        // quoted string literal, or a bare null when json is null, so shop("t1", null) ends in
        // ",null)".
        return "shop(\"" + tag + "\",\"Walmart\"," + (json == null ? "null" : JSONObject.quote(json)) + ")";
    }

    @Test public void appLookReadsPricesOffTheStoreAppAndComesBack() throws Exception {
        install(WALMART);
        connect();
        assertTrue((Boolean) call("appLookReady"));
        call("appLook", "whole milk", "Walmart", "t1");
        Intent search = shadowOf(activity).getNextStartedActivity();
        // The space in the query is percent-encoded as %20, and the intent is pinned to the store
        // package so the store app, not a browser, opens the search.
        assertEquals("https://www.walmart.com/search?q=whole%20milk", search.getDataString());
        assertEquals(WALMART, search.getPackage());

        show(WALMART, "Results", "Great Value Whole Milk, 1 Gallon", "$3.48",
                "Horizon Organic Whole Milk, 64 oz", "$5.97");
        // Once prices are read, the app brings the existing main activity to the front rather than
        // starting a new one.
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertEquals(Arrays.asList(shop("t1", "{\"ok\":true,\"from\":\"app\",\"items\":["
                + "{\"title\":\"Great Value Whole Milk, 1 Gallon\",\"price\":3.48},"
                + "{\"title\":\"Horizon Organic Whole Milk, 64 oz\",\"price\":5.97}]}")), replies());
    }

    @Test public void cardsPairTitlesWithPricesPastJunkUpToSix() throws Exception {
        install(WALMART);
        connect();
        call("appLook", "milk", "Walmart", "t1");
        // A window from another package is ignored, so no reply is sent yet.
        show("com.android.systemui", "Some Other Window Title", "$1.00");
        assertEquals(Collections.emptyList(), replies());
        // In the expected reply, the leading "$2.00" has no title before it and is dropped, and
        // the sponsored, rating and "$5 off" lines are passed over. "$1,003.48" loses its comma to
        // give 1003.48, and "Now $1.01" yields 1.01. The sixth title and price pair is cut by the
        // six-item cap.
        String[] lines = {"$2.00", "Sponsored products for you", "Whole Milk, 1 Gallon, 128 fl oz",
                "4.5 out of 5 stars, 1,203 ratings", "$5 off with pickup", "$1,003.48",
                "Milk A Gallon Jug One", "Now $1.01", "Milk B Gallon Jug Two", "$1.02",
                "Milk C Gallon Jug Three", "$1.03", "Milk D Gallon Jug Four", "$1.04",
                "Milk E Gallon Jug Five", "$1.05", "Milk F Gallon Jug Six", "$1.06"};
        show(WALMART, lines);
        assertEquals(Arrays.asList(shop("t1", "{\"ok\":true,\"from\":\"app\",\"items\":["
                + "{\"title\":\"Whole Milk, 1 Gallon, 128 fl oz\",\"price\":1003.48},"
                + "{\"title\":\"Milk A Gallon Jug One\",\"price\":1.01},"
                + "{\"title\":\"Milk B Gallon Jug Two\",\"price\":1.02},"
                + "{\"title\":\"Milk C Gallon Jug Three\",\"price\":1.03},"
                + "{\"title\":\"Milk D Gallon Jug Four\",\"price\":1.04},"
                + "{\"title\":\"Milk E Gallon Jug Five\",\"price\":1.05}]}")), replies());
    }

    @Test @Config(instrumentedPackages = "com.pridenia.sage")   // the app's clock follows the looper's
    public void screenWithoutPricesAnswersSlowAfterFifteenSeconds() throws Exception {
        install(WALMART);
        connect();
        call("appLook", "milk", "Walmart", "t1");
        show(WALMART, "Loading your results now");
        assertEquals(Collections.emptyList(), replies());
        // The 2.5 s settle inside show plus 13 s here passes the fifteen-second mark, after which
        // a screen without prices answers ok false with why slow.
        idle(13000);
        assertEquals(Arrays.asList(shop("t1", "{\"ok\":false,\"why\":\"slow\",\"items\":[]}")), replies());
    }

    @Test public void uninstalledAppOrDisconnectedReaderAnswersNull() throws Exception {
        connect();
        assertFalse((Boolean) call("appLookHas", "Walmart"));
        // Asked while the store app is not installed, the lookup tagged t1 is answered with null.
        call("appLook", "milk", "Walmart", "t1");
        install(WALMART);
        assertTrue((Boolean) call("appLookHas", "Walmart"));
        assertFalse((Boolean) call("appLookHas", "Corner Shop"));
        // Once unbound, the reader no longer counts as ready, and a lookup answers null without
        // opening the store app.
        reader.onUnbind(new Intent());
        reader = null;
        assertFalse((Boolean) call("appLookReady"));
        call("appLook", "milk", "Walmart", "t2");
        assertEquals(Arrays.asList(shop("t1", null), shop("t2", null)), replies());
        // Neither failed lookup started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        call("appLookSetup");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
