/*
 * Hosts the chat page in a full-screen WebView and gives it a JavaScript bridge, SageAndroid, for
 * phone features: speech output and input, calls and texts, contacts, location, torch, clock,
 * media keys, calendar and opening apps. Most bridge methods, and every reply sent through js(),
 * are gated on trustedPage, which onPageStarted recomputes from each loading URL with isOurSite.
 * Bridge methods run on the WebView's own thread and post their work to the UI thread. Results go
 * back only by calling functions on window.sageNative. When a permission is missing, the request
 * is parked in a pending field, requestPermissions is called, and onRequestPermissionsResult
 * resumes or refuses it by request code.
 */
package com.pridenia.sage;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sage, the chat, in a native shell.
 *
 * The interface itself loads from the site into a WebView. What the web cannot do lives here
 * instead: speech synthesis, speech recognition, calls and texts, contacts, location, and
 * device controls such as the torch, alarms, media keys and the calendar.
 */
public class MainActivity extends Activity {

    /**
     * HOME already carries a query string, which is why onCreate can append "&talk=1" with an
     * ampersand.
     */
    private static final String HOME = "https://www.sage-app.example/sage?app=android";

    /**
     * Request codes for requestPermissions, each matched in onRequestPermissionsResult to the
     * pending field set before asking; ASK_PLACE serves the WebView's geolocation prompt,
     * ASK_LOCATE the bridge's locate().
     */
    private static final int ASK_CALL = 1, ASK_CONTACTS = 2, ASK_MIC = 3, ASK_PLACE = 4, ASK_LOCATE = 5, ASK_SMS = 6;
    /**
     * Package of the preferred speech engine; onCreate binds to it only when a TTS service
     * resolves inside that package.
     */
    private static final String GOOGLE_TTS = "com.google.android.tts";
    /**
     * Broadcast action for the SMS sent report; the same string builds both the PendingIntent and
     * the receiver's IntentFilter, so the two must stay identical.
     */
    private static final String SENT = "com.example.sage.SENT";
    /**
     * Request code for the voice popup; onActivityResult ignores results carrying any other code.
     */
    private static final int VOICE_POPUP = 10;

    private WebView web;
    private TextToSpeech tts;
    /**
     * Created lazily on the first recognizer-based listen, and set back to null after certain
     * errors so that the next listen builds a fresh one.
     */
    private SpeechRecognizer recognizer;
    /**
     * True while the voice popup is in front; onPause and onResume check it so that leaving for
     * the popup is not reported to the page as a pause.
     */
    private boolean popupOpen = false;
    /**
     * Wall-clock send times of recent texts, oldest first; sendTextNow trims and counts it, and it
     * is only touched on the UI thread.
     */
    private final ArrayDeque<Long> sentTimes = new ArrayDeque<>();

    /**
     * Held between the WebView's geolocation prompt and the ASK_PLACE permission result, then
     * invoked once and cleared.
     */
    private GeolocationPermissions.Callback placeCallback;
    private String placeOrigin;
    /**
     * Built on the first shopLook and reused; its callback forwards every result to the page.
     */
    private StoreReader stores;

    // Only our own site may ever reach the bridge. Built from parsed URIs rather than string
    // prefixes, so a host that merely starts with our domain can't pass, and http is out.
    // Subdomains pass too.
    static boolean isOurSite(Uri u) {
        // Null, any non-https scheme and host-less URIs fail before the host test; an http link to
        // the site or a data URI both return false.
        if (u == null || !"https".equals(u.getScheme()) || u.getHost() == null) return false;
        String h = u.getHost();
        // The domain exactly, or a host ending in a dot plus the domain; a longer name that merely
        // ends with the domain's letters and has no dot before them fails.
        return h.equals("sage-app.example") || h.endsWith(".sage-app.example");
    }

    // Bridge calls do nothing unless the page that last started loading is our own.
    private volatile boolean trustedPage = false;

    // What a granted permission was asked for.
    private String pendingCall = null;
    /**
     * Set when a listen or contacts request waits behind a permission prompt; the matching result
     * branch clears the flag before acting, so a repeated result does nothing.
     */
    private boolean pendingListen = false, pendingContinuous = false, pendingContacts = false;
    /**
     * The id that listen() already returned to the page, kept so the later start or refusal is
     * reported under that same id.
     */
    private int pendingListenId = 0;

    /**
     * Set by the TTS init listener; until then speak() answers spoke() at once instead of
     * queueing.
     */
    private boolean ttsReady = false;
    /**
     * Language for both speech output and recognition; volatile because setLanguage writes it on
     * the bridge thread while useBestVoice and speechIntent read it elsewhere.
     */
    private volatile Locale talkIn = Locale.getDefault();

    // Mic generation: each listen gets its own id, so a late ending of an earlier one can be
    // told apart from the current one.
    private final AtomicInteger listenIds = new AtomicInteger();
    /**
     * Id of the listen started most recently; popup results and recognizer callbacks report under
     * whatever value it holds when they arrive.
     */
    private volatile int activeListen = 0;

