/*
 * Opens connections for an OSGi URL handler service. http and https URLs are re-created with the
 * signature library's own protocol handlers, and the connection gets jnlptoken and userid request
 * properties from JnlpTokenHolder. Any other protocol, including the other three in
 * PROTOCOLS_TO_HANDLE, fails with a RuntimeException.
 */
package com.obriro.workbench.bootstrap.validate;

import aQute.bnd.annotation.ProviderType;

import com.obriro.jar.signature.protocol.http.Handler;
import com.obriro.workbench.bootstrap.JnlpTokenHolder;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Logger;

import org.osgi.service.url.AbstractURLStreamHandlerService;

@ProviderType
public class ValidatingURLStreamHandlerService
	extends AbstractURLStreamHandlerService {
	private static final Logger logger = Logger.getLogger(ValidatingURLStreamHandlerService.class.getName());

	public static final String[] PROTOCOLS_TO_HANDLE = { "http", "https", "ftp", "netdoc", "jar" };

	@Override
	public URLConnection openConnection(URL originalUrl)
			throws IOException {

		logger.info(() -> "Validating: " + originalUrl.toString());

		final URL url;
		if (originalUrl.getProtocol().equals("http")) {
			// Passing the handler explicitly makes the URL use it instead of the handler
			// registered for the protocol.
			url = new URL(null, originalUrl.toString(), new Handler());
		} else if (originalUrl.getProtocol().equals("https")) {
			url = new URL(null, originalUrl.toString(), new com.obriro.jar.signature.protocol.https.Handler());
		} else {
			throw new RuntimeException("Only http and https is allowed: " + originalUrl.toString());
		}

		URLConnection connection = url.openConnection();

		// Set before the connection is returned, so the values are sent when the caller connects.
		connection.setRequestProperty("jnlptoken", JnlpTokenHolder.getInstance().getJnlpToken());
		connection.setRequestProperty("userid", JnlpTokenHolder.getInstance().getUserId());
		return connection;
	}
}
