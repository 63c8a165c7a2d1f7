/*
 * The error-side counterpart of PlaybackCompletionListener, with the same kind split between
 * ChimeManager and VoiceClockManager.
 */
package com.veltelix.iam_ok;

import android.media.MediaPlayer;

public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final int kind;
    public final kotlin.jvm.functions.Function0<Object> action;

    public PlaybackErrorListener(kotlin.jvm.functions.Function0<Object> action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    /**
     * The manager's boolean is returned to MediaPlayer. True marks the error handled, while false
     * makes MediaPlayer also call its OnCompletionListener.
     */
    @Override public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        switch (kind) {
            case 0: { return ChimeManager.onChimeError(action, mediaPlayer, what, extra); }
            default: { return VoiceClockManager.onChimeError(action, mediaPlayer, what, extra); }
        }
    }
}
