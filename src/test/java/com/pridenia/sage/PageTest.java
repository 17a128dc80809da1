package com.pridenia.sage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts Sage from the launcher with a page of the site loading, and plays the page's part:
 *  it calls the bridge the WebView holds and reads the replies sent to window.sageNative. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageTest.RecordingWebView.class)
public abstract class PageTest {
    static final String HOME = "https://www.sage-app.example/sage?app=android";
    private static final String NATIVE = "window.sageNative && window.sageNative.";

    /** Keeps every script a WebView was asked to run, where ShadowWebView keeps the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();
        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;

    @Before public void openPage() {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        web = web(activity);
        shadowOf(web).getWebViewClient().onPageStarted(web, HOME, null);
        RecordingWebView.scripts.clear();
    }

    static WebView web(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Calls window.SageAndroid.name(args) as the page does. */
    Object call(String name, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("SageAndroid");
        for (Method m : bridge.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        throw new NoSuchMethodException(name);
    }

    /** The calls that reached window.sageNative, oldest first. */
    List<String> replies() {
        ShadowLooper.idleMainLooper();
        List<String> out = new ArrayList<>();
        for (String s : RecordingWebView.scripts) if (s.startsWith(NATIVE)) out.add(s.substring(NATIVE.length()));
        return out;
    }

    /** Lets the main looper run what falls due within ms. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for a reply sent from a background thread. */
    List<String> awaitReplies() throws InterruptedException {
        for (int i = 0; i < 250 && replies().isEmpty(); i++) Thread.sleep(20);
        return replies();
    }

    /** Holds the permissions, as the user's earlier grant would. */
    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Takes the permission back, as the user can in the settings. */
    static void deny(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
    }

    /** Answers the open permission prompt as the permission screen does. */
    void answerPermission(boolean grant) {
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (grant) grant(names);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? 0 : -1);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }
}
