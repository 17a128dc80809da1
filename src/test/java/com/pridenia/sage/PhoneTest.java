/*
 * Checks the bridge's phone features: calls, texts, contacts and location. Each is gated by a
 * runtime permission that answerPermission grants or refuses through the activity's result path.
 * Results reach the page as calls such as texted, contacts and located. They are read with
 * replies, or with awaitReplies for the contacts answer, which comes from another thread. The SMS
 * shadow splits texts and the contacts provider answers a fixed list, so sends and lookups can be
 * checked without a phone.
 */
package com.pridenia.sage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSmsManager;

@Config(shadows = PhoneTest.SplittingSmsManager.class)
public class PhoneTest extends PageTest {

    /** The phone's SMS service, which Robolectric leaves out: splits a text into 160-character parts. */
    @Implements(SmsManager.class)
    public static class SplittingSmsManager extends ShadowSmsManager {
        /**
         * Cuts the text into consecutive 160-character slices with a shorter last slice; 291
         * characters give parts of 160 and 131, and empty text gives no parts.
         */
        @Implementation protected ArrayList<String> divideMessage(String text) {
            ArrayList<String> parts = new ArrayList<>();
            for (int i = 0; i < text.length(); i += 160) parts.add(text.substring(i, Math.min(text.length(), i + 160)));
            return parts;
        }
    }

