/*
 * Holds an RSA key pair together with its name, as an immutable Lombok value. The text form is
 * "<name>.private=<Base64 PKCS#8>" on one line, followed by the public key's own stored form. load
 * reads the public part first to learn the name, then looks for the line holding the matching
 * private key.
 */
package com.obriro.jar.signature.keys;

import com.obriro.jar.signature.ObriroSignature;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import lombok.Value;

@Value
public class NamedKeyPair implements NamedKey {
	
	String name;
	KeyPair keyPair;

	public NamedPublicKey getPublic() {
		return new NamedPublicKey(name, keyPair.getPublic());
	}

	public String store() {
		return name + ".private=" + Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()) + "\n" + getPublic().store();
	}

	public static NamedKeyPair load(String stored) {
		NamedPublicKey publicKey = NamedPublicKey.load(stored);
		for ( String line : stored.split("\n")) {
			// A limit of 2 keeps any '=' padding at the end of the Base64 value inside the second
			// part.
			String[] keyAndValue = line.split("=", 2);
			if ( keyAndValue[0].equals(publicKey.getName() + ".private") ) {
				try {
					PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec( Base64.getDecoder().decode(keyAndValue[1]));
					PrivateKey privateKey = ObriroSignature.getKeyFactory().generatePrivate(keySpec);
					KeyPair keyPair = new KeyPair( publicKey.getPublicKey(), privateKey);
					return new NamedKeyPair(publicKey.getName(), keyPair);
				} catch (Exception e) {
					throw new RuntimeException("Could not load key from string: "+line, e);
				}
			}
		}
		// Reached when no line starts with "<name>.private", for example when a .public file is
		// given instead.
		throw new IllegalArgumentException("Failed to find private key for "+publicKey+" in "+stored);
	}

	/**
	 * Compares names and the encoded bytes of both keys, so two pairs loaded separately from the
	 * same text are equal.
	 */
	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof NamedKeyPair))
			return false;
		NamedKeyPair other = (NamedKeyPair) o;
		if (!name.equals(other.name))
			return false;
		if (!Arrays.equals(keyPair.getPrivate().getEncoded(), other.keyPair.getPrivate().getEncoded()))
			return false;
		return Arrays.equals(keyPair.getPublic().getEncoded(), other.keyPair.getPublic().getEncoded());
	}
}
