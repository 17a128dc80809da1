/*
 * Turns a store name and a query into a search URL, loads it in one reused invisible WebView and
 * runs the bundled script on the rendered page, passing the script's result to Done. A lookup
 * token ties each load to its read. look stores it, both the page-finished path and the 16-second
 * fallback check it, and read clears it, so only the first of them runs the script. A new look
 * supersedes an earlier one, and free takes the WebView out of the layout and destroys it.
 */
package com.pridenia.sage;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Opens the store's public search page in a hidden WebView, lets it
 *  paint, and reads the product cards with the bundled shopread.js
 *  script. */
final class StoreReader {
    /** store name -> url pattern carrying %s as the encoded query */
    private static final Map<String, String> STORES = new LinkedHashMap<>();
    static {
        STORES.put("Walmart", "https://www.walmart.com/search?q=%s&sort=price_low");
        STORES.put("Target", "https://www.target.com/s?searchTerm=%s&sortBy=PriceLow");
        STORES.put("Amazon", "https://www.amazon.com/s?k=%s&s=price-asc-rank");
        STORES.put("Costco", "https://www.costco.com/s?keyword=%s");
        STORES.put("Sam's Club", "https://www.samsclub.com/s/%s");
        STORES.put("Kroger", "https://www.kroger.com/search?query=%s");
        STORES.put("Dollar Tree", "https://www.dollartree.com/searchresults?Ntt=%s");
        STORES.put("Dollar General", "https://www.dollargeneral.com/search?q=%s");
        STORES.put("Walgreens", "https://www.walgreens.com/search/results.jsp?Ntt=%s");
        STORES.put("CVS", "https://www.cvs.com/search?searchTerm=%s");
        STORES.put("Kohl's", "https://www.kohls.com/search.jsp?search=%s");
        STORES.put("Macy's", "https://www.macys.com/shop/search?keyword=%s");
        STORES.put("Old Navy", "https://oldnavy.gap.com/browse/search.do?searchText=%s");
        STORES.put("JCPenney", "https://www.jcpenney.com/s?searchTerm=%s");
        STORES.put("Best Buy", "https://www.bestbuy.com/site/searchpage.jsp?st=%s");
        STORES.put("Home Depot", "https://www.homedepot.com/s/%s");
        STORES.put("Lowe's", "https://www.lowes.com/search?searchTerm=%s");
        STORES.put("eBay", "https://www.ebay.com/sch/i.html?_nkw=%s&_sop=15");
    }

    /**
     * Returns false for null; an unknown name makes look answer null.
     */
    static boolean known(String store) { return store != null && STORES.containsKey(store); }

    /**
     * From StoreReader, json is the raw evaluateJavascript value, meaning the script's return
     * value encoded as JSON. Null means the lookup couldn't start.
     */
    interface Done { void result(String token, String store, String json); }

    private final Activity activity;
    private final Done done;
    private final Handler h = new Handler(Looper.getMainLooper());
    private WebView wv;
    /**
     * Holds the token of the lookup still waiting to be read, or is empty when none is pending.
     */
    private String token = "";
    private String script;

    StoreReader(Activity activity, Done done) { this.activity = activity; this.done = done; }

    void look(String token, String store, String query) {
        String pattern = STORES.get(store);
        final String q = query == null ? "" : query.trim();
        if (pattern == null || q.isEmpty()) { done.result(token, store, null); return; }
        final String q2 = q.length() > 80 ? q.substring(0, 80) : q;
        // The script is read once and then cached. If the asset can't be read, every look answers
        // null.
        if (script == null) script = asset("shopread.js");
        if (script == null) { done.result(token, store, null); return; }
        if (wv == null) make();
        this.token = token;
        final String tk = token;
        final String st = store;
        // Stops any earlier page load; its late callbacks are ignored because the token has
        // changed.
        wv.stopLoading();
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                String scheme = req.getUrl().getScheme();
                // Returning true blocks non-web schemes, such as links that would open another
                // app, so the WebView stays on web pages.
                return !"https".equals(scheme) && !"http".equals(scheme);
            }
            @Override
            public void onPageFinished(WebView v, String url) {
                // onPageFinished can fire more than once, for example on redirects. Each call
                // schedules a read, and the token check in read lets only the first one run.
                if (!tk.equals(StoreReader.this.token)) return;
                // Give client-side rendering time to paint cards.
                h.postDelayed(() -> read(tk, st), 3500);
            }
        });
        wv.loadUrl(String.format(pattern, Uri.encode(q2)));
        // Fallback for pages that never finish loading. If the page finishes at 4 s, read runs at
        // 7.5 s and clears the token, so this 16 s read returns at once.
        h.postDelayed(() -> read(tk, st), 16000);
    }

    private void read(String tk, String st) {
        if (!tk.equals(token) || wv == null) return;
        token = "";
        // scroll down before reading the cards
        wv.evaluateJavascript("window.scrollBy(0, 900)", null);
        // The 1.5-second pause lets content loaded by the scroll paint before the script runs. wv
        // is checked again because free may have run in the meantime, and token because a new
        // look may have started loading another page.
        h.postDelayed(() -> {
            if (wv == null || !token.isEmpty()) return;
            wv.evaluateJavascript(script, raw -> done.result(tk, st, raw));
        }, 1500);
    }

    private void make() {
        wv = new WebView(activity);
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setUserAgentString(s.getUserAgentString().replace("; wv", ""));
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
        wv.setDownloadListener((u, a, c, m, l) -> { /* downloads are ignored */ });
        // An INVISIBLE view is still laid out and drawn, and the fixed 1080 by 2400 size gives the
        // page a phone-sized viewport.
        wv.setVisibility(View.INVISIBLE);
        activity.addContentView(wv, new ViewGroup.LayoutParams(1080, 2400));
    }

    void free() {
        token = "";
        // After free, the next look builds a new WebView through make.
        if (wv != null) {
            wv.stopLoading(); ((ViewGroup) wv.getParent()).removeView(wv); wv.destroy(); wv = null;
        }
    }

    private String asset(String name) {
        try (InputStream in = activity.getAssets().open(name)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            return new String(b.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) { return null; }
    }
}
