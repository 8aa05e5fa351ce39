package com.syridor.sosalert;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** The speaker: Robolectric's AudioTrack, taking 16-bit samples as well, as the alarm tone writes them. */
@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        return sizeInShorts;
    }
}
