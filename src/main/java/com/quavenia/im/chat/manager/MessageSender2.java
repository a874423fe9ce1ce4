/*
 * Sends outgoing chat messages on a pool of five worker threads, taking each one through a wait
 * for login, an optional file upload and an XMPP send that is retried when no acknowledgement
 * arrives. Each message becomes a SendTask stored in tasks under its message id. The task's run()
 * either sends text-like messages directly through sendWithRetry, or starts an upload whose
 * success callback calls sendWithRetry. sendWithRetry waits on the task's ConditionVariable, which
 * finish(), cancel() or an upload failure opens, and counts timeouts in resendCounts. finish and
 * cancel remove the id from both maps.
 */
package com.quavenia.im.chat.manager;

import android.os.ConditionVariable;
import android.text.TextUtils;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.FileMessage;
import com.quavenia.im.chat.common.message.ImageMessage;
import com.quavenia.im.chat.common.message.JXChatStateExtension;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageAttribute;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.chat.common.message.NoArchiveExtension;
import com.quavenia.im.chat.common.message.RichTextMessage;
import com.quavenia.im.chat.common.message.VideoMessage;
import com.quavenia.im.chat.common.storage.FileStorage;
import com.quavenia.im.chat.common.storage.TransferException;
import com.quavenia.im.chat.common.storage.TransferListener;
import com.quavenia.im.chat.common.storage.TransferTask;
import com.quavenia.im.util.ImageCompressor;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.im.util.log.JXLog.Module;
import com.quavenia.jivesoftware.smack.chat.Chat;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChat;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Lazily created singleton whose members are package-private, so callers in this package reach it
 * through getInstance(); the task map, retry counts and thread pool all belong to that one
 * instance.
 */
final class MessageSender2 {

    /**
     * Assigned only inside getInstance(); reading this field directly before the first
     * getInstance() call sees null.
     */
    public static MessageSender2 instance;

    /**
     * 消息发送重试次数
     */
    private static final int SEND_MESSAGE_RETRY_TIMES = 3;

    /**
     * 用Hashmap保存需要发送的消息，方便查询变更
     */
    private Hashtable<String, SendTask> tasks = new Hashtable<String, SendTask>();

    /**
     * 发送消息任务
     */
    private class SendTask implements Runnable {

        /**
         * Opened by unblock, abort and cancelUpload, and never closed here; an Android
         * ConditionVariable stays open once opened, so after the first opening every later block()
         * on it returns true at once.
         */
        private ConditionVariable done = new ConditionVariable();
        /**
         * Target for SINGLE_CHAT sends and for robot messages of the group chat types; set only by
         * the Chat constructor.
         */
        private Chat chat;
        /**
         * Either passed in by a constructor or looked up in run() from roomName; run()
         * dereferences it for the group chat types and for CHATSTATE messages.
         */
        private MultiUserChat groupChat;
        private JXMessage message;
        /**
         * Filled only by the constructor used from send(); run() reads it only when groupChat is
         * null and the chat type is GROUP_CHAT or CHATROOM.
         */
        private String roomName; // group chat id
        /**
         * Wrapped in a JXChatStateExtension when run() handles a CHATSTATE message; stays null
         * unless the three-argument constructor is used.
         */
        private String chatState;

        /**
         * Used by sendByChat; groupChat and roomName stay null.
         */
        SendTask(Chat chat, JXMessage message) {
            this.chat = chat;
            this.message = message;
        }

        /**
         * Used by sendGroupMessage; chatState stays null.
         */
        SendTask(MultiUserChat groupChat, JXMessage message) {
            this.groupChat = groupChat;
            this.message = message;
        }

        /**
         * Used by sendByGroupChat, the only entry point that supplies a chat state.
         */
        SendTask(MultiUserChat groupChat, JXMessage message, String chatState) {
            this.groupChat = groupChat;
            this.message = message;
            this.chatState = chatState;
        }

        /**
         * Used by send(); both chat objects start null, and run() resolves groupChat from roomName
         * for GROUP_CHAT and CHATROOM messages only.
         */
        SendTask(String roomName, JXMessage message) {
            this.roomName = roomName;
            this.message = message;
        }

        /**
         * Called by finish() and by the chat-state branch of run(); it releases a sendWithRetry
         * loop that is waiting for an acknowledgement.
         */
        void unblock() {
            done.open();
        }

        /**
         * Opens done after an upload or thumbnail failure so that nothing blocked on this task's
         * condition keeps waiting.
         */
        void abort() {
        	done.open();
        }
        
