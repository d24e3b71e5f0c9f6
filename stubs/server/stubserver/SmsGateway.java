// Stand-in server (stubs/server): stands in for the SMS gateway (/msg/HttpBatchSendSM) that the app
// and the mall API send verification codes through. It sends nothing: it records each message
// (StubServer.lastSms / lastSmsCode read them back), prints it on the console, and answers in JSON.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class SmsGateway implements StubServer.Area {

	@Override
	public void register(StubServer.Routes routes) {
		routes.path("/msg/HttpBatchSendSM", this::send);
	}

	/** Records a message to one phone, as the gateway does for each phone of a batch. */
	public static void send(String mobile, String text) {
		Store.addSms(mobile, text);
		System.out.println("stub server: SMS to " + mobile + ": " + text);
	}

	/** account, pswd, mobile (comma-separated list), msg, needstatus. */
	private Object send(Request r) {
		String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String result = "0";
		String[] mobiles = r.param("mobile", "").split(",");
		if (!r.has("account") || !r.has("pswd")) {
			result = "101"; // no such account
		} else if (!r.has("msg")) {
			result = "106"; // message empty
		} else {
			for (String m : mobiles) {
				if (!m.trim().matches("1[0-9]{10}")) {
					result = "107"; // wrong phone number
				}
			}
		}
		if (!result.equals("0")) {
			return Json.obj("time", time, "result", result);
		}
		for (String m : mobiles) {
			send(m.trim(), r.param("msg"));
		}
		return Json.obj("time", time, "result", result, "msgid", Store.nextId("sms", 1));
	}
}
