/*
 * Drives the user side of customer-service chat over XMPP: joining a workgroup queue, joining the
 * multi-user room the server then invites the user into, and following that room until an agent
 * leaves, the room is destroyed or the user ends it. bindConnection must run first; it stores the
 * connection, gets the workgroup and room managers, and registers the invitation, queue,
 * robot-presence and end-message listeners. Requests go through requestWorkgroup and
 * joinWorkgroupQueue, and the server's answer arrives later through the invitation listener, which
 * joins the room and attaches the three room listeners. Each path records its outcome on the
 * customer-service conversation held by MessageManager, keeps the chatSessions list of joined
 * rooms in step, and reports to the registered queue listeners as a numeric status and an end
 * code.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;

import com.quavenia.im.callback.JXMcsStatusListener;
import com.quavenia.im.callback.JXUserSelfQueueListener;
import com.quavenia.im.callback.McsParticipantStatusListener;
import com.quavenia.im.callback.McsUserStatusListener;
import com.quavenia.im.chat.common.config.JXUri;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXHttpConfig;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXConversation.SessionStatus;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessage.ChatType;
import com.quavenia.im.chat.common.message.JXMessage.Direction;
import com.quavenia.im.chat.common.message.JXMessage.Status;
import com.quavenia.im.chat.common.message.JXMessage.Type;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.common.message.OfflineReceptionExtension;
import com.quavenia.im.chat.common.message.RobotExtension;
import com.quavenia.im.chat.mcs.SessionElementProvider;
import com.quavenia.im.chat.mcs.entity.JXWorkgroup;
import com.quavenia.im.chat.mcs.extension.HiddenElement;
import com.quavenia.im.chat.mcs.extension.LeaveWordElement;
import com.quavenia.im.chat.mcs.extension.RobotIQ;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.IDGenerator;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.PresenceListener;
import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.SmackException.NoResponseException;
import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.XMPPException;
import com.quavenia.jivesoftware.smack.filter.AndFilter;
import com.quavenia.jivesoftware.smack.filter.MessageTypeFilter;
import com.quavenia.jivesoftware.smack.filter.StanzaExtensionFilter;
import com.quavenia.jivesoftware.smack.filter.StanzaFilter;
import com.quavenia.jivesoftware.smack.filter.StanzaTypeFilter;
import com.quavenia.jivesoftware.smack.packet.IQ;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Presence;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smack.packet.XMPPError;
import com.quavenia.jivesoftware.smack.packet.XMPPError.Condition;
import com.quavenia.jivesoftware.smack.provider.ProviderManager;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChat;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChatManager;
import com.quavenia.jivesoftware.smackx.muc.packet.Destroy;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCItem;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCUser;
import com.quavenia.jivesoftware.smackx.workgroup.WorkgroupInvitation;
import com.quavenia.jivesoftware.smackx.workgroup.WorkgroupInvitationListener;
import com.quavenia.jivesoftware.smackx.workgroup.packet.AgentStatusRequest;
import com.quavenia.jivesoftware.smackx.workgroup.packet.AgentWorkgroups;
import com.quavenia.jivesoftware.smackx.workgroup.packet.DepartQueuePacket;
import com.quavenia.jivesoftware.smackx.workgroup.packet.MetaDataProvider;
import com.quavenia.jivesoftware.smackx.workgroup.packet.OfferRequestProvider;
import com.quavenia.jivesoftware.smackx.workgroup.packet.OfferRevokeProvider;
import com.quavenia.jivesoftware.smackx.workgroup.packet.QueueDetails;
import com.quavenia.jivesoftware.smackx.workgroup.packet.QueueOverview;
import com.quavenia.jivesoftware.smackx.workgroup.packet.QueueUpdate;
import com.quavenia.jivesoftware.smackx.workgroup.packet.SessionID;
import com.quavenia.jivesoftware.smackx.workgroup.packet.WorkgroupInformation;
import com.quavenia.jivesoftware.smackx.workgroup.user.WorkGroupManager;
import com.quavenia.jivesoftware.smackx.workgroup.user.WorkGroupQueueListener;
import com.quavenia.jivesoftware.smackx.workgroup.user.Workgroup;
import com.quavenia.jxmpp.util.XmppStringUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户客服相关功能接口类
 */
class McsUserManager {

	/**
	 * Singleton holder, created lazily by getInstance.
	 */
	private static McsUserManager instance;

	static {
		// Runs once when the class loads and registers parsers with the global ProviderManager, so
		// queue-status, session, queue overview and queue-detail extensions in incoming stanzas
		// arrive as typed objects.
		ProviderManager.addExtensionProvider("queue-status", "http://jabber.org/protocol/workgroup", new QueueUpdate.Provider());
		ProviderManager.addExtensionProvider("session", "http://jivesoftware.com/protocol/workgroup", new SessionID.Provider());
		ProviderManager.addExtensionProvider(QueueOverview.ELEMENT_NAME, QueueOverview.NAMESPACE, new QueueOverview.Provider());
		ProviderManager.addExtensionProvider("notify-queue-details", "http://jabber.org/protocol/workgroup", new QueueDetails.Provider());

		// Offer Packet
		ProviderManager.addIQProvider("offer", "http://jabber.org/protocol/workgroup", new OfferRequestProvider());

		// Offer Revoke Packet
		ProviderManager.addIQProvider("offer-revoke", "http://jabber.org/protocol/workgroup", new OfferRevokeProvider());

		// IQ parsers for workgroup lists and agent status requests, then extension parsers for
		// workgroup information and metadata.
		ProviderManager.addIQProvider("workgroups", "http://jabber.org/protocol/workgroup", new AgentWorkgroups.Provider());
		ProviderManager.addIQProvider("agent-status-request", "http://jabber.org/protocol/workgroup", new AgentStatusRequest.Provider());
		ProviderManager.addExtensionProvider("workgroup", "http://jabber.org/protocol/workgroup", new WorkgroupInformation.Provider());
		ProviderManager.addExtensionProvider("metadata", "http://jivesoftware.com/protocol/workgroup", new MetaDataProvider());

		// add provider for time stamp
		ProviderManager.addExtensionProvider("ts", "urn:xmpp:session", new SessionElementProvider());
		// Lets an IQ carrying the robot element be parsed as a RobotIQ, the type
		// joinWorkgroupQueue tests its join-queue response against to pick the robot branch.
		ProviderManager.addIQProvider("robot", "jx:mcs:robot", new RobotIQ.Provider());

		// Parses the leave-word extension in the same provider registry.
		ProviderManager.addExtensionProvider("leaveword", "jx:mcs:leaveword", new LeaveWordElement.LeaveWordElementProvider());
	}

	/**
	 * Told through onMcsOffline when an agent drops without a deliberate leave. A copy-on-write
	 * list lets callbacks iterate while other threads add or remove listeners.
	 */
	private List<JXMcsStatusListener> mcsStatusListeners = new CopyOnWriteArrayList<JXMcsStatusListener>();//客服状态监听器列表
	/**
	 * Receive onUserSelfStatus, onUserSelfQueueUpdate and onEnded from every path in this class.
	 */
	private List<JXUserSelfQueueListener> userSelfQueueListeners = new CopyOnWriteArrayList<JXUserSelfQueueListener>();//用户个人等待状态监听器列表
	/**
	 * Rooms the user has joined. ChatSession equality is by roomJid, so a new ChatSession built
	 * for the same room works with contains and remove.
	 */
	private List<ChatSession> chatSessions = new CopyOnWriteArrayList<ChatSession>();//会话加群信息列表
	/**
	 * Makes bindConnection register listeners only once; unbindConnection sets it back to false.
	 */
	private boolean initialized = false;//是否初始化
	/**
	 * Serializes handling of an agent's deliberate leave with handling of room destruction.
	 */
	private Object queueLock = new Object();//状态锁对象
	/**
	 * Guards conversation status changes made by the invitation, join, kick, departure and
	 * reconnect paths.
	 */
	private Object sessionLock = new Object();//mcs session锁对象
	private XMPPConnection connection;
	private WorkGroupManager workGroupManager;
	private MultiUserChatManager multiUserChatManager;
	/**
	 * Filled by getCustomerServices and read by findWorkgroup to turn a skills id into a display
	 * name; it stays empty until that call succeeds.
	 */
	private List<JXWorkgroup> workgroups = new ArrayList<JXWorkgroup>(); 

