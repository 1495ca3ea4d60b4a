package com.obriro.jar.signature.cli;

import com.obriro.jar.signature.keys.NamedPublicKey;
import com.obriro.jar.signature.verifier.ObriroVerifier;
import com.obriro.jar.signature.verifier.VerificationResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

public class Verify {

	public static void main(String[] args) {
		if (args.length < 1) {
			System.err.println("Syntax: Verify (<zip to verify>)");
			System.exit(200);
		}
		ObriroVerifier verifier = new ObriroVerifier();
		// Set with -Dtrusted=a.public,b.public; each comma-separated path is read as a stored
		// public key.
		String trusted = System.getProperty("trusted");
		if ( trusted != null ) {
			for ( String keyFileName: trusted.split(",")) {
				File keyFile = new File(keyFileName);
				String keyContent = null;
				try {
					keyContent = FileUtils.readFileToString(keyFile, StandardCharsets.UTF_8);
				} catch (IOException e) {
					System.err.println("Failed to load public key from "+keyFile);
					e.printStackTrace(System.err);
					System.exit(201);
				}
				NamedPublicKey key = NamedPublicKey.load(keyContent);
				System.out.println("Loaded key: " + key.getName() );
				verifier.addTrustedKey(key);
			}
		}
		int errors = 0;
		for (String zipFile : args) {
			File inputFile = new File(zipFile);
			try {
				VerificationResult result = verifier.verify(inputFile);
				if ( result.isOK() ) {
					System.out.println(inputFile+"\tOK");
				} else {
					System.out.println(inputFile+"\t"+result.getError());
					errors++;
				}
			} catch ( IOException e ) {
				System.err.println("Failed while verifying " + inputFile);
				e.printStackTrace(System.err);
				// An I/O failure stops the run at once, unlike a failed verification, which is
				// counted and skipping continues.
				System.exit(203);
			}
		}
		System.exit(errors);
	}
}
