/*
 * Builds and takes apart XMPP address strings shaped prefix_name@domain/resource. The prefix is
 * the app key from JXConfigManager, or the tenant plus #mcs_ for agents, and the domain is one of
 * JXConfigManager's static domain fields. Builders and parsers mirror each other; for example,
 * getMUCIdFromJid strips the app-key prefix that getJidFromGroupId adds.
 */
package com.quavenia.im.util;

import android.text.TextUtils;

import com.quavenia.im.chat.common.config.ImConstants;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.jivesoftware.smack.packet.Message;

public class JIDUtil {
	public static final String HASH = "#";
	public static final String AT = "@";
	public static final String SLASH = "/";
	public static final String UL = "_";
	/**
	 * getAgentJidFromUsername puts this between tenant and username, so getKeyFromJid on
	 * t#mcs_bob@d gives mcs_bob.
	 */
	public static final String MCS = "#mcs_";
	public static String getJidFromUsername(String username) {
        // Example: app key k and username bob give k_bob@ plus JXConfigManager.domain, which
        // getUsernameFromJid turns back into bob.
        return JXConfigManager.getInstance().getAppKey()+UL+username+AT+JXConfigManager.domain;
	}

	public static String getFullJidFromUsername(String jid) {
        return getJidFromUsername(jid)+SLASH+ImConstants.TAG;
	}
	
	public static String getKeyFromJid(String jid){
		if(jid != null){
			// Only addresses containing '#' are cut: the key runs from just after the first '#' to
			// the next '@', or to the end. Otherwise the input, null included, comes back
			// unchanged.
			int index = jid.indexOf(HASH);
			if(index >= 0){
				//带有#
				index = jid.indexOf(AT,index);
				if(index >= 0){
					//带有@符号,去掉@符号和后面的内容
					return jid.substring(jid.indexOf(HASH)+1,index);
				}else{
					//不带@
					return jid.substring(jid.indexOf(HASH)+1);
				}
			}
		}
		
		return jid;
	}

	public static String getKeyFromMessage(Message msg){
		// Same cut as getKeyFromJid, applied to the sender's resource after the last '/'; null
		// when the message is null or its sender has no '/'.
		String resource = getLastUsernameFromMessage(msg);
		if(resource != null){
			int index = resource.indexOf(HASH);
			if(index >= 0){
				//带有#
				index = resource.indexOf(AT,index);
				if(index >= 0){
					//带有@符号,去掉@符号和后面的内容
					return resource.substring(resource.indexOf(HASH)+1,index);
				}else{
					//不带@
					return resource.substring(resource.indexOf(HASH)+1);
				}
			}
		}

		return resource;
	}
	
	/**
	 * 获取app_key中的appName
	 * @param key
	 * @return
	 */
	public static String getAppNameFromKey(String key){
		String appName = key;
		// Text before the first underscore, so abc_def gives abc; a key without one is returned
		// whole.
		int index = key.indexOf("_");
		if(index >= 0){
			appName = key.substring(0,index);
		}
		return appName;
	}
	
	/**
	 * 获取jid中的username
	 * @param jid
	 * @return
	 */
	public static String getUsernameFromJid(String jid){
		String username = jid;
		int index = jid.indexOf(AT);
		if(index >= 0){
			username = jid.substring(0,index);
		}
		if(TextUtils.isEmpty(username)){
			username = jid;
		}
		// Everything up to the first underscore is dropped; with none, indexOf gives -1 and
		// substring(0) keeps the whole string. So k_bob@d gives bob, and bob@d gives bob too.
		username = username.substring(username.indexOf("_")+1);
		return username;
	}
	
	
	/**
	 * 获取jid中@之前的字符
	 * @param jid
	 * @return
	 */
	public static String getPrefixUsernameFromJid(String jid){
		String prefix = jid;
		int index = jid.indexOf(AT);
		if(index >= 0){
			prefix = jid.substring(0,index);
		}
		if(TextUtils.isEmpty(prefix)){
			prefix = jid;
		}
		return prefix;
	}
	
	public static String getUsernameFromPrefixName(String preName){
		return preName.substring(preName.indexOf("_")+1);
	}
	
	public static String getGroupIdFromJid(String mucJid){
		return getMUCIdFromJid(mucJid);
	}
	
	public static String getJidFromGroupId(String groupId){
		// Anything already containing '@' is taken as a full address and returned as is, so
		// applying this twice gives the same result.
		if(groupId != null && groupId.contains(AT)){
			return groupId;
		}
		
		return JXConfigManager.getInstance().getAppKey() + "_" + groupId+AT+JXConfigManager.groupChatDomain;
	}
	
	public static String getMUCIdFromJid(String mucJid){
		String mucId = mucJid;
		// The part before '@' is used unless it is empty. A leading app key plus underscore is
		// then removed, so k_42@g gives 42.
		if(mucJid.indexOf(AT) >= 0){
			mucId = mucJid.substring(0, mucJid.indexOf(AT));
			if(TextUtils.isEmpty(mucId)){
				mucId = mucJid;
			}
		}
		if(mucId.startsWith(JXConfigManager.getInstance().getAppKey() + "_")){
			mucId = mucId.substring((JXConfigManager.getInstance().getAppKey() + "_").length());
		}
		return mucId;
	}
	
	public static String getJidFromChatroomId(String crId){
		return JXConfigManager.getInstance().getAppKey() + "_" + crId+AT+JXConfigManager.chatRoomDomain;
	}
	
	public static String getAgentJidFromUsername(String username){
		return JXConfigManager.getInstance().getTenant()+MCS+username+AT+JXConfigManager.domain;
	}

	public static String getDomainFromJid(String jid){
		if(TextUtils.isEmpty(jid)){
			return null;
		}

		String domain = "";
		int index1 = jid.indexOf(AT);
		// index1 is -1 when there is no '@', so the substring starts at 0; u@d/r and u@d both give
		// d.
		int index2 = jid.lastIndexOf("/");
		if (index2 >= 0) {
			domain = jid.substring(index1 + 1, index2);
		}else{
			domain = jid.substring(index1 + 1);
		}
		return domain;
	}

	public static String getLastUsernameFromXmpp(String from){
		String lastId = null;
		// Gives the text after the last '/', so d/r gives r, or null when there is no '/'.
		int lastindex = from.lastIndexOf("/");
		if(lastindex >= 0){
			lastId = from.substring(lastindex + 1);
		}
		return lastId;
	}

	public static String getLastUsernameFromMessage(Message msg){
		if(null == msg){
			return null;
		}
		return getLastUsernameFromXmpp(msg.getFrom());
	}


	/**
	 * 获取jid中@之前的字符串,如果不含"@"，则返回null
	 * @param jid
     * @return
     */
	public static String getSessionId(String jid){
		String sessionId = null;
		// A null jid or one without '@' gives null, unlike getPrefixUsernameFromJid, which falls
		// back to the whole string.
		if(jid != null){
			int index = jid.indexOf(AT);
			if(index >= 0){
				sessionId = jid.substring(0, index);
			}
		}
		return sessionId;
	}

}
