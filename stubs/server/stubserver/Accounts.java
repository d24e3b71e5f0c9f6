// Stand-in server (stubs/server): stands in for the account calls of the app API and the mall API:
// /api/login, /api/register, /api/get_sms (the code goes out through SmsGateway), and app.php
// op=user act= usernamechace, mobilechace, doreg, editavater, linkage, banben, updatepass,
// renzheng, info. Areas, brands, versions and seed accounts come from data/accounts.json.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Accounts implements StubServer.Area {

	/** How long a code from get_sms stays valid. */
	private static final long CODE_MILLIS = 30 * 60 * 1000L;

	private static Map<String, Object> data;
	/** mobile -> {code, time sent} of the last get_sms. */
	private static final Map<String, Object[]> codes = new HashMap<String, Object[]>();

	@Override
	public void register(StubServer.Routes routes) {
		routes.path("/api/login", this::login);
		routes.path("/api/register", this::registerMall);
		routes.path("/api/get_sms", this::getSms);
		routes.app("user", "usernamechace", this::usernameCheck);
		routes.app("user", "mobilechace", this::mobileCheck);
		routes.app("user", "doreg", this::doreg);
		routes.app("user", "editavater", this::editAvatar);
		routes.app("user", "linkage", this::linkage);
		routes.app("user", "banben", this::banben);
		routes.app("user", "updatepass", this::updatePass);
		routes.app("user", "renzheng", this::renzheng);
		routes.app("user", "info", this::info);
	}

	@Override
	public void reset() {
		data = Data.map(Data.load("accounts.json"));
		codes.clear();
		for (Object o : Data.list(data.get("accounts"))) {
			Map<String, Object> m = Data.map(o);
			Store.Account a = Store.addAccount(Data.str(m, "username"), Data.str(m, "password"), Data.str(m, "mobile"));
			a.diqu = Data.str(m, "diqu");
			a.product = Data.str(m, "product");
			a.banben = Data.str(m, "banben");
			a.sx = Data.str(m, "sx");
			a.sex = Data.str(m, "sex");
			a.jianjie = Data.str(m, "jianjie");
		}
	}

	// helpers for other areas

	/** The area's display text ("广东,深圳" or "北京"), or "" for an unknown id. */
	public static String areaName(String id) {
		if (id == null || id.isEmpty()) {
			return "";
		}
		for (Object p : Data.list(data.get("areas"))) {
			Map<String, Object> prov = Data.map(p);
			if (id.equals(Data.str(prov, "linkageid"))) {
				return Data.str(prov, "name");
			}
			for (Object c : Data.list(prov.get("children"))) {
				if (id.equals(Data.str(Data.map(c), "linkageid"))) {
					return Data.str(prov, "name") + "," + Data.str(Data.map(c), "name");
				}
			}
		}
		return "";
	}

	/** The names of comma-separated brand values, comma-separated. */
	public static String brandNames(String values) {
		return names("brands", values);
	}

	/** The names of comma-separated version values, comma-separated. */
	public static String versionNames(String values) {
		return names("versions", values);
	}

	private static String names(String list, String values) {
		StringBuilder sb = new StringBuilder();
		for (String v : values == null ? new String[0] : values.split(",")) {
			for (Object o : Data.list(data.get(list))) {
				if (v.trim().equals(Data.str(Data.map(o), "value"))) {
					sb.append(sb.length() == 0 ? "" : ",").append(Data.str(Data.map(o), "name"));
				}
			}
		}
		return sb.toString();
	}

	/** The account as act=info shows it. */
	public static Map<String, Object> info(Store.Account a) {
		return Json.obj("userid", a.userid, "username", a.username, "nickname", a.nickname,
				"avatar", a.avatarUrl(), "jianjie", a.jianjie, "sex", a.sex, "sx", a.sx,
				"diqu", areaName(a.diqu), "phone", a.mobile, "email", a.email,
				"pinpai", brandNames(a.product), "banben", versionNames(a.banben), "isren", a.isren);
	}

	// mall API

	/** username (the phone or the user name), password. */
	private Object login(Request r) {
		if (!r.has("username") || !r.has("password")) {
			return StubServer.fail("请输入用户名和密码");
		}
		Store.Account a = Store.byMobile(r.param("username", ""));
		if (a == null) {
			a = Store.byName(r.param("username", ""));
		}
		if (a == null) {
			return StubServer.fail("用户不存在");
		}
		if (!a.password.equals(r.param("password", ""))) {
			return StubServer.fail("密码错误");
		}
		Social.sendQuotes(a);
		return StubServer.ok("登录成功", Json.obj("userid", a.userid, "username", a.username,
				"nickname", a.nickname, "avatar", a.avatarUrl(), "mobile", a.mobile, "token", Store.newToken(a)));
	}

	/** mobile: makes a code and sends it by SMS. */
	private Object getSms(Request r) {
		String mobile = r.param("mobile", "");
		if (!mobile.matches("1[0-9]{10}")) {
			return StubServer.fail("手机号码格式不正确");
		}
		String code = String.valueOf(1000 + Store.randomInt(9000));
		codes.put(mobile, new Object[] { code, System.currentTimeMillis() });
		SmsGateway.send(mobile, "您的验证码是" + code + "，如非本人操作，请忽略本短信");
		return StubServer.ok("验证码已发送");
	}

	/** username, password, mobile, code. */
	private Object registerMall(Request r) {
		String username = r.param("username", "");
		String password = r.param("password", "");
		String mobile = r.param("mobile", "");
		if (username.isEmpty() || password.isEmpty() || mobile.isEmpty() || !r.has("code")) {
			return StubServer.fail("请填写完整的注册信息");
		}
		if (Store.byName(username) != null) {
			return StubServer.fail("用户名已存在");
		}
		if (Store.byMobile(mobile) != null) {
			return StubServer.fail("该号码已被注册");
		}
		Object[] sent = codes.get(mobile);
		if (sent == null || !sent[0].equals(r.param("code", ""))
				|| System.currentTimeMillis() - (Long) sent[1] > CODE_MILLIS) {
			return StubServer.fail("验证码错误");
		}
		codes.remove(mobile);
		Store.Account a = Store.addAccount(username, password, mobile);
		return StubServer.ok("注册成功", Json.obj("userid", a.userid));
	}

	// app API

	/** username: code "1" when taken, "-1" when free. */
	private Object usernameCheck(Request r) {
		if (Store.byName(r.param("username", "")) != null) {
			return StubServer.ok("用户名已存在");
		}
		return Json.obj("code", "-1", "msg", "用户名可以使用");
	}

	/** mobile: data.is "yes" when registered. */
	private Object mobileCheck(Request r) {
		boolean taken = Store.byMobile(r.param("mobile", "")) != null;
		return StubServer.ok(taken ? "该号码已被注册" : "该号码未注册", Json.obj("is", taken ? "yes" : "no"));
	}

	/**
	 * username, password, email, tel, diqu, product, banben, sx, jianjie, and from the verification
	 * screen par and the files idzheng, yinye. Completes the profile of the account of that phone
	 * when user name and password match it, else creates the account.
	 */
	private Object doreg(Request r) {
		String username = r.param("username", "");
		String password = r.param("password", "");
		String tel = r.param("tel", "");
		if (username.isEmpty() || password.isEmpty() || tel.isEmpty()) {
			return StubServer.fail("请填写完整的注册信息");
		}
		Store.Account a = Store.byMobile(tel);
		if (a != null) {
			if (!a.username.equalsIgnoreCase(username) || !a.password.equals(password)) {
				return StubServer.fail("该号码已被注册");
			}
		} else {
			if (Store.byName(username) != null) {
				return StubServer.fail("用户名已存在");
			}
			a = Store.addAccount(username, password, tel);
		}
		a.email = r.param("email", a.email);
		a.diqu = r.param("diqu", a.diqu);
		a.product = r.param("product", a.product);
		a.banben = r.param("banben", a.banben);
		a.sx = r.param("sx", a.sx);
		a.jianjie = r.param("jianjie", a.jianjie);
		a.par = r.param("par", a.par);
		if (r.file("idzheng") != null && r.file("yinye") != null) {
			a.idzheng = Store.saveUpload("renzheng", r.file("idzheng"));
			a.yinye = Store.saveUpload("renzheng", r.file("yinye"));
			a.isren = "1";
		}
		return StubServer.ok("注册成功", Json.obj("phpssouid", a.userid, "userid", a.userid));
	}

	/** userid, img (file). */
	private Object editAvatar(Request r) {
		Store.Account a = r.needUser();
		if (r.file("img") == null) {
			return StubServer.fail("请选择头像");
		}
		a.avatar = Store.saveUpload("avatar", r.file("img"));
		return StubServer.ok("上传成功", Json.obj("avatar", a.avatarUrl()));
	}

	/** No id: the provinces, each with erji "0" or its cities as JSON text. With id: that area's cities. */
	private Object linkage(Request r) {
		List<Object> out = new ArrayList<Object>();
		String id = r.param("id", null);
		for (Object p : Data.list(data.get("areas"))) {
			Map<String, Object> prov = Data.map(p);
			List<Object> children = new ArrayList<Object>();
			for (Object c : Data.list(prov.get("children"))) {
				Map<String, Object> city = Data.map(c);
				children.add(Json.obj("linkageid", Data.str(city, "linkageid"), "name", Data.str(city, "name")));
			}
			if (id == null) {
				out.add(Json.obj("linkageid", Data.str(prov, "linkageid"), "name", Data.str(prov, "name"),
						"erji", children.isEmpty() ? "0" : Json.write(children)));
			} else if (id.equals(Data.str(prov, "linkageid"))) {
				out.addAll(children);
			}
		}
		return StubServer.ok("获取成功", out);
	}

	/** The brands (data.product.setting) and versions (data.banben.setting), each {name, value}. */
	private Object banben(Request r) {
		return StubServer.ok("获取成功", Json.obj("product", Json.obj("setting", settings("brands")),
				"banben", Json.obj("setting", settings("versions"))));
	}

	private static List<Object> settings(String list) {
		List<Object> out = new ArrayList<Object>();
		for (Object o : Data.list(data.get(list))) {
			out.add(Json.obj("name", Data.str(Data.map(o), "name"), "value", Data.str(Data.map(o), "value")));
		}
		return out;
	}

	/** mobile, password: sets a new password for the account of that phone. */
	private Object updatePass(Request r) {
		if (!r.has("mobile") || !r.has("password")) {
			return StubServer.fail("请输入手机号码和新密码");
		}
		Store.Account a = Store.byMobile(r.param("mobile", ""));
		if (a == null) {
			return StubServer.fail("该号码未注册");
		}
		a.password = r.param("password", "");
		return StubServer.ok("修改成功");
	}

	/** userid, idzheng and yinye (files), par ("name:phone," for at least two partners). */
	private Object renzheng(Request r) {
		Store.Account a = r.needUser();
		if (r.file("idzheng") == null || r.file("yinye") == null) {
			return StubServer.fail("请上传身份证和营业执照图片");
		}
		int partners = 0;
		for (String p : r.param("par", "").split(",")) {
			String[] np = p.split(":");
			if (np.length == 2 && !np[0].trim().isEmpty() && !np[1].trim().isEmpty()) {
				partners++;
			}
		}
		if (partners < 2) {
			return StubServer.fail("至少提供两个生意合作伙伴的姓名和手机号码");
		}
		a.idzheng = Store.saveUpload("renzheng", r.file("idzheng"));
		a.yinye = Store.saveUpload("renzheng", r.file("yinye"));
		a.par = r.param("par", "");
		a.isren = "1";
		return StubServer.ok("已提交认证");
	}

	/** userid. */
	private Object info(Request r) {
		return StubServer.ok("获取成功", info(r.needUser()));
	}
}
