/*
 * A stateless completion listener that passes every finished MediaPlayer to
 * SoundBroadcastReceiver.onChimeCompleted, so one instance can serve any number of players.
 */
package com.veltelix.iam_ok;

import android.media.MediaPlayer;

public final class SoundCompletionListener implements MediaPlayer.OnCompletionListener {
    public SoundCompletionListener() {
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        SoundBroadcastReceiver.onChimeCompleted(mediaPlayer);
    }
}
