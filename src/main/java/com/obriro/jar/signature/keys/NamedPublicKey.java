/*
 * Holds a named public key and turns it into a single text line or back. store writes the key's
 * X.509 encoding as Base64. load scans text of any number of lines and rebuilds the key from that
 * encoding through ObriroSignature's key factory.
 */
package com.obriro.jar.signature.keys;

import com.obriro.jar.signature.ObriroSignature;

import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import lombok.Value;

@Value
public class NamedPublicKey implements NamedKey {

	String name;
	PublicKey publicKey;

	public String store() {
		// Format: "name.public=<Base64 X.509>", the line NamedKeyPair.store appends.
		return name + ".public=" + Base64.getEncoder().encodeToString(publicKey.getEncoded()) + "\n";
	}

	public static NamedPublicKey load(String stored) {
		// The first ".public" line wins. Other lines, such as the private half, are skipped.
		for ( String line : stored.split("\n")) {
			// The limit of 2 keeps Base64 padding in the value: "k.public=AB==" splits into
			// "k.public" and "AB==".
			String[] keyAndValue = line.split("=", 2);
			if ( keyAndValue.length == 2 && keyAndValue[0].endsWith(".public") ) {
				// Strips the suffix, so "build-key-01.public" yields the name "build-key-01".
				String name = keyAndValue[0].substring(0, keyAndValue[0].length() - ".public".length());
				try {
					// trim drops a trailing "\r" or spaces, which the Base64 decoder would refuse.
					X509EncodedKeySpec keySpec = new X509EncodedKeySpec( Base64.getDecoder().decode(keyAndValue[1].trim()));
					return new NamedPublicKey(name, ObriroSignature.getKeyFactory().generatePublic(keySpec));
				} catch (InvalidKeySpecException e) {
					throw new IllegalArgumentException("Could not load key from string: "+line, e);
				}
			}
		}
		// Reached on empty input, or when no line has a key ending in ".public".
		throw new IllegalArgumentException("Failed to find a public key in "+stored);
	}
}
