/*
 * Wraps the system AudioManager for one activity so callers can ask whether music is playing and
 * request audio focus. The object registers itself as the focus listener, so focus changes the
 * system reports arrive in onAudioFocusChange, which only logs them.
 */
package com.zaltatra.library;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public class AudioManagement implements AudioManager.OnAudioFocusChangeListener {
    private Activity currentActivity;

    private AudioManager audioManager;

    public AudioManagement(Activity currentActivity) {
        this.currentActivity = currentActivity;
        // The service is looked up once, through the application context, and both public methods
        // reuse it.
        audioManager = (AudioManager) this.currentActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean isMusicActive() {
        boolean isActive = audioManager.isMusicActive();
        Log.d(getClass().getSimpleName(), "isMusicActive : " + isActive);
        return isActive;
    }

    public int requestAudioFocus() {
        boolean isActive = audioManager.isMusicActive();
        // Requests indefinite focus on the music stream with this object as the listener; the int
        // the system returns is passed to the caller unchanged.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        Log.d(getClass().getSimpleName(), "requestAudioFocus : " + isActive);
        return result;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(getClass().getSimpleName(), "onAudioFocusChange : " + focusChange);
    }
}