        /**
         * Handle returned by FileStorage.upload in the four upload methods; it is null before an
         * upload starts and also when upload() returns null, and cancelUpload() uses it to stop a
         * transfer in progress.
         */
        private TransferTask cancellable;
        /**
         * Set by cancelUpload and checked by run() before anything is sent.
         */
        private volatile boolean cancelled;
        /**
         * cancellable is null until an upload has been started, so a cancel before that opens
         * done and marks the task cancelled so it sends nothing.
         */
        void cancelUpload() {
            // Set before anything else, so run() returns without sending if it has not yet passed
            // its cancelled check.
            cancelled = true;
            if (cancellable != null) {
                cancellable.cancel();
            }
            // Opening done also releases a sendWithRetry loop waiting for an acknowledgement,
            // which then leaves as if the message had been acknowledged.
            done.open();
        }

        /**
         * 上传缩略图
         */
        private String uploadThumbnail(final String localThumbnail, final String remoteThumbnail) {
            // upload thumbnail
            final HashMap<String, String> result = new HashMap<String, String>(1);
            JXConfigManager.getInstance().getAppKey();
            // Lets this thread wait for the asynchronous listener; it is opened on success, on
            // failure, or when upload() returns no task.
            final ConditionVariable uploadDone = new ConditionVariable();
            try {
                TransferTask uploadResult = FileStorage.getInstance().upload(localThumbnail, remoteThumbnail, "image/jpeg", new TransferListener() {
                    @Override
                    public void onSuccess(String url) {
                        JXLog.d(Module.message, TAG, "thumbnail", "upload thumbnail success value=" + url);
                        // Only success stores a value, so failure, timeout or an exception all
                        // make the method return null, which every caller treats as a failed
                        // thumbnail.
                        result.put("thumbnail", url);
                        uploadDone.open();
                    }

                    @Override
                    public void onProgress(String fileId, int size, int position) {

                    }

                    @Override
                    public void onFailure(String fileId, TransferException e) {
                        JXLog.d(Module.message, TAG, "thumbnail", "upload thumbnail failed, " + e.getMessage());
                        uploadDone.open();
                    }
                });
                // A null task is treated as failure; opening uploadDone here lets the wait below
                // return at once instead of running to its timeout.
                if (uploadResult == null) {
                    JXLog.e(Module.message, TAG, "thumbnail", "upload thumbnail failed ossFilename=" + remoteThumbnail);
                    uploadDone.open();
                }
            } catch (Exception e) {
                // The exception path does not open uploadDone, so the block below waits the full
                // minute unless a callback has already opened it.
                JXLog.e(Module.message, TAG, "thumbnail", "upload thumbnail exception");
                JXLog.e(Module.message, TAG, "thumbnail", e.getMessage(), e);
            }
            // 60000 ms is one minute; after a timeout the map is still empty and the method
            // returns null.
            if (!uploadDone.block(60000)) {
                JXLog.e(Module.message, TAG, "thumbnail", "upload timeout, upload thumbnail did not finish within minute");
            }
            return result.get("thumbnail");
        }

        private void awaitConnection() {
            // Blocks with no timeout on the session's login lock; run() calls it before any work
            // and sendWithRetry calls it before each resend, so a worker thread can wait here
            // indefinitely.
            JXEntityFactory.getInstance().getSession().getLoginLock().block();
        }

