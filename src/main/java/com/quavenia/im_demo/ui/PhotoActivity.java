package com.quavenia.im_demo.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.quavenia.im.chat.common.message.FileMessage;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.listeners.MessageEventListener;
import com.quavenia.im_demo.utils.CommonUtils;
import com.quavenia.im_demo.utils.ToastUtils;

import java.io.File;

/**
 * Full-screen view of an image message, or the download step of a video message, on the
 * translucent theme that BaseActivity gives this class. Extras from ChatAdapter: MessageID, and
 * LocalUrl for an image, or LocalPath, thumbnailPath and isImage=false for a video. A missing
 * original is downloaded with a progress bar; a video then opens in the system player. A tap
 * closes the screen.
 */
public class PhotoActivity extends BaseActivity implements MessageEventListener {

    private ImageView imageView;
    private ProgressBar progressBar;
    private String messageId;
    private boolean isImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        imageView = (ImageView) findViewById(R.id.iv_image_message);
        progressBar = (ProgressBar) findViewById(R.id.pb);
        imageView.setOnClickListener(this);
        messageId = getIntent().getStringExtra("MessageID");
        isImage = getIntent().getBooleanExtra("isImage", true);
        String path = getIntent().getStringExtra(isImage ? "LocalUrl" : "LocalPath");
        if (path != null && CommonUtils.fileIsExists(path)) {
            show(path);
            return;
        }
        String thumbnail = getIntent().getStringExtra("thumbnailPath");
        if (thumbnail != null && CommonUtils.fileIsExists(thumbnail)) {
            Glide.with(this).load(new File(thumbnail)).fitCenter().into(imageView);
        }
        progressBar.setVisibility(View.VISIBLE);
        DemoHelper.getInstance().addMessageEventListener(this);
        JXImManager.Message.getInstance().download(messageId);
    }

    private void show(String path) {
        progressBar.setVisibility(View.GONE);
        if (isImage) {
            Glide.with(this).load(new File(path)).fitCenter().into(imageView);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(path)), "video/mp4"));
            finish();
        }
    }

    /** Download events arrive on the UI thread through DemoHelper. */
    @Override
    public void onMessageStatusChanged(JXMessage message, int status) {
        if (message == null || !message.getMessageId().equals(messageId)) {
            return;
        }
        if (status == ON_SUCCESS) {
            show(((FileMessage) message).getLocalUrl());
        } else if (status == ON_ERROR) {
            progressBar.setVisibility(View.GONE);
            ToastUtils.showShort(this, getString(R.string.original_image_download_fial));
        } else if (status == ON_PROGRESS) {
            progressBar.setProgress(message.getProgress());
        }
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        DemoHelper.getInstance().removeMessageEventListener(this);
        super.onDestroy();
    }
}
