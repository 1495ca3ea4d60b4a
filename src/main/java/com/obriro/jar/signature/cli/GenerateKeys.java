/*
 * Command-line tool that creates an RSA key pair under a given name and writes it as
 * <name>.private and <name>.public in the working directory. It refuses bad names and existing
 * files before generating anything, so no file is ever overwritten. Exit codes are 10 for wrong
 * arguments, 1 for a bad name, 2 and 3 for existing files, 4 and 5 for write failures, and 0 on
 * success.
 */
package com.obriro.jar.signature.cli;

import com.obriro.jar.signature.ObriroSignature;
import com.obriro.jar.signature.keys.NamedKeyPair;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

public class GenerateKeys {

	public static void main(String[] args) {
		if ( args.length != 1) {
			System.err.println("Syntax: GenerateKeys <key name> this will generate <key name>.public and <key name>.private");
			System.exit(10);
		}
		String name = args[0];
		// The name becomes part of file names and signature entry names, so only letters, digits
		// and '-' are allowed, 10 to 50 characters long; "build-key-01" passes.
		if ( !name.matches("[a-zA-Z0-9-]{10,50}") ) {
			System.err.println("Bad key name: it needs to be alpha-numeric including - and 10-50 chars long");
			System.exit(1);
		}
		File privateKey = new File(name+".private");
		if ( privateKey.exists() ) {
			System.err.println("Error: "+privateKey+" exists");
			System.exit(2);
		}
		File publicKey = new File(name+".public");
		if ( publicKey.exists() ) {
			System.err.println("Error: "+publicKey+" exists");
			System.exit(3);
		}
		NamedKeyPair kp = ObriroSignature.createNewKeyPair( name );
		try {
			// store() also appends the public key line, so the .private file is enough on its own
			// for signing.
			FileUtils.writeStringToFile(privateKey, kp.store(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			System.err.println("Failed to store private key");
			e.printStackTrace();
			System.exit(4);
		}
		try {
			FileUtils.writeStringToFile(publicKey, kp.getPublic().store(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			System.err.println("Failed to store public key");
			e.printStackTrace();
			System.exit(5);
		}
		System.out.println("Stored:");
		System.out.println("  "+privateKey);
		System.out.println("  "+publicKey);
		System.exit(0);
	}
}
