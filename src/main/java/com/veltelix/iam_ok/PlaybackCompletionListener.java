/*
 * Reports a finished MediaPlayer playback, together with a Function0 follow-up action, to one of
 * two managers. Kind 0 goes to ChimeManager and any other kind to VoiceClockManager, and that
 * manager decides what to do with the player and the action.
 */
package com.veltelix.iam_ok;

import android.media.MediaPlayer;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int kind;
    public final kotlin.jvm.functions.Function0<Object> action;

    public PlaybackCompletionListener(kotlin.jvm.functions.Function0<Object> action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override public final void onCompletion(MediaPlayer mediaPlayer) {
        switch (kind) {
            case 0: { ChimeManager.onChimeCompleted(action, mediaPlayer); break; }
            default: { VoiceClockManager.onChimeDone(action, mediaPlayer); break; }
        }
    }
}
