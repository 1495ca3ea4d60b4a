/*
 * Tests ObriroVerifier with a key pair made once for the class. Each test signs a zip holding a
 * manifest and one file, changes it through TestZips.rewrite and checks isOK or a part of the
 * error message. The cases are trust in the signer's key, changed and added entries, a replaced
 * hash list, and which manifest changes pass.
 */
package com.obriro.jar.signature.verifier;

import static com.obriro.jar.signature.TestZips.rewrite;
import static com.obriro.jar.signature.TestZips.signed;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obriro.jar.signature.ObriroSignature;
import com.obriro.jar.signature.keys.NamedKeyPair;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObriroVerifierTest {

	/**
	 * CRLF line endings, with a blank line that closes the main section, as in jar manifests.
	 */
	private static final String MANIFEST = "Manifest-Version: 1.0\r\nBundle-Version: 1.0\r\n\r\n";

	static NamedKeyPair key;
	@TempDir
	Path dir;

	@BeforeAll
	static void createKey() {
		// Generated once in @BeforeAll, because making a key pair is slow compared with the tests.
		key = ObriroSignature.createNewKeyPair("build-key-01");
	}

	/**
	 * Rewrites signed.zip each time, so a second call in the same test starts again from an
	 * untouched signed file.
	 */
	private File signedZip() throws Exception {
		return signed(dir.resolve("signed.zip").toFile(), key, "META-INF/MANIFEST.MF", MANIFEST, "a/b.txt", "content");
	}

	private VerificationResult verify(File zip) throws Exception {
		// A verifier that trusts this test key's public half.
		return new ObriroVerifier(key.getPublic()).verify(zip);
	}

	@Test
	void acceptsSignedZipWithTrustedKeyOnly() throws Exception {
		File zip = signedZip();
		assertTrue(verify(zip).isOK(), verify(zip).toString());
		// A verifier given no key does not trust build-key-01, and its error names that key.
		VerificationResult untrusted = new ObriroVerifier().verify(zip);
		assertFalse(untrusted.isOK());
		assertTrue(untrusted.getError().contains("build-key-01"), untrusted.getError());
	}

	@Test
	void refusesChangedAndAddedEntries() throws Exception {
		File changed = signedZip();
		rewrite(changed, "a/b.txt", "changed".getBytes(StandardCharsets.UTF_8));
		assertTrue(verify(changed).getError().contains("wrong hash"), verify(changed).getError());

		File added = signedZip();
		rewrite(added, "a/c.txt", "added".getBytes(StandardCharsets.UTF_8));
		assertTrue(verify(added).getError().contains("Missing signature for file a/c.txt"), verify(added).getError());
	}

	@Test
	void refusesSignatureOfOtherHashes() throws Exception {
		File zip = signedZip();
		// A hash list with other content no longer matches the signature made over the original
		// list; each line is a hash, two spaces and an entry name.
		rewrite(zip, ObriroSignature.HASH_ENTRY_NAME, "00  a/b.txt\n".getBytes(StandardCharsets.UTF_8));
		assertTrue(verify(zip).getError().contains("Unable to verify the hashes"), verify(zip).getError());
	}

	@Test
	void acceptsManifestChangedOutsideItsMainAttributesOnly() throws Exception {
		File entryAttributes = signedZip();
		// Adds a per-entry section after the main section, leaving the main attributes as signed.
		rewrite(entryAttributes, "META-INF/MANIFEST.MF", (MANIFEST + "Name: a/b.txt\r\nX-Added: yes\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		assertTrue(verify(entryAttributes).isOK(), verify(entryAttributes).toString());

		File mainAttributes = signedZip();
		// Only the Bundle-Version line is followed by the blank line, so only its value becomes
		// 2.0.
		rewrite(mainAttributes, "META-INF/MANIFEST.MF", MANIFEST.replace("1.0\r\n\r\n", "2.0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		assertTrue(verify(mainAttributes).getError().contains("Bundle-Version differs"), verify(mainAttributes).getError());
	}
}
