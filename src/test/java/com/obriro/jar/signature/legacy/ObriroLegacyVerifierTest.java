/*
 * Tests ObriroLegacyVerifier on files and on byte arrays. The default instance accepts a zip
 * signed with the root key and refuses an unsigned one. A verifier built with a whitelist supplier
 * accepts an unsigned zip only when the digest of its whole file is listed.
 */
package com.obriro.jar.signature.legacy;

import static com.obriro.jar.signature.TestZips.rootKey;
import static com.obriro.jar.signature.TestZips.signed;
import static com.obriro.jar.signature.TestZips.zip;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obriro.jar.signature.ObriroSignature;
import com.obriro.jar.signature.verifier.ObriroVerifier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObriroLegacyVerifierTest {

	@TempDir
	Path dir;

	@Test
	void defaultInstanceAcceptsRootSignedArchive() throws Exception {
		File zip = signed(dir.resolve("root.zip").toFile(), rootKey(), "a.txt", "signed");
		// The shared default instance, which accepts archives signed with the root key.
		ObriroLegacyVerifier verifier = LegacyVerifierInstance.getDefaultInstance();
		assertTrue(verifier.verify(zip).isOK());
		assertTrue(verifier.verify(Files.readAllBytes(zip.toPath())).isOK());
		assertFalse(verifier.verify(zip(dir.resolve("plain.zip").toFile(), "a.txt", "unsigned")).isOK());
	}

	@Test
	void acceptsUnsignedArchiveOnTheWhitelistOnly() throws Exception {
		File listed = zip(dir.resolve("listed.zip").toFile(), "a.txt", "listed");
		File other = zip(dir.resolve("other.zip").toFile(), "a.txt", "other");
		// The whitelist is a single raw digest of the whole file, made with
		// ObriroSignature.createDigest.
		byte[] whitelist = ObriroSignature.createDigest().digest(Files.readAllBytes(listed.toPath()));
		// The supplier makes a new stream on each call, so the whitelist can be read again for
		// every verification below.
		ObriroLegacyVerifier verifier = new ObriroLegacyVerifier(new ObriroVerifier(), () -> new ByteArrayInputStream(whitelist));

		assertTrue(verifier.verify(listed).isOK());
		assertTrue(verifier.verify(Files.readAllBytes(listed.toPath())).isOK());
		// An unlisted zip falls back to the signature check, which fails on the missing hash
		// entry.
		assertTrue(verifier.verify(other).getError().contains("Missing .obriro/signature/sha-256"), verifier.verify(other).getError());
		assertFalse(verifier.verify(Files.readAllBytes(other.toPath())).isOK());
	}
}
