/*
 * Checks the activity's side of the page. It covers how the site is loaded for launcher and
 * assistant starts and which lifecycle events are forwarded to the page. It also covers how back
 * walks the WebView history before finishing. Some things are granted only to the site itself:
 * in-app links, location prompts and live bridge answers. isOurSite is tested directly on sample
 * URIs.
 */
package com.pridenia.sage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends PageTest {

    @Test public void launcherAndAssistantStartsLoadHome() {
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        MainActivity assisted = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_ASSIST)).setup().get();
        // An assistant start loads the same home page with a talk flag appended.
        assertEquals(HOME + "&talk=1", shadowOf(web(assisted)).getLastLoadedUrl());
    }

    @Test public void runningAppHearsAssistPauseResumeAndBackWalksHistory() {
        // On a running app, assist, pause and resume each reach the page as a call, in that order.
        controller.newIntent(new Intent(Intent.ACTION_ASSIST));
        controller.pause().resume();
        assertEquals(Arrays.asList("assist()", "paused()", "resumed()"), replies());

        shadowOf(web).pushEntryToHistory(HOME);
        shadowOf(web).pushEntryToHistory(HOME + "&page=2");
        // With two history entries, the first back steps back inside the WebView and leaves the
        // activity running; with one entry left, the second back finishes it.
        pressBack();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Both key-down and key-up are sent, as a real key press does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test public void onlyTheSiteGetsTheBridgeItsLinksAndItsLocation() throws Exception {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The site's own links stay in the WebView; any other link is handed to the system as a
        // view intent and reported as overridden.
        assertFalse(client.shouldOverrideUrlLoading(web, link(HOME + "&page=2")));
        assertTrue(client.shouldOverrideUrlLoading(web, link("https://elsewhere.example/x")));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://elsewhere.example/x", out.getDataString());

        List<Object> answers = new ArrayList<>();
        // A prompt from another origin is denied at once. The site's prompt waits on the runtime
        // permission request, and only the user's grant answers it with true.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(
                "https://elsewhere.example/", (origin, allow, retain) -> answers.add(allow));
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(
                "https://www.sage-app.example/", (origin, allow, retain) -> answers.add(allow));
        assertEquals(Arrays.asList(false), answers);
        answerPermission(true);
        assertEquals(Arrays.asList(false, true), answers);

        // While another site's page is starting, listen answers 0; once the site's own page starts
        // again, it answers 1.
        client.onPageStarted(web, "https://elsewhere.example/", null);
        assertEquals(0, call("listen", false));
        client.onPageStarted(web, HOME, null);
        assertEquals(1, call("listen", false));
    }

    @Test public void versionIsOne() throws Exception {
        assertEquals("1", call("version"));
    }

    @Test public void isOurSiteTakesHttpsSiteAndSubdomainsOnly() {
        assertTrue(MainActivity.isOurSite(Uri.parse("https://sage-app.example/")));
        assertTrue(MainActivity.isOurSite(Uri.parse("https://chat.sage-app.example/x")));
        // These are rejected: plain http, a host that merely ends in the site's name, the site's
        // name as a subdomain of another host, the name only in a query, and a data URI. A null
        // URI is rejected as well.
        for (String bad : new String[]{"http://www.sage-app.example/", "https://evilsage-app.example/",
                "https://sage-app.example.evil.example/", "https://elsewhere.example/?u=sage-app.example",
                "data:text/html,sage-app.example"})
            assertFalse(bad, MainActivity.isOurSite(Uri.parse(bad)));
        assertFalse(MainActivity.isOurSite(null));
    }

    static WebResourceRequest link(String url) {
        // A main-frame GET with a user gesture, the kind of request a tap on a link makes.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
