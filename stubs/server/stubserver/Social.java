// Stand-in server (stubs/server): stands in for the friends, follows, user search and chat-group
// calls of the app API: app.php op=user act= get_friends, del_friend, friend_apply, add_friend,
// agree_friend, refuse_friend, userlist (keyword search and the yellow page's filters),
// android_load_friend_from_tongxunlu, guanzhu; op=im act= create, mylist, update;
// op=postview act=pushmsg; and the news-and-quotes page /portal.php?a=tuis_list_new, whose entries
// come from data/social.json. Friends, follows and groups are kept here; other areas read them
// through the public static methods (follows, following, followers, isFriend, friends, ...).
// Through the chat server (Chat): a friend request brings its receiver a text from admin, a new
// group's members go to the chat server, and at login the quotes account (12345678900) sends the
// account each quote of the data that it has not had yet.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public final class Social implements StubServer.Area {

	/** Rows per page of the user lists (the app asks for the next page after 10 rows). */
	static final int PAGE_SIZE = 10;
	/** Rows per page of the contacts match (the app asks for page 1 only). */
	static final int CONTACTS_PAGE_SIZE = 50;
	/** The key the app encodes the contacts' phone numbers with (DESCoderAnd). */
	private static final String DES_KEY = "REPLACE_WITH_DES_KEY_24B";

	/** A friend request; status "1" waiting, "2" agreed, "3" refused. */
	public static final class Apply {
		public final int id;
		public final int from;
		public final int to;
		public final String message;
		public final String isOpen;
		public String status = "1";
		public final long time;

		Apply(int id, int from, int to, String message, String isOpen) {
			this.id = id;
			this.from = from;
			this.to = to;
			this.message = message;
			this.isOpen = isOpen;
			this.time = System.currentTimeMillis();
		}
	}

	/** A chat group. */
	public static final class Group {
		public String id;
		public String groupid;
		public String name;
		public String descscription = "";
		public String tags = "";
		/** "2" public, "3" private. */
		public String types = "3";
		public String address = "";
		public String brands = "";
		/** Path of the group image under /upload/, or "". */
		public String img = "";
		public int owner;
		/** Member userids, the owner first. */
		public final List<Integer> members = new ArrayList<Integer>();
		public long time;
	}

	/** A chat message the app asked the server to push (pushmsg). */
	public static final class Push {
		public final int userid;
		public final String toname;
		public final String content;
		public final long time;

		Push(int userid, String toname, String content) {
			this.userid = userid;
			this.toname = toname;
			this.content = content;
			this.time = System.currentTimeMillis();
		}
	}

	private static Map<String, Object> data;
	/** Follow edges {who, whom}, oldest first. */
	private static final List<int[]> follows = new ArrayList<int[]>();
	/** Friendships {a, b}, oldest first; each pair once. */
	private static final List<int[]> friendships = new ArrayList<int[]>();
	private static final List<Apply> applies = new ArrayList<Apply>();
	private static final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	private static final List<Push> pushes = new ArrayList<Push>();
	/** "userid/title" of each quote the quotes account has sent. */
	private static final Set<String> quoted = new HashSet<String>();
	private static int applyIds;

	@Override
	public void register(StubServer.Routes routes) {
		routes.app("user", "get_friends", this::getFriends);
		routes.app("user", "del_friend", this::delFriend);
		routes.app("user", "friend_apply", this::friendApply);
		routes.app("user", "add_friend", this::addFriend);
		routes.app("user", "agree_friend", r -> answerApply(r, true));
		routes.app("user", "refuse_friend", r -> answerApply(r, false));
		routes.app("user", "userlist", this::userList);
		routes.app("user", "android_load_friend_from_tongxunlu", this::fromContacts);
		routes.app("user", "guanzhu", this::guanzhu);
		routes.app("im", "create", this::createGroup);
		routes.app("im", "mylist", this::myGroups);
		routes.app("im", "update", this::updateGroup);
		routes.app("postview", "pushmsg", this::pushMsg);
		routes.path("/portal.php", this::portal);
	}

	@Override
	public void reset() {
		synchronized (Social.class) {
			data = Data.map(Data.load("social.json"));
			follows.clear();
			friendships.clear();
			applies.clear();
			groups.clear();
			pushes.clear();
			quoted.clear();
			applyIds = 0;
		}
	}

	// hooks for other areas and tests

	/** The account has logged in: the chat server's quotes account sends it each quote it has not had, oldest first. */
	static void sendQuotes(Store.Account a) {
		List<Object> offers = Data.list(data.get("offers"));
		for (int i = offers.size() - 1; i >= 0; i--) {
			String title = Data.str(Data.map(offers.get(i)), "title");
			if (quoted.add(a.userid + "/" + title)) {
				Chat.text("12345678900", a.mobile, title);
			}
		}
	}

	/** True when who follows whom. */
	public static synchronized boolean follows(int who, int whom) {
		for (int[] f : follows) {
			if (f[0] == who && f[1] == whom) {
				return true;
			}
		}
		return false;
	}

	/** The userids who follows, newest follow first. */
	public static synchronized List<Integer> following(int who) {
		List<Integer> out = new ArrayList<Integer>();
		for (int i = follows.size() - 1; i >= 0; i--) {
			if (follows.get(i)[0] == who) {
				out.add(follows.get(i)[1]);
			}
		}
		return out;
	}

	/** The userids following whom, newest follow first. */
	public static synchronized List<Integer> followers(int whom) {
		List<Integer> out = new ArrayList<Integer>();
		for (int i = follows.size() - 1; i >= 0; i--) {
			if (follows.get(i)[1] == whom) {
				out.add(follows.get(i)[0]);
			}
		}
		return out;
	}

	/** True when a and b are friends. */
	public static synchronized boolean isFriend(int a, int b) {
		return friendship(a, b) != null;
	}

	/** The friends of who, newest first. */
	public static synchronized List<Integer> friends(int who) {
		List<Integer> out = new ArrayList<Integer>();
		for (int i = friendships.size() - 1; i >= 0; i--) {
			int[] f = friendships.get(i);
			if (f[0] == who) {
				out.add(f[1]);
			} else if (f[1] == who) {
				out.add(f[0]);
			}
		}
		return out;
	}

	/** Test hook: makes a and b friends, as an agreed request does. */
	public static synchronized void befriend(int a, int b) {
		if (friendship(a, b) == null) {
			friendships.add(new int[] { a, b });
		}
	}

	/** The friend requests sent to that user, newest first. */
	public static synchronized List<Apply> appliesTo(int userid) {
		List<Apply> out = new ArrayList<Apply>();
		for (int i = applies.size() - 1; i >= 0; i--) {
			if (applies.get(i).to == userid) {
				out.add(applies.get(i));
			}
		}
		return out;
	}

	/** The group of that groupid, id or name, or null. */
	public static synchronized Group group(String key) {
		if (key == null) {
			return null;
		}
		for (Group g : groups.values()) {
			if (key.equals(g.groupid) || key.equals(g.id)) {
				return g;
			}
		}
		for (Group g : groups.values()) {
			if (key.equals(g.name)) {
				return g;
			}
		}
		return null;
	}

	/** The member userids of the group of that groupid, id or name (empty when there is none). */
	public static synchronized List<Integer> groupMembers(String key) {
		Group g = group(key);
		return g == null ? new ArrayList<Integer>() : new ArrayList<Integer>(g.members);
	}

	/** The messages pushed to that user through pushmsg, oldest first. */
	public static synchronized List<Push> pushesTo(int userid) {
		List<Push> out = new ArrayList<Push>();
		for (Push p : pushes) {
			if (p.userid == userid) {
				out.add(p);
			}
		}
		return out;
	}

	// helpers

	private static int id(Store.Account a) {
		return Integer.parseInt(a.userid);
	}

	private static Store.Account account(int id) {
		return Store.byId(String.valueOf(id));
	}

	private static int[] friendship(int a, int b) {
		for (int[] f : friendships) {
			if ((f[0] == a && f[1] == b) || (f[0] == b && f[1] == a)) {
				return f;
			}
		}
		return null;
	}

	/** The account of the "fid" parameter; refuses the call when there is none. */
	private static Store.Account needFid(Request r) {
		Store.Account f = Store.byId(r.param("fid"));
		if (f == null) {
			throw new StubServer.Refused("该用户不存在");
		}
		return f;
	}

	/** All values of a field sent as name or name[] (form fields, then query). */
	private static List<String> values(Request r, String name) {
		List<String> out = new ArrayList<String>();
		for (Map<String, List<String>> m : List.of(r.form, r.query)) {
			for (String k : new String[] { name, name + "[]" }) {
				if (m.get(k) != null) {
					out.addAll(m.get(k));
				}
			}
			if (!out.isEmpty()) {
				break;
			}
		}
		return out;
	}

	private static String display(Store.Account a) {
		return a.nickname == null || a.nickname.isEmpty() ? a.username : a.nickname;
	}

	/** The rows of one page (page counts from 1). */
	private static <T> List<T> page(List<T> all, int page, int size) {
		int from = Math.max(0, (page - 1) * size);
		if (from >= all.size()) {
			return new ArrayList<T>();
		}
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
	}

	// friends

	/** userid: data[].friend {userid, username, nickname, avatar, tel}, newest friend first. */
	private Object getFriends(Request r) {
		Store.Account me = r.needUser();
		List<Object> out = new ArrayList<Object>();
		for (int fid : friends(id(me))) {
			Store.Account f = account(fid);
			if (f != null) {
				out.add(Json.obj("friend", Json.obj("userid", f.userid, "username", f.username,
						"nickname", f.nickname, "avatar", f.avatarUrl(), "tel", f.mobile)));
			}
		}
		return StubServer.ok("获取成功", out);
	}

	/** userid, fid: ends the friendship both ways. */
	private Object delFriend(Request r) {
		Store.Account me = r.needUser();
		Store.Account f = needFid(r);
		synchronized (Social.class) {
			int[] fs = friendship(id(me), id(f));
			if (fs == null) {
				return StubServer.fail("对方不是您的好友");
			}
			friendships.remove(fs);
		}
		return StubServer.ok("删除成功");
	}

	/** userid, fid, is_open (optional), message (optional): a request into the other's apply list. */
	private Object addFriend(Request r) {
		Store.Account me = r.needUser();
		Store.Account f = needFid(r);
		if (me == f) {
			return StubServer.fail("不能添加自己为好友");
		}
		synchronized (Social.class) {
			if (friendship(id(me), id(f)) != null) {
				return StubServer.fail("你们已经是好友了");
			}
			for (Apply a : applies) {
				if (a.from == id(me) && a.to == id(f) && "1".equals(a.status)) {
					return StubServer.ok("好友申请已发送，请等待对方验证");
				}
			}
			applies.add(new Apply(++applyIds, id(me), id(f), r.param("message", null), r.param("is_open", "1")));
		}
		Chat.text("admin", f.mobile, display(me) + "请求添加您为好友");
		return StubServer.ok("好友申请已发送，请等待对方验证");
	}

	/** userid: the requests sent to that user, newest first, each with its sender. */
	private Object friendApply(Request r) {
		Store.Account me = r.needUser();
		List<Object> out = new ArrayList<Object>();
		for (Apply a : appliesTo(id(me))) {
			Store.Account from = account(a.from);
			if (from == null) {
				continue;
			}
			out.add(Json.obj("id", String.valueOf(a.id), "message", a.message, "status", a.status,
					"addtime", String.valueOf(a.time / 1000),
					"user", Json.obj("userid", from.userid, "avatar", from.avatarUrl(), "nickname", display(from),
							"truename", from.username, "mobile", from.mobile)));
		}
		return StubServer.ok("获取成功", out);
	}

	/** id (request), userid (its receiver): agree makes both friends, refuse makes neither. */
	private Object answerApply(Request r, boolean agree) {
		Store.Account me = r.needUser();
		synchronized (Social.class) {
			Apply found = null;
			for (Apply a : applies) {
				if (String.valueOf(a.id).equals(r.param("id", ""))) {
					found = a;
				}
			}
			if (found == null || found.to != id(me)) {
				return StubServer.fail("好友申请不存在");
			}
			if (!"1".equals(found.status)) {
				return StubServer.fail("该申请已处理");
			}
			if (!agree) {
				found.status = "3";
				return StubServer.ok("已拒绝");
			}
			found.status = "2";
			if (friendship(found.from, found.to) == null) {
				friendships.add(new int[] { found.from, found.to });
			}
			// a waiting request the other way is settled by this one
			for (Apply a : applies) {
				if (a.from == found.to && a.to == found.from && "1".equals(a.status)) {
					a.status = "2";
				}
			}
		}
		return StubServer.ok("已添加为好友");
	}

	// follows

	/** userid, fid: follows fid, or stops following when already following. */
	private Object guanzhu(Request r) {
		Store.Account me = r.needUser();
		Store.Account f = needFid(r);
		if (me == f) {
			return StubServer.fail("不能关注自己");
		}
		synchronized (Social.class) {
			for (int[] e : follows) {
				if (e[0] == id(me) && e[1] == id(f)) {
					follows.remove(e);
					return StubServer.ok("已取消关注");
				}
			}
			follows.add(new int[] { id(me), id(f) });
		}
		return StubServer.ok("关注成功");
	}

	// user search

	/** A user row of userlist, seen by the asking user. */
	static Map<String, Object> userRow(Store.Account a, Store.Account viewer) {
		int v = viewer == null ? -1 : id(viewer);
		return Json.obj("userid", a.userid, "username", a.username, "nickname", a.nickname, "tel", a.mobile,
				"fensisum", String.valueOf(followers(id(a)).size()), "avart", a.avatarUrl(),
				"guanzhu", follows(v, id(a)) ? "yes" : "no", "isren", "1".equals(a.isren) ? "yes" : "no",
				"jianjie", a.jianjie, "friend", isFriend(v, id(a)) ? "yes" : "no");
	}

	private static boolean inCsv(String csv, String value) {
		for (String s : csv == null ? new String[0] : csv.split(",")) {
			if (s.trim().equals(value)) {
				return true;
			}
		}
		return false;
	}

	/** True when the account's area is that area or lies in that province. */
	private static boolean inArea(String accountArea, String area) {
		if (area.equals(accountArea)) {
			return true;
		}
		String prov = Accounts.areaName(area);
		String own = Accounts.areaName(accountArea);
		return !prov.isEmpty() && !prov.contains(",") && own.startsWith(prov + ",");
	}

	/**
	 * userid, page, keyword (user name, nickname or phone) and the yellow page's filters diqu
	 * (area), product (brand), banben (version), sx (business type); empty means any. data.sums is
	 * the number of matches, data.list one page of them.
	 */
	private Object userList(Request r) {
		Store.Account viewer = Store.byId(r.param("userid"));
		String keyword = r.param("keyword", "").toLowerCase();
		String diqu = r.param("diqu", "");
		String product = r.param("product", "");
		String banben = r.param("banben", "");
		String sx = r.param("sx", "");
		List<Store.Account> found = new ArrayList<Store.Account>();
		for (Store.Account a : Store.accounts()) {
			if (!keyword.isEmpty() && !a.username.toLowerCase().contains(keyword)
					&& !a.nickname.toLowerCase().contains(keyword) && !a.mobile.contains(keyword)) {
				continue;
			}
			if ((!diqu.isEmpty() && !inArea(a.diqu, diqu)) || (!product.isEmpty() && !inCsv(a.product, product))
					|| (!banben.isEmpty() && !inCsv(a.banben, banben)) || (!sx.isEmpty() && !sx.equals(a.sx))) {
				continue;
			}
			found.add(a);
		}
		List<Object> rows = new ArrayList<Object>();
		for (Store.Account a : page(found, r.intParam("page", 1), PAGE_SIZE)) {
			rows.add(userRow(a, viewer));
		}
		return StubServer.ok("获取成功", Json.obj("sums", String.valueOf(found.size()), "list", rows));
	}

	/** Decodes one phone number the app encoded with DESCoderAnd, or null. */
	static String decodePhone(String encoded) {
		try {
			Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DESede")
					.generateSecret(new DESedeKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8))));
			byte[] raw = Base64.getMimeDecoder().decode(encoded.trim().replace(' ', '+'));
			return new String(c.doFinal(raw), StandardCharsets.UTF_8).trim();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * userid, page, m_mobile[] (DES-encoded numbers), m_truename[] (the contacts' names, same
	 * order): the registered users among the contacts.
	 */
	private Object fromContacts(Request r) {
		Store.Account me = r.needUser();
		List<String> mobiles = values(r, "m_mobile");
		List<String> names = values(r, "m_truename");
		List<Object> rows = new ArrayList<Object>();
		Set<String> seen = new LinkedHashSet<String>();
		for (int i = 0; i < mobiles.size(); i++) {
			String phone = decodePhone(mobiles.get(i));
			Store.Account a = phone == null ? null : Store.byMobile(phone);
			if (a == null || !seen.add(a.userid)) {
				continue;
			}
			rows.add(Json.obj("userid", a.userid, "m_mobile", a.mobile, "m_truename", i < names.size() ? names.get(i) : "",
					"nickname", display(a), "avatar", a.avatarUrl(),
					"friend", isFriend(id(me), id(a)) ? "true" : "false",
					"guanzhu", follows(id(me), id(a)) ? "true" : "false"));
		}
		return StubServer.ok("获取成功", page(rows, r.intParam("page", 1), CONTACTS_PAGE_SIZE));
	}

	// groups

	/**
	 * userid, name, descscription, tags[], types ("2" public, "3" private), address, brands,
	 * fids[] (members' phones or userids), img (file): makes the group with its owner as a member.
	 */
	private Object createGroup(Request r) {
		Store.Account me = r.needUser();
		String name = r.param("name", "");
		if (name.isEmpty()) {
			return StubServer.fail("群组名称不能为空");
		}
		Group g = new Group();
		g.id = Store.nextId("group", 1);
		g.groupid = Store.nextId("chatgroup", 1000000001);
		g.name = name;
		g.descscription = r.param("descscription", "");
		List<String> tags = new ArrayList<String>();
		for (String t : values(r, "tags")) {
			if (!t.trim().isEmpty()) {
				tags.add(t.trim());
			}
		}
		g.tags = String.join(",", tags);
		g.types = "2".equals(r.param("types", "")) ? "2" : "3";
		g.address = r.param("address", "");
		g.brands = r.param("brands", "");
		if (r.file("img") != null) {
			g.img = Store.saveUpload("group", r.file("img"));
		}
		g.owner = id(me);
		g.time = System.currentTimeMillis();
		g.members.add(id(me));
		for (String f : values(r, "fids")) {
			for (String one : f.split(",")) {
				Store.Account a = Store.byMobile(one);
				if (a == null) {
					a = Store.byId(one);
				}
				if (a != null && !g.members.contains(id(a))) {
					g.members.add(id(a));
				}
			}
		}
		List<String> accounts = new ArrayList<String>();
		synchronized (Social.class) {
			groups.put(g.id, g);
			for (int m : g.members) {
				accounts.add(account(m).mobile);
			}
		}
		Chat.members(g.groupid, accounts);
		return StubServer.ok("创建成功", Json.obj("id", g.id, "groupid", g.groupid));
	}

	/** userid (GET): the groups the user is a member of, newest first. msg "ok". */
	private Object myGroups(Request r) {
		Store.Account me = r.needUser();
		List<Group> mine = new ArrayList<Group>();
		synchronized (Social.class) {
			for (Group g : groups.values()) {
				if (g.members.contains(id(me))) {
					mine.add(g);
				}
			}
		}
		Collections.reverse(mine);
		List<Object> out = new ArrayList<Object>();
		for (Group g : mine) {
			Map<String, Object> users = new LinkedHashMap<String, Object>();
			for (int m : g.members) {
				Store.Account a = account(m);
				if (a != null) {
					users.put(a.userid, Json.obj("userid", a.userid, "username", a.username,
							"avatar", a.avatarUrl(), "tel", a.mobile));
				}
			}
			out.add(Json.obj("id", g.id, "groupid", g.groupid, "name", g.name, "descscription", g.descscription,
					"tags", g.tags, "types", g.types, "address", g.address, "public", "2".equals(g.types) ? "1" : "0",
					"now_count", String.valueOf(g.members.size()), "userid", String.valueOf(g.owner),
					"img", g.img.isEmpty() ? "" : StubServer.url(g.img), "userlist", users));
		}
		return Json.obj("code", "1", "msg", "ok", "data", out);
	}

	/** chatgroup_id (groupid), descscription, userid: only the group's owner may edit it. msg "ok". */
	private Object updateGroup(Request r) {
		Group g = group(r.param("chatgroup_id", ""));
		if (g == null) {
			return StubServer.fail("群组不存在");
		}
		Store.Account me = Store.byId(r.param("userid"));
		if (me == null || id(me) != g.owner) {
			return StubServer.fail("只有群主可以修改群组简介");
		}
		g.descscription = r.param("descscription", "");
		return Json.obj("code", "1", "msg", "ok");
	}

	// pushes and the news page

	/** userid (the receiver), toname, content: pushes a chat message's notice to that user. */
	private Object pushMsg(Request r) {
		Store.Account to = r.needUser();
		if (!r.has("content")) {
			return StubServer.fail("内容不能为空");
		}
		synchronized (Social.class) {
			pushes.add(new Push(id(to), r.param("toname", ""), r.param("content", "")));
		}
		return StubServer.ok("推送成功");
	}

	/** /portal.php?m=content&c=index&a=tuis_list_new: the news-and-quotes list page. */
	private Object portal(Request r) {
		if (!"tuis_list_new".equals(r.param("a", ""))) {
			return StubServer.Reply.notFound();
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
				.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
				.append("<title>新闻报价</title></head><body><ul class=\"tuis\">");
		for (Object o : Data.list(data.get("offers"))) {
			Map<String, Object> m = Data.map(o);
			sb.append("<li><h3>").append(html(Data.str(m, "title"))).append("</h3><p class=\"date\">")
					.append(html(Data.str(m, "date"))).append("</p><p>").append(html(Data.str(m, "body")))
					.append("</p></li>");
		}
		sb.append("</ul></body></html>");
		return new StubServer.Reply(200, "text/html; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