        /**
         * Loops send-then-wait: each pass sends once and then waits up to 30 s on done, leaving
         * when done opens or when the retry limit is passed.
         */
        private void sendWithRetry() {
            while (true) {
                // Read on every pass; a chat type not named in the switch sends nothing but still
                // waits and counts timeouts like a real send.
                JXMessage.ChatType chatType = message.getChatType();
                switch (chatType) {
                    case SINGLE_CHAT:
                        JXEntityFactory.getInstance().getChat().sendChatMessage(chat, message);
                        break;

                    case GROUP_CHAT:
                    case CHATROOM:
                    case CUSTOMER_SERVICE:
                        // Robot messages of the group types go through the one-to-one chat object,
                        // so such a task needs chat rather than groupChat.
                        boolean isRobot = message.getBooleanAttribute(JXMessageAttribute.ROBOT.value(), false);
                        if (isRobot) {
                            JXEntityFactory.getInstance().getChat().sendChatMessage(chat, message);
                        } else {
                            JXEntityFactory.getInstance().getChat().sendGroupMessage(groupChat, message);
                        }
                        break;
                }
                // block until receive ack or timeout
                boolean receivedAck = done.block(30 * 1000);
                // True whenever done is open, whether opened by finish(), abort() or
                // cancelUpload(), so an earlier abort or cancel also ends the loop here.
                if (receivedAck) {
                    JXLog.d(Module.message, TAG, "text", "message send by xmpp finish " + message.getMessageId());
                    break;
                } else {
                    JXLog.e(Module.message, TAG, "text", "message send by xmpp without response resend " + message.getMessageId());
                    String messageId = message.getMessageId();
                    // Counts persist in resendCounts under the message id across passes, and
                    // finish() or cancel() clearing the entry resets them.
                    Integer storedCount = resendCounts.get(messageId);
                    int resendCount = 0;

                    // Trace with SEND_MESSAGE_RETRY_TIMES = 3: successive timeouts give counts 1,
                    // 2 and 3, each stored and followed by a resend; the fourth gives 4, which is
                    // over the limit, so the message goes out four times and waits at most 4 × 30
                    // s plus 3 × 5 s.
                    if (storedCount == null) {
                        resendCount = 1;
                    } else {
                        resendCount = storedCount + 1;
                    }
                    JXLog.d(Module.message, TAG, "resend", "message("+messageId+") send by xmpp timeout, send times:"+ resendCount);
                    // Over the limit, the count is dropped, the message is stored as FAILED and an
                    // error is reported with code 9999; the entry in tasks is left in place.
                    if (resendCount > SEND_MESSAGE_RETRY_TIMES) {
                        resendCounts.remove(messageId);
                        JXLog.e(Module.message, TAG, "resend", "message "+messageId+" failed, resend times over " +
                                (SEND_MESSAGE_RETRY_TIMES));
                        message.setStatus(JXMessage.Status.FAILED);
                        JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
                        MessageManager.getInstance().notifySendError(message, 9999, "resend failed");
                        break;
                    }
                    // Stored before the pause so that the next timeout reads the updated count.
                    resendCounts.put(messageId, resendCount);

                    try {
                        // Five-second pause before resending; an interrupt is only logged and the
                        // resend goes ahead anyway.
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException e) {
                        JXLog.e(Module.message, TAG, "resend", e.getMessage(), e);
                    }
                    // Waits for login again so that a resend is not attempted while the session is
                    // down.
                    awaitConnection();
                }
            }
        }

