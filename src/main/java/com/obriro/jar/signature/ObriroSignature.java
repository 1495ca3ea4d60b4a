/*
 * Supplies the shared settings for signing and verifying zip files: SHA-256 as the digest,
 * SHA256withRSA as the signature, and RSA-2048 for key pairs and the key factory. Each factory
 * turns NoSuchAlgorithmException into a RuntimeException, so callers have no checked exceptions to
 * handle. Signature entries go under .obriro/signature/ with the key name embedded in the entry
 * name, and ENTRIES_TO_IGNORE marks them and META-INF signature files. The bundled public key is
 * read from the class path on first request and then kept in a static field.
 */
package com.obriro.jar.signature;

import com.obriro.jar.signature.keys.NamedKey;
import com.obriro.jar.signature.keys.NamedKeyPair;
import com.obriro.jar.signature.keys.NamedPublicKey;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class ObriroSignature {

	private static final String DIGEST_NAME = "SHA-256";
	public static final String OBRIRO_SIGNATURE_ENTRY_PATH = ".obriro/signature/";
	/**
	 * Lower-casing gives ".obriro/signature/sha-256", which is both the hash entry and the prefix
	 * of every per-key signature entry.
	 */
	public static final String HASH_ENTRY_NAME = OBRIRO_SIGNATURE_ENTRY_PATH + DIGEST_NAME.toLowerCase();
	private static final String SIGNATURE_NAME = "SHA256withRSA";
	/**
	 * Case-insensitive, so "META-INF/CERT.RSA" and "meta-inf/x.sf" both match; the ".+" requires
	 * at least one character after the signature directory.
	 */
	public static final Pattern ENTRIES_TO_IGNORE = Pattern.compile("("+Pattern.quote(OBRIRO_SIGNATURE_ENTRY_PATH)+".+|meta-inf/.*(SF|RSA))", Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 captures the key name, e.g. ".obriro/signature/sha-256.build-key-01.rsa" yields
	 * "build-key-01". Unlike ENTRIES_TO_IGNORE this match is case-sensitive.
	 */
	public static final Pattern RSA_ENTRIES = Pattern.compile(Pattern.quote(HASH_ENTRY_NAME)+"\\.(.*)\\.rsa$");
	public static final String LEGACY_SHA256_WHITELIST_FILE = "/com/obriro/security/legacy/whitelist.sha256.bin";
	public static final String RSA = "RSA";
	public static final String META_INF_MANIFEST_MF = "META-INF/MANIFEST.MF";
	
	/**
	 * Inverse of RSA_ENTRIES: key "build-key-01" gives
	 * ".obriro/signature/sha-256.build-key-01.rsa".
	 */
	public static String signatureEntryName(NamedKey namedKey) {
		return HASH_ENTRY_NAME + "." + namedKey.getName() +".rsa";
	}
	
	public static NamedKeyPair createNewKeyPair(String name) {
		try {
			KeyPairGenerator rsa = KeyPairGenerator.getInstance(RSA);
			// 2048 is the modulus size in bits.
			rsa.initialize(2048);
			return new NamedKeyPair(name, rsa.generateKeyPair());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Java is broken, it must support RSA-2048"); 
		}
	}

	public static MessageDigest createDigest() {
		try {
			return MessageDigest.getInstance(DIGEST_NAME);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Java is broken, it does not know of the "+DIGEST_NAME+" message digest", e);
		}
	}
	
	public static Signature createSignature() {
		try {
			return Signature.getInstance(SIGNATURE_NAME);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Java is broken, it does not know of the "+SIGNATURE_NAME+" signature", e);
		}
	}
	
	public static KeyFactory getKeyFactory() {
		try {
			return KeyFactory.getInstance(RSA);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Java is broken, it does not know of the "+RSA+" key factory", e);
		}
	}

	
	/**
	 * Stays null until the first successful load; a failed load throws and leaves it null, so the
	 * next call tries again.
	 */
	private static NamedPublicKey obriroPublicKey;
	public static NamedPublicKey getObriroPublicKey() {
		if ( obriroPublicKey == null ) {
			// getResourceAsStream returns null rather than throwing when the resource is absent,
			// hence the explicit check below.
			try (InputStream is = ObriroSignature.class.getResourceAsStream("/com/obriro/jar/signature/Obriro-Systems.public") ) {
			    if ( is == null ) {
			    	throw new RuntimeException("Missing the Obriro-Systems.public key in the class path");
			    }
				obriroPublicKey = NamedPublicKey.load(IOUtils.toString(is, StandardCharsets.UTF_8));
			} catch (IOException ioe) {
				throw new RuntimeException("Failed while adding the default root key", ioe);
			}
		}
		return obriroPublicKey;
	}

	/**
	 * Returns the name used for a copy of the original entry with the given name.
	 * @return The name of the copied original name
	 */
	public static String orignalCopyName(String name) {
		// For example "a.class" gives "a.class.original".
		return name + ".original";
	}
}
