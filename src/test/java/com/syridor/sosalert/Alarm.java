/*
 * Reads, from Robolectric's shadows, what a person would notice of the alarm: the notification
 * posted under id 2, the vibrator, and the listener service's private alarmTrack. assertRaised
 * checks the SOS title and text, the Stop Alarm action, that both launch intents open
 * MainActivity, full volume on the alarm, ring and music streams, and vibration. assertEnded
 * checks that vibration has stopped and that the same id now carries the quiet protecting title.
 * Both read the notification currently held under id 2, so each reflects the latest post.
 */
package com.syridor.sosalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Vibrator;

import org.robolectric.util.ReflectionHelpers;

/** What a person sees and hears of the alarm, read from Robolectric's shadows. */
final class Alarm {

    private Alarm() {}

    static Notification notification(Context context) {
        // The alarm and the quiet notification share id 2, so a later post replaces the earlier
        // one and this lookup always returns the latest.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(2);
    }

    static String title(Context context) { return notification(context).extras.getString(Notification.EXTRA_TITLE); }

    static boolean vibrating(Context context) { return shadowOf(context.getSystemService(Vibrator.class)).isVibrating(); }

    static boolean tonePlaying(SOSListenerService service) {
        // The field is read by reflection, so renaming alarmTrack in the service breaks these
        // checks; null means no tone has been built or it was released.
        AudioTrack tone = ReflectionHelpers.getField(service, "alarmTrack");
        return tone != null && tone.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    static void assertRaised(Context context, String sender, String phone) {
        Notification alarm = notification(context);
        assertEquals("🚨 SOS from " + sender, title(context));
        assertEquals("From: " + phone, alarm.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Stop Alarm", alarm.actions[0].title);
        // The full-screen intent and the tap intent must each open MainActivity, checked through
        // the Intent saved in each PendingIntent.
        for (PendingIntent open : new PendingIntent[] { alarm.fullScreenIntent, alarm.contentIntent }) {
            assertEquals(MainActivity.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());
        }
        AudioManager audio = context.getSystemService(AudioManager.class);
        // Each of the three streams must sit at its own maximum, for example 7 of 7 if that is the
        // stream's range.
        for (int stream : new int[] { AudioManager.STREAM_ALARM, AudioManager.STREAM_RING, AudioManager.STREAM_MUSIC }) {
            assertEquals(audio.getStreamMaxVolume(stream), audio.getStreamVolume(stream));
        }
        assertTrue(vibrating(context));
    }

    static void assertEnded(Context context) {
        assertFalse(vibrating(context));
        assertEquals("ArjunAstra is protecting you", title(context));
    }
}
