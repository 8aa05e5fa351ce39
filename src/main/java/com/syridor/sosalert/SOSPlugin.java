/*
 * Exposes to the JavaScript layer, through Capacitor, microphone permission, voice-note recording
 * and control of SOSListenerService. A recording goes to a cache file and comes back as a base64
 * audio/mp4 data URL, the form the service's voice-note player decodes. registerProfile writes the
 * same preferences the service reads and sends ACTION_UPDATE_PROFILE; startAlarm and stopAlarm
 * send action intents. mediaRecorder and recordingFile hold the recording state, so stopRecording
 * needs a prior startRecording, and a new start discards an unfinished recording.
 */
package com.syridor.sosalert;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;

@CapacitorPlugin(
    name = "SOSPlugin",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class SOSPlugin extends Plugin {

    // Non-null only while recording, always alongside recordingFile.
    private MediaRecorder mediaRecorder = null;
    private File recordingFile = null;

    // ── Microphone ─────────────────────────────────────────────────────────

    @PluginMethod
    public void requestMicPermission(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            JSObject r = new JSObject();
            r.put("granted", true);
            call.resolve(r);
            return;
        }
        // The string must match the @PermissionCallback method name; Capacitor resolves the same
        // call there after the prompt.
        requestPermissionForAlias("microphone", call, "micPermissionCallback");
    }

    @PermissionCallback
    private void micPermissionCallback(PluginCall call) {
        JSObject r = new JSObject();
        // A denial resolves with granted false instead of rejecting.
        r.put("granted", getPermissionState("microphone") == PermissionState.GRANTED);
        call.resolve(r);
    }

    // ── Voice Recorder ─────────────────────────────────────────────────────

    @PluginMethod
    public void startRecording(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            // After the prompt the same call continues in startRecordingAfterPermission.
            requestPermissionForAlias("microphone", call, "startRecordingAfterPermission");
            return;
        }
        doStartRecording(call);
    }

    @PermissionCallback
    private void startRecordingAfterPermission(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            // Unlike requestMicPermission, a denial here rejects the call.
            call.reject("Microphone permission denied");
            return;
        }
        doStartRecording(call);
    }

    private void doStartRecording(PluginCall call) {
        try {
            if (mediaRecorder != null) {
                // stop can throw when nothing was captured yet, so it is ignored and the
                // unfinished file deleted.
                try { mediaRecorder.stop(); } catch (Exception ignored) {}
                mediaRecorder.release();
                recordingFile.delete();
                mediaRecorder = null;
            }
            recordingFile = File.createTempFile("sos_voice_", ".mp4", getContext().getCacheDir());
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs this order: source, format, encoder and its settings, output
            // file, prepare, start; here AAC at 128 kbps, 44.1 kHz.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioEncodingBitRate(128000);
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setOutputFile(recordingFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
            call.resolve();
        } catch (Exception e) {
            // Clears state after a failed start so the next start begins fresh.
            if (mediaRecorder != null) { mediaRecorder.release(); mediaRecorder = null; }
            if (recordingFile != null) recordingFile.delete();
            call.reject("Failed to start recording: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stopRecording(PluginCall call) {
        if (mediaRecorder == null) { call.reject("No recording in progress"); return; }
        try {
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
            // Reads the whole file into memory, sized from its length.
            byte[] bytes = new byte[(int) recordingFile.length()];
            FileInputStream fis = new FileInputStream(recordingFile);
            fis.read(bytes);
            fis.close();
            String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            recordingFile.delete();
            recordingFile = null;
            JSObject r = new JSObject();
            // The prefix before the comma is what the service strips before decoding.
            r.put("dataUrl", "data:audio/mp4;base64," + base64);
            r.put("mimeType", "audio/mp4");
            call.resolve(r);
        } catch (Exception e) {
            if (mediaRecorder != null) { mediaRecorder.release(); mediaRecorder = null; }
            if (recordingFile != null) recordingFile.delete();
            call.reject("Failed to stop recording: " + e.getMessage());
        }
    }

    // ── Register profile with background service ───────────────────────────

    @PluginMethod
    public void registerProfile(PluginCall call) {
        // Missing values become empty strings; the service saves them again from the extras and,
        // with an empty phone, opens no socket.
        String phone  = call.getString("phone",  "");
        String name   = call.getString("name",   "");
        String server = call.getString("server", "https://alerts.example");

        Context ctx = getContext();
        ctx.getSharedPreferences(SOSListenerService.PREFS, Context.MODE_PRIVATE)
           .edit()
           .putString(SOSListenerService.KEY_PHONE,  phone)
           .putString(SOSListenerService.KEY_NAME,   name)
           .putString(SOSListenerService.KEY_SERVER, server)
           .apply();

        Intent i = new Intent(ctx, SOSListenerService.class);
        i.setAction(SOSListenerService.ACTION_UPDATE_PROFILE);
        i.putExtra("phone",  phone);
        i.putExtra("name",   name);
        i.putExtra("server", server);
        // On API 26+ the service is started as a foreground service and calls startForeground in
        // onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
        else ctx.startService(i);

        call.resolve();
    }

    // ── Trigger alarm from JS ──────────────────────────────────────────────

    @PluginMethod
    public void startAlarm(PluginCall call) {
        // No voice note is passed, so the service plays only the tone.
        String sender      = call.getString("sender", "Someone");
        String senderPhone = call.getString("phone",  "");
        Context ctx = getContext();
        Intent i = new Intent(ctx, SOSListenerService.class);
        i.setAction("START_SOS_ALARM");
        i.putExtra("sender_name",  sender);
        i.putExtra("sender_phone", senderPhone);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
        else ctx.startService(i);
        call.resolve();
    }

    @PluginMethod
    public void stopAlarm(PluginCall call) {
        Context ctx = getContext();
        Intent i = new Intent(ctx, SOSListenerService.class);
        i.setAction(SOSListenerService.ACTION_STOP_ALARM);
        // Uses plain startService on every API level, unlike the other two service calls.
        ctx.startService(i);
        call.resolve();
    }
}
