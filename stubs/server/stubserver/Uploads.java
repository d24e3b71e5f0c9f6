// Stand-in server (stubs/server): stands in for the file host of the app's servers (/upload/...):
// files uploaded through the API (kept in memory by Store) and the static files shipped in
// stubs/server/data/upload/ (the start image /upload/start_img/start320X400.png).
package stubserver;

import java.io.File;
import java.nio.file.Files;

public final class Uploads implements StubServer.Area {

	@Override
	public void register(StubServer.Routes routes) {
		routes.prefix("/upload/", this::file);
	}

	private Object file(Request r) throws Exception {
		Store.StoredFile f = Store.file(r.path);
		if (f != null) {
			return new StubServer.Reply(200, f.contentType != null && !f.contentType.startsWith("application/octet-stream")
					? f.contentType : type(r.path), f.bytes);
		}
		if (!r.path.contains("..")) {
			File disk = Data.file(r.path.substring(1));
			if (disk.isFile()) {
				return new StubServer.Reply(200, type(r.path), Files.readAllBytes(disk.toPath()));
			}
		}
		return StubServer.Reply.notFound();
	}

	private static String type(String path) {
		String p = path.toLowerCase();
		if (p.endsWith(".png")) {
			return "image/png";
		} else if (p.endsWith(".gif")) {
			return "image/gif";
		} else if (p.endsWith(".jpg") || p.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (p.endsWith(".amr")) {
			return "audio/amr";
		}
		return "application/octet-stream";
	}
}
