/*
 * Displays one text, voice or image message passed in the intent as a Parcelable under
 * "JXMessage". It marks the message read on open and calls burn on it when the activity pauses,
 * after which the screen finishes. onCreate reveals only the views for the message's type and
 * direction. A received image without a local file shows its thumbnail while the original
 * downloads. messageEventListener, registered in initView and removed in onDestroy, then swaps in
 * the original and drives the progress bar. Voice plays through a MediaPlayer with a frame
 * animation: sent voice starts at once and closes the screen when it ends, while received voice
 * plays on tap.
 */
package com.quavenia.im_demo.ui;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavenia.im.chat.common.message.ImageMessage;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.common.message.VoiceMessage;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.listeners.MessageEventListener;
import com.quavenia.im_demo.listeners.VoicePlayListener;
import com.quavenia.im_demo.utils.Logger;
import com.quavenia.im_demo.utils.ToastUtils;

import java.io.File;

public class BurnMessageActivity extends BaseActivity {

    private RelativeLayout sendVoiceLayout;
    private RelativeLayout recVoiceLayout;
    private TextView sendVoiceView;
    private TextView recVoiceView;
    private TextView textView;

    private ImageView imageMessageView;
    private ProgressBar progressBar;
    private TextView sendDurTextView;
    private TextView recDurTextView;
    private Button backButton;

    private JXMessage message;
    private VoiceMessage voiceMessage;
    private ImageMessage imageMessage;

    private ImageView playSendVoiceView;
    private ImageView playRecVoiceView;

    //动画相关
    private AnimationDrawable voiceAnimation = null;
    private MediaPlayer mediaPlayer = null;
    /**
     * True from a successful start until stopPlayVoice runs. A tap on received voice checks it to
     * restart playback from the beginning rather than start a second player.
     */
    public boolean isPlaying = false;


