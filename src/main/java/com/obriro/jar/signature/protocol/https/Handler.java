/*
 * Does for https what the matching http handler does: the JDK's https handler opens each
 * connection, and ValidatingHttpURLConnection wraps it with this handler's verifier.
 */
package com.obriro.jar.signature.protocol.https;

import com.obriro.jar.signature.legacy.ObriroLegacyVerifier;
import com.obriro.jar.signature.protocol.ValidatingHttpURLConnection;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

public class Handler extends sun.net.www.protocol.https.Handler {

    private final ObriroLegacyVerifier verifier;

    public Handler() {
        this.verifier = null; // Will use the default verifier instance
    }

    public Handler(ObriroLegacyVerifier verifier) {
        this.verifier = verifier;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // A null proxy routes this form through the wrapping overload as well, so no connection
        // comes back unwrapped.
        return openConnection(url, null);
    }

    @Override
    protected ValidatingHttpURLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return new ValidatingHttpURLConnection(verifier, super.openConnection(url, proxy));
    }
}
