/*
 * Robolectric tests that drive the page's speech calls through call(...) and check the replies the
 * page receives. Speaking goes through a TextToSpeech engine that each test marks ready itself,
 * and the tests check which installed voice is picked for the chosen language. Listening returns a
 * rising session number. A one-shot listen asks for the microphone and then opens the system voice
 * popup. A continuous listen drives a SpeechRecognizer, streams partial results and ends each
 * session with a listenEnd reply carrying 0, an SDK error code or a word.
 */
package com.pridenia.sage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSpeechRecognizerImpl;
import org.robolectric.shadows.ShadowTextToSpeech;

public class SpeechTest extends PageTest {

    private TextToSpeech engineStarted() {
        // The page creates the engine, so this takes the most recent instance and fires its init
        // listener with SUCCESS to simulate the engine becoming ready.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test public void speakSpeaksAndTellsThePageWhenDone() throws Exception {
        call("speak", "Hello");
        // Even before the engine is ready, a speak call still answers spoke() rather than staying
        // silent.
        assertEquals(Arrays.asList("spoke()"), replies());   // no engine yet
        TextToSpeech tts = engineStarted();
        call("speak", "Hello there");
        assertEquals("Hello there", shadowOf(tts).getLastSpokenText());
        assertEquals(Arrays.asList("spoke()", "spoke()"), replies());
        call("stopSpeaking");
        assertTrue(shadowOf(tts).isStopped());
    }

    @Test public void bestVoiceMatchesLanguageSkipsUninstalledAndPrefersNetwork() throws Exception {
        // The Voice arguments are name, locale, quality, latency, needs-network and features. Two
        // es-MX voices exist: the one with quality 500 carries the notInstalled feature and must
        // be skipped, which leaves this networked one. It is expected over es-ES, which matches
        // only the language.
        Voice network = new Voice("es-mx-x-network", new Locale("es", "MX"), 300, 300, true, null);
        ShadowTextToSpeech.addVoice(new Voice("fr-fr-local", Locale.FRANCE, 500, 0, false, null));
        ShadowTextToSpeech.addVoice(new Voice("es-mx-missing", new Locale("es", "MX"), 500, 0, false,
                Collections.singleton("notInstalled")));
        ShadowTextToSpeech.addVoice(new Voice("es-es-local", new Locale("es", "ES"), 300, 100, false, null));
        ShadowTextToSpeech.addVoice(network);
        TextToSpeech tts = engineStarted();
        call("setLanguage", "es-MX");
        call("speak", "Hola");
        assertEquals(network, shadowOf(tts).getCurrentVoice());
    }

    @Test public void singleQuestionUsesTheVoicePopupAfterAskingForTheMic() throws Exception {
        // With false the listen is a single question, and it gets session 1 before any permission
        // answer.
        assertEquals(1, call("listen", false));
        answerPermission(true);
        // The popup opens only after the microphone permission is granted.
        Intent popup = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, popup.getAction());
        shadowOf(activity).receiveResult(popup, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("what's the time"))));
        assertEquals(2, call("listen", false));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // A cancelled popup ends session 2 with the word 'cancel' instead of a numeric code.
        assertEquals(Arrays.asList("heard(1,\"what's the time\",true)", "listenEnd(1,0)",
                "listenEnd(2,'cancel')"), replies());
    }

    @Test public void continuousListeningStreamsPartialsAndReportsErrorCodes() throws Exception {
        grant(android.Manifest.permission.RECORD_AUDIO);
        // Without any recognition service the call still returns session 1, which ends at once as
        // 'unavailable'.
        assertEquals(1, call("listen", true));   // no recognition service on the phone
        recognitionService();
        call("setLanguage", "fr");
        call("setLanguage", "es-MX");
        // The recognizer intent below still asks for es-MX, so this last language is expected to
        // leave the earlier choice in place.
        call("setLanguage", "en-x");
        assertEquals(2, call("listen", true));
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Intent asked = shadowOf(first).getLastRecognizerIntent();
        assertEquals("es-MX", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(asked.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        // The page asks the recognizer to wait 1500 ms of silence before it treats speech as
        // complete.
        assertEquals(1500L, asked.getLongExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 0));
        shadowOf(first).triggerOnPartialResults(results("what"));
        shadowOf(first).triggerOnResults(results("what time"));
        // The error arrives after the final result. It is still reported for session 2 as 7, the
        // SDK's ERROR_NO_MATCH, after the listenEnd(2,0) the results already produced.
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(3, call("listen", true));
        // A no-match error keeps the recognizer, so session 3 reuses it.
        assertEquals(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        assertEquals(4, call("listen", true));
        // After ERROR_CLIENT (5), session 4 is expected to get a fresh recognizer.
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(Arrays.asList("listenEnd(1,'unavailable')", "heard(2,\"what\",false)",
                "heard(2,\"what time\",true)", "listenEnd(2,0)", "listenEnd(2,7)", "listenEnd(3,5)"), replies());
    }

    /** The recognition service's rule: a start while a session runs is refused as busy. */
    @Implements(className = "android.speech.SpeechRecognizerImpl", isInAndroidSdk = false)
    public static class OneSessionRecognizer extends ShadowSpeechRecognizerImpl {
        /**
         * Set by a start and cleared only by cancel, so a second start with no cancel between is
         * refused.
         */
        private boolean running;
        @Implementation @Override protected void startListening(Intent intent) {
            // Returning before super means a busy start records no new intent and raises no
            // results.
            if (running) { triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY); return; }
            running = true;
            super.startListening(intent);
        }
        /**
         * This does not call super, so cancel only ends the session and leaves the recognizer
         * undestroyed.
         */
        @Implementation protected void cancel() { running = false; }
    }

    @Test @Config(shadows = OneSessionRecognizer.class)
    public void newListenWhileOneRunsTakesTheRecognizerOver() throws Exception {
        grant(android.Manifest.permission.RECORD_AUDIO);
        recognitionService();
        assertEquals(1, call("listen", true));
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The expected replies hold nothing for session 1 and no busy error. That holds only if
        // the page cancels the running session before it starts session 2 on the same recognizer.
        assertEquals(2, call("listen", true));
        shadowOf(recognizer).triggerOnResults(results("stop"));
        assertFalse(shadowOf(recognizer).isDestroyed());
        assertEquals(Arrays.asList("heard(2,\"stop\",true)", "listenEnd(2,0)"), replies());
    }

    @Test public void refusedMicAnswersNotAllowed() throws Exception {
        assertEquals(1, call("listen", true));
        answerPermission(false);
        // When the user refuses the microphone, the session ends with 'not-allowed' instead of
        // opening any listener.
        assertEquals(Arrays.asList("listenEnd(1,'not-allowed')"), replies());
    }

    /** Installs a speech recognition service on the phone. */
    private void recognitionService() throws Exception {
        ComponentName service = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        // The service must declare RecognitionService.SERVICE_INTERFACE in an intent filter,
        // because recognition availability is decided by querying services for that action.
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    private static Bundle results(String text) {
        Bundle b = new Bundle();
        // Both partial and final results are read from this key, so one helper serves both
        // triggers.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return b;
    }
}
