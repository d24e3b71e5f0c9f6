// Stand-in server (stubs/server): stands in for the calls of the 我 tab — app.php op=user act=
// infog, editinfo, myguanzhu, guanzhumy, fankui; op=space (the business circle) act= listspace,
// addspace, addcomment, addzan, delspace, listcomment; op=vietion act=updatevie and the package it
// points to (/upload/apk/); the help pages (/api/help/get_help); the maker's device warranty page
// (/wcResults.do, answered from a small table of devices); and the membership payment page
// (/pay/alipayapi.php), a billing stand-in that always answers unpaid. Help pages, devices, the
// latest version and the seed circle entries come from data/me.json. The follow relation and
// friends are kept by Social, users' forum posts by Community.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Me implements StubServer.Area {

	/** Rows per page of the lists (follows, circle, messages). */
	private static final int PAGE = 10;

	/** One business circle entry. */
	private static final class Space {
		String id;
		String userid;
		String content;
		String addres;
		final List<String> photos = new ArrayList<String>();
		long time;
		/** userid -> time of the like, in the order given. */
		final Map<String, Long> zans = new LinkedHashMap<String, Long>();
		final List<Comment> comments = new ArrayList<Comment>();
	}

	/** One comment on an entry; lid is the id of the user replied to, or "0". */
	private static final class Comment {
		String id;
		String userid;
		String content;
		String lid;
		long time;
	}

	private static Map<String, Object> data;
	private static String latestVersion;
	private static final Map<String, Space> spaces = new LinkedHashMap<String, Space>();
	private static final List<Map<String, Object>> feedback = new ArrayList<Map<String, Object>>();

	@Override
	public void register(StubServer.Routes routes) {
		routes.app("user", "infog", this::infog);
		routes.app("user", "editinfo", this::editinfo);
		routes.app("user", "myguanzhu", this::myguanzhu);
		routes.app("user", "guanzhumy", this::guanzhumy);
		routes.app("user", "fankui", this::fankui);
		routes.app("space", "listspace", this::listspace);
		routes.app("space", "addspace", this::addspace);
		routes.app("space", "addcomment", this::addcomment);
		routes.app("space", "addzan", this::addzan);
		routes.app("space", "delspace", this::delspace);
		routes.app("space", "listcomment", this::listcomment);
		routes.app("vietion", "updatevie", this::updatevie);
		routes.prefix("/upload/apk/", this::apk);
		routes.path("/api/help/get_help", this::help);
		routes.path("/wcResults.do", this::warranty);
		routes.path("/pay/alipayapi.php", this::pay);
	}

	@Override
	public void reset() {
		data = Data.map(Data.load("me.json"));
		latestVersion = Data.str(Data.map(data.get("version")), "latest");
		spaces.clear();
		feedback.clear();
		long now = System.currentTimeMillis();
		for (Object o : Data.list(data.get("spaces"))) {
			Map<String, Object> m = Data.map(o);
			Store.Account a = Store.byName(Data.str(m, "user"));
			if (a == null) {
				continue;
			}
			Space s = new Space();
			s.id = Store.nextId("space", 1);
			s.userid = a.userid;
			s.content = Data.str(m, "content");
			s.addres = Data.str(m, "addres");
			s.time = now - ((Number) m.get("minutesAgo")).longValue() * 60000L;
			spaces.put(s.id, s);
		}
	}

	// hooks for tests

	/** Sets the version the update check offers (until the next reset). */
	public static synchronized void setLatestVersion(String version) {
		latestVersion = version;
	}

	/** The feedback texts received, oldest first. */
	public static synchronized List<String> feedback() {
		List<String> out = new ArrayList<String>();
		for (Map<String, Object> f : feedback) {
			out.add(String.valueOf(f.get("content")));
		}
		return out;
	}

	// for other areas

	/**
	 * Puts a new entry into the business circle (a forum post copied there by its author) and
	 * returns its id; photos are paths of uploaded files under /upload/.
	 */
	public static synchronized String addSpace(String userid, String content, List<String> photos) {
		Space s = new Space();
		s.id = Store.nextId("space", 1);
		s.userid = userid;
		s.content = content == null ? "" : content;
		s.addres = "";
		s.time = System.currentTimeMillis();
		s.photos.addAll(photos);
		spaces.put(s.id, s);
		return s.id;
	}

	// helpers

	private static String ymdHm(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}

	private static Store.Account needAccount(String userid, String what) {
		Store.Account a = Store.byId(userid);
		if (a == null) {
			throw new StubServer.Refused(what);
		}
		return a;
	}

	private static int id(String userid) {
		return Integer.parseInt(userid.trim());
	}

	/** One page (1-based) of a list. */
	private static <T> List<T> page(List<T> all, int page) {
		int from = Math.max(0, (page - 1) * PAGE);
		if (from >= all.size()) {
			return new ArrayList<T>();
		}
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + PAGE)));
	}

	private static String yesNo(boolean b) {
		return b ? "yes" : "no";
	}

	/** A user as the follow lists show one: seen by viewer. */
	private static Map<String, Object> userRow(Store.Account a, String viewer) {
		return Json.obj("userid", a.userid, "username", a.username, "nickname", a.nickname, "tel", a.mobile,
				"fensisum", String.valueOf(Social.followers(id(a.userid)).size()), "avart", a.avatarUrl(),
				"guanzhu", yesNo(Social.follows(id(viewer), id(a.userid))),
				"friend", yesNo(Social.isFriend(id(viewer), id(a.userid))),
				"isren", yesNo("1".equals(a.isren)), "jianjie", a.jianjie);
	}

	// app API: users

	/** userid (viewer), fid (the user shown). */
	private Object infog(Request r) {
		Store.Account me = r.needUser();
		Store.Account a = needAccount(r.param("fid", ""), "用户不存在");
		List<Object> brands = new ArrayList<Object>();
		String pinpai = Accounts.brandNames(a.product);
		for (String b : pinpai.split(",")) {
			if (!b.isEmpty()) {
				brands.add(b);
			}
		}
		List<Object> zhuti = new ArrayList<Object>();
		List<Map<String, Object>> posts = Community.postsOf(a.userid);
		for (Map<String, Object> p : posts) {
			if (zhuti.size() == 3) {
				break;
			}
			zhuti.add(Json.obj("id", Data.str(p, "id"), "title", Data.str(p, "title"), "content", Data.str(p, "content")));
		}
		Map<String, Object> info = Accounts.info(a);
		info.put("fensisum", String.valueOf(Social.followers(id(a.userid)).size()));
		info.put("guanzhunum", String.valueOf(Social.following(id(a.userid)).size()));
		info.put("guanzhu", yesNo(Social.follows(id(me.userid), id(a.userid))));
		info.put("friend", yesNo(Social.isFriend(id(me.userid), id(a.userid))));
		info.put("product", brands);
		info.put("pinpai", pinpai);
		info.put("zhuti_num", String.valueOf(posts.size()));
		info.put("zhuti", zhuti);
		return StubServer.ok("获取成功", info);
	}

	/**
	 * userid, img (file, or "" to keep the avatar), nickname, sex ("1"/"2"), jianjie, diqu, product,
	 * banben (each of the last three blank to keep the value held).
	 */
	private Object editinfo(Request r) {
		Store.Account a = r.needUser();
		String sex = r.param("sex", a.sex);
		if (!sex.equals("1") && !sex.equals("2")) {
			return StubServer.fail("性别不正确");
		}
		String diqu = r.param("diqu", a.diqu);
		if (!diqu.equals(a.diqu) && Accounts.areaName(diqu).isEmpty()) {
			return StubServer.fail("地区不存在");
		}
		a.nickname = r.param("nickname", a.nickname);
		a.sex = sex;
		if (r.param("jianjie") != null) {
			a.jianjie = r.param("jianjie").trim();
		}
		a.diqu = diqu;
		a.product = r.param("product", a.product);
		a.banben = r.param("banben", a.banben);
		if (r.file("img") != null) {
			a.avatar = Store.saveUpload("avatar", r.file("img"));
		}
		return StubServer.ok("修改成功", Accounts.info(a));
	}

	/** userid, fid, page: the users fid follows. */
	private Object myguanzhu(Request r) {
		Store.Account me = r.needUser();
		Store.Account of = needAccount(r.param("fid", me.userid), "用户不存在");
		return followList(Social.following(id(of.userid)), me, r.intParam("page", 1));
	}

	/** userid, fid, page: the users who follow fid. */
	private Object guanzhumy(Request r) {
		Store.Account me = r.needUser();
		Store.Account of = needAccount(r.param("fid", me.userid), "用户不存在");
		return followList(Social.followers(id(of.userid)), me, r.intParam("page", 1));
	}

	private static Object followList(List<Integer> ids, Store.Account viewer, int page) {
		List<Object> list = new ArrayList<Object>();
		for (Integer uid : page(ids, page)) {
			Store.Account a = Store.byId(String.valueOf(uid));
			if (a != null) {
				Map<String, Object> row = userRow(a, viewer.userid);
				row.put("addtime", "");
				list.add(row);
			}
		}
		return StubServer.ok("获取成功", Json.obj("sums", String.valueOf(ids.size()), "list", list));
	}

	/** userid, content. */
	private Object fankui(Request r) {
		Store.Account a = r.needUser();
		String content = r.param("content", "");
		if (content.isEmpty()) {
			return StubServer.fail("请输入您的意见");
		}
		feedback.add(Json.obj("userid", a.userid, "content", content, "time", System.currentTimeMillis() / 1000));
		return StubServer.ok("提交成功");
	}

	// app API: business circle

	/** The entry as the circle shows it to viewer. */
	private static Map<String, Object> spaceRow(Space s, String viewer) {
		Store.Account a = Store.byId(s.userid);
		List<Object> photos = new ArrayList<Object>();
		for (String p : s.photos) {
			photos.add(Json.obj("url", StubServer.url(p)));
		}
		List<Object> zanlist = new ArrayList<Object>();
		for (String uid : s.zans.keySet()) {
			Store.Account z = Store.byId(uid);
			if (z != null) {
				zanlist.add(Json.obj("userid", z.userid, "username", z.username));
			}
		}
		List<Object> commentlist = new ArrayList<Object>();
		for (Comment c : s.comments) {
			commentlist.add(commentRow(c));
		}
		return Json.obj("id", s.id, "userid", s.userid, "username", a == null ? "" : a.username,
				"nickname", a == null ? "" : a.nickname, "mobile", a == null ? "" : a.mobile,
				"avatar", a == null ? "" : a.avatarUrl(), "content", s.content,
				"contents", s.content.replaceAll("<[^>]*>", ""), "photo", photos.isEmpty() ? null : photos,
				"addres", s.addres, "addtime", ymdHm(s.time), "time", String.valueOf(s.time / 1000),
				"zancount", String.valueOf(zanlist.size()), "zanlist", zanlist,
				"commentcount", String.valueOf(commentlist.size()), "commentlist", commentlist,
				"iszan", yesNo(s.zans.containsKey(viewer)));
	}

	private static Map<String, Object> commentRow(Comment c) {
		Store.Account a = Store.byId(c.userid);
		Store.Account l = "0".equals(c.lid) ? null : Store.byId(c.lid);
		return Json.obj("id", c.id, "userid", c.userid, "username", a == null ? "" : a.username,
				"nickname", a == null ? "" : a.nickname, "mobile", a == null ? "" : a.mobile,
				"avatar", a == null ? "" : a.avatarUrl(), "content", c.content, "lid", c.lid,
				"lidusername", l == null ? "false" : l.username, "addtime", ymdHm(c.time));
	}

	private static Space needSpace(String id) {
		Space s = id == null ? null : spaces.get(id.trim());
		if (s == null) {
			throw new StubServer.Refused("该动态不存在");
		}
		return s;
	}

	/** userid, page: all entries, newest first. */
	private Object listspace(Request r) {
		Store.Account me = r.needUser();
		List<Space> all = new ArrayList<Space>(spaces.values());
		java.util.Collections.reverse(all);
		List<Object> list = new ArrayList<Object>();
		for (Space s : page(all, r.intParam("page", 1))) {
			list.add(spaceRow(s, me.userid));
		}
		return StubServer.ok("获取成功", Json.obj("sums", String.valueOf(all.size()), "list", list));
	}

	/** userid, content, addres, images0..imagesN (files): text or at least one picture. */
	private Object addspace(Request r) {
		Store.Account me = r.needUser();
		String content = r.param("content", "");
		List<Request.Upload> images = new ArrayList<Request.Upload>();
		for (Map.Entry<String, Request.Upload> e : r.files.entrySet()) {
			if (e.getKey().startsWith("images") && e.getValue().bytes.length > 0) {
				images.add(e.getValue());
			}
		}
		if (content.isEmpty() && images.isEmpty()) {
			return StubServer.fail("请输入内容或选择图片");
		}
		List<String> photos = new ArrayList<String>();
		for (Request.Upload u : images) {
			photos.add(Store.saveUpload("space", u));
		}
		Space s = spaces.get(addSpace(me.userid, content, photos));
		s.addres = r.param("addres", "");
		return StubServer.ok("发布成功", spaceRow(s, me.userid));
	}

	/** userid, pid (entry), content, oid (entry owner), lid (user replied to; absent for a comment). */
	private Object addcomment(Request r) {
		Store.Account me = r.needUser();
		Space s = needSpace(r.param("pid"));
		String content = r.param("content", "");
		if (content.isEmpty()) {
			return StubServer.fail("请输入评论内容");
		}
		String lid = r.param("lid", "0");
		if (!lid.equals("0")) {
			needAccount(lid, "回复的用户不存在");
		}
		Comment c = new Comment();
		c.id = Store.nextId("spacecomment", 1);
		c.userid = me.userid;
		c.content = content;
		c.lid = lid;
		c.time = System.currentTimeMillis();
		s.comments.add(c);
		return StubServer.ok("评论成功", commentRow(c));
	}

	/** userid, sid (entry), oid: likes the entry, or takes the like back. */
	private Object addzan(Request r) {
		Store.Account me = r.needUser();
		Space s = needSpace(r.param("sid"));
		boolean liked = s.zans.remove(me.userid) == null;
		if (liked) {
			s.zans.put(me.userid, System.currentTimeMillis());
		}
		return StubServer.ok(liked ? "已赞" : "取消赞成功",
				Json.obj("iszan", yesNo(liked), "zancount", String.valueOf(s.zans.size())));
	}

	/** userid, id: only the entry's owner may delete it. */
	private Object delspace(Request r) {
		Store.Account me = r.needUser();
		Space s = needSpace(r.param("id"));
		if (!s.userid.equals(me.userid)) {
			return StubServer.fail("只能删除自己发布的动态");
		}
		spaces.remove(s.id);
		return StubServer.ok("删除成功");
	}

	/**
	 * userid, page: the messages of the owner — others' likes and comments on my entries, and
	 * replies to me on any entry — newest first; data is "null" past the last one.
	 */
	private Object listcomment(Request r) {
		Store.Account me = r.needUser();
		List<Object[]> rows = new ArrayList<Object[]>(); // {time, row}
		for (Space s : spaces.values()) {
			boolean mine = s.userid.equals(me.userid);
			Map<String, Object> info = null;
			if (mine) {
				for (Map.Entry<String, Long> z : s.zans.entrySet()) {
					if (!z.getKey().equals(me.userid)) {
						info = info == null ? spaceRow(s, me.userid) : info;
						rows.add(new Object[] { z.getValue(), messageRow("z" + s.id + "_" + z.getKey(), s, info,
								z.getKey(), true, "", "0", z.getValue()) });
					}
				}
			}
			for (Comment c : s.comments) {
				if (!c.userid.equals(me.userid) && (mine || c.lid.equals(me.userid))) {
					info = info == null ? spaceRow(s, me.userid) : info;
					rows.add(new Object[] { c.time, messageRow(c.id, s, info, c.userid, false, c.content, c.lid, c.time) });
				}
			}
		}
		rows.sort((x, y) -> Long.compare((Long) y[0], (Long) x[0]));
		List<Object[]> shown = page(rows, r.intParam("page", 1));
		if (shown.isEmpty()) {
			return Json.obj("code", "1", "msg", "没有数据了", "data", "null");
		}
		List<Object> list = new ArrayList<Object>();
		for (Object[] x : shown) {
			list.add(x[1]);
		}
		return StubServer.ok("获取成功", Json.obj("sums", String.valueOf(rows.size()), "list", list));
	}

	private static Map<String, Object> messageRow(String id, Space s, Map<String, Object> info, String from, boolean zan,
			String content, String lid, long time) {
		Store.Account a = Store.byId(from);
		Store.Account l = "0".equals(lid) ? null : Store.byId(lid);
		return Json.obj("id", id, "pid", s.id, "oid", s.userid, "userid", from,
				"username", a == null ? "" : a.username, "mobile", a == null ? "" : a.mobile,
				"avatar", a == null ? "" : a.avatarUrl(), "iszan", yesNo(zan), "con", s.content,
				"content", content, "lid", lid, "lidusername", l == null ? "false" : l.username,
				"addtime", ymdHm(time), "time", String.valueOf(time / 1000), "spaceinfo", info);
	}

	// version check

	/** Compares dotted versions by their numbers; a blank or unreadable one counts as 0. */
	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? number(x[i]) : 0;
			int q = i < y.length ? number(y[i]) : 0;
			if (p != q) {
				return Integer.compare(p, q);
			}
		}
		return 0;
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.replaceAll("[^0-9]", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String apkPath() {
		return "/upload/apk/hd-" + latestVersion + ".apk";
	}

	/** vie: the version the app runs. status "-1" up to date, "1" a newer package at url. */
	private Object updatevie(Request r) {
		String vie = r.param("vie", "");
		if (compareVersions(vie, latestVersion) >= 0) {
			return StubServer.ok("已是最新版本", Json.obj("status", "-1", "version", latestVersion));
		}
		return StubServer.ok("有新版本", Json.obj("status", "1", "version", latestVersion, "url", StubServer.url(apkPath()),
				"note", Data.str(Data.map(data.get("version")), "note")));
	}

	/** The package of the latest version (a small stand-in file, not an installable package). */
	private Object apk(Request r) {
		if (!r.path.equals(apkPath())) {
			return StubServer.Reply.notFound();
		}
		return new StubServer.Reply(200, "application/vnd.android.package-archive",
				("stand-in package of version " + latestVersion + "\n").getBytes(StandardCharsets.UTF_8));
	}

	// web pages

	private static StubServer.Reply html(String title, String body) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" "
				+ "content=\"width=device-width\"><title>" + escape(title) + "</title></head><body>" + body
				+ "</body></html>";
		return new StubServer.Reply(200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** help_id (token, v, p ignored): the help article. */
	private Object help(Request r) {
		String id = r.param("help_id", "");
		for (Object o : Data.list(data.get("help"))) {
			Map<String, Object> h = Data.map(o);
			if (id.equals(Data.str(h, "id"))) {
				return html(Data.str(h, "title"), "<h3>" + escape(Data.str(h, "title")) + "</h3><p>"
						+ escape(Data.str(h, "body")) + "</p>");
			}
		}
		return html("帮助", "<p>帮助内容不存在</p>");
	}

	/**
	 * sn (serial or IMEI), num: the warranty page of a device in the table, with the script calls
	 * CheckPhoneActivity cuts apart (phone support and repairs active while their end date is ahead);
	 * an unknown number gets the page's error text, without them.
	 */
	private Object warranty(Request r) {
		String sn = r.param("sn", "");
		for (Object o : Data.list(data.get("devices"))) {
			Map<String, Object> d = Data.map(o);
			if (!sn.isEmpty() && (sn.equalsIgnoreCase(Data.str(d, "sn")) || sn.equals(Data.str(d, "imei")))) {
				boolean phone = inFuture(Data.str(d, "phoneUntil"));
				boolean hw = inFuture(Data.str(d, "repairUntil"));
				String expires = Data.str(d, "repairUntil");
				String js = "warrantyPage.warrantycheck.displayProductInfo('" + Data.str(d, "name") + "', '"
						+ Data.str(d, "model") + "', '" + Data.str(d, "sn") + "', '" + Data.str(d, "imei") + "', 'NO');\n"
						+ "warrantyPage.warrantycheck.displayPHSupportInfo(" + phone + ", '" + (phone ? "Active" : "Expired")
						+ "', 'Telephone Technical Support: " + (phone ? "Active" : "Expired") + "');\n"
						+ "warrantyPage.warrantycheck.displayHWSupportInfo(" + hw + ", '" + (hw ? "Active" : "Expired")
						+ "', 'Repairs and Service Coverage: " + (hw ? "Active" : "Expired")
						+ "<br/>Estimated Expiration Date: " + expires + "<br/>');\n"
						+ "warrantyPage.warrantycheck.displayEligibilityInfo(false);\n";
				return html("Check Your Service and Support Coverage", "<script type=\"text/javascript\">\n" + js + "</script>");
			}
		}
		return html("Check Your Service and Support Coverage", "<script type=\"text/javascript\">\n"
				+ "warrantyPage.warrantycheck.showErrors('We\\'re sorry, but this serial number is not valid. "
				+ "Please check your information and try again.');\n</script>");
	}

	/** True when an English date such as "March 5, 2037" is after today. */
	private static boolean inFuture(String date) {
		try {
			return new SimpleDateFormat("MMMM d, yyyy", java.util.Locale.US).parse(date).after(new Date());
		} catch (java.text.ParseException e) {
			return false;
		}
	}

	/** trade_no, subject, total_fee: the billing stand-in; no payment is ever made. */
	private Object pay(Request r) {
		return html("支付未完成", "<h3>支付未完成</h3><p>订单号：" + escape(r.param("trade_no", "")) + "</p><p>商品："
				+ escape(r.param("subject", "")) + "</p><p>金额：" + escape(r.param("total_fee", "")) + " 元</p>"
				+ "<p>本次付款没有完成，会员费未支付。</p>");
	}
}
