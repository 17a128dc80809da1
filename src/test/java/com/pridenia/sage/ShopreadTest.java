/*
 * Runs the page-reading script in HtmlUnit against a saved search page and against a bare page
 * with no product card, then compares the JSON it answers. read evaluates the whole script inside
 * the loaded page and returns JSON.stringify of the script's last value.
 */
package com.pridenia.sage;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs assets/shopread.js on saved pages with HtmlUnit; under Robolectric only because the
 *  Android classes on the test class path make HtmlUnit's script engine look for a device. */
@RunWith(RobolectricTestRunner.class)
public class ShopreadTest {

    private static String read(String html) throws Exception {
        String script = new String(Files.readAllBytes(Paths.get("src/main/assets/shopread.js")), "UTF-8");
        try (WebClient client = new WebClient()) {
            client.getOptions().setCssEnabled(false);
            // A null html loads the saved search page from the test resources; otherwise the given
            // markup becomes the current page.
            HtmlPage page = html == null ? client.getPage(ShopreadTest.class.getResource("/search.html"))
                    : (HtmlPage) client.loadHtmlCodeIntoCurrentWindow(html);
            // Backslashes are escaped first so the escapes added for quotes and newlines are not
            // doubled, which lets the whole script sit inside one single-quoted string for eval.
            String quoted = "'" + script.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") + "'";
            return page.executeJavaScript("JSON.stringify(eval(" + quoted + "))")
                    .getJavaScriptResult().toString();
        }
    }

    @Test public void readsTitleAndPriceCardsPastJunk() throws Exception {
        // The third price carries a thousands separator and is read as 1004.78.
        assertEquals("{\"ok\":true,\"from\":\"web\",\"items\":["
                + "{\"title\":\"Great Value Whole Milk, 1 Gallon\",\"price\":3.48},"
                + "{\"title\":\"Horizon Organic Whole Milk, Half Gallon\",\"price\":5.97},"
                + "{\"title\":\"Fairlife Lactose Free Milk 52 oz\",\"price\":1004.78}]}", read(null));
    }

    @Test public void pageWithNoCardAnswersNone() throws Exception {
        // A lone price with no title beside it forms no card, so the answer is ok false with why
        // none.
        assertEquals("{\"ok\":false,\"why\":\"none\",\"items\":[]}",
                read("<html><body><p>Sign in to see deals</p><p>Free pickup today</p><p>$4.99</p></body></html>"));
    }
}
