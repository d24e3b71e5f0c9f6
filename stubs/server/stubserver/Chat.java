// Stand-in server (stubs/server): its line to the chat server. On the real system the app's server
// talks to the chat service over the network; here the chat stand-in (com.easemob.chat.EMChatManager
// in stubs/android) runs in the same JVM, and this bridge calls its server side by name, so that
// this server still compiles and runs on its own (it then sends nothing).
package stubserver;

import java.util.List;

final class Chat {

	private Chat() {
	}

	/** A text from one chat account to another. */
	static void text(String from, String to, String text) {
		call("serverText", new Class<?>[] { String.class, String.class, String.class }, from, to, text);
	}

	/** The member accounts of a chat group. */
	static void members(String groupId, List<String> accounts) {
		call("setGroupMembers", new Class<?>[] { String.class, List.class }, groupId, accounts);
	}

	private static void call(String method, Class<?>[] types, Object... args) {
		Class<?> chat;
		try {
			chat = Class.forName("com.easemob.chat.EMChatManager", true, Chat.class.getClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			return;
		}
		try {
			chat.getMethod(method, types).invoke(chat.getMethod("getInstance").invoke(null), args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("chat server: " + method, e);
		}
	}
}
