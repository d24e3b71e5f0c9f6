/*
 * Stand-in for com.easemob.chat.EMMessage of the EaseMob (环信) chat SDK 2.x, which no registry
 * serves: a text or command message with its string/int/boolean attributes.
 */
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class EMMessage {

	public enum Type {
		TXT, CMD
	}

	public enum ChatType {
		Chat, GroupChat
	}

	public enum Direct {
		SEND, RECEIVE
	}

	public enum Status {
		SUCCESS, FAIL, INPROGRESS, CREATE
	}

	private static final AtomicLong seq = new AtomicLong();

	public Direct direct;
	public Status status = Status.CREATE;

	private final Type type;
	private ChatType chatType = ChatType.Chat;
	private MessageBody body;
	private String msgId;
	private String from;
	private String to;
	private long msgTime;
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	/** Set on a received message until its conversation is marked read. */
	boolean unread;

	private EMMessage(Type type) {
		this.type = type;
	}

	public static EMMessage createSendMessage(Type type) {
		EMMessage message = new EMMessage(type);
		message.direct = Direct.SEND;
		message.msgTime = System.currentTimeMillis();
		message.msgId = message.msgTime + "-" + seq.incrementAndGet();
		return message;
	}

	/** The copy that lands in a receiving account's store. */
	EMMessage copyReceived() {
		EMMessage copy = new EMMessage(type);
		copy.direct = Direct.RECEIVE;
		copy.status = Status.SUCCESS;
		copy.chatType = chatType;
		copy.body = body;
		copy.msgId = msgId;
		copy.from = from;
		copy.to = to;
		copy.msgTime = msgTime;
		copy.attributes.putAll(attributes);
		copy.unread = true;
		return copy;
	}

	public Type getType() {
		return type;
	}

	public ChatType getChatType() {
		return chatType;
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	public String getMsgId() {
		return msgId;
	}

	public long getMsgTime() {
		return msgTime;
	}

	void setMsgTime(long msgTime) {
		this.msgTime = msgTime;
	}

	public String getFrom() {
		return from;
	}

	/**
	 * The sender; sendMessage fills in the logged-in account when it is not set. Stand-in hook:
	 * a test sets another account here to have that account send to the logged-in one (as from
	 * another device).
	 */
	public void setFrom(String from) {
		this.from = from;
	}

	/** The receiving account, or the group id of a GroupChat message. */
	public String getTo() {
		return to;
	}

	public void setReceipt(String to) {
		this.to = to;
	}

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public void setAttribute(String key, int value) {
		attributes.put(key, value);
	}

	public void setAttribute(String key, boolean value) {
		attributes.put(key, value);
	}

	public String getStringAttribute(String key) throws EaseMobException {
		Object value = attributes.get(key);
		if (value == null)
			throw new EaseMobException("attribute " + key + " not found");
		return value.toString();
	}

	public String getStringAttribute(String key, String defaultValue) {
		Object value = attributes.get(key);
		return value == null ? defaultValue : value.toString();
	}

	public int getIntAttribute(String key) throws EaseMobException {
		Object value = attributes.get(key);
		if (value instanceof Integer)
			return (Integer) value;
		if (value instanceof String) {
			try {
				return Integer.parseInt((String) value);
			} catch (NumberFormatException e) {
				throw new EaseMobException("attribute " + key + " is not an int");
			}
		}
		throw new EaseMobException("attribute " + key + " not found");
	}

	public int getIntAttribute(String key, int defaultValue) {
		try {
			return getIntAttribute(key);
		} catch (EaseMobException e) {
			return defaultValue;
		}
	}

	public boolean getBooleanAttribute(String key) throws EaseMobException {
		Object value = attributes.get(key);
		if (value instanceof Boolean)
			return (Boolean) value;
		if ("true".equals(value) || "false".equals(value))
			return Boolean.parseBoolean((String) value);
		throw new EaseMobException("attribute " + key + " not found");
	}

	public boolean getBooleanAttribute(String key, boolean defaultValue) {
		try {
			return getBooleanAttribute(key);
		} catch (EaseMobException e) {
			return defaultValue;
		}
	}
}
