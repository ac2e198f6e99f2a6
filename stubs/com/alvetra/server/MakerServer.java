// Stand-in for the maker's servers (statistics and collections), which can't be had here: a small
// HTTP server on this machine. It answers the statistics POST to /ws/server.php with 200, and
// GET /caponate/collections/index.php?sqlite=1&schema=<s>&v=2 with the file <s>.db of a folder.
// Runs and tests reach it as stats.example and collections.appmaker.example through a JVM hosts
// file (-Djdk.net.hosts.file).
package com.alvetra.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class MakerServer {
	private final HttpServer server;
	/** The bodies of the statistics posts received. */
	public final List<String> statistics = new ArrayList<String>();

	public MakerServer(int port, final File collections) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ws/server.php", (HttpExchange ex) -> {
			statistics.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			answer(ex, 200, "<ok/>".getBytes("UTF-8"));
		});
		server.createContext("/caponate/collections/index.php", (HttpExchange ex) -> {
			String schema = null;
			for (String p : ex.getRequestURI().getRawQuery().split("&")) {
				if (p.startsWith("schema=")) schema = URLDecoder.decode(p.substring(7), "UTF-8");
			}
			File db = schema == null ? null : new File(collections, new File(schema).getName() + ".db");
			if (db != null && db.isFile()) answer(ex, 200, Files.readAllBytes(db.toPath()));
			else answer(ex, 404, new byte[0]);
		});
		server.start();
	}

	private static void answer(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	public void stop() {
		server.stop(0);
	}
}
