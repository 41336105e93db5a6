// The show server's replacement: a static file server for the tests and the start (run: java stubs/server/StubServer.java PORT FOLDER).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/** Serves each GET path as a file under a folder; appends each POST body to the file posted/PATH there. */
public class StubServer {
	private final HttpServer server;
	private final File folder;

	public StubServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
	}

	public void start() { server.start(); }

	public void stop() { server.stop(0); }

	public int port() { return server.getAddress().getPort(); }

	private void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		boolean post = x.getRequestMethod().equals("POST");
		File f = new File(folder, post ? "posted" + path : path);
		byte[] body = new byte[0];
		int code = HttpURLConnection.HTTP_OK;
		if (path.contains("..")) {
			code = HttpURLConnection.HTTP_NOT_FOUND;
		} else if (post) {
			f.getParentFile().mkdirs();
			byte[] in = x.getRequestBody().readAllBytes();
			Files.write(f.toPath(), (new String(in, "UTF-8") + "\n").getBytes("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} else if (f.isFile()) {
			body = Files.readAllBytes(f.toPath());
			x.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "application/json");
		} else {
			code = HttpURLConnection.HTTP_NOT_FOUND;
		}
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = x.getResponseBody()) { out.write(body); }
	}

	public static void main(String[] args) throws IOException {
		StubServer s = new StubServer(Integer.parseInt(args[0]), new File(args[1]));
		s.start();
		System.out.println("StubServer on http://localhost:" + s.port() + " serving " + args[1]);
	}
}