        /**
         * Returns false for a wrong message class, a missing file or an exception while starting
         * the upload; it returns true once an upload has been started, including when upload()
         * returned no task, and run() ignores the result.
         */
        private boolean sendImage() {
            boolean sent = true;
            if (message instanceof ImageMessage == false) {
                JXLog.e(Module.message, TAG, "img", "send image message type does not correspond with message entity");
                sent = false;
            } else {
                final ImageMessage imageMessage = (ImageMessage) message;
                // GIFs are passed to sendFile as they are, with no compression and no thumbnail
                // upload.
                if (imageMessage.isGif()) {
                    JXLog.d(Module.message, TAG, "img", "send gif image file");
                    sent = sendFile();
                } else {
                    String imageFilePath = imageMessage.getLocalUrl();
                    File imageFile = null;
                    // A null local path leaves imageFile null, which falls through to the
                    // file-not-exist branch below.
                    if(imageFilePath != null) {
                        imageFile = new File(imageFilePath);
                    }
                    if (imageFile != null && imageFile.exists()) {
                        JXLog.d(Module.message, TAG, "img", "original:" + imageMessage.isOriginal());
                        // Only non-original images are compressed; compressImage may return the
                        // same path, and in that case the original File object is kept.
                        if (!imageMessage.isOriginal()) {
                            // 准备发送的时候才进行压缩处理
                            String destImagePath = ImageCompressor.compressImage(imageFilePath);
                            if (!imageFilePath.equals(destImagePath)) {
                                JXLog.d(Module.message, TAG, "img", "compress image from " + imageFilePath + ", to " + destImagePath);
                                imageFile = new File(destImagePath);
                            }
                            // 上传大图
                            imageFilePath = destImagePath;
                        }
                        // The size is used only in the log line.
                        long imageSize = imageFile.length();
                        JXLog.d(Module.message, TAG, "img", "send image " + imageFilePath + "," + imageSize);
                        JXConfigManager.getInstance().getAppKey();
                        try {
                            String url = imageMessage.getRemoteUrl();
                            String mimetype = "image/jpeg";
                            // The result is kept in cancellable so that cancelUpload() can stop
                            // the transfer; run() returns once this call hands the work to the
                            // listener.
                            cancellable = FileStorage.getInstance().upload(imageFilePath, url, mimetype, new TransferListener() {
                                @Override
                                public void onSuccess(String url) {
                                    try {
                                        JXLog.d(Module.message, TAG, "img", "upload file success " + url);
                                        // upload thumbnail
                                        String localThumbnail = imageMessage.getThumbnailUrl();
                                        // The thumbnail upload blocks the success callback's
                                        // thread for up to a minute, and sendWithRetry then also
                                        // runs on that callback thread rather than on an executor
                                        // worker.
                                        String ossThumbnail = uploadThumbnail(localThumbnail, imageMessage.getRemoteThumbnailUrl());
                                        if (ossThumbnail == null) {
                                            JXLog.e(Module.message, TAG, "img", "upload thumbnail timeout or failed");
                                            // abort() opens done before the status is changed, so
                                            // nothing stays blocked even if the DAO update below
                                            // throws.
                                            abort();
                                            message.setStatus(JXMessage.Status.FAILED);
                                            JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
                                            MessageManager.getInstance().notifySendError(message, 1315, "file upload failed");
                                        } else {
                                            sendWithRetry();
                                        }
                                    } catch (Exception e) {
                                        JXLog.e(Module.message, TAG, "img", e.getMessage(), e);
                                    }
                                }

                                @Override
                                public void onProgress(String fileId, int size, int position) {
                                    // Arguments are forwarded as position and then size, the
                                    // reverse of the listener's own parameter order.
                                    MessageManager.getInstance().notifyProgress(message, position, size);
                                }

                                @Override
                                public void onFailure(String fileId, TransferException e) {
                                    try {
                                        JXLog.e(Module.message, TAG, "img", "upload image failed " + fileId, e);
                                        // The same failure handling as a failed thumbnail: release
                                        // waiters, store FAILED and report code 1315.
                                        abort();
                                        message.setStatus(JXMessage.Status.FAILED);
                                        JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
                                        MessageManager.getInstance().notifySendError(message, 1315, "file upload failed");
                                    } catch (Exception e1) {
                                        JXLog.e(Module.message, TAG, "img", e1.getMessage(), e1);
                                    }
                                }
                            });
                            // No task means the upload never started; the message is marked FAILED
                            // and reported, but sent stays true.
                            if (cancellable == null) {
                                JXLog.e(Module.message, TAG, "img", "upload file failed ossFilename=" + url);
                                message.setStatus(JXMessage.Status.FAILED);
                                JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
                                MessageManager.getInstance().notifySendError(message, 1315, "file upload failed");
                            }
                        } catch (Exception e) {
                            JXLog.e(Module.message, TAG, "img", "upload file failed message=" + message);
                            JXLog.e(Module.message, TAG, "img", e.getMessage(), e);
                            sent = false;
                        }
                    } else {
                        // A null or missing file is stored as FAILED and reported with code 1306;
                        // DAO or notify errors are only logged.
                        JXLog.e(Module.message, TAG, "img", "file not exist " + imageFilePath);
                        try {
                            message.setStatus(JXMessage.Status.FAILED);
                            JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
                            MessageManager.getInstance().notifySendError(message, 1306, "file not exist");
                        } catch (Exception e) {
                            JXLog.e(Module.message, TAG, "img", e.getMessage(), e);
                        }
                        sent = false;
                    }
                }
            }
            return sent;
        }

        /**
         * Same flow as sendImage but without compression or thumbnail: it uploads the local file
         * as raw/binary to the message's remote URL and sends the message from the success
         * callback.
         */
        private boolean sendFile() {
            boolean sent = true;
            if (message instanceof FileMessage == false) {
                JXLog.e(Module.message, TAG, "file", "send file message type does not correspond with message entity");
                sent = false;
            } else {
                final FileMessage fileMessage = (FileMessage) message;
                String localPath = fileMessage.getLocalUrl();
                // A null local path leaves fileFile null, so the message takes the file-not-exist
                // branch.
                File fileFile = null;
                if(localPath != null) {
                   fileFile = new File(localPath);
                }
               

                if (fileFile != null && fileFile.exists()) {
                    long fileSize = fileFile.length();
                    JXLog.d(Module.message, TAG, "file", "send file " + localPath + "," + fileSize);
                    JXConfigManager.getInstance().getAppKey();
                    try {
                        String mimeType = "raw/binary";
                        String remoteUrl = fileMessage.getRemoteUrl();
                        // Stored in cancellable so cancelUpload() can stop this transfer.
                        cancellable = FileStorage.getInstance().upload(localPath, remoteUrl, mimeType, new TransferListener() {
                            @Override
                            public void onSuccess(String url) {
                                try {
                                    JXLog.d(Module.message, TAG, "file", "upload file success " + url);
                                    // Runs the acknowledgement wait and any retries on the thread
                                    // that delivers onSuccess.
                                    sendWithRetry();
                                } catch (Exception e) {
                                    JXLog.e(Module.message, TAG, "file", e.getMessage(), e);
                                }
                            }

                            @Override
                            public void onProgress(String fileId, int size, int position) {
                                MessageManager.getInstance().notifyProgress(message, position, size);
                            }

                            @Override
                            public void onFailure(String fileId, TransferException e) {
                                try {
                                    JXLog.e(Module.message, TAG, "file", "upload file failed " + fileId, e);
                                    // Releases waiters before the message is marked FAILED and
                                    // reported with code 1315.
                                    abort();
                                    message.setStatus(JXMessage.Status.FAILED);
                                    JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
                                    MessageManager.getInstance().notifySendError(message, 1315, "file upload failed");
                                } catch (Exception e1) {
                                    JXLog.e(Module.message, TAG, "file", e1.getMessage(), e1);
                                }
                            }
                        });
                        // No task means the upload did not start; the message is failed here, yet
                        // sendFile still returns true.
                        if (cancellable == null) {
                            JXLog.e(Module.message, TAG, "file", "upload file failed ossFilename=" + remoteUrl);
                            message.setStatus(JXMessage.Status.FAILED);
                            JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
                            MessageManager.getInstance().notifySendError(message, 1315, "file upload failed");
                        }
                    } catch (Exception e) {
                        JXLog.e(Module.message, TAG, "file", "upload file exception message=" + message);
                        JXLog.e(Module.message, TAG, "file", e.getMessage(), e);
                        sent = false;
                    }
                } else {
                    try {
                        JXLog.e(Module.message, TAG, "file", "file not exist " + localPath);
                        message.setStatus(JXMessage.Status.FAILED);
                        JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
                        MessageManager.getInstance().notifySendError(message, 1306, "file not exist");
                    } catch (Exception e) {
                        JXLog.e(Module.message, TAG, "file", e.getMessage(), e);
                    }
                    sent = false;
                }
            }
            return sent;
        }

