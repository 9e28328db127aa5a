/*
 * Stand-in for the game's online score server, which can't be had. It is not the real server: a
 * small HTTP server (the JDK's own) on loopback that takes the game's record post, checks it,
 * appends it to a file and answers as the game expects.
 *
 * Start: java stubs/ScoreServer.java [port] [file]   (defaults 8080 and scores.txt)
 * The game posts to its fixed address; start the emulator's JVM with -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=<port> so that the request reaches this server.
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {
	/** The reply the game takes as accepted; it turns underscores into spaces. */
	static final String ACCEPTED = "INF/Wynik_zostal_wprowadzony.";
	static final String REJECTED = "ERR/Bad_record.";

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path file = Paths.get(args.length > 1 ? args[1] : "scores.txt");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/gamma/req", exchange -> handle(exchange, file));
		server.start();
		System.out.println("Score server on 127.0.0.1:" + port + ", records in " + file.toAbsolutePath());
	}

	static void handle(HttpExchange exchange, Path file) throws IOException {
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		String record = "POST".equals(exchange.getRequestMethod()) ? parse(body) : null;
		if (record != null) {
			synchronized (ScoreServer.class) {
				Files.write(file, (record + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
						StandardOpenOption.APPEND);
			}
		}
		System.out.println((record != null ? "stored " : "refused ") + body);
		byte[] reply = (record != null ? ACCEPTED : REJECTED).getBytes(StandardCharsets.US_ASCII);
		exchange.sendResponseHeaders(record != null ? 200 : 400, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	/**
	 * Body: MAXX3X/R/name/mode/level/time/score/extra, spaces sent as underscores. Returns the
	 * record as a tab-separated line, or null when the body is malformed.
	 */
	static String parse(String body) {
		String[] parts = body.split("/", -1);
		if (parts.length != 8 || !parts[0].equals("MAXX3X") || !parts[1].equals("R")) {
			return null;
		}
		String name = parts[2].replace('_', ' ').trim();
		if (name.isEmpty() || name.length() > 10) {
			return null;
		}
		StringBuilder line = new StringBuilder(name);
		for (int i = 3; i < 8; i++) {
			int value;
			try {
				value = Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				return null;
			}
			// mode 0..4, level, time 0..3600 s, score and extra
			if (value < 0 || i == 3 && value > 4 || i == 5 && value > 3600) {
				return null;
			}
			line.append('\t').append(value);
		}
		return line.toString();
	}
}
