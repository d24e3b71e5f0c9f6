// Stand-in server (stubs/server): the order side of the mall (see Mall) — /api/account/order/
// (confirm, add, list, detail, itemlist, receive_goods, get_all_status_order_count, upload_rev,
// get_rev), the payment page /api/account/wangyin/pay and /api/aftersale/ (cancelorder,
// add_cancelorder, get_cancelorder). The payment page is a billing stand-in: it takes no money and
// leaves the order unpaid; only a test's own call (Mall.markPaid) marks an order paid.
// Order states (order_status): 0 unpaid, 1 paid / cash on delivery waiting for shipment, 2 shipped,
// 3 cancelled, 4 received (to review), 5 reviewed. order_s_status: 0 none, 1 refund requested,
// 2 refund refused, 3 after-sale requested, 4 after-sale approved, 5 after-sale refused.
package stubserver;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MallOrders {

	private MallOrders() {
	}

	static final int UNPAID = 0, PAID = 1, SHIPPED = 2, CANCELLED = 3, RECEIVED = 4, REVIEWED = 5;
	/** Rows per page of the order list and of a product's reviews. */
	static final int PAGE_SIZE = 10;

	static final class Item {
		Mall.Sku sku;
		int qty;
		BigDecimal price;
		boolean reviewed;
	}

	static final class Order {
		String no;
		String userid;
		int status;
		int sStatus;
		/** "1" online payment, "2" cash on delivery. */
		String paymentId;
		String deliveryId;
		String deliveryName;
		String expressNo = "";
		String remark = "";
		long created;
		final List<Item> items = new ArrayList<Item>();
		String name, phone, state, city, county, street;

		BigDecimal total() {
			BigDecimal t = BigDecimal.ZERO;
			for (Item i : items) {
				t = t.add(i.price.multiply(BigDecimal.valueOf(i.qty)));
			}
			return t;
		}
	}

	/** A cancel/refund (type "1") or after-sale (type "2") request; status 0 waiting, 1 approved, 2 refused. */
	static final class AfterSale {
		String orderNo;
		String type;
		String reason;
		int status;
		long time;
	}

	static final class Review {
		String id;
		String productId;
		Mall.Sku sku;
		String orderNo;
		String userName;
		String avatar;
		int rating;
		int expRating;
		String content;
		final List<String> imgs = new ArrayList<String>();
		long created;
		long buyTime;
	}

	static final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	static final List<AfterSale> afterSales = new ArrayList<AfterSale>();
	static final List<Review> reviews = new ArrayList<Review>();

	/** Loads the seed orders and reviews (after Mall has loaded products and addresses). */
	static void load(Map<String, Object> data) {
		orders.clear();
		afterSales.clear();
		reviews.clear();
		long now = Mall.now();
		for (Object o : Data.list(data.get("orders"))) {
			Map<String, Object> m = Data.map(o);
			Store.Account a = Store.byMobile(Data.str(m, "mobile"));
			Mall.Address ad = a == null ? null : Mall.defaultAddress(a.userid);
			if (ad == null) {
				continue;
			}
			Order or = new Order();
			or.no = Data.str(m, "order_no");
			or.userid = a.userid;
			or.status = Integer.parseInt(Data.str(m, "status"));
			or.paymentId = Data.str(m, "payment_id");
			or.deliveryId = Data.str(m, "delivery_id");
			or.deliveryName = Mall.deliveries.get(or.deliveryId);
			or.expressNo = Data.str(m, "express_no");
			or.created = now - Long.parseLong(Data.str(m, "days_ago")) * 86400;
			ship(or, ad);
			for (Object io : Data.list(m.get("items"))) {
				Item it = new Item();
				it.sku = Mall.skus.get(Data.str(Data.map(io), "sku_id"));
				it.qty = Integer.parseInt(Data.str(Data.map(io), "qty"));
				it.price = it.sku.price;
				it.reviewed = or.status == REVIEWED;
				or.items.add(it);
			}
			orders.put(or.no, or);
		}
		for (Object o : Data.list(data.get("reviews"))) {
			Map<String, Object> m = Data.map(o);
			Review rv = new Review();
			rv.sku = Mall.skus.get(Data.str(m, "sku_id"));
			rv.productId = rv.sku.product.id;
			Order or = orders.get(Data.str(m, "order_no"));
			Store.Account a = or != null ? Store.byId(or.userid) : Store.byMobile(Data.str(m, "mobile"));
			if (a == null) {
				continue;
			}
			rv.id = Store.nextId("mall.review", 1);
			rv.orderNo = or == null ? "" : or.no;
			rv.userName = a.nickname;
			rv.avatar = a.avatarUrl();
			rv.rating = Integer.parseInt(Data.str(m, "rating"));
			rv.expRating = Integer.parseInt(Data.str(m, "exp_rating"));
			rv.content = Data.str(m, "content");
			rv.created = now - Long.parseLong(Data.str(m, "days_ago")) * 86400;
			rv.buyTime = or != null ? or.created : now - Long.parseLong(Data.str(m, "buy_days_ago")) * 86400;
			for (Object img : Data.list(m.get("imgs"))) {
				rv.imgs.add(Mall.Product.picUrl(String.valueOf(img)));
			}
			reviews.add(rv);
		}
	}

	/** Copies the address into the order's parcel data (later edits of the address leave the order alone). */
	private static void ship(Order or, Mall.Address ad) {
		or.name = ad.name;
		or.phone = ad.phone;
		or.state = ad.state();
		or.city = ad.city();
		or.county = ad.county();
		or.street = ad.street;
	}

	// hooks (called under Mall's lock)

	static boolean markPaid(String no) {
		Order o = orders.get(no);
		if (o == null || o.status != UNPAID) {
			return false;
		}
		o.status = PAID;
		return true;
	}

	static boolean markShipped(String no) {
		Order o = orders.get(no);
		if (o == null || o.status != PAID || o.sStatus == 1) {
			return false;
		}
		o.status = SHIPPED;
		o.sStatus = 0;
		o.expressNo = ("2".equals(o.deliveryId) ? "ST" : "SF") + Store.nextId("mall.express", 1000000101);
		return true;
	}

	static boolean settleAfterSale(String no, boolean approve) {
		Order o = orders.get(no);
		AfterSale s = o == null ? null : latest(no, null);
		if (s == null || s.status != 0) {
			return false;
		}
		s.status = approve ? 1 : 2;
		if ("1".equals(s.type)) {
			if (approve) {
				cancel(o);
			} else {
				o.sStatus = 2;
			}
		} else {
			o.sStatus = approve ? 4 : 5;
		}
		return true;
	}

	static String status(String no) {
		Order o = orders.get(no);
		return o == null ? null : String.valueOf(o.status);
	}

	static int reviewCount(String productId) {
		int n = 0;
		for (Review rv : reviews) {
			if (rv.productId.equals(productId)) {
				n++;
			}
		}
		return n;
	}

	// helpers

	private static AfterSale latest(String no, String type) {
		for (int i = afterSales.size() - 1; i >= 0; i--) {
			AfterSale s = afterSales.get(i);
			if (s.orderNo.equals(no) && (type == null || s.type.equals(type))) {
				return s;
			}
		}
		return null;
	}

	/** Cancels an order and puts its goods back in stock. */
	private static void cancel(Order o) {
		o.status = CANCELLED;
		for (Item it : o.items) {
			it.sku.stock += it.qty;
			it.sku.product.sold = Math.max(0, it.sku.product.sold - it.qty);
		}
	}

	/** The account's own order of the order_no parameter; refuses the call when there is none. */
	private static Order needOrder(Request r, Store.Account a) {
		Order o = orders.get(r.param("order_no", ""));
		if (o == null || !o.userid.equals(a.userid)) {
			throw new StubServer.Refused("订单不存在");
		}
		return o;
	}

	private static String newOrderNo() {
		String seq = Store.nextId("mall.order", 1);
		return new SimpleDateFormat("yyyyMMddHHmm").format(new Date()) + String.format("%04d", Integer.parseInt(seq) % 10000);
	}

	/** The goods of name[sku]=qty parameters, checked against the stock; refuses the call otherwise. */
	private static Map<Mall.Sku, Integer> goods(Request r, String name) {
		Map<String, Integer> asked = Mall.indexed(r, name);
		if (asked.isEmpty()) {
			throw new StubServer.Refused("请选择要购买的商品");
		}
		Map<Mall.Sku, Integer> out = new LinkedHashMap<Mall.Sku, Integer>();
		for (Map.Entry<String, Integer> e : asked.entrySet()) {
			Mall.Sku s = Mall.skus.get(e.getKey());
			if (s == null) {
				throw new StubServer.Refused("商品不存在");
			}
			if (e.getValue() < 1) {
				throw new StubServer.Refused("购买数量不正确");
			}
			if (e.getValue() > s.stock) {
				throw new StubServer.Refused(s.product.mainTitle + " 库存不足");
			}
			out.put(s, e.getValue());
		}
		return out;
	}

	private static Map<String, Object> skuPropRows(List<Item> items) {
		Map<String, Object> skus = new LinkedHashMap<String, Object>();
		Map<String, Object> pics = new LinkedHashMap<String, Object>();
		Map<String, Object> titles = new LinkedHashMap<String, Object>();
		Map<String, Mall.Product> used = new LinkedHashMap<String, Mall.Product>();
		for (Item it : items) {
			Mall.Product p = it.sku.product;
			skus.put(it.sku.id, Json.obj("sku_id", it.sku.id, "properties_id", it.sku.propertiesId));
			pics.put(p.id, Json.obj("product_id", p.id, "pic_url", p.picUrl()));
			titles.put(p.id, Json.obj("main_title", p.mainTitle, "sub_title", p.subTitle));
			used.put(p.id, p);
		}
		return Json.obj("pd_sku_list", skus, "product_list", pics, "pd_title_list", titles, "prop", Mall.prop(used.values()));
	}

	private static Map<String, Object> itemRow(Order o, Item it) {
		int status = o.status == RECEIVED || o.status == REVIEWED ? (it.reviewed ? REVIEWED : RECEIVED) : o.status;
		return Json.obj("order_no", o.no, "item_num", String.valueOf(it.qty), "price", Mall.money(it.price),
				"sku_id", it.sku.id, "product_id", it.sku.product.id, "status", status);
	}

	// orders

	/** token, buy_goods[sku]=qty (query): the goods with prices, the total, the default address and the deliveries. */
	static Object confirm(Request r) {
		Store.Account a = r.needToken();
		Map<Mall.Sku, Integer> goods = goods(r, "buy_goods");
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		Map<String, Mall.Product> used = new LinkedHashMap<String, Mall.Product>();
		BigDecimal total = BigDecimal.ZERO;
		for (Map.Entry<Mall.Sku, Integer> e : goods.entrySet()) {
			Mall.Sku s = e.getKey();
			Mall.Product p = s.product;
			BigDecimal diff = p.originalPrice.subtract(s.price).max(BigDecimal.ZERO);
			info.put(s.id, Json.obj("sku_id", s.id, "product_id", p.id, "price", Mall.money(s.price),
					"properties_id", s.propertiesId, "pic_url", p.picUrl(), "original_price", Mall.money(p.originalPrice),
					"main_title", p.mainTitle, "sub_title", p.subTitle, "count", String.valueOf(e.getValue()),
					"diff_price", Mall.money(diff)));
			total = total.add(s.price.multiply(BigDecimal.valueOf(e.getValue())));
			used.put(p.id, p);
		}
		List<Object> deliver = new ArrayList<Object>();
		for (Map.Entry<String, String> e : Mall.deliveries.entrySet()) {
			deliver.add(Json.obj("delivery_id", e.getKey(), "delivery_name", e.getValue()));
		}
		Map<String, Object> data = Json.obj("product_price", Mall.money(total), "product_info", info,
				"prop", Mall.prop(used.values()), "deliver_info", deliver);
		Mall.Address def = Mall.defaultAddress(a.userid);
		if (def != null) {
			data.put("default_address", Mall.addressRow(def));
		}
		return StubServer.ok("获取成功", data);
	}

	/**
	 * token, itemids[sku]=qty, addressid, payment_id, buyer_remark, delivery_id (all in the query):
	 * creates the order, takes its goods from the stock and the cart. Cash on delivery (payment_id 2)
	 * answers JSON {data: order_no, total_amount}; online payment (1) answers the payment page.
	 */
	static Object add(Request r) {
		boolean online = "1".equals(r.param("payment_id", ""));
		Order o;
		try {
			o = create(r);
		} catch (StubServer.Refused e) {
			if (online) {
				return Mall.html("提交订单", "<p class=\"warn\">" + Mall.escape(e.getMessage()) + "</p>");
			}
			throw e;
		}
		if (online) {
			return payment(o);
		}
		return StubServer.ok("下单成功", Json.obj("order_no", o.no, "total_amount", Mall.money(o.total()),
				"payment_id", o.paymentId, "order_status", String.valueOf(o.status)));
	}

	private static Order create(Request r) {
		Store.Account a = r.needToken();
		String payment = r.param("payment_id", "");
		if (!payment.equals("1") && !payment.equals("2")) {
			throw new StubServer.Refused("请选择支付方式");
		}
		Mall.Address ad = Mall.ownAddress(a, r.param("addressid"));
		if (ad == null) {
			throw new StubServer.Refused("请选择收货地址");
		}
		String delivery = r.param("delivery_id", "");
		if (!Mall.deliveries.containsKey(delivery)) {
			throw new StubServer.Refused("请选择配送方式");
		}
		Map<Mall.Sku, Integer> goods = goods(r, "itemids");
		Order o = new Order();
		o.no = newOrderNo();
		o.userid = a.userid;
		o.paymentId = payment;
		o.status = payment.equals("1") ? UNPAID : PAID;
		o.deliveryId = delivery;
		o.deliveryName = Mall.deliveries.get(delivery);
		String remark = r.param("buyer_remark", "");
		o.remark = remark.equals("null") ? "" : remark;
		o.created = Mall.now();
		ship(o, ad);
		for (Map.Entry<Mall.Sku, Integer> e : goods.entrySet()) {
			Item it = new Item();
			it.sku = e.getKey();
			it.qty = e.getValue();
			it.price = it.sku.price;
			o.items.add(it);
			it.sku.stock -= it.qty;
			it.sku.product.sold += it.qty;
			Mall.takeFromCart(a, it.sku, it.qty);
		}
		orders.put(o.no, o);
		return o;
	}

	/** The stand-in payment page of an order: no money is taken, an unpaid order stays unpaid. */
	private static StubServer.Reply payment(Order o) {
		String link = "<p><a class=\"btn\" id=\"order\" href=\"javascript:startActivity.goOrderDetailActivity('"
				+ Mall.escape(o.no) + "')\">查看订单</a></p>";
		String head = "<p>订单编号：" + Mall.escape(o.no) + "</p><p>订单金额：￥" + Mall.money(o.total()) + "</p>";
		if (o.status != UNPAID) {
			return Mall.html("订单支付", "<h3>订单支付</h3>" + head + "<p>" + (o.status == CANCELLED ? "该订单已取消"
					: "2".equals(o.paymentId) ? "该订单为货到付款" : "该订单已支付") + "，无需在线付款。</p>" + link);
		}
		return Mall.html("订单支付", "<h3>订单支付</h3>" + head
				+ "<p class=\"warn\" id=\"result\">支付未完成：网银支付暂不可用，本次未扣款，订单仍为待付款状态。</p>" + link);
	}

	/** token, invoice (the order_no), in the query: the payment page. */
	static Object payPage(Request r) {
		Store.Account a = r.tokenAccount();
		if (a == null) {
			return Mall.html("订单支付", "<p class=\"warn\">请先登录</p>");
		}
		Order o = orders.get(r.param("invoice", ""));
		if (o == null || !o.userid.equals(a.userid)) {
			return Mall.html("订单支付", "<p class=\"warn\">订单不存在</p>");
		}
		return payment(o);
	}

	/** token, page, [order_status]: the account's orders, newest first, with the pictures of their goods. */
	static Object list(Request r) {
		Store.Account a = r.needToken();
		String filter = r.param("order_status", null);
		List<Order> all = new ArrayList<Order>();
		for (Order o : orders.values()) {
			if (o.userid.equals(a.userid) && (filter == null || filter.equals(String.valueOf(o.status)))) {
				all.add(o);
			}
		}
		Collections.reverse(all);
		all.sort((x, y) -> Long.compare(y.created, x.created));
		int from = (Math.max(1, r.intParam("page", 1)) - 1) * PAGE_SIZE;
		List<Object> rows = new ArrayList<Object>();
		Map<String, Object> items = new LinkedHashMap<String, Object>();
		for (int i = from; i < all.size() && i < from + PAGE_SIZE; i++) {
			Order o = all.get(i);
			rows.add(Json.obj("order_no", o.no, "order_status", String.valueOf(o.status), "create_at", Mall.date(o.created),
					"total_amount", Mall.money(o.total()), "order_s_status", String.valueOf(o.sStatus),
					"payment_id", o.paymentId));
			List<Object> pics = new ArrayList<Object>();
			for (Item it : o.items) {
				pics.add(it.sku.product.picUrl());
			}
			items.put(o.no, Json.obj("pic_url", pics));
		}
		return StubServer.ok("获取成功", Json.obj("order_list", rows, "item_arr", items, "sums", String.valueOf(all.size())));
	}

	/** token, order_no: the order with its parcel data and goods. */
	static Object detail(Request r) {
		Order o = needOrder(r, r.needToken());
		List<Object> items = new ArrayList<Object>();
		for (Item it : o.items) {
			items.add(itemRow(o, it));
		}
		Map<String, Object> pkg = Json.obj("first_name", o.name, "phone", o.phone, "g_state", o.state, "g_city", o.city,
				"g_county", o.county, "address1", o.street, "delivery_name", o.deliveryName, "express_no", o.expressNo);
		Map<String, Object> out = Json.obj("order_no", o.no, "create_at", Mall.date(o.created),
				"total_amount", Mall.money(o.total()), "order_status", String.valueOf(o.status),
				"order_s_status", String.valueOf(o.sStatus), "payment_id", o.paymentId, "buyer_remark", o.remark,
				"pkg_info", Json.arr(pkg), "item_info", items);
		out.putAll(skuPropRows(o.items));
		return StubServer.ok("获取成功", out);
	}

	/** token, order_no: the goods of an order, each with status 5 once reviewed. */
	static Object itemList(Request r) {
		Order o = needOrder(r, r.needToken());
		List<Object> items = new ArrayList<Object>();
		for (Item it : o.items) {
			items.add(itemRow(o, it));
		}
		Map<String, Object> out = Json.obj("item_info", items);
		out.putAll(skuPropRows(o.items));
		return StubServer.ok("获取成功", out);
	}

	/** token, order_no: a shipped order becomes received. */
	static Object receiveGoods(Request r) {
		Order o = needOrder(r, r.needToken());
		if (o.status != SHIPPED) {
			return StubServer.fail(o.status < SHIPPED ? "订单尚未发货" : "该订单不能确认收货");
		}
		o.status = RECEIVED;
		return StubServer.ok("已确认收货");
	}

	/** token: how many orders are unpaid (pending), shipped (to receive) and received (to review). */
	static Object statusCount(Request r) {
		Store.Account a = r.needToken();
		int[] n = new int[6];
		for (Order o : orders.values()) {
			if (o.userid.equals(a.userid)) {
				n[o.status]++;
			}
		}
		return StubServer.ok("获取成功", Json.obj("pending", String.valueOf(n[UNPAID]), "paid", String.valueOf(n[PAID]),
				"shipped", String.valueOf(n[SHIPPED]), "finish", String.valueOf(n[RECEIVED])));
	}

	/**
	 * token, order_no, product_id, sku_id, rating, exp_rating, content, qqfile1..3 (photos): reviews one
	 * item of a received order, once; the order counts as reviewed when all its items are.
	 */
	static Object uploadReview(Request r) {
		Store.Account a = r.needToken();
		Order o = needOrder(r, a);
		if (o.status != RECEIVED && o.status != REVIEWED) {
			return StubServer.fail("确认收货后才能评价");
		}
		Item item = null;
		for (Item it : o.items) {
			if (it.sku.id.equals(r.param("sku_id", "")) && it.sku.product.id.equals(r.param("product_id", it.sku.product.id))) {
				item = it;
			}
		}
		if (item == null) {
			return StubServer.fail("订单中没有该商品");
		}
		if (item.reviewed) {
			return StubServer.fail("商品已评价");
		}
		int rating = r.intParam("rating", 0);
		if (rating < 1 || rating > 5) {
			return StubServer.fail("请为商品评分");
		}
		int exp = r.intParam("exp_rating", rating);
		List<Request.Upload> photos = new ArrayList<Request.Upload>();
		for (Map.Entry<String, Request.Upload> e : r.files.entrySet()) {
			if (e.getKey().startsWith("qqfile") && e.getValue().bytes.length > 0) {
				photos.add(e.getValue());
			}
		}
		String content = r.param("content", "");
		if (content.isEmpty() && photos.isEmpty()) {
			return StubServer.fail("请输入内容或选择图片");
		}
		if (photos.size() > 3) {
			return StubServer.fail("最多可上传3张图片");
		}
		Review rv = new Review();
		rv.id = Store.nextId("mall.review", 1);
		rv.productId = item.sku.product.id;
		rv.sku = item.sku;
		rv.orderNo = o.no;
		rv.userName = a.nickname;
		rv.avatar = a.avatarUrl();
		rv.rating = rating;
		rv.expRating = exp < 1 || exp > 5 ? rating : exp;
		rv.content = content;
		for (Request.Upload u : photos) {
			rv.imgs.add(StubServer.url(Store.saveUpload("mall_rev", u)));
		}
		rv.created = Mall.now();
		rv.buyTime = o.created;
		reviews.add(rv);
		item.reviewed = true;
		boolean all = true;
		for (Item it : o.items) {
			all &= it.reviewed;
		}
		if (all) {
			o.status = REVIEWED;
		}
		return StubServer.ok("发布成功", Json.obj("review_id", rv.id));
	}

	/** token, product_id, page: a product's reviews, newest first; an empty page is refused. */
	static Object reviews(Request r) {
		String pid = r.param("product_id", "");
		List<Review> all = new ArrayList<Review>();
		for (Review rv : reviews) {
			if (rv.productId.equals(pid)) {
				all.add(rv);
			}
		}
		Collections.reverse(all);
		all.sort((x, y) -> Long.compare(y.created, x.created));
		int page = Math.max(1, r.intParam("page", 1));
		int from = (page - 1) * PAGE_SIZE;
		List<Object> rows = new ArrayList<Object>();
		for (int i = from; i < all.size() && i < from + PAGE_SIZE; i++) {
			Review rv = all.get(i);
			List<Object> imgs = new ArrayList<Object>();
			for (String u : rv.imgs) {
				imgs.add(Json.obj("url", u));
			}
			List<Object> type = new ArrayList<Object>();
			for (String[] kv : rv.sku.values()) {
				type.add(Json.obj("p_name", kv[0], "pv_alias", kv[1]));
			}
			rows.add(Json.obj("review_id", rv.id, "user_name", rv.userName, "user_avatar", rv.avatar,
					"rating", String.valueOf(rv.rating), "exp_rating", String.valueOf(rv.expRating), "content", rv.content,
					"created_at", Mall.date(rv.created), "buy_time", Mall.date(rv.buyTime), "imgs", imgs, "type", type));
		}
		if (rows.isEmpty()) {
			return StubServer.fail(page > 1 ? "没有更多评价了" : "暂无评价");
		}
		return StubServer.ok("获取成功", rows);
	}

	// after-sale

	/** token, order_no: cancels an unpaid order, or a cash-on-delivery order not yet shipped. */
	static Object cancelOrder(Request r) {
		Order o = needOrder(r, r.needToken());
		if (o.status == UNPAID || (o.status == PAID && "2".equals(o.paymentId) && o.sStatus == 0)) {
			cancel(o);
			return StubServer.ok("订单已取消");
		}
		if (o.status == PAID) {
			return StubServer.fail("订单已付款，请申请退款");
		}
		return StubServer.fail(o.status == CANCELLED ? "订单已取消" : "订单已发货，不能取消");
	}

	/**
	 * token, order_no, user_reason, type: "1" (default) asks to cancel and refund an order waiting for
	 * shipment; "2" asks for after-sale service on a received order.
	 */
	static Object addAfterSale(Request r) {
		Order o = needOrder(r, r.needToken());
		String type = r.param("type", "1");
		String reason = r.param("user_reason", "");
		if (reason.isEmpty()) {
			return StubServer.fail("请说明原因");
		}
		if (type.equals("1")) {
			if (o.status != PAID || o.sStatus != 0) {
				return StubServer.fail(o.status == PAID ? "已申请过退款" : "该订单不能申请退款");
			}
			o.sStatus = 1;
		} else if (type.equals("2")) {
			if ((o.status != RECEIVED && o.status != REVIEWED) || o.sStatus == 3) {
				return StubServer.fail(o.sStatus == 3 ? "售后申请正在处理中" : "确认收货后才能申请售后");
			}
			o.sStatus = 3;
		} else {
			return StubServer.fail("售后类型不正确");
		}
		AfterSale s = new AfterSale();
		s.orderNo = o.no;
		s.type = type;
		s.reason = reason;
		s.time = Mall.now();
		afterSales.add(s);
		return StubServer.ok("已提交申请");
	}

	/** token, order_no, type: the progress of the latest request of that type. */
	static Object getAfterSale(Request r) {
		Order o = needOrder(r, r.needToken());
		AfterSale s = latest(o.no, r.param("type", "1"));
		if (s == null) {
			return StubServer.fail("没有售后申请");
		}
		return StubServer.ok("获取成功", Json.obj("order_no", o.no, "type", s.type, "status", String.valueOf(s.status),
				"total_amount", Mall.money(o.total()), "user_reason", s.reason, "time", String.valueOf(s.time)));
	}
}
