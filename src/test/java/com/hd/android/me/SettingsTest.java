/*
 * Walks the settings-side screens reached from the 我 tab: device check, account and phone screens,
 * about, privacy, version check, feedback, cache and chat history clearing, the help centre and
 * the membership payment page. Each test logs in and opens screens by tapping their labels. It
 * then checks the screen texts, the latest toast and, where the app calls the server, what the
 * server recorded or returned. Robolectric does not render web pages, so the URL a WebView last
 * loaded is fetched over HTTP and its HTML is checked.
 */
package com.hd.android.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.hd.android.AppDriver;
import com.hd.android.R;
import com.hd.android.ui.activity.ActivityVersionCheck;
import com.hd.android.ui.activity.AlterPhoneActivity;
import com.hd.android.ui.activity.CheckPhoneActivity;
import com.hd.android.ui.activity.HelpDetailActivity;
import com.hd.android.ui.activity.PhoneActivity;
import com.hd.android.ui.activity.PrivacyActivity;
import com.hd.android.ui.activity.WebPayActivity;
import com.hd.android.util.ApplicationContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/** The device check, the settings screens, the help articles and the membership payment. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	/**
	 * Returns the body of the page at url, decoded as UTF-8. The multi-argument URI constructor
	 * quotes characters a URL may not hold, so a query with Chinese text reaches the server as a
	 * valid request.
	 */
	private static String page(String url) throws Exception {
		URL u = new URL(url);
		// as the WebView sends it: non-ASCII characters percent-encoded
		String sent = new URI(u.getProtocol(), u.getAuthority(), u.getPath(), u.getQuery(), null).toASCIIString();
		try (InputStream in = new URL(sent).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Robolectric's WebView records the loaded URL without fetching it, so callers pass this URL
	 * to page to see the content.
	 */
	private static String loaded(Activity a, int webView) {
		return shadowOf((WebView) a.findViewById(webView)).getLastLoadedUrl();
	}

	@Test
	public void deviceCheckShowsTheWarrantyOfAKnownSerial() {
		Activity check = Steps.open(Steps.tab("13800000001"), "验机");
		assertTrue(check instanceof CheckPhoneActivity);
		Steps.tap(check, "查询");
		// Tapping 查询 with nothing typed gives the prompt toast.
		assertEquals("请输入序列号或者IMEI号", Steps.toast());
		AppDriver.type(check, R.id.et_search, "F2LQ8XJ0G5MR");
		Steps.tap(check, "查询");
		Steps.await(check, "warranty shown", () -> check.findViewById(R.id.showmsg).getVisibility() == View.VISIBLE);
		assertEquals("iPhone 6 64GB 深空灰色", Steps.text(check, R.id.phone_model));
		assertEquals("358763051234567", Steps.text(check, R.id.imei));
		assertEquals("未过期", Steps.text(check, R.id.tele_status));
		assertEquals("未过期", Steps.text(check, R.id.warranty_status));
		assertEquals("(2037年3月5日)", Steps.text(check, R.id.time));
		AppDriver.show(check, "me-device-check");

		// After 查询其他, an unknown serial is refused by toast and the result panel stays GONE.
		Steps.tap(check, "查询其他");
		AppDriver.type(check, R.id.et_search, "ABCDEFGHIJKL");
		Steps.tap(check, "查询");
		Steps.await(check, "refused", () -> "请输入正确的序列号或者IMEI号".equals(Steps.toast()));
		assertEquals(View.GONE, check.findViewById(R.id.showmsg).getVisibility());
	}

	@Test
	public void accountAndPhoneScreensAboutAndPrivacy() {
		Activity setting = Steps.open(Steps.tab("13800000001"), "设置");
		Activity account = Steps.open(setting, "账号管理");
		assertEquals("13800000001", Steps.text(account, R.id.phone));
		Activity change = Steps.open(account, "13800000001");
		assertEquals("你的手机号:13800000001", Steps.text(change, R.id.phone));
		assertTrue(Steps.open(change, "更换手机号") instanceof PhoneActivity);

		Activity alter = Steps.open(setting, "更换手机号");
		assertTrue(alter instanceof AlterPhoneActivity);
		AppDriver.type(alter, R.id.et_phone, "13800000009");
		AppDriver.type(alter, R.id.et_phone2, "13800000008");
		Steps.tap(alter, "完成");
		// Mismatched entries keep the screen open with a toast; matching ones make 完成 finish it.
		assertEquals("号码输入不一致", Steps.toast());
		AppDriver.type(alter, R.id.et_phone2, "13800000009");
		Steps.tap(alter, "完成");
		assertTrue(alter.isFinishing());

		assertEquals("当前版本：V3.0.2", Steps.text(Steps.open(setting, "关于我们"), R.id.tv_version));
		assertTrue(Steps.open(setting, "我的隐私") instanceof PrivacyActivity);
	}

	@Test
	public void versionCheckSaysUpToDateOrDownloadsTheNewerPackage() throws Exception {
		Activity setting = Steps.open(Steps.tab("13800000001"), "设置");
		Activity check = Steps.open(setting, "检查更新");
		assertTrue(check instanceof ActivityVersionCheck);
		Steps.awaitText(check, "已是最新版本");

		// Raising the server's latest version above the app's V3.0.2 switches the check from
		// 已是最新版本 to offering a download.
		stubserver.Me.setLatestVersion("3.1.0");
		Activity newer = Steps.open(setting, "检查更新");
		Steps.awaitText(newer, "下载最新版本");
		Steps.tap(newer, "下载最新版本");
		// the stand-in package is not signed like the app, so the app refuses to install it
		Steps.await(newer, "downloaded", () -> "下载新版本失败".equals(Steps.toast()));
		// The download is checked through its file in the external cache, whose bytes must equal
		// the package text the server serves for 3.1.0.
		File apk = new File(ApplicationContext.getInstance().getExternalCacheDir(), "update.apk");
		assertEquals("stand-in package of version 3.1.0\n",
				new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void feedbackIsSentAndAnEmptyOneRefused() {
		Activity setting = Steps.open(Steps.tab("13800000001"), "设置");
		Activity fankui = Steps.open(setting, "意见反馈");
		Steps.tap(fankui, "提交");
		assertEquals("请输入您的意见", Steps.toast());
		AppDriver.type(fankui, R.id.et_yijian, "希望增加夜间模式");
		Steps.tap(fankui, "提交");
		// The screen finishing is the sign that the server answered; the server's feedback list
		// must then hold exactly the typed text.
		Steps.await(fankui, "sent", () -> fankui.isFinishing());
		assertEquals("提交成功，感谢你的反馈", Steps.toast());
		assertEquals("[希望增加夜间模式]", stubserver.Me.feedback().toString());
	}

	@Test
	public void cacheSizeIsShownAndCleared_chatHistoryCleared() throws Exception {
		// 3 * 1024 * 1024 bytes of zeros is 3.0 MB in 1024-based units, the figure the settings
		// screen is expected to show.
		try (FileOutputStream out = new FileOutputStream(new File(ApplicationContext.CACHE_DIR, "cached.img"))) {
			out.write(new byte[3 * 1024 * 1024]);
		}
		Activity me = Steps.tab("13800000001");
		// A message from the second account gives the chat history one message to clear;
		// getMsgCount must go from 1 to 0 after the confirm dialog.
		EMMessage hello = EMMessage.createSendMessage(EMMessage.Type.TXT);
		hello.addBody(new TextMessageBody("你好"));
		hello.setFrom("13800000002");
		hello.setReceipt("13800000001");
		EMChatManager.getInstance().sendMessage(hello);

		Activity setting = Steps.open(me, "设置");
		Steps.awaitText(setting, "3.0MB");
		Steps.tap(setting, "清除缓存");
		Steps.await(setting, "cleared", () -> "清除缓存成功".equals(Steps.toast()));
		Steps.awaitText(setting, "0.0MB");
		// Clearing must empty the cache directory on disk, and a second tap then finds nothing and
		// says so.
		assertEquals(0, new File(ApplicationContext.CACHE_DIR).list().length);
		Steps.tap(setting, "清除缓存");
		assertEquals("暂无缓存", Steps.toast());

		assertEquals(1, EMChatManager.getInstance().getConversation("13800000002").getMsgCount());
		Steps.tap(setting, "清空聊天记录");
		Steps.tapInDialog("确定");
		assertEquals("清除消息记录成功", Steps.toast());
		assertEquals(0, EMChatManager.getInstance().getConversation("13800000002").getMsgCount());
	}

	@Test
	public void helpCenterOpensEachArticle() throws Exception {
		Activity me = Steps.tab("13800000001");
		Activity help = Steps.open(me, "帮助中心");
		String[] titles = { "修改密码", "收不到验证码", "退款&售后", "售后标准", "付款方式", "付款不成功", "如何选择物流",
				"查询物流信息" };
		// Help entries are tagged "1" to "8", and tag i opens titles[i - 1]. The article HTML
		// escapes &, so 退款&售后 is matched as 退款&amp;售后.
		for (int i = 1; i <= 8; i++) {
			Steps.tap(help.getWindow().getDecorView().findViewWithTag(String.valueOf(i)));
			Activity detail = AppDriver.follow(help);
			assertTrue(detail instanceof HelpDetailActivity);
			assertEquals(titles[i - 1], Steps.text(detail, R.id.title));
			String article = page(loaded(detail, R.id.webshow));
			assertTrue(article, article.contains("<h3>" + titles[i - 1].replace("&", "&amp;") + "</h3>"));
		}
		// The help centre opened from settings must be the same activity class as the one opened
		// from the 我 tab.
		Activity fromSettings = Steps.open(Steps.open(me, "设置"), "帮助中心");
		assertEquals(help.getClass(), fromSettings.getClass());
	}

	@Test
	public void membershipPaymentPageAnswersUnpaid() throws Exception {
		Activity pay = Steps.open(Steps.open(Steps.tab("13800000001"), "设置"), "会员续费");
		assertTrue(pay instanceof WebPayActivity);
		String url = loaded(pay, R.id.wb_pay);
		// The payment URL must carry a trade number and a total_fee of 1200, and fetching it must
		// return the unpaid notice.
		assertTrue(url, url.contains("/pay/alipayapi.php?trade_no=") && url.contains("total_fee=1200"));
		assertTrue(page(url).contains("本次付款没有完成，会员费未支付。"));
	}
}
