package com.nordeto.madonnamusicofalbum;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A test's own HTTP server on this machine: /page answers text/html, a path under /slow/ answers
 * after 300 ms, and any other path answers the given bytes as audio/mpeg.
 */
final class TrackServer implements AutoCloseable {
	final AtomicInteger requests = new AtomicInteger();

	private final HttpServer server;

	TrackServer(final int port, final byte[] track) throws IOException {
		// Port 0 takes any free port, and url() reads the port actually bound.
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			// Counted before the delay, so every path counts, including /page and /slow/ ones.
			requests.incrementAndGet();
			final String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/slow/")) {
				try {
					Thread.sleep(300);
				} catch (final InterruptedException e) {
					// Keeps the interrupt flag set; the response is still sent.
					Thread.currentThread().interrupt();
				}
			}
			final byte[] body = path.equals("/page") ? "<html></html>".getBytes() : track;
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			// An empty track gives length 0, which HttpServer takes as a chunked body of any
			// length, not as no body.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	String url(final String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		// Stops at once without waiting for open exchanges.
		server.stop(0);
	}
}
