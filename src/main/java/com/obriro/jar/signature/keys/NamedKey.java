package com.obriro.jar.signature.keys;

/**
 * Gives a key the name that ObriroSignature.signatureEntryName embeds in signature entry paths.
 */
public interface NamedKey {

	String getName();
}
