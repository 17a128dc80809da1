/*
 * Watches the app named by the pending request, waits for its screen to settle, flattens the
 * visible text into lines and pairs title lines with price lines into a JSON result. The request
 * lives in static fields that expect sets and that cancel or finish clear, and every handler
 * checks wantPkg first. Reads and timeouts run on one main-looper Handler, so they never
 * interleave. finish brings MainActivity forward and then calls the stored Done callback once.
 */
package com.pridenia.sage;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Accessibility service: while AppLook is waiting for a target app,
 *  it reads that app's prices from the screen when the app paints them,
 *  then brings MainActivity back to the front. */
public class AppReader extends AccessibilityService {
    static volatile AppReader on;

    /**
     * Needs cents: "$1,299.99" gives group "1,299.99", parsed as 1299.99, while "$5" doesn't
     * match.
     */
    private static final Pattern PRICE = Pattern.compile("\\$\\s?(\\d{1,4}(?:,\\d{3})*\\.\\d{2})");
    /**
     * Lines matching any of these words, or starting with a digit, are never taken as titles.
     */
    private static final Pattern BAD = Pattern.compile(
            "(?i)sponsored|add to cart|delivery|pickup|shipping|rating|reviews|out of 5|stars|options|sign in|deals|see all|badge|best seller|^\\d");

    private static String wantPkg;
    private static String wantId;
    private static String wantStore;
    private static StoreReader.Done wantDone;
    private static long started;
    private final Handler h = new Handler(Looper.getMainLooper());
    private final Runnable read = this::readWindow;

    @Override
    protected void onServiceConnected() { on = this; }

    @Override
    public boolean onUnbind(Intent i) {
        on = null;
        return super.onUnbind(i);
    }

    static void expect(String pkg, String token, String store,
                       StoreReader.Done done) {
        // Only one request is pending at a time; calling expect again replaces the earlier target
        // and callback.
        wantPkg = pkg;
        wantId = token;
        wantStore = store;
        wantDone = done;
        started = System.currentTimeMillis();
        AppReader s = on;
        if (s != null) s.h.postDelayed(s::timeout, 15000);
    }

    static void cancel() { wantPkg = null; wantDone = null; }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (wantPkg == null || event.getPackageName() == null) return;
        if (!wantPkg.contentEquals(event.getPackageName())) return;
        // Repaint storms follow content loads; settle, then read once.
        h.removeCallbacks(read);
        // Each event from the target resets the 2.5-second timer, so readWindow runs once, 2.5
        // seconds after the last event in a burst.
        h.postDelayed(read, 2500);
    }

    private void timeout() {
        if (wantPkg == null) return;
        // Timeouts posted by earlier requests still fire, and this check drops them. For example,
        // with a look at 0 s and another at 10 s, the first timeout fires at 15 s, only 5 s after
        // started, and is ignored; the second fires at 25 s and finishes.
        if (System.currentTimeMillis() - started < 14500) return;
        finish("{\"ok\":false,\"why\":\"slow\",\"items\":[]}");
    }

    private void readWindow() {
        if (wantPkg == null) return;
        AccessibilityNodeInfo root = getRootInActiveWindow();
        // If another window is in front, nothing is read; a later event from the target retries.
        if (root == null || root.getPackageName() == null
                || !wantPkg.contentEquals(root.getPackageName())) return;
        ArrayList<String> texts = new ArrayList<>();
        collect(root, texts, 0);
        String json = parse(texts);
        if (json != null) finish(json);
        // else keep collecting on later events, until the 15s timeout
    }

    private static void collect(AccessibilityNodeInfo n, ArrayList<String> out, int depth) {
        // Caps on depth and count bound the walk over long lists. The size check comes before
        // adding, so up to 601 lines are kept.
        if (n == null || depth > 40 || out.size() > 600) return;
        CharSequence t = n.getText();
        if (t == null || t.length() == 0) t = n.getContentDescription();
        if (t != null && t.length() > 0) out.add(t.toString().replaceAll("\\s+", " ").trim());
        for (int i = 0; i < n.getChildCount(); i++) collect(n.getChild(i), out, depth + 1);
    }

    /** Card pattern: a short priced line takes the last clean, non-junk
     *  title line seen before it; at most 6 items. */
    private static String parse(ArrayList<String> lines) {
        try {
            JSONArray items = new JSONArray();
            String lastTitle = null;
            // For example, "Whole Milk, 1 Gallon, 128 fl oz" has 31 characters, no dollar sign and
            // no junk word, so it becomes lastTitle; the following "$3.48" then pairs with it as
            // price 3.48.
            for (String line : lines) {
                Matcher m = PRICE.matcher(line);
                if (m.find() && line.length() < 60) {
                    // A price with no title before it is skipped. Resetting lastTitle after each
                    // match stops one title from serving two prices.
                    if (lastTitle == null) continue;
                    double p = Double.parseDouble(m.group(1).replace(",", ""));
                    if (p > 0) {
                        items.put(new JSONObject()
                                .put("title", lastTitle.length() > 100 ? lastTitle.substring(0, 100) : lastTitle)
                                .put("price", p));
                    }
                    lastTitle = null;
                    if (items.length() >= 6) break;
                } else if (line.length() > 15 && line.length() < 200
                        && !line.contains("$") && !BAD.matcher(line).find()) {
                    lastTitle = line;
                }
            }
            if (items.length() == 0) return null;
            return new JSONObject().put("ok", true).put("from", "app").put("items", items).toString();
        } catch (Exception e) {
            return null;
        }
    }

    private void finish(String json) {
        // The callback and its token are copied before the fields are cleared, so a later event or
        // timeout finds nothing pending.
        StoreReader.Done d = wantDone;
        String tok = wantId;
        String st = wantStore;
        wantPkg = null;
        wantDone = null;
        h.removeCallbacks(read);
        // Bring the app back to the front.
        try {
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } catch (Exception ignored) { }
        if (d != null) d.result(tok, st, json);
    }

    @Override public void onInterrupt() { }
}
