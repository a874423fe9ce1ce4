/*
 * Holds one chat message: its parties, type, direction, send status, read and receipt flags,
 * burn-after-read settings and a table of typed extension attributes. The int-coded enums convert
 * to and from stored codes, but parceling writes enum names instead. writeToParcel and
 * readFromParcel must keep the same field order, and subclasses append their own fields after the
 * base ones. Read, evaluate and burn actions update the flags and pass database or network work to
 * MessageDao and MessageManager. Attachment cleanup casts this to a subclass chosen by type, so
 * type must match the runtime class.
 */
package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.quavenia.im.chat.common.dao.MessageDao;
import com.quavenia.im.chat.common.entity.JXContact;
import com.quavenia.im.chat.common.factory.ClientTypeDetector;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.manager.MessageManager;
import com.quavenia.im.util.CacheDirs;
import com.quavenia.im.util.FileUtil;
import com.quavenia.im.util.cache.CacheSizeUtil;
import com.quavenia.im.util.cache.CachedSizeException;
import com.quavenia.im.util.cache.Cacheable;
import com.quavenia.im.util.log.JXLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天消息基类。
 */
public class JXMessage implements Parcelable, Cacheable {
	public static final int BURN_AFTER_READ = 1;
	/**
	 * Any negative barCycle counts as not burn-after-read, because isBurnAfterRead tests barCycle
	 * >= 0.
	 */
	public static final int NO_BURN_AFTER_READ = -1;

	public static final int DISPLAY_REQUIRED = 1;
	public static final int DISPLAY_NOT_REQUIRED = 0;

	public static final int DELIVERY_REQUIRED = 1;
	public static final int DELIVERY_NOT_REQUIRED = 0;

	public static final int DISPLAYED = 1;
	public static final int NOT_DISPLAYED = 0;

	public static final int HAS_BEEN_BURNED = 1;
	public static final int NOT_HAS_BEEN_BURNED = 0;

	public static final int RECORDED = 1;
	public static final int NOT_RECORDED = 0;

	public static final String TABLE_NAME = "message";
	
	public enum Direction {
		/**
		 * 接收类型。
		 */
		RECEIVE(1),
		/**
		 * 发送类型。
		 */
		SEND(2),
        /**
         * 草稿
         */
        DRAFT(3),
        /**
         * 待发送
         */
        PREPARE(4);

		private int value = 0;

		private Direction(int value) {
			this.value = value;
		}

		/**
		 * Overloads the implicit name-based valueOf(String), which readFromParcel uses instead. An
		 * unknown code such as 0 or 5 returns null, so callers must handle null.
		 */
		public static Direction valueOf(int value) {
			switch (value) {
			case 1:
				return RECEIVE;
			case 2:
				return SEND;
            case 3:
                return DRAFT;
            case 4:
                return PREPARE;
			default:
				return null;
			}
		}

		public final int value() {
			return value;
		}
	}

	public enum ChatType {
		/**
		 * 单聊。
		 */
		SINGLE_CHAT(1),

		GROUP_CHAT(2),

		CHATROOM(3),

		// 客服类型。
		CUSTOMER_SERVICE(4);

		private int value = 0;

		private ChatType(int value) {
			this.value = value;
		}

		public static ChatType valueOf(int value) {
			switch (value) {
			case 1:
				return SINGLE_CHAT;
			case 2:
				return GROUP_CHAT;
			case 3:
				return CHATROOM;
			case 4:
				return CUSTOMER_SERVICE;
			default:
				return null;
			}
		}

		public final int value() {
			return value;
		}
	}

	public enum Status {
        /**
         * 消息发送中。
         */
		SENDING(1),
        /**
         * 消息发送成功。
         */
		SENDED(2),
        /**
         * 消息被成功送达。
         */
		DELIVERED(3),
        /**
         * 消息发送失败。
         */
		FAILED(4),
        /**
         * 消息发送被拒绝。
         */
		REJECTED(5),
        /**
         * 文件下载中。
         */
		DOWNLOADING(6);

