// Stand-in server (stubs/server): stands in for the community (社区) and news calls of the app API,
// app.php op=list act= y_formlist, has_comment_dongtai, comment_dongtai, y_zhuti_list, y_formadd,
// deltie, y_tcommentlist, addcomment, collection, mycollection, y_zhuti_search, y_zhuti_report,
// list_largebill, add_largebill, del_largebill, mytiezi, y_myreplay, y_myreceive, y_tiezi_num, news,
// chushou, qiugou; the mall API's /api/account/bbs/zhiding (pinned posts); and the web pages the
// community hands out (/community/: ads, news and quote pages, their images). Boards, ads, news,
// quotes and the seed posts come from data/community.json.
package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Community implements StubServer.Area {

	/** Rows per page of every paged list (the app asks for the next page after 10 rows). */
	static final int PAGE_SIZE = 10;

	/** One post (帖子) of a board. */
	static final class Post {
		String id;
		String typeid;
		/** "11" sell (出售), "12" buy (求购). */
		String catid;
		String userid;
		String title;
		String content;
		/** Paths of its pictures under /upload/. */
		final List<String> photos = new ArrayList<String>();
		long inputtime;
		long updatetime;
		boolean zhiding;
		boolean tuijian;
		boolean jinghua;
		/** "1" when the author asked to copy it to the business circle. */
		String iss = "0";
		/** The post's comments and replies, oldest first. */
		final List<Comment> comments = new ArrayList<Comment>();
	}

	/** A comment on a post, or a reply to one of its comments (parentId not "0"). */
	static final class Comment {
		int id;
		String postId;
		String userid;
		String content;
		String parentId = "0";
		long time;
	}

	/** A big deal (大单). */
	static final class BigDeal {
		int id;
		String userid;
		String product, hasLock, model, edition, colorMem, quality, price, num, fenlei;
		long inputtime;
	}

	/** A report (举报) of a post. */
	public static final class Report {
		public final String userid;
		public final String postId;
		public final String type;
		public final String reason;
		public final long time;

		Report(String userid, String postId, String type, String reason) {
			this.userid = userid;
			this.postId = postId;
			this.type = type;
			this.reason = reason;
			this.time = now();
		}
	}

	private static Map<String, Object> data;
	private static final Map<String, Post> posts = new LinkedHashMap<String, Post>();
	private static final Map<String, BigDeal> deals = new LinkedHashMap<String, BigDeal>();
	/** userid -> ids of the posts it favoured, oldest first. */
	private static final Map<String, List<String>> favourites = new HashMap<String, List<String>>();
	/** userid -> id of the newest reply to them that they have seen (comment_dongtai). */
	private static final Map<String, Integer> seen = new HashMap<String, Integer>();
	private static final List<Report> reports = new ArrayList<Report>();
	private static int commentIds;

	@Override
	public void register(StubServer.Routes routes) {
		routes.app("list", "y_formlist", this::formList);
		routes.app("list", "has_comment_dongtai", this::hasCommentDongtai);
		routes.app("list", "comment_dongtai", this::commentDongtai);
		routes.app("list", "y_zhuti_list", this::zhutiList);
		routes.app("list", "y_formadd", this::formAdd);
		routes.app("list", "deltie", this::delTie);
		routes.app("list", "y_tcommentlist", this::commentList);
		routes.app("list", "addcomment", this::addComment);
		routes.app("list", "collection", this::collection);
		routes.app("list", "mycollection", this::myCollection);
		routes.app("list", "y_zhuti_search", this::search);
		routes.app("list", "y_zhuti_report", this::report);
		routes.app("list", "list_largebill", this::listLargeBill);
		routes.app("list", "add_largebill", this::addLargeBill);
		routes.app("list", "del_largebill", this::delLargeBill);
		routes.app("list", "mytiezi", this::myTiezi);
		routes.app("list", "y_myreplay", this::myReplay);
		routes.app("list", "y_myreceive", this::myReceive);
		routes.app("list", "y_tiezi_num", this::tieziNum);
		routes.app("list", "news", this::news);
		routes.app("list", "chushou", r -> byCatid(r, "11"));
		routes.app("list", "qiugou", r -> byCatid(r, "12"));
		routes.path("/api/account/bbs/zhiding", this::zhiding);
		routes.prefix("/community/", this::web);
	}

	@Override
	public void reset() {
		data = Data.map(Data.load("community.json"));
		posts.clear();
		deals.clear();
		favourites.clear();
		seen.clear();
		reports.clear();
		commentIds = 0;
		for (Object o : Data.list(data.get("posts"))) {
			Map<String, Object> m = Data.map(o);
			Store.Account a = Store.byName(Data.str(m, "author"));
			if (a == null) {
				continue;
			}
			Post p = new Post();
			p.id = Store.nextId("community-post", 1001);
			p.userid = a.userid;
			p.typeid = Data.str(m, "typeid");
			p.catid = Data.str(m, "catid");
			p.title = Data.str(m, "title");
			p.content = Data.str(m, "content");
			p.inputtime = now() - 60 * Long.parseLong(Data.str(m, "minutes_ago"));
			p.updatetime = p.inputtime;
			p.zhiding = Boolean.TRUE.equals(m.get("zhiding"));
			p.tuijian = Boolean.TRUE.equals(m.get("tuijian"));
			p.jinghua = Boolean.TRUE.equals(m.get("jinghua"));
			for (Object photo : Data.list(m.get("photos"))) {
				p.photos.add(String.valueOf(photo));
			}
			posts.put(p.id, p);
		}
	}

	// hooks for tests

	/** The reports received so far, oldest first. */
	public static synchronized List<Report> reports() {
		return new ArrayList<Report>(reports);
	}

	// for other areas

	/** That user's posts, newest first, each with id, title and content (a user's profile shows them). */
	public static synchronized List<Map<String, Object>> postsOf(String userid) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Post p : newestPosts()) {
			if (p.userid.equals(userid)) {
				l.add(Json.obj("id", p.id, "title", p.title, "content", p.content));
			}
		}
		return l;
	}

	// helpers

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String date(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000));
	}

	private static Map<String, Object> board(String typeid) {
		for (Object o : Data.list(data.get("boards"))) {
			if (Data.str(Data.map(o), "typeid").equals(typeid)) {
				return Data.map(o);
			}
		}
		return null;
	}

	private static boolean isTucao(Post p) {
		Map<String, Object> b = board(p.typeid);
		return b != null && "tucao".equals(Data.str(b, "module"));
	}

	/** The rows of one page (1-based) of a list. */
	static <T> List<T> page(List<T> all, Request r) {
		int page = Math.max(1, r.intParam("page", 1));
		int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
	}

	/** The posts, newest first. */
	private static List<Post> newestPosts() {
		List<Post> l = new ArrayList<Post>(posts.values());
		Collections.reverse(l);
		return l;
	}

	private static Post needPost(String id) {
		Post p = id == null ? null : posts.get(id.trim());
		if (p == null) {
			throw new StubServer.Refused("帖子不存在");
		}
		return p;
	}

	private static String photoJson(Post p) {
		List<Object> l = new ArrayList<Object>();
		for (String path : p.photos) {
			l.add(Json.obj("url", StubServer.url(path)));
		}
		return Json.write(l);
	}

	private static String description(String content) {
		return content.length() > 60 ? content.substring(0, 60) : content;
	}

	private static boolean isFavourite(String userid, String postId) {
		List<String> l = favourites.get(userid);
		return l != null && l.contains(postId);
	}

	private static String name(Store.Account a) {
		return a == null ? "" : a.username;
	}

	/** A post as the list calls show it, its favourite mark for the viewer. */
	private static Map<String, Object> row(Post p, String viewer) {
		Store.Account a = Store.byId(p.userid);
		String thumb = p.photos.isEmpty() ? "" : StubServer.url(p.photos.get(0));
		Map<String, Object> m = Json.obj("id", p.id, "userid", p.userid, "typeid", p.typeid, "catid", p.catid,
				"title", p.title, "content", p.content, "contents", p.content, "description", description(p.content),
				"thumb", thumb, "photo", photoJson(p), "comment", String.valueOf(p.comments.size()),
				"date", date(p.inputtime), "inputtime", String.valueOf(p.inputtime),
				"updatetime", date(p.updatetime));
		m.put("username", name(a));
		m.put("nickname", a == null ? "" : a.nickname);
		m.put("mobile", a == null ? "" : a.mobile);
		m.put("avatar", a == null ? "" : a.avatarUrl());
		m.put("iscolle", viewer != null && isFavourite(viewer, p.id) ? "yes" : "no");
		m.put("iszan", "no");
		m.put("zancount", "0");
		m.put("zanlist", "[]");
		return m;
	}

	/** {"code":"1","data":{"sums":total,"list":[rows of the page]}} */
	private static Map<String, Object> postPage(List<Post> all, Request r, String viewer) {
		List<Object> rows = new ArrayList<Object>();
		for (Post p : page(all, r)) {
			rows.add(row(p, viewer));
		}
		return StubServer.ok("成功", Json.obj("sums", String.valueOf(all.size()), "list", rows));
	}

	private static Comment comment(Post p, String id) {
		for (Comment c : p.comments) {
			if (String.valueOf(c.id).equals(id)) {
				return c;
			}
		}
		return null;
	}

	/** All comments, newest first. */
	private static List<Comment> allComments() {
		List<Comment> l = new ArrayList<Comment>();
		for (Post p : posts.values()) {
			l.addAll(p.comments);
		}
		l.sort((x, y) -> y.id - x.id);
		return l;
	}

	/** The replies to that user: others' comments on their posts and others' replies to their comments. */
	private static List<Comment> received(String userid) {
		List<Comment> l = new ArrayList<Comment>();
		for (Comment c : allComments()) {
			if (c.userid.equals(userid)) {
				continue;
			}
			Post p = posts.get(c.postId);
			Comment parent = "0".equals(c.parentId) ? null : comment(p, c.parentId);
			if (p.userid.equals(userid) || (parent != null && parent.userid.equals(userid))) {
				l.add(c);
			}
		}
		return l;
	}

	/** The comments that user wrote, newest first. */
	private static List<Comment> written(String userid) {
		List<Comment> l = new ArrayList<Comment>();
		for (Comment c : allComments()) {
			if (c.userid.equals(userid)) {
				l.add(c);
			}
		}
		return l;
	}

	// the community home

	/** userid: boards (typelist), ads (ads_data), the news and quote links; msg "成功". */
	private Object formList(Request r) {
		List<Object> types = new ArrayList<Object>();
		for (Object o : Data.list(data.get("boards"))) {
			Map<String, Object> b = Data.map(o);
			types.add(Json.obj("typeid", Data.str(b, "typeid"), "module", Data.str(b, "module"),
					"name", Data.str(b, "name"), "description", Data.str(b, "description"),
					"picpath_2", StubServer.url(Data.str(b, "icon"))));
		}
		List<Object> ads = new ArrayList<Object>();
		int n = 0;
		for (Object o : Data.list(data.get("ads"))) {
			Map<String, Object> ad = Data.map(o);
			n++;
			ads.add(Json.obj("linkurl", StubServer.url("/community/ad/" + n + ".html"),
					"imageurl", StubServer.url(Data.str(ad, "image")), "alt", Data.str(ad, "alt")));
		}
		return StubServer.ok("成功", Json.obj("baojia_link", StubServer.url("/community/baojia.html"),
				"news_link", StubServer.url("/community/news.html"), "typelist", types, "ads_data", ads));
	}

	/** token: the pinned posts with their authors (user_info_list) and texts (content_list_info). */
	private Object zhiding(Request r) {
		List<Object> info = new ArrayList<Object>();
		Map<String, Object> users = new LinkedHashMap<String, Object>();
		Map<String, Object> contents = new LinkedHashMap<String, Object>();
		for (Post p : newestPosts()) {
			if (!p.zhiding) {
				continue;
			}
			Store.Account a = Store.byId(p.userid);
			info.add(Json.obj("id", p.id, "userid", p.userid, "username", name(a), "title", p.title,
					"catid", p.catid, "inputtime", String.valueOf(p.inputtime),
					"description", description(p.content),
					"thumb", p.photos.isEmpty() ? "" : StubServer.url(p.photos.get(0))));
			users.put(p.userid, Json.obj("avatar", a == null ? "" : a.avatarUrl(), "nickname",
					a == null ? "" : a.nickname, "mobile", a == null ? "" : a.mobile));
			contents.put(p.id, Json.obj("content", p.content, "photo", photoJson(p)));
		}
		return StubServer.ok("成功", Json.obj("zhuti_info", info, "user_info_list", users,
				"content_list_info", contents));
	}

	/** userid: the number of replies to them not seen yet, as a plain number. */
	private Object hasCommentDongtai(Request r) {
		String userid = r.param("userid", "");
		Integer last = seen.get(userid);
		int unread = 0;
		for (Comment c : received(userid)) {
			if (last == null || c.id > last) {
				unread++;
			}
		}
		return StubServer.Reply.text(String.valueOf(unread));
	}

	/** userid, page: the replies to them, newest first; "data": null past the end. Page 1 marks them seen. */
	private Object commentDongtai(Request r) {
		Store.Account me = r.needUser();
		List<Comment> all = received(me.userid);
		if (r.intParam("page", 1) <= 1 && !all.isEmpty()) {
			seen.put(me.userid, all.get(0).id);
		}
		List<Object> rows = new ArrayList<Object>();
		for (Comment c : page(all, r)) {
			Post p = posts.get(c.postId);
			Store.Account f = Store.byId(c.userid);
			rows.add(Json.obj("id", String.valueOf(c.id), "zhuti_id", c.postId, "content", c.content,
					"ctime", date(c.time), "fid", c.userid,
					"fuser", Json.obj("userid", c.userid, "username", name(f), "nickname", f == null ? "" : f.nickname,
							"avatar", f == null ? "" : f.avatarUrl(), "mobile", f == null ? "" : f.mobile),
					"tiezi", Json.obj("id", p.id, "userid", p.userid, "title", p.title, "content", p.content,
							"photo", photoJson(p))));
		}
		if (rows.isEmpty()) {
			return Json.obj("code", "1", "msg", "没有数据了", "data", null);
		}
		return StubServer.ok("成功", Json.obj("sums", String.valueOf(all.size()), "list", rows));
	}

	// posts

	/** typeid, userid, page, and one of catid, is_tuijian, is_jinghua (query): the board's posts. */
	private Object zhutiList(Request r) {
		String typeid = r.param("typeid", "");
		String catid = r.param("catid", "");
		boolean tuijian = "1".equals(r.param("is_tuijian", ""));
		boolean jinghua = "1".equals(r.param("is_jinghua", ""));
		List<Post> l = new ArrayList<Post>();
		for (Post p : newestPosts()) {
			if ((typeid.isEmpty() || typeid.equals("-1") || typeid.equals(p.typeid))
					&& (catid.isEmpty() || catid.equals(p.catid)) && (!tuijian || p.tuijian) && (!jinghua || p.jinghua)) {
				l.add(p);
			}
		}
		return postPage(l, r, r.param("userid", null));
	}

	/** uid, typeid, catid, title, content, iss, files images0..images8: a new post. */
	private Object formAdd(Request r) {
		Store.Account a = Store.byId(r.param("uid"));
		if (a == null) {
			throw new StubServer.Refused("用户不存在");
		}
		if (!r.has("title")) {
			throw new StubServer.Refused("请输入标题");
		}
		if (!r.has("content")) {
			throw new StubServer.Refused("请输入内容");
		}
		if (board(r.param("typeid", "")) == null) {
			throw new StubServer.Refused("版块不存在");
		}
		Post p = new Post();
		p.id = Store.nextId("community-post", 1001);
		p.userid = a.userid;
		p.typeid = r.param("typeid", "");
		p.catid = r.param("catid", "11");
		p.title = r.param("title", "");
		p.content = r.param("content", "");
		p.iss = r.param("iss", "0");
		p.inputtime = now();
		p.updatetime = p.inputtime;
		List<String> names = new ArrayList<String>();
		for (String f : r.files.keySet()) {
			if (f.matches("images[0-9]+")) {
				names.add(f);
			}
		}
		names.sort((x, y) -> Integer.parseInt(x.substring(6)) - Integer.parseInt(y.substring(6)));
		for (String f : names) {
			if (r.file(f) != null) {
				p.photos.add(Store.saveUpload("community", r.file(f)));
			}
		}
		posts.put(p.id, p);
		return StubServer.ok("发布成功", Json.obj("id", p.id));
	}

	/** id, userid: deletes the post with its comments; only its author may. */
	private Object delTie(Request r) {
		Store.Account a = r.needUser();
		Post p = needPost(r.param("id"));
		if (!a.userid.equals(p.userid)) {
			throw new StubServer.Refused("只能删除自己的帖子");
		}
		posts.remove(p.id);
		for (List<String> l : favourites.values()) {
			l.remove(p.id);
		}
		return StubServer.ok("删除成功");
	}

	/** userid, page: that user's posts, their favourite marks for that user. */
	private Object myTiezi(Request r) {
		String userid = r.param("userid", "");
		List<Post> l = new ArrayList<Post>();
		for (Post p : newestPosts()) {
			if (p.userid.equals(userid)) {
				l.add(p);
			}
		}
		return postPage(l, r, userid);
	}

	/** userid, title (the keyword), page: posts whose title or text holds the keyword. */
	private Object search(Request r) {
		String key = r.param("title", "").toLowerCase();
		List<Post> l = new ArrayList<Post>();
		for (Post p : newestPosts()) {
			if (p.title.toLowerCase().contains(key) || p.content.toLowerCase().contains(key)) {
				l.add(p);
			}
		}
		return postPage(l, r, r.param("userid", null));
	}

	/** userid, page: the sell (11) or buy (12) posts of the trading boards. */
	private Object byCatid(Request r, String catid) {
		List<Post> l = new ArrayList<Post>();
		for (Post p : newestPosts()) {
			if (catid.equals(p.catid) && !isTucao(p)) {
				l.add(p);
			}
		}
		return postPage(l, r, r.param("userid", null));
	}

	// comments

	/** pid (the post), page: its comments, newest first, with the total (sums). */
	private Object commentList(Request r) {
		Post p = posts.get(r.param("pid", ""));
		List<Comment> all = new ArrayList<Comment>();
		if (p != null) {
			all.addAll(p.comments);
			Collections.reverse(all);
		}
		List<Object> rows = new ArrayList<Object>();
		for (Comment c : page(all, r)) {
			Store.Account u = Store.byId(c.userid);
			Comment parent = "0".equals(c.parentId) ? null : comment(p, c.parentId);
			Store.Account re = parent == null ? null : Store.byId(parent.userid);
			Map<String, Object> m = Json.obj("id", String.valueOf(c.id), "pid", c.postId, "parent_id", c.parentId,
					"userid", c.userid, "content", c.content, "addtime", String.valueOf(c.time),
					"user_nickname", u == null ? "" : u.nickname, "user_avatar", u == null ? "" : u.avatarUrl(),
					"mobile", u == null ? "" : u.mobile);
			m.put("re_userid", parent == null ? null : parent.userid);
			m.put("re_nickname", re == null ? null : re.nickname);
			m.put("re_avatar", re == null ? null : re.avatarUrl());
			rows.add(m);
		}
		return StubServer.ok("成功", Json.obj("sums", String.valueOf(all.size()), "list", rows));
	}

	/** pid (the post), userid, content, parent_id ("0", or the comment replied to). */
	private Object addComment(Request r) {
		Store.Account a = r.needUser();
		Post p = needPost(r.param("pid"));
		if (!r.has("content")) {
			throw new StubServer.Refused("请输入评论内容");
		}
		String parentId = r.param("parent_id", "0");
		if (!"0".equals(parentId) && comment(p, parentId) == null) {
			throw new StubServer.Refused("回复的评论不存在");
		}
		Comment c = new Comment();
		c.id = ++commentIds;
		c.postId = p.id;
		c.userid = a.userid;
		c.content = r.param("content", "");
		c.parentId = parentId;
		c.time = now();
		p.comments.add(c);
		p.updatetime = c.time;
		return StubServer.ok("评论成功", Json.obj("id", String.valueOf(c.id)));
	}

	/** userid, page: the comments they wrote; data.list is [[rows]]. */
	private Object myReplay(Request r) {
		Store.Account me = r.needUser();
		List<Comment> all = written(me.userid);
		List<Object> rows = new ArrayList<Object>();
		for (Comment c : page(all, r)) {
			Post p = posts.get(c.postId);
			rows.add(Json.obj("id", String.valueOf(c.id), "content", c.content, "pid", c.postId, "time", date(c.time),
					"zhuti", Json.obj("id", p.id, "userid", p.userid, "title", p.title,
							"username", name(Store.byId(p.userid)))));
		}
		return StubServer.ok("成功", Json.obj("sums", String.valueOf(all.size()), "list", Json.arr(rows)));
	}

	/** userid, page: the replies to them; data.list is [[rows]]. */
	private Object myReceive(Request r) {
		Store.Account me = r.needUser();
		List<Comment> all = received(me.userid);
		List<Object> rows = new ArrayList<Object>();
		for (Comment c : page(all, r)) {
			Post p = posts.get(c.postId);
			rows.add(Json.obj("id", String.valueOf(c.id), "content", c.content, "zhuti_id", c.postId,
					"fid", c.userid, "f_username", name(Store.byId(c.userid)), "time", date(c.time),
					"zhuti", Json.obj("id", p.id, "userid", p.userid, "title", p.title,
							"updatetime", date(p.updatetime))));
		}
		return StubServer.ok("成功", Json.obj("sums", String.valueOf(all.size()), "list", Json.arr(rows)));
	}

	/** userid: the numbers of their posts, their replies and the replies to them. */
	private Object tieziNum(Request r) {
		Store.Account me = r.needUser();
		int mine = 0;
		for (Post p : posts.values()) {
			if (p.userid.equals(me.userid)) {
				mine++;
			}
		}
		return StubServer.ok("成功", Json.obj("mytiezi_num", String.valueOf(mine),
				"myreplay_num", String.valueOf(written(me.userid).size()),
				"myreceive_num", String.valueOf(received(me.userid).size())));
	}

	// favourites and reports

	/** userid, tid: favours the post, or takes it back when it is favoured already. */
	private Object collection(Request r) {
		Store.Account a = r.needUser();
		Post p = needPost(r.param("tid"));
		List<String> l = favourites.get(a.userid);
		if (l == null) {
			l = new ArrayList<String>();
			favourites.put(a.userid, l);
		}
		if (l.remove(p.id)) {
			return StubServer.ok("取消收藏成功", Json.obj("iscolle", "no"));
		}
		l.add(p.id);
		return StubServer.ok("收藏成功", Json.obj("iscolle", "yes"));
	}

	/** userid, page: the posts they favoured, the latest first. */
	private Object myCollection(Request r) {
		Store.Account a = r.needUser();
		List<Post> l = new ArrayList<Post>();
		List<String> ids = favourites.get(a.userid);
		if (ids != null) {
			for (int i = ids.size() - 1; i >= 0; i--) {
				if (posts.containsKey(ids.get(i))) {
					l.add(posts.get(ids.get(i)));
				}
			}
		}
		return postPage(l, r, a.userid);
	}

	/** userid, report_ztid, report_type (1-4 fixed reasons, 5 typed), report_reason. */
	private Object report(Request r) {
		Store.Account a = r.needUser();
		Post p = needPost(r.param("report_ztid"));
		String type = r.param("report_type", "");
		if (!type.matches("[1-5]")) {
			throw new StubServer.Refused("请选择举报类型");
		}
		if (type.equals("5") && !r.has("report_reason")) {
			throw new StubServer.Refused("请输入举报内容");
		}
		reports.add(new Report(a.userid, p.id, type, r.param("report_reason", "")));
		return StubServer.ok("举报成功");
	}

	// big deals

	/** userid, page, fenlei (11/12), keywords (query): the big deals, newest first; data is the page's array. */
	private Object listLargeBill(Request r) {
		String fenlei = r.param("fenlei", "");
		String key = r.param("keywords", "").toLowerCase();
		List<BigDeal> all = new ArrayList<BigDeal>();
		for (BigDeal d : deals.values()) {
			String text = (d.product + " " + d.model + " " + d.colorMem + " " + d.edition + " " + d.quality).toLowerCase();
			if ((fenlei.isEmpty() || fenlei.equals(d.fenlei)) && text.contains(key)) {
				all.add(0, d);
			}
		}
		List<Object> rows = new ArrayList<Object>();
		for (BigDeal d : page(all, r)) {
			Store.Account a = Store.byId(d.userid);
			rows.add(Json.obj("id", String.valueOf(d.id), "userid", d.userid, "username", name(a),
					"nickname", a == null ? "" : a.nickname, "mobile", a == null ? "" : a.mobile,
					"avatar", a == null ? "" : a.avatarUrl(), "product", d.product, "has_lock", d.hasLock,
					"model", d.model, "edition", d.edition, "color_mem", d.colorMem, "quality", d.quality,
					"price", d.price, "num", d.num, "fenlei", d.fenlei, "inputtime", date(d.inputtime)));
		}
		return StubServer.ok("成功", rows);
	}

	/** userid, product, has_lock, model, edition, color_mem, quality, price, num, fenlei: stored as sent. */
	private Object addLargeBill(Request r) {
		Store.Account a = r.needUser();
		BigDeal d = new BigDeal();
		d.id = Integer.parseInt(Store.nextId("community-largebill", 1));
		d.userid = a.userid;
		d.product = r.param("product", "");
		d.hasLock = r.param("has_lock", "");
		d.model = r.param("model", "");
		d.edition = r.param("edition", "");
		d.colorMem = r.param("color_mem", "");
		d.quality = r.param("quality", "");
		d.price = r.param("price", "");
		d.num = r.param("num", "");
		d.fenlei = r.param("fenlei", "11");
		d.inputtime = now();
		deals.put(String.valueOf(d.id), d);
		return StubServer.ok("发布成功", Json.obj("id", String.valueOf(d.id)));
	}

	/** userid, id: deletes the big deal; only its author may. */
	private Object delLargeBill(Request r) {
		Store.Account a = r.needUser();
		BigDeal d = deals.get(r.param("id", ""));
		if (d == null) {
			throw new StubServer.Refused("信息不存在");
		}
		if (!d.userid.equals(a.userid)) {
			throw new StubServer.Refused("只能删除自己发布的信息");
		}
		deals.remove(String.valueOf(d.id));
		return StubServer.ok("删除成功");
	}

	// news and web pages

	/** The news of the data file, newest first. */
	private Object news(Request r) {
		List<Object> rows = new ArrayList<Object>();
		int n = 0;
		for (Object o : Data.list(data.get("news"))) {
			Map<String, Object> m = Data.map(o);
			n++;
			rows.add(Json.obj("id", String.valueOf(n), "title", Data.str(m, "title"),
					"thumb", StubServer.url(Data.str(m, "thumb")), "content", Data.str(m, "content"),
					"description", Data.str(m, "description"),
					"date", date(now() - 3600 * Long.parseLong(Data.str(m, "hours_ago")))));
		}
		return StubServer.ok("成功", Json.obj("sums", String.valueOf(rows.size()), "list", rows));
	}

	/** /community/ad/N.html, /community/news.html, /community/baojia.html, and the images in data/community/. */
	private Object web(Request r) throws Exception {
		String path = r.path.substring("/community/".length());
		if (path.equals("news.html")) {
			StringBuilder sb = new StringBuilder();
			for (Object o : Data.list(data.get("news"))) {
				sb.append(Data.str(Data.map(o), "content"));
			}
			return page(Data.str(Data.map(data.get("news_page")), "title"), sb.toString());
		}
		if (path.equals("baojia.html")) {
			Map<String, Object> q = Data.map(data.get("quotes"));
			StringBuilder sb = new StringBuilder("<table border=\"1\"><tr><th>机型</th><th>价格(元)</th></tr>");
			for (Object o : Data.list(q.get("rows"))) {
				Map<String, Object> row = Data.map(o);
				sb.append("<tr><td>").append(escape(Data.str(row, "model"))).append("</td><td>")
						.append(escape(Data.str(row, "price"))).append("</td></tr>");
			}
			return page(Data.str(q, "title"), sb.append("</table>").toString());
		}
		if (path.matches("ad/[0-9]+\\.html")) {
			int n = Integer.parseInt(path.substring(3, path.length() - 5));
			List<Object> ads = Data.list(data.get("ads"));
			if (n >= 1 && n <= ads.size()) {
				Map<String, Object> ad = Data.map(ads.get(n - 1));
				return page(Data.str(ad, "alt"), Data.str(ad, "body"));
			}
		}
		if (path.matches("[a-z0-9_]+\\.png")) {
			File f = Data.file("community/" + path);
			if (f.isFile()) {
				return new StubServer.Reply(200, "image/png", Files.readAllBytes(f.toPath()));
			}
		}
		return StubServer.Reply.notFound();
	}

	private static StubServer.Reply page(String title, String body) {
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
				+ "</title></head><body><h2>" + escape(title) + "</h2>" + body + "</body></html>";
		return new StubServer.Reply(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
