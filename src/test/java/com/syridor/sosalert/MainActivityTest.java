/*
 * Runs the whole path from launch to alarm: builds MainActivity through WebLayer, checks the
 * bridge has SOSPlugin and has loaded its local page, then registers a profile through the plugin
 * pointing at a local AlertServer. The service intent that call started is used to build
 * SOSListenerService, the test waits for the phone to register, posts an SOS, and pumps the main
 * looper until the tone plays before checking the notification, volume and vibration. The finally
 * block releases the service and the node process even when an assertion fails.
 */
package com.syridor.sosalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The app's run: MainActivity starts, the page registers a profile, and an SOS from the alert server raises the alarm. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndRaisesTheAlarmOnAnIncomingSos() throws Exception {
        WebLayer web = new WebLayer();
        assertNotNull(web.activity.getBridge().getPlugin("SOSPlugin"));
        // The bridge serves its bundled page from this local origin.
        assertEquals("https://localhost", shadowOf(web.webView()).getLastLoadedUrl());
        try (InputStream page = web.activity.getAssets().open("public/index.html")) {
            // The packaged page must reach the plugin through Capacitor.Plugins.SOSPlugin, the
            // same name the bridge registered.
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Capacitor.Plugins.SOSPlugin"));
        }

        AlertServer server = new AlertServer();
        ServiceController<SOSListenerService> service = null;
        try {
            assertTrue(web.call("registerProfile",
                    "{\"phone\":\"5550100\",\"name\":\"Asha\",\"server\":\"" + server.url() + "\"}").getBoolean("success"));
            // Builds the service from the intent registerProfile started, as Android would deliver
            // it, with start id 1.
            service = Robolectric.buildService(SOSListenerService.class,
                    shadowOf(web.activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
            server.awaitRegistered("5550100");

            assertEquals(200, server.post("/sos", "{\"to\":\"5550100\",\"from\":\"Ravi\",\"phone\":\"5550111\"}"));
            SOSListenerService listener = service.get();
            // The tone starts from work arriving on other threads, so the looper is pumped and
            // polled instead of checked once.
            MainLooper.runUntil("the alarm tone", () -> Alarm.tonePlaying(listener));
            Alarm.assertRaised(web.activity, "Ravi", "5550111");
        } finally {
            if (service != null) service.destroy();
            server.stop();
        }
    }
}