		private int value = 0;

		private Status(int value) {
			this.value = value;
		}

		public static Status valueOf(int value) {
			switch (value) {
			case 1:
				return SENDING;
			case 2:
				return SENDED;
			case 3:
				return DELIVERED;
			case 4:
				return FAILED;
			case 5:
				return REJECTED;
			case 6:
				return DOWNLOADING;	
			default:
				return null;
			}
		}

		public final int value() {
			return value;
		}
	}

	public enum Type {
		/**
		 * 文本。
		 */
		TEXT(1),
		/**
		 * 图片。
		 */
		IMAGE(2),  
		/**
		 * 语音。
		 */
		VOICE(3),
		/**
		 * 视频。
		 */
		VIDEO(4),
		/**
		 * 位置。
		 */
		LOCATION(5),
		/**
		 * 名片。
		 */
		VCARD(6),
		/**
		 * 文件。
		 */
		FILE(7),
		/**
		 * 富文本。
		 */
		RICHTEXT(8),
		/**
		 * 通知消息。
		 */
		NOTIFICATION(9),
        /**
         * 音频通话。
         */
        VOICE_CALL(10),
        /**
         * 视频通话。
         */
        VIDEO_CALL(11),

		EVALUATION(12),
        /**
         * 对方正在输入。
         */
        CHATSTATE(13);

		private int value = 0;

		Type(int value) {
			this.value = value;
		}

		/**
		 * Unlike the other enums, an unknown code such as 99 falls back to TEXT rather than null,
		 * so this lookup never returns null.
		 */
		public static Type valueOf(int value) {
			switch (value) {
			case 1:
				return TEXT;
			case 2:
				return IMAGE;
			case 3:
				return VOICE;
			case 4:
				return VIDEO;
			case 5:
				return LOCATION;
			case 6:
				return VCARD;
			case 7:
				return FILE;
			case 8:
                return RICHTEXT;
			case 9:
				return NOTIFICATION;
			case 10:
				return VOICE_CALL;
			case 11:
				return VIDEO_CALL;
			case 12:
				return EVALUATION;
            case 13:
                return CHATSTATE;
			default:
				return TEXT;
			}
		}

		public final int value() {
			return value;
		}
	}

    /**
     * 消息ID.
     */
    private long id;
    /**
     * 消息关联的会话ID.
     */
    private long conversationId;
    /**
     * 发送方.
     */
    private JXContact from;
    /**
     * 接收方.
     */
    private JXContact to;
    /**
     * 消息类型.
     */
    private Type type;
    /**
     * 消息方向.
     */
    private Direction direct;
    /**
     * 消息状态.
     */
    private Status status;
    /**
     * 是否已读.
     */
    private int displayedFlag;
    /**
     * 消息是否已读回执.
     */
    private int displayRequired;
    /**
     * 是否已发送消息成功回执.
     */
    private int deliveryRequired;
    /**
     * 是否已被阅后即焚.
     */
    private int hasBeenBurned;
    /**
     * 阅后即焚的阅读时间,-1代表没有阅后即焚.
     */
    private int barCycle = NO_BURN_AFTER_READ;
    /**
     * 消息ID，唯一标志一条消息.
     */
    private String messageId;
    /**
     * 消息的时间戳.
     */
    private long date;
    /**
     * 消息拓展属性.
     */
    Hashtable<String, Object> attributes;
    /**
     * 消息所属的会话类型.
     */
    private ChatType chatType;
    /**
     * 消息的进度。
     */
    private int progress;

    /**
     * 消息所属的会话ID。
     */
    private String sessionId;

	private final String mClassName = "message";

	/**
	 * Stamps the creation time and starts with an empty attribute table, so getters can call
	 * getAttributes() without a null check. Any parcel-read date later overwrites this timestamp.
	 */
	JXMessage() {
		date = System.currentTimeMillis();
		attributes = new Hashtable<String, Object>();
		progress = 0;
	}

