/*
 * Tests for store lookups. shopLook(query, store, tag) loads the store's price-sorted search page
 * in a second, hidden WebView. After the page finishes loading and a delay passes, it evaluates
 * the shopread.js asset there and sends that script's value back as shop(tag, store, value). The
 * tests advance the clock to check when the script runs. It runs once a page finishes, or through
 * a 16 s fallback when the page never does, and a newer look cancels a pending read.
 */
package com.pridenia.sage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class StoreReaderTest extends PageTest {

    /** StoreReader's WebView, added beside the page's. */
    private WebView hidden() {
        // Child 0 of the content view is the page's WebView and child 1 is the hidden reader.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
    }

    private String script() throws Exception {
        // The script is compared as exact text with what the WebView evaluated.
        return new String(activity.getAssets().open("shopread.js").readAllBytes(), "UTF-8");
    }

    @Test public void shopLookReadsTheStoresSearchPageForThePage() throws Exception {
        call("shopLook", "whole milk", "Walmart", "t1");
        WebView hidden = hidden();
        // The query is percent-encoded with %20 for the space, and the results are sorted lowest
        // price first.
        assertEquals("https://www.walmart.com/search?q=whole%20milk&sort=price_low",
                shadowOf(hidden).getLastLoadedUrl());

        shadowOf(hidden).getWebViewClient().onPageFinished(hidden, shadowOf(hidden).getLastLoadedUrl());
        idle(5000);
        assertEquals(script(), shadowOf(hidden).getLastEvaluatedJavascript());
        String found = "{\"ok\":true,\"from\":\"web\",\"items\":[{\"title\":\"Great Value Whole Milk\",\"price\":3.48}]}";
        // The script's JSON is passed into the reply unquoted, as it arrives.
        shadowOf(hidden).getLastEvaluatedJavascriptCallback().onReceiveValue(found);
        assertEquals(Arrays.asList("shop(\"t1\",\"Walmart\"," + found + ")"), replies());

        idle(20000);   // the 16 s fallback finds it read
        // The read already happened, so the fallback must not evaluate the script a second time.
        assertEquals(1, Collections.frequency(RecordingWebView.scripts, script()));
    }

    @Test public void unknownStoreIsIgnoredAndEmptyQueryAnswersNull() throws Exception {
        call("shopLook", "milk", "Corner Shop", "t1");
        // An unknown store gets no reply at all, while a blank query still answers null under its
        // tag.
        assertEquals(Collections.emptyList(), replies());
        call("shopLook", "  ", "Target", "t2");
        assertEquals(Arrays.asList("shop(\"t2\",\"Target\",null)"), replies());
    }

    @Test public void newerLookSupersedesAndUnfinishedPageIsReadAfterSixteenSeconds() throws Exception {
        call("shopLook", "milk", "Target", "t1");
        WebView hidden = hidden();
        android.webkit.WebViewClient first = shadowOf(hidden).getWebViewClient();
        idle(1000);
        call("shopLook", "eggs", "Target", "t2");
        // A late finish from the superseded milk page arrives on the old client and must not start
        // a read for t2.
        first.onPageFinished(hidden, "https://www.target.com/s?searchTerm=milk&sortBy=PriceLow");
        // t2 began at 1000 ms and its page never finishes, so by 18600 ms its 16 s fallback has
        // run the script exactly once.
        idle(17600);
        assertEquals(1, Collections.frequency(RecordingWebView.scripts, script()));
        shadowOf(hidden).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(Arrays.asList("shop(\"t2\",\"Target\",null)"), replies());
    }

    @Test public void lookStartedWhileTheLastReadPausesKeepsThatScriptOffTheNewPage() throws Exception {
        call("shopLook", "milk", "Target", "t1");
        WebView hidden = hidden();
        shadowOf(hidden).getWebViewClient().onPageFinished(hidden, shadowOf(hidden).getLastLoadedUrl());
        idle(4000);   // t1 is read: scrolled, its script 1.5 s away
        call("shopLook", "eggs", "Target", "t2");
        idle(1500);
        // The pending t1 script is dropped instead of running against the eggs page, and t2's page
        // has not finished yet.
        assertEquals(0, Collections.frequency(RecordingWebView.scripts, script()));
    }

    @Test public void lookAfterFreeLeavesOneHiddenWebView() throws Exception {
        call("shopLook", "milk", "Target", "t1");
        // The reader is held in MainActivity's private stores field, so reflection is needed to
        // free it.
        java.lang.reflect.Field stores = MainActivity.class.getDeclaredField("stores");
        stores.setAccessible(true);
        ((StoreReader) stores.get(activity)).free();
        call("shopLook", "eggs", "Target", "t2");
        // Two children means the page's WebView plus exactly one hidden reader, not one left over
        // from the freed look.
        assertEquals(2, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }
}
