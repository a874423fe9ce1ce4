/*
 * Downloads the file attached to an incoming chat message and then passes the message on. run
 * picks a remote source and a local destination by message type, blocks on the manager's network
 * condition, and starts a download through FileStorage whose listener reports the outcome. Image
 * and rich-text messages are only updated in the message store and reported as delivered, failed
 * or in progress. Other types are attached to their conversation through MessageManager and
 * announced whether or not the file arrives, with a delivery receipt when the message asks for
 * one.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;

import com.quavenia.im.chat.common.factory.DownloadConfig;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.FileMessage;
import com.quavenia.im.chat.common.message.ImageMessage;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageAttribute;
import com.quavenia.im.chat.common.message.RichTextMessage;
import com.quavenia.im.chat.common.message.VcardMessage;
import com.quavenia.im.chat.common.message.VideoMessage;
import com.quavenia.im.chat.common.message.VoiceMessage;
import com.quavenia.im.chat.common.storage.FileStorage;
import com.quavenia.im.chat.common.storage.TransferException;
import com.quavenia.im.chat.common.storage.TransferListener;
import com.quavenia.im.chat.common.storage.TransferTask;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.packet.Message;

import java.io.File;

public final class MessageFileReceiver implements Runnable {
    private final String logTag = "receiver";
    private JXMessage message;
    private Message sourceMessage;
    private MessageManager messageManager;
    /**
     * Set to true by the constructor and never changed here, so whether a receipt is sent depends
     * only on the message's delivery flag.
     */
    private boolean ackRequired;
    /**
     * Chooses between the offline event and the new-message event when the message is announced.
     */
    private boolean offline;
    /**
     * When true, attachAndAnnounce still attaches the message but sends neither a receipt nor an
     * event.
     */
    private boolean stopped = false;

    /**
     * Nothing is downloaded until run is called; the source stanza is kept so attachMessage can
     * receive it along with the parsed message.
     */
    public MessageFileReceiver(MessageManager messageManager, JXMessage message, Message sourceMessage, boolean offline) {
        this.message = message;
        this.sourceMessage = sourceMessage;
        this.messageManager = messageManager;
        this.offline = offline;
        this.ackRequired = true;
        stopped = false;
    }

    @Override
    public final void run() {
        final String downloadFilename;
        final String destFilename;
        // Types not listed leave both paths null, so they end at the empty-remote check below.
        switch (message.getType()) {
            case IMAGE:
                // With both thumbnail paths set, a thumbnail ending in .gif fetches the full image
                // (for example, remote thumbnail a.gif downloads the remote URL to the local URL),
                // and any other thumbnail is fetched on its own; without both thumbnail paths the
                // full image is downloaded.
                if (!TextUtils.isEmpty(((ImageMessage) message).getRemoteThumbnailUrl()) && !TextUtils.isEmpty(((ImageMessage) message).getThumbnailUrl())) {
                    if (((ImageMessage) message).getRemoteThumbnailUrl().endsWith(".gif")) {
                        downloadFilename = ((ImageMessage) message).getRemoteUrl();
                        destFilename = ((ImageMessage) message).getLocalUrl();
                    } else {
                        downloadFilename = ((ImageMessage) message).getRemoteThumbnailUrl();
                        destFilename = ((ImageMessage) message).getThumbnailUrl();
                    }
                } else {
                    downloadFilename = ((ImageMessage) message).getRemoteUrl();
                    destFilename = ((ImageMessage) message).getLocalUrl();
                }
                break;
            case VOICE:
                downloadFilename = ((VoiceMessage) message).getRemoteUrl();
                destFilename = ((VoiceMessage) message).getLocalUrl();
                break;
            case VIDEO:
                // Videos fetch only their thumbnail here, not the video itself.
                downloadFilename = ((VideoMessage) message).getRemoteThumbnailUrl();
                destFilename = ((VideoMessage) message).getThumbnailUrl();
                break;
            case VCARD:
                downloadFilename = ((VcardMessage) message).getRemoteUrl();
                destFilename = ((VcardMessage) message).getLocalUrl();

                break;
            case FILE:
                downloadFilename = ((FileMessage) message).getRemoteUrl();
                destFilename = ((FileMessage) message).getLocalUrl();
                break;
            case RICHTEXT:
                downloadFilename = ((RichTextMessage) message).getRemoteThumbnailUrl();
                destFilename = ((RichTextMessage) message).getLocalThumbnailUrl();
                break;
            default:
                downloadFilename = null;
                destFilename = null;
        }
        JXLog.d(JXLog.Module.message, logTag, "exec", "receive file remote=" + downloadFilename + ",dest=" + destFilename);
        // With no remote or no destination path nothing can be downloaded, so the message is
        // passed on without a file.
        if (TextUtils.isEmpty(downloadFilename)) {
            JXLog.e(JXLog.Module.message, logTag, "exec", "remote file is empty");
            // as after a failed download, a message not yet attached is still delivered
            attachUnlessAttached();
            return;
        }
        if (TextUtils.isEmpty(destFilename)) {
            JXLog.e(JXLog.Module.message, logTag, "exec", "dest file is empty");
            // as after a failed download, a message not yet attached is still delivered
            attachUnlessAttached();
            return;
        }
        // Any exception from this check is caught and ignored, so the code falls through to a
        // normal download.
        try {
            // customer service files already on disk are not downloaded again
            if (DownloadConfig.skipExistingFiles() && message.getChatType() == JXMessage.ChatType.CUSTOMER_SERVICE && new File(destFilename).exists()) {
                attachUnlessAttached();
                return;
            }
        } catch (Exception e) {
        }

        // Blocks on the manager's network condition before the transfer starts.
        MessageManager.getInstance().getNetworkCondition().block();
        message.getAttributes().get(JXMessageAttribute.APP_NAME.value());
        // The returned task is only checked for null below; the outcome otherwise arrives through
        // the listener.
        TransferTask result = FileStorage.getInstance().download(downloadFilename, destFilename, new TransferListener() {
            @Override
            public void onSuccess(String objectKey) {
                JXLog.d(JXLog.Module.message, logTag, "exec", "receive file download success " + objectKey + "," + message.getMessageId());
                // Image and rich-text messages are already in their conversation, so on success
                // they are only marked delivered, saved, and reported through the send-success
                // callback.
                if (message.getType() == JXMessage.Type.IMAGE || message.getType() == JXMessage.Type.RICHTEXT) {
                    message.setStatus(JXMessage.Status.DELIVERED);
                    JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
                    MessageManager.getInstance().notifySendSuccess(message);
                } else {
                    attachAndAnnounce();
                }
            }

            @Override
            public void onFailure(String objectKey, TransferException sorageException) {
                JXLog.e(JXLog.Module.message, logTag, "exec", "message download failed objectKey=" + objectKey + "," + message.getMessageId(), sorageException);
                // Failure mirrors success: images and rich text are marked failed, saved, and
                // reported with code 1316; other types are still attached and announced, only
                // without their file.
                if (message.getType() == JXMessage.Type.IMAGE || message.getType() == JXMessage.Type.RICHTEXT) {
                    message.setStatus(JXMessage.Status.FAILED);
                    JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
                    MessageManager.getInstance().notifySendError(message, 1316, "file download failed");
                } else {
                    attachAndAnnounce();
                }
            }

            @Override
            public void onProgress(String objectKey, int totalSize,
                                   int completedSize) {
                JXLog.d(JXLog.Module.message, logTag, "exec", "receive file download onProgress " + objectKey + "," + totalSize + "/" + completedSize);
                // Progress is reported only for image and rich-text messages, passing the
                // completed size before the total size.
                if (message.getType() == JXMessage.Type.IMAGE || message.getType() == JXMessage.Type.RICHTEXT) {
                    MessageManager.getInstance().notifyProgress(message, completedSize, totalSize);
                }
            }
        });
        // When no task is returned, attachAndAnnounce is called directly for every type, including
        // images and rich text, unlike the early returns above.
        if (result == null) {
            JXLog.e(JXLog.Module.message, logTag, "exec", "message download failed downloadFilename=" + downloadFilename);
            attachAndAnnounce();
        }
    }

    /**
     * Attaches and announces the message unless it is an image or rich-text message, which were
     * attached and announced before the download.
     */
    private void attachUnlessAttached() {
        if (message.getType() != JXMessage.Type.IMAGE && message.getType() != JXMessage.Type.RICHTEXT) {
            attachAndAnnounce();
        }
    }

    /**
     * Attaches the message to its conversation, then, unless stopped, sends the delivery receipt
     * it asks for and announces it as new or offline.
     */
    private void attachAndAnnounce() {
        // The message is attached even when stopped; the result decides only whether an event is
        // sent, while the receipt does not depend on it.
        boolean success = MessageManager.attachMessage(message, sourceMessage);
        if (!stopped) {
            if (ackRequired) {
                if (JXMessage.DELIVERY_REQUIRED == message.getDeliveryRequired()) {
                    messageManager.sendDeliveryReceipt(message);
                }
            }
            if (success) {
                if (offline) {
                    JXEventNotifierManager.getInstance().sendOfflineMessageEvent(message);
                } else {
                    JXEventNotifierManager.getInstance().sendNewMessageEvent(message);
                }
            }
        }
    }

}
