/*
 * Drives each SOSPlugin method as the page would, through WebLayer's bridge messages, and checks
 * what each resolves or rejects with. Microphone requests are answered by hand with
 * answerMicrophoneRequest, so a call is posted first and its answer read only after the permission
 * result has been dispatched. Recording tests read the plugin's private MediaRecorder and the
 * sos_voice_ files in the cache directory, and the profile and alarm tests follow the service
 * intents the plugin starts into SOSListenerService. A fresh MainActivity is built before each
 * test, so permissions and files do not carry over.
 */
package com.syridor.sosalert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SOSPluginTest {

    private WebLayer web;

    @Before
    public void launch() { web = new WebLayer(); }

    /**
     * Recordings land in the activity's cache directory as sos_voice_*.mp4 files.
     */
    private File[] recordings() {
        return web.activity.getCacheDir().listFiles((dir, name) -> name.startsWith("sos_voice_") && name.endsWith(".mp4"));
    }

    private Intent nextStartedService() {
        return shadowOf(web.activity.getApplication()).getNextStartedService();
    }

    @Test
    public void requestMicPermissionResolvesGrantedAtOnceOrAsks() throws Exception {
        // post returns before the permission dialog is answered, so the denial can be dispatched
        // in between.
        String denied = web.post("requestMicPermission", "{}");
        web.answerMicrophoneRequest(false);
        // A refusal still resolves, with granted false, not as an error.
        assertFalse(web.answer(denied).getJSONObject("data").getBoolean("granted"));

        String allowed = web.post("requestMicPermission", "{}");
        web.answerMicrophoneRequest(true);
        assertTrue(web.answer(allowed).getJSONObject("data").getBoolean("granted"));

        // With the permission now held, the call resolves at once without asking again.
        assertTrue(web.call("requestMicPermission", "{}").getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void startRecordingRecordsIntoTheCacheOnceTheMicrophoneIsAllowed() throws Exception {
        // Unlike requestMicPermission, a refused startRecording rejects with a message and leaves
        // no file behind.
        String refused = web.post("startRecording", "{}");
        web.answerMicrophoneRequest(false);
        assertEquals("Microphone permission denied", web.answer(refused).getJSONObject("error").getString("message"));
        assertEquals(0, recordings().length);

        String allowed = web.post("startRecording", "{}");
        web.answerMicrophoneRequest(true);
        assertTrue(web.answer(allowed).getBoolean("success"));
        // The plugin's private recorder is read by reflection from the instance the bridge holds.
        MediaRecorder recorder = ReflectionHelpers.getField(
                web.activity.getBridge().getPlugin("SOSPlugin").getInstance(), "mediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // The recorder writes into the single cache file just created.
        assertEquals(recordings()[0].getAbsolutePath(), shadowOf(recorder).getOutputPath());
    }

    @Test
    public void stopRecordingHandsBackTheRecordingAsADataUrl() throws Exception {
        // stopRecording with nothing started rejects rather than returning empty data.
        assertEquals("No recording in progress",
                web.call("stopRecording", "{}").getJSONObject("error").getString("message"));

        // Granting up front means startRecording goes through with no request to answer.
        web.grantMicrophone();
        assertTrue(web.call("startRecording", "{}").getBoolean("success"));
        byte[] voice = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' };
        // The shadow recorder writes no audio, so the test fills the file itself, as the
        // microphone would.
        try (FileOutputStream microphone = new FileOutputStream(recordings()[0])) { microphone.write(voice); }

        JSONObject data = web.call("stopRecording", "{}").getJSONObject("data");
        assertEquals("audio/mp4", data.getString("mimeType"));
        String dataUrl = data.getString("dataUrl");
        assertTrue(dataUrl.startsWith("data:audio/mp4;base64,"));
        // The text after the first comma is base64 of exactly the bytes written, and the file is
        // deleted once read.
        assertArrayEquals(voice, Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT));
        assertEquals(0, recordings().length);
    }

    @Test
    public void registerProfileSavesItAndUpdatesTheListener() throws Exception {
        // The server address here is only stored and handed to the service, never connected to in
        // this test.
        assertTrue(web.call("registerProfile",
                "{\"phone\":\"5550100\",\"name\":\"Asha\",\"server\":\"http://127.0.0.1:9\"}").getBoolean("success"));

        SharedPreferences prefs = web.activity.getSharedPreferences(SOSListenerService.PREFS, Context.MODE_PRIVATE);
        assertEquals("5550100", prefs.getString(SOSListenerService.KEY_PHONE, null));
        assertEquals("Asha", prefs.getString(SOSListenerService.KEY_NAME, null));
        assertEquals("http://127.0.0.1:9", prefs.getString(SOSListenerService.KEY_SERVER, null));
        // The plugin starts the listener with ACTION_UPDATE_PROFILE carrying the same three values
        // it saved.
        Intent started = nextStartedService();
        assertEquals(SOSListenerService.class.getName(), started.getComponent().getClassName());
        assertEquals(SOSListenerService.ACTION_UPDATE_PROFILE, started.getAction());
        assertEquals("5550100", started.getStringExtra("phone"));
        assertEquals("Asha", started.getStringExtra("name"));
        assertEquals("http://127.0.0.1:9", started.getStringExtra("server"));
    }

    @Test
    public void startAlarmAndStopAlarmRaiseAndEndTheListenersAlarm() throws Exception {
        assertTrue(web.call("startAlarm", "{\"sender\":\"Asha\",\"phone\":\"5550100\"}").getBoolean("success"));
        // The service is built from the intent startAlarm started, so it raises the alarm on its
        // first start.
        ServiceController<SOSListenerService> service =
                Robolectric.buildService(SOSListenerService.class, nextStartedService()).create().startCommand(0, 1);

        Alarm.assertRaised(web.activity, "Asha", "5550100");

        assertTrue(web.call("stopAlarm", "{}").getBoolean("success"));
        // stopAlarm also works by starting the service, here delivered to the same instance as
        // start id 2.
        service.withIntent(nextStartedService()).startCommand(0, 2);
        Alarm.assertEnded(web.activity);
    }
}
