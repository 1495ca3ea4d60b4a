/*
 * Command-line tool that loads a stored key pair and signs each zip named after it in place. The
 * first signing failure exits with code 3, and files signed before it stay signed.
 */
package com.obriro.jar.signature.cli;

import com.obriro.jar.signature.keys.NamedKeyPair;
import com.obriro.jar.signature.signer.ObriroSigner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

public class Sign {


	public static void main(String[] args) {
		if ( args.length < 2) {
			System.err.println("Syntax: Sign <private-key> (<zip to sign>)");
			System.exit(1);
		}
		File keyFile = new File(args[0]);
		String keyContent = null;
		try {
			keyContent = FileUtils.readFileToString(keyFile, StandardCharsets.UTF_8);
		} catch (IOException e) {
			System.err.println("Failed to load private key from " + keyFile);
			e.printStackTrace(System.err);
			System.exit(2);
		}
		// The key file must hold both the private and the public line, as written by GenerateKeys.
		NamedKeyPair key = NamedKeyPair.load(keyContent);
		System.out.println("Loaded key: " + key.getName());
		ObriroSigner signer = new ObriroSigner(key);
		for (int i = 1; i < args.length; i++) {
			File zip = new File(args[i]);
			try {
				System.out.println("Signing " + zip);
				// Source and destination are the same file, so the zip is rewritten in place.
				signer.addSignature(zip, zip);
			} catch (IOException e) {
				System.err.println("Failed to sign " + zip);
				e.printStackTrace(System.err);
				System.exit(3);
			}
		}
		System.out.println("Done");
	}
}