	/**
	 * 工作组会话邀请监听器
	 */
	private WorkgroupInvitationListener invitationListener = new WorkgroupInvitationListener() {

		// Handles the server's invitation into a room for a queued request. For a room already
		// joined it only reports the current state: status 4 with the stored agent nick when the
		// conversation is active, otherwise status 2. For a new room it attaches the listeners,
		// joins, sends a hidden message and updates the conversation; any failure undoes the
		// listeners, deactivates the conversation, leaves the queue and reports status 6 with end
		// code 1820.
		@Override
		public void invitationReceived(WorkgroupInvitation invitation) {
			String roomJid = invitation.getGroupChatName();
			String workgroupJid = invitation.getWorkgroupName();
			// Example: a workgroup jid "key_sales@host" gives skills id "sales", and a room jid
			// "room1@host" gives session id "room1".
			String skillsId = toSkillsId(workgroupJid);
			String sessionId = stripDomain(roomJid);
			MultiUserChat groupChat = multiUserChatManager.getMultiUserChat(roomJid);
			// Stops a repeated invitation from joining the same room twice.
			if(groupChat.isJoined()){
				JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "invitation", "session is joined, ignore rejoin, sessionId:" + sessionId);
				JXConversation conversation = MessageManager.getInstance().getConversation(skillsId, ChatType.CUSTOMER_SERVICE);
				conversation.setSkillsId(skillsId);
				if(findWorkgroup(skillsId) != null) {
					conversation.setSubject(findWorkgroup(skillsId).getDisplayName());
				}
				if(conversation.getSessionStatus() == SessionStatus.Actived) {
					ChatSession session = findChatSession(roomJid);
					String agentNick = null;
					if(session != null) {
						agentNick = session.agentNick;
					}
					for(JXUserSelfQueueListener listener : userSelfQueueListeners) {
						listener.onUserSelfStatus(skillsId, 4, agentNick);
					}
				}else {
					for(JXUserSelfQueueListener listener : userSelfQueueListeners) {
						listener.onUserSelfStatus(skillsId, 2, null);
					}
				}
				return;
			}
			
			// Holding sessionLock keeps join-driven status changes from interleaving with the
			// kick, departure and reconnect handlers.
			synchronized (sessionLock) {
				ChatSession session = new ChatSession(roomJid, skillsId);
				//用户加入到会话群组
				try{
					// The listeners go on before join so presences sent while joining are not
					// missed.
					groupChat.addUserStatusListener(userStatusListener);
					groupChat.addParticipantStatusListener(participantStatusListener);
					groupChat.addParticipantListener(participantListener);
					// A join that times out is tried once more; a second failure of any kind goes
					// to the outer catch.
					try{
						groupChat.join(JIDUtil.getPrefixUsernameFromJid(connection.getUser()));
					}catch (SmackException.NoResponseException e) {
						JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", "invitation", "join session :" + sessionId + " no response, now rejoin.");
						groupChat.join(JIDUtil.getPrefixUsernameFromJid(connection.getUser()));
					}
					// Sent only after a successful join; its failures are logged and do not undo
					// the join.
					sendHiddenMessage(groupChat);
					
					JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "invitation", "skillsId:" + skillsId + ",sessionID:" + sessionId);

					try {
						JXConversation conversation = MessageManager.getInstance().getConversation(skillsId, ChatType.CUSTOMER_SERVICE);
						conversation.setSkillsId(skillsId);
						conversation.setSessionId(sessionId);
						String workgroup = null;
						if(findWorkgroup(skillsId) != null) {
							workgroup = findWorkgroup(skillsId).getDisplayName();
							conversation.setSubject(workgroup);
						}
						
						// A recall invitation makes the session active at once and reports status
						// 5. Clearing the robot username matters because exitConversation only
						// leaves a room when no robot username is set, and checkSessionOnAuth
						// skips rejoining when one is.
						if("recall".equals(invitation.getType())) {
							MessageManager.getInstance().setRobotUsername(null);
							conversation.setSessionStatus(SessionStatus.Actived);
							conversation.setSessionId(sessionId);
							// This branch writes the status through the DAO for this skills id and
							// session, and logs the number of rows changed.
							int count = JXEntityFactory.getInstance().getConversationDao().updateSessionStatus(skillsId, sessionId, SessionStatus.Actived);
							JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "invitation", "recall Actived updateMcsSession count:" + count);

							for(JXUserSelfQueueListener listener : userSelfQueueListeners) {
								listener.onUserSelfStatus(toSkillsId(workgroupJid), 5, workgroup);
							}

						}else {
							//更新当前会话状态
							conversation.setSessionStatus(SessionStatus.Waiting);
							conversation.setSessionId(sessionId);
							// A normal invitation leaves the user waiting for an agent;
							// participantStatusListener.joined later flips the conversation to
							// active.
							JXEntityFactory.getInstance().getConversationManager().onConversationAdded(conversation);
							for(JXUserSelfQueueListener listener : userSelfQueueListeners) {
								listener.onUserSelfStatus(toSkillsId(workgroupJid), 2, workgroup);
							}
						}
					} catch (Exception e) {
						// Only the conversation update is covered here; a failure is logged and
						// the session still counts as joined and is recorded below.
						JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "invitation", "db updateMucStatus exception.", e);
					}		
					
