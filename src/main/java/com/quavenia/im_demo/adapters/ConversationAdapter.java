package com.quavenia.im_demo.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.models.Contact;
import com.quavenia.im_demo.utils.CommonUtils;
import com.quavenia.im_demo.utils.SmileUtils;

import java.util.List;

/**
 * Adapter for recent conversations. Pinned conversations get their own background, single chats
 * show a numeric unread badge, and group chats show only an unread dot.
 */
public class ConversationAdapter extends BasicAdapter<JXConversation, ListView> {
    private LayoutInflater mInflater; // 用于填充布局

    /**
     * @param context 上下文
     * @param list    数据集合
     */
    public ConversationAdapter(Context context, List<JXConversation> list) {
        super(context, list);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        conversationViewHold hold;

        if (convertView == null) {
            convertView = mInflater.inflate(
                    R.layout.recent_chat_item, null);
            hold = new conversationViewHold();
            hold.photoView = (ImageView) convertView.findViewById(R.id.img_photo);
            hold.nameTextView = (TextView) convertView.findViewById(R.id.txt_name);
            hold.lastmessageTextView = (TextView) convertView.findViewById(R.id.txt_last_message);
            hold.timeTextView = (TextView) convertView.findViewById(R.id.txt_last_message_time);
            hold.groupChatNewMessage = (ImageView) convertView.findViewById(R.id.iv_groupchat_newmessage);
            hold.singleChatNewMessage = (TextView) convertView.findViewById(R.id.iv_singlechat_newmessage);
            hold.rootLayout = (RelativeLayout) convertView.findViewById(R.id.root_rl);
            convertView.setTag(hold);
        } else {
            hold = (conversationViewHold) convertView.getTag();
        }

        JXConversation conversation = list.get(position);

        // Relative time label for the conversation's date. It is applied only when the
        // conversation has a last message type.
        String time = CommonUtils.readableTimeDifferenceFull(context, conversation.getDate());

        if (conversation != null) {
            //判断会话是否被置顶
            if (conversation.isTop()) {
                // Both branches set a background so a recycled row never keeps the pinned look.
                hold.rootLayout.setBackgroundResource(R.drawable.bg_conversation_top);
            } else {
                hold.rootLayout.setBackgroundResource(R.drawable.bg_conversation);
            }
            //获得会话类型
            if (conversation.getChatType() == JXMessage.ChatType.SINGLE_CHAT) {
                hold.groupChatNewMessage.setVisibility(View.INVISIBLE);
                // The name and avatar come from the contact info for the conversation's username.
                // The avatar hash uses the contact's username, so it matches the picture in the
                // contact list.
                Contact contact = DemoHelper.getInstance().getContactInfo(conversation.getUsername());
                hold.photoView.setImageResource(CommonUtils.getContactResId(contact.getUsername().hashCode()));
                hold.nameTextView.setText(contact.getNickname());
                //单聊未读消息数提醒view
                if (conversation.getUnreadCount() > 0) {
                    hold.singleChatNewMessage.setVisibility(View.VISIBLE);
                    hold.singleChatNewMessage.setText(String.valueOf(conversation.getUnreadCount()));
                } else {
                    hold.singleChatNewMessage.setVisibility(View.INVISIBLE);
                }

            } else {
                // Group chats always use the same fixed avatar.
                hold.photoView.setImageResource(R.drawable.bg_groupchat_photo);
                String subject = conversation.getSubject();
                // Only a null subject falls back to the username; an empty subject is shown as it
                // is.
                if (subject != null) {
                    hold.nameTextView.setText(subject);
                } else {
                    hold.nameTextView.setText(conversation.getUsername());
                }
                // The single-chat badge is hidden here because this row may have been recycled
                // from a single chat. The group dot shows for any nonzero unread count.
                hold.singleChatNewMessage.setVisibility(View.INVISIBLE);
                if (conversation.getUnreadCount() == 0) {
                    hold.groupChatNewMessage.setVisibility(View.INVISIBLE);
                } else {
                    hold.groupChatNewMessage.setVisibility(View.VISIBLE);
                }
            }

            // A null message type clears the preview and leaves the time label as it was.
            if (conversation.getMessageType() != null) {
                // A bar cycle value of 1 shows the burn message label in place of any content,
                // whatever the message type.
                if (conversation.getBarCycle() == JXMessage.BURN_AFTER_READ) {
                    hold.lastmessageTextView.setText(context.getResources().getString(R.string.burn_message));
                } else {
                    // A type with no case here leaves the preview text from the row's previous
                    // use.
                    switch (conversation.getMessageType()) {
                        case TEXT:
                            //消息如果有表情,会被转换成表情的String名字,用这个方法替换显示表情
                            Spannable span = SmileUtils.getSmiledText(context, conversation.getBody());
                            hold.lastmessageTextView.setText(span, TextView.BufferType.SPANNABLE);
                            break;
                        case IMAGE:
                            hold.lastmessageTextView.setText(context.getResources().getString(R.string.image_message));
                            break;
                        case VOICE:
                            hold.lastmessageTextView.setText(context.getResources().getString(R.string.voice_message));
                            break;
                        case VIDEO:
                            hold.lastmessageTextView.setText(context.getResources().getString(R.string.vedio_message));
                            break;
                        case NOTIFICATION:
                            // Notification bodies are shown as plain text, without smiley
                            // conversion.
                            hold.lastmessageTextView.setText(conversation.getBody());
                            break;
                        case VOICE_CALL:
                            hold.lastmessageTextView.setText(context.getResources().getString(R.string.audio_call_message));
                            break;
                        case VIDEO_CALL:
                            hold.lastmessageTextView.setText(context.getResources().getString(R.string.vedio_call_message));
                            break;
                        case LOCATION:
                            hold.lastmessageTextView.setText(context.getResources().getString(R.string.location_message));
                            break;
                        case VCARD:
                            hold.lastmessageTextView.setText(context.getResources().getString(R.string.vcard_message));
                            break;
                    }
                }
                hold.timeTextView.setText(time);
            } else {
                hold.lastmessageTextView.setText("");
            }
        }
        return convertView;
    }

    public void refresh(List<JXConversation> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    static class conversationViewHold {
        ImageView photoView;
        TextView nameTextView;
        TextView lastmessageTextView;
        TextView timeTextView;
        ImageView groupChatNewMessage;
        TextView singleChatNewMessage;
        RelativeLayout rootLayout;
    }
}
