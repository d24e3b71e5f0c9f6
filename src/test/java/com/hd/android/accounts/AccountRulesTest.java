/*
 * Posts registration forms straight to the stub server over HttpURLConnection, as the app does,
 * and checks the server's own message for each refusal. An SMS code is requested first so that the
 * server holds a code for the new phone. The three refusals each change one field of an otherwise
 * valid form. The valid form is sent last, because it registers the name and the phone.
 */
package com.hd.android.accounts;

import static org.junit.Assert.assertEquals;

import com.hd.android.AppDriver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The server's own checks of a registration, which the register screen's checks come before
 * (a taken name, a registered phone, a wrong code), asked over HTTP as the app asks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox of the other tests that start the server
public class AccountRulesTest {

	private static final String REGISTER = "https://mall.app.example/api/register?&v=3.0.2&p=android";

	@Before
	public void fresh() {
		AppDriver.server();
		StubServer.reset();
	}

	@Test
	public void registerRefusesTakenNameRegisteredPhoneAndWrongCode() throws Exception {
		post("http://mall.app.example/api/get_sms?", "mobile", "13900000009");
		String code = StubServer.lastSmsCode("13900000009");
		// Any four-digit code other than the real one: if the real code is 1111, 2222 is used
		// instead.
		String wrong = code.equals("1111") ? "2222" : "1111";
		assertEquals("用户名已存在", post(REGISTER, "username", "华强数码", "password", "abc123", "mobile", "13900000009", "code", code).getString("msg"));
		assertEquals("该号码已被注册", post(REGISTER, "username", "新城通讯", "password", "abc123", "mobile", "13800000001", "code", code).getString("msg"));
		assertEquals("验证码错误", post(REGISTER, "username", "新城通讯", "password", "abc123", "mobile", "13900000009", "code", wrong).getString("msg"));
		// Success is the value "1" in the code field, not a message. It has to come after the
		// refusals, because it takes the name.
		assertEquals("1", post(REGISTER, "username", "新城通讯", "password", "abc123", "mobile", "13900000009", "code", code).getString("code"));
	}

	/**
	 * Joins the alternating name and value arguments into a form body; an odd count throws on the
	 * missing value. Only values are URL-encoded in UTF-8, for example ("mobile", "13900000009")
	 * gives mobile=13900000009. The JSON body of the answer is returned.
	 */
	private static JSONObject post(String url, String... nameValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// HttpURLConnection throws here on a 4xx or 5xx status, so an error status fails the test
		// rather than parsing an error page.
		try (InputStream in = c.getInputStream()) {
			in.transferTo(body);
		}
		return new JSONObject(body.toString("UTF-8"));
	}
}