        /**
         * Uploads the video as raw/binary, then its thumbnail, and sends the message only when
         * both uploads succeed.
         */
        private boolean sendVideo() {
            boolean sent = true;
            if (message instanceof VideoMessage == false) {
                JXLog.e(Module.message, TAG, "video", "send video message type does not correspond with message entity");
                sent = false;
            } else {
                final VideoMessage videoMessage = (VideoMessage) message;
                String videoFilePath = videoMessage.getLocalUrl();
                File videoFile = null;
                if(videoFilePath != null) {
                    videoFile = new File(videoFilePath);
                }
                // A null path or missing file takes the else branch, which marks the message
                // FAILED with code 1306.
                if (videoFile != null && videoFile.exists()) {
                    long videoSize = videoFile.length();
                    JXLog.d(Module.message, TAG, "video", "send video " + videoFilePath + "," + videoSize);
                    JXConfigManager.getInstance().getAppKey();
                    try {
                        String remoteUrl = videoMessage.getRemoteUrl();
                        cancellable = FileStorage.getInstance().upload(videoFilePath, remoteUrl, "raw/binary", new TransferListener() {
                            @Override
                            public void onSuccess(String url) {
                                try {
                                    JXLog.d(Module.message, TAG, "video", "upload file success " + url);
                                    String localThumbnail = videoMessage.getThumbnailUrl();
                                    // Blocks the callback thread for up to a minute; a null result
                                    // means the thumbnail failed or timed out.
                                    String thumbnailUrl = uploadThumbnail(localThumbnail, videoMessage.getRemoteThumbnailUrl());
                                    if (thumbnailUrl == null) {
                                        JXLog.e(Module.message, TAG, "video", "upload thumbnail timeout or failed");
                                        abort();
                                        message.setStatus(JXMessage.Status.FAILED);
                                        JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
                                        MessageManager.getInstance().notifySendError(message, 1315, "file upload failed");
                                    } else {
                                        sendWithRetry();
                                    }
                                } catch (Exception e) {
                                    JXLog.e(Module.message, TAG, "video", e.getMessage(), e);
                                }
                            }

                            @Override
                            public void onProgress(String fileId, int size, int position) {
                                // Progress reaches MessageManager as position and then size.
                                MessageManager.getInstance().notifyProgress(message, position, size);
                            }

                            @Override
                            public void onFailure(String fileId, TransferException e) {
                                try {
                                    JXLog.e(Module.message, TAG, "video", "upload video file failed " + fileId);
                                    abort();
                                    message.setStatus(JXMessage.Status.FAILED);
                                    JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
                                    MessageManager.getInstance().notifySendError(message, 1315, "file upload failed");
                                } catch (Exception e1) {
                                    JXLog.e(Module.message, TAG, "video", e1.getMessage(), e1);
                                }
                            }
                        });
                        // As in the other upload methods, a null task fails the message while sent
                        // stays true.
                        if (cancellable == null) {
                            JXLog.e(Module.message, TAG, "video", "upload file failed ossFilename=" + remoteUrl);
                            message.setStatus(JXMessage.Status.FAILED);
                            JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
                            MessageManager.getInstance().notifySendError(message, 1315, "file upload failed");
                        }
                    } catch (Exception e) {
                        JXLog.e(Module.message, TAG, "video", "upload file exception message=" + message);
                        JXLog.e(Module.message, TAG, "video", e.getMessage(), e);
                        sent = false;
                    }
                } else {
                    try {
                        JXLog.e(Module.message, TAG, "video", "file not exist " + videoFilePath);
                        message.setStatus(JXMessage.Status.FAILED);
                        JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
                        MessageManager.getInstance().notifySendError(message, 1306, "file not exist");
                    } catch (Exception e) {
                        JXLog.e(Module.message, TAG, "video", e.getMessage(), e);
                    }
                    sent = false;
                }
            }
            return sent;
        }

