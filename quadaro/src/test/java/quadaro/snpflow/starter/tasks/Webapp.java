package quadaro.snpflow.starter.tasks;

import quadaro.snpflow.starter.SnpFlow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Starts the webapp as the starter does (TomcatTask, from the starter's folder) and talks to it
 * over HTTP, keeping one cookie session.
 */
public class Webapp {

	public static final String URL = "http://localhost:8085/snpflow/";

	public static final File DATABASE = new File("webapps/snpflow/WEB-INF/snpflow.h2.db");

	static {
		// One cookie store for the whole JVM, so every request, in every test class, shares the
		// session of the last log-in.
		CookieHandler.setDefault(new CookieManager());
		// The tests run in the built starter's folder: leave it without their database and logs.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			for (File file : DATABASE.getParentFile().listFiles()) {
				if (file.getName().matches("snpflow\\.(h2\\.db|trace\\.db|log.*)")) {
					file.delete();
				}
			}
		}));
	}

	/**
	 * true deletes the database file first so the start builds a new schema; false keeps the
	 * stored data.
	 */
	public static void start(boolean freshDatabase) {
		if (freshDatabase) {
			DATABASE.delete();
		}
		new TomcatTask().work();
	}

	public static void stop() {
		SnpFlow.getInstance().stopTomcat();
	}

	/** Posts the name/value pairs as a form and gives the answer's body. */
	public static String post(String path, String... pairs) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			// Only the values are URL-encoded. Names go as they stand, so they must hold no & or
			// =.
			form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		return new String(send(path, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	/**
	 * Posts a multipart form: name/value pairs, where a value of the form "file:NAME:CONTENT" is
	 * sent as a text/plain file called NAME.
	 */
	public static String upload(String path, String... pairs) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < pairs.length; i += 2) {
			String value = pairs[i + 1];
			// The boundary is fixed, so no value may itself contain "--XyZ".
			String head = "--XyZ\r\nContent-Disposition: form-data; name=\"" + pairs[i] + "\"";
			if (value.startsWith("file:")) {
				// Limit 3 lets the file content itself contain colons.
				String[] file = value.split(":", 3);
				head += "; filename=\"" + file[1] + "\"\r\nContent-Type: text/plain";
				value = file[2];
			}
			body.write((head + "\r\n\r\n" + value + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		body.write("--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		return new String(send(path, "multipart/form-data; boundary=XyZ", body.toByteArray()), StandardCharsets.UTF_8);
	}

	/** Gives the body of a GET. */
	public static byte[] get(String path) throws IOException {
		return send(path, null, null);
	}

	public static byte[] send(String path, String contentType, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(URL + path).openConnection();
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
		}
		// Answers of 400 or more give their error body instead of throwing. An absent body gives
		// an empty array.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		return in == null ? new byte[0] : in.readAllBytes();
	}
}
