/*
 * Stand-in for com.easemob.chat.EMChatManager of the EaseMob (环信) chat SDK 2.x, which no
 * registry serves. It is the chat service itself, run in-process: accounts, login, and for every
 * account its conversations, kept in memory for as long as the application (see EMChat.init).
 * A message sent by account A to account B lands in A's conversation with B and, as a received
 * unread copy, in B's conversation with A; a GroupChat message lands in the conversation for the
 * group id of every other member (the app's server tells the chat server a group's members) and
 * of every account that has one, and an account that opens a group conversation later gets the
 * group's earlier messages. CMD messages are signals and stay out of conversations (as in the
 * SDK): getMessage(msgId) finds them.
 * When the receiving account is the logged-in one, the SDK sends its ordered broadcast on the
 * context given to EMChat.init: getNewMessageBroadcastAction() with extras msgid, from and type
 * (Type ordinal), or getCmdMessageBroadcastAction() with extras msgid and from. What reaches an
 * account while it is logged out is broadcast after its next login, as the SDK does with offline
 * messages: held, like every broadcast, until the app's main screen calls setAppInited.
 *
 * The chat server's side, which the app's server calls (stubs/server, through its Chat bridge):
 * serverText (a text from one of its own accounts, such as admin) and setGroupMembers.
 * Stand-in hooks for tests: simulateConflict(), and EMMessage.setFrom(another account) before
 * sendMessage to have that account send to the logged-in one.
 */
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.easemob.EMCallBack;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {

	/** Login error: the account does not exist. */
	private static final int ERROR_INVALID_USER = -1005;
	/** Login error: the password does not match the account's. */
	private static final int ERROR_INVALID_PASSWORD = -1006;

	private static EMChatManager instance = new EMChatManager();

	private Context context;
	private boolean appInited;
	private final List<Intent> heldBroadcasts = new ArrayList<Intent>();
	/** Broadcasts waiting for the one being sent. */
	private final List<Intent> queued = new ArrayList<Intent>();
	private boolean sending;
	private final Runnable sendNext = new Runnable() {
		@Override
		public void run() {
			sendNext();
		}
	};
	private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();

	/** Accounts on the chat server: user name to password. */
	private final Map<String, String> accounts = new HashMap<String, String>();
	/** Per account: conversation id (other account or group id) to conversation. */
	private final Map<String, Hashtable<String, EMConversation>> conversations = new HashMap<String, Hashtable<String, EMConversation>>();
	/** Per account: the CMD messages it received, by msgId. */
	private final Map<String, Map<String, EMMessage>> cmdMessages = new HashMap<String, Map<String, EMMessage>>();
	/** Per group id: every message sent to the group. */
	private final Map<String, List<EMMessage>> groupMessages = new HashMap<String, List<EMMessage>>();
	/** Per group id: its member accounts, as the app's server gave them. */
	private final Map<String, List<String>> groupMembers = new HashMap<String, List<String>>();
	/** Per account: the broadcasts for what reached it while it was logged out. */
	private final Map<String, List<Intent>> offline = new HashMap<String, List<Intent>>();
	private String currentUser;

	public static EMChatManager getInstance() {
		return instance;
	}

	static synchronized void init(Context appContext) {
		if (instance.context != appContext) {
			if (instance.context != null)
				instance = new EMChatManager();
			instance.context = appContext;
		}
	}

	void setAppInited() {
		List<Intent> held;
		synchronized (this) {
			appInited = true;
			held = new ArrayList<Intent>(heldBroadcasts);
			heldBroadcasts.clear();
		}
		broadcast(held);
	}

	/**
	 * Sends the broadcasts on the main thread in order, one a turn of its looper, so that each
	 * receiver has had one before the next reaches it, as the system delivers ordered broadcasts.
	 */
	private void broadcast(List<Intent> intents) {
		synchronized (this) {
			queued.addAll(intents);
			if (sending || queued.isEmpty())
				return;
			sending = true;
		}
		new Handler(Looper.getMainLooper()).post(sendNext);
	}

	private void sendNext() {
		Intent next;
		synchronized (this) {
			if (queued.isEmpty()) {
				sending = false;
				return;
			}
			next = queued.remove(0);
		}
		context.sendOrderedBroadcast(next, null);
		new Handler(Looper.getMainLooper()).post(sendNext);
	}

	public synchronized void createAccountOnServer(String username, String password) throws EaseMobException {
		if (username == null || username.length() == 0 || password == null || password.length() == 0)
			throw new EaseMobException("username or password is empty");
		if (accounts.containsKey(username))
			throw new EaseMobException("conflict: user " + username + " already exists");
		accounts.put(username, password);
	}

	/** Runs on the calling thread and reports through the callback. */
	public void login(String username, String password, EMCallBack callback) {
		int code = 0;
		String error = null;
		synchronized (this) {
			String stored = username == null ? null : accounts.get(username);
			if (stored == null) {
				code = ERROR_INVALID_USER;
				error = "invalid user or password";
			} else if (!stored.equals(password)) {
				code = ERROR_INVALID_PASSWORD;
				error = "wrong password";
			} else {
				currentUser = username;
				// held until this session's main screen has registered its receivers
				appInited = false;
				List<Intent> missed = offline.remove(username);
				if (missed != null)
					heldBroadcasts.addAll(missed);
			}
		}
		if (error != null) {
			if (callback != null)
				callback.onError(code, error);
			return;
		}
		for (ConnectionListener listener : connectionListeners) {
			listener.onConnected();
		}
		if (callback != null)
			callback.onSuccess();
	}

	public synchronized void logout() {
		currentUser = null;
	}

	/** The logged-in account, or null. */
	public synchronized String getCurrentUser() {
		return currentUser;
	}

	public void addConnectionListener(ConnectionListener listener) {
		connectionListeners.add(listener);
	}

	public void removeConnectionListener(ConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	/**
	 * Stand-in hook for tests: the logged-in account has just logged in on another device. The
	 * connection listeners get onDisConnected with the "conflict" error.
	 */
	public void simulateConflict() {
		for (ConnectionListener listener : connectionListeners) {
			listener.onDisConnected("conflict: the account has logged in on another device");
		}
	}

	public String getNewMessageBroadcastAction() {
		return "easemob.newmsg." + (context == null ? "" : context.getPackageName());
	}

	public String getCmdMessageBroadcastAction() {
		return "easemob.cmdmsg." + (context == null ? "" : context.getPackageName());
	}

	private Hashtable<String, EMConversation> conversationsOf(String user) {
		String key = user == null ? "" : user;
		Hashtable<String, EMConversation> table = conversations.get(key);
		if (table == null) {
			table = new Hashtable<String, EMConversation>();
			conversations.put(key, table);
		}
		return table;
	}

	private EMConversation conversationOf(String user, String id) {
		Hashtable<String, EMConversation> table = conversationsOf(user);
		EMConversation conversation = table.get(id);
		if (conversation == null) {
			List<EMMessage> history = groupMessages.get(id);
			conversation = new EMConversation(id, history != null);
			if (history != null) {
				for (EMMessage message : history) {
					if (message.getFrom().equals(user)) {
						conversation.addMessage(message);
					} else {
						EMMessage copy = message.copyReceived();
						copy.unread = false;
						conversation.addMessage(copy);
					}
				}
			}
			table.put(id, conversation);
		}
		return conversation;
	}

	/** The logged-in account's conversation with that account or group, made when new. */
	public synchronized EMConversation getConversation(String username) {
		return conversationOf(currentUser, username);
	}

	/** A copy of the logged-in account's conversations by id. */
	public synchronized Hashtable<String, EMConversation> getAllConversations() {
		return new Hashtable<String, EMConversation>(conversationsOf(currentUser));
	}

	public synchronized boolean deleteConversation(String username) {
		return conversationsOf(currentUser).remove(username) != null;
	}

	/** Empties the conversation but keeps it. */
	public synchronized boolean clearConversation(String username) {
		EMConversation conversation = conversationsOf(currentUser).get(username);
		if (conversation == null)
			return false;
		conversation.clear();
		return true;
	}

	public synchronized int getUnreadMsgsCount() {
		int count = 0;
		for (EMConversation conversation : conversationsOf(currentUser).values()) {
			count += conversation.getUnreadMsgCount();
		}
		return count;
	}

	/** A message of the logged-in account (in a conversation, or a received CMD), or null. */
	public synchronized EMMessage getMessage(String msgId) {
		for (EMConversation conversation : conversationsOf(currentUser).values()) {
			EMMessage message = conversation.findMessage(msgId);
			if (message != null)
				return message;
		}
		Map<String, EMMessage> cmds = cmdMessages.get(currentUser);
		return cmds == null ? null : cmds.get(msgId);
	}

	synchronized void deleteMessage(String msgId) {
		for (EMConversation conversation : conversationsOf(currentUser).values()) {
			conversation.removeMessage(msgId);
		}
		Map<String, EMMessage> cmds = cmdMessages.get(currentUser);
		if (cmds != null)
			cmds.remove(msgId);
	}

	public void sendMessage(EMMessage message, EMCallBack callback) {
		try {
			sendMessage(message);
			if (callback != null)
				callback.onSuccess();
		} catch (EaseMobException e) {
			message.status = EMMessage.Status.FAIL;
			if (callback != null)
				callback.onError(-1, e.getMessage());
		}
	}

	/**
	 * Delivers the message at once. The sender is message.getFrom() when set, otherwise the
	 * logged-in account.
	 */
	public void sendMessage(EMMessage message) throws EaseMobException {
		List<Intent> broadcasts = new ArrayList<Intent>();
		synchronized (this) {
			String from = message.getFrom() != null ? message.getFrom() : currentUser;
			if (from == null)
				throw new EaseMobException("not logged in");
			String to = message.getTo();
			if (to == null)
				throw new EaseMobException("no receipt");
			message.setFrom(from);
			message.setMsgTime(System.currentTimeMillis());
			message.direct = EMMessage.Direct.SEND;
			message.status = EMMessage.Status.SUCCESS;
			boolean group = message.getChatType() == EMMessage.ChatType.GroupChat;
			boolean cmd = message.getType() == EMMessage.Type.CMD;

			List<String> receivers = new ArrayList<String>();
			if (group) {
				for (Map.Entry<String, Hashtable<String, EMConversation>> entry : conversations.entrySet()) {
					if (entry.getKey().length() > 0 && !entry.getKey().equals(from) && entry.getValue().containsKey(to))
						receivers.add(entry.getKey());
				}
				List<String> members = groupMembers.get(to);
				for (String member : members == null ? new ArrayList<String>() : members) {
					if (!member.equals(from) && !receivers.contains(member)) {
						if (!cmd) // made before this message joins the group's history
							conversationOf(member, to);
						receivers.add(member);
					}
				}
				if (!cmd) {
					EMConversation own = conversationOf(from, to);
					own.group = true;
					own.addMessage(message);
					List<EMMessage> history = groupMessages.get(to);
					if (history == null) {
						history = new ArrayList<EMMessage>();
						groupMessages.put(to, history);
					}
					history.add(message);
				}
			} else {
				if (!cmd)
					conversationOf(from, to).addMessage(message);
				if (!to.equals(from))
					receivers.add(to);
			}

			for (String receiver : receivers) {
				EMMessage copy = message.copyReceived();
				if (cmd) {
					Map<String, EMMessage> cmds = cmdMessages.get(receiver);
					if (cmds == null) {
						cmds = new HashMap<String, EMMessage>();
						cmdMessages.put(receiver, cmds);
					}
					cmds.put(copy.getMsgId(), copy);
				} else {
					EMConversation conversation = conversationOf(receiver, group ? to : from);
					conversation.group = group;
					conversation.addMessage(copy);
				}
				if (context != null) {
					Intent intent = new Intent(cmd ? getCmdMessageBroadcastAction() : getNewMessageBroadcastAction());
					intent.putExtra("msgid", copy.getMsgId());
					intent.putExtra("from", from);
					if (!cmd)
						intent.putExtra("type", copy.getType().ordinal());
					if (!receiver.equals(currentUser)) {
						List<Intent> missed = offline.get(receiver);
						if (missed == null) {
							missed = new ArrayList<Intent>();
							offline.put(receiver, missed);
						}
						missed.add(intent);
					} else if (appInited)
						broadcasts.add(intent);
					else
						heldBroadcasts.add(intent);
				}
			}
		}
		broadcast(broadcasts);
	}

	/** The chat server's side: one of its accounts (or any other) sends a text to an account. */
	public void serverText(String from, String to, String text) throws EaseMobException {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(text));
		message.setFrom(from);
		message.setReceipt(to);
		sendMessage(message);
	}

	/** The chat server's side: the group's member accounts. */
	public synchronized void setGroupMembers(String groupId, List<String> members) {
		groupMembers.put(groupId, new ArrayList<String>(members));
	}
}
