/*
 * Accepts a zip that is either validly signed or listed by its whole-file SHA-256 hash in a legacy
 * whitelist. Each verify call first asks the wrapped ObriroVerifier and returns its result when
 * OK. Otherwise it hashes the raw bytes and returns OK if the hash is in the whitelist, and the
 * original error if not. The whitelist is read once from the supplied stream as back-to-back
 * 32-byte hashes and then cached for all later calls.
 */
package com.obriro.jar.signature.legacy;

import com.obriro.jar.signature.ObriroSignature;
import com.obriro.jar.signature.service.ObriroVerifierService;
import com.obriro.jar.signature.verifier.ObriroVerifier;
import com.obriro.jar.signature.verifier.VerificationResult;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;

@RequiredArgsConstructor
public class ObriroLegacyVerifier implements ObriroVerifierService {

	private static final Logger log = Logger.getLogger(ObriroLegacyVerifier.class.getName());

	@NonNull private final ObriroVerifier obriroVerifier;

	@NonNull private final Supplier<InputStream> sha256Binary;
	
	@Override
	public VerificationResult verify(final File file) throws IOException {

		VerificationResult modernResult = obriroVerifier.verify(file);
		if ( modernResult.isOK() ) {
			return modernResult;
		}
		try (FileInputStream is = new FileInputStream(file)) {
			MessageDigest fileHash = ObriroSignature.createDigest();
			// The DigestInputStream updates fileHash as the bytes pass through; the copied output
			// itself is discarded.
			IOUtils.copy(new DigestInputStream(is, fileHash), NullOutputStream.NULL_OUTPUT_STREAM);
			// BigInteger reads the 32 digest bytes as a signed number; whitelist entries are built
			// the same way, so equal hashes give equal values.
			if ( getWhiteList().contains(new BigInteger(fileHash.digest())) ) {
				return VerificationResult.ok();
			}
		}
		// When the hash is not listed, the caller sees the signature error rather than a whitelist
		// miss.
		return modernResult;
	}

	@Override
	public VerificationResult verify(final byte[] content) throws IOException {
		// A byte array is checked through the stream overload, since there is no file to open.
		VerificationResult modernResult = obriroVerifier.verify(new ZipInputStream(new ByteArrayInputStream(content)));
		if ( modernResult.isOK() ) {
			return modernResult;
		}
		MessageDigest fileHash = ObriroSignature.createDigest();
		IOUtils.copy(new DigestInputStream(new ByteArrayInputStream(content), fileHash), NullOutputStream.NULL_OUTPUT_STREAM);
		if ( getWhiteList().contains(new BigInteger(fileHash.digest())) ) {
			return VerificationResult.ok();
		}
		return modernResult;
	}

	@SneakyThrows
	private Set<BigInteger> readWhitelist() {
		Set<BigInteger> whiteList = new TreeSet<>();

		assert sha256Binary != null;
		// The supplier is called once per read, and the stream it returns is closed here.
		try (InputStream is = sha256Binary.get()) {
			if ( is == null ) {
				log.warning("No legacy hashes available, will not be able to verify non-signed jars.");
				return whiteList;
			}
			// The loop ends only when readFully throws EOFException because fewer than 32 bytes
			// remain; a trailing partial hash is dropped.
			for (;;) {
				whiteList.add(new BigInteger(IOUtils.readFully(is, 32)));
			}
		} catch (EOFException eof) {
			// end of the list of 32 byte hashes
		}
		return whiteList;
	}

	/**
	 * Empty until the first getWhiteList call, then holds the set read by readWhitelist.
	 */
	private final AtomicReference<Object>whiteList = new AtomicReference<>();
	public Set<BigInteger> getWhiteList() {
		Object value = whiteList.get();
		if (value == null) {
			synchronized (whiteList) {
				value = whiteList.get();
				if (value == null) {
					// A missing resource yields an empty set, so after that only signed files
					// pass.
					final Set<BigInteger> actualValue = readWhitelist();
					value = (actualValue == null) ? whiteList : actualValue;
					whiteList.set(value);
				}
			}
		}
		return (Set<BigInteger>) ((value == whiteList) ? null : value);
	}
}
