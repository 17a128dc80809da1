/*
 * Sends a search into the store's own installed app and lets AppReader read the prices off its
 * screen. look first registers the request with AppReader.expect and only then starts the app, so
 * the reader is already watching that package when the app first paints. Results come back through
 * StoreReader.Done, from AppReader or directly as null when nothing can be opened.
 */
package com.pridenia.sage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.util.LinkedHashMap;
import java.util.Map;

/** Reads prices inside the store's own installed app. Finds the app by
 *  a fixed per-store package list, opens the search there and reads
 *  the screen through AppReader. Anything that can't be opened answers
 *  null. */
final class AppLook {
    /**
     * Each value holds the app's package name at index 0 and, at index 1, a search URL pattern
     * whose %s takes the encoded query. Keys must match the store names callers pass in.
     */
    private static final Map<String, String[]> APPS = new LinkedHashMap<>();
    static {
        APPS.put("Walmart", new String[]{"com.walmart.android", "https://www.walmart.com/search?q=%s"});
        APPS.put("Target", new String[]{"com.target.ui", "https://www.target.com/s?searchTerm=%s"});
        APPS.put("Amazon", new String[]{"com.amazon.mShop.android.shopping", "https://www.amazon.com/s?k=%s"});
        APPS.put("Kohl's", new String[]{"com.kohls.mcommerce.opal", "https://www.kohls.com/search.jsp?search=%s"});
        APPS.put("Macy's", new String[]{"com.macys.android", "https://www.macys.com/shop/search?keyword=%s"});
        APPS.put("Best Buy", new String[]{"com.bestbuy.android", "https://www.bestbuy.com/site/searchpage.jsp?st=%s"});
        APPS.put("Costco", new String[]{"com.costco.app.android", "https://www.costco.com/s?keyword=%s"});
        APPS.put("Sam's Club", new String[]{"com.rfi.sams.android", "https://www.samsclub.com/s/%s"});
        APPS.put("Home Depot", new String[]{"com.thehomedepot", "https://www.homedepot.com/s/%s"});
        APPS.put("Lowe's", new String[]{"com.lowes.android", "https://www.lowes.com/search?searchTerm=%s"});
        APPS.put("eBay", new String[]{"com.ebay.mobile", "https://www.ebay.com/sch/i.html?_nkw=%s"});
        APPS.put("Walgreens", new String[]{"com.usablenet.mobile.walgreen", "https://www.walgreens.com/search/results.jsp?Ntt=%s"});
        APPS.put("CVS", new String[]{"com.cvs.launchers.cvs", "https://www.cvs.com/search?searchTerm=%s"});
        APPS.put("Kroger", new String[]{"com.kroger.mobile", "https://www.kroger.com/search?query=%s"});
    }

    /**
     * True only while the accessibility service is connected, because AppReader sets on in
     * onServiceConnected and clears it in onUnbind.
     */
    static boolean ready() { return AppReader.on != null; }

    static boolean has(Activity a, String store) {
        String[] app = APPS.get(store);
        if (app == null) return false;
        try {
            // getPackageInfo throws when the package isn't installed, which lands in the catch and
            // answers false.
            a.getPackageManager().getPackageInfo(app[0], 0);
            return true;
        } catch (Exception e) { return false; }
    }

    /** Opens the query inside the store's app. Done arrives with the
     *  items read from the app's screen, a "slow" result after 15
     *  seconds, or null when the app can't be opened. */
    static void look(Activity a, String token, String store,
                     String query, StoreReader.Done done) {
        String[] app = APPS.get(store);
        // Every early exit still calls done, so the caller always hears back for this token.
        if (app == null || AppReader.on == null || !has(a, store) || query == null || query.trim().isEmpty()) {
            done.result(token, store, null);
            return;
        }
        String q = query.trim();
        // A 120-character query keeps only its first 80 characters before it is encoded.
        if (q.length() > 80) q = q.substring(0, 80);
        // Registered before the launch so events from the app's first paint are matched; this also
        // starts AppReader's 15-second timeout.
        AppReader.expect(app[0], token, store, done);
        // setPackage keeps the link inside the store's app rather than a browser, and NEW_TASK
        // starts it as its own task.
        Intent i = new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format(app[1], Uri.encode(q))))
                .setPackage(app[0])
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            a.startActivity(i);
        } catch (Exception e) {
            // The app didn't take the link; fall back to plain open of the app.
            Intent open = a.getPackageManager().getLaunchIntentForPackage(app[0]);
            if (open == null) {
                // Clearing the pending target makes AppReader ignore the timeout that expect
                // already posted.
                AppReader.cancel();
                done.result(token, store, null);
                return;
            }
            // Opened without the search, the app shows its start screen. Items are read only if
            // that screen carries priced cards; otherwise the timeout answers slow.
            a.startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Opens the accessibility settings, where the user enables AppReader. */
    static void setup(Activity a) {
        try {
            a.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        } catch (Exception ignored) { }
    }

    static boolean available() { return true; }
}
