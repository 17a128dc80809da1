/*
 * Checks the bridge's device actions by calling each method as the page would. These cover opening
 * apps by spoken name, the torch, clock timers and alarms, media keys and volume, and calendar
 * entries. Each check inspects either the intent the activity started or the state of a shadowed
 * system service. installApp must run before openApp for a launcher app to be found, and started
 * intents are taken from the shadow's queue in start order.
 */
package com.pridenia.sage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowCameraCharacteristics;

public class DeviceTest extends PageTest {

    /** Installs an app that shows in the launcher under the label. */
    private void installApp(String pkg, String label) {
        // The application info holding the label is shared by the activity and the package, so
        // lookups through either see the same label.
        ActivityInfo main = new ActivityInfo();
        main.name = pkg + ".Main";
        main.packageName = pkg;
        main.applicationInfo = new ApplicationInfo();
        main.applicationInfo.packageName = pkg;
        main.applicationInfo.nonLocalizedLabel = label;
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = main.applicationInfo;
        shadowOf(activity.getPackageManager()).installPackage(p);
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(main);
        // Without a MAIN plus LAUNCHER filter the activity would not show up in a launcher query,
        // and its label could never be matched.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, main.name), launcher);
    }

    private String opened(String name) throws Exception {
        // A false answer from openApp means nothing was started, which is reported as null.
        if (!(Boolean) call("openApp", name)) return null;
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Reports what identifies the target: the selector's first category when a category such
        // as maps was opened, else the component's package for a launcher app, else the action for
        // a system screen such as the camera.
        return i.getSelector() != null ? i.getSelector().getCategories().iterator().next()
                : i.getComponent() != null ? i.getComponent().getPackageName() : i.getAction();
    }

    @Test public void openAppOpensSystemScreensCategoriesAndLauncherApps() throws Exception {
        installApp("com.example.weather", "Weather Pro");
        // Filler words are ignored: "The Camera App" reaches the still-image camera action, and
        // "my maps" reaches the maps category.
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, opened("The Camera App"));
        assertEquals(Intent.CATEGORY_APP_MAPS, opened("my maps"));
        assertEquals("com.example.weather", opened("weather"));
        assertEquals(null, opened("zzzzzz"));
    }

    @Test public void launcherLabelsMatchExactThenPrefixThenContainsThenOneEdit() throws Exception {
        installApp("com.example.station", "My Weather Station");
        installApp("com.example.weatherly", "Weatherly");
        installApp("com.example.weather", "Weather");
        installApp("com.example.notes", "Notes");
        installApp("com.example.keep", "Keep");
        // "weather" matches the label "Weather" exactly even though two other labels contain it,
        // "weatherl" is a prefix of "Weatherly" only, and "station" is only contained in "My
        // Weather Station".
        assertEquals("com.example.weather", opened("weather"));
        assertEquals("com.example.weatherly", opened("weatherl"));
        assertEquals("com.example.station", opened("station"));
        // "wether" is one inserted letter short of "Weather", and "notess" has one letter more
        // than "Notes".
        assertEquals("com.example.weather", opened("wether"));
        assertEquals("com.example.notes", opened("notess"));
        assertEquals(null, opened("kep"));   // too short to take one edit
    }

    @Test public void torchUsesTheFirstCameraWithAFlash() throws Exception {
        // With no camera registered the torch cannot turn on, so it answers false.
        assertFalse((Boolean) call("torch", true));
        CameraManager cameras = activity.getSystemService(CameraManager.class);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Only the second camera declares a flash, so it must be picked over the first-listed
        // camera.
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", front);
        shadowOf(cameras).addCamera("1", back);
        assertTrue((Boolean) call("torch", true));
        assertTrue(shadowOf(cameras).getTorchMode("1"));
        // Turning the torch off acts on the same camera id it turned on.
        call("torch", false);
        assertFalse(shadowOf(cameras).getTorchMode("1"));
    }

    @Test public void clockSetsTimersAndAlarmsAndShowsThem() throws Exception {
        assertTrue((Boolean) call("setTimer", 300, "Tea"));
        Intent timer = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_TIMER, timer.getAction());
        assertEquals(300, timer.getIntExtra(AlarmClock.EXTRA_LENGTH, 0));
        assertEquals("Tea", timer.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        // The timer length is passed through in seconds, and the clock app is asked to skip its
        // own screen.
        assertTrue(timer.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false));
        // A null label falls back to a default alarm message, which is checked below.
        assertTrue((Boolean) call("setAlarm", 7, 30, null));
        Intent alarm = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, 0));
        assertEquals(30, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, 0));
        assertEquals("Sage", alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        // The words "alarms" and "timers" each pick the matching show action.
        call("showClock", "alarms");
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(activity).getNextStartedActivity().getAction());
        call("showClock", "timers");
        assertEquals(AlarmClock.ACTION_SHOW_TIMERS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void mediaStepsVolumeAndSendsMediaKeys() throws Exception {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // The volume starts at 3, so one step up must give 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        assertTrue((Boolean) call("media", "volume up"));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue((Boolean) call("media", "pause"));
        // A media command sends a key-down and then a key-up, so two events are dispatched and the
        // second is the pause key's release.
        assertEquals(2, shadowOf(audio).getDispatchedMediaKeyEvents().size());
        KeyEvent up = shadowOf(audio).getDispatchedMediaKeyEvents().get(1);
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, up.getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, up.getAction());
        // A phrase that names no known command answers false.
        assertFalse((Boolean) call("media", "louder please"));
    }

    @Test public void calendarAddsAnHourLongEventAndShowsTheDay() throws Exception {
        // Times are passed as doubles, the way numbers from the page arrive. The event ends one
        // hour after it begins: 1,000 + 3,600,000 = 3,601,000 ms.
        assertTrue((Boolean) call("calendarAdd", "Dentist", 1_000.0));
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, add.getData());
        assertEquals("Dentist", add.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(1_000L, add.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(3_601_000L, add.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        // Showing a day opens the calendar's time URI, with the millisecond value as its last path
        // segment.
        assertTrue((Boolean) call("calendarShow", 86_400_000.0));
        assertEquals("content://com.android.calendar/time/86400000",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
