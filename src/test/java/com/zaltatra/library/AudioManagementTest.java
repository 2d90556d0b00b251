/*
 * Checks, against Robolectric's shadow AudioManager, that AudioManagement reports music playback
 * as the audio service reports it, and that it asks for focus with itself as the listener.
 */
package com.zaltatra.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class AudioManagementTest {
    /**
     * JUnit makes a fresh instance for each test method, so these fields are built anew each time
     * and shadow state does not carry over between tests.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
    private final AudioManagement audioManagement = new AudioManagement(activity);

    @Test
    public void isMusicActiveFollowsPlayback() {
        assertFalse(audioManagement.isMusicActive());
        audio.setIsMusicActive(true);
        assertTrue(audioManagement.isMusicActive());
    }

    @Test
    public void requestAudioFocusAsksPermanentMusicFocus() {
        // The shadow grants focus by default. The request it records shows the listener, the music
        // stream and the permanent gain hint.
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, audioManagement.requestAudioFocus());
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        assertSame(audioManagement, request.listener);
        assertEquals(AudioManager.STREAM_MUSIC, request.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);

        // Only the next request is set to fail, so the failed result shows that AudioManagement
        // passes on the service's answer.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_FAILED, audioManagement.requestAudioFocus());
    }
}
