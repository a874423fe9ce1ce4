/*
 * A dialog with the progress_dialog style and the loading layout, whose single text line
 * setMessage can change at any time.
 */
package com.quavenia.im_demo.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.quavenia.im_demo.R;

/**
 * 加载中对话框：转圈和一行提示文字
 */
public class LoadingDialog extends Dialog {

    private final TextView messageView;

    public LoadingDialog(Context context) {
        super(context, R.style.progress_dialog);
        setContentView(R.layout.loading_dialog);
        messageView = (TextView) findViewById(R.id.id_tv_loadingmsg);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }
}