	void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	/**
	 * Only asks MessageManager to schedule the burn by messageId; the hasBeenBurned flag is not
	 * changed here.
	 */
	public void burn() {
        MessageManager.getInstance().scheduleBurn(messageId);
	}

	/**
	 * For evaluation messages the hasBeenBurned flag is reused as the "already evaluated" marker,
	 * which setEvaluated sets.
	 */
	public boolean hasEvaluated() {
		if(isEvaluation()){
			if(hasBeenBurned()){
				return true;
			}
		}
		return false;
	}

	public String getMessageId() {
		return messageId;
	}

	public long getConversationId() {
		return conversationId;
	}

	public void setConversationId(long conversationId) {
		this.conversationId = conversationId;
	}

	public boolean isDisplayed() {
		return (DISPLAYED == this.displayedFlag);
	}

	public int getDisplayed() {
		return displayedFlag;
	}

	public void setDisplayed(int displayed) {
		this.displayedFlag = displayed;
	}

	/**
	 * Returns null when no sender has been set, rather than a contact with an empty name.
	 */
	public String getFrom() {
		if (null == from)
			return null;
		return from.getUsername();
	}

    public String getFromDisplay() {
        String fromDisplay;

        // In the agent client, single chats show the sender nickname stored under the "snick"
        // attribute; if it is absent the result is null. Every other case shows the sender
        // username.
        if(ClientTypeDetector.isAgent() ){
            if(ChatType.SINGLE_CHAT == chatType){
                fromDisplay = (String) getAttributes().get(JXMessageAttribute.SENDER_NICKNAME.value());
            }else {
                fromDisplay = getFrom();
            }
        }else{
            fromDisplay = getFrom();
        }

        return fromDisplay;
    }

	/**
	 * Each call wraps the username in a new JXContact and replaces any earlier sender.
	 */
	public void setFrom(String from) {
		JXContact userFrom= new JXContact();
		userFrom.setUsername(from);
		this.from = userFrom;
	}
	
	public void setReceiver(String to){
		setTo(to);
	}

	public String getTo() {
		if (null == to){
			return null;
        }
		return to.getUsername();
	}

	public void setTo(String to) {
		JXContact userTo = new JXContact();
		userTo.setUsername(to);
		this.to = userTo;
	}

	public Type getType() {
		return type;
	}

	public Direction getDirect() {
		return direct;
	}

	public void setDirect(Direction direct) {
		this.direct = direct;
	}

