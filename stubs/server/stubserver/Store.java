// Stand-in server (stubs/server): the in-memory data the app's servers keep — accounts with their
// log-in tokens, uploaded files, and the messages the SMS gateway was asked to send. Areas keep
// their own further data in their own classes. Every handler runs under StubServer's lock.
package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {

	private Store() {
	}

	/** One user account, shared by the app API (userid) and the mall API (token). */
	public static final class Account {
		public String userid;
		public String username;
		public String password;
		public String mobile;
		public String nickname;
		/** Path of the avatar under /upload/, or "" when none was uploaded. */
		public String avatar = "";
		public String email = "";
		/** Area id (linkage). */
		public String diqu = "";
		/** Brand values, comma-separated. */
		public String product = "";
		/** Version values, comma-separated. */
		public String banben = "";
		/** Business type: "1" retailer, "2" wholesaler, "3" service. */
		public String sx = "1";
		public String jianjie = "";
		/** "1" male, "2" female. */
		public String sex = "1";
		/** "1" once the verification (ID card, licence, partners) was handed in. */
		public String isren = "0";
		public String idzheng = "";
		public String yinye = "";
		/** Business partners as "name:phone," list. */
		public String par = "";
		public long regtime;

		/** Absolute URL of the avatar, or "". */
		public String avatarUrl() {
			return avatar.isEmpty() ? "" : StubServer.url(avatar);
		}
	}

	/** One message handed to the SMS gateway. */
	public static final class Sms {
		public final String mobile;
		public final String text;
		public final long time;

		Sms(String mobile, String text) {
			this.mobile = mobile;
			this.text = text;
			this.time = System.currentTimeMillis();
		}
	}

	/** One uploaded file, served back under its path. */
	public static final class StoredFile {
		public final String contentType;
		public final byte[] bytes;

		StoredFile(String contentType, byte[] bytes) {
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private static final Map<String, String> tokens = new HashMap<String, String>();
	private static final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
	private static final List<Sms> sms = new ArrayList<Sms>();
	private static final Map<String, Integer> ids = new HashMap<String, Integer>();

	/** Forgets everything kept in memory. */
	static synchronized void reset() {
		accounts.clear();
		tokens.clear();
		files.clear();
		sms.clear();
		ids.clear();
	}

	/** The next id of a kind ("user", "post", ...), counting from start. */
	public static synchronized String nextId(String kind, int start) {
		Integer n = ids.get(kind);
		n = n == null ? start : n + 1;
		ids.put(kind, n);
		return String.valueOf(n);
	}

	/** A random hex string of the given number of bytes. */
	public static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	public static int randomInt(int bound) {
		return RANDOM.nextInt(bound);
	}

	// accounts

	/** Creates an account with a new userid. */
	public static synchronized Account addAccount(String username, String password, String mobile) {
		Account a = new Account();
		a.userid = nextId("user", 10001);
		a.username = username;
		a.nickname = username;
		a.password = password;
		a.mobile = mobile;
		a.regtime = System.currentTimeMillis() / 1000;
		accounts.put(a.userid, a);
		return a;
	}

	public static synchronized List<Account> accounts() {
		return new ArrayList<Account>(accounts.values());
	}

	public static synchronized Account byId(String userid) {
		return userid == null ? null : accounts.get(userid.trim());
	}

	public static synchronized Account byName(String username) {
		if (username == null) {
			return null;
		}
		for (Account a : accounts.values()) {
			if (a.username.equalsIgnoreCase(username.trim())) {
				return a;
			}
		}
		return null;
	}

	public static synchronized Account byMobile(String mobile) {
		if (mobile == null) {
			return null;
		}
		for (Account a : accounts.values()) {
			if (a.mobile.equals(mobile.trim())) {
				return a;
			}
		}
		return null;
	}

	/** Issues a new log-in token for the account (earlier ones stay valid). */
	public static synchronized String newToken(Account a) {
		String t = randomHex(16);
		tokens.put(t, a.userid);
		return t;
	}

	public static synchronized Account byToken(String token) {
		return token == null ? null : byId(tokens.get(token.trim()));
	}

	// uploaded files

	/** Keeps an uploaded file under /upload/<dir>/ and returns its path. */
	public static synchronized String saveUpload(String dir, Request.Upload u) {
		String ext = ".jpg";
		if (u.fileName != null && u.fileName.lastIndexOf('.') > 0) {
			ext = u.fileName.substring(u.fileName.lastIndexOf('.')).toLowerCase();
		}
		String path = "/upload/" + dir + "/" + nextId("file", 1) + ext;
		files.put(path, new StoredFile(u.contentType, u.bytes));
		return path;
	}

	public static synchronized StoredFile file(String path) {
		return files.get(path);
	}

	// SMS

	public static synchronized void addSms(String mobile, String text) {
		sms.add(new Sms(mobile, text));
	}

	/** The last message sent to that phone, or null. */
	public static synchronized Sms lastSms(String mobile) {
		for (int i = sms.size() - 1; i >= 0; i--) {
			if (sms.get(i).mobile.equals(mobile)) {
				return sms.get(i);
			}
		}
		return null;
	}
}
