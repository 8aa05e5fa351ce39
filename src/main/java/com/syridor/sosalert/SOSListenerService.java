/*
 * Keeps a foreground service connected to a Socket.IO server over an OkHttp WebSocket, speaking
 * the Engine.IO v4 framing by hand, registering the stored phone and name and waiting for SOS
 * events. An "incoming_sos" event or a START_SOS_ALARM intent raises a full-screen notification,
 * maxes the volumes, starts vibration and plays a synthesized two-tone sound, optionally
 * interrupted after five seconds by a decoded voice note before the tone repeats. A "sos_stopped"
 * event, the notification's Stop action or a STOP_ALARM intent end it through stopAlarm. Socket
 * callbacks hand their work to a main-looper Handler, and the delayed alarm steps re-check
 * alarmRunning so a stop cancels them.
 */
package com.syridor.sosalert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class SOSListenerService extends Service {

    private static final String TAG = "SOSListenerService";

    /**
     * Preference file and keys are shared with SOSPlugin, which writes the same keys that connect
     * and register read.
     */
    public static final String PREFS   = "sos_prefs";
    public static final String KEY_PHONE  = "phone";
    public static final String KEY_NAME   = "name";
    public static final String KEY_SERVER = "server_url";

    /**
     * Sent both by SOSPlugin.stopAlarm and by the alarm notification's Stop action; both arrive in
     * onStartCommand.
     */
    public static final String ACTION_STOP_ALARM    = "STOP_ALARM";
    public static final String ACTION_UPDATE_PROFILE = "UPDATE_PROFILE";

    public static final String CHANNEL_SILENT = "sos_listener_channel";
    public static final String CHANNEL_ALARM  = "sos_alarm_channel";

    /**
     * Used for both synthesis and the AudioTrack format, so the 5-second tone buffer holds 44100 *
     * 5 = 220500 samples.
     */
    private static final int SAMPLE_RATE = 44100;

    private OkHttpClient httpClient;
    /**
     * Volatile because OkHttp callbacks read it on their own threads; onFailure and onClosed
     * compare against it to ignore sockets that were already replaced.
     */
    private volatile WebSocket webSocket;
    private Handler handler;
    private Runnable alarmCycle;

    private Vibrator   vibrator;
    private AudioTrack alarmTrack;
    private MediaPlayer voicePlayer;

    /**
     * Guards triggerAlarm against starting a second sound sequence and is re-checked by every
     * delayed alarm step; only stopAlarm clears it.
     */
    private boolean alarmRunning = false;
    private boolean playingVoice = false;
    /**
     * Set once the namespace CONNECT is confirmed; a pending reconnect task does nothing while it
     * is true.
     */
    private boolean connected    = false;
    /**
     * Backoff in milliseconds: each scheduleReconnect doubles it, giving waits of 3000, 6000,
     * 12000, 24000, then 30000 thereafter; onOpen resets it.
     */
    private int     reconnectDelay = 3000;

    @Override
    public void onCreate() {
        super.onCreate();
        // Main-looper handler, so socket events and delayed alarm steps all run on the main
        // thread, in sequence with stopAlarm.
        handler    = new Handler(Looper.getMainLooper());
        // A read timeout of 0 disables it so an idle socket waiting for alerts is not dropped,
        // while WebSocket pings every 25 s keep the link alive.
        httpClient = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .pingInterval(25, TimeUnit.SECONDS)
                .build();
        // Channels must exist before the first startForeground notification is posted on API 26+.
        createChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop alarm pressed in notification, or from the JS layer
        if (intent != null && ACTION_STOP_ALARM.equals(intent.getAction())) {
            stopAlarm();
            return START_STICKY;
        }
        // Alarm raised from the JS layer
        if (intent != null && "START_SOS_ALARM".equals(intent.getAction())) {
            // The plugin starts this action with startForegroundService, so the service has to go
            // foreground before raising the alarm; no voice note comes with it.
            startForeground(2, buildSilentNotification());
            triggerAlarm(intent.getStringExtra("sender_name"), intent.getStringExtra("sender_phone"), null);
            return START_STICKY;
        }
        // Profile update from JS layer
        if (intent != null && ACTION_UPDATE_PROFILE.equals(intent.getAction())) {
            String phone  = intent.getStringExtra("phone");
            String name   = intent.getStringExtra("name");
            String server = intent.getStringExtra("server");
            // An empty phone still counts as present and is saved, but connect then declines to
            // open a socket.
            if (phone != null) {
                getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                        .putString(KEY_PHONE,  phone)
                        .putString(KEY_NAME,   name)
                        .putString(KEY_SERVER, server)
                        .apply();
                // reconnect clears webSocket and posts a connect 500 ms later; the connect below
                // runs first and opens the new socket, so the delayed one finds it and returns.
                reconnect();
            }
        }
        // Id 2 is shared with the alarm notification, so each one replaces the other in place; a
        // sticky restart with a null intent also lands here and reconnects.
        startForeground(2, buildSilentNotification());
        connect();
        return START_STICKY;
    }

    /**
     * Started only through intents; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    // ── Socket.IO connect ──────────────────────────────────────────────────

    private void connect() {
        // Keeps one socket at a time; an open or pending socket makes this a no-op.
        if (webSocket != null) return;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String phone  = prefs.getString(KEY_PHONE, null);
        String server = prefs.getString(KEY_SERVER, "https://alerts.example");
        // No phone means no socket and no retry; the service idles until a profile update arrives.
        if (phone == null || phone.isEmpty()) return;

        String wsUrl = server.replace("https://", "wss://").replace("http://", "ws://")
                + "/socket.io/?EIO=4&transport=websocket";
        Request request = new Request.Builder().url(wsUrl).build();
        webSocket = httpClient.newWebSocket(request, new SIOListener());
    }

    private void reconnect() {
        // Cancelling before nulling means any later callback from the old socket no longer matches
        // webSocket and is ignored.
        if (webSocket != null) { webSocket.cancel(); webSocket = null; }
        connected = false;
        handler.postDelayed(this::connect, 500);
    }

    /**
     * Sends one Socket.IO EVENT frame, e.g. 42["register",{"phone":"555","name":"Ann"}]; missing
     * preferences are sent as empty strings.
     */
    private void register(WebSocket ws) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        try {
            JSONObject data = new JSONObject();
            data.put("phone", prefs.getString(KEY_PHONE, ""));
            data.put("name",  prefs.getString(KEY_NAME,  ""));
            JSONArray arr = new JSONArray();
            arr.put("register");
            arr.put(data);
            ws.send("42" + arr.toString());
        } catch (Exception e) { Log.e(TAG, "Register error", e); }
    }

    // ── Socket.IO listener ─────────────────────────────────────────────────

    private class SIOListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket ws, Response response) {
            // Resets backoff as soon as the WebSocket handshake succeeds, before the Socket.IO
            // handshake finishes.
            reconnectDelay = 3000;
            // Wait for EIO OPEN packet ('0') before sending anything
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            // Packets are matched by prefix; the EIO OPEN frame is "0" followed by handshake JSON,
            // and "40", "42" and "2" cannot collide because each test checks its leading
            // characters.
            if (text.startsWith("0")) {
                // EIO OPEN packet — send SIO namespace connect
                ws.send("40");
            } else if (text.equals("40") || text.startsWith("40{")) {
                // SIO namespace CONNECT confirmed — now safe to register
                connected = true;
                // Runs on every namespace connect, so each reconnect registers the phone again.
                register(ws);
            } else if (text.startsWith("2")) {
                // EIO PING from server — reply with PONG
                ws.send("3");
            } else if (text.startsWith("42")) {
                // SIO event
                handleEvent(text.substring(2));
            }
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            // A socket replaced by reconnect fails or closes later; only the current one may clear
            // state and schedule a retry.
            if (ws != webSocket) return;
            webSocket = null;
            connected = false;
            scheduleReconnect();
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            if (ws != webSocket) return;
            webSocket = null;
            connected = false;
            scheduleReconnect();
        }
    }

    // ── Handle Socket.IO events ────────────────────────────────────────────

    private void handleEvent(String json) {
        try {
            JSONArray arr   = new JSONArray(json);
            String    type  = arr.getString(0);

            if ("incoming_sos".equals(type)) {
                JSONObject d = arr.getJSONObject(1);
                String from      = d.optString("from",  "Someone");
                String phone     = d.optString("phone", "");
                String voiceNote = d.optString("voiceNote", null);
                // An empty voiceNote is treated as no voice note.
                if (voiceNote != null && voiceNote.isEmpty()) voiceNote = null;
                final String vn  = voiceNote;
                // Moves the alarm from the OkHttp thread onto the main thread.
                handler.post(() -> triggerAlarm(from, phone, vn));

            } else if ("sos_stopped".equals(type)) {
                handler.post(this::stopAlarm);
            }
        } catch (Exception e) { Log.e(TAG, "Event parse error", e); }
    }

    // ── Alarm ──────────────────────────────────────────────────────────────

    private void triggerAlarm(String from, String phone, String voiceNote) {
        // Show full-screen notification → wakes screen + shows on lock screen
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Replaces the silent foreground notification (same id 2) with the alarm one; this, volume
        // and vibration are re-applied even if an alarm is already running.
        if (nm != null) nm.notify(2, buildAlarmNotification(from, phone));

        maxVolume();
        startVibration();

        // A second SOS during an alarm stops here, so its voice note is not played.
        if (alarmRunning) return;
        alarmRunning = true;

        // Timeline with a voice note: tone at 0 s, at 5 s the tone stops and the note plays, then
        // the loop starts on completion or error. Without one, the loop starts at 5 s.
        playAlarmTone(); // immediate tone

        if (voiceNote != null) {
            handler.postDelayed(() -> {
                if (!alarmRunning) return;
                stopAlarmTone();
                playVoiceNote(voiceNote, () -> {
                    if (alarmRunning) startAlarmLoop();
                });
            }, 5000);
        } else {
            handler.postDelayed(() -> { if (alarmRunning) startAlarmLoop(); }, 5000);
        }
    }

    /**
     * Plays immediately, then the runnable re-posts itself every 6000 ms, each time replacing the
     * track; stopAlarm removes it from the handler.
     */
    private void startAlarmLoop() {
        playAlarmTone();
        alarmCycle = new Runnable() {
            @Override public void run() {
                if (!alarmRunning) return;
                playAlarmTone();
                handler.postDelayed(this, 6000);
            }
        };
        handler.postDelayed(alarmCycle, 6000);
    }

    private void maxVolume() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am == null) return;
        // Flag 0 changes the alarm, ring and media streams to their maximum without showing volume
        // UI.
        am.setStreamVolume(AudioManager.STREAM_ALARM,
                am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        am.setStreamVolume(AudioManager.STREAM_RING,
                am.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
        am.setStreamVolume(AudioManager.STREAM_MUSIC,
                am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        // Transient focus on the alarm stream with no listener; stopAlarm abandons it with the
        // same null listener.
        am.requestAudioFocus(null, AudioManager.STREAM_ALARM,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }

    // Two-tone alarm using AudioTrack
    private void playAlarmTone() {
        // Synthesis and track setup run on a new worker thread per call, keeping the main thread
        // free.
        new Thread(() -> {
            try {
                int total = SAMPLE_RATE * 5; // 5-second buffer
                short[] buf = new short[total];
                // half = 11025 samples = 0.25 s; i / half alternates even and odd every quarter
                // second, e.g. i = 11025 gives pos 1 and 660 Hz, so 5 s holds 20 alternating
                // 880/660 Hz segments at full amplitude.
                int half = (int)(SAMPLE_RATE * 0.25);

                for (int i = 0; i < total; i++) {
                    int pos = i / half;
                    double freq = (pos % 2 == 0) ? 880 : 660;
                    double angle = 2 * Math.PI * i * freq / SAMPLE_RATE;
                    buf[i] = (short)(Math.sin(angle) * Short.MAX_VALUE);
                }

                AudioAttributes aa = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                AudioFormat fmt = new AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build();

                // Inside a lambda "this" is the service, so this is the same lock as the
                // synchronized stopAlarmTone.
                synchronized (this) { // stopAlarm may run meanwhile
                    // Re-checked after synthesis so a stop that happened meanwhile does not start
                    // a new track.
                    if (!alarmRunning) return;
                    if (alarmTrack != null) {
                        try { alarmTrack.stop(); alarmTrack.release(); } catch (Exception ignored) {}
                        alarmTrack = null;
                    }
                    // Static mode needs the whole buffer up front: 220500 16-bit samples = 441000
                    // bytes.
                    alarmTrack = new AudioTrack.Builder()
                            .setAudioAttributes(aa)
                            .setAudioFormat(fmt)
                            .setBufferSizeInBytes(buf.length * 2)
                            .setTransferMode(AudioTrack.MODE_STATIC)
                            .build();

                    alarmTrack.write(buf, 0, buf.length);
                    // A loop count of -1 repeats until stop, so the 5 s buffer never runs out
                    // before the 6 s cycle replaces it.
                    alarmTrack.setLoopPoints(0, buf.length, -1); // infinite loop
                    alarmTrack.play();
                }
            } catch (Exception e) { Log.e(TAG, "AlarmTone error", e); }
        }).start();
    }

    private synchronized void stopAlarmTone() {
        if (alarmTrack != null) {
            try { alarmTrack.stop(); alarmTrack.release(); } catch (Exception ignored) {}
            alarmTrack = null;
        }
    }

    /**
     * Decodes and writes the note on a worker thread, then builds the MediaPlayer on the main
     * thread; onDone is posted on completion and on every error path, so the alarm loop resumes
     * either way.
     */
    private void playVoiceNote(String dataUrl, Runnable onDone) {
        new Thread(() -> {
            try {
                playingVoice = true;
                // Strips a data URL header, e.g. "data:audio/mp4;base64,AAAA" becomes "AAAA";
                // input without a comma is decoded as is.
                String base64 = dataUrl.contains(",") ? dataUrl.split(",", 2)[1] : dataUrl;
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                File tmp = File.createTempFile("sos_vn_", ".mp4", getCacheDir());
                try (FileOutputStream fos = new FileOutputStream(tmp)) { fos.write(bytes); }

                handler.post(() -> {
                    try {
                        if (voicePlayer != null) {
                            try { voicePlayer.release(); } catch (Exception ignored) {}
                        }
                        voicePlayer = new MediaPlayer();
                        voicePlayer.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build());
                        voicePlayer.setDataSource(tmp.getAbsolutePath());
                        voicePlayer.setVolume(1f, 1f);
                        // Completion releases the player and removes the temp file before handing
                        // control back through onDone.
                        voicePlayer.setOnCompletionListener(mp -> {
                            try { mp.release(); } catch (Exception ignored) {}
                            voicePlayer = null;
                            playingVoice = false;
                            tmp.delete();
                            if (onDone != null) handler.post(onDone);
                        });
                        // Prepared synchronously; the source is a local cache file.
                        voicePlayer.prepare();
                        voicePlayer.start();
                    } catch (Exception e) {
                        Log.e(TAG, "VoiceNote play error", e);
                        tmp.delete();
                        playingVoice = false;
                        if (onDone != null) handler.post(onDone);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "VoiceNote decode error", e);
                playingVoice = false;
                if (onDone != null) handler.post(onDone);
            }
        }).start();
    }

    private void startVibration() {
        try {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            // Off 0 ms, three 400 ms pulses with 200 ms gaps, then 600 ms rest; repeat index 0
            // loops the 2200 ms cycle until cancel.
            long[] p = {0, 400, 200, 400, 200, 400, 600};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createWaveform(p, 0));
            else
                vibrator.vibrate(p, 0);
        } catch (Exception e) { Log.e(TAG, "Vibrate error", e); }
    }

    /**
     * Called on the main thread and from onDestroy, and harmless with no alarm running. Flags
     * clear first so the tone thread and pending delayed steps see the stop; the silent
     * notification is restored last under id 2.
     */
    public void stopAlarm() {
        alarmRunning = false;
        playingVoice = false;
        if (alarmCycle != null) { handler.removeCallbacks(alarmCycle); alarmCycle = null; }
        stopAlarmTone();
        if (voicePlayer != null) {
            try { voicePlayer.stop(); } catch (Exception ignored) {}
            voicePlayer.release();
            voicePlayer = null;
        }
        if (vibrator != null) { try { vibrator.cancel(); } catch (Exception ignored) {} vibrator = null; }
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null) am.abandonAudioFocus(null);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(2, buildSilentNotification());
    }

    // ── Reconnect ──────────────────────────────────────────────────────────

    private void scheduleReconnect() {
        // Posts a retry after the current delay, then doubles it for the next failure, capped at
        // 30000 ms.
        handler.postDelayed(() -> { if (!connected) connect(); }, reconnectDelay);
        reconnectDelay = Math.min(reconnectDelay * 2, 30000);
    }

    // ── Notifications ──────────────────────────────────────────────────────

    private Notification buildSilentNotification() {
        // Tapping opens MainActivity; request code 0 is shared with the alarm's full-screen
        // intent, and FLAG_UPDATE_CURRENT updates that same PendingIntent.
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_SILENT)
                .setContentTitle("ArjunAstra is protecting you")
                .setContentText("Ready to receive emergency SOS alerts")
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true).setSilent(true).build();
    }

    private Notification buildAlarmNotification(String from, String phone) {
        // Full-screen intent opens app over lock screen
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent fullPi = PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Routes the Stop button back into onStartCommand; request code 2 keeps it separate from
        // the activity PendingIntent.
        Intent si = new Intent(this, SOSListenerService.class).setAction(ACTION_STOP_ALARM);
        PendingIntent stopPi = PendingIntent.getService(this, 2, si,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ALARM)
                .setContentTitle("🚨 SOS from " + from)
                .setContentText(phone.isEmpty() ? "Tap to open ArjunAstra" : "From: " + phone)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setFullScreenIntent(fullPi, true)
                .setContentIntent(fullPi)
                .addAction(android.R.drawable.ic_delete, "Stop Alarm", stopPi)
                .setOngoing(true).setAutoCancel(false).build();
    }

    private void createChannels() {
        // Before API 26 there are no channels; the builders' priorities apply instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;

        NotificationChannel ch = new NotificationChannel(CHANNEL_SILENT,
                "ArjunAstra Background", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Keeps ArjunAstra active for incoming SOS alerts");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);

        NotificationChannel ac = new NotificationChannel(CHANNEL_ALARM,
                "ArjunAstra SOS Alarm", NotificationManager.IMPORTANCE_HIGH);
        ac.setDescription("Full-screen SOS alarm notification");
        ac.setShowBadge(true);
        // The channel stays silent and still because the service plays the tone and drives the
        // vibrator itself.
        ac.setSound(null, null); // sound handled via AudioTrack
        ac.enableVibration(false);
        nm.createNotificationChannel(ac);
    }

    @Override
    public void onDestroy() {
        // Tears down the alarm and socket before asking for a fresh instance, so the new one
        // connects from scratch.
        stopAlarm();
        if (webSocket != null) { webSocket.cancel(); webSocket = null; }
        // Restart the service so it keeps listening
        Intent restart = new Intent(this, SOSListenerService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(restart);
            else startService(restart);
        } catch (Exception e) { Log.e(TAG, "Restart error", e); } // not allowed from the background on Android 12+
        super.onDestroy();
    }
}