    /** The phone's contacts, as the contacts provider answers a phone-number query. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            // Values fill the columns in the order the query asked for them, so the app's
            // projection must list the name column first and the number second.
            MatrixCursor c = new MatrixCursor(cols);
            // The rows include the cases the app must filter out: "ANA" repeats a name in other
            // letter case, and Ben has no number.
            c.addRow(new Object[]{"Ana", "555-0101"});
            c.addRow(new Object[]{"ANA", "555-0102"});
            c.addRow(new Object[]{"Ben", null});
            c.addRow(new Object[]{"Cy", "555-0103"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private SmsManager sms() { return activity.getSystemService(SmsManager.class); }

    @Test public void callAsksForCallPhoneThenCallsOrDialsWhenRefused() throws Exception {
        // The space and the hash are percent-encoded in the tel URI, and granting the prompt
        // places the call directly.
        call("call", "555 0101#");
        answerPermission(true);
        Intent placed = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, placed.getAction());
        assertEquals("tel:555%200101%23", placed.getDataString());
        // Once the permission is taken back and refused again, the app falls back to the dialer
        // instead.
        deny(Manifest.permission.CALL_PHONE);
        call("call", "5550101");
        answerPermission(false);
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void sendTextSendsThePartsAndReportsTheSentReport() throws Exception {
        // The body is 11 + 20 × 14 = 291 characters, so the splitter yields two parts.
        String body = "On my way. " + String.join("", Collections.nCopies(20, "Running late. "));
        assertTrue((Boolean) call("sendText", "+1 (555) 010-1234", body));
        answerPermission(true);
        ShadowSmsManager.TextMultipartParams sent = shadowOf(sms()).getLastSentMultipartTextMessageParams();
        // Spaces, brackets and dashes are dropped from the number while the leading plus is kept.
        assertEquals("+15550101234", sent.getDestinationAddress());
        assertEquals(body, String.join("", sent.getParts()));
        assertEquals(2, sent.getParts().size());
        // The sent report is an ordered broadcast limited to the app's package, and a RESULT_OK
        // code is read as success with an empty reason.
        activity.sendOrderedBroadcast(new Intent("com.example.sage.SENT").setPackage(activity.getPackageName()),
                null, null, null, Activity.RESULT_OK, null, null);
        assertEquals(Arrays.asList("texted(true,'')"), replies());

        // sms only opens a messaging screen, with the body passed as an extra, and sends nothing
        // itself.
        call("sms", "555 0101", "Hi");
        Intent m = shadowOf(activity).getNextStartedActivity();
        assertEquals("smsto:555%200101", m.getDataString());
        assertEquals("Hi", m.getStringExtra("sms_body"));
    }

    @Test public void failedSendReportsFailedAndLeavesNoSentReceiver() throws Exception {
        grant(Manifest.permission.SEND_SMS);
        ShadowContextImpl phone = Shadow.extract(activity.getBaseContext());
        // With the SMS service gone, the send fails inside the app after the bridge call has
        // already answered true.
        phone.removeSystemService(activity.getSystemServiceName(SmsManager.class));   // no SMS service
        assertTrue((Boolean) call("sendText", "5550101234", "Hi"));
        assertEquals(Arrays.asList("texted(false,'failed')"), replies());
        // After a failure the sent receiver is unregistered, so a later report cannot reach it.
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent("com.example.sage.SENT")));
    }

    @Test public void sendTextChecksNumberAndBodyAndSendsFifteenAnHour() throws Exception {
        // Each case is refused with false and no reply: too few digits, a plus inside the number,
        // a blank body, a 601-character body, and a null number.
        for (String[] bad : new String[][]{{"12345", "Hi"}, {"555+0101234", "Hi"}, {"5550101234", "  "},
                {"5550101234", String.join("", Collections.nCopies(601, "x"))}, {null, "Hi"}})
            assertFalse(bad[0] + "/" + bad[1], (Boolean) call("sendText", bad[0], bad[1]));
        assertEquals(Collections.emptyList(), replies());

        grant(Manifest.permission.SEND_SMS);
        // All sixteen calls return true, but only texts 0 to 14 go out; the sixteenth answers
        // limit instead of sending.
        for (int i = 0; i < 16; i++) assertTrue((Boolean) call("sendText", "5550101234", "Text " + i));
        assertEquals("Text 14", shadowOf(sms()).getLastSentMultipartTextMessageParams().getParts().get(0));
        assertEquals(Arrays.asList("texted(false,'limit')"), replies());
    }

    @Test public void sendTextRefusedOrUndeclaredSendsNothing() throws Exception {
        call("sendText", "5550101234", "Hi");
        answerPermission(false);
        // With SEND_SMS no longer requested by the package, the app answers messages without
        // prompting, and nothing is sent in either case.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .requestedPermissions = new String[]{Manifest.permission.INTERNET};
        assertTrue((Boolean) call("sendText", "5550101234", "Hi"));
        assertEquals(Arrays.asList("texted(false,'denied')", "texted(false,'messages')"), replies());
        assertEquals(null, shadowOf(sms()).getLastSentMultipartTextMessageParams());
    }

    @Test public void contactsAnswersOneNumberANameOnceAllowed() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // This stays false until the contacts permission is held.
        assertFalse((Boolean) call("hasContacts"));
        call("contacts");
        answerPermission(true);
        // Ana comes once, with "ANA" dropped as the same name in other letter case, and Ben is
        // dropped for having no number.
        assertEquals(Arrays.asList("contacts([{\"name\":\"Ana\",\"tel\":\"555-0101\"},"
                + "{\"name\":\"Cy\",\"tel\":\"555-0103\"}])"), awaitReplies());
        assertTrue((Boolean) call("hasContacts"));
        deny(Manifest.permission.READ_CONTACTS);
        call("contacts");
        answerPermission(false);
        // A refusal after the permission is revoked answers contacts(null) as the second reply.
        assertEquals("contacts(null)", replies().get(1));
    }

    private LocationManager places() { return activity.getSystemService(LocationManager.class); }

    private static Location fix(String provider, double lat, double lng, long minutesOld) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // A fix's age is measured against the wall clock, so minutesOld sets how stale the fix
        // looks.
        l.setTime(System.currentTimeMillis() - minutesOld * 60_000L);
        return l;
    }

    @Test public void locateAnswersARecentFixOnceAllowed() throws Exception {
        shadowOf(places()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A ten-minute-old fix counts as recent and is answered without waiting for a new one.
        shadowOf(places()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 51.5, -0.12, 10));
        call("locate");
        answerPermission(true);
        assertEquals(Arrays.asList("located(51.5,-0.12)"), replies());
        deny(Manifest.permission.ACCESS_COARSE_LOCATION);
        call("locate");
        answerPermission(false);
        assertEquals("located(null)", replies().get(1));
    }

    @Test public void staleFixAsksForAFreshOneAndNoFixAnswersNull() throws Exception {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With every provider off, the first locate has no fix at all and answers null.
        for (String p : places().getAllProviders()) shadowOf(places()).setProviderEnabled(p, false);
        call("locate");
        shadowOf(places()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(places()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix("network", 40.0, -3.0, 45));
        idle(11_000);   // the phone's own reckoning of the last fix's age, which its fresh fix outgrows
        call("locate");
        // The 45-minute-old network fix is not answered, so this second locate sends nothing yet
        // and waits for a new fix.
        assertEquals(Arrays.asList("located(null)"), replies());
        // The fresh fix answers the waiting request, which becomes the second reply.
        shadowOf(places()).simulateLocation(fix("network", 40.5, -3.5, 0));
        assertEquals(Arrays.asList("located(null)", "located(40.5,-3.5)"), replies());
    }
}
