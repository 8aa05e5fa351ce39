/*
 * Tests SOSListenerService against a live AlertServer: connection and reconnection, a single
 * socket across repeated starts, no socket without a phone, voice notes and their fallback to the
 * tone, and the two ways an alarm ends. listen writes the profile as registerProfile would and
 * starts the service through a ServiceController kept in a field so @After can destroy it before
 * stopping the server. sos posts an SOS for PHONE and pumps the main looper until the notification
 * title names the sender. Private fields such as alarmTrack, voicePlayer and webSocket are read by
 * reflection to see what the service holds.
 */
package com.syridor.sosalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SOSListenerServiceTest {

    /**
     * The only phone ever registered here; every SOS and stop is addressed to it.
     */
    private static final String PHONE = "5550100";

    private final Application app = RuntimeEnvironment.getApplication();
    private AlertServer server;
    private ServiceController<SOSListenerService> controller;

    @Before
    public void startServer() throws Exception { server = new AlertServer(); }

    @After
    public void stopServer() throws Exception {
        // The service goes first so its socket closes before node does.
        if (controller != null) controller.destroy();
        server.stop();
    }

    /** Saves the profile as registerProfile does and starts the service as Android would. */
    private SOSListenerService listen(String phone) {
        // A null phone writes no profile, so the service starts with nothing to connect to.
        if (phone != null) {
            app.getSharedPreferences(SOSListenerService.PREFS, Context.MODE_PRIVATE).edit()
                    .putString(SOSListenerService.KEY_PHONE, phone)
                    .putString(SOSListenerService.KEY_NAME, "Asha")
                    .putString(SOSListenerService.KEY_SERVER, server.url())
                    .apply();
        }
        // Flags 0 and start id 1, as a first start from the system.
        controller = Robolectric.buildService(SOSListenerService.class).create().startCommand(0, 1);
        return controller.get();
    }

    private File[] voiceNotes() {
        // Voice notes the service writes into the cache directory carry the sos_vn_ prefix.
        return app.getCacheDir().listFiles((dir, name) -> name.startsWith("sos_vn_"));
    }

    private void sos(String voiceNote) throws Exception {
        // The voiceNote field is added only when given: with null the body is
        // {"to":"5550100","from":"Ravi","phone":"5550111"}.
        assertEquals(200, server.post("/sos", "{\"to\":\"" + PHONE + "\",\"from\":\"Ravi\",\"phone\":\"5550111\""
                + (voiceNote == null ? "" : ",\"voiceNote\":\"" + voiceNote + "\"") + "}"));
        // The alarm counts as raised once notification 2's title contains the sender's name.
        MainLooper.runUntil("the alarm", () -> Alarm.title(app).contains("Ravi"));
    }

    @Test
    public void registersAndStaysConnectedThroughThePingCycleAndReconnects() throws Exception {
        listen(PHONE);
        server.awaitRegistered(PHONE);

        // Thirty seconds of looper time plus 1.5 s of real time spans about seven server pings;
        // the phone must still be registered afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(1500); // the server's ping cycle, every 200 ms, runs meanwhile
        assertTrue(server.isRegistered(PHONE));

        // Restarting on the same port drops the socket; the service must register again by itself.
        server.stop();
        server.start();
        server.awaitRegistered(PHONE);
    }

    @Test
    public void keepsOneConnectionWhenStartedAgainOrTheProfileIsUpdated() throws Exception {
        listen(PHONE);
        server.awaitRegistered(PHONE);
        // A repeated plain start with start id 2, then a profile update with the same values as
        // start id 3.
        controller.startCommand(0, 2);
        controller.withIntent(new Intent(SOSListenerService.ACTION_UPDATE_PROFILE).putExtra("phone", PHONE)
                .putExtra("name", "Asha").putExtra("server", server.url())).startCommand(0, 3);
        server.awaitRegistered(PHONE);
        // Gives any late reconnect time to show up before the count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(1000);
        // Over three starts only two registrations may reach the server, so neither a repeated
        // start nor an update piles up sockets.
        assertEquals(2, server.registrations());
    }

    @Test
    public void opensNoConnectionWithoutAPhone() throws Exception {
        SOSListenerService service = listen(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // With no phone saved, the service never opens a socket, even after five seconds of looper
        // time.
        assertNull(ReflectionHelpers.getField(service, "webSocket"));
    }

    @Test
    public void playsTheVoiceNoteAfterFiveSecondsThenTheToneAgain() throws Exception {
        // Every media source reports a 2000 ms duration, so a voice note ends after two seconds of
        // looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        SOSListenerService service = listen(PHONE);
        server.awaitRegistered(PHONE);
        sos("data:audio/mp4;base64,AAAAGGZ0eXBtcDQy");
        MainLooper.runUntil("the tone", () -> Alarm.tonePlaying(service));

        // The voice note waits five seconds of looper time while the tone sounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        MainLooper.runUntil("the voice note", () -> ReflectionHelpers.getField(service, "voicePlayer") != null);
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(service, "voicePlayer")).isPlaying());
        // While the note plays the tone is released and exactly one note file sits in the cache.
        assertNull(ReflectionHelpers.getField(service, "alarmTrack"));
        assertEquals(1, voiceNotes().length);

        // Two more seconds ends the 2000 ms note; the tone must return and the file be deleted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MainLooper.runUntil("the tone after the voice note", () -> Alarm.tonePlaying(service));
        assertEquals(0, voiceNotes().length);
    }

    @Test
    public void fallsBackToTheToneWhenTheVoiceNoteCannotBeDecodedOrPlayed() throws Exception {
        // A null media info makes the shadow player fail on any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        SOSListenerService service = listen(PHONE);
        server.awaitRegistered(PHONE);
        // The first payload is not base64 at all; the second decodes but cannot be played; both
        // must end with the tone.
        for (String voiceNote : new String[] { "data:audio/mp4;base64,@@@", "data:audio/mp4;base64,AAAA" }) {
            sos(voiceNote);
            MainLooper.runUntil("the tone", () -> Alarm.tonePlaying(service));
            // Kept so that a new track object, not the first one still playing, proves the tone
            // was built again.
            AudioTrack first = ReflectionHelpers.getField(service, "alarmTrack");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            MainLooper.runUntil("the tone after the voice note",
                    () -> Alarm.tonePlaying(service) && ReflectionHelpers.getField(service, "alarmTrack") != first);
            // Ends this round's alarm so the next SOS starts from quiet.
            service.stopAlarm();
        }
    }

    @Test
    public void sosStoppedFromTheServerEndsTheAlarm() throws Exception {
        listen(PHONE);
        server.awaitRegistered(PHONE);
        sos(null);
        assertTrue(Alarm.vibrating(app));

        // The server forwards a stop event to the phone, and the alarm must end without any local
        // action.
        assertEquals(200, server.post("/stop", "{\"to\":\"" + PHONE + "\"}"));
        MainLooper.runUntil("the quiet notification", () -> !Alarm.title(app).contains("Ravi"));
        Alarm.assertEnded(app);
    }

    @Test
    public void theNotificationsStopAlarmActionEndsTheAlarm() throws Exception {
        listen(PHONE);
        server.awaitRegistered(PHONE);
        sos(null);

        Notification.Action stop = Alarm.notification(app).actions[0];
        assertEquals("Stop Alarm", stop.title);
        // Replays the intent saved in the action's PendingIntent into the running service as start
        // id 2.
        controller.withIntent(shadowOf(stop.actionIntent).getSavedIntent()).startCommand(0, 2);
        Alarm.assertEnded(app);
    }

    @Test
    public void stopAlarmWhileTheToneIsBuiltLeavesNoTone() throws Exception {
        SOSListenerService service = listen(null);
        // A local START_SOS_ALARM, with no profile saved, starts building the tone; stopAlarm
        // follows at once.
        controller.withIntent(new Intent("START_SOS_ALARM").putExtra("sender_name", "Ravi")
                .putExtra("sender_phone", "5550111")).startCommand(0, 2);
        service.stopAlarm();
        // One second of real time lets any tone building still under way finish before the field
        // is read.
        Thread.sleep(1000);
        assertNull(ReflectionHelpers.getField(service, "alarmTrack"));
    }

    @Test
    public void startsAgainWhenDestroyed() {
        listen(PHONE);
        // Destroyed here and nulled so @After skips it; the service must request its own start
        // again.
        controller.destroy();
        controller = null;
        Intent restart = shadowOf(app).getNextStartedService();
        assertNotNull(restart);
        assertEquals(SOSListenerService.class.getName(), restart.getComponent().getClassName());
    }
}