	/**
	 * A message whose status was never set reports SENDING.
	 */
	public Status getStatus() {
		if (status == null) {
			return Status.SENDING;
        }
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public boolean isTextMessage() {
		return (Type.TEXT == type);
	}

	public boolean isSend() {
		return (Direction.SEND == direct);
	}

	public boolean isReceive() {
		return (Direction.RECEIVE == direct);
	}

	public boolean isRead() {
		return (DISPLAYED == displayedFlag);
	}

    /**
     * 设置消息为已读状态，方法中会发送已读通知。
     */
	public void setAsRead() {
		// Any failure in the DAO update or the receipt send is only logged, so callers never see
		// an exception.
		try {
			// The local flag and the database row are updated only on the first call; later calls
			// skip this block.
			if (!isRead()) {
				this.setDisplayed(DISPLAYED);

				JXEntityFactory.getInstance().getMessageDao();
				MessageDao.markAsRead(getId());
			}
			// Runs even when the message was already read, so a received message sends its display
			// receipt on every call.
			if (isReceive()) {
				MessageManager.getInstance().sendDisplayReceipt(this);
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, mClassName, "setread", e.getMessage(), e);
		}
	}

	/**
	 * IMAGE, VIDEO and RICHTEXT go through deleteImage, which removes the thumbnail and then the
	 * main file. VOICE, FILE and VCARD remove only the main file, and other types have no
	 * attachment.
	 */
	void deleteAttachment() {
		switch (type) {
		case IMAGE:
			deleteImage();
			break;
		case VIDEO:
			deleteImage();
			break;
		case VOICE:
			deleteFile();
			break;
		case FILE:
			deleteFile();
			break;
		case RICHTEXT:
			deleteImage();
			break;
		case VCARD:
			deleteFile();
			break;
		default:
			break;
		}
	}

	/**
	 * The thumbnail path comes from a type-specific getter. For other types filePath stays null
	 * and is still passed to FileUtil.deleteFile.
	 */
	void deleteImage() {
        String filePath = null;
		switch (type) {
		case IMAGE:
			ImageMessage imageMessage = (ImageMessage) this;
            filePath = imageMessage.getThumbnailUrl();
			break;
		case VIDEO:
			VideoMessage videoMessage = (VideoMessage) this;
            filePath = videoMessage.getThumbnailUrl();
			break;
		case RICHTEXT:
			filePath = ((RichTextMessage) this).getLocalThumbnailUrl();
			break;
		default:
			break;
		}
		FileUtil.deleteFile(filePath);
		deleteFile();
	}

	void deleteFile() {
        boolean deleteFile = false;
        // Casts to FileMessage, so every type routed here must be backed by a FileMessage
        // subclass.
        String fileName = ((FileMessage)this).getLocalUrl();
        // Received files are always removed. For sent video or voice, the file is removed only
        // when isRecord() is true. Other sent files, for example a sent FILE message, keep their
        // local copy.
        if (isReceive()) {
            deleteFile = true;
        }else{
			switch (type) {
            case VIDEO:
            	deleteFile = ((VideoMessage)this).isRecord();
                break;
            case VOICE:
            	deleteFile = ((VoiceMessage)this).isRecord();
                break;
            default:
                break;
			}
        }

        if(deleteFile){
		    FileUtil.deleteFile(fileName);
        }
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here is the wire format that readFromParcel must follow. type, direct, status
		// and chatType must be non-null, since name() is called on each.
		dest.writeLong(id);
		dest.writeLong(conversationId);
		dest.writeString(type.name());
		dest.writeString(direct.name());
		dest.writeString(status.name());
		dest.writeString(chatType.name());
		dest.writeInt(displayedFlag);
		dest.writeInt(hasBeenBurned);
		dest.writeInt(barCycle);
		dest.writeString(messageId);
		dest.writeInt(deliveryRequired);
		dest.writeInt(displayRequired);
		dest.writeLong(date);

		dest.writeParcelable(from, flags);
		dest.writeParcelable(to, flags);


		Hashtable<String, Object> hashtable = new Hashtable<String, Object>();

		//处理attribute的类型
		Iterator<Map.Entry<String, Object>> iterator = this.attributes.entrySet().iterator();
		ArrayList<Pair<String, JSONObject>> jsonObjects = new ArrayList<Pair<String, JSONObject>>();
		ArrayList<Pair<String, JSONArray>> jsonArrays = new ArrayList<Pair<String, JSONArray>>();
		while (iterator.hasNext()){
			
			Map.Entry<String, Object> entry = iterator.next();
			
			//并且null值并不写入parcel中
			if(null == entry.getValue())
				continue;
			
			if(entry.getValue() instanceof JSONObject){
				jsonObjects.add(Pair.create(entry.getKey(), (JSONObject) entry.getValue()));
			}else if(entry.getValue() instanceof JSONArray){
				jsonArrays.add(Pair.create(entry.getKey(), (JSONArray) entry.getValue()));
			}else{
				hashtable.put(entry.getKey(), entry.getValue());
			}
		}
		
		//写jsonobj到parcel中
		dest.writeInt(jsonObjects.size());
		for(Pair<String, JSONObject> pair : jsonObjects){
			dest.writeString(pair.first);
			dest.writeString(pair.second.toString());
		}
		
		//写jsonord到parcel中
		dest.writeInt(jsonArrays.size());
		for(Pair<String, JSONArray> pair : jsonArrays){
			dest.writeString(pair.first);
			dest.writeString(pair.second.toString());
		}
		
		dest.writeMap(hashtable);
	}
	
	public void readFromParcel(Parcel parcle) {
		this.id = parcle.readLong();
		this.conversationId = parcle.readLong();
		// These are the implicit name-based valueOf(String) methods, matching the name() strings
		// written above.
		this.type = Type.valueOf(parcle.readString());
		this.direct = Direction.valueOf(parcle.readString());
		this.status = Status.valueOf(parcle.readString());
		this.chatType = ChatType.valueOf(parcle.readString());
		this.displayedFlag = parcle.readInt();
		this.hasBeenBurned = parcle.readInt();
		this.barCycle = parcle.readInt();
		this.messageId = parcle.readString();
		this.deliveryRequired = parcle.readInt();
		this.displayRequired = parcle.readInt();
		this.date = parcle.readLong();
		
		this.from = parcle.readParcelable(JXContact.class.getClassLoader());
		this.to = parcle.readParcelable(JXContact.class.getClassLoader());
		
		// Replaces the table built by the constructor, so a message read from a parcel holds only
		// the parceled attributes.
		this.attributes = new Hashtable<String, Object>();
		
		//读取jsonobj
		int jsonObjSize = parcle.readInt();
		for(int i = 0; i < jsonObjSize; i++){
			String key = parcle.readString();
			JSONObject value = null;
			try {
				// A string that fails to parse is logged and leaves value as null.
				value = new JSONObject(parcle.readString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			this.attributes.put(key, value);
		}
		
		//读取jsonord
		int jsonArraySize = parcle.readInt();
		for(int i = 0; i < jsonArraySize; i++){
			String key = parcle.readString();
			JSONArray value = null;
			try {
				value = new JSONArray(parcle.readString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			this.attributes.put(key, value);
		}
		
		Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
		// The plain values go in last, so a key present here overrides the same key from the JSON
		// sections.
		parcle.readMap(hashtable, null);
		
		this.attributes.putAll(hashtable);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		// Two messages with the same non-null messageId are equal whatever their other fields.
		// Without an id, equality falls back to identity; hashCode follows the same rule.
		if (this.messageId != null) {
			JXMessage message = (JXMessage) o;
			return this.messageId.equals(message.messageId);
		} else {
			return super.equals(o);
		}
	}

	@Override
	public int hashCode() {
		if (this.messageId != null) {
			return this.messageId.hashCode();
		}
		return super.hashCode();
	}

	public static final Creator<JXMessage> CREATOR = new Creator<JXMessage>() {

		@Override
		public JXMessage createFromParcel(Parcel source) {
			return new JXMessage(source);
		}

		@Override
		public JXMessage[] newArray(int size) {
			return new JXMessage[size];
		}
	};

	/**
	 * Sets the same defaults as the no-arg constructor before reading, since readFromParcel
	 * overwrites date and attributes anyway.
	 */
	protected JXMessage(Parcel parcel) {
		date = System.currentTimeMillis();
		attributes = new Hashtable<String, Object>();
		progress = 0;

		readFromParcel(parcel);
	}

    /**
     * 设置某个整型扩展属性。
     */
	public void setAttributes(String key, int value) {
		// Recreates the table if it is null, even though both constructors already create one.
		if(attributes == null){
			attributes = new Hashtable<String, Object>();
		}
		attributes.put(key, value);
	}

    /**
     * 设置某个长整型扩展属性。
     */
	public void setAttributes(String key, long value) {
		if(attributes == null){
			attributes = new Hashtable<String, Object>();
		}
		attributes.put(key, value);
	}
	
	/**
	 * 设置某个双精度型扩展属性。
	 * 
	 * @param key
	 *            属性名称。
	 * @param value
	 *            属性值。
	 */
	public void setAttributes(String key, double value) {
		if(attributes == null){
			attributes = new Hashtable<String, Object>();
		}
		attributes.put(key, value);
	}

	/**
	 * 设置某个短整型扩展属性。
	 * 
	 * @param key
	 *            属性名称。
	 * @param value
	 *            属性值。
	 */
	public void setAttributes(String key, short value) {
		if(attributes == null){
			attributes = new Hashtable<String, Object>();
		}
		attributes.put(key, value);
	}

	/**
	 * 设置某个布尔型扩展属性。
	 * 
	 * @param key
	 *            属性名称。
	 * @param value
	 *            属性值。
	 */
	public void setAttributes(String key, boolean value) {
		if(attributes == null){
			attributes = new Hashtable<String, Object>();
		}
		attributes.put(key, value);
	}

	/**
	 * 设置某个字符串型扩展属性。
	 * 
	 * @param key
	 *            属性名称。
	 * @param value
	 *            属性值。
	 */
	public void setAttributes(String key, String value) {
		if(attributes == null){
			attributes = new Hashtable<String, Object>();
		}
		// A null string is stored as the literal "null", because Hashtable.put rejects null values
		// with a NullPointerException.
		if (value == null) {
			value = "null";
		}
		attributes.put(key, value);
	}

	/**
	 * 获取双精度浮点型扩展属性。
	 * 
	 * @param key
	 *            属性名称。
	 * @param defaultValue
	 *            属性默认值，当未设置此属性时将返回默认值。
	 */
	public double getDoubleAttribute(String key, double defaultValue) {
		// Returns the default both when the key is missing and when the stored box has another
		// type. For example, after setAttributes("k", 5) the value is an Integer, so
		// getLongAttribute("k", 0) returns 0. The same rule holds for each typed getter below.
		Object object = getAttributes().get(key);
		if (object != null && (object instanceof Double)) {
			return (Double) object;
		}
		return defaultValue;
	}

	/**
	 * 获取整型扩展属性。
	 * 
	 * @param key
	 *            属性名称。
	 * @param defaultValue
	 *            属性默认值，当未设置此属性时将返回默认值。
	 */
	public int getIntAttribute(String key, int defaultValue) {
		Object object = getAttributes().get(key);
		if (object != null && (object instanceof Integer)) {
			return (Integer) object;
		}
		return defaultValue;
	}

	/**
	 * 获取短整型扩展属性。
	 * 
	 * @param key
	 *            属性名称。
	 * @param defaultValue
	 *            属性默认值，当未设置此属性时将返回默认值。
	 */
	public short getShortAttribute(String key, short defaultValue) {
		Object object = getAttributes().get(key);
		if (object != null && (object instanceof Short)) {
			return (Short) object;
		}
		return defaultValue;
	}

	/**
	 * 获取字符串型扩展属性。
	 * 
	 * @param key
	 *            属性名称。
	 * @param defaultValue
	 *            属性默认值，当未设置此属性时将返回默认值。
	 */
	public String getStringAttribute(String key, String defaultValue) {
		Object object = getAttributes().get(key);
		if (object != null && (object instanceof String)) {
			return (String) object;
		}
		return defaultValue;
	}

	/**
	 * 获取布尔型扩展属性。
	 * 
	 * @param key
	 *            属性名称。
	 * @param defaultValue
	 *            属性默认值，当未设置此属性时将返回默认值。
	 */
	public boolean getBooleanAttribute(String key, boolean defaultValue) {
		Object object = getAttributes().get(key);
		if (object != null && (object instanceof Boolean)) {
			return (Boolean) object;
		}
		return defaultValue;
	}

	/**
	 * 获取长整型扩展属性。
	 * 
	 * @param key
	 *            属性名称。
	 * @param defaultValue
	 *            属性默认值，当未设置此属性时将返回默认值。
	 */
	public long getLongAttribute(String key, long defaultValue) {
		Object object = getAttributes().get(key);
		if (object != null && (object instanceof Long)) {
			return (Long) object;
		}
		return defaultValue;
	}

	public Hashtable<String, Object> getAttributes() {
		return attributes;
	}
	
	public boolean isDeliveryRequired() {
		return (JXMessage.DELIVERY_REQUIRED == this.deliveryRequired);
	}

	public int getDeliveryRequired() {
		return deliveryRequired;
	}

	public void setDeliveryRequired(int deliveryRequired) {
		this.deliveryRequired = deliveryRequired;
	}

	public boolean isDisplayRequired() {
		return (JXMessage.DISPLAY_REQUIRED == this.displayRequired);
	}

	public int getDisplayRequired() {
		return displayRequired;
	}

	public void setDisplayRequired(int displayRequired) {
		this.displayRequired = displayRequired;
	}

	public ChatType getChatType() {
		return chatType;
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	/**
	 * Starts as true, so VOICE, FILE, other types, an empty remote URL and any exception all
	 * report the file as downloaded.
	 */
	public boolean isDownload() {
		boolean isDownload = true;
		try{
			switch (type) {
			case IMAGE:
				ImageMessage imageMessage = (ImageMessage) this;
				String url = imageMessage.getRemoteUrl();
				if (TextUtils.isEmpty(url)) {
					JXLog.w(JXLog.Module.message, mClassName, "download", "message remote url is empty");
				}else {
					// The local copy sits at the image cache directory plus "/" plus the remote
					// URL. It counts as downloaded only if its length equals getFilesize(). For
					// example, 1024 bytes on disk against a filesize of 2048 gives false.
					url = CacheDirs.getInstance().getImageDir().getAbsolutePath() + "/" + url;
					File tmpFile = new File(url);
					if (tmpFile.exists() && (tmpFile.length() == imageMessage.getFilesize())) {
						JXLog.i(JXLog.Module.message, mClassName, "download", "download file success, has download alread.");
						isDownload = true;
					}else {
						isDownload = false;
					}
				}
				break;
			case VOICE:
		    	break;
			case VIDEO:
				VideoMessage videoMessage = (VideoMessage) this;
				url = videoMessage.getRemoteUrl();
				if (TextUtils.isEmpty(url)) {
					JXLog.w(JXLog.Module.message, mClassName, "download", "message remote url is empty");
				}else {
					url = CacheDirs.getInstance().getVideoDir().getAbsolutePath() + "/" + url;
                    File tmpFile = new File(url);
                    if (tmpFile.exists() && (tmpFile.length() == videoMessage.getFilesize())) {
						JXLog.i(JXLog.Module.message, mClassName, "download", "download file success, has download alread.");
			    		isDownload = true;
					}else {
						isDownload = false;
					}
				}
				break;
			case FILE:
				break;
			default:
				break;
			}
		}catch (Exception e) {
			JXLog.e(JXLog.Module.message, mClassName, "download", "id=" + this.getMessageId());
			JXLog.e(JXLog.Module.message, mClassName, "download", e.getMessage(), e);
		}
		return isDownload;
	}

	public boolean isBurnAfterRead() {
		return barCycle >= 0;
	}

	public int getBarCycle() {
		return barCycle;
	}

	public void setBarCycle(int barCycle) {
		this.barCycle = barCycle;
	}
	
	public void setNotBurnAfterRead(){
		this.barCycle = NO_BURN_AFTER_READ;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

    public boolean isFromMcsAgent(){
        String appName = getStringAttribute(JXMessageAttribute.APP_NAME.value(), "");
        // A missing attribute yields "" and therefore false; only the exact value "mcs" matches.
        return "mcs".equals(appName);
    }

    public boolean fromRobot(){
        // Needs both a customer-service chat and a Boolean true under the "robot" attribute. A
        // String "true" does not count.
        return ChatType.CUSTOMER_SERVICE == getChatType()  && getBooleanAttribute(JXMessageAttribute.ROBOT.value(), false);
    }

	/**
	 * 是否已被阅后即焚。
	 */
	public boolean hasBeenBurned() {
		return (HAS_BEEN_BURNED == hasBeenBurned);
	}

	public int getBurned() {
		return hasBeenBurned;
	}

	public void setBurned(int hasBeenBurned) {
		this.hasBeenBurned = hasBeenBurned;
	}

	public boolean isEvaluation() {
		return Type.EVALUATION == getType();
	}

	/**
	 * 将评价消息标记为已评价。
	 */
	public void setEvaluated() {
		// Sets the flag and writes the message row once. Later calls, or calls on non-evaluation
		// messages, change nothing.
		if (isEvaluation() && !hasEvaluated()) {
			setBurned(HAS_BEEN_BURNED);
			JXEntityFactory.getInstance().getMessageDao();
			MessageDao.updateMessage(JXMessage.this);
		}
	}

	public boolean isRecord() {
		boolean isRecord = false;
		if (Type.VOICE == getType()) {
			// Received voice and video always count as recorded; for sent ones the subclass
			// decides. Every other type returns false.
			isRecord = this.isReceive() ? true : ((VoiceMessage) this).isRecord();
		}else if (Type.VIDEO == getType()) {
			isRecord = this.isReceive() ? true : ((VideoMessage) this).isRecord();
		}
		return isRecord;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public int getCachedSize() throws CachedSizeException {
		// 计算自身大小
		return 44 // fixed-size fields
		+ CacheSizeUtil.sizeOf(from)//from
		+ CacheSizeUtil.sizeOf(to)//to
		+ CacheSizeUtil.sizeOf(messageId)//messageId
		+ 4 // barCycle;
		+ 4// chatType
		+ 8// date
		+ CacheSizeUtil.sizeOf(attributes)//attributes map
		+ CacheSizeUtil.sizeOf(sessionId)//sessionId
		;
	}


	@Override
	public String toString() {
		// Each nullable field is printed as "null" instead of dereferenced, so this is safe to log
		// at any stage.
		StringBuffer buffer = new StringBuffer();
		buffer.append("JXMessage{")
				.append("id:").append(id)
				.append(",conversationId:").append(conversationId)
				.append(",from:").append(from == null ? "null" : from.getUsername())
				.append(",to:").append(to == null ? "null" : to.getUsername())
				.append(",type:").append(type == null ? "null" : type.name())
				.append(",direct:").append(direct == null ? "null" : direct.name())
				.append(",status:").append(status == null ? "null" : status.name())
				.append(",displayed:").append(displayedFlag)
				.append(",chatType:").append(chatType == null ? "null" : chatType.name())
				.append(",messageId:").append(messageId)
				.append(",barCycle:").append(barCycle)
				.append(",sessionId:").append(sessionId)
				.append("}");
		return buffer.toString();
	}

    /**
     * Column names for the message table; note that BARCYCLE maps to the column "burn", not
     * "barcycle".
     */
    public static class Columns {
        public static final String ID = "_id";
        public static final String USERNAME = "username";
        public static final String CONVERSATION_ID = "conversation_id";
        public static final String MESSAGE_TYPE = "msg_type";
        public static final String DIRECTION = "direction";
        public static final String STATUS = "status";
        public static final String DISPLAYED = "displayed";
        public static final String CHAT_TYPE = "chat_type";
        public static final String MESSAGE_ID = "message_id";
        public static final String BARCYCLE = "burn";
        public static final String BURNED = "burned";
        public static final String DELIVERY_REQUIRED = "delivery_required";
        public static final String DISPLAY_REQUIRED = "display_required";
        public static final String DATE = "date";
        public static final String CONTENT = "content";
		public static final String IS_RECORD = "record";
		public static final String SESSION_ID = "session_id";
    }

}
