/*
 * Runs a conversation screen whose rows come from a ChatAdapter over a copy of the conversation's
 * message list; refreshList copies the list again each time it is called. Every way of sending
 * (text, voice, panel actions, activity results) ends in send, which gives the message to the SDK,
 * refreshes and scrolls to the bottom. Message events from DemoHelper and from the SDK, and pull
 * to refresh, refresh the same adapter, while burnMode, paused and photoFile carry state between
 * the click, touch and result callbacks. onCreate must find every view before openConversation,
 * because opening resets the panel, burn and multi-select views; on a new intent or when
 * destroyed, a chat room that was open is left.
 */
package com.quavenia.im_demo.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.chat.common.dao.MessageDao;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.manager.JXEventNotifier;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.util.VoiceRecorder;
import com.quavenia.im_demo.Constants;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.adapters.ChatAdapter;
import com.quavenia.im_demo.adapters.ChatFunctionPanelAdapter;
import com.quavenia.im_demo.listeners.MessageEventListener;
import com.quavenia.im_demo.listeners.VoicePlayListener;
import com.quavenia.im_demo.utils.CommonUtils;
import com.quavenia.im_demo.utils.SmileUtils;
import com.quavenia.im_demo.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * One conversation: a single chat, a group chat or a chat room, chosen by the extras
 * extra_chat_with (user name, group id or room id) and extra_chat_type (0, 1, 2). It lists the
 * conversation's messages through ChatAdapter, sends every message kind from its input bar and
 * function panel, and follows new messages and status changes while it is open.
 */
public class ChatActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, View.OnTouchListener, MessageEventListener, JXEventListner {

    /**
     * Codes passed to startActivityForResult and matched in onActivityResult, where
     * REQUEST_LOCATION is handled before the RESULT_OK check.
     */
    private static final int REQUEST_IMAGE = 1;
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_LOCATION = 3;
    private static final int REQUEST_VIDEO = 4;
    /** UserInfoActivity is started with 5 by ChatAdapter and answers NICKNAME_CHANGED. */
    private static final int REQUEST_USER_INFO = 5;
    private static final int REQUEST_VCARD = 6;
    /** The burn cycle the conversation list recognises as burn-after-reading. */
    private static final int BURN_CYCLE = 1;
    /**
     * 35 smileys at 20 per page give two pages, 1 to 20 and 21 to 35, each with a delete cell
     * added at the end.
     */
    private static final int EXPRESSIONS = 35;
    private static final int EXPRESSIONS_PER_PAGE = 20;
    /**
     * Four recording level frames, chosen by amplitudeHandler.
     */
    private static final int[] AMPLITUDES = {R.drawable.ic_voic_amplitude_1, R.drawable.ic_voic_amplitude_2,
            R.drawable.ic_voic_amplitude_3, R.drawable.ic_voic_amplitude_4};

    /**
     * chatWith and chatType are replaced whenever another conversation is opened on the same
     * screen.
     */
    private String chatWith;
    private int chatType;
    private JXConversation conversation;
    private ChatAdapter adapter;
    /**
     * Read by every send path to decide whether the message gets BURN_CYCLE.
     */
    private boolean burnMode;
    /**
     * True between onPause and onResume; onEvent then leaves new messages unread.
     */
    private boolean paused;
    /**
     * Set when the camera is started and read back when its result arrives.
     */
    private File photoFile;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private EditText edtContent;
    private View inputArea, multiOperate, pressToSpeak, recordingHint, tooShortHint, burnMarker;
    private ImageView setVoiceView, amplitudeView;
    private TextView recordingHintText;
    private GridView functionPanel;
    private ViewPager expressionPager;

