/*
 * Serves files from a temporary folder through a local HttpServer and opens them with the
 * protocol's http Handler. A zip signed with the root key and a plain text file come back byte for
 * byte. An unsigned zip, with or without a text prefix, makes getInputStream throw
 * SecurityException. The server echoes the userid request header as X-Userid, which shows that
 * request properties and response headers still reach the wrapped connection.
 */
package com.obriro.jar.signature.protocol;

import static com.obriro.jar.signature.TestZips.rootKey;
import static com.obriro.jar.signature.TestZips.signed;
import static com.obriro.jar.signature.TestZips.zip;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obriro.jar.signature.protocol.http.Handler;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HandlerTest {

	@TempDir
	Path dir;
	HttpServer server;

	@BeforeEach
	void serve() throws Exception {
		// Signed with the root key, which the default verifier accepts.
		signed(dir.resolve("signed.zip").toFile(), rootKey(), "a.txt", "signed");
		zip(dir.resolve("unsigned.zip").toFile(), "a.txt", "unsigned");
		// Archive readers still open a zip with other bytes before its first entry.
		Files.writeString(dir.resolve("prefixed.zip"), "#!/bin/sh\n");
		// Appends the unsigned zip's bytes after the shell line.
		Files.write(dir.resolve("prefixed.zip"), Files.readAllBytes(dir.resolve("unsigned.zip")), StandardOpenOption.APPEND);
		Files.writeString(dir.resolve("notes.txt"), "PLAIN TEXT");
		// Port 0 makes the system choose a free port; open reads it back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Drops the leading "/", so "/signed.zip" maps to dir/signed.zip.
			byte[] body = Files.readAllBytes(dir.resolve(exchange.getRequestURI().getPath().substring(1)));
			// String.valueOf yields "null" when the header is absent.
			exchange.getResponseHeaders().add("X-Userid", String.valueOf(exchange.getRequestHeaders().getFirst("userid")));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	private HttpURLConnection open(String name) throws Exception {
		String spec = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
		// Passing the Handler to the URL constructor uses it for this URL alone, without
		// installing a stream handler factory.
		return (HttpURLConnection) new URL(null, spec, new Handler()).openConnection();
	}

	@Test
	void passesSignedZipsAndOtherContent() throws Exception {
		HttpURLConnection connection = open("signed.zip");
		connection.setRequestProperty("userid", "user-1");
		try (InputStream is = connection.getInputStream()) {
			assertArrayEquals(Files.readAllBytes(dir.resolve("signed.zip")), is.readAllBytes());
		}
		// Status and headers are still readable after the body has been consumed.
		assertEquals(200, connection.getResponseCode());
		assertEquals("user-1", connection.getHeaderField("X-Userid"));
		// Content that is not a zip is returned unchanged.
		try (InputStream is = open("notes.txt").getInputStream()) {
			assertEquals("PLAIN TEXT", new String(is.readAllBytes()));
		}
	}

	@Test
	void refusesUnsignedZip() throws Exception {
		HttpURLConnection connection = open("unsigned.zip");
		assertThrows(SecurityException.class, connection::getInputStream);
		// The prefix does not keep the unsigned zip from being refused.
		assertThrows(SecurityException.class, open("prefixed.zip")::getInputStream);
	}
}