    @SuppressWarnings("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        web = new WebView(this);
        // Shows behind the WebView until the page draws.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF163427);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Edge-to-edge: pad the content clear of the system bars, the cutout and the keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) root.setOnApplyWindowInsetsListener((v, insets) -> {
            // System bars, display cutout and keyboard are merged into one inset, so the page is
            // never drawn under any of them and shrinks when the keyboard opens.
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Returning CONSUMED keeps the insets from reaching the WebView, so it is not padded a
            // second time.
            return WindowInsets.CONSUMED;
        });

        // Predictive back, where the OS makes us opt in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
                    // With no web history left, the task moves to the back instead of finishing,
                    // so the activity and its page stay alive.
                    if (web.canGoBack()) web.goBack(); else moveTaskToBack(true);
                });

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets audio on the page start without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setGeolocationEnabled(true);                // "where am I" answers from here
        // Appends a marker to the default user agent instead of replacing it, so the usual WebView
        // string is kept.
        s.setUserAgentString(s.getUserAgentString() + " SageApp/1");

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // Returning false lets the WebView load the site's own links itself.
                if (isOurSite(u)) return false;       // stay in the app
                openOutside(u);                       // anything else leaves the app
                return true;
            }
            // Until a page on the site starts loading again, bridge calls are ignored and js()
            // replies are dropped.
            @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
                // Trust follows the URL of the page now loading.
                trustedPage = isOurSite(Uri.parse(url));
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Web geolocation is granted only to our own site, and only once the app holds
            // the location permission.
            @Override public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback cb) {
                // Other origins are refused with retain false, so the refusal is not remembered
                // and the WebView asks again next time.
                if (!isOurSite(Uri.parse(origin))) { cb.invoke(origin, false, false); return; }
                if (has(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // retain false means the grant lasts only for this prompt and is not stored.
                    cb.invoke(origin, true, false);
                } else {
                    // Only one prompt is held; a second prompt arriving before the result replaces
                    // the first callback.
                    placeCallback = cb;
                    placeOrigin = origin;
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            ASK_PLACE);
                }
            }
        });
        // The page reaches the Bridge methods as window.SageAndroid; the WebView calls them on a
        // background thread, which is why most of them post to runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "SageAndroid");

        // Speech. The engine may be missing, in which case the page keeps its silent fallback.
        TextToSpeech.OnInitListener init = status -> {
            // The listener can run after the constructor returns, which is why tts is already
            // assigned when it is used here.
            ttsReady = (status == TextToSpeech.SUCCESS);
            // The default locale is set first, so the engine still has a language if useBestVoice
            // finds no voice or throws.
            if (ttsReady) { tts.setLanguage(Locale.getDefault()); useBestVoice(); }
        };
        // Bind to Google's engine by name whenever it is installed; otherwise use the default.
        Intent probe = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE).setPackage(GOOGLE_TTS);
        // Checks whether the package named by GOOGLE_TTS exports a TTS service; null means it is
        // not installed or offers none.
        boolean google = getPackageManager().resolveService(probe, 0) != null;
        tts = google ? new TextToSpeech(this, init, GOOGLE_TTS) : new TextToSpeech(this, init);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            // Both completion and error tell the page the utterance is over; these callbacks
            // arrive off the UI thread, and js() posts to it.
            @Override public void onDone(String id) { js("spoke()"); }
            @Override public void onError(String id) { js("spoke()"); }
        });

        // A launch from the assistant gesture opens the page ready to talk.
        boolean assisted = getIntent() != null
                && Intent.ACTION_ASSIST.equals(getIntent().getAction());
        // An assistant launch adds the talk flag to the first load only; later assistant intents
        // go through onNewIntent.
        web.loadUrl(assisted ? HOME + "&talk=1" : HOME);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the activity is already running, the page gets assist() instead of being reloaded,
        // so the open conversation is kept.
        if (Intent.ACTION_ASSIST.equals(intent.getAction())) js("assist()");
    }

    private boolean has(String p) {
        return checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }

    /** True only when the app's own manifest asks for this permission. */
    private boolean declared(String permission) {
        // Reads the permissions this app's manifest requests; any lookup failure counts as not
        // declared.
        try {
            String[] p = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (p != null) for (String x : p) if (permission.equals(x)) return true;
        } catch (Exception e) {}
        return false;
    }

    private void openOutside(Uri uri) {
        // ACTION_VIEW lets the system choose an app for the link; with no handler the tap simply
        // does nothing.
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (ActivityNotFoundException e) { /* no handler — stay quiet */ }
    }

    /** Run JavaScript when, and only when, our own page is what is on screen. */
    private void js(String call) {
        runOnUiThread(() -> {
            // Trust is checked when the posted call runs, not when it was queued, so a reply
            // produced after the user left the site is dropped; the window.sageNative test keeps a
            // page without that object from throwing.
            if (trustedPage)
                web.evaluateJavascript("window.sageNative && window.sageNative." + call, null);
        });
    }

    /** A value safe to splice into the string handed to js(), as a JSON string literal, so
     *  text such as a transcript cannot close the string and run code. */
    private static String q(String s) {
        // null turns into the literal for an empty string, so heard() always receives a string.
        return JSONObject.quote(s == null ? "" : s);
    }

    private void useBestVoice() {
        // Runs when the engine starts and again before every speak(), so a language set with
        // setLanguage applies to the next utterance; any engine error leaves the previous voice in
        // place.
        try {
            Set<Voice> voices = tts.getVoices();
            if (voices == null) return;
            Locale want = talkIn;
            // Setting the language first gives the engine something to use when no voice below
            // matches.
            tts.setLanguage(want);

            // Network voices are skipped when there is no network to reach them.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only checks that some network is active, not that it works.
            boolean online = cm != null && cm.getActiveNetwork() != null;

            Voice best = null;
            int bestScore = Integer.MIN_VALUE;
            for (Voice v : voices) {
                Locale vl = v.getLocale();
                // The language must match; the country only adds to the score, so es-MX can fall
                // back to another Spanish voice.
                if (vl == null || !vl.getLanguage().equals(want.getLanguage())) continue;
                boolean needsNet = v.isNetworkConnectionRequired();
                if (needsNet && !online) continue;
                // Local voices whose features include notInstalled are skipped.
                if (!needsNet && v.getFeatures() != null && v.getFeatures().contains("notInstalled")) continue;

                String name = v.getName().toLowerCase(Locale.ROOT);
                int s = 0;
                // Quality is multiplied by ten, so it outweighs the bonuses: quality 400 local
                // with matching country and latency 300 scores 4000+50-300=3750, beating quality
                // 300 network with a matching name, 3000+50+300+200-300=3250.
                s += v.getQuality() * 10;
                s += vl.getCountry().equals(want.getCountry()) ? 50 : 0;
                s += needsNet ? 300 : 0;     // network voices are preferred
                s += (name.contains("network") || name.contains("neural") || name.contains("wavenet"))
                        ? 200 : 0;
                s -= v.getLatency();         // prefer one that starts quickly
                // Strict greater-than keeps whichever voice the set yields first among equal
                // scores.
                if (s > bestScore) { bestScore = s; best = v; }
            }
            if (best != null) tts.setVoice(best);
            // Rate and pitch go back to normal on every call.
            tts.setSpeechRate(1.0f);
            tts.setPitch(1.0f);
        } catch (Exception ignored) {}
    }

    /** Sends the text and reports the outcome to the page once the sent report for its last
     *  part arrives. */
    private void sendTextNow(String number, String body) {
        // Entries older than 3,600,000 ms, one hour, are dropped from the front before counting.
        long now = System.currentTimeMillis();
        while (!sentTimes.isEmpty() && now - sentTimes.peekFirst() > 3_600_000L) sentTimes.pollFirst();
        // With 15 sends in the window, the next is refused until the oldest ages out; if the first
        // of 15 went 59 minutes ago, the next send must wait about a minute.
        if (sentTimes.size() >= 15) { js("texted(false,'limit')"); return; }   // at most 15 texts an hour
        // One receiver per send, removed after its first report, or in the catch when the send fails.
        BroadcastReceiver onSent = new BroadcastReceiver() {
            private boolean told = false;
            @Override public void onReceive(Context c, Intent i) {
                // told stops a second delivery from reaching the page before the unregister
                // takes effect.
                if (told) return; told = true;
                // A RESULT_OK sent report is passed as true; any other result code as false.
                js("texted(" + (getResultCode() == Activity.RESULT_OK) + ",'')");
                try { unregisterReceiver(this); } catch (Exception ignored) {}
            }
        };
        try {
            IntentFilter f = new IntentFilter(SENT);
            // Android 13 and later require an export flag here; RECEIVER_NOT_EXPORTED limits the
            // receiver to this app's own broadcasts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(onSent, f, RECEIVER_NOT_EXPORTED);
            else registerReceiver(onSent, f);
            // The request code is the low 24 bits of the send time, a non-negative int that
            // differs between sends, so a FLAG_ONE_SHOT intent from an earlier send is not reused;
            // the explicit package keeps the broadcast inside this app.
            PendingIntent sent = PendingIntent.getBroadcast(this,
                    (int) (now & 0xFFFFFFL), new Intent(SENT).setPackage(getPackageName()),
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            // Android 12 and later get the SmsManager as a system service; older versions use the
            // default instance.
            SmsManager sm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? getSystemService(SmsManager.class) : SmsManager.getDefault();
            // divideMessage splits a long body into the parts the network carries; a short body
            // yields one part.
            ArrayList<String> parts = sm.divideMessage(body);
            ArrayList<PendingIntent> reports = new ArrayList<>();
            for (int i = 0; i < parts.size(); i++)
                reports.add(i == parts.size() - 1 ? sent : null);   // the LAST part decides
            // No delivery reports are requested; the page hears only the sent outcome.
            sm.sendMultipartTextMessage(number, null, parts, reports, null);
            // Counted toward the hourly limit only after the hand-off returned without throwing.
            sentTimes.addLast(now);
        } catch (Exception e) {
            // Any exception during setup or sending is reported to the page as 'failed'.
            try { unregisterReceiver(onSent); } catch (Exception ignored) {}
            js("texted(false,'failed')");
        }
    }

    /** Call when the permission is held, otherwise open the dialer with the number. */
    private void placeCall(String number) {
        // Uri.encode escapes characters such as # and spaces so that they stay part of the number.
        Uri uri = Uri.parse("tel:" + Uri.encode(number));
        if (has(Manifest.permission.CALL_PHONE)) {
            // A direct call that throws falls through to the dialer below instead of returning.
            try { startActivity(new Intent(Intent.ACTION_CALL, uri)); return; }
            catch (Exception ignored) {}
        }
        // The dialer needs no permission, so a refused CALL_PHONE still ends with the number on
        // screen.
        try { startActivity(new Intent(Intent.ACTION_DIAL, uri)); } catch (Exception ignored) {}
    }

    /** Starts the intent on the UI thread, ignoring any failure. */
    private boolean startQuietly(Intent intent) {
        // Bridge methods run off the UI thread, so the start is posted; the true returned only
        // means it was queued.
        runOnUiThread(() -> {
            try { startActivity(intent); } catch (Exception ignored) {}
        });
        return true;
    }

    /** Launch a phone category that names no package. The system resolves it to whatever app
     *  fills that role. */
    private static Intent category(String category) {
        // A selector intent that asks for the main activity of whichever app is registered for the
        // category.
        return Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, category);
    }

    /** What a spoken app/setting name should open, or null. Common names map to system actions
     *  or app categories; anything else is matched against the labels of launcher apps. */
    private Intent appIntent(String raw) {
        // Removes one leading "the " or "my " and one trailing " app": "the camera app" becomes
        // "camera", and "my maps" becomes "maps".
        String q = raw.replaceAll("^(the|my) ", "").replaceAll(" app$", "");
        switch (q) {
            case "calendar": return category(Intent.CATEGORY_APP_CALENDAR);
            case "maps": return category(Intent.CATEGORY_APP_MAPS);
            case "mail": case "email": return category(Intent.CATEGORY_APP_EMAIL);
            case "music": return category(Intent.CATEGORY_APP_MUSIC);
            case "browser": case "internet": return category(Intent.CATEGORY_APP_BROWSER);
            case "photos": case "pictures": case "gallery": return category(Intent.CATEGORY_APP_GALLERY);
            case "contacts": return category(Intent.CATEGORY_APP_CONTACTS);
            case "messages": case "messaging": case "texts": case "text messages":
                return category(Intent.CATEGORY_APP_MESSAGING);
            case "calculator": return category(Intent.CATEGORY_APP_CALCULATOR);
            // Opens the clock on its list of alarms.
            case "clock": case "alarm": case "alarms": return new Intent(AlarmClock.ACTION_SHOW_ALARMS);
            // Opens the camera in still-photo mode.
            case "camera": return new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            case "settings": return new Intent(Settings.ACTION_SETTINGS);
            // ACTION_DIAL with no data opens the dialer empty.
            case "phone": case "dialer": return new Intent(Intent.ACTION_DIAL);
        }
        // Otherwise, any installed launcher app can be opened by name.
        PackageManager pm = getPackageManager();
        // Matches every activity that appears in the launcher.
        Intent ask = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Tier 0 means no match, so best stays null when no label matches at all.
        String best = null; int bestTier = 0;
        for (ResolveInfo r : pm.queryIntentActivities(ask, 0)) {
            String label = String.valueOf(r.loadLabel(pm)).toLowerCase(Locale.ROOT).trim();
            // Tiers: 4 exact label, 3 label starts with the query, 2 label contains it, 1 within
            // one edit; for "weath" the label "weather" is tier 3, and for an empty query every
            // label starts with it.
            int tier = label.equals(q) ? 4 : label.startsWith(q) ? 3
                    : label.contains(q) ? 2 : near(label, q) ? 1 : 0;
            // Only a strictly better tier replaces the choice, so among equal tiers the first app
            // the query returns wins.
            if (tier > bestTier) { bestTier = tier; best = r.activityInfo.packageName; }
        }
        // getLaunchIntentForPackage may itself return null, and openApp treats that like no match.
        return best == null ? null : pm.getLaunchIntentForPackage(best);
    }

    /** Within one edit of each other, so a slightly-off transcript still opens the app. Names
        shorter than four characters are excluded. */
    private static boolean near(String a, String b) {
        // Lengths more than one apart cannot be one edit apart; b, the spoken name in appIntent,
        // must have at least four characters.
        if (Math.abs(a.length() - b.length()) > 1 || b.length() < 4) return false;
        // i walks a, j walks b, and diff counts the edits used so far.
        int i = 0, j = 0, diff = 0;
        while (i < a.length() && j < b.length()) {
            if (a.charAt(i) != b.charAt(j)) {
                if (++diff > 1) return false;
                // a is longer: a[i] is taken as an extra letter, so only i advances.
                if (a.length() > b.length()) { i++; continue; }
                // Equal lengths mean a substitution, with i advancing here and j below; when a is
                // shorter only j advances, skipping b's extra letter.
                if (a.length() >= b.length()) i++;
            } else i++;
            j++;
        }
        // Leftover tail letters count as edits; for a "wether", b "weather", the t/a mismatch uses
        // the one edit and moves only j, the rest match, and 1+0+0=1 gives true.
        return diff + (a.length() - i) + (b.length() - j) <= 1;
    }

    /**
     * Set while locate() waits for the location permission; the ASK_LOCATE result clears it.
     */
    private boolean pendingLocate = false;

    /** The best fix we can get quickly. A known fix is used if recent (within half an hour);
     *  otherwise one fresh fix is asked from the network or GPS provider, with the best we had
     *  as the fallback. */
    private void findLocation() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location best = null;
        try {
            // Only enabled providers are read; the newest fix among them wins, whatever its
            // accuracy.
            for (String p : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (SecurityException ignored) {}
        // 30 × 60,000 = 1,800,000 ms: a fix 10 minutes old is sent at once, while one 45 minutes
        // old becomes only the fallback.
        if (best != null && System.currentTimeMillis() - best.getTime() < 30L * 60_000L) {
            sendLocation(best); return;
        }
        // Network is preferred over GPS when both are enabled.
        String provider = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER
                : lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : null;
        // With neither enabled, the stale fix or null is all there is to send.
        if (provider == null) { sendLocation(best); return; }
        // Copied to a final local so that the callbacks below can capture it.
        final Location fallback = best;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11 and later: one fix delivered on the main thread; a null fix means
                // none was found, and the fallback goes out.
                lm.getCurrentLocation(provider, null, getMainExecutor(),
                        fix -> sendLocation(fix != null ? fix : fallback));
            } else {
                // Older versions: a one-off update on the main looper; if the provider is disabled
                // while waiting, the fallback goes out.
                lm.requestSingleUpdate(provider, new LocationListener() {
                    @Override public void onLocationChanged(Location l) { sendLocation(l); }
                    @Override public void onProviderDisabled(String p) { sendLocation(fallback); }
                    @Override public void onProviderEnabled(String p) {}
                    @Override public void onStatusChanged(String p, int s, Bundle e) {}
                }, getMainLooper());
            }
        } catch (SecurityException e) { sendLocation(fallback); }
    }

    private void sendLocation(Location l) {
        // The page gets located(null) when there is no fix at all, otherwise decimal latitude and
        // longitude such as located(51.5,-0.12).
        if (l == null) js("located(null)");
        else js("located(" + l.getLatitude() + "," + l.getLongitude() + ")");
    }

    /** Gather contact names + phone numbers for name→number matching in the page. Read on a
        background thread; one number per name is kept, and the page matches. */
    private void sendContacts() {
        // Runs on a new thread so the provider query does not block the UI thread; js() posts the
        // reply back.
        new Thread(() -> {
            JSONArray arr = new JSONArray();
            Set<String> seen = new HashSet<>();
            String[] cols = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                         ContactsContract.CommonDataKinds.Phone.NUMBER};
            try (Cursor c = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, cols, null, null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
                // Rows arrive sorted by display name; a null cursor ends the loop and sends an
                // empty list.
                while (c != null && c.moveToNext()) {
                    String name = c.getString(0), num = c.getString(1);
                    // Rows missing a name or a number are skipped.
                    if (name == null || num == null) continue;
                    // Names are compared ignoring case: "Ana" and "ANA" count as one, and only the
                    // first row's number is kept.
                    if (!seen.add(name.toLowerCase(Locale.ROOT))) continue;
                    JSONObject o = new JSONObject();
                    o.put("name", name); o.put("tel", num); arr.put(o);
                }
            } catch (Exception e) { js("contacts(null)"); return; }
            // JSONArray.toString gives a valid JavaScript array literal, so it is spliced in
            // without quoting.
            js("contacts(" + arr.toString() + ")");
        }).start();
    }

    /** Report that listening has come to an end. */
    private void end(int id, String code) { js("listenEnd(" + id + "," + code + ")"); }

    private Intent speechIntent() {
        // Free-form model, in talkIn's language, with one result, since only the first entry is
        // ever read.
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, talkIn.toLanguageTag());
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        return i;
    }

    /** Ask for Google's recognition service BY NAME when it is installed, else the system
     *  default. */
    private SpeechRecognizer makeRecognizer() {
        ComponentName google = ComponentName.unflattenFromString(
                "com.google.android.googlequicksearchbox/com.google.android.voicesearch.serviceapi.GoogleRecognitionService");
        try {
            // Throws when the named component is not installed, which sends the catch to the
            // default service.
            getPackageManager().getServiceInfo(google, 0);
            return SpeechRecognizer.createSpeechRecognizer(this, google);
        } catch (Exception e) { return SpeechRecognizer.createSpeechRecognizer(this); }
    }

    private void startListening(int id, boolean continuous) {
        // Set before either path, so results from the popup or the recognizer report under this
        // id.
        activeListen = id;
        // A session still running is cancelled, so its end or a busy error can't reach this id.
        if (recognizer != null) recognizer.cancel();

        // A single question uses the system voice popup; continuous mode, or a phone without
        // the popup, uses the recognizer.
        if (!continuous) {
            Intent i = speechIntent();
            i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Ask Sage…");
            // popupOpen is raised before the start because bringing the popup up pauses this
            // activity right away.
            try { popupOpen = true; startActivityForResult(i, VOICE_POPUP); return; }
            catch (ActivityNotFoundException e) { popupOpen = false; }   // no popup: try the recognizer
        }

        // Codes reach end() already written as JavaScript literals: quoted names such as
        // 'unavailable', or bare numbers such as 0 for success and the recognizer's error codes.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) { end(id, "'unavailable'"); return; }
        // One recognizer and one listener serve every later listen until an error drops them.
        if (recognizer == null) {
            recognizer = makeRecognizer();
            recognizer.setRecognitionListener(new RecognitionListener() {
                public void onReadyForSpeech(Bundle b) {}
                public void onBeginningOfSpeech() {}
                public void onRmsChanged(float v) {}
                public void onBufferReceived(byte[] b) {}
                public void onEndOfSpeech() {}
                public void onEvent(int t, Bundle b) {}

                @Override public void onPartialResults(Bundle b) { send(b, false); }
                // The final transcript goes out before listenEnd with 0, so the page already has
                // it when the end arrives.
                @Override public void onResults(Bundle b) { send(b, true); end(activeListen, "0"); }

                @Override public void onError(int e) {
                    // After these errors the recognizer is dropped and made anew on the next listen.
                    if (e == SpeechRecognizer.ERROR_SERVER_DISCONNECTED
                            || e == SpeechRecognizer.ERROR_CLIENT
                            || e == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                        // With recognizer null, the next startListening builds a fresh one.
                        try { recognizer.destroy(); } catch (Exception ignored) {}
                        recognizer = null;
                    }
                    // Other errors keep the recognizer and report their numeric code.
                    end(activeListen, String.valueOf(e));
                }

                private void send(Bundle b, boolean done) {
                    ArrayList<String> r = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // A missing or empty result list sends nothing.
                    if (r == null || r.isEmpty()) return;
                    // done separates a partial guess (false) from the final transcript (true); the
                    // text goes through q().
                    js("heard(" + activeListen + "," + q(r.get(0)) + "," + done + ")");
                }
            });
        }
        Intent i = speechIntent();
        // Partial results stream heard(...,false) while the user is speaking.
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        // Continuous mode asks the recognizer to end after 1.5 seconds of silence.
        if (continuous) i.putExtra(
                RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1500L);
        // If the recognizer throws on start, listenEnd gets 'failed' under the id just assigned.
        try { recognizer.startListening(i); }
        catch (Exception e) { end(id, "'failed'"); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != VOICE_POPUP) return;
        // Cleared here, before onResume runs, so coming back from the popup counts as an ordinary
        // resume.
        popupOpen = false;
        ArrayList<String> results = (data == null) ? null
                : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // A cancelled popup and an empty result list both report 'cancel'.
        if (res == RESULT_OK && results != null && !results.isEmpty()) {
            // The popup's single answer is sent as final.
            js("heard(" + activeListen + "," + q(results.get(0)) + ",true)");
            end(activeListen, "0");
        } else {
            end(activeListen, "'cancel'");
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] p, int[] result) {
        // Each request asks for one permission, so only the first result matters; an empty result
        // array counts as refused.
        boolean granted = result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED;
        // The call goes ahead even when refused, because placeCall falls back to the dialer.
        if (code == ASK_CALL) {
            if (pendingCall != null) { placeCall(pendingCall); pendingCall = null; }
        }
        if (code == ASK_SMS) {
            // The parked text is copied and cleared before sending, so a second result for the
            // same code finds nothing to do.
            if (pendingSmsTo != null) {
                String to = pendingSmsTo, text = pendingSmsBody;
                pendingSmsTo = null; pendingSmsBody = null;
                if (granted) sendTextNow(to, text);
                else js("texted(false,'denied')");
            }
        }
        if (code == ASK_CONTACTS) {
            if (pendingContacts) {
                pendingContacts = false;
                if (granted) sendContacts(); else js("contacts(null)");
            }
        }
        // pendingListenId keeps the id listen() already returned, so the start or 'not-allowed'
        // reaches the page under it.
        if (code == ASK_MIC && pendingListen) {
            pendingListen = false;
            int id = pendingListenId;
            if (granted) startListening(id, pendingContinuous);
            else end(id, "'not-allowed'");
        }
        if (code == ASK_LOCATE && pendingLocate) {
            pendingLocate = false;
            if (granted) findLocation(); else js("located(null)");
        }
        // Gives the web geolocation prompt its answer, not remembered, then drops the callback.
        if (code == ASK_PLACE && placeCallback != null) {
            placeCallback.invoke(placeOrigin, granted, false);
            placeCallback = null;
        }
    }

    /**
     * Number and body of a text waiting on SEND_SMS; filled by sendText and emptied by the ASK_SMS
     * result.
     */
    private String pendingSmsTo, pendingSmsBody;

    // ---------------------------------------------------------------------- lifecycle

    @Override public void onBackPressed() {
        // Web history first, then the default behaviour, which finishes the activity.
        if (web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    @Override protected void onPause() {
        super.onPause();
        // The voice popup briefly backgrounds us; don't kill a dictation it just opened.
        if (popupOpen) return;
        if (recognizer != null) recognizer.cancel();   // never listen off-screen; the page knows we left
        // Tells the page that the app went to the background.
        js("paused()");
    }

    @Override protected void onResume() {
        super.onResume();
        // Skipped while the popup flag is still raised.
        if (!popupOpen) js("resumed()");
    }

    @Override protected void onDestroy() {
        // Recognizer, speech engine and WebView are all released here, before the activity itself
        // is torn down.
        if (recognizer != null) recognizer.destroy();
        if (tts != null) tts.shutdown();
        if (stores != null) stores.free();
        web.destroy();
        super.onDestroy();
    }

    // ---------------------------------------------------------------------- the bridge itself

    private class Bridge {

        /**
         * The bridge's version, "1", answered to any page.
         */
        @JavascriptInterface public String version() { return "1"; }

        @JavascriptInterface public void shopLook(String query, String store, String tag) {
            // Ignored unless the page is trusted, the query and tag are present, and
            // StoreReader.known accepts the store.
            if (!trustedPage || query == null || tag == null || !StoreReader.known(store)) return;
            runOnUiThread(() -> {
                // The result is spliced in as it is, so it must already be a JavaScript literal; a
                // null result becomes null.
                if (stores == null) stores = new StoreReader(MainActivity.this,
                        (key, label, result) -> js("shop(" + q(key) + "," + q(label) + ","
                                + (result == null ? "null" : result) + ")"));
                stores.look(tag, store, query);
            });
        }

        @JavascriptInterface public boolean appLookReady() {
            // False for an untrusted page, whatever AppLook reports.
            return trustedPage && AppLook.ready();
        }

        @JavascriptInterface public boolean appLookHas(String app) {
            // Evaluated left to right, so AppLook.has is never reached on an untrusted page or
            // when AppLook.available is false.
            return trustedPage && AppLook.available() && AppLook.has(MainActivity.this, app);
        }

        @JavascriptInterface public void appLookSetup() {
            if (trustedPage && AppLook.available())
                runOnUiThread(() -> AppLook.setup(MainActivity.this));
        }

        @JavascriptInterface public void appLook(String query, String app, String tag) {
            if (!trustedPage || query == null || tag == null || app == null) return;
            // Unlike shopLook, this result goes through q(), so the page receives it as a string.
            runOnUiThread(() -> AppLook.look(MainActivity.this, tag, app, query,
                    (key, label, result) -> js("shop(" + q(key) + "," + q(label) + ","
                            + (result == null ? "null" : q(result)) + ")")));
        }

        @JavascriptInterface public void call(String number) {
            if (!trustedPage || number == null) return;
            runOnUiThread(() -> {
                // Without CALL_PHONE the number waits in pendingCall while the permission is
                // asked; the ASK_CALL result then calls or dials it.
                if (has(Manifest.permission.CALL_PHONE)) placeCall(number);
                else {
                    pendingCall = number;
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, ASK_CALL);
                }
            });
        }

        // Sends a real text. Refuses when the app's manifest does not declare SEND_SMS.
        // Answers synchronously whether the request was taken; the send and any permission
        // request run on the UI thread.
        @JavascriptInterface public boolean sendText(String to, String body) {
            // The body needs visible text and at most 600 characters; anything else returns false
            // with no report.
            if (!trustedPage || to == null || body == null || body.trim().isEmpty()
                    || body.length() > 600) return false;
            // Keeps only digits and plus signs: "(555) 123-4567" becomes "5551234567".
            String number = to.replaceAll("[^0-9+]", "");
            // At least ten digits, and a plus sign only at the front: "+15551234567" passes, while
            // "555+1234567" and "12345" fail.
            if (number.replace("+", "").length() < 10 || number.indexOf('+', 1) > 0) return false;
            // Returns true even though nothing is sent, because the page does receive a texted
            // report.
            if (!declared(Manifest.permission.SEND_SMS)) {
                js("texted(false,'messages')");
                return true;
            }
            runOnUiThread(() -> {
                // Only one text can wait for the permission; a second sendText before the result
                // overwrites the first.
                if (has(Manifest.permission.SEND_SMS))
                    sendTextNow(number, body);
                else {
                    pendingSmsTo = number; pendingSmsBody = body;
                    requestPermissions(new String[]{Manifest.permission.SEND_SMS}, ASK_SMS);
                }
            });
            return true;
        }

        @JavascriptInterface public void sms(String to, String body) {
            if (!trustedPage || to == null) return;
            runOnUiThread(() -> {
                // The recipient goes into an encoded smsto URI, and a non-empty body prefills the
                // message; the messaging app opens with both and sends nothing by itself.
                Intent m = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(to)));
                if (body != null && !body.isEmpty()) m.putExtra("sms_body", body);
                try { startActivity(m); } catch (Exception ignored) {}
            });
        }

        @JavascriptInterface public boolean hasContacts() {
            // Reports only whether READ_CONTACTS is held.
            return has(Manifest.permission.READ_CONTACTS);
        }

        // Opens a launcher app, a built-in settings screen, or a category like web or email — the
        // phone works out which app fills that role. A request for something this phone doesn't
        // have quietly goes nowhere rather than erroring.
        @JavascriptInterface public boolean openApp(String name) {
            if (!trustedPage || name == null) return false;
            // appIntent relies on receiving the name lower-cased and trimmed.
            Intent i = appIntent(name.toLowerCase(Locale.ROOT).trim());
            if (i == null) return false;
            // NEW_TASK starts the target in a task of its own.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // true means an intent was found and posted, not that the app opened.
            runOnUiThread(() -> { try { startActivity(i); } catch (Exception ignored) {} });
            return true;
        }

        // Torch on the first camera that actually HAS a flash.
        @JavascriptInterface public boolean torch(boolean on) {
            if (!trustedPage) return false;
            try {
                CameraManager cm = (CameraManager) getSystemService(CAMERA_SERVICE);
                // Stops at the first camera whose characteristics report a flash; a null value
                // counts as no flash.
                for (String id : cm.getCameraIdList()) {
                    Boolean flash = cm.getCameraCharacteristics(id)
                            .get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if (Boolean.TRUE.equals(flash)) { cm.setTorchMode(id, on); return true; }
                }
            } catch (Exception ignored) {}
            // No flash, or any camera error, gives false.
            return false;
        }

        // Hand the timer/alarm to the clock app.
        @JavascriptInterface public boolean setTimer(int seconds, String label) {
            if (!trustedPage) return false;
            // EXTRA_SKIP_UI asks the clock app to set the timer without showing its screen; a
            // missing label becomes "Sage".
            return startQuietly(new Intent(AlarmClock.ACTION_SET_TIMER)
                    .putExtra(AlarmClock.EXTRA_LENGTH, seconds)
                    .putExtra(AlarmClock.EXTRA_MESSAGE, label == null ? "Sage" : label)
                    .putExtra(AlarmClock.EXTRA_SKIP_UI, true));
        }

        @JavascriptInterface public boolean setAlarm(int hour, int minute, String label) {
            if (!trustedPage) return false;
            // Same pattern as setTimer, with hour and minute passed on as given.
            return startQuietly(new Intent(AlarmClock.ACTION_SET_ALARM)
                    .putExtra(AlarmClock.EXTRA_HOUR, hour).putExtra(AlarmClock.EXTRA_MINUTES, minute)
                    .putExtra(AlarmClock.EXTRA_MESSAGE, label == null ? "Sage" : label)
                    .putExtra(AlarmClock.EXTRA_SKIP_UI, true));
        }

        // Opens the clock app showing alarms, or timers for anything else.
        @JavascriptInterface public void showClock(String which) {
            if (!trustedPage) return;
            // Any value other than "alarms", null included, shows timers.
            startQuietly(new Intent("alarms".equals(which) ? AlarmClock.ACTION_SHOW_ALARMS
                                                        : AlarmClock.ACTION_SHOW_TIMERS));
        }

        // Step the music stream volume, or send the play/pause/skip key to whatever app holds
        // the audio. Only the listed commands are accepted.
        @JavascriptInterface public boolean media(String command) {
            if (!trustedPage || command == null) return false;
            try {
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                // -99 marks a command that is not a volume step, so the key table below is tried
                // next.
                int volDir = "volume up".equals(command) ? AudioManager.ADJUST_RAISE
                           : "volume down".equals(command) ? AudioManager.ADJUST_LOWER
                           : "mute".equals(command) ? AudioManager.ADJUST_MUTE : -99;
                // FLAG_SHOW_UI shows the system volume bar.
                if (volDir != -99) { am.adjustStreamVolume(AudioManager.STREAM_MUSIC, volDir, AudioManager.FLAG_SHOW_UI); return true; }
                int key = "next".equals(command) ? KeyEvent.KEYCODE_MEDIA_NEXT
                        : "previous".equals(command) ? KeyEvent.KEYCODE_MEDIA_PREVIOUS
                        : "pause".equals(command) ? KeyEvent.KEYCODE_MEDIA_PAUSE
                        : "resume".equals(command) ? KeyEvent.KEYCODE_MEDIA_PLAY : KeyEvent.KEYCODE_UNKNOWN;
                // KEYCODE_UNKNOWN marks a command not in the list, reported as false.
                if (key == KeyEvent.KEYCODE_UNKNOWN) return false;
                // A down event followed by an up event forms one complete key press.
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
                return true;
            } catch (Exception e) { return false; }
        }

        @JavascriptInterface public boolean calendarAdd(String title, double atMillis) {
            // JavaScript numbers arrive as double; the cast to long drops any fraction.
            if (!trustedPage || title == null) return false;
            // The event lasts one hour, 3,600,000 ms: a start at 1,000 ms ends at 3,601,000 ms.
            return startQuietly(new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE, title)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, (long) atMillis)
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (long) atMillis + 3_600_000L));
        }

        @JavascriptInterface public boolean calendarShow(double atMillis) {
            if (!trustedPage) return false;
            // Opens the calendar at the given moment, in epoch milliseconds, through the
            // provider's time URI.
            return startQuietly(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("content://com.android.calendar/time/" + (long) atMillis)));
        }

        @JavascriptInterface public void locate() {
            // "Where am I": the page asks, we answer once with the best fix we have — a known one
            // if recent, else a fresh one.
            if (!trustedPage) return;
            // The check and the request run on the UI thread; the ASK_LOCATE result later calls
            // findLocation or answers located(null).
            runOnUiThread(() -> {
                if (has(Manifest.permission.ACCESS_COARSE_LOCATION)) findLocation();
                else { pendingLocate = true;
                       requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ASK_LOCATE); }
            });
        }

        @JavascriptInterface public void contacts() {
            // Texting someone by name needs name→number. We build the list here and the page
            // matches spoken names against it.
            if (!trustedPage) return;
            runOnUiThread(() -> {
                // Same parking pattern as locate(): pendingContacts is set, and the ASK_CONTACTS
                // result finishes the job.
                if (has(Manifest.permission.READ_CONTACTS)) sendContacts();
                else { pendingContacts = true;
                       requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, ASK_CONTACTS); }
            });
        }

        @JavascriptInterface public int listen(boolean continuous) {
            // Returns the new listen id at once; the microphone permission is asked first when
            // it is not yet held.
            if (!trustedPage) return 0;
            // Ids start at 1, so the 0 returned to an untrusted page never matches a real listen.
            final int id = listenIds.incrementAndGet();
            runOnUiThread(() -> {
                if (has(Manifest.permission.RECORD_AUDIO)) startListening(id, continuous);
                else {
                    pendingListen = true; pendingContinuous = continuous; pendingListenId = id;
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, ASK_MIC);
                }
            });
            return id;
        }

        @JavascriptInterface public void stopListening() {
            // Cancels only the recognizer; a voice popup already on screen stays open.
            runOnUiThread(() -> { if (recognizer != null) recognizer.cancel(); });
        }

        @JavascriptInterface public void speak(String text) {
            if (!trustedPage) return;
            // With no engine yet, spoke() goes out at once so the page does not wait for speech
            // that never starts.
            if (!ttsReady) { js("spoke()"); return; }
            // Picks the voice again each time, following changes to the language and to the
            // network.
            useBestVoice();
            // QUEUE_FLUSH cuts off anything still being spoken; every utterance shares the id
            // "sage", and its end triggers spoke().
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "sage");
        }

        /** Sets the language for speaking and listening. Only English and Spanish tags are
         *  accepted. */
        @JavascriptInterface public void setLanguage(String lang) {
            // Accepts for example "en", "es-MX" or "en-GB"; "fr", "en-" and "en-x" are refused,
            // leaving talkIn unchanged.
            if (trustedPage && lang != null && lang.matches("(en|es)(-[A-Za-z0-9]{2,8})?"))
                talkIn = Locale.forLanguageTag(lang);
        }

        @JavascriptInterface public void stopSpeaking() {
            // tts is assigned in onCreate, so the null check only matters if the bridge is called
            // before that.
            if (tts != null) tts.stop();
        }
    }
}
