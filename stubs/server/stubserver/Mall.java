// Stand-in server (stubs/server): stands in for the shop of the mall API — /api/products/
// (recommend_list, get_product_list, detail, get_product_desc, collect, cancel_collect,
// collect_product_list), /api/cart/ (add_cart, cart_list, update, delete) and
// /api/account/address/ (get_all_address_list, add_address, change_address,
// get_reciver_address_list, disable_address, set_address_default, check_after_pay_res); the order,
// payment, review and after-sale calls are in MallOrders. Products (categories, specs, SKUs with
// prices and stock, pictures under data/upload/mall/), areas, deliveries and the seed addresses,
// orders and reviews come from data/mall.json. Carts, collections and addresses are kept per account.
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Mall implements StubServer.Area {

	/** Rows per page of get_product_list (a category's products). */
	static final int PRODUCT_PAGE = 4;
	/** Rows per page of recommend_list (the first row of page 1 is the big top item). */
	static final int RECOMMEND_PAGE = 6;
	/** Most addresses an account may keep. */
	static final int MAX_ADDRESSES = 20;

	/** One product with its SKUs (one per combination of property values). */
	static final class Product {
		String id;
		String cid;
		String mainTitle;
		String subTitle;
		BigDecimal originalPrice;
		boolean recommend;
		/** Pieces sold ("已售"). */
		int sold;
		final List<String> specs = new ArrayList<String>();
		/** File names under /upload/mall/. */
		final List<String> pics = new ArrayList<String>();
		String desc;
		/** pnid -> (pvid -> value), in the order the product page shows them. */
		final Map<String, Map<String, String>> props = new LinkedHashMap<String, Map<String, String>>();
		final List<Sku> skus = new ArrayList<Sku>();

		/** The lowest SKU price. */
		BigDecimal price() {
			BigDecimal min = null;
			for (Sku s : skus) {
				if (min == null || s.price.compareTo(min) < 0) {
					min = s.price;
				}
			}
			return min == null ? BigDecimal.ZERO : min;
		}

		String picUrl() {
			return pics.isEmpty() ? "" : picUrl(pics.get(0));
		}

		static String picUrl(String file) {
			return StubServer.url("/upload/mall/" + file);
		}
	}

	/** One SKU: "pnid:pvid;pnid:pvid" in the product's property order, price and stock. */
	static final class Sku {
		String id;
		Product product;
		String propertiesId;
		BigDecimal price;
		int stock;

		/** "颜色:玫瑰金  容量:16GB" style text of its property values, as [name, value] pairs. */
		List<String[]> values() {
			List<String[]> out = new ArrayList<String[]>();
			for (String kv : propertiesId.split(";")) {
				String[] p = kv.split(":");
				if (p.length == 2) {
					Map<String, String> vals = product.props.get(p[0]);
					out.add(new String[] { propNames.get(p[0]), vals == null ? "" : vals.get(p[1]) });
				}
			}
			return out;
		}
	}

	/** One area of the address wheel: depth 0 province, 1 city, 2 county. */
	static final class Region {
		String id;
		String name;
		String parentId;
		int depth;
		final List<Region> children = new ArrayList<Region>();
	}

	/** One delivery address of an account. */
	static final class Address {
		String id;
		String userid;
		String name;
		String phone;
		String stateId;
		String cityId;
		/** "" when the city has no counties. */
		String countyId;
		String street;
		boolean isDefault;

		String state() {
			return regionName(stateId);
		}

		String city() {
			return regionName(cityId);
		}

		String county() {
			return regionName(countyId);
		}
	}

	/** One line of a cart. */
	static final class CartItem {
		Sku sku;
		int qty;
		long created;
	}

	static Map<String, Object> data;
	static final Map<String, Product> products = new LinkedHashMap<String, Product>();
	static final Map<String, Sku> skus = new HashMap<String, Sku>();
	static final Map<String, String> propNames = new LinkedHashMap<String, String>();
	static final Map<String, String> categories = new LinkedHashMap<String, String>();
	static final Map<String, Region> regions = new LinkedHashMap<String, Region>();
	static final List<Region> provinces = new ArrayList<Region>();
	static final Map<String, String> deliveries = new LinkedHashMap<String, String>();
	static final Map<String, Address> addresses = new LinkedHashMap<String, Address>();
	/** userid -> sku id -> line. */
	static final Map<String, Map<String, CartItem>> carts = new HashMap<String, Map<String, CartItem>>();
	/** userid -> product id -> time collected. */
	static final Map<String, Map<String, Long>> collections = new HashMap<String, Map<String, Long>>();

	@Override
	public void register(StubServer.Routes routes) {
		on(routes, "/api/products/recommend_list", Mall::recommendList);
		on(routes, "/api/products/get_product_list", Mall::productList);
		on(routes, "/api/products/detail", Mall::detail);
		on(routes, "/api/products/get_product_desc", Mall::productDesc);
		on(routes, "/api/products/collect", Mall::collect);
		on(routes, "/api/products/cancel_collect", Mall::cancelCollect);
		on(routes, "/api/products/collect_product_list", Mall::collectList);
		on(routes, "/api/cart/add_cart", Mall::addCart);
		on(routes, "/api/cart/cart_list", Mall::cartList);
		on(routes, "/api/cart/update", Mall::cartUpdate);
		on(routes, "/api/cart/delete", Mall::cartDelete);
		on(routes, "/api/account/address/get_all_address_list", Mall::areaList);
		on(routes, "/api/account/address/add_address", Mall::addAddress);
		on(routes, "/api/account/address/change_address", Mall::changeAddress);
		on(routes, "/api/account/address/get_reciver_address_list", Mall::addressList);
		on(routes, "/api/account/address/disable_address", Mall::disableAddress);
		on(routes, "/api/account/address/set_address_default", Mall::setDefault);
		on(routes, "/api/account/address/check_after_pay_res", Mall::checkCashOnDelivery);
		on(routes, "/api/account/order/confirm", MallOrders::confirm);
		on(routes, "/api/account/order/add", MallOrders::add);
		on(routes, "/api/account/order/list", MallOrders::list);
		on(routes, "/api/account/order/detail", MallOrders::detail);
		on(routes, "/api/account/order/itemlist", MallOrders::itemList);
		on(routes, "/api/account/order/receive_goods", MallOrders::receiveGoods);
		on(routes, "/api/account/order/get_all_status_order_count", MallOrders::statusCount);
		on(routes, "/api/account/order/upload_rev", MallOrders::uploadReview);
		on(routes, "/api/account/order/get_rev", MallOrders::reviews);
		on(routes, "/api/account/wangyin/pay", MallOrders::payPage);
		on(routes, "/api/aftersale/cancelorder", MallOrders::cancelOrder);
		on(routes, "/api/aftersale/add_cancelorder", MallOrders::addAfterSale);
		on(routes, "/api/aftersale/get_cancelorder", MallOrders::getAfterSale);
	}

	/** Every call also holds this class's lock, so the test hooks below see a settled state. */
	private static void on(StubServer.Routes routes, String path, StubServer.Handler h) {
		routes.path(path, r -> {
			synchronized (Mall.class) {
				return h.handle(r);
			}
		});
	}

	@Override
	public void reset() {
		synchronized (Mall.class) {
			load();
		}
	}

	private static void load() {
		data = Data.map(Data.load("mall.json"));
		products.clear();
		skus.clear();
		propNames.clear();
		categories.clear();
		regions.clear();
		provinces.clear();
		deliveries.clear();
		addresses.clear();
		carts.clear();
		collections.clear();
		for (Object o : Data.list(data.get("categories"))) {
			categories.put(Data.str(Data.map(o), "pcid"), Data.str(Data.map(o), "pcname"));
		}
		for (Object o : Data.list(data.get("propnames"))) {
			propNames.put(Data.str(Data.map(o), "pnid"), Data.str(Data.map(o), "p_name"));
		}
		for (Object o : Data.list(data.get("products"))) {
			Map<String, Object> m = Data.map(o);
			Product p = new Product();
			p.id = Data.str(m, "product_id");
			p.cid = Data.str(m, "cid");
			p.mainTitle = Data.str(m, "main_title");
			p.subTitle = Data.str(m, "sub_title");
			p.originalPrice = new BigDecimal(Data.str(m, "original_price"));
			p.recommend = Boolean.TRUE.equals(m.get("recommend"));
			p.sold = Integer.parseInt(Data.str(m, "sold"));
			p.desc = Data.str(m, "desc");
			for (Object s : Data.list(m.get("specs"))) {
				p.specs.add(String.valueOf(s));
			}
			for (Object s : Data.list(m.get("pics"))) {
				p.pics.add(String.valueOf(s));
			}
			for (Object po : Data.list(m.get("props"))) {
				Map<String, String> values = new LinkedHashMap<String, String>();
				for (Object v : Data.list(Data.map(po).get("values"))) {
					values.put(Data.str(Data.map(v), "pvid"), Data.str(Data.map(v), "p_value"));
				}
				p.props.put(Data.str(Data.map(po), "pnid"), values);
			}
			for (Object so : Data.list(m.get("skus"))) {
				Map<String, Object> sm = Data.map(so);
				Sku s = new Sku();
				s.id = Data.str(sm, "sku_id");
				s.product = p;
				s.propertiesId = Data.str(sm, "properties_id");
				s.price = new BigDecimal(Data.str(sm, "price"));
				s.stock = Integer.parseInt(Data.str(sm, "stock"));
				p.skus.add(s);
				skus.put(s.id, s);
			}
			products.put(p.id, p);
		}
		for (Object o : Data.list(data.get("areas"))) {
			Region prov = region(Data.map(o), "0", 0);
			provinces.add(prov);
			for (Object c : Data.list(Data.map(o).get("cities"))) {
				Region city = region(Data.map(c), prov.id, 1);
				prov.children.add(city);
				for (Object d : Data.list(Data.map(c).get("counties"))) {
					city.children.add(region(Data.map(d), city.id, 2));
				}
			}
		}
		for (Object o : Data.list(data.get("deliveries"))) {
			deliveries.put(Data.str(Data.map(o), "delivery_id"), Data.str(Data.map(o), "delivery_name"));
		}
		for (Object o : Data.list(data.get("addresses"))) {
			Map<String, Object> m = Data.map(o);
			Store.Account a = Store.byMobile(Data.str(m, "mobile"));
			if (a == null) {
				continue;
			}
			Address ad = new Address();
			ad.id = Store.nextId("mall.address", 1);
			ad.userid = a.userid;
			ad.name = Data.str(m, "address_name");
			ad.phone = Data.str(m, "address_mobile_phone");
			ad.stateId = Data.str(m, "state");
			ad.cityId = Data.str(m, "city");
			ad.countyId = Data.str(m, "county");
			ad.street = Data.str(m, "street");
			addresses.put(ad.id, ad);
			if (Boolean.TRUE.equals(m.get("default")) || defaultAddress(a.userid) == null) {
				makeDefault(ad);
			}
		}
		MallOrders.load(data);
	}

	private static Region region(Map<String, Object> m, String parentId, int depth) {
		Region r = new Region();
		r.id = Data.str(m, "area_id");
		r.name = Data.str(m, "area_name");
		r.parentId = parentId;
		r.depth = depth;
		regions.put(r.id, r);
		return r;
	}

	// hooks for tests

	/**
	 * Marks an unpaid order paid, as the payment provider's notice would: the only way an order
	 * leaves "等待付款" towards shipping, since the payment page is a stand-in that never takes money.
	 * Returns false when there is no such order or it is not unpaid.
	 */
	public static synchronized boolean markPaid(String orderNo) {
		return MallOrders.markPaid(orderNo);
	}

	/**
	 * Ships a paid (or cash-on-delivery) order, as the seller's back office would: it gets an
	 * express number and shows as "待收货". Returns false when the order is not waiting for
	 * shipment (or a refund request of it is pending).
	 */
	public static synchronized boolean markShipped(String orderNo) {
		return MallOrders.markShipped(orderNo);
	}

	/**
	 * Decides the pending after-sale request of an order, as customer service would. An approved
	 * cancel/refund request (type 1) cancels the order and puts its goods back in stock.
	 * Returns false when the order has no pending request.
	 */
	public static synchronized boolean settleAfterSale(String orderNo, boolean approve) {
		return MallOrders.settleAfterSale(orderNo, approve);
	}

	/** The stock of a SKU, or -1 for an unknown SKU. */
	public static synchronized int stock(String skuId) {
		Sku s = skus.get(skuId);
		return s == null ? -1 : s.stock;
	}

	/** The order_status of an order ("0" unpaid .. "5" reviewed, "3" cancelled), or null. */
	public static synchronized String orderStatus(String orderNo) {
		return MallOrders.status(orderNo);
	}

	// helpers

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String date(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
	}

	static String money(BigDecimal v) {
		return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	static String regionName(String id) {
		Region r = id == null ? null : regions.get(id);
		return r == null ? "" : r.name;
	}

	/** All values of a repeated parameter: name=a&name[]=b from the form and the query. */
	static List<String> values(Request r, String name) {
		List<String> out = new ArrayList<String>();
		for (Map<String, List<String>> m : Arrays.asList(r.form, r.query)) {
			for (String key : new String[] { name, name + "[]" }) {
				List<String> v = m.get(key);
				if (v != null) {
					for (String s : v) {
						if (!s.trim().isEmpty() && !out.contains(s.trim())) {
							out.add(s.trim());
						}
					}
				}
			}
		}
		return out;
	}

	/** The name[key]=number parameters (e.g. buy_goods[1001]=2) as key -> number (-1 when not a number). */
	static Map<String, Integer> indexed(Request r, String name) {
		Map<String, Integer> out = new LinkedHashMap<String, Integer>();
		Pattern p = Pattern.compile(Pattern.quote(name) + "\\[([^\\]]+)\\]");
		for (Map<String, List<String>> m : Arrays.asList(r.query, r.form)) {
			for (Map.Entry<String, List<String>> e : m.entrySet()) {
				Matcher mt = p.matcher(e.getKey());
				if (mt.matches() && !e.getValue().isEmpty()) {
					int n;
					try {
						n = Integer.parseInt(e.getValue().get(0).trim());
					} catch (NumberFormatException ex) {
						n = -1;
					}
					out.put(mt.group(1).trim(), n);
				}
			}
		}
		return out;
	}

	static StubServer.Reply html(String title, String body) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + escape(title)
				+ "</title><style>body{font-family:sans-serif;margin:12px;color:#333}img{max-width:100%;display:block;margin:8px 0}"
				+ ".warn{color:#e4393c}a.btn{display:inline-block;padding:8px 16px;background:#e4393c;color:#fff;"
				+ "text-decoration:none;border-radius:4px}</style></head><body>" + body + "</body></html>";
		return new StubServer.Reply(200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
	}

	static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** propname {pnid:{p_name}} and propvalue {product_id:{pvid:{p_value}}} of these products. */
	static Map<String, Object> prop(Collection<Product> ps) {
		Map<String, Object> names = new LinkedHashMap<String, Object>();
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (Product p : ps) {
			Map<String, Object> pv = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Map<String, String>> e : p.props.entrySet()) {
				names.put(e.getKey(), Json.obj("pnid", e.getKey(), "p_name", propNames.get(e.getKey())));
				for (Map.Entry<String, String> v : e.getValue().entrySet()) {
					pv.put(v.getKey(), Json.obj("pnid", e.getKey(), "pvid", v.getKey(), "p_value", v.getValue()));
				}
			}
			values.put(p.id, pv);
		}
		return Json.obj("propname", names, "propvalue", values);
	}

	// products

	/** product_info rows with product_title and product_total_num keyed by product id. */
	private static Map<String, Object> productRows(List<Product> ps) {
		List<Object> info = new ArrayList<Object>();
		Map<String, Object> titles = new LinkedHashMap<String, Object>();
		Map<String, Object> nums = new LinkedHashMap<String, Object>();
		for (Product p : ps) {
			info.add(Json.obj("product_id", p.id, "cid", p.cid, "product_price", money(p.price()),
					"original_price", money(p.originalPrice), "pic_url", p.picUrl()));
			titles.put(p.id, Json.obj("main_title", p.mainTitle, "sub_title", p.subTitle));
			nums.put(p.id, String.valueOf(p.sold));
		}
		return Json.obj("product_info", info, "product_title", titles, "product_total_num", nums);
	}

	private static <T> List<T> page(List<T> all, int page, int size) {
		int from = (Math.max(page, 1) - 1) * size;
		return from >= all.size() ? new ArrayList<T>() : new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
	}

	/** token, page (from 1): the recommended products; a page past the end is refused. */
	private static Object recommendList(Request r) {
		List<Product> all = new ArrayList<Product>();
		for (Product p : products.values()) {
			if (p.recommend) {
				all.add(p);
			}
		}
		List<Product> rows = page(all, r.intParam("page", 1), RECOMMEND_PAGE);
		if (rows.isEmpty()) {
			return StubServer.fail("没有推荐数据了");
		}
		return StubServer.ok("获取成功", productRows(rows));
	}

	/**
	 * token, page, cid: the categories (brand_list) and one page of a category's products; without
	 * cid the first category's. A page past the end is refused ("已经是最后一页了").
	 */
	private static Object productList(Request r) {
		List<Object> brands = new ArrayList<Object>();
		for (Map.Entry<String, String> e : categories.entrySet()) {
			brands.add(Json.obj("pcid", e.getKey(), "pcname", e.getValue()));
		}
		String cid = r.param("cid", categories.isEmpty() ? "" : categories.keySet().iterator().next());
		if (!categories.containsKey(cid)) {
			return StubServer.fail("分类不存在");
		}
		List<Product> all = new ArrayList<Product>();
		for (Product p : products.values()) {
			if (p.cid.equals(cid)) {
				all.add(p);
			}
		}
		List<Product> rows = page(all, r.intParam("page", 1), PRODUCT_PAGE);
		if (rows.isEmpty()) {
			return StubServer.fail(r.intParam("page", 1) > 1 ? "已经是最后一页了" : "该分类暂无商品");
		}
		return StubServer.ok("获取成功", Json.obj("brand_list", brands, "product_list", productRows(rows)));
	}

	/** token, product_id: the product with its SKUs, pictures, properties and whether it is collected. */
	private static Object detail(Request r) {
		Product p = products.get(r.param("product_id", ""));
		if (p == null) {
			return StubServer.fail("商品不存在");
		}
		Store.Account a = r.tokenAccount();
		boolean collected = a != null && collections.containsKey(a.userid) && collections.get(a.userid).containsKey(p.id);
		List<Object> keys = new ArrayList<Object>();
		for (String s : p.specs) {
			keys.add(Json.obj("key_value", s));
		}
		List<Object> skuRows = new ArrayList<Object>();
		for (Sku s : p.skus) {
			skuRows.add(Json.obj("sku_id", s.id, "product_id", Long.parseLong(p.id), "pcid", Long.parseLong(p.cid),
					"quantity", s.stock, "price", money(s.price), "properties_id", s.propertiesId));
		}
		List<Object> imgs = new ArrayList<Object>();
		for (String pic : p.pics) {
			imgs.add(Json.obj("url", Product.picUrl(pic)));
		}
		List<Object> names = new ArrayList<Object>();
		List<Object> values = new ArrayList<Object>();
		for (Map.Entry<String, Map<String, String>> e : p.props.entrySet()) {
			names.add(Json.obj("pnid", e.getKey(), "p_name", propNames.get(e.getKey())));
			for (Map.Entry<String, String> v : e.getValue().entrySet()) {
				values.add(Json.obj("pnid", e.getKey(), "pvid", v.getKey(), "p_value", v.getValue()));
			}
		}
		Map<String, Object> detail = Json.obj("product_id", p.id, "cid", p.cid, "main_title", p.mainTitle,
				"sub_title", p.subTitle, "product_price", money(p.price()), "original_price", money(p.originalPrice),
				"product_total_num", String.valueOf(p.sold),
				"product_review_count", String.valueOf(MallOrders.reviewCount(p.id)), "prop_key_arr", keys,
				"is_collect", collected ? "1" : "0", "approve_status", "0", "skus", skuRows);
		return StubServer.ok("获取成功", Json.obj("detail", detail, "img_list", imgs,
				"prop", Json.obj("propname_key", names, "propvalue_key", values)));
	}

	/** product_id (query): the page of picture details and after-sale service. */
	private static Object productDesc(Request r) {
		Product p = products.get(r.param("product_id", ""));
		if (p == null) {
			return html("商品详情", "<p>商品不存在</p>");
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<h3>").append(escape(p.mainTitle)).append(" ").append(escape(p.subTitle)).append("</h3>");
		sb.append("<p>").append(escape(p.desc)).append("</p><ul>");
		for (String s : p.specs) {
			sb.append("<li>").append(escape(s)).append("</li>");
		}
		sb.append("</ul>");
		for (String pic : p.pics) {
			sb.append("<img src=\"").append(escape(Product.picUrl(pic))).append("\" alt=\"\">");
		}
		sb.append("<h3>售后服务</h3><p>").append(escape(Data.str(data, "after_service"))).append("</p>");
		return html(p.mainTitle, sb.toString());
	}

	private static Map<String, Long> collection(Store.Account a) {
		Map<String, Long> c = collections.get(a.userid);
		if (c == null) {
			c = new LinkedHashMap<String, Long>();
			collections.put(a.userid, c);
		}
		return c;
	}

	/** token, product_id. */
	private static Object collect(Request r) {
		Store.Account a = r.needToken();
		Product p = products.get(r.param("product_id", ""));
		if (p == null) {
			return StubServer.fail("商品不存在");
		}
		Map<String, Long> c = collection(a);
		if (!c.containsKey(p.id)) {
			c.put(p.id, System.currentTimeMillis());
		}
		return StubServer.ok("收藏成功");
	}

	/** token, product_id[] (one or more). */
	private static Object cancelCollect(Request r) {
		Store.Account a = r.needToken();
		Map<String, Long> c = collection(a);
		int removed = 0;
		for (String id : values(r, "product_id")) {
			if (c.remove(id) != null) {
				removed++;
			}
		}
		if (removed == 0) {
			return StubServer.fail("请选择已收藏的商品");
		}
		return StubServer.ok("已取消收藏");
	}

	/** token: the collected products, last collected first. */
	private static Object collectList(Request r) {
		Store.Account a = r.needToken();
		List<Map.Entry<String, Long>> entries = new ArrayList<Map.Entry<String, Long>>(collection(a).entrySet());
		entries.sort((x, y) -> Long.compare(y.getValue(), x.getValue()));
		List<Product> ps = new ArrayList<Product>();
		for (Map.Entry<String, Long> e : entries) {
			if (products.containsKey(e.getKey())) {
				ps.add(products.get(e.getKey()));
			}
		}
		return StubServer.ok("获取成功", productRows(ps));
	}

	// cart

	static Map<String, CartItem> cart(Store.Account a) {
		Map<String, CartItem> c = carts.get(a.userid);
		if (c == null) {
			c = new LinkedHashMap<String, CartItem>();
			carts.put(a.userid, c);
		}
		return c;
	}

	/** token, product_id, sku_id, buy_num, last_price: the cart may hold at most the stock of a SKU. */
	private static Object addCart(Request r) {
		Store.Account a = r.needToken();
		Sku s = skus.get(r.param("sku_id", ""));
		if (s == null || !s.product.id.equals(r.param("product_id", s.product.id))) {
			return StubServer.fail("请选择商品属性");
		}
		int n = r.intParam("buy_num", 0);
		if (n < 1) {
			return StubServer.fail("购买数量不正确");
		}
		Map<String, CartItem> c = cart(a);
		CartItem item = c.get(s.id);
		int have = item == null ? 0 : item.qty;
		if (have + n > s.stock) {
			return StubServer.fail(have > 0 ? "库存不足，购物车中已有" + have + "件" : "库存不足");
		}
		if (item == null) {
			item = new CartItem();
			item.sku = s;
			item.created = now();
			c.put(s.id, item);
		}
		item.qty = have + n;
		return StubServer.ok("已添加到购物车");
	}

	/** token: the cart lines with their SKUs, products, titles and property names. */
	private static Object cartList(Request r) {
		Store.Account a = r.needToken();
		List<Object> lines = new ArrayList<Object>();
		Map<String, Object> skuList = new LinkedHashMap<String, Object>();
		Map<String, Object> prods = new LinkedHashMap<String, Object>();
		Map<String, Object> titles = new LinkedHashMap<String, Object>();
		Map<String, Product> used = new LinkedHashMap<String, Product>();
		List<CartItem> items = new ArrayList<CartItem>(cart(a).values());
		Collections.reverse(items);
		for (CartItem it : items) {
			Sku s = it.sku;
			Product p = s.product;
			lines.add(Json.obj("sku_id", s.id, "product_id", p.id, "price", money(s.price), "quantity", it.qty,
					"created_at", date(it.created)));
			skuList.put(s.id, Json.obj("sku_id", s.id, "properties_id", s.propertiesId, "quantity", String.valueOf(s.stock)));
			prods.put(p.id, Json.obj("product_id", p.id, "original_price", money(p.originalPrice), "pic_url", p.picUrl(),
					"approve_status", "0"));
			titles.put(p.id, Json.obj("main_title", p.mainTitle, "sub_title", p.subTitle));
			used.put(p.id, p);
		}
		return StubServer.ok("获取成功", Json.obj("cart_list", lines, "sku_list", skuList, "products", prods,
				"ptitle", titles, "prop", prop(used.values())));
	}

	/** token, sku_id, sku_price, sku_num: sets the quantity of a line, from 1 to the stock. */
	private static Object cartUpdate(Request r) {
		Store.Account a = r.needToken();
		CartItem item = cart(a).get(r.param("sku_id", ""));
		if (item == null) {
			return StubServer.fail("购物车中没有该商品");
		}
		int n = r.intParam("sku_num", 0);
		if (n < 1) {
			return StubServer.fail("购买数量超出范围");
		}
		if (n > item.sku.stock) {
			return StubServer.fail("库存不足");
		}
		item.qty = n;
		return StubServer.ok("修改成功");
	}

	/** token, sku_id[], product_id[]: removes those lines. */
	private static Object cartDelete(Request r) {
		Store.Account a = r.needToken();
		Map<String, CartItem> c = cart(a);
		int removed = 0;
		for (String id : values(r, "sku_id")) {
			if (c.remove(id) != null) {
				removed++;
			}
		}
		if (removed == 0) {
			return StubServer.fail("请选择要删除的商品");
		}
		return StubServer.ok("删除成功");
	}

	/** Takes ordered pieces out of the account's cart. */
	static void takeFromCart(Store.Account a, Sku s, int qty) {
		Map<String, CartItem> c = cart(a);
		CartItem item = c.get(s.id);
		if (item != null) {
			item.qty -= qty;
			if (item.qty <= 0) {
				c.remove(s.id);
			}
		}
	}

	// addresses

	/** token: every area of the wheel, flat: depth 0 provinces, 1 cities, 2 counties. */
	private static Object areaList(Request r) {
		List<Object> out = new ArrayList<Object>();
		for (Region g : regions.values()) {
			out.add(Json.obj("area_id", g.id, "area_name", g.name, "parent_id", g.parentId, "depth", g.depth));
		}
		return StubServer.ok("获取成功", out);
	}

	static Address defaultAddress(String userid) {
		for (Address a : addresses.values()) {
			if (a.userid.equals(userid) && a.isDefault) {
				return a;
			}
		}
		return null;
	}

	private static void makeDefault(Address ad) {
		for (Address a : addresses.values()) {
			if (a.userid.equals(ad.userid)) {
				a.isDefault = a == ad;
			}
		}
	}

	/** The account's own address of that id, or null. */
	static Address ownAddress(Store.Account a, String id) {
		Address ad = id == null ? null : addresses.get(id.trim());
		return ad != null && ad.userid.equals(a.userid) ? ad : null;
	}

	static Map<String, Object> addressRow(Address a) {
		return Json.obj("address_book_id", a.id, "address_name", a.name, "address_mobile_phone", a.phone,
				"address_state_id", a.stateId, "address_state", a.state(), "address_city_id", a.cityId,
				"address_city", a.city(), "address_county_id", a.countyId.isEmpty() ? "0" : a.countyId,
				"address_county", a.county(), "address_street", a.street, "is_default", a.isDefault ? "1" : "0");
	}

	/** Checks and copies the posted fields into the address; returns the reason for refusing, or null. */
	private static String fill(Address ad, Request r) {
		String name = r.param("address_name", "");
		String phone = r.param("address_mobile_phone", "");
		String street = r.param("address_street", "");
		String state = r.param("address_state_id", "");
		String city = r.param("address_city_id", "");
		String county = r.param("address_county_id", "");
		if ("0".equals(county)) {
			county = "";
		}
		if (name.isEmpty()) {
			return "请输入收件人";
		}
		if (phone.isEmpty()) {
			return "电话号码不能为空";
		}
		if (!phone.matches("[0-9+\\- ]{7,20}")) {
			return "请输入正确的电话号码";
		}
		Region st = regions.get(state);
		Region ci = regions.get(city);
		if (st == null || st.depth != 0 || ci == null || ci.depth != 1 || !ci.parentId.equals(st.id)) {
			return "请选择地区";
		}
		if (ci.children.isEmpty() ? !county.isEmpty() : county.isEmpty()) {
			return "请选择地区";
		}
		if (!county.isEmpty() && (!regions.containsKey(county) || !regions.get(county).parentId.equals(ci.id))) {
			return "请选择地区";
		}
		if (street.isEmpty()) {
			return "请输入详细地址";
		}
		ad.name = name;
		ad.phone = phone;
		ad.stateId = state;
		ad.cityId = city;
		ad.countyId = county;
		ad.street = street;
		return null;
	}

	/** token, address_name, address_mobile_phone, address_state_id, address_city_id, address_county_id, address_street. */
	private static Object addAddress(Request r) {
		Store.Account a = r.needToken();
		int count = 0;
		for (Address ad : addresses.values()) {
			if (ad.userid.equals(a.userid)) {
				count++;
			}
		}
		if (count >= MAX_ADDRESSES) {
			return StubServer.fail("最多只能保存" + MAX_ADDRESSES + "个收货地址");
		}
		Address ad = new Address();
		String refused = fill(ad, r);
		if (refused != null) {
			return StubServer.fail(refused);
		}
		ad.id = Store.nextId("mall.address", 1);
		ad.userid = a.userid;
		addresses.put(ad.id, ad);
		if (defaultAddress(a.userid) == null) {
			makeDefault(ad);
		}
		return StubServer.ok("新增地址成功", Json.obj("address_book_id", ad.id));
	}

	/** token, address_book_id and the fields of add_address. Every answer carries "data" (the app reads it first). */
	private static Object changeAddress(Request r) {
		Store.Account a = r.needToken();
		Address ad = ownAddress(a, r.param("address_book_id"));
		if (ad == null) {
			return Json.obj("code", "-1", "msg", "收货地址不存在", "data", "");
		}
		Address changed = new Address();
		String refused = fill(changed, r);
		if (refused != null) {
			return Json.obj("code", "-1", "msg", refused, "data", "");
		}
		ad.name = changed.name;
		ad.phone = changed.phone;
		ad.stateId = changed.stateId;
		ad.cityId = changed.cityId;
		ad.countyId = changed.countyId;
		ad.street = changed.street;
		return StubServer.ok("修改地址成功", addressRow(ad));
	}

	/** token: the account's addresses, the default first. */
	private static Object addressList(Request r) {
		Store.Account a = r.needToken();
		List<Object> out = new ArrayList<Object>();
		Address def = defaultAddress(a.userid);
		if (def != null) {
			out.add(addressRow(def));
		}
		for (Address ad : addresses.values()) {
			if (ad.userid.equals(a.userid) && ad != def) {
				out.add(addressRow(ad));
			}
		}
		return StubServer.ok("获取成功", out);
	}

	/** token, address_book_id: deletes it; when it was the default, the oldest other one becomes the default. */
	private static Object disableAddress(Request r) {
		Store.Account a = r.needToken();
		Address ad = ownAddress(a, r.param("address_book_id"));
		if (ad == null) {
			return StubServer.fail("收货地址不存在");
		}
		addresses.remove(ad.id);
		if (ad.isDefault) {
			for (Address other : addresses.values()) {
				if (other.userid.equals(a.userid)) {
					makeDefault(other);
					break;
				}
			}
		}
		return StubServer.ok("删除成功");
	}

	/** token, address_book_id. */
	private static Object setDefault(Request r) {
		Store.Account a = r.needToken();
		Address ad = ownAddress(a, r.param("address_book_id"));
		if (ad == null) {
			return StubServer.fail("收货地址不存在");
		}
		makeDefault(ad);
		return StubServer.ok("设置成功");
	}

	/** token, address_book_id: whether cash on delivery reaches that address (every area of the wheel does). */
	private static Object checkCashOnDelivery(Request r) {
		Store.Account a = r.needToken();
		Address ad = ownAddress(a, r.param("address_book_id"));
		if (ad == null) {
			return StubServer.fail("请选择收货地址");
		}
		if (!regions.containsKey(ad.cityId)) {
			return StubServer.fail("该地区暂不支持货到付款");
		}
		return StubServer.ok("支持货到付款");
	}
}