    private VoiceRecorder voiceRecorder;
    /**
     * Path returned by startRecord for the current press; it may be null, which onTouch treats as
     * too short.
     */
    private String voicePath;
    /**
     * Created while the activity is constructed on the main thread, so its messages and the
     * delayed hide posted in onTouch run there. Example: arg1 20000 gives 80000 / 32768 = 2, the
     * third frame; 32767 gives 3, and min keeps the index within the four frames.
     */
    private final Handler amplitudeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // arg1 is the peak amplitude (0..32767) since the last message
            amplitudeView.setImageResource(AMPLITUDES[Math.min(3, msg.arg1 * 4 / 32768)]);
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        actionbarLeftView.setImageResource(R.drawable.bg_back_arrow);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        listView = (ListView) findViewById(R.id.lv_chat);
        edtContent = (EditText) findViewById(R.id.edtContent);
        inputArea = findViewById(R.id.ll_input_area);
        multiOperate = findViewById(R.id.ll_multi_operate);
        pressToSpeak = findViewById(R.id.ll_press_to_speak);
        recordingHint = findViewById(R.id.rl_recording_hint);
        tooShortHint = findViewById(R.id.rl_too_short_hint);
        burnMarker = findViewById(R.id.iv_burn_marker);
        setVoiceView = (ImageView) findViewById(R.id.btn_set_voice);
        amplitudeView = (ImageView) findViewById(R.id.iv_voic_amplitude);
        recordingHintText = (TextView) findViewById(R.id.tv_recording_hint_text);
        functionPanel = (GridView) findViewById(R.id.gv_function_panel);
        expressionPager = (ViewPager) findViewById(R.id.vPager_expression);
        functionPanel.setOnItemClickListener(this);
        pressToSpeak.setOnTouchListener(this);
        // Each of these views sends its clicks to onClick below.
        for (int id : new int[]{R.id.btn_send, R.id.btn_set_voice, R.id.iv_add, R.id.iv_expression,
                R.id.tv_multi_delete, R.id.edtContent}) {
            findViewById(id).setOnClickListener(this);
        }
        // Needs expressionPager, so it runs after the views are found.
        initExpressions();
        // The recorder reports its levels to amplitudeHandler while recording.
        voiceRecorder = new VoiceRecorder(amplitudeHandler, 0);
        // Listeners are registered only when a conversation opened; otherwise the screen is
        // already finishing.
        if (openConversation(getIntent())) {
            DemoHelper.getInstance().addMessageEventListener(this);
            JXImManager.Message.getInstance().registerEventListener(this);
        }
    }

    /**
     * A notification or a search screen may bring this screen back with another conversation.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls see the new extras.
        setIntent(intent);
        String with = intent.getStringExtra(Constants.EXTRA_CHAT_WITH);
        // Reopens only when the extra names another id or another chat type; an intent without the
        // extra, or one for the same conversation, keeps the screen as it is.
        if (with != null && !(with.equals(chatWith) && chatType == intent.getIntExtra(Constants.EXTRA_CHAT_TYPE, 0))) {
            // Must run before openConversation, because leaveChatroom reads chatWith and chatType,
            // which opening overwrites.
            leaveChatroom();
            openConversation(intent);
        }
    }

    /**
     * False, and the screen closes, when the group or room is not stored here (left, disbanded).
     */
    private boolean openConversation(Intent intent) {
        chatWith = intent.getStringExtra(Constants.EXTRA_CHAT_WITH);
        chatType = intent.getIntExtra(Constants.EXTRA_CHAT_TYPE, Constants.CHAT_TYPE_SINGLE);
        // Lookup by id and SDK chat type; null means this group or room is not stored locally.
        conversation = JXImManager.Conversation.getInstance().getConversation(chatWith, getJXChatType());
        if (conversation == null) {
            ToastUtils.showShort(this, R.string.this_group_not_exist);
            finish();
            return false;
        }
        // Captured so the adapter keeps reading the conversation it was built for even after the
        // field points at another one.
        final JXConversation shown = conversation;
        adapter = new ChatAdapter(this, new ArrayList<JXMessage>(shown.getMessageList()), shown, chatWith) {
            /** The conversation's list changes on the SDK's threads; the rows take it up here, on the UI thread. */
            @Override
            public void refreshList() {
                list.clear();
                list.addAll(shown.getMessageList());
                super.refreshList();
            }
        };
        listView.setAdapter(adapter);
        // A reopened conversation starts with burn mode off, no multi-select and the panels
        // closed, whatever the previous one had.
        setBurnMode(false);
        enterMultiChoseState(false);
        markRead();
        String subject = intent.getStringExtra(Constants.EXTRA_GROUP_SUBJECT);
        if (chatType == Constants.CHAT_TYPE_SINGLE) {
            actionbarTitleView.setText(DemoHelper.getInstance().getContactInfo(chatWith).getNickname());
            actionbarRightView.setImageResource(R.drawable.bg_contact_info);
        } else {
            // Title order is the subject extra, then the stored subject, then the raw id; with no
            // extra and an empty stored subject, the id is shown.
            actionbarTitleView.setText(!TextUtils.isEmpty(subject) ? subject
                    : !TextUtils.isEmpty(conversation.getSubject()) ? conversation.getSubject() : chatWith);
            actionbarRightView.setImageResource(R.drawable.bg_group_info);
        }
        // Chat rooms get no info button.
        actionbarRightView.setVisibility(chatType == Constants.CHAT_TYPE_CHATROOM ? View.GONE : View.VISIBLE);
        // Scrolls to the newest message.
        listView.setSelection(adapter.getCount() - 1);
        return true;
    }

    private JXMessage.ChatType getJXChatType() {
        // Any chat type other than group or chat room, including an unknown value, maps to
        // SINGLE_CHAT.
        return chatType == Constants.CHAT_TYPE_GROUP ? JXMessage.ChatType.GROUP_CHAT
                : chatType == Constants.CHAT_TYPE_CHATROOM ? JXMessage.ChatType.CHATROOM : JXMessage.ChatType.SINGLE_CHAT;
    }

    /** DemoService compares this with a new message's conversation id to skip its notification. */
    public long getConversationID() {
        // -1 before any conversation has opened.
        return conversation == null ? -1 : conversation.getId();
    }

    /**
     * Received messages that are read by being shown. Images, voice, video, locations and burn
     * messages count as read when the user opens them from their row, or when the user leaves the
     * chat (onPause), which also clears the conversation's stored unread count.
     */
    private void markRead() {
        for (JXMessage message : conversation.getMessageList()) {
            // Burn messages and media types are skipped here and left to their rows or to onPause.
            if (message.isReceive() && !message.isRead() && !message.isBurnAfterRead()
                    && message.getType() != JXMessage.Type.IMAGE && message.getType() != JXMessage.Type.VOICE
                    && message.getType() != JXMessage.Type.VIDEO && message.getType() != JXMessage.Type.LOCATION) {
                message.setAsRead();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                onBackPressed();
                break;
            case R.id.iv_right:
                // Only the single chat profile is opened for a result, so a changed nickname can
                // update the title.
                if (chatType == Constants.CHAT_TYPE_SINGLE) {
                    startActivityForResult(new Intent(this, UserInfoActivity.class).putExtra("fromChatWindow", true)
                            .putExtra(Constants.EXTRA_USER_NAME, chatWith), REQUEST_USER_INFO);
                } else {
                    startActivity(new Intent(this, GroupInfoActivity.class).putExtra(Constants.EXTRA_GROUP_ID, chatWith));
                }
                break;
            case R.id.btn_send:
                String text = edtContent.getText().toString();
                // Empty text is ignored, and the field is cleared before the message is built.
                if (!TextUtils.isEmpty(text)) {
                    edtContent.setText("");
                    send(burnMode ? JXMessageUtil.createSendTextMessage(getJXChatType(), chatWith, text, BURN_CYCLE)
                            : JXMessageUtil.createSendTextMessage(getJXChatType(), chatWith, text));
                }
                break;
            case R.id.btn_set_voice:
                // Switches between the press to speak button and the text field; the icon shows
                // the mode a tap will switch to (keyboard while in voice mode), in its burn
                // variant when burn mode is on.
                boolean toVoice = pressToSpeak.getVisibility() != View.VISIBLE;
                pressToSpeak.setVisibility(toVoice ? View.VISIBLE : View.GONE);
                edtContent.setVisibility(toVoice ? View.GONE : View.VISIBLE);
                setVoiceView.setImageResource(burnMode ? (toVoice ? R.drawable.ic_chat_keyboard_burn : R.drawable.ic_chat_voice_burn)
                        : (toVoice ? R.drawable.ic_chat_keyboard : R.drawable.ic_chat_voice_normal));
                showPanel(null);
                break;
            case R.id.iv_add:
                // A second tap on the same button closes its panel, and opening one closes the
                // other through showPanel.
                showPanel(functionPanel.getVisibility() == View.VISIBLE ? null : functionPanel);
                break;
            case R.id.iv_expression:
                showPanel(expressionPager.getVisibility() == View.VISIBLE ? null : expressionPager);
                break;
            case R.id.edtContent:
                showPanel(null);
                break;
            case R.id.tv_multi_delete:
                new AlertDialog.Builder(this).setMessage(R.string.confirm_to_delete_message)
                        .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The selection map is keyed by message id; each entry marked true
                                // is removed from the conversation, and leaving multi-select then
                                // clears the map and refreshes the rows.
                                for (Map.Entry<String, Boolean> entry : adapter.getIsSelected().entrySet()) {
                                    if (entry.getValue()) {
                                        conversation.removeMessage(entry.getKey());
                                    }
                                }
                                enterMultiChoseState(false);
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
                break;
            default:
                break;
        }
    }

    /** Shows one of the two panels below the input bar, or neither. */
    private void showPanel(View panel) {
        // Null, or any view other than the two panels, hides both.
        functionPanel.setVisibility(panel == functionPanel ? View.VISIBLE : View.GONE);
        expressionPager.setVisibility(panel == expressionPager ? View.VISIBLE : View.GONE);
    }

    /**
     * Burn mode sends text, voice and images with a burn cycle; the panel then offers only those.
     */
    private void setBurnMode(boolean on) {
        burnMode = on;
        // The burn list from Arrays.asList is fixed-size and never edited; the full list is copied
        // into an ArrayList because removeAll on a fixed-size list throws when it would remove
        // something.
        List<Integer> keys = on ? Arrays.asList(ChatFunctionPanelAdapter.SEND_IMAGE, ChatFunctionPanelAdapter.TAKE_PHOTO_TO_SEND,
                ChatFunctionPanelAdapter.SEND_BURN_MESSAGE) : new ArrayList<Integer>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7));
        // Chat rooms get no call entries.
        if (!on && chatType == Constants.CHAT_TYPE_CHATROOM) {
            keys.removeAll(Arrays.asList(ChatFunctionPanelAdapter.MAKE_VOICE_CALL, ChatFunctionPanelAdapter.MAKE_VIDEO_CALL));
        }
        // The panel adapter is rebuilt on every switch, so its cells always match the current
        // mode.
        functionPanel.setAdapter(new ChatFunctionPanelAdapter(this, keys));
        burnMarker.setVisibility(on ? View.VISIBLE : View.GONE);
        edtContent.setBackgroundResource(on ? R.drawable.bg_edittext_burn : R.drawable.bg_input_edittext);
        pressToSpeak.setBackgroundResource(on ? R.drawable.bg_press_to_speak_burn : R.drawable.bg_press_to_speak);
        // Keeps the voice/keyboard icon in step with the current input mode, so switching burn
        // mode changes only its colouring.
        boolean voice = pressToSpeak.getVisibility() == View.VISIBLE;
        setVoiceView.setImageResource(on ? (voice ? R.drawable.ic_chat_keyboard_burn : R.drawable.ic_chat_voice_burn)
                : (voice ? R.drawable.ic_chat_keyboard : R.drawable.ic_chat_voice_normal));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Panel items are Integer action codes, not views or strings.
        int code = (Integer) parent.getItemAtPosition(position);
        switch (code) {
            case ChatFunctionPanelAdapter.SEND_IMAGE:
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_IMAGE);
                break;
            case ChatFunctionPanelAdapter.TAKE_PHOTO_TO_SEND:
                // The name comes from the current time in milliseconds under the app's external
                // photo directory; the camera writes to this file, and REQUEST_CAMERA reads it
                // back.
                photoFile = new File(getExternalFilesDir("photo"), System.currentTimeMillis() + ".jpg");
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile)), REQUEST_CAMERA);
                break;
            case ChatFunctionPanelAdapter.MAKE_VOICE_CALL:
            case ChatFunctionPanelAdapter.MAKE_VIDEO_CALL:
                // Voice and video calls share one path and differ only in callType.
                int callType = code == ChatFunctionPanelAdapter.MAKE_VOICE_CALL ? Constants.CALL_TYPE_VOICE : Constants.CALL_TYPE_VIDEO;
                // A single chat calls its partner directly; a group opens InviteActivity to choose
                // who is called.
                if (chatType == Constants.CHAT_TYPE_SINGLE) {
                    startActivity(new Intent(this, CallActivity.class).putExtra(Constants.EXTRA_USER_NAME, chatWith)
                            .putExtra(Constants.EXTRA_CALL_DIRECTION, Constants.CALL_OUT).putExtra(Constants.EXTRA_CALL_TYPE, callType));
                } else {
                    startActivity(new Intent(this, InviteActivity.class).putExtra(Constants.EXTRA_GROUP_ID, chatWith)
                            .putExtra(Constants.EXTRA_IS_MAKE_CALL, true).putExtra(Constants.EXTRA_CALL_TYPE, callType));
                }
                break;
            case ChatFunctionPanelAdapter.SEND_LOCATION:
                startActivityForResult(new Intent(this, AmapActivity.class), REQUEST_LOCATION);
                break;
            case ChatFunctionPanelAdapter.SEND_BURN_MESSAGE:
                // Toggling burn mode rebuilds the panel, so its cells change under the user.
                setBurnMode(!burnMode);
                break;
            case ChatFunctionPanelAdapter.SEND_VIDEO:
                startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), REQUEST_VIDEO);
                break;
            case ChatFunctionPanelAdapter.SEND_VCARD:
                startActivityForResult(new Intent(this, InviteActivity.class).putExtra("SEND_VCARD", true)
                        .putExtra("IS_SINGLECHAT", chatType == Constants.CHAT_TYPE_SINGLE).putExtra("CHAT_WITH", chatWith), REQUEST_VCARD);
                break;
            default:
                break;
        }
        // Every choice closes the panels, including the burn toggle.
        showPanel(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        JXMessage.ChatType type = getJXChatType();
        // -1 is passed when burn mode is off.
        int cycle = burnMode ? BURN_CYCLE : -1;
        // Handled first, because its result code is not RESULT_OK.
        if (requestCode == REQUEST_LOCATION) {
            // AmapActivity answers with its own result codes, not RESULT_OK
            if (resultCode == AmapActivity.LOCATION_RESULT_CODE) {
                // A missing coordinate is read as 0.
                send(JXMessageUtil.createSendLocationMessage(type, chatWith, data.getStringExtra(AmapActivity.EXTRA_ADDRESS),
                        data.getDoubleExtra(AmapActivity.EXTRA_LATITUDE, 0), data.getDoubleExtra(AmapActivity.EXTRA_LONGITUDE, 0)));
            }
            return;
        }
        // Every other request is ignored unless it returned RESULT_OK.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_IMAGE:
                // The picked content URI is turned into a file path; when no path comes back
                // nothing is sent.
                String path = data == null ? null : CommonUtils.getRealFilePath(this, data.getData());
                if (path != null) {
                    send(JXMessageUtil.createSendImageMessage(type, chatWith, new File(path), cycle));
                }
                break;
            case REQUEST_CAMERA:
                // Sent only if the camera wrote the file chosen in onItemClick.
                if (photoFile != null && photoFile.exists()) {
                    send(JXMessageUtil.createSendImageMessage(type, chatWith, photoFile, cycle));
                }
                break;
            case REQUEST_VIDEO:
                // Video is sent without a burn cycle; a duration the utility cannot read becomes
                // 0.
                String video = data == null ? null : CommonUtils.getRealFilePath(this, data.getData());
                if (video != null) {
                    String duration = CommonUtils.getVideoDuration(video);
                    send(JXMessageUtil.createSendVideoMessage(type, chatWith, new File(video),
                            duration == null ? 0 : Integer.parseInt(duration)));
                }
                break;
            case REQUEST_VCARD:
                // Contact and file path come from the extras InviteActivity returns for a vCard
                // pick.
                send(JXMessageUtil.createSendVcardMessage(type, chatWith, data.getStringExtra("VCARD_CONTACT"),
                        new File(data.getStringExtra("VCARD_PATH"))));
                break;
            case REQUEST_USER_INFO:
                // Only a single chat takes the returned nickname as its title.
                String nickname = data == null ? null : data.getStringExtra("NICKNAME_CHANGED");
                if (nickname != null && chatType == Constants.CHAT_TYPE_SINGLE) {
                    actionbarTitleView.setText(nickname);
                }
                // Rows are refreshed even when no nickname came back.
                adapter.refreshList();
                break;
            default:
                break;
        }
    }

    private void send(JXMessage message) {
        // Refreshes right after handing the message to the SDK so the new row appears, then
        // scrolls to it.
        JXImManager.Message.getInstance().sendMessage(message);
        adapter.refreshList();
        listView.setSelection(adapter.getCount() - 1);
    }

    /** Called from the resend dialog of a failed or rejected row. */
    public void reSendMessage(JXMessage message) {
        // Unlike send, this does not scroll, so the list stays where the user tapped.
        JXImManager.Message.getInstance().resendMessage(message);
        adapter.refreshList();
    }

    /**
     * Multi-select swaps the input bar for the delete bar; leaving it clears the selection.
     */
    public void enterMultiChoseState(boolean on) {
        multiOperate.setVisibility(on ? View.VISIBLE : View.GONE);
        inputArea.setVisibility(on ? View.GONE : View.VISIBLE);
        showPanel(null);
        // The adapter is reset only when it was in multi-select, so turning it off again costs no
        // redraw.
        if (!on && adapter.isMultiChoseState()) {
            adapter.setMultiChoseState(false);
            adapter.cleanSeleteMap();
            adapter.refreshList();
        }
    }

    /**
     * Press to speak: sliding up above the button cancels, a recording under a second is too short.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Any playing clip is stopped first, so a clip and a recording never run together.
                if (VoicePlayListener.voicePlayInstance != null && VoicePlayListener.isPlaying) {
                    VoicePlayListener.voicePlayInstance.stopPlayVoice();
                }
                v.setPressed(true);
                recordingHint.setVisibility(View.VISIBLE);
                recordingHintText.setText(R.string.sliding_to_cancel);
                // May be null; ACTION_UP then treats the press as too short.
                voicePath = voiceRecorder.startRecord(this);
                return true;
            case MotionEvent.ACTION_MOVE:
                // getY is relative to the button, so a negative value means the finger is above
                // its top edge and release will cancel.
                recordingHintText.setText(event.getY() < 0 ? R.string.canel_send_voice : R.string.sliding_to_cancel);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setPressed(false);
                recordingHint.setVisibility(View.GONE);
                // Released above the button, or a cancelled gesture, abandons the recording and
                // sends nothing.
                if (event.getY() < 0 || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    voiceRecorder.abandonRecord();
                    return true;
                }
                // The length is in milliseconds: 800 is too short, so the file is deleted and the
                // hint shows for one second; 1500 is sent with length 1500.
                int length = voiceRecorder.stopRecord();
                if (length < 1000 || voicePath == null) {
                    if (voicePath != null) {
                        CommonUtils.deleteFile(voicePath);
                    }
                    tooShortHint.setVisibility(View.VISIBLE);
                    amplitudeHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tooShortHint.setVisibility(View.GONE);
                        }
                    }, 1000);
                } else {
                    // Voice messages carry BURN_CYCLE in burn mode and -1 otherwise.
                    send(JXMessageUtil.createSendVoiceMessage(getJXChatType(), chatWith, new File(voicePath), length,
                            burnMode ? BURN_CYCLE : -1));
                }
                return true;
            default:
                return false;
        }
    }

    /** Pull to refresh loads the page of stored messages before the first one shown. */
    @Override
    public void onRefresh() {
        List<JXMessage> messages = conversation.getMessageList();
        // The first shown message is the anchor for the older page; an empty conversation loads
        // nothing.
        List<JXMessage> older = messages.isEmpty() ? new ArrayList<JXMessage>()
                : MessageDao.loadMessages(conversation.getId(), messages.get(0).getMessageId(),
                JXImManager.Config.getInstance().getLoadMessageSize());
        // Prepended to the conversation's own list, so the adapter's next copy includes them.
        messages.addAll(0, older);
        adapter.refreshList();
        // Keeps the message that was first at the top: after 20 older ones load, it sits at
        // position 20.
        listView.setSelection(older.size());
        // The spinner stops even when nothing was loaded.
        swipeRefreshLayout.setRefreshing(false);
    }

    /** Send status, progress and locally saved messages, on the UI thread (DemoHelper). */
    @Override
    public void onMessageStatusChanged(JXMessage jxMessage, int status) {
        adapter.refreshList();
    }

    /** New messages, receipts and burns from the SDK, on its own thread. */
    @Override
    public void onEvent(final JXEventNotifier notifier) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The event's data is cast to JXMessage; events for other conversations are
                // ignored.
                JXMessage message = (JXMessage) notifier.getData();
                if (message != null && message.getConversationId() == getConversationID()) {
                    // New messages are marked read only while this screen is showing; other events
                    // just refresh and scroll.
                    if (notifier.getEvent() == JXEventNotifier.Event.MESSAGE_NEW && !isFinishing() && !paused) {
                        markRead();
                    }
                    adapter.refreshList();
                    listView.setSelection(adapter.getCount() - 1);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While multi-select is on, back only leaves it.
        if (keyCode == KeyEvent.KEYCODE_BACK && adapter.isMultiChoseState()) {
            enterMultiChoseState(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // conversation is null when opening failed and the screen is finishing.
        if (conversation != null) {
            markRead();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // Leaving the screen clears the stored unread count, including media and burn messages,
        // and stops any clip.
        if (conversation != null) {
            conversation.markAllRead();
        }
        if (VoicePlayListener.voicePlayInstance != null && VoicePlayListener.isPlaying) {
            VoicePlayListener.voicePlayInstance.stopPlayVoice();
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners go first, so no event reaches the screen while it is torn down.
        DemoHelper.getInstance().removeMessageEventListener(this);
        JXImManager.Message.getInstance().removeEventListener(this);
        leaveChatroom();
        super.onDestroy();
    }

    /** SearchGroupChatAndChatRoom joins the room before it opens this screen; leaving it is ours. */
    private void leaveChatroom() {
        if (chatType == Constants.CHAT_TYPE_CHATROOM) {
            // Captured because chatWith can be replaced right after, when onNewIntent opens
            // another conversation.
            final String roomId = chatWith;
            // Leaving runs off the UI thread; a failure is only printed.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        JXImManager.Chatroom.getInstance().leave(roomId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Smiley pages: cells of the SmileUtils tokens expression_1..35 (drawables of the same name)
     * and a delete key at the end of each page.
     */
    private void initExpressions() {
        final List<View> pages = new ArrayList<View>();
        // start runs 1 and 21 for 35 smileys, one page each.
        for (int start = 1; start <= EXPRESSIONS; start += EXPRESSIONS_PER_PAGE) {
            final List<String> names = new ArrayList<String>();
            for (int i = start; i < start + EXPRESSIONS_PER_PAGE && i <= EXPRESSIONS; i++) {
                names.add(Constants.EXPRESSION_PREFIX + i);
            }
            // The delete cell is always the last one on each page.
            names.add("ic_delete");
            GridView grid = (GridView) View.inflate(this, R.layout.expression_gridview, null);
            grid.setAdapter(new ArrayAdapter<String>(this, R.layout.row_expression, names) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Recycled cells are reused instead of inflated again.
                    ImageView view = (ImageView) (convertView != null ? convertView
                            : View.inflate(ChatActivity.this, R.layout.row_expression, null));
                    // Each cell's drawable is looked up by the name in the list, including
                    // ic_delete.
                    view.setImageResource(getResources().getIdentifier(getItem(position), "drawable", getPackageName()));
                    return view;
                }
            });
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String name = names.get(position);
                    // The last position is the delete cell, which sends a key-down delete to the
                    // text field.
                    if (position == names.size() - 1) {
                        edtContent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                        return;
                    }
                    try {
                        // The token is read from the SmileUtils static field with the cell's name
                        // and inserted at the cursor as smiley text; when no such field exists,
                        // the error is printed and nothing is inserted.
                        String token = (String) SmileUtils.class.getField(name).get(null);
                        edtContent.getText().insert(edtContent.getSelectionStart(), SmileUtils.getSmiledText(ChatActivity.this, token));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            pages.add(grid);
        }
        // The pages are built once here and reused by the pager.
        expressionPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own view.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Adds the prebuilt page itself and returns it as the key.
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Only detaches the page; it stays in pages for reuse.
                container.removeView((View) object);
            }
        });
    }
}
