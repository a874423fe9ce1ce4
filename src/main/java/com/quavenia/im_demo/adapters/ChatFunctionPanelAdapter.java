/*
 * Builds the grid cells of the chat function panel from a list of Integer keys, one cell per key.
 * The constructor loads two parallel arrays, icons and labels, in the order of the key constants
 * SEND_IMAGE (0) through SEND_VCARD (7), so each constant is also an array index. getView reads
 * the key at the requested position and shows the matching label with its icon drawn above the
 * text. Which functions appear, and in what order, depends only on the key list given to the
 * constructor.
 */
package com.quavenia.im_demo.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.quavenia.im_demo.R;

import java.util.List;

/**
 * Items are Integer function keys taken from the constants below, and the view type parameter is
 * GridView.
 */
public class ChatFunctionPanelAdapter extends BasicAdapter<Integer, GridView> {

    /**
     * 发送图片
     */
    public final static int SEND_IMAGE = 0;

    /**
     * 拍照发送
     */
    public final static int TAKE_PHOTO_TO_SEND = 1;

    /**
     * 语音、视频功能
     */
    public final static int MAKE_VOICE_CALL = 2;
    public final static int MAKE_VIDEO_CALL = 3;

    /**
     * 发送位置
     */
    public final static int SEND_LOCATION = 4;

    /**
     * 阅后即焚消息
     */
    public final static int SEND_BURN_MESSAGE = 5;

    /**
     * 发送视频消息
     */
    public final static int SEND_VIDEO = 6;

    /**
     * 发送名片
     */
    public final static int SEND_VCARD = 7;


    /**
     * Icons indexed by function key. Entry k must belong to the constant whose value is k, so
     * inserting or reordering an entry here shifts the icon of every cell after it.
     */
    private Drawable[] functionImages = null;

    /**
     * Labels indexed by function key in the same order as functionImages. The two arrays must stay
     * the same length and aligned with the constants.
     */
    private String[] functionName = null;

    /**
     * Loads every icon and label once, whatever keys are in keyList, so a panel that shows three
     * functions still holds all eight drawables and strings.
     */
    public ChatFunctionPanelAdapter(Context context, List<Integer> keyList) {
        super(context, keyList);
        functionImages = new Drawable[]{
                context.getResources().getDrawable(R.drawable.bg_function_image),
                context.getResources().getDrawable(R.drawable.bg_function_takepic),
                context.getResources().getDrawable(R.drawable.bg_function_voicecall),
                context.getResources().getDrawable(R.drawable.bg_function_vediocall),
                context.getResources().getDrawable(R.drawable.bg_function_location),
                context.getResources().getDrawable(R.drawable.ic_chat_burn),
                context.getResources().getDrawable(R.drawable.ic_chat_videomsg),
                context.getResources().getDrawable(R.drawable.ic_chat_vcard),
        };

        functionName = new String[]{
                context.getString(R.string.image),
                context.getString(R.string.take_photo),
                context.getString(R.string.voicecall),
                context.getString(R.string.vedio_chat),
                context.getString(R.string.location),
                context.getString(R.string.burn_after_read),
                context.getString(R.string.videomsg),
                context.getString(R.string.vcard)
        };
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // Reuses a recycled cell when the grid offers one and inflates a fresh cell only
        // otherwise. The label and icon lookup below runs in both cases, so a recycled cell is
        // fully rebound.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.chat_function_item, null);
        }
        TextView tv_function_name = (TextView) convertView.findViewById(R.id.tv_function);
        // Dispatches on the key, not on the position. With keyList [0, 2, 4], position 1 reads key
        // 2 and shows the voice call label and icon. A key outside 0 to 7 matches no case, so a
        // recycled cell keeps the text and icon it showed before.
        switch (list.get(i)) {
            case SEND_IMAGE:
                tv_function_name.setText(functionName[SEND_IMAGE]);
                Drawable drawable_send_image = functionImages[SEND_IMAGE];
                // setCompoundDrawables draws with the drawable's current bounds, so they are set
                // here to its minimum size; with empty bounds the icon would not show. The same
                // Drawable instance is shared by every cell that shows this key, so its bounds are
                // set again on each bind.
                drawable_send_image.setBounds(0, 0, drawable_send_image.getMinimumWidth(), drawable_send_image.getMinimumHeight());
                tv_function_name.setCompoundDrawables(null, drawable_send_image, null, null);
                break;
            case TAKE_PHOTO_TO_SEND:
                tv_function_name.setText(functionName[TAKE_PHOTO_TO_SEND]);
                Drawable drawable_take_photo = functionImages[TAKE_PHOTO_TO_SEND];
                drawable_take_photo.setBounds(0, 0, drawable_take_photo.getMinimumWidth(), drawable_take_photo.getMinimumHeight());
                tv_function_name.setCompoundDrawables(null, drawable_take_photo, null, null);
                break;
            case MAKE_VOICE_CALL:
                tv_function_name.setText(functionName[MAKE_VOICE_CALL]);
                Drawable drawable_voice_call = functionImages[MAKE_VOICE_CALL];
                drawable_voice_call.setBounds(0, 0, drawable_voice_call.getMinimumWidth(), drawable_voice_call.getMinimumHeight());
                tv_function_name.setCompoundDrawables(null, drawable_voice_call, null, null);
                break;
            case MAKE_VIDEO_CALL:
                tv_function_name.setText(functionName[MAKE_VIDEO_CALL]);
                Drawable drawable_video_call = functionImages[MAKE_VIDEO_CALL];
                drawable_video_call.setBounds(0, 0, drawable_video_call.getMinimumWidth(), drawable_video_call.getMinimumHeight());
                tv_function_name.setCompoundDrawables(null, drawable_video_call, null, null);
                break;
            case SEND_LOCATION:
                tv_function_name.setText(functionName[SEND_LOCATION]);
                Drawable drawable_location = functionImages[SEND_LOCATION];
                drawable_location.setBounds(0, 0, drawable_location.getMinimumWidth(), drawable_location.getMinimumHeight());
                tv_function_name.setCompoundDrawables(null, drawable_location, null, null);
                break;
            case SEND_BURN_MESSAGE:
                tv_function_name.setText(functionName[SEND_BURN_MESSAGE]);
                Drawable drawable_burn = functionImages[SEND_BURN_MESSAGE];
                drawable_burn.setBounds(0, 0, drawable_burn.getMinimumWidth(), drawable_burn.getMinimumHeight());
                tv_function_name.setCompoundDrawables(null, drawable_burn, null, null);
                break;
            case SEND_VIDEO:
                tv_function_name.setText(functionName[SEND_VIDEO]);
                Drawable send_video = functionImages[SEND_VIDEO];
                send_video.setBounds(0, 0, send_video.getMinimumWidth(), send_video.getMinimumHeight());
                tv_function_name.setCompoundDrawables(null, send_video, null, null);
                break;
            case SEND_VCARD:
                tv_function_name.setText(functionName[SEND_VCARD]);
                Drawable send_vcard = functionImages[SEND_VCARD];
                send_vcard.setBounds(0, 0, send_vcard.getMinimumWidth(), send_vcard.getMinimumHeight());
                tv_function_name.setCompoundDrawables(null, send_vcard, null, null);
                break;
        }
        // Each branch edits the same TextView, so the returned cell carries only the label and top
        // icon for this one key.
        return convertView;
    }
}
