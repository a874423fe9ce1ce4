/*
 * A singleton Android Handler that burns messages: a message with what 17 carries a message id,
 * which is looked up, removed from its conversation and announced as burned. createInstance must
 * run with a Looper before getInstance returns anything but null, and clearInstance drops the
 * instance. Messages this client sent are burned on the async service after 5 seconds; received
 * ones are burned at once on the looper thread.
 */
package com.quavenia.im.chat.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.util.log.JXLog;

import java.util.concurrent.TimeUnit;

public final class MessageBurnHandler extends Handler {

    private final String burnTag = "burn";

    /**
     * 私有构造函数
     */
    private MessageBurnHandler(Looper looper) {
        super(looper);
    }

    /**
     * Removal comes before the event, so if removal throws, the burned event is not sent; any
     * exception is logged with the message and swallowed.
     */
    static void burnMessage(JXMessage jxMessage){
        try {
            long conversationId = jxMessage.getConversationId();
            MessageManager.getInstance().getConversationById(conversationId).removeMessage(jxMessage.getMessageId());
            JXEventNotifierManager.getInstance().sendMessageBurnedEvent(jxMessage);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, "burn", "atonce", "message="+ jxMessage.toString());
            JXLog.e(JXLog.Module.message, "burn", "atonce", e.getMessage(), e);
        }
    }


    private static MessageBurnHandler instance;


    public synchronized static void clearInstance() {
        instance = null;
    }

    /**
     * Only the first call creates the handler; later calls keep the existing looper until
     * clearInstance runs.
     */
    public synchronized static void createInstance(Looper looper) {
        if (null == instance) {
            instance = new MessageBurnHandler(looper);
        }
    }

    /**
     * 获取实例
     *
     * @return 单例
     */
    static synchronized MessageBurnHandler getInstance() {
        return instance;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 17:
                // obj must be the message id as a String; an id that MessageManager does not know
                // is ignored.
                final String messageId = (String) msg.obj;
                final JXMessage jxMessage = MessageManager.getInstance().getMessage(messageId);
                if (jxMessage != null) {
                    if (jxMessage.isSend()) {
                        JXAsyncService.getInstance().asyncExecute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // An interrupted sleep is ignored and the message is still
                                    // burned.
                                    TimeUnit.SECONDS.sleep(5);
                                } catch (InterruptedException e) {
                                }
                                burnMessage(jxMessage);
                            }
                        });
                    }else{
                        burnMessage(jxMessage);
                    }

                }
                break;
            default:
                break;
        }
    }

}
