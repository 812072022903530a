/*
 * Robolectric tests of the sleep timer, the sounds dialog's store link, the mute button and
 * AppRater's prompt. pickTimer clicks the timer button, sets the picker's hour and minute, presses
 * OK and returns the next alarm that ShadowAlarmManager recorded. The timer tests then check when
 * that alarm fires, and that firing it releases the wake lock and finishes the activity. The
 * rating test calls start repeatedly, and each call counts as one launch in the apprater
 * preferences.
 */
package com.belletro.apps.nightlampmulticolor;

import static com.belletro.apps.nightlampmulticolor.AdsTest.click;
import static com.belletro.apps.nightlampmulticolor.LampTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TimerSoundsRatingTest {

    /** Picks hour and minute in the timer's picker and returns the alarm it schedules. */
    static ShadowAlarmManager.ScheduledAlarm pickTimer(MainActivity activity, Calendar time) {
        activity.findViewById(R.id.timer).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Only hour and minute reach the picker, so any seconds are dropped.
        picker.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarms).getNextScheduledAlarm();
    }

    @Test
    public void timerSchedulesWakeUpThatClosesTheApp() throws Exception {
        MainActivity activity = start();
        Calendar passed = Calendar.getInstance();
        // One minute in the past, so the timer rolls to tomorrow and fires between 23 and 24 hours
        // ahead.
        passed.add(Calendar.MINUTE, -1);
        ShadowAlarmManager.ScheduledAlarm alarm = pickTimer(activity, passed);

        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(0, alarm.getWindowLengthMs());
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(String.valueOf(ahead), ahead > 23 * 3600_000L && ahead <= 24 * 3600_000L);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(new ComponentName(activity, MessageReceiver.class), fired.getComponent());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals(activity.getString(R.string.timer_scheduled), ShadowToast.getTextOfLatestToast());

        // Sending the alarm's PendingIntent by hand starts the chain that releases the lock and
        // finishes the activity.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertFalse(lock.isHeld());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timerPickedLaterTodayFiresToday() {
        Calendar later = Calendar.getInstance();
        later.add(Calendar.MINUTE, 2);
        long ahead = pickTimer(start(), later).getTriggerAtMs() - System.currentTimeMillis();
        // Now plus two minutes with the seconds zeroed fires today, between 60 and 120 s ahead.
        assertTrue(String.valueOf(ahead), ahead > 0 && ahead <= 120_000L);
    }

    @Test
    public void soundsButtonOpensFullAppStorePageOrItsWebPage() {
        MainActivity activity = start();
        AlertDialog sounds = click(activity, R.id.select_music);
        sounds.findViewById(R.id.sounds_goto_market).performClick();
        assertEquals("market://details?id=com.belletro.apps.chromotherapyambientlight",
                shadowOf(activity).getNextStartedActivity().getDataString());

        Application application = RuntimeEnvironment.getApplication();
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException. Only the web URL is registered, so the market intent fails
        // and the web page opens instead.
        shadowOf(application).checkActivities(true);
        String web = "https://play.google.com/store/apps/details?id=com.belletro.apps.chromotherapyambientlight";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new android.content.pm.ResolveInfo());
        sounds.findViewById(R.id.sounds_goto_market).performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void muteSaysNotAvailable() {
        MainActivity activity = start();
        activity.findViewById(R.id.mute_button).performClick();
        assertEquals(activity.getString(R.string.mute_not_available), ShadowToast.getTextOfLatestToast());
    }

    static boolean rateDialogShows(MainActivity activity) {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Matches by title, because another dialog, such as the welcome, may be the latest one.
        return latest != null && activity.getString(R.string.rate_title).equals(shadowOf(latest).getTitle());
    }

    @Test
    public void ratingPromptWaitsForThresholdsAndStopsAfterRating() {
        // The seventh start reaches the launch count, but the first launch was only just recorded,
        // so the three-day threshold still holds the prompt back.
        for (int launch = 1; launch <= 7; launch++) {
            assertFalse(rateDialogShows(start()));
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
                .putLong("date_first_launch", System.currentTimeMillis() - 4 * 24 * 3600_000L).commit();

        MainActivity activity = start();
        assertTrue(rateDialogShows(activity));
        // The positive button stores dont_show_again and opens the app's own market page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=com.belletro.apps.nightlampmulticolor",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // With the dialog record cleared, the ninth start shows none because dont_show_again is
        // set.
        ShadowAlertDialog.reset();
        assertFalse(rateDialogShows(start()));
    }
}
