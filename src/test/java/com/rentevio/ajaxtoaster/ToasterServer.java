/*
 * Copies the services folder into a new temporary directory, lets tests overwrite files there,
 * then runs RunInJetty.main on it in a daemon thread and polls until the server answers. start
 * sets base, the URL prefix that every Client request is built on, so clients should only send
 * after start has returned. Each Client carries its own CookieManager, so two clients act as two
 * separate sessions against one server.
 */
package com.rentevio.ajaxtoaster;

import java.io.File;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * A copy of services/ in a temporary folder, served by RunInJetty.main in a thread on a free port.
 */
public class ToasterServer {

	public final File directory;
	public String base;

	public ToasterServer() throws Exception {
		directory = Files.createTempDirectory("toaster").toFile();
		Path from = new File("services").toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			// Files.walk yields each directory before its contents, so a directory is created
			// empty before its files are copied into it. The root itself relativizes to an empty
			// string and becomes directory/services.
			for (Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, directory.toPath().resolve("services").resolve(from.relativize(path).toString()),
						StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	public File file(String path) {
		return new File(directory, "services/" + path);
	}

	public ToasterServer write(String path, String text) throws Exception {
		Files.write(file(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
		return this;
	}

	/**
	 * Starts the server with -p and -d, then the given arguments, and waits for /health to answer
	 * under the given path prefix.
	 */
	public ToasterServer start(String prefix, String... arguments) throws Exception {
		int port;
		// Port 0 asks the system for a free port, and the socket is closed at once so Jetty can
		// bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String[] args = new String[arguments.length + 4];
		args[0] = "-p";
		args[1] = String.valueOf(port);
		args[2] = "-d";
		args[3] = directory.getPath();
		System.arraycopy(arguments, 0, args, 4, arguments.length);
		Thread thread = new Thread(() -> {
			try {
				RunInJetty.main(args);
			}
			catch (Exception ex) {
				// A failure here is only printed, and start then reports it by timing out.
				ex.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
		base = "http://localhost:" + port + prefix;
		Client client = new Client();
		// Up to 300 tries 100 ms apart, about 30 seconds. A refused connection throws IOException,
		// which only means the server is not listening yet.
		for (int tries = 0; tries < 300; tries++) {
			try {
				if (client.get("/health").contains("AjaxToaster version")) {
					return this;
				}
			}
			catch (java.io.IOException notYet) {
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("The server did not start on port " + port);
	}

	public ToasterServer start() throws Exception {
		return start("");
	}

	/**
	 * An HTTP client with its own cookies, so its own session.
	 */
	public class Client {

		private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
				.cookieHandler(new CookieManager()).build();

		public HttpResponse<String> send(HttpRequest.Builder request, String path) throws Exception {
			return http.send(request.uri(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
		}

		public String get(String path) throws Exception {
			return send(HttpRequest.newBuilder(), path).body().trim();
		}

		public String post(String path, String contentType, String body) throws Exception {
			return send(HttpRequest.newBuilder().header("Content-Type", contentType)
					.POST(HttpRequest.BodyPublishers.ofString(body)), path).body().trim();
		}
	}

	public Client client() {
		return new Client();
	}
}
