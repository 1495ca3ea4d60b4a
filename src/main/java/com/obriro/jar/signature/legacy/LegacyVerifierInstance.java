/*
 * Keeps one shared ObriroLegacyVerifier that uses the whitelist bundled on the class path. It is
 * created lazily with double-checked locking on the AtomicReference, so concurrent first callers
 * build only one instance.
 */
package com.obriro.jar.signature.legacy;

import com.obriro.jar.signature.ObriroSignature;
import com.obriro.jar.signature.verifier.ObriroVerifier;

import java.util.concurrent.atomic.AtomicReference;

public class LegacyVerifierInstance {

	private static final AtomicReference<Object> defaultInstance = new AtomicReference<>();

	public static ObriroLegacyVerifier getDefaultInstance() {
		Object value = defaultInstance.get();
		if (value == null) {
			synchronized (defaultInstance) {
				value = defaultInstance.get();
				if (value == null) {
					// The supplier opens the whitelist resource only when the verifier first needs
					// the whitelist, not here.
					final ObriroLegacyVerifier actualValue = new ObriroLegacyVerifier(new ObriroVerifier(), () -> LegacyVerifierInstance.class.getResourceAsStream(ObriroSignature.LEGACY_SHA256_WHITELIST_FILE));
					// the reference itself marks a cached null value
					value = (actualValue == null) ? defaultInstance : actualValue;
					defaultInstance.set(value);
				}
			}
		}
		return (ObriroLegacyVerifier) ((value == defaultInstance) ? null : value);
	}
}
