package com.syridor.sosalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithThePluginAndLoadsThePage() throws Exception {
        WebLayer web = new WebLayer();

        assertNotNull(web.activity.getBridge().getPlugin("SOSPlugin"));
        assertEquals("https://localhost", shadowOf(web.webView()).getLastLoadedUrl());
        try (InputStream page = web.activity.getAssets().open("public/index.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Capacitor.Plugins.SOSPlugin"));
        }
    }
}