        /**
         * Rich text carries one image: it is always compressed, uploaded as image/jpeg with its
         * thumbnail, and the message is sent after both succeed.
         */
        private boolean sendRichText() {
            boolean sent = true;
            if (message instanceof RichTextMessage == false) {
                JXLog.e(Module.message, TAG, "rich", "send rich text message type does not correspond with message entity");
                sent = false;
            } else {
                final RichTextMessage richTextMessage = (RichTextMessage) message;
                String imageFilePath = richTextMessage.getLocalImageUrl();
                File imageFile = null;
                if(imageFilePath != null) {
                    imageFile = new File(imageFilePath);
                }
                if (imageFile != null && imageFile.exists()) {
                    // 图片富文本会在上次前先进行压缩
                    String destImagePath = ImageCompressor.compressImage(imageFilePath);
                    if (!imageFilePath.equals(destImagePath)) {
                        JXLog.d(Module.message, TAG, "rich", "compress image from " + imageFilePath + ", to " + destImagePath);
                        imageFile = new File(destImagePath);
                    }
                    // When compression returns the same path, imageFile still points at the
                    // original file and its size is logged.
                    long imageSize = imageFile.length();
                    JXLog.d(Module.message, TAG, "rich", "send rich text " + destImagePath + "," + imageSize);
                    JXConfigManager.getInstance().getAppKey();
                    try {
                        String url = richTextMessage.getRemoteImageUrl();
                        // Uploads from destImagePath, which equals imageFilePath when the
                        // compressor kept the file unchanged.
                        cancellable = FileStorage.getInstance().upload(destImagePath, url, "image/jpeg", new TransferListener() {
                            @Override
                            public void onSuccess(String url) {
                                try {
                                    JXLog.d(Module.message, TAG, "rich", "upload file success " + url);
                                    String thumbnail = richTextMessage.getLocalThumbnailUrl();
                                    // The thumbnail path comes from getLocalThumbnailUrl, not from
                                    // the compressed image.
                                    String thumbnailUrl = uploadThumbnail(thumbnail, richTextMessage.getRemoteThumbnailUrl());
                                    if (thumbnailUrl == null) {
                                        JXLog.e(Module.message, TAG, "rich", "upload thumbnail timeout or failed");
                                        abort();
                                        message.setStatus(JXMessage.Status.FAILED);
                                        JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
                                        MessageManager.getInstance().notifySendError(message, 1315, "file upload failed");
                                    } else {
                                        sendWithRetry();
                                    }
                                } catch (Exception e) {
                                    JXLog.e(Module.message, TAG, "rich", e.getMessage(), e);
                                }

                            }

                            @Override
                            public void onProgress(String fileId, int size, int position) {
                                MessageManager.getInstance().notifyProgress(message, position, size);
                            }

                            @Override
                            public void onFailure(String fileId, TransferException e) {
                                try {
                                    JXLog.e(Module.message, TAG, "rich", "upload image failed " + fileId, e);
                                    abort();
                                    message.setStatus(JXMessage.Status.FAILED);
                                    JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
                                    MessageManager.getInstance().notifySendError(message, 1315, "file upload failed");
                                } catch (Exception e1) {
                                    JXLog.e(Module.message, TAG, "rich", e1.getMessage(), e1);
                                }
                            }
                        });
                        // A null task fails the message, but the method still returns true.
                        if (cancellable == null) {
                            JXLog.e(Module.message, TAG, "rich", "upload file failed ossFilename=" + url);
                            message.setStatus(JXMessage.Status.FAILED);
                            JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
                            MessageManager.getInstance().notifySendError(message, 1315, "file upload failed");
                        }
                    } catch (Exception e) {
                        JXLog.e(Module.message, TAG, "rich", "upload file exception message=" + message);
                        JXLog.e(Module.message, TAG, "rich", e.getMessage(), e);
                        sent = false;
                    }
                } else {
                    try {
                        JXLog.e(Module.message, TAG, "rich", "file not exist " + imageFilePath);
                        message.setStatus(JXMessage.Status.FAILED);
                        JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
                        MessageManager.getInstance().notifySendError(message, 1306, "file not exist");
                    } catch (Exception e) {
                        JXLog.e(Module.message, TAG, "rich", e.getMessage(), e);
                    }
                    sent = false;
                }
            }
            return sent;
        }

