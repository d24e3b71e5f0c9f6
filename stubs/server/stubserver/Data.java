// Stand-in server (stubs/server): reads the data files in stubs/server/data/ (the data only a
// server would hold: areas, brands, versions, seed accounts, ...). The folder is taken relative to
// the working directory (the project root in Maven runs) unless -Dstub.data=DIR names another.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Data {

	private Data() {
	}

	/** The data folder. */
	public static File dir() {
		return new File(System.getProperty("stub.data", "stubs/server/data"));
	}

	/** A file in the data folder. */
	public static File file(String name) {
		return new File(dir(), name);
	}

	/** Parses a JSON file of the data folder. */
	public static Object load(String name) {
		try {
			return Json.parse(new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("stub server: cannot read " + file(name).getAbsolutePath(), e);
		}
	}

	// helpers to walk parsed JSON

	@SuppressWarnings("unchecked")
	public static Map<String, Object> map(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	public static List<Object> list(Object o) {
		return o == null ? new ArrayList<Object>() : (List<Object>) o;
	}

	/** A field as text ("" when missing). */
	public static String str(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v == null ? "" : String.valueOf(v);
	}
}
