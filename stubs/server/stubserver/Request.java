// Stand-in server (stubs/server): one parsed HTTP request — query string, urlencoded form or
// multipart form (text fields and uploaded files), as the app's HTTP client sends them.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public final class Request {

	/** One uploaded file of a multipart form. */
	public static final class Upload {
		public final String fileName;
		public final String contentType;
		public final byte[] bytes;

		Upload(String fileName, String contentType, byte[] bytes) {
			this.fileName = fileName;
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	public final String method;
	public final String path;
	public final String host;
	public final boolean https;
	/** Query parameters, then form fields (form fields win in param()). */
	public final Map<String, List<String>> query = new LinkedHashMap<String, List<String>>();
	public final Map<String, List<String>> form = new LinkedHashMap<String, List<String>>();
	public final Map<String, Upload> files = new LinkedHashMap<String, Upload>();

	Request(HttpExchange ex, boolean https) throws IOException {
		this.method = ex.getRequestMethod();
		this.path = ex.getRequestURI().getRawPath() == null ? "/" : decode(ex.getRequestURI().getRawPath());
		String h = ex.getRequestHeaders().getFirst("Host");
		this.host = h == null ? "" : h;
		this.https = https;
		parseUrlEncoded(ex.getRequestURI().getRawQuery(), query);
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && body.length > 0) {
			String lower = type.toLowerCase();
			if (lower.startsWith("application/x-www-form-urlencoded")) {
				parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
			} else if (lower.startsWith("multipart/form-data")) {
				parseMultipart(body, boundary(type));
			}
		}
	}

	/** The named form field or query parameter, or null. */
	public String param(String name) {
		List<String> v = form.get(name);
		if (v == null) {
			v = query.get(name);
		}
		return v == null || v.isEmpty() ? null : v.get(0);
	}

	/** The named parameter, trimmed, or def when it is missing or empty. */
	public String param(String name, String def) {
		String v = param(name);
		return v == null || v.trim().isEmpty() ? def : v.trim();
	}

	/** True when the parameter is present and not blank. */
	public boolean has(String name) {
		return param(name, null) != null;
	}

	/** The parameter as an int, or def. */
	public int intParam(String name, int def) {
		try {
			return Integer.parseInt(param(name, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The uploaded file of that field, or null (also null for an empty file). */
	public Upload file(String name) {
		Upload u = files.get(name);
		return u == null || u.bytes.length == 0 ? null : u;
	}

	/** The account of the "token" parameter (mall API), or null. */
	public Store.Account tokenAccount() {
		return Store.byToken(param("token"));
	}

	/** The account of the "token" parameter; refuses the call when there is none. */
	public Store.Account needToken() {
		Store.Account a = tokenAccount();
		if (a == null) {
			throw new StubServer.Refused("请先登录");
		}
		return a;
	}

	/** The account of the "userid" parameter (app API); refuses the call when there is none. */
	public Store.Account needUser() {
		Store.Account a = Store.byId(param("userid"));
		if (a == null) {
			throw new StubServer.Refused("用户不存在");
		}
		return a;
	}

	@Override
	public String toString() {
		return method + " " + host + path + " query=" + query + " form=" + form + " files=" + files.keySet();
	}

	private static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private static void parseUrlEncoded(String raw, Map<String, List<String>> into) {
		if (raw == null) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			add(into, URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static void add(Map<String, List<String>> into, String k, String v) {
		List<String> l = into.get(k);
		if (l == null) {
			l = new ArrayList<String>();
			into.put(k, l);
		}
		l.add(v);
	}

	private static String boundary(String type) {
		for (String part : type.split(";")) {
			part = part.trim();
			if (part.toLowerCase().startsWith("boundary=")) {
				String b = part.substring(9);
				if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1) {
					b = b.substring(1, b.length() - 1);
				}
				return b;
			}
		}
		return null;
	}

	private void parseMultipart(byte[] body, String boundary) {
		if (boundary == null) {
			return;
		}
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break; // closing delimiter
			}
			start = skipLine(body, start);
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
				end -= 2;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd >= 0 && headersEnd <= end) {
				String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
				byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, end));
				part(headers, content);
			}
			pos = next;
		}
	}

	private void part(String headers, byte[] content) {
		String name = null;
		String fileName = null;
		String type = null;
		for (String line : headers.split("\r\n")) {
			String lower = line.toLowerCase();
			if (lower.startsWith("content-disposition:")) {
				name = attribute(line, "name");
				fileName = attribute(line, "filename");
			} else if (lower.startsWith("content-type:")) {
				type = line.substring(13).trim();
			}
		}
		if (name == null) {
			return;
		}
		if (fileName != null || (type != null && !type.toLowerCase().startsWith("text/plain"))) {
			files.put(name, new Upload(fileName, type, content));
		} else {
			add(form, name, new String(content, StandardCharsets.UTF_8));
		}
	}

	private static String attribute(String line, String attr) {
		for (String p : line.split(";")) {
			p = p.trim();
			if (p.toLowerCase().startsWith(attr + "=")) {
				String v = p.substring(attr.length() + 1).trim();
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	private static int skipLine(byte[] b, int from) {
		for (int i = from; i + 1 < b.length; i++) {
			if (b[i] == '\r' && b[i + 1] == '\n') {
				return i + 2;
			}
		}
		return b.length;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