    MessageEventListener messageEventListener = new MessageEventListener() {
        @Override
        public void onMessageStatusChanged(final JXMessage message, int status) {
            // Events arrive for every message, so only the one whose id matches the image shown
            // here is handled. For a non-image message imageMessage is null and every event is
            // ignored. View changes go through runOnUiThread so they happen on the UI thread,
            // whichever thread delivers the event.
            if (message != null && imageMessage != null && message.getMessageId().equals(imageMessage.getMessageId())) {
                // status: 0 success, 1 error, 2 in progress
                switch (status) {
                    case MessageEventListener.ON_SUCCESS:
                        Logger.e("photo activity , on success");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Glide.with(BurnMessageActivity.this)
                                        .load(new File(imageMessage.getLocalUrl())).crossFade()
                                        .into(imageMessageView);
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        break;
                    case MessageEventListener.ON_ERROR:
                        Logger.e("photo activity , on error");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                ToastUtils.showShort(BurnMessageActivity.this, getString(R.string.original_image_download_fial));
                            }
                        });
                        break;
                    case MessageEventListener.ON_PROGRESS:
                        Logger.e("photo activity , on progress");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.VISIBLE);
                                // Reads the progress from the event's message, not from the
                                // imageMessage field.
                                progressBar.setProgress(message.getProgress());
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * 处理图片消息
     */
    private void handlerImageMessage(ImageMessage imageMessage) {
        final String localPath = imageMessage.getLocalUrl();
        String thumbnailUrl = imageMessage.getThumbnailUrl();
        // A sent image is shown from its local path directly. A received one is shown from that
        // path only when the file exists.
        if (imageMessage.getDirect() == JXMessage.Direction.SEND) {/*发送的图片消息*/
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Glide.with(BurnMessageActivity.this).load(new File(localPath)).crossFade().into(imageMessageView);
                    progressBar.setVisibility(View.GONE);
                }
            });

        } else {/*接收到的图片消息*/
            // Otherwise the thumbnail path is loaded as a local File, or null when there is none,
            // and the original is requested by message id. The download's result reaches
            // messageEventListener, which replaces the thumbnail and hides the progress bar.
            if (localPath != null && fileIsExists(localPath)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.with(BurnMessageActivity.this).load(new File(localPath)).crossFade().into(imageMessageView);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            } else {
                //显示缩略图
                Glide.with(this).load(thumbnailUrl == null ? null : new File(thumbnailUrl)).crossFade().into(imageMessageView);
                //下载原图
                JXImManager.Message.getInstance().download(imageMessage.getMessageId());
            }
        }
    }


    private void initView() {
        textView = (TextView) findViewById(R.id.tv_text_message);
        backButton = (Button) findViewById(R.id.btn_back_and_burn);

        //发送的语音消息
        sendVoiceLayout = (RelativeLayout) findViewById(R.id.rl_send_voice_message);
        sendVoiceView = (TextView) findViewById(R.id.tv_send_voice_message);
        playSendVoiceView = (ImageView) findViewById(R.id.iv_send_voice_play);
        sendDurTextView = (TextView) findViewById(R.id.tv_send_voice_message_duration);

        //接收到的语音消息
        recVoiceLayout = (RelativeLayout) findViewById(R.id.rl_recv_voice_message);
        recVoiceView = (TextView) findViewById(R.id.tv_recv_voice_message);
        playRecVoiceView = (ImageView) findViewById(R.id.iv_recv_voice_play);
        recDurTextView = (TextView) findViewById(R.id.tv_rec_voice_message_duration);

        imageMessageView = (ImageView) findViewById(R.id.iv_image_message);
        progressBar = (ProgressBar) findViewById(R.id.pb);

        backButton.setOnClickListener(this);
        backButton.bringToFront();

        DemoHelper.getInstance().addMessageEventListener(messageEventListener);

    }

    /**
     * Returns false on any exception from building or checking the File, including the
     * NullPointerException that new File(null) throws.
     */
    public boolean fileIsExists(String strFile) {
        boolean exists = false;
        try {
            File f = new File(strFile);
            if (f.exists()) {
                exists = true;
            }

        } catch (Exception e) {
            exists = false;

        }
        return exists;

    }

    /**
     * Builds a blank string whose width grows with the duration, so the voice bubble widens for
     * longer clips. It is 7 spaces plus 3 per second, so 4 seconds gives 19 spaces.
     */
    public String getVoicLength(int length) {
        StringBuilder lengthBuilder = new StringBuilder();
        lengthBuilder.append("       ");

        for (int i = 0; i < length; i++) {
            lengthBuilder.append("   ");
        }
        return lengthBuilder.toString();
    }

    public void handlerVoiceMessage() {
        VoiceMessage voiceMsg = (VoiceMessage) message;
        // The duration is in milliseconds and integer division drops the remainder, so 4500 ms
        // shows as 4'' and any clip under a second shows as 0''.
        int duration = voiceMsg.getDuration() / 1000;

        if (message.getDirect() == JXMessage.Direction.RECEIVE) {
            recDurTextView.setText(String.valueOf(duration) + "''");
            if (getVoicLength(duration) != null) {
                recVoiceView.setText(getVoicLength(duration));
            }

            // Received voice waits for a tap. Sent voice starts playing straight away in the
            // branch below.
            recVoiceView.setOnClickListener(this);


        } else {
            sendDurTextView.setText(String.valueOf(duration) + "''");
            if (getVoicLength(duration) != null) {
                sendVoiceView.setText(getVoicLength(duration));
            }

            playVoice(voiceMsg.getLocalUrl());
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_recv_voice_message:
                //语音播放
                if (isPlaying) {
                    // Stopping first releases the current player, so a tap during playback
                    // restarts the clip from the start instead of overlapping it.
                    stopPlayVoice();
                    playVoice(voiceMessage.getLocalUrl());
                } else {
                    playVoice(voiceMessage.getLocalUrl());
                }
                break;
            // Both the bottom button and the bar's back icon just finish. The burn happens in
            // onPause as the activity leaves the foreground.
            case R.id.btn_back_and_burn:
                finish();
                break;
            case R.id.iv_left:
                finish();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_burn_message);
        actionbarLeftView.setImageResource(R.drawable.bg_back_arrow);
        initView();

        // The intent must carry the message, since it is used at once. It is marked read before
        // anything is shown.
        message = getIntent().getParcelableExtra("JXMessage");
        message.setAsRead();
        Logger.d("message  = " + message);

        switch (message.getType()) {/*判断消息类型*/

            case TEXT:/*文本*/
                TextMessage txtMsg = (TextMessage) message;
                textView.setVisibility(View.VISIBLE);
                textView.setText(txtMsg.getContent());
                break;
            case VOICE:/*语音*/
                voiceMessage = (VoiceMessage) message;

                if (message.getDirect() == JXMessage.Direction.SEND) {
                    sendDurTextView.setVisibility(View.VISIBLE);
                    sendVoiceLayout.setVisibility(View.VISIBLE);
                } else {
                    recVoiceLayout.setVisibility(View.VISIBLE);
                }
                handlerVoiceMessage();
                break;
            case IMAGE:/*图片*/
                imageMessageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                imageMessage = (ImageMessage) message;
                handlerImageMessage(imageMessage);


                break;

            default:
                break;
        }


    }

    @Override
    protected void onDestroy() {
        DemoHelper.getInstance().removeMessageEventListener(messageEventListener);
        stopPlayVoice();
        // Also stops playback held by VoicePlayListener's static instance, if one is playing, so
        // no voice keeps sounding after this screen closes.
        if (VoicePlayListener.voicePlayInstance != null && VoicePlayListener.isPlaying) {
            VoicePlayListener.voicePlayInstance.stopPlayVoice();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.d("on pause , burn");
        // burn runs on every pause, whether it comes from the back button, the end of a sent voice
        // clip or the user switching away. finish follows, so the screen does not return once the
        // message is burned.
        message.burn();
        finish();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    //播放语音
    public void playVoice(String fileName) {

        // If the file is missing nothing plays. Setup errors are logged and the player released,
        // so isPlaying stays false and no animation starts.
        if (new File(fileName).exists()) {

            // A fresh player is made on each call. Before onClick calls this again, it releases
            // any earlier player through stopPlayVoice.
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(fileName);
                mediaPlayer.prepare();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Releases the player and nulls it before stopPlayVoice runs, so that
                        // method skips stop and release on a player already released. For sent
                        // voice the screen then finishes, which burns the message through onPause.
                        mediaPlayer.release();
                        mediaPlayer = null;
                        stopPlayVoice(); // stop animation
                        if (message.getDirect() == JXMessage.Direction.SEND) {
                            finish();
                        }
                    }

                });
                mediaPlayer.start();
                isPlaying = true;
                showAnim();

            } catch (Exception e) {
                Logger.e("play voice failed: " + e);
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * 播放动画设置
     */
    public void showAnim() {

        // The play icon is swapped to an animation resource and its drawable is cast to
        // AnimationDrawable, so these resources must inflate to frame animations.
        if (message.getDirect() == JXMessage.Direction.SEND) {
            playSendVoiceView.setImageResource(R.anim.voice_send);
            voiceAnimation = (AnimationDrawable) playSendVoiceView.getDrawable();
        } else {
            playRecVoiceView.setImageResource(R.anim.voic_recive);
            voiceAnimation = (AnimationDrawable) playRecVoiceView.getDrawable();
        }
        voiceAnimation.start();
    }

    // 停止播放语音
    public void stopPlayVoice() {

        // Can be called when nothing is playing, as in onDestroy, because the animation and the
        // player are each checked for null first. The still icon for the message's direction is
        // put back.
        if (message.getDirect() == JXMessage.Direction.SEND) {
            playSendVoiceView.setImageResource(R.drawable.voice_send_playing_a3);
        } else {
            playRecVoiceView.setImageResource(R.drawable.voice_rec_playing_a3);
        }
        if (voiceAnimation != null) {
            voiceAnimation.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        isPlaying = false;
    }

}
