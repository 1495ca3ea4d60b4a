/*
 * Wraps an HttpURLConnection and forwards the request setup, connecting and header access to it
 * unchanged. Only getInputStream differs: it passes the wrapped connection's stream through
 * VerifiedInputStream.verify, together with the verifier and the URL text. The verified stream is
 * made on the first call and kept in a field. Request properties must therefore be set before the
 * content is read, as with any HttpURLConnection. Every setter here goes straight to the wrapped
 * connection.
 */
package com.obriro.jar.signature.protocol;

import com.obriro.jar.signature.legacy.ObriroLegacyVerifier;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * Wraps a connection opened by the JDK's handler. The request and the response headers go to the
 * wrapped connection; the content is verified before the caller reads any of it.
 */
public class ValidatingHttpURLConnection extends HttpURLConnection {

    /**
     * Handed as is to VerifiedInputStream.verify on each attempt to open the content.
     */
    private final ObriroLegacyVerifier verifier;
    /**
     * Does all the network work; every overridden method except getInputStream only forwards to
     * it.
     */
    private final HttpURLConnection connection;
    /**
     * Null until getInputStream first succeeds.
     */
    private InputStream inputStream;

    /**
     * A null verifier means the default instance.
     */
    public ValidatingHttpURLConnection(ObriroLegacyVerifier verifier, URLConnection connection) {
        // Uses the wrapped connection's URL, so getURL, which getInputStream passes to the
        // verifier, matches what was actually requested.
        super(connection.getURL());
        this.verifier = verifier;
        // Throws ClassCastException when the given connection is not HTTP.
        this.connection = (HttpURLConnection) connection;
    }

    /**
     * synchronized so that two threads calling at once cannot both read and verify the wrapped
     * stream.
     */
    @Override
    public synchronized InputStream getInputStream() throws IOException {
        // The content is read and verified once; later calls get the same stream.
        if (inputStream == null) {
            // If verify throws, the field stays null; HandlerTest expects a refused zip to surface
            // here as SecurityException.
            inputStream = VerifiedInputStream.verify(verifier, getURL().toString(), connection.getInputStream());
        }
        return inputStream;
    }

    @Override
    public void connect() throws IOException {
        connection.connect();
    }

    @Override
    public void disconnect() {
        connection.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return connection.usingProxy();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        connection.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return connection.getRequestMethod();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        connection.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return connection.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return connection.getRequestProperties();
    }

    /**
     * The status and headers live in the wrapped connection, which received the response.
     */
    @Override
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    @Override
    public String getHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        return connection.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return connection.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return connection.getHeaderFields();
    }
}
