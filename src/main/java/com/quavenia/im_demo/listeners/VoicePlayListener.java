/*
 * Handles taps on one voice message row by playing the message's local file through a MediaPlayer
 * this listener owns. Its static fields are shared by every row's listener: a tap first stops
 * whichever listener played last, and stopPlayVoice resets the shared state and asks the adapter
 * to redraw. The order in playVoice is audio routing, preparing the player, publishing the shared
 * state and starting, then the row animation and read state.
 */
package com.quavenia.im_demo.listeners;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.VoiceMessage;
import com.quavenia.im_demo.Constants;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.utils.CommonUtils;
import com.quavenia.im_demo.utils.SharedPreferencesUtils;

/**
 * Plays a voice row's clip when it is tapped. One clip plays at a time: voicePlayInstance is the
 * listener that is playing, isPlaying says whether it still is, and DemoHelper's playing message
 * id tells ChatAdapter which row animates. A second tap on the playing row stops it. The clip goes to
 * the speaker or the earpiece as SettingActivity's speaker mode says.
 */
public class VoicePlayListener implements View.OnClickListener {

    /**
     * Points at the listener that started playback last; stopping does not clear it, so callers
     * check isPlaying as well.
     */
    public static VoicePlayListener voicePlayInstance = null;
    public static boolean isPlaying = false;

    /**
     * The constructor casts its message to VoiceMessage, so passing any other kind throws
     * ClassCastException there.
     */
    private final VoiceMessage message;
    private final ImageView unreadDot;
    private final ImageView playingView;
    private final BaseAdapter adapter;
    private final Context context;
    /**
     * Non-null only between a successful prepare and the next stopPlayVoice of this listener.
     */
    private MediaPlayer mediaPlayer;

    public VoicePlayListener(JXMessage message, ImageView unreadDot, ImageView playingView, BaseAdapter adapter,
                             Context context) {
        this.message = (VoiceMessage) message;
        this.unreadDot = unreadDot;
        this.playingView = playingView;
        this.adapter = adapter;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        if (isPlaying && voicePlayInstance != null) {
            // Compared before stopping, because stopPlayVoice clears the playing id; a tap on the
            // playing row only stops it, while a tap on another row stops the old clip and plays
            // this one.
            boolean same = message.getMessageId().equals(DemoHelper.getInstance().getPlayingMsgID());
            voicePlayInstance.stopPlayVoice();
            if (same) {
                return;
            }
        }
        playVoice();
    }

    private void playVoice() {
        String path = message.getLocalUrl();
        // With no local file the tap does nothing, and the shared state is left as it is.
        if (path == null || !CommonUtils.fileIsExists(path)) {
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The setting defaults to true, so the speaker is used until the user turns it off.
        boolean speakerMode = (Boolean) SharedPreferencesUtils.getParam(context,
                Constants.SP_SETTING_SPEAKERPHONE_MODE, true);
        audioManager.setMode(speakerMode ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(speakerMode);
        mediaPlayer = new MediaPlayer();
        // prepare is synchronous; on failure the player is released and playback stops there,
        // before any shared state, animation or read flag is touched.
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }
        // Reaching the end runs the same stop as a second tap, so the row returns to its still
        // frame.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlayVoice();
            }
        });
        // Published before start so the adapter's redraws and the next tap see this row as the
        // playing one.
        voicePlayInstance = this;
        isPlaying = true;
        DemoHelper.getInstance().setPlayingMsgID(message.getMessageId());
        mediaPlayer.start();
        // The animation resource depends on the message direction, and the cast that follows needs
        // that resource to load as an AnimationDrawable.
        playingView.setImageResource(message.getDirect() == JXMessage.Direction.SEND ? R.anim.voice_send : R.anim.voic_recive);
        ((AnimationDrawable) playingView.getDrawable()).start();
        // Only received clips are marked read, and the unread dot is hidden at once rather than on
        // the next redraw.
        if (message.getDirect() == JXMessage.Direction.RECEIVE) {
            message.setAsRead();
            if (unreadDot != null) {
                unreadDot.setVisibility(View.INVISIBLE);
            }
        }
    }

    /** Stops the clip; the adapter then draws every row with its still frame. */
    public void stopPlayVoice() {
        // When this listener holds no player, only the shared state is reset; otherwise the player
        // is released and the audio mode set for playback goes back to normal.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        }
        isPlaying = false;
        DemoHelper.getInstance().setPlayingMsgID(null);
        adapter.notifyDataSetChanged();
    }
}