        /**
         * Worker entry point: it waits for login, stops if cancelled, handles chat-state messages,
         * resolves or joins the group chat, then dispatches on message type.
         */
        @Override
        public void run() {
            // block until connection is valid
            awaitConnection();
            // Checked only after the login wait, so a cancel during that wait still stops the task
            // here.
            if (cancelled) {
                return;
            }

            /*
            handle chat state message
             */
            try{
                // Chat-state messages are sent once through groupChat with no acknowledgement wait
                // or retry; any send error is logged and the task is still cleared below.
                if(message.getType() == JXMessage.Type.CHATSTATE){
                    try {
                        String body = MessageJsonUtil.getJson(message, true);
                        Message msg = new Message();
                        // The stanza id is set to the message id, and the body is the message
                        // serialized to JSON.
                        msg.setStanzaId(message.getMessageId());
                        msg.setBody(body);
                        msg.setType(Message.Type.normal);
                        msg.addExtension(new JXChatStateExtension(chatState));
                        msg.addExtension(new NoArchiveExtension());

                        groupChat.sendChatStateMessage(msg);
                    } catch (Exception e) {
                        JXLog.e(Module.mcs, TAG, "sendChatStateMessage", "message="+ message);
                        JXLog.e(Module.mcs, TAG, "sendChatStateMessage", e.getMessage(), e);
                    }
                    // Looks the task up by id, normally this same task, and then does what
                    // finish() does: unblock it and drop both map entries.
                    SendTask task = tasks.get(message.getMessageId());
                    if (task != null) {
                        task.unblock();
                    }
                    tasks.remove(message.getMessageId());
                    resendCounts.remove(message.getMessageId());
                    return;
                }

                JXMessage.ChatType chatType = message.getChatType();
                // Only these two types are resolved from roomName; CUSTOMER_SERVICE relies on a
                // groupChat given to the constructor.
                if (JXMessage.ChatType.GROUP_CHAT == chatType || JXMessage.ChatType.CHATROOM == chatType) {
                    if (groupChat == null && roomName != null) {
                        switch (chatType) {
                            case GROUP_CHAT:
                                groupChat = GroupChatManager.getInstance().getMultiUserChat(roomName);
                                break;
                            case CHATROOM:
                                groupChat = ChatroomManager.getInstance().getMultiUserChat(roomName);
                                break;
                        }
                        // A failed lookup stores FAILED, reports code 9999 and ends the task
                        // without trying to send.
                        if (groupChat == null) {
                            JXLog.e(Module.message, TAG, "exec", "get muc failed, send message failed " + message.toString());
                            message.setStatus(JXMessage.Status.FAILED);
                            JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
                            MessageManager.getInstance().notifySendError(message, 9999, "get muc failed");
                            return;
                        }
                    }
                }
            } catch(Exception e) {
                // After an exception in this block, execution still continues to the join check
                // and dispatch below.
                JXLog.e(Module.message, TAG, "exec",  e.getMessage(), e);
            }
            boolean isRobot = message.getBooleanAttribute(JXMessageAttribute.ROBOT.value(), false);
            switch (message.getChatType()) {
                case GROUP_CHAT:
                case CHATROOM:
                case CUSTOMER_SERVICE:
                    // An unjoined room is handed to joinAndSend and this task ends without
                    // sending; robot messages skip this check because they use chat.
                    if (!isRobot && !groupChat.isJoined()) {
                        JXLog.d(Module.message, TAG, "exec", "not joined " + groupChat.toString());
                        MessageManager.getInstance().joinAndSend(groupChat, message);
                        return;
                    }
                    break;
            }
            JXMessage.Type type = message.getType();
            try {
                // No default case, so any type not listed here sends nothing; the boolean results
                // of the upload methods are not used.
                switch (type) {
                    case TEXT:
                    case LOCATION:
                    case EVALUATION:
                        sendWithRetry();
                        break;

                    case IMAGE:
                        sendImage();
                        break;

                    case VOICE:
                    case VCARD:
                    case FILE:
                        sendFile();
                        break;

                    case VIDEO:
                        sendVideo();
                        break;

                    case RICHTEXT:
                        sendRichText();
                        break;

                }
            } catch (Exception e) {
                JXLog.e(Module.message, TAG, "exec", "message=" + message);
                JXLog.e(Module.message, TAG, "exec", e.getMessage(), e);
            }
        }
    }