					// The contains check uses ChatSession.equals, so a second invitation for the
					// same room adds no second entry.
					if(!chatSessions.contains(session)) {
						chatSessions.add(session);
					}
				}catch (Exception e) {
					// Join failure path: the listener removals undo the registrations made above
					// so the room gives no further callbacks.
					JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "invitation", "join session failed!", e);
					//用户加入群组失败，移除所有监听器
					groupChat.removeParticipantStatusListener(participantStatusListener);
					groupChat.removeUserStatusListener(userStatusListener);
					groupChat.removeParticipantListener(participantListener);
					try {
						JXConversation conversation = MessageManager.getInstance().getConversation(skillsId, ChatType.CUSTOMER_SERVICE);
						conversation.setSessionId(sessionId);
						conversation.setSessionStatus(SessionStatus.Deactived);
						JXEntityFactory.getInstance().getConversationManager().onConversationAdded(conversation);
					}catch (Exception ex) {
						JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "invitation", "update session state deactive failed, skillsId;" + skillsId + ",sessionID:" + sessionId, e);
					}
					//退出排队
					try {
						JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "invitation", "exit conversation departQueue...");
						workGroupManager.getWorkgroup(workgroupJid).departQueue();
					}catch (Exception ex) {
						// A failed queue departure is only logged; the finally block still runs.
						JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "invitation", "exit conversation departQueue exception.", e);
					}finally {
						// Runs whether or not departQueue succeeded, so the workgroup accepts the
						// next request's invitation again.
						workGroupManager.getWorkgroup(workgroupJid).setRquestAccepted();
					}
					for(JXUserSelfQueueListener listener : userSelfQueueListeners) {
						listener.onUserSelfStatus(skillsId, 6, null);
						listener.onEnded(skillsId, 1820);
					}
				}
			}
		}
	};
	
	
	/**
	 * Posts a message whose only content is a HiddenElement into the room. Errors and a null
	 * connection are logged and never thrown, so callers continue.
	 */
	private void sendHiddenMessage(MultiUserChat groupChat) {
		if(connection != null) {
			try {
				Message hiddenMessage = new Message();
				HiddenElement hiddenElement = new HiddenElement();
				hiddenMessage.addExtension(hiddenElement);
				groupChat.sendMessage(hiddenMessage);
			}catch (Exception e) {
				JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "sendHidden", "send hidden message error, session:" + stripDomain(groupChat.getRoom()), e);
			}
		}else {
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "sendHidden", "connection is null, session:" + stripDomain(groupChat.getRoom()));
		}
	}

	/**
	 * 排队队列用户状态监听器
	 */
	private WorkGroupQueueListener queueListener = new WorkGroupQueueListener() {
		
		// Joining the queue needs no handling here; status 1 is already reported by
		// requestWorkgroup.
		@Override
		public void joinedQueue(String workgroupJid) {

		}
		
		// The first departure seen for a workgroup whose depart-from-server flag is unset only
		// sets that flag and returns without notifying anyone. A later departure calls
		// exitConversation with isInCS and isFromLeave both true, so the room is left rather than
		// ended, no evaluation message is made, and exitConversation itself reports nothing. If
		// that throws, the conversation is forced to Deactived instead. Either way listeners then
		// get status 6 and end code 1823.
		@Override
		public void departedQueue(String workgroupJid) {
			String skillsId = toSkillsId(workgroupJid);		
			JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "queueListener", "departedQueue, skillsId:" + skillsId);
			
			try {
				Workgroup workgroup = workGroupManager.getWorkgroup(workgroupJid);
				if(!workgroup.isIsdepartFromServer()) {
					workgroup.setIsdepartFromServer(true);
					JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "queueListener", "set is depart from server");
					return;
				}
				exitConversation(skillsId, true, true);
			}catch (Exception e) {
				JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "queueListener", "departedQueue, skillsId:" + skillsId, e);
				synchronized (sessionLock) {
					JXConversation conversation = MessageManager.getInstance().getConversation(skillsId, ChatType.CUSTOMER_SERVICE);
					conversation.setSessionStatus(SessionStatus.Deactived);
					JXEntityFactory.getInstance().getConversationManager().onConversationAdded(conversation);
				}
			}
			
			for(JXUserSelfQueueListener listener : userSelfQueueListeners) {
				listener.onUserSelfStatus(skillsId, 6, null);
				listener.onEnded(skillsId, 1823);
			}
		}
		
		// Forwards each queue position change to listeners, keyed by the skills id parsed from the
		// workgroup jid.
		@Override
		public void queuePositionUpdated(String workgroupJid, int position) {
			String skillsId = toSkillsId(workgroupJid);
			for(JXUserSelfQueueListener listener : userSelfQueueListeners) {
				listener.onUserSelfQueueUpdate( skillsId, position);
			}
		}
		
		// Wait-time updates are not forwarded.
		@Override
		public void queueWaitTimeUpdated(String queue, int time) {
			
		}
	};
	
	/**
	 * 客服进入或退出群组监听器
	 */
	private McsParticipantStatusListener participantStatusListener = new McsParticipantStatusListener() {

		// Ban and nickname events for other members need no handling.
		@Override
		public void banned(String participant, String actor, String reason) {

		}

		@Override
		public void nicknameChanged(String participant, String newNickname) {
			
		}
		
		/**
		 * 其他成员（客服）加入会话
		 */
		@Override
		public void joined(String participant, Presence presence) {
			// Presences from the user's own nick are skipped by comparing the resource with appKey
			// + "_" + current username. Any other member's arrival is taken as an agent joining:
			// the current conversation becomes active, the agent's nick is read from the MUC item
			// and stored on the matching ChatSession, and listeners get status 4 with that nick,
			// or null when the presence has no item.
			String from = participant;
			String username = XmppStringUtils.parseResource(from);
			String currentUsername = JXConfigManager.getInstance().getAppKey() + "_" + JXEntityFactory.getInstance().getSession().getCurrentUsername();
			if(!username.equals(currentUsername)){
				String roomJid = XmppStringUtils.parseBareJid(from);
				String sessionId = stripDomain(roomJid);
				JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "joined", "has other user incoming session:" + sessionId + ", username:" + username);
				
				// A null skills id selects the current customer-service conversation rather than
				// one found by room.
				JXConversation conversation = MessageManager.getInstance().getConversation(null, ChatType.CUSTOMER_SERVICE);
				synchronized (sessionLock) {
					conversation.setSessionId(sessionId);
					conversation.setSessionStatus(SessionStatus.Actived);
					JXEntityFactory.getInstance().getConversationManager().onConversationAdded(conversation);
					JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "joined", "has customer service join session. conversaton convert to actived,conversation:" + conversation);
				}
				MUCUser mucUser = MUCUser.from(presence);
				String agentNick = null;
				MUCItem item;
				if (mucUser != null && (item = mucUser.getItem()) != null) {
					agentNick = item.getNick();
					ChatSession session = findChatSession(roomJid);
					if (session != null) {
						session.agentNick = agentNick;
					}
					JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "joined", "agent nick=" + agentNick);
				}
				
				for(JXUserSelfQueueListener listener : userSelfQueueListeners) {
					listener.onUserSelfStatus(conversation.getSkillsId(), 4, agentNick);
				}
			}
		}

		// Another member being kicked clears the evaluated flag on the current conversation, so a
		// later hang-up can offer evaluation again.
		@Override
		public void kicked(String participant, String actor, String reason) {
			String nick = XmppStringUtils.parseResource(participant);
			JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "kick", "nick=" + nick + ", reason=" + reason + ", actor:" + actor);
			MessageManager.getInstance().getConversation(null, ChatType.CUSTOMER_SERVICE).setEvaluated(false);
		}
		
		/**
		 * 成员从群组退出
		 */
		@Override
		public void left(String participant) {
			// When a member other than the user leaves, nothing changes at once: a one-shot
			// presence listener on the room removes itself on the next participant presence. An
			// unavailable presence with status "xOut" counts as the agent leaving deliberately;
			// any other unavailable status counts as the agent going offline; other presence types
			// end the wait with no action.
			String from = participant;
			String roomJid = XmppStringUtils.parseBareJid(from);
			String sessionId = stripDomain(roomJid);
			final MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(roomJid);
			String username = XmppStringUtils.parseResource(from);
			JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "left", "has member left sessionId:" + sessionId + ", username:" + username);
			if(!username.equals(JXConfigManager.getInstance().getAppKey() + "_" + JXEntityFactory.getInstance().getSession().getCurrentUsername())){
				//其他成员退出群组，根据其后续的离线状态判断是主动退出还是意外离线
				multiUserChat.addParticipantListener(new PresenceListener() {

					@Override
					public void processPresence(Presence presence) {
						multiUserChat.removeParticipantListener(this);
						// The skills id comes from the stored conversation row for this session
						// id, and the workgroup jid is rebuilt from it.
						String skillsId = JXEntityFactory.getInstance().getConversationDao().getSkillsId(sessionId);
						String workgroupJid = buildWorkgroupJid(skillsId);
						final Workgroup workgroup = workGroupManager.getWorkgroup(workgroupJid);
						if (presence.getType() == Presence.Type.unavailable) {
							if ("xOut".equals(presence.getStatus())) {
								JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "memberStatusListener", "participant leaveOut, username:" + username);
								// Deliberate leave: only when the conversation's session id
								// matches this room is it deactivated, the queue departed and
								// listeners told status 6 with end code 1821. Leaving the room,
								// dropping its session and re-enabling request acceptance happen
								// in every case.
								synchronized (queueLock) {
									boolean needDepart = false;
									JXConversation conversation = MessageManager.getInstance().getConversation(skillsId, ChatType.CUSTOMER_SERVICE);
									if(conversation != null && sessionId.equals(conversation.getSessionId())) {
										needDepart = true;
										JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", "left", "conversation change to deactive.");
										conversation.setSessionStatus(SessionStatus.Deactived);
										JXEntityFactory.getInstance().getConversationManager().onConversationAdded(conversation);
									}
									if (needDepart) {
										try {
											workgroup.departQueue();
										} catch (Exception e) {
											JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", "left", "customer service leave out, departQueue failed ignore.");
										}
									}
									// The stored session is read before it is removed so its agent
									// nick can still be reported.
									ChatSession chatSession = findChatSession(roomJid);
									MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(roomJid);
									try {
										multiUserChat.leaveOut();
										ChatSession session = new ChatSession(roomJid, skillsId);
										// A new ChatSession with the same roomJid is enough to
										// remove the stored one.
										chatSessions.remove(session);
									}catch (SmackException.NotConnectedException e) {
										JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "left", "customer service exit converstation, user leaveout exception", e);
									}
									workGroupManager.getWorkgroup(buildWorkgroupJid(skillsId)).setRquestAccepted();

									if (needDepart) {
										String agentNick = null;
										if (chatSession != null) {
											agentNick = chatSession.agentNick;
										}
										for(JXUserSelfQueueListener listener : userSelfQueueListeners) {
											listener.onUserSelfStatus(skillsId, 6, agentNick);
											listener.onEnded(skillsId, 1821);
										}
									}
								}
							} else {
								//客服意外退出会话
								synchronized (sessionLock) {
									// Offline agent: the conversation becomes Agent_Offline and
									// onMcsOffline fires, but the room stays joined and its
									// ChatSession stays in the list.
									JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "left", "participant offline, username:" + username);
									JXConversation conversation = MessageManager.getInstance().getConversation(skillsId, ChatType.CUSTOMER_SERVICE);
									if(conversation != null){
										JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "left", "conversation change to Agent_Offline.");
										conversation.setSessionStatus(SessionStatus.Agent_Offline);
										JXEntityFactory.getInstance().getConversationManager().onConversationAdded(conversation);
									}
									for(JXMcsStatusListener listener : mcsStatusListeners) {
										listener.onMcsOffline(skillsId);
									}
								}
							}
						}
					}
				});
			}
		}
	};
	
	/**
	 * True until the first checkSessionOnAuth call after a connect; onConnectionClosed sets it
	 * back, so only re-authentications on the same connection rejoin rooms.
	 */
	private boolean firstAuth = true;
	/**
	 * 客服会话关闭监听器（会话被挂断，强制退出等）
	 */
	private McsUserStatusListener userStatusListener = new McsUserStatusListener() {

		@Override
		public void banned(String participant, String actor, String reason) {
			// A ban of the user is only logged.
			String from = participant;
			String sessionId = stripDomain(from);
			JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "banned", " banned session:"
					+ sessionId + ", actor:" + actor);
		}
		
		/**
		 * 用户被踢出会话群组
		 */
		@Override
		public void kicked(String participant, String actor, String reason) {
			// The user was kicked from the room. The ChatSession is built from participant, so
			// remove only matches a stored entry whose roomJid equals that string. The current
			// conversation is deactivated only when its session id equals the kicked room's id.
			synchronized (sessionLock) {
				String from = participant;
				String sessionId = stripDomain(from);
				JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "kicked", " kick session:"
							+ sessionId + ", actor:" + actor);
				ChatSession session = new ChatSession(participant, null);
				if(chatSessions != null) {
					chatSessions.remove(session);
				}
				JXConversation conversation = MessageManager.getInstance().getConversation(null, ChatType.CUSTOMER_SERVICE);
				if(sessionId.equals(conversation.getSessionId())){
					conversation.setSessionStatus(SessionStatus.Deactived);
					JXEntityFactory.getInstance().getConversationManager().onConversationAdded(conversation);
				}
			}
		}
	};
	
	/**
	 * 客服会话销毁监听器
	 */
	private PresenceListener participantListener = new PresenceListener() {
		
		@Override
		public void processPresence(Presence presence) {
			// Acts only on room presences that carry a MUC destroy element. Under queueLock the
			// skills id is looked up for the room; a Deactived conversation is left alone, and a
			// Waiting one is handed to queueListener.departedQueue, so it follows that method's
			// first-call flag rule. Otherwise a conversation on this room is deactivated and the
			// queue departed, the room's listeners and ChatSession are dropped, request acceptance
			// is re-enabled, and listeners get status 6 with end code 1834 or 1821.
			MUCUser mucUser = MUCUser.from(presence);
				if (mucUser != null) {
				Destroy destroy = mucUser.getDestroy();
				if (destroy != null) {
					String from = presence.getFrom();
					String roomJid = XmppStringUtils.parseBareJid(from);
					String sessionId = stripDomain(roomJid);
					JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "detroyPres", "destroy session :" + sessionId);
					synchronized (queueLock) {
						String skillsId = JXEntityFactory.getInstance().getConversationDao().getSkillsId(sessionId);
						JXConversation conversation = MessageManager.getInstance().getConversation(skillsId, ChatType.CUSTOMER_SERVICE);
						String workgroupJid = buildWorkgroupJid(skillsId);
						if (conversation.getSessionStatus() == SessionStatus.Deactived) {
							//已经被置为deactive状态，不回调。
							JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "detroyPres", "session is deactived, don't callback :" + sessionId);
							return;
						}else if (conversation.getSessionStatus() == SessionStatus.Waiting) {
							//排队中会话被销毁，按退出排队处理。
							JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "detroyPres", "session is waiting, don't callback :" + sessionId);
							queueListener.departedQueue(workgroupJid);	
							return;
						}
						
						boolean needDepart = false;
						if(conversation != null && sessionId.equals(conversation.getSessionId())) {
							needDepart = true;
							JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", "detroyPres", "conversation change to deactive.");
							conversation.setSessionStatus(SessionStatus.Deactived);
							JXEntityFactory.getInstance().getConversationManager().onConversationAdded(conversation);
						}
						
						if(needDepart) {
							try {
								workGroupManager.getWorkgroup(workgroupJid).departQueue();
							} catch (Exception e) {
								JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "detroyPres", "customer service leave out, departQueue exception.", e);
							}
						}
						ChatSession chatSession = findChatSession(roomJid);
						// Strips every listener from the destroyed room so no further events
						// arrive from it.
						multiUserChatManager.getMultiUserChat(roomJid).removeListeners();
						ChatSession session = new ChatSession(roomJid, skillsId);
						chatSessions.remove(session);
						workGroupManager.getWorkgroup(workgroupJid).setRquestAccepted();
						if(needDepart) {
							String agentNick = null;
							if (chatSession != null) {
								agentNick = chatSession.agentNick;
							}
							// End code 1834 is sent only when the destroy reason equals this fixed
							// marker string exactly; any other or missing reason gives 1821.
							if(destroy.getReason() != null && destroy.getReason().equals("xTimeout" + "20160815_v3dot2dot9")){
								JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "detroyPres", "time out over session");
								for(JXUserSelfQueueListener listener : userSelfQueueListeners) {
									listener.onUserSelfStatus(skillsId, 6, agentNick);
									listener.onEnded(skillsId, 1834);
								}
							}else {
								for(JXUserSelfQueueListener listener : userSelfQueueListeners) {
									listener.onUserSelfStatus(skillsId, 6, agentNick);
									listener.onEnded(skillsId, 1821);
								}
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * Private so that getInstance is the only way to obtain the manager.
	 */
	private McsUserManager() {}
	
	/**
	 * Double-checked locking: the class lock is taken only while the instance is still null.
	 */
	public static McsUserManager getInstance() {
		if (instance == null) {
			synchronized (McsUserManager.class) {
				if (instance == null) {
					instance = new McsUserManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Sends the join-queue request with the full user jid as "username" metadata, the control code
	 * and the app channel. A RobotIQ response means a robot took the session: its username is
	 * stored, the conversation becomes ROBOT_Service and is saved, and listeners get status 3 with
	 * the robot's nick. Any other response clears the robot username; the human path then waits
	 * for invitationReceived. Errors from joinQueue are not caught here and reach
	 * requestWorkgroup.
	 */
	private void joinWorkgroupQueue(String skillsId, Workgroup workgroup, int control) throws XMPPException, SmackException {
		Map<String, Object> metadata = new HashMap<String, Object>();
		metadata.put("username", connection.getUser());
		//设置为true可收到邀请
		workgroup.setRquestAccepted();
		JXConversation conversation = MessageManager.getInstance().getConversation(skillsId, ChatType.CUSTOMER_SERVICE);
		if (control == 3) {
			conversation.setSessionStatus(SessionStatus.ROBOT_Service);
		}
		IQ response = workgroup.joinQueue(metadata, null, control, JXConfigManager.getInstance().getAppChannel());
		if (response instanceof RobotIQ){
			RobotIQ robotIQ = (RobotIQ) response;
			MessageManager.getInstance().setRobotUsername(robotIQ.robotUsername);
			JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "joinqueue", "with robot, type:"+control);
			conversation.setSkillsId(skillsId);
			if (findWorkgroup(skillsId) != null) {
				conversation.setSubject(findWorkgroup(skillsId).getDisplayName());
			}
			conversation.setSessionStatus(SessionStatus.ROBOT_Service);
			JXEntityFactory.getInstance().getConversationManager().onConversationAdded(conversation);
			// A forced robot transfer leaves the human room recorded on the conversation, if any,
			// and drops its ChatSession, logging a failed leave and carrying on.
			if (control == 3) {
				String sessionId = conversation.getSessionId();
				if (!TextUtils.isEmpty(sessionId)) {
					String roomJid = toRoomJid(sessionId);
					try {
						multiUserChatManager.getMultiUserChat(roomJid).leave();
					} catch (Exception e) {
						JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "joinqueue", "force robot , leave session failed, sessionId:" + sessionId, e);
					}
					ChatSession chatSession = new ChatSession(roomJid, skillsId);
					if (chatSessions != null && chatSessions.contains(chatSession)) {
						chatSessions.remove(chatSession);
					}
				}
			}
			
			for(JXUserSelfQueueListener listener : userSelfQueueListeners) {
				listener.onUserSelfStatus(skillsId, 3, robotIQ.agentNick);
			}
		}else {
			MessageManager.getInstance().setRobotUsername(null);
			JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "joinqueue", "with customer service, type:"+control);
			conversation.setSkillsId(skillsId);
		}
	}

	/**
	 * 客服会话（请求，接受）
	 * @param skillsId
	 * @param control 2：请求人工客服，3：转机器人，其他：转人工客服
	 * @throws JXException
	 */
	private synchronized boolean requestWorkgroup(String skillsId, int control) throws JXException{
		// Shared by requestCs (control 2), transferCs (1) and transferRobot (3); the log tag
		// follows the control. It reports status 1, leaves the room of a different workgroup that
		// is still joined, then joins the requested queue. It returns true on success and turns
		// every failure into a JXException.
		String logTag;
		if (control == 2) {
			logTag = "requestCs";
		}else if (control == 3) {
			logTag = "transferRobot";
		}else {
			logTag = "transferCs";
		}
		try{
			checkConnection();
			for(JXUserSelfQueueListener listener : userSelfQueueListeners) {
				listener.onUserSelfStatus(skillsId, 1, null);
			}
			
			// getCurrentWorkgroup is non-null only for a live, non-robot conversation whose room
			// is joined; a request for that same skills id keeps its room.
			JXWorkgroup currentWorkgroup = getCurrentWorkgroup();
			if (currentWorkgroup != null && !currentWorkgroup.getMcsId().equals(skillsId)) {
				JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", logTag, "current can't request other workGroup, old = " + currentWorkgroup.getMcsId()  + ", current :" + skillsId);
				JXConversation keepConv = MessageManager.getInstance().getConversation(currentWorkgroup.getMcsId(), ChatType.CUSTOMER_SERVICE);
				String sessionId = keepConv.getSessionId();
				if (!TextUtils.isEmpty(sessionId)) {
					String roomJid = toRoomJid(sessionId);
					try {
						multiUserChatManager.getMultiUserChat(roomJid).leave();
					} catch (Exception e) {
						JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", logTag, "request other group, sessionId = " + sessionId);
					}
					// Only roomJid counts for equality, so using the new skills id here still
					// removes the old room's entry.
					ChatSession chatSession = new ChatSession(roomJid, skillsId);
					if (chatSessions != null && chatSessions.contains(chatSession)) {
						chatSessions.remove(chatSession);
					}
				}
			}
			
			String workgroupJid = buildWorkgroupJid(skillsId);
			Workgroup workgroup = workGroupManager.getWorkgroup(workgroupJid);

			joinWorkgroupQueue(skillsId, workgroup, control);

			return true;
		}catch (Exception e) {
			// Error mapping: service_unavailable or not_authorized means no agent could be found,
			// so a live session is left and deactivated, then the thrown code is 1832 with the
			// server prompt when an offline-reception extension is present, 1812 with a robot
			// extension, and 1700 otherwise. internal_server_error gives 1005 and other XMPP
			// errors a code-less exception. A JXException, such as 1009 from checkConnection, is
			// rethrown as is, and no response gives 1002.
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", logTag, "request failed, skillsId:" + skillsId + ", type:" + control, e);
			if (e instanceof XMPPException.XMPPErrorException) {
				XMPPError xmppError = ((XMPPException.XMPPErrorException) e).getXMPPError();
				if(xmppError != null){
					if (xmppError.getCondition() == Condition.service_unavailable ||
							xmppError.getCondition() == Condition.not_authorized) {
						String condition = xmppError.getCondition().toString();
						JXConversation conversation = MessageManager.getInstance().getConversation(skillsId, ChatType.CUSTOMER_SERVICE);
						conversation.setSkillsId(skillsId);
						String sessionId = conversation.getSessionId();
						
						if (!TextUtils.isEmpty(sessionId) && conversation.getSessionStatus() != SessionStatus.Deactived) {
							try {
								multiUserChatManager.getMultiUserChat(toRoomJid(sessionId)).leave();
							} catch (Exception ex) {
								JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", logTag, "force robot , leave session failed, sessionId:" + sessionId);
							}
							ChatSession chatSession = new ChatSession(toRoomJid(sessionId), skillsId);
							if (chatSessions.contains(chatSession)) {
								chatSessions.remove(chatSession);
							}
							conversation.setSessionStatus(SessionStatus.Deactived);
							JXEntityFactory.getInstance().getConversationManager().onConversationAdded(conversation);
						}
						// The offline-reception extension is checked before the robot one, so with
						// both present the caller gets 1832.
						OfflineReceptionExtension offlineReception = (OfflineReceptionExtension) xmppError.getExtension("offlineReception", "jx:mcs:offlineReception");
						if (offlineReception != null) {
							JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", logTag, "ext with  offine reception , condition:" + condition);
							String prompt = offlineReception.getPrompt();
							throw new JXException(1832, prompt);
						}
						RobotExtension robot = (RobotExtension) xmppError.getExtension("robot", "jx:mcs:robot");
						if (robot != null) {
							JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", logTag, "ext only with robot, condition:" + condition);
							throw new JXException(1812, "can't find customer service online in server, but with robot.");
						}
						JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", logTag, "hasn't robot or leaveMsg ext.");
						throw new JXException(1700, "can't find customer service online in server.");

					}else if (xmppError.getCondition() == Condition.internal_server_error) {
						throw new JXException(1005, "request customer failed, occur server internal error.");
					}
				}
				throw new JXException("connect failure or server reject this request.");
			}else if (e instanceof JXException) {
				throw (JXException)e;
			}else if (e instanceof NoResponseException) {
				throw new JXException(1002, "request customer service no reponse from server.");
			}else {
				throw new JXException("connect failure or server reject this request.");
			}
		}
	}

	/**
	 * 发送Chat State消息 ： 如果开启此功能将有实时更新 正在输入或正在输入语音状态 或取消此状态
	 * @param state
	 * @param skillsId
	 */
	public static void sendChatState(String state, String skillsId) {
		/* 功能可选，由配置项确定是否有此功能 */
		if (JXConfigManager.getInstance().getDeveloperConfig().isChatStateEnabled()) {
			// Does nothing unless chat state is enabled in the developer config. Only "composing",
			// "recording" and "gone" are sent; any other non-null value is logged and dropped, and
			// state must not be null. The message content carries the skills id and goes to the
			// room of the current conversation's session id.
			if (state.equals("composing") || state.equals("recording") || state.equals("gone")) { 
				String messageId = IDGenerator.createMessageId();
				TextMessage message = (TextMessage) JXMessageUtil.createMessage(Type.CHATSTATE, messageId);
				message.setContent(skillsId);
				
				JXConversation conversation = MessageManager.getInstance().getConversation(null, ChatType.CUSTOMER_SERVICE);
				if (conversation == null) {
					JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "sendChatStateMessage", "conversation is null");
				}else {
					String sessionId = conversation.getSessionId();
					MultiUserChat groupChat = getInstance().getRoomChat(sessionId);
					MessageSender2.getInstance().sendByGroupChat(groupChat, message, state);
				}
			}else {
				JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "sendChatStateMessage", "is not correct state , state = " + state);
			}
		}
	}
	
	/**
	 * 根据workgroupJid获取workgroup的id
	 * @param workgroupJid
	 * @return
	 */
	static String toSkillsId(String workgroupJid) {
		// Keeps the text before the first "@", then drops everything up to and including the first
		// "_". Example: "key_sales@host" gives "key_sales", then "sales"; "sales@host" has no "_"
		// and gives "sales". Input without "@" makes substring throw.
		String str =  workgroupJid.substring(0, workgroupJid.indexOf("@"));
		int index =  str.indexOf("_");
		if (index >= 0) {
			str = str.substring(index + 1, str.length());
		}
		return str;
	}
	
	/**
	 * A null, disconnected or unauthenticated connection all raise the same code 1009.
	 */
	private void checkConnection() throws JXException {
		if(connection == null) {
			throw new JXException(1009, " connection is null .");
		}else if (!connection.isConnected() || !connection.isAuthenticated()){
			throw new JXException(1009, " connection is null .");
		}
	}
	
	/**
	 * 将一条收到的客服文本消息存入数据库
	 * @param skillsId 发送方
	 * @param value 消息内容
	 */
	public static void saveReceivedMessage(String skillsId, String value) {
		// Builds a received text message from skillsId to the current user, marked delivered and
		// not displayed, with bar cycle -1 and the current time, and stores it through
		// JXMessageUtil. No new-message event is sent here.
		JXMessage.Type type = Type.TEXT;
		JXMessage.ChatType chatType = ChatType.CUSTOMER_SERVICE;
		TextMessage message = (TextMessage) JXMessageUtil.createMessage(type, IDGenerator.createMessageId());
		message.setChatType(chatType);
		message.setStatus(Status.DELIVERED);
		message.setDisplayed(JXMessage.NOT_DISPLAYED);
		message.setBarCycle(-1);
		message.setDate(System.currentTimeMillis());
		String currentUsername = JXEntityFactory.getInstance().getSession().getCurrentUsername();
		message.setDirect(Direction.RECEIVE);
		message.setFrom(skillsId);
		message.setTo(currentUsername);
		message.setContent(value);
		JXMessageUtil.saveMessage(message);
	}
	
	/**
	 * Linear search of the cache from getCustomerServices; returns the first match, or null when
	 * nothing matches or the list was never filled.
	 */
	private JXWorkgroup findWorkgroup(String skillsId) {
		if (workgroups != null) {
			for (int i =0; i < workgroups.size(); i++) {
				if (workgroups.get(i).getMcsId().equals(skillsId)) {
					return workgroups.get(i);
				}
			}
		}
		return null;
	}
	
	/**
	 * Rebuilds the jid that toSkillsId takes apart. Example: app key "key" and skills id "sales"
	 * give "key_sales@workgroup." followed by the configured domain.
	 */
	private static String buildWorkgroupJid(String skillsId) {
		return JXConfigManager.getInstance().getAppKey() + "_" + skillsId + "@workgroup." + JXConfigManager.domain;
	}
	
	/**
	 * Returns the text before the first "@"; the input must contain one or substring throws.
	 */
	private static String stripDomain(String str) {
		return str.substring(0, str.indexOf("@"));
	}
	
	/**
	 * Returns the first tracked session whose roomJid equals the given jid exactly, or null when
	 * the room is not tracked.
	 */
	public ChatSession findChatSession(String roomJid) {
		if (chatSessions != null) {
			for(int i = 0; i < chatSessions.size(); i++) {
				if (chatSessions.get(i).roomJid.equals(roomJid)) {
					return chatSessions.get(i);
				}
			}
		}
		return null;
	}
	
	/**
	 * Turns a session id into the room jid used throughout this class, the reverse of stripDomain
	 * for rooms. Example: "room1" gives "room1@" followed by the workgroup domain.
	 */
	private static String toRoomJid(String sessionId) {
		return sessionId + "@" + JXConfigManager.workgroupDomain;
	}
	
	/**
	 * Registered in bindConnection for chat-type messages. Only messages that
	 * isRobotChatEndMessage recognizes are acted on: the converted message is attached, a
	 * new-message event fires when attaching returns true, the current conversation is set
	 * Deactived in memory without saving, and every listener gets onEnded with a null skills id
	 * and code 1834.
	 */
	final class EndMessageListener implements StanzaListener {

		@Override
		public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
			if (!(packet instanceof Message)) {
				JXLog.w(JXLog.Module.message, "JXMcsUserManager", "EndMessageListenner", "packet is not message");
				return;
			}
			Message message = (Message) packet;
			JXMessage jxMessage = JXMessageUtil.isRobotChatEndMessage(message);
			if (jxMessage != null) {
				if (MessageManager.getInstance().attachMessage(jxMessage, message)) {
					JXEventNotifierManager.getInstance().sendNewMessageEvent(jxMessage);
				}
				JXConversation conv = MessageManager.getInstance().getConversation(null, ChatType.CUSTOMER_SERVICE);
				if (conv != null) {
					conv.setSessionStatus(SessionStatus.Deactived);
				}

				for(JXUserSelfQueueListener listener : userSelfQueueListeners) {
					listener.onEnded(null, 1834);
				}
			}
		}
	}

	/**
	 * 机器人用户状态监听
	 */
	public StanzaListener robotPresenceListener = new StanzaListener() {

		// Kept across presences: when no customer-service conversation is found, the value from an
		// earlier presence is used again.
		String skillsId;

		@Override
		public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
			// A robot presence whose action is "joinQueue" ends the robot session for listeners
			// with code 1832; any other action is ignored.
			if (packet instanceof Presence) {
				Presence presence = (Presence) packet;
				RobotExtension robot = (RobotExtension) presence.getExtension("robot", "jx:mcs:robot");
				JXConversation conversation = MessageManager.getInstance().getConversation(null, ChatType.CUSTOMER_SERVICE);
				if (conversation != null) {
					skillsId = conversation.getSkillsId();
				}
				if (robot != null && robot.getAction().equals("joinQueue")) {
					JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "presence listener", "get transfer presence");
					for(JXUserSelfQueueListener listener : userSelfQueueListeners) {
						listener.onEnded(skillsId, 1832);
					}
					return;
				}
			}
		}
		};
	
	/**
	 * Null and duplicate listeners are ignored; the same rule applies to the queue listener method
	 * below.
	 */
	public final void addMcsStatusListener(JXMcsStatusListener listener) {
		if(listener != null && !mcsStatusListeners.contains(listener)) {
			mcsStatusListeners.add(listener);
		}
	}
	
	public final void addUserSelfQueueListener(JXUserSelfQueueListener listener) {
		if (listener != null && !userSelfQueueListeners.contains(listener)) {
			userSelfQueueListeners.add(listener);
		}
	}
	
	/**
	 * Only the first call after unbindConnection has any effect, so a second call with another
	 * connection is ignored. The managers are fetched before listeners are added because the
	 * listeners use them, and all cached conversations are cleared.
	 */
	final void bindConnection(XMPPConnection conn) {
		if(!initialized) {
			initialized = true;
			connection = conn;
			multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
			workGroupManager = WorkGroupManager.getInstanceFor(connection);
			workGroupManager.addInvitationListener(invitationListener);
			workGroupManager.addWorkGroupQueueListener(queueListener);
			MessageManager.getInstance().clearAllConversations();
			StanzaFilter conditionForRobot = new AndFilter(new StanzaTypeFilter(Presence.class),
					new StanzaExtensionFilter("robot", "jx:mcs:robot"));//机器人监听器
			// Robot presences are handled asynchronously, while robot end messages use a
			// synchronous listener so they are processed in arrival order.
			conn.addAsyncStanzaListener(robotPresenceListener, conditionForRobot);

			StanzaFilter filter = MessageTypeFilter.CHAT;
			conn.addSyncStanzaListener(new EndMessageListener(), filter);
		}
	}
	
	/**
	 * manual end current conversation of skillsId 
	 * @param skillsId
	 * @param isInCS
	 * @throws JXException
	 */
	public final void endConversation(String skillsId, boolean isInCS) throws JXException {
		// User-initiated end: with isFromLeave false, a human session is closed with endSession
		// and may trigger an evaluation message.
		exitConversation(skillsId, isInCS, false);
	}
	
	/**
	 * With isInCS false it cancels waiting: the status must be Waiting or 1811 is thrown, and then
	 * the queue is left, with errors ignored. Next, for a conversation that is not Deactived, has
	 * no robot username and has a session id, the room is ended when the user hangs up in service
	 * and left otherwise. A room error throws 1009 or 9999 before the status changes. Then the
	 * conversation is deactivated and saved. Listeners get 6 and 1822 on cancel, 6 and 1833 on
	 * hang-up, and nothing when isFromLeave is true with isInCS true.
	 */
	public final synchronized void exitConversation(String skillsId, boolean isInCS, boolean isFromLeave) throws JXException{
		checkConnection();
		String workgroupJid = buildWorkgroupJid(skillsId);
		JXConversation conversation;
		if(!isInCS) {
			synchronized (sessionLock) {
				conversation = MessageManager.getInstance().getConversation(skillsId, ChatType.CUSTOMER_SERVICE);
				if(conversation.getSessionStatus() != SessionStatus.Waiting) {
					JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "cancelWait", "session status not in waiting.");
					throw new JXException(1811, "user not in waiting can't cancel wait!");
				}
			}
			try {
				JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "cancelWait", "exit conversation departQueue...");
				workGroupManager.getWorkgroup(workgroupJid).departQueue();
			} catch (Exception e) {
				JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "cancelWait", "departQueue exception.", e);
			}
		}else {
			conversation = MessageManager.getInstance().getConversation(skillsId, ChatType.CUSTOMER_SERVICE);
		}
		// Runs for every mode so the workgroup accepts the next request's invitation.
		workGroupManager.getWorkgroup(workgroupJid).setRquestAccepted();
		String sessionId = conversation.getSessionId();
		JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "cancelWait", "exitCsConversation conversation:" + conversation);
		if(conversation.getSessionStatus() != SessionStatus.Deactived && TextUtils.isEmpty(MessageManager.getInstance().getRobotUsername()) && !TextUtils.isEmpty(sessionId)){
			String roomJid = toRoomJid(sessionId);
			ChatSession session = new ChatSession(roomJid, skillsId);
			MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(roomJid);
			try{
				if(isInCS && !isFromLeave){
					multiUserChat.endSession();
				}else {
					multiUserChat.leaveOut();
				}
			}catch (SmackException.NotConnectedException e) {
				JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "cancelWait", "leaveOut exception, sessionId:" + sessionId, e);
				throw new JXException(1009, "not connected server.");
			}catch (Exception e) {
				JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "cancelWait", "leaveOut exception,sessionId:"+ sessionId, e);
				throw new JXException(9999, "cancel session exception sessionId="+sessionId);
			}
			chatSessions.remove(session);
		}
		// A failed save is only logged; listeners are still notified below.
		try {
			conversation.setSessionStatus(SessionStatus.Deactived);
			JXEntityFactory.getInstance().getConversationManager().onConversationAdded(conversation);
			JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", "cancelWait", "conversation change to deactive.");
		} catch (Exception e) {//数据库操作失败
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "cancelWait", "updateMucStatus exception, skillsId:" + skillsId + ", sessionID:" + sessionId, e);
		}
		
		if(!isInCS) {//排队被取消
			for(JXUserSelfQueueListener listener : userSelfQueueListeners) {
				listener.onUserSelfStatus(skillsId, 6, null);
				listener.onEnded(skillsId, 1822);
			}
		}else if(!isFromLeave){//人工客服会话被主动挂断
			// Evaluation is offered only when enabled in config and the conversation is not yet
			// evaluated. It is stored as a received EVALUATION message with empty sender and
			// content, then announced as an offline-message event.
			if (JXConfigManager.getInstance().getDeveloperConfig().isEvaluationEnabled() && !conversation.hasEvaluated() ) {
				//评价消息
				JXEventNotifierManager notifierManager = JXEventNotifierManager.getInstance();
				JXMessage.Type type = Type.EVALUATION;
				JXMessage.ChatType chatType = ChatType.CUSTOMER_SERVICE;
				TextMessage message = (TextMessage) JXMessageUtil.createMessage(type, IDGenerator.createMessageId());
				message.setChatType(chatType);
				message.setStatus(Status.DELIVERED);
				message.setDisplayed(JXMessage.NOT_DISPLAYED);
				message.setBarCycle(-1);
				message.setDate(System.currentTimeMillis());
				String currentUsername = JXEntityFactory.getInstance().getSession().getCurrentUsername();
				message.setDirect(Direction.RECEIVE);
				message.setFrom("");
				message.setTo(currentUsername);
				message.setContent("");
				JXMessageUtil.saveMessage(message);
				notifierManager.sendOfflineMessageEvent(message);
			}
			for(JXUserSelfQueueListener listener : userSelfQueueListeners) {
				listener.onUserSelfStatus(skillsId, 6, null);
				listener.onEnded(skillsId, 1833);
			}
		}
	}
	
	/**
	 * 请求人工客服服务（连接服务器）
	 */
	public final synchronized boolean requestCs(String skillsId) throws JXException{
		// Control 2 asks for a human agent; the invitation that follows completes the session.
		return this.requestWorkgroup(skillsId, 2);
	}
	
	/**
	 * A null listener is ignored, and so is one that was never added.
	 */
	public final void removeMcsStatusListener(JXMcsStatusListener listener) {
		if(listener != null)
			mcsStatusListeners.remove(listener);
	}
	
	public final void removeUserSelfQueueListener(JXUserSelfQueueListener listener) {
		if (listener != null) {
			userSelfQueueListeners.remove(listener);
		}
	}
	
	/**
	 * The first call after a connect only clears firstAuth. On later calls, meaning a
	 * re-authentication, robot sessions are skipped, a Waiting conversation is set Deactived in
	 * memory only, and a live human session with a session id is rejoined. Deactived and
	 * ROBOT_Service conversations are left alone.
	 */
	final void checkSessionOnAuth(XMPPConnection connection) {
		if(firstAuth) {
			firstAuth = false;
		}else { //重连登录成功，重新加入会话群组；排队中的会话置为deactive
			JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "checkSession", "connection auth success.");

			if(!TextUtils.isEmpty(MessageManager.getInstance().getRobotUsername())) {
				JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "checkSession", "now with robot ,ignore check session.");
				return;
			}

			if (chatSessions != null) {
				JXConversation conversation = MessageManager.getInstance().getConversation(null, ChatType.CUSTOMER_SERVICE);
				String sessionId = conversation.getSessionId();
				if(conversation.getSessionStatus() == SessionStatus.Waiting) {
					conversation.setSessionStatus(SessionStatus.Deactived);
				}else if(conversation.getSessionStatus() != SessionStatus.Deactived && conversation.getSessionStatus() != SessionStatus.ROBOT_Service){
					//仅在排除排队和robot状态时，检测会话状态
					if (TextUtils.isEmpty(sessionId)) {
						JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "checkSession", "sessionId is empty, ignore join, conversation:" + conversation);
						return;
					}
					JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "checkSession", "join session : " + sessionId);
					String roomJid = toRoomJid(sessionId);
					final MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(roomJid);
					// Listeners go on before the join, as in invitationReceived, and are removed
					// again if the join fails.
					multiUserChat.addUserStatusListener(userStatusListener);
					multiUserChat.addParticipantStatusListener(participantStatusListener);
					multiUserChat.addParticipantListener(participantListener);
					try{
						try {
							synchronized (sessionLock) {
								// The status is set to Agent_Offline before joining;
								// participantStatusListener.joined sets it to Actived once an
								// agent's presence arrives in the room.
								conversation.setSessionStatus(SessionStatus.Agent_Offline);
								multiUserChat.join(JIDUtil.getPrefixUsernameFromJid(connection.getUser()));
								conversation.setSessionId(sessionId);
								ChatSession session = new ChatSession(roomJid, conversation.getSkillsId());
								if(!chatSessions.contains(session)){
									chatSessions.add(session);
								}
							}
							return;
						} catch (NoResponseException e) {
							// On a join timeout one more join is tried, without setting the status
							// or session id again; a second failure falls to the outer catch.
							synchronized (sessionLock) {
								multiUserChat.join(JIDUtil.getPrefixUsernameFromJid(connection.getUser()));
								ChatSession session = new ChatSession(roomJid, conversation.getSkillsId());
								if(!chatSessions.contains(session)){
									chatSessions.add(session);
								}
							}

						}
					}catch (Exception e) {
						// Rejoin failure: the conversation is deactivated and saved, the room
						// listeners are removed, and listeners get status 6 with the conversation
						// subject, then end code 1820.
						JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "checkSession", "join session failed!", e);
						conversation.setSessionStatus(SessionStatus.Deactived);
						JXEntityFactory.getInstance().getConversationManager().onConversationAdded(conversation);
						multiUserChat.removeParticipantListener(participantListener);
						multiUserChat.removeUserStatusListener(userStatusListener);
						multiUserChat.removeParticipantStatusListener(participantStatusListener);
						JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "checkSession", "join failed, session:" + sessionId, e);
						for (JXUserSelfQueueListener listener : userSelfQueueListeners) {
							listener.onUserSelfStatus(conversation.getSkillsId(), 6, conversation.getSubject());
							listener.onEnded(conversation.getSkillsId(), 1820);
						}
					}
				}else {
					JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "checkSession", "check session status, sessionId:" + sessionId + ", last session is deactived or robot.");
				}
			}
		}
	}

	/**
	 * 转接人工客服
	 * @param skillsId
	 * @throws JXException
	 */
	public final void transferCs(String skillsId) throws JXException {
		// Control 1 sends a transfer to a human agent; the boolean result of requestWorkgroup is
		// discarded and only exceptions reach the caller.
		this.requestWorkgroup(skillsId, 1);
	}
	
	/**
	 * 转接机器人
	 * @param skillsId
	 * @throws JXException
	 */
	public final void transferRobot(String skillsId) throws JXException {
		// Control 3 asks for a robot; joinWorkgroupQueue sets ROBOT_Service and leaves any human
		// room.
		this.requestWorkgroup(skillsId, 3);
	}
	
	/**
	 * For a conversation that is not Deactived and has a skills id, sends a depart-queue packet
	 * and waits for the reply, ignoring any failure. unbindConnection must run before the list is
	 * cleared, because it walks chatSessions to strip listeners from each room; firstAuth is reset
	 * so the next authentication is treated as a first one.
	 */
	final void onConnectionClosed() {
		JXConversation conversation = MessageManager.getInstance().getConversation(null, ChatType.CUSTOMER_SERVICE);
		if (conversation.getSessionStatus() != SessionStatus.Deactived) {
			if (!TextUtils.isEmpty(conversation.getSkillsId())) {
				try {
					DepartQueuePacket departQueuePacket = new DepartQueuePacket(buildWorkgroupJid(conversation.getSkillsId()));
					connection.createPacketCollectorAndSend(departQueuePacket).nextResultOrThrow();
				}catch (Exception e) {
					// 忽略退出排队失败
				}
			}
		}
		firstAuth = true;
		unbindConnection();
		JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "clearMcsCache", "connection closed normal ,now clear mcsCache cache.");
		if(chatSessions != null) {
			chatSessions.clear();
		}
	}
	
	/**
	 * Removes the invitation and queue listeners, strips listeners from every tracked room, and
	 * clears initialized so bindConnection can register again. The tracked sessions themselves are
	 * kept.
	 */
	final void unbindConnection() {
		if(workGroupManager != null) {
			workGroupManager.removeInvitationListener(invitationListener);
			workGroupManager.removeWorkGroupQueueListener(queueListener);
		}
		if(chatSessions != null && multiUserChatManager != null) {
			for(int i=0; i < chatSessions.size(); i++) {
				multiUserChatManager.getMultiUserChat(chatSessions.get(i).roomJid).removeListeners();
			}
		}
		initialized = false;
	}
	
	/**
	 * Also removes any unevaluated message from the conversation as a side effect. Returns null
	 * for a Deactived or ROBOT_Service conversation, a missing skills id or session id, an unbound
	 * manager, or a room that is not joined; otherwise returns a new JXWorkgroup built from the
	 * skills id and subject.
	 */
	public final JXWorkgroup getCurrentWorkgroup() {
		JXConversation conversation = MessageManager.getInstance().getConversation(null, ChatType.CUSTOMER_SERVICE);
		conversation.removeUnevaluatedMessage();
		if (conversation.getSessionStatus() == SessionStatus.Deactived || conversation.getSessionStatus() == SessionStatus.ROBOT_Service || TextUtils.isEmpty(conversation.getSkillsId()) ) {
			return null;
		}
		String sessionId = conversation.getSessionId();
		if(!TextUtils.isEmpty(sessionId)) {
			if(multiUserChatManager != null) {
				String roomJid = toRoomJid(sessionId);
				if (multiUserChatManager.getMultiUserChat(roomJid).isJoined()){
					return new JXWorkgroup(conversation.getSkillsId(), conversation.getSubject());
				}
			}
		}
		return null;
	}
	
	/**
	 * Needs bindConnection to have set multiUserChatManager; the room object comes from the
	 * manager for toRoomJid(sessionId).
	 */
	final MultiUserChat getRoomChat(String sessionId) {
		String roomJid = toRoomJid(sessionId);
		return multiUserChatManager.getMultiUserChat(roomJid);
	}

	/**
	 * 获取客服工作组列表，token失效（401）时刷新token后重试一次
	 * @return
	 * @throws JXException
	 */
	public final List<JXWorkgroup> getCustomerServices() throws JXException {
		// Fetches the workgroup list over HTTP with the session token, adding the app channel as a
		// query parameter when one is set. An HTTP 200 whose JSON "code" is also 200 fills the
		// result and replaces the workgroups cache; a different JSON code throws at once.
		// Malformed JSON ends in the generic failure, a socket timeout gives code 1002, and a
		// JXException is rethrown as is.
		try {
			checkConnection();
			List<JXWorkgroup> result = new ArrayList<JXWorkgroup>();
			String path = JXUri.getWorkgroupsUri();
			String requestUrl = JXConfigManager.getInstance().getRequestUrl(path);
			if (!TextUtils.isEmpty(JXConfigManager.getInstance().getAppChannel())) {
				requestUrl = requestUrl + "?appChannel=" + JXConfigManager.getInstance().getAppChannel();
			}
			int attempt = 1;
			boolean success = false;
			while (attempt <= 2 && !success) {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("jxtimeout", String.valueOf(JXHttpConfig.DEFAULT_TIMEOUT));
				headers.put("X-Token", JXEntityFactory.getInstance().getSession().getToken());
				JXResponseEntity response = JXHttpClient.getInstance().execute(requestUrl, headers, null, "GET");
				int code = response.getCode();
				String content = response.getContent();
				if (code == 200) {
					JSONObject responseJson = new JSONObject(content);
					int responseCode = responseJson.getInt("code");
					if (200 != responseCode) {
						JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", "getCustomerServices", "get customer service error , rest response code:" + responseCode);
						throw new JXException();
					}
					JSONArray workgroupArray = responseJson.getJSONArray("workgroups");
					for (int i = 0; i < workgroupArray.length(); i++) {
						JSONObject workgroupJson = workgroupArray.getJSONObject(i);
						String workgroupName = workgroupJson.getString("workgroupName");
						String displayName = workgroupJson.getString("displayName");
						result.add(new JXWorkgroup(workgroupName, displayName));
					}
					workgroups.clear();
					workgroups.addAll(result);
					success = true;
					// Setting success ends the loop, since the while condition now fails.
					continue;
				}
				JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", "getCustomerServices", "http response status code:" + code);
				// Only a first 401 is retried. Trace: attempt 1 gets 401, passes this check,
				// attempt becomes 2 and the token is refreshed; attempt 2 gets 401 again and, with
				// attempt now above 1, throws. Any other non-200 code throws on the first attempt.
				if (code != 401 || attempt > 1) {
					throw new JXException();
				}
				attempt++;
				JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "getCustomerServices", "request rest interface 401, now refresh token...");
				TokenManager.getInstance().refreshToken();
			}
			return result;
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "getCustomerServices", "get customer services list occur error.", e);
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			if (e instanceof SocketTimeoutException) {
				throw new JXException(1002, "get customer services group timeout.");
			}
			throw new JXException("get customer services group failed.");
		}
	}

	/**
	 * One joined room: roomJid identifies it, skillsId names its workgroup, and agentNick is
	 * filled by participantStatusListener.joined and read when the session ends.
	 */
	final class ChatSession {
		String roomJid;
		String skillsId;
		String agentNick;
		
		public ChatSession(String roomJid, String skillsId){
			this.roomJid = roomJid;
			this.skillsId = skillsId;
		}
		
		@Override
		public boolean equals(Object o) {
			// Two sessions are equal when both room jids are non-null and equal; if either jid is
			// null they are unequal, and different rooms fall back to identity comparison.
			if(o instanceof ChatSession) {
				String chatroom = ((ChatSession) o).roomJid;
				if(chatroom != null && roomJid != null) {
					if(chatroom.equals(roomJid))
						return true;
				}else {
					return false;
				}
			}
			return super.equals(o);
		}
	}
}
