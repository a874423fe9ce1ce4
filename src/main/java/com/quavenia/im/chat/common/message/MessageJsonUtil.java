/*
 * Converts chat message objects to and from a JSON string shaped as {"from","to","body","ext"}.
 * getJson builds the string by hand: from and to at the top, then, unless the message was burned,
 * a body holding the single-chat receipt fields plus the per-type fields from one add* writer,
 * then the attribute map as ext through addExt. Reading runs the other way: parseFromXmpp and
 * getMessageFromRest pick a chat type and call getMessageFromJson, which reads body.type, gets an
 * empty receive message from JXMessageUtil and passes the whole string to the matching decode*
 * method. Each decode* method logs a JSONException instead of throwing it, so a message can come
 * back only partly filled.
 */
package com.quavenia.im.chat.common.message;

import android.text.TextUtils;

import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.packet.Message;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageJsonUtil {
    /**
     * Tag passed as the class argument of every JXLog call in this class.
     */
    private static final String sClassName = "jsonUtil";

    /**
     * Appends ,"ext":{...} after whatever the buffer already holds, so the leading comma relies on
     * getJson having written from and to first. The caller must check that getAttributes() is
     * non-null. Only String, Integer, Long, Boolean, Short and Double values are written; any
     * other value, null included, is logged and dropped. Keys are written between quotes as they
     * are.
     */
    private static void addExt(StringBuffer buffer, JXMessage message) {
        buffer.append(",");
        buffer.append("\"ext\":{");

        // size counts every entry, dropped ones included, so the i < size test below only tells
        // whether this is the last entry, not whether another one will be written.
        int size = message.getAttributes().size();
        int i=1;
        for(String key : message.getAttributes().keySet()) {
            // Buffer length before this entry, so the comma step can tell whether anything was
            // appended for it.
            int entryStart = buffer.length();
            Object obj = message.getAttributes().get(key);

            if (obj instanceof String) {
                buffer.append("\"").append(key).append("\"").append(":").append(JSONObject.quote((String) obj));
            } else if (obj instanceof Integer) {
                buffer.append("\"").append(key).append("\"").append(":").append(((Integer) obj).intValue());
            } else if (obj instanceof Long) {
                buffer.append("\"").append(key).append("\"").append(":").append(((Long) obj).longValue());
            } else if (obj instanceof Boolean) {
                buffer.append("\"").append(key).append("\"").append(":").append(((Boolean) obj).booleanValue());
            } else if (obj instanceof Short) {
                buffer.append("\"").append(key).append("\"").append(":").append(((Short) obj).shortValue());
            } else if (obj instanceof Double) {
                buffer.append("\"").append(key).append("\"").append(":").append(((Double) obj).doubleValue());
            } else {
                JXLog.e(JXLog.Module.message, sClassName, "addext", "class not defined " + (obj == null ? "null" : obj.getClass().getName()));
            }

            // A comma is added only after an entry that was written and is not last in iteration
            // order. Example with {a:"x", b:<unsupported>, c:1}: a is written and followed by a
            // comma, b adds nothing, and c is last, which gives {"a":"x","c":1}.
            if(i < size && buffer.length() > entryStart){
                buffer.append(",");
            }

            i++;
        }

        // When the last entry in iteration order was dropped, the entry before it left a trailing
        // comma, e.g. {"a":"x", b:<unsupported>} leaves "a":"x", which this trims. For an empty
        // map the last char is '{', so nothing is removed.
        if (buffer.charAt(buffer.length() - 1) == ',') {
            buffer.setLength(buffer.length() - 1);
        }
        buffer.append("}");
    }

    /**
     * Writes the body fields for a file message. The cast relies on getJson dispatching only FILE
     * messages here. Like every add* writer, it leaves the last field without a comma because
     * getJson closes the body right after. expiredTime is not written, even though decodeFile
     * reads it.
     */
    private static void addFile(StringBuffer buffer, JXMessage message, boolean removeLocalPath) {
        FileMessage fileMsg = (FileMessage) message;
        buffer.append("\"type\":").append(fileMsg.getType().value()).append(",");
        buffer.append("\"remoteurl\":").append(JSONObject.quote(fileMsg.getRemoteUrl())).append(",");

        // With removeLocalPath the device path is left out. The decode* methods read localurl only
        // if it is present and otherwise set it to null.
        if (!removeLocalPath) {
            buffer.append("\"localurl\":").append(JSONObject.quote(fileMsg.getLocalUrl())).append(",");
        }

        buffer.append("\"filename\":").append(JSONObject.quote(fileMsg.getFilename())).append(",");
        buffer.append("\"filesize\":").append(fileMsg.getFilesize());
    }

    /**
     * Emits the same type and msg fields as addText. Used for NOTIFICATION, which getJson writes
     * with empty from and to and without receipt fields.
     */
    private static void addGroupChatNotification(StringBuffer buffer, JXMessage message) {
        TextMessage textMessage = (TextMessage) message;
        String text = JSONObject.quote(textMessage.getContent());
        buffer.append("\"type\":").append(textMessage.getType().value()).append(",");
        buffer.append("\"msg\":").append(text);
    }

    /**
     * Image body: remote and thumbnail URLs, optional local paths, then file name and size.
     * decodeImage reads thumbremoteurl and thumblocalurl as optional.
     */
    private static void addImage(StringBuffer buffer, JXMessage message, boolean removeLocalPath) {
        ImageMessage fileMsg = (ImageMessage) message;

        buffer.append("\"type\":").append(fileMsg.getType().value()).append(",");
        buffer.append("\"remoteurl\":").append(JSONObject.quote(fileMsg.getRemoteUrl())).append(",");
        buffer.append("\"thumbremoteurl\":").append(JSONObject.quote(fileMsg.getRemoteThumbnailUrl())).append(",");

        if (!removeLocalPath) {
            buffer.append("\"localurl\":").append(JSONObject.quote(fileMsg.getLocalUrl())).append(",");
            buffer.append("\"thumblocalurl\":").append(JSONObject.quote(fileMsg.getThumbnailUrl())).append(",");
        }

        buffer.append("\"filename\":").append(JSONObject.quote(fileMsg.getFilename())).append(",");
        buffer.append("\"filesize\":").append(fileMsg.getFilesize());
    }

    /**
     * Location body. lat and lng are appended as plain Java double text, and decodeLocation reads
     * all three of label, lat and lng as required.
     */
    private static void addLocation(StringBuffer buffer, JXMessage message) {
        LocationMessage locationMsg = (LocationMessage) message;
        buffer.append("\"type\":").append(locationMsg.getType().value()).append(",");
        buffer.append("\"label\":").append(JSONObject.quote(locationMsg.getLabel())).append(",");
        buffer.append("\"lat\":").append(locationMsg.getLatitude()).append(",");
        buffer.append("\"lng\":").append(locationMsg.getLongitude());
    }

    /**
     * Rich text body. It carries an image and a thumbnail in the same remoteurl and thumbremoteurl
     * keys the media writers use, plus title, content and url. decodeRichText treats url as
     * optional and the others as required.
     */
    private static void addRichText(StringBuffer buffer, JXMessage message, boolean removeLocalPath) {
        RichTextMessage txtMsg = (RichTextMessage) message;
        buffer.append("\"type\":").append(txtMsg.getType().value()).append(",");
        buffer.append("\"title\":").append(JSONObject.quote(txtMsg.getTitle())).append(",");
        buffer.append("\"content\":").append(JSONObject.quote(txtMsg.getContent())).append(",");
        buffer.append("\"url\":").append(JSONObject.quote(txtMsg.getUrl())).append(",");
        buffer.append("\"remoteurl\":").append(JSONObject.quote(txtMsg.getRemoteImageUrl())).append(",");
        buffer.append("\"thumbremoteurl\":").append(JSONObject.quote(txtMsg.getRemoteThumbnailUrl())).append(",");

        if (!removeLocalPath) {
            buffer.append("\"localurl\":").append(JSONObject.quote(txtMsg.getLocalImageUrl())).append(",");
            buffer.append("\"thumblocalurl\":").append(JSONObject.quote(txtMsg.getLocalThumbnailUrl())).append(",");
        }

        buffer.append("\"filename\":").append(JSONObject.quote(txtMsg.getFilename())).append(",");
        buffer.append("\"filesize\":").append(txtMsg.getFilesize());
    }

    /**
     * Text body, shared by TEXT, VOICE_CALL, VIDEO_CALL, EVALUATION and CHATSTATE in getJson, so
     * each of those types must be a TextMessage or the cast fails.
     */
    private static void addText(StringBuffer buffer, JXMessage message) {
        TextMessage textMessage = (TextMessage) message;
        String text = JSONObject.quote(textMessage.getContent());
        buffer.append("\"type\":").append(textMessage.getType().value()).append(",");
        buffer.append("\"msg\":").append(text);
    }

    /**
     * Vcard body: like a file, plus the name field, which decodeVCard requires.
     */
    private static void addVcard(StringBuffer buffer, JXMessage message, boolean removeLocalPath) {
        VcardMessage fileMsg = (VcardMessage) message;
        buffer.append("\"type\":").append(fileMsg.getType().value()).append(",");
        buffer.append("\"remoteurl\":").append(JSONObject.quote(fileMsg.getRemoteUrl())).append(",");

        if (!removeLocalPath) {
            buffer.append("\"localurl\":").append(JSONObject.quote(fileMsg.getLocalUrl())).append(",");
        }
        buffer.append("\"name\":").append(JSONObject.quote(fileMsg.getName())).append(",");

        buffer.append("\"filename\":").append(JSONObject.quote(fileMsg.getFilename())).append(",");
        buffer.append("\"filesize\":").append(fileMsg.getFilesize());
    }

    /**
     * Video body. duration comes last without a comma because getJson closes the body right after.
     */
    private static void addVideo(StringBuffer buffer, JXMessage message, boolean removeLocalPath) {
        VideoMessage fileMsg = (VideoMessage) message;

        buffer.append("\"type\":").append(fileMsg.getType().value()).append(",");
        buffer.append("\"remoteurl\":").append(JSONObject.quote(fileMsg.getRemoteUrl())).append(",");
        buffer.append("\"thumbremoteurl\":").append(JSONObject.quote(fileMsg.getRemoteThumbnailUrl())).append(",");

        if (!removeLocalPath) {
            buffer.append("\"localurl\":").append(JSONObject.quote(fileMsg.getLocalUrl())).append(",");
            buffer.append("\"thumblocalurl\":").append(JSONObject.quote(fileMsg.getThumbnailUrl())).append(",");
        }

        buffer.append("\"filename\":").append(JSONObject.quote(fileMsg.getFilename())).append(",");
        buffer.append("\"filesize\":").append(fileMsg.getFilesize()).append(",");
        buffer.append("\"duration\":").append(fileMsg.getDuration());
    }

    /**
     * Voice body. duration comes before filename here, which is fine because JSON key order is not
     * used when decoding.
     */
    private static void addVoice(StringBuffer buffer, JXMessage message, boolean removeLocalPath) {
        VoiceMessage fileMsg = (VoiceMessage) message;
        buffer.append("\"type\":").append(fileMsg.getType().value()).append(",");
        buffer.append("\"remoteurl\":").append(JSONObject.quote(fileMsg.getRemoteUrl())).append(",");

        if (!removeLocalPath) {
            buffer.append("\"localurl\":").append(JSONObject.quote(fileMsg.getLocalUrl())).append(",");
        }

        buffer.append("\"duration\":").append(fileMsg.getDuration()).append(",");
        buffer.append("\"filename\":").append(JSONObject.quote(fileMsg.getFilename())).append(",");
        buffer.append("\"filesize\":").append(fileMsg.getFilesize());
    }


    /**
     * Copies each key of the ext object into the message attributes, keeping the same six value
     * types that addExt writes. A null json is ignored. Nested objects, arrays and other types are
     * logged and skipped. A JSONException stops the loop, but the keys already copied stay set.
     */
    private static void decodeExt(JXMessage message, JSONObject json) {
        if (json != null) {
            try {
                Iterator<String> iterator = json.keys();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // get() returns the value as parsed, so the instanceof chain below picks the
                    // setAttributes overload that matches its runtime type.
                    Object obj = json.get(key);

                    if (obj instanceof String) {
                        message.setAttributes(key, (String) obj);
                    } else if (obj instanceof Integer) {
                        message.setAttributes(key, ((Integer) obj).intValue());
                    } else if (obj instanceof Long) {
                        message.setAttributes(key, ((Long) obj).longValue());
                    } else if (obj instanceof Boolean) {
                        message.setAttributes(key, ((Boolean) obj).booleanValue());
                    } else if (obj instanceof Short) {
                        message.setAttributes(key, ((Short) obj).shortValue());
                    } else if (obj instanceof Double) {
                        message.setAttributes(key, ((Double) obj).doubleValue());
                    } else {
                        JXLog.e(JXLog.Module.message, sClassName, "deext", "attribute class not defined, class=" + obj.getClass().getName());
                    }

                }
            } catch (JSONException e) {
                JXLog.e(JXLog.Module.message, sClassName, "deext", "json=" + json.toString());
                JXLog.e(JXLog.Module.message, sClassName, "deext", e.getMessage(), e);
            }
        }
    }

    /**
     * Fills a FileMessage from the full JSON string, not just the body. from, to, body.remoteurl,
     * body.filename and body.filesize are required. If one is missing, the JSONException skips
     * every step after it, ext included, so from and to may already be set while the body fields
     * are not.
     */
    public static void decodeFile(FileMessage message, String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            String from = json.getString("from");
            String to = json.getString("to");

            message.setFrom(from);
            message.setTo(to);

            // A missing body is allowed, as getJson writes for a burned message; the message then
            // keeps only from, to and ext.
            if (json.has("body")) {
                JSONObject body = json.getJSONObject("body");
                String url = body.getString("remoteurl");
                String localUrl = null;
                if (body.has("localurl")) {
                    localUrl = body.getString("localurl");
                }
                String filename = body.getString("filename");
                long filesize = body.getLong("filesize");
                // 0 means no expiry was given. The check below sets an expiry only for a positive
                // value, so an absent, zero or negative value leaves the message's existing one
                // unchanged.
                long expiredTime = 0;

                if (body.has("expiredTime")) {
                    expiredTime = body.getLong("expiredTime");
                }

                message.setFilename(filename);
                message.setFilesize(filesize);
                message.setRemoteUrl(url);
                message.setLocalUrl(localUrl);

                if (expiredTime > 0) {
                    message.setExpiredTime(expiredTime);
                }

                // Receipt fields are read only for single chat, matching getJson, which writes
                // them only for single chat. The chat type must already be on the message, so it
                // has to be set before decoding. Missing keys fall back to DELIVERY_NOT_REQUIRED,
                // DISPLAY_REQUIRED and a barcycle of 0.
                if (JXMessage.ChatType.SINGLE_CHAT == message.getChatType()) {
                    int deliveryRequired = body.has("delivery") ? body.getInt("delivery") : JXMessage.DELIVERY_NOT_REQUIRED;
                    int displayRequired = body.has("display") ? body.getInt("display") : JXMessage.DISPLAY_REQUIRED;
                    int barCycle = body.has("barcycle") ? body.getInt("barcycle") : 0;

                    message.setDeliveryRequired(deliveryRequired);
                    message.setDisplayRequired(displayRequired);
                    message.setBarCycle(barCycle);
                }
            }
            // ext is read after the body, so a failure in the body also skips the attributes.
            if (json.has("ext")) {
                decodeExt(message, json.getJSONObject("ext"));
            }
        } catch (JSONException e) {
            JXLog.e(JXLog.Module.message, sClassName, "defile", "json=" + jsonStr);
            JXLog.e(JXLog.Module.message, sClassName, "defile", e.getMessage(), e);
        }
    }

    /**
     * Reads only body.msg and ext. from and to are not read, since getJson writes them empty for
     * notifications. getMessageFromJson sends NOTIFICATION to its default branch, so this method
     * runs only when called directly.
     */
    public static void decodeGroupChatNotification(TextMessage message, String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);

            if (json.has("body")) {
                JSONObject body = json.getJSONObject("body");
                String msg = body.getString("msg");
                message.setContent(msg);
            }
            if (json.has("ext")) {
                decodeExt(message, json.getJSONObject("ext"));
            }

        } catch (JSONException e) {
            JXLog.e(JXLog.Module.message, sClassName, "denotify", "json=" + jsonStr);
            JXLog.e(JXLog.Module.message, sClassName, "denotify", e.getMessage(), e);
        }
    }

    /**
     * Same flow as decodeFile. The thumbnail URLs are both optional here and become null when
     * absent, while remoteurl, filename and filesize are required.
     */
    public static void decodeImage(ImageMessage message, String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            String from = json.getString("from");
            String to = json.getString("to");

            message.setFrom(from);
            message.setTo(to);

            if (json.has("body")) {
                JSONObject body = json.getJSONObject("body");
                String remoteUrl = body.getString("remoteurl");
                String localUrl = body.has("localurl") ? body.getString("localurl") : null;
                String filename = body.getString("filename");
                long filesize = body.getLong("filesize");
                // Unlike decodeVideo and decodeRichText, a missing thumbremoteurl is accepted
                // here.
                String remoteThumbUrl = body.has("thumbremoteurl") ? body.getString("thumbremoteurl") : null;
                String localThumbUrl = body.has("thumblocalurl") ? body.getString("thumblocalurl") : null;

                message.setFilename(filename);
                message.setFilesize(filesize);
                message.setRemoteUrl(remoteUrl);
                message.setLocalUrl(localUrl);
                message.setRemoteThumbnailUrl(remoteThumbUrl);
                message.setThumbnailUrl(localThumbUrl);

                if (JXMessage.ChatType.SINGLE_CHAT == message.getChatType()) {
                    int deliveryRequired = body.has("delivery") ? body.getInt("delivery") : JXMessage.DELIVERY_NOT_REQUIRED;
                    int displayRequired = body.has("display") ? body.getInt("display") : JXMessage.DISPLAY_REQUIRED;
                    int barCycle = body.has("barcycle") ? body.getInt("barcycle") : 0;

                    message.setDeliveryRequired(deliveryRequired);
                    message.setDisplayRequired(displayRequired);
                    message.setBarCycle(barCycle);
                }
            }
            if (json.has("ext")) {
                decodeExt(message, json.getJSONObject("ext"));
            }
        } catch (JSONException e) {
            JXLog.e(JXLog.Module.message, sClassName, "deimg", "json=" + jsonStr);
            JXLog.e(JXLog.Module.message, sClassName, "deimg", e.getMessage(), e);
        }
    }

    /**
     * Fills a LocationMessage. label, lat and lng are all required, so an incomplete body leaves
     * only from and to set.
     */
    public static void decodeLocation(LocationMessage message, String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            String from = json.getString("from");
            String to = json.getString("to");

            message.setFrom(from);
            message.setTo(to);

            if (json.has("body")) {
                JSONObject body = json.getJSONObject("body");
                String label = body.getString("label");
                double lat = body.getDouble("lat");
                double lng = body.getDouble("lng");

                message.setLabel(label);
                message.setLatitude(lat);
                message.setLongitude(lng);

                if (JXMessage.ChatType.SINGLE_CHAT == message.getChatType()) {
                    int deliveryRequired = body.has("delivery") ? body.getInt("delivery") : JXMessage.DELIVERY_NOT_REQUIRED;
                    int displayRequired = body.has("display") ? body.getInt("display") : JXMessage.DISPLAY_REQUIRED;
                    int barCycle = body.has("barcycle") ? body.getInt("barcycle") : 0;

                    message.setDeliveryRequired(deliveryRequired);
                    message.setDisplayRequired(displayRequired);
                    message.setBarCycle(barCycle);
                }
            }
            if (json.has("ext")) {
                decodeExt(message, json.getJSONObject("ext"));
            }
        } catch (JSONException e) {
            JXLog.e(JXLog.Module.message, sClassName, "delct", "json=" + jsonStr);
            JXLog.e(JXLog.Module.message, sClassName, "delct", e.getMessage(), e);
        }
    }

    /**
     * Fills a RichTextMessage. remoteurl, thumbremoteurl, filename, filesize, title and content
     * are required, while localurl, thumblocalurl and url are optional.
     */
    public static void decodeRichText(RichTextMessage message, String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            String from = json.getString("from");
            String to = json.getString("to");

            message.setFrom(from);
            message.setTo(to);

            if (json.has("body")) {
                JSONObject body = json.getJSONObject("body");
                String remoteImageUrl = body.getString("remoteurl");
                String localImageUrl = body.has("localurl") ? body.getString("localurl") : null;
                String filename = body.getString("filename");
                long filesize = body.getLong("filesize");
                String remoteThumbnailUrl = body.getString("thumbremoteurl");
                String localThumbnailUrl = body.has("thumblocalurl") ? body.getString("thumblocalurl") : null;
                String title = body.getString("title");
                String content = body.getString("content");
                // A missing url becomes an empty string, not null as with the optional local
                // paths.
                String url = body.has("url") ? body.getString("url") : "";

                message.setFilename(filename);
                message.setFilesize(filesize);
                message.setRemoteImageUrl(remoteImageUrl);
                message.setLocalImageUrl(localImageUrl);
                message.setRemoteThumbnailUrl(remoteThumbnailUrl);
                message.setLocalThumbnailUrl(localThumbnailUrl);
                message.setTitle(title);
                message.setContent(content);
                message.setUrl(url);

                if (JXMessage.ChatType.SINGLE_CHAT == message.getChatType()) {
                    int deliveryRequired = body.has("delivery") ? body.getInt("delivery") : JXMessage.DELIVERY_NOT_REQUIRED;
                    int displayRequired = body.has("display") ? body.getInt("display") : JXMessage.DISPLAY_REQUIRED;
                    int barCycle = body.has("barcycle") ? body.getInt("barcycle") : 0;

                    message.setDeliveryRequired(deliveryRequired);
                    message.setDisplayRequired(displayRequired);
                    message.setBarCycle(barCycle);
                }
            }
            if (json.has("ext")) {
                decodeExt(message, json.getJSONObject("ext"));
            }
        } catch (JSONException e) {
            JXLog.e(JXLog.Module.message, sClassName, "derich", "json=" + jsonStr);
            JXLog.e(JXLog.Module.message, sClassName, "derich", e.getMessage(), e);
        }
    }

    /**
     * Fills a TextMessage from body.msg plus the single-chat receipt fields and ext.
     * getMessageFromJson routes TEXT, EVALUATION and CHATSTATE here.
     */
    public static void decodeText(TextMessage message, String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            String from = json.getString("from");
            String to = json.getString("to");

            message.setFrom(from);
            message.setTo(to);

            if (json.has("body")) {
                JSONObject body = json.getJSONObject("body");
                String text = body.getString("msg");

                message.setContent(text);

                if (JXMessage.ChatType.SINGLE_CHAT == message.getChatType()) {
                    int deliveryRequired = body.has("delivery") ? body.getInt("delivery") : JXMessage.DELIVERY_NOT_REQUIRED;
                    int displayRequired = body.has("display") ? body.getInt("display") : JXMessage.DISPLAY_REQUIRED;
                    // The default barcycle here is NO_BURN_AFTER_READ, while the other decode*
                    // methods use a literal 0.
                    int barCycle = body.has("barcycle") ? body.getInt("barcycle") : JXMessage.NO_BURN_AFTER_READ;

                    message.setDeliveryRequired(deliveryRequired);
                    message.setDisplayRequired(displayRequired);
                    message.setBarCycle(barCycle);
                }
            }
            if (json.has("ext")) {
                decodeExt(message, json.getJSONObject("ext"));
            }
        } catch (JSONException e) {
            JXLog.e(JXLog.Module.message, sClassName, "detext", "json=" + jsonStr);
            JXLog.e(JXLog.Module.message, sClassName, "detext", e.getMessage(), e);
        }
    }

    /**
     * Fills a VcardMessage. name is required in addition to the file fields, so a body without it
     * fails after from and to are set.
     */
    public static void decodeVCard(VcardMessage message, String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            String from = json.getString("from");
            String to = json.getString("to");

            message.setFrom(from);
            message.setTo(to);

            if (json.has("body")) {
                JSONObject body = json.getJSONObject("body");
                String remoteUrl = body.getString("remoteurl");
                String localUrl = body.has("localurl") ? body.getString("localurl") : null;
                String filename = body.getString("filename");
                long filesize = body.getLong("filesize");
                String name = body.getString("name");
                message.setFilename(filename);
                message.setFilesize(filesize);
                message.setRemoteUrl(remoteUrl);
                message.setLocalUrl(localUrl);
                message.setName(name);

                if (JXMessage.ChatType.SINGLE_CHAT == message.getChatType()) {
                    int deliveryRequired = body.has("delivery") ? body.getInt("delivery") : JXMessage.DELIVERY_NOT_REQUIRED;
                    int displayRequired = body.has("display") ? body.getInt("display") : JXMessage.DISPLAY_REQUIRED;
                    int barCycle = body.has("barcycle") ? body.getInt("barcycle") : 0;

                    message.setDeliveryRequired(deliveryRequired);
                    message.setDisplayRequired(displayRequired);
                    message.setBarCycle(barCycle);
                }
            }
            if (json.has("ext")) {
                decodeExt(message, json.getJSONObject("ext"));
            }

        } catch (JSONException e) {
            JXLog.e(JXLog.Module.message, sClassName, "devcd", "json=" + jsonStr);
            JXLog.e(JXLog.Module.message, sClassName, "devcd", e.getMessage(), e);
        }
    }

    /**
     * Fills a VideoMessage. thumbremoteurl and duration are required here, and duration is read as
     * an int.
     */
    public static void decodeVideo(VideoMessage message, String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            String from = json.getString("from");
            String to = json.getString("to");

            message.setFrom(from);
            message.setTo(to);

            if (json.has("body")) {
                JSONObject body = json.getJSONObject("body");
                String remoteUrl = body.getString("remoteurl");
                String localUrl = body.has("localurl") ? body.getString("localurl") : null;
                String filename = body.getString("filename");
                long filesize = body.getLong("filesize");
                String remoteThumbUrl = body.getString("thumbremoteurl");
                String localThumbUrl = body.has("thumblocalurl") ? body.getString("thumblocalurl") : null;
                int duration = body.getInt("duration");

                message.setFilename(filename);
                message.setFilesize(filesize);
                message.setRemoteUrl(remoteUrl);
                message.setLocalUrl(localUrl);
                message.setRemoteThumbnailUrl(remoteThumbUrl);
                message.setThumbnailUrl(localThumbUrl);
                message.setDuration(duration);

                if (JXMessage.ChatType.SINGLE_CHAT == message.getChatType()) {
                    int deliveryRequired = body.has("delivery") ? body.getInt("delivery") : JXMessage.DELIVERY_NOT_REQUIRED;
                    int displayRequired = body.has("display") ? body.getInt("display") : JXMessage.DISPLAY_REQUIRED;
                    int barCycle = body.has("barcycle") ? body.getInt("barcycle") : 0;

                    message.setDeliveryRequired(deliveryRequired);
                    message.setDisplayRequired(displayRequired);
                    message.setBarCycle(barCycle);
                }
            }
            if (json.has("ext")) {
                decodeExt(message, json.getJSONObject("ext"));
            }
        } catch (JSONException e) {
            JXLog.e(JXLog.Module.message, sClassName, "devideo", "json=" + jsonStr);
            JXLog.e(JXLog.Module.message, sClassName, "devideo", e.getMessage(), e);
        }
    }

    /**
     * Fills a VoiceMessage. duration is required and read as an int, like decodeVideo.
     */
    public static void decodeVoice(VoiceMessage message, String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            String from = json.getString("from");
            String to = json.getString("to");

            message.setFrom(from);
            message.setTo(to);

            if (json.has("body")) {
                JSONObject body = json.getJSONObject("body");
                String remoteUrl = body.getString("remoteurl");
                String localUrl = body.has("localurl") ? body.getString("localurl") : null;
                String filename = body.getString("filename");
                long filesize = body.getLong("filesize");
                int duration = body.getInt("duration");

                message.setFilename(filename);
                message.setFilesize(filesize);
                message.setRemoteUrl(remoteUrl);
                message.setLocalUrl(localUrl);
                message.setDuration(duration);

                if (JXMessage.ChatType.SINGLE_CHAT == message.getChatType()) {
                    int deliveryRequired = body.has("delivery") ? body.getInt("delivery") : JXMessage.DELIVERY_NOT_REQUIRED;
                    int displayRequired = body.has("display") ? body.getInt("display") : JXMessage.DISPLAY_REQUIRED;
                    int barCycle = body.has("barcycle") ? body.getInt("barcycle") : 0;

                    message.setDeliveryRequired(deliveryRequired);
                    message.setDisplayRequired(displayRequired);
                    message.setBarCycle(barCycle);
                }
            }
            if (json.has("ext")) {
                decodeExt(message, json.getJSONObject("ext"));
            }
        } catch (JSONException e) {
            JXLog.e(JXLog.Module.message, sClassName, "devoice", "json=" + jsonStr);
            JXLog.e(JXLog.Module.message, sClassName, "devoice", e.getMessage(), e);
        }
    }

    /**
     * Serialises a message into the layout that getMessageFromJson reads back. removeLocalPath
     * drops the device-only localurl and thumblocalurl keys. Strings go through JSONObject.quote,
     * except from and to, which are written between plain quotes.
     */
    public static String getJson(JXMessage jxMessage, boolean removeLocalPath) {
        StringBuffer buffer = new StringBuffer();
        JXMessage.Type type = jxMessage.getType();

        buffer.append("{");

        // 通知消息的from和to为空.
        if (JXMessage.Type.NOTIFICATION != type) {
            // For a NOTIFICATION, from and to are written as empty strings whatever the message
            // holds.
            buffer.append("\"from\":\"").append(jxMessage.getFrom()).append("\",\"to\":\"").append(jxMessage.getTo()).append("\"");
        } else {
            buffer.append("\"from\":\"\",\"to\":\"\"");
        }

        // A burned message gets no body at all, only from, to and ext, so its content is not
        // serialised.
        if (!jxMessage.hasBeenBurned()) {
            buffer.append(",\"body\":{");

            // The three receipt fields each end with a comma, so a type writer from the switch
            // below is expected to follow with its type field.
            if (JXMessage.ChatType.SINGLE_CHAT == jxMessage.getChatType() && type != JXMessage.Type.NOTIFICATION) {
                buffer.append("\"delivery\":").append(jxMessage.getDeliveryRequired()).append(",");
                buffer.append("\"display\":").append(jxMessage.getDisplayRequired()).append(",");
                buffer.append("\"barcycle\":").append(jxMessage.getBarCycle()).append(",");
            }

            // The cast inside each add* writer must match the runtime class for that type. A type
            // with no case here writes no per-type fields.
            switch (type) {
                case TEXT:
                case VOICE_CALL:
                case VIDEO_CALL:
                case EVALUATION:
                case CHATSTATE:
                    addText(buffer, jxMessage);
                    break;
                case IMAGE:
                    addImage(buffer, jxMessage, removeLocalPath);
                    break;
                case VOICE:
                    addVoice(buffer, jxMessage, removeLocalPath);
                    break;
                case VIDEO:
                    addVideo(buffer, jxMessage, removeLocalPath);
                    break;
                case LOCATION:
                    addLocation(buffer, jxMessage);
                    break;
                case VCARD:
                    addVcard(buffer, jxMessage, removeLocalPath);
                    break;
                case FILE:
                    addFile(buffer, jxMessage, removeLocalPath);
                    break;
                case RICHTEXT:
                    addRichText(buffer, jxMessage, removeLocalPath);
                    break;
                case NOTIFICATION:
                    addGroupChatNotification(buffer, jxMessage);
                    break;
            }

            // Closes body. The ext object that may follow starts with its own comma.
            buffer.append("}");
        }

        // Attributes are written even for a burned message, since this sits outside the
        // hasBeenBurned block.
        if (jxMessage.getAttributes() != null) {
            addExt(buffer, jxMessage);
        }

        buffer.append("}");
        return buffer.toString();
    }

    /**
     * Parses a message JSON of unknown type. It reads body.type, creates an empty receive message
     * for chatType, then has the matching decode* parse the whole string again. It returns null on
     * a JSONException while reading body.type, or for a type with no case: VOICE_CALL, VIDEO_CALL
     * and NOTIFICATION all land in default. Errors inside decode* are swallowed there, so a partly
     * filled message is still returned.
     */
    static JXMessage getMessageFromJson(JXMessage.ChatType chatType, String message) {
        JXMessage jxMessage = null;
        try {
            JSONObject json = new JSONObject(message);
            JSONObject body = json.getJSONObject("body");
            // body and body.type are required here, even though decode* methods accept a missing
            // body. A burned message therefore throws here and yields null.
            JXMessage.Type type = JXMessage.Type.valueOf(body.getInt("type"));

            // chatType goes in at creation because the decode* methods check getChatType() for
            // SINGLE_CHAT to decide whether to read the receipt fields.
            jxMessage = JXMessageUtil.createReceiveMessage(chatType, type);

            switch (type) {
                case TEXT:
                case EVALUATION:
                case CHATSTATE:
                    decodeText((TextMessage) jxMessage, message);
                    break;
                case IMAGE:
                    decodeImage((ImageMessage) jxMessage, message);
                    break;
                case VOICE:
                    decodeVoice((VoiceMessage) jxMessage, message);
                    break;
                case VIDEO:
                    decodeVideo((VideoMessage) jxMessage, message);
                    break;
                case LOCATION:
                    decodeLocation((LocationMessage) jxMessage, message);
                    break;
                case VCARD:
                    decodeVCard((VcardMessage) jxMessage, message);
                    break;
                case FILE:
                    decodeFile((FileMessage) jxMessage, message);
                    break;
                case RICHTEXT:
                    decodeRichText((RichTextMessage) jxMessage, message);
                    break;

                // The instance already created is discarded, so unsupported types give the caller
                // null.
                default:
                    JXLog.e(JXLog.Module.message, sClassName, "getfrom", "message type not defined " + type.name());
                    jxMessage = null;
                    break;
            }
        } catch (JSONException e) {
            JXLog.e(JXLog.Module.message, sClassName, "getMessageFromJson", "json=" + message);
            JXLog.e(JXLog.Module.message, sClassName, "getMessageFromJson", e.getMessage(), e);
            jxMessage = null;
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, sClassName, "getMessageFromJson", "json=" + message);
            JXLog.e(JXLog.Module.message, sClassName, "getMessageFromJson", e.getMessage(), e);
        }

        return jxMessage;
    }

    /**
     * Decodes a message fetched by REST as CUSTOMER_SERVICE, so receipt fields are never read. The
     * given id is set only when decoding produced a message.
     */
    public static JXMessage getMessageFromRest(String messageId, String message) {
        JXMessage jxMessage = getMessageFromJson(JXMessage.ChatType.CUSTOMER_SERVICE, message);
        if (jxMessage == null) {
            return null;
        } else {
            jxMessage.setMessageId(messageId);
        }
        return jxMessage;
    }

    /**
     * Returns body.msg from a message JSON. It returns "" for a null or empty input, and also when
     * parsing fails or body or msg is missing. Example: {"body":{"msg":"hi"}} gives "hi".
     */
    public static String getText(String json) {
        String txt = "";

        try {
            if (!TextUtils.isEmpty(json)) {
                JSONObject body = new JSONObject(json).getJSONObject("body");
                txt = body.getString("msg");
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, sClassName, "gettext", "json=" + json);
            JXLog.e(JXLog.Module.message, sClassName, "gettext", e.getMessage(), e);
        }

        return txt;
    }

    /**
     * Turns an XMPP packet into a message. The chat type comes from the packet type and
     * JXMessageUtil checks, the packet body is decoded by getMessageFromJson, and the stanza id
     * becomes the message id.
     */
    public static JXMessage parseFromXmpp(Message packet) {
        JXMessage jxMessage = null;

        String from = packet.getFrom();
        String body = packet.getBody();
        String pid = packet.getStanzaId();
        JXMessage.ChatType chatType = null;

        // A chat packet becomes CUSTOMER_SERVICE when JXMessageUtil marks it as a robot message,
        // otherwise SINGLE_CHAT, the only type whose receipt fields are decoded.
        if (Message.Type.chat == packet.getType()) {
            chatType = JXMessageUtil.isRobotMessage(packet) ? JXMessage.ChatType.CUSTOMER_SERVICE : JXMessage.ChatType.SINGLE_CHAT;
        } else if (Message.Type.groupchat == packet.getType()) {
            // A groupchat packet is tested first for a chatroom, then for a customer-service
            // sender, and defaults to GROUP_CHAT. Any other packet type leaves chatType null.
            chatType = JXMessageUtil.isChatroom(packet) ? JXMessage.ChatType.CHATROOM : JXMessageUtil.isCustomerService(from) ? JXMessage.ChatType.CUSTOMER_SERVICE : JXMessage.ChatType.GROUP_CHAT;
        }

        // The stanza id is set only when decoding returned a message; otherwise null passes
        // through to the caller.
        jxMessage = getMessageFromJson(chatType, body);
        if (jxMessage != null) {
            jxMessage.setMessageId(pid);
        }
        return jxMessage;
    }

}