    private BlockingQueue<SendTask> sendQueue = new LinkedBlockingQueue<SendTask>();

    /**
     * Timeout counts per message id; written by sendWithRetry on worker or callback threads and
     * cleared by finish(), cancel() and the chat-state path, and Hashtable makes each single call
     * synchronized.
     */
    private Hashtable<String, Integer> resendCounts = new Hashtable<String, Integer>();

    /**
     * Five core and five maximum threads with an unbounded queue, so at most five tasks run at
     * once and the rest wait; tasks blocked in awaitConnection or sendWithRetry keep holding their
     * threads.
     */
    private ExecutorService executor = new ThreadPoolExecutor(5,5,0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()) {
        @Override
        protected final void afterExecute(Runnable runnable, Throwable t) {
            super.afterExecute(runnable, t);
            Throwable thrown = t;
            if (t == null && runnable instanceof Future<?>) {
                try {
                    Future<?> future = (Future<?>) runnable;
                    if (future.isDone()) {
                        future.get();
                    }
                } catch (CancellationException ce) {
                    thrown = ce;
                } catch (ExecutionException ee) {
                    thrown = ee.getCause();
                } catch (InterruptedException ie) {
                    thrown = ie.getCause();
                }
            }
            if (thrown != null) {
                JXLog.e(Module.message, TAG, "afterExecute", thrown.getMessage(), thrown);
            }
        }
    };

    private volatile boolean running = false;

    /**
     * Log tag shared by every log call in this class, including those made from SendTask through
     * the outer instance.
     */
    private final String TAG = "msgsender";

    private MessageSender2() {
    }

    /**
     * Synchronized on the class so that concurrent first calls create only one instance.
     */
    static synchronized MessageSender2 getInstance() {
        if (instance == null) {
            instance = new MessageSender2();
        }
        return instance;
    }

    /**
     * 加消息发送任务到hashmap
     */
    private boolean addTask(SendTask t) {
        // Rejects a null message or an empty id, because the id is the key that finish() and
        // cancel() use to find the task.
        JXMessage message = t.message;
        if (message == null || TextUtils.isEmpty(message.getMessageId())) {
            JXLog.e(Module.message, TAG, "addtask", "message is null or messageId is empty");
            return false;
        }
        // A second task with the same id replaces the first in the map, so finish() and cancel()
        // then reach only the newest one.
        tasks.put(message.getMessageId(), t);
        return true;
    }

    /**
     * Fills in the sender with the current XMPP user when it is missing and passes the recipient
     * as the room name, which run() uses only for GROUP_CHAT and CHATROOM messages.
     */
    final void send(JXMessage message) {
        String owner = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();
        if (message.getFrom() == null) {
            message.setFrom(owner);
        }
        String roomName = message.getTo();

        SendTask t = new SendTask(roomName, message);
        if (addTask(t)) {
            executor.submit(t);
        }
    }

    /**
     * Queues a send that goes out through the given one-to-one chat object.
     */
    final void sendByChat(Chat chat, JXMessage message) {
        SendTask t = new SendTask(chat, message);
        if (addTask(t)) {
            executor.submit(t);
        }
    }

    /**
     * The only entry point that sets chatState, which the CHATSTATE branch of run() needs along
     * with groupChat.
     */
    final void sendByGroupChat(MultiUserChat groupChat, JXMessage message, String chatState) {
        SendTask t = new SendTask(groupChat, message, chatState);
        if (addTask(t)) {
            executor.submit(t);
        }
    }

    /**
     * Unblocks the task before removing it so that its sendWithRetry loop ends; an unknown id only
     * clears the maps.
     */
    final void finish(String messageId) {
        SendTask task = tasks.get(messageId);
        if (task != null) {
            task.unblock();
        }
        tasks.remove(messageId);
        resendCounts.remove(messageId);
    }

    /**
     * Resolves the group chat object from the message before queuing, so run() does no room-name
     * lookup for this task.
     */
    final void sendGroupMessage(JXMessage message) {
        MultiUserChat groupChat = JXEntityFactory.getInstance().getChat().getMultiUserChat(message);
        SendTask t = new SendTask(groupChat, message);
        if (addTask(t)) {
            executor.submit(t);
        }
    }

    /**
     * Unlike finish(), it also stops an upload that has started and marks the task cancelled
     * before dropping both map entries.
     */
    final void cancel(String messageId) {
        SendTask task = tasks.get(messageId);
        if (task != null) {
            task.cancelUpload();
        }
        tasks.remove(messageId);
        resendCounts.remove(messageId);
    }
}
