/*
 * Reads a whole stream into memory and, when the bytes look like a zip, checks them with a legacy
 * verifier (the one given, or the default instance when it is null) before returning a new stream
 * over the same bytes. A failed check logs the error and throws SecurityException, so no data is
 * returned. A static counter tallies the inputs that reached the check.
 */
package com.obriro.jar.signature.protocol;

import com.obriro.jar.signature.legacy.LegacyVerifierInstance;
import com.obriro.jar.signature.legacy.ObriroLegacyVerifier;
import com.obriro.jar.signature.util.SignatureUtils;
import com.obriro.jar.signature.verifier.VerificationResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

public class VerifiedInputStream {
    private static final Logger log = Logger.getLogger(VerifiedInputStream.class.getName());
    /**
     * Counts inputs that reached verification, whether they passed or not; it is incremented under
     * the class lock.
     */
    private static int counter = 0;


    public static InputStream verify(ObriroLegacyVerifier verifier, String name, InputStream inputStream) throws IOException {
        // The input is fully consumed here, and the buffered bytes serve both the check and the
        // returned stream.
        byte[] data = IOUtils.toByteArray(inputStream);
        ObriroLegacyVerifier verifierToUse = verifier == null ? LegacyVerifierInstance.getDefaultInstance() : verifier;
        // Only data starting with the ZIP signature "PK", or ending with a zip's end of central
        // directory record, is checked. Anything else is returned unchanged.
        if (isZip(data)) {
            synchronized (VerifiedInputStream.class) {
                counter++;
            }
            log.fine(() -> "Verifying " + name);
            VerificationResult verificationResult = verifierToUse.verify(data);
            if (!verificationResult.isOK()) {
                log.severe(() -> "Failed to verify " + name + " " + verificationResult.getError());
                throw new SecurityException("Could not verify " + name + ": " + verificationResult.getError());
            }
            log.fine(() -> "Verified " + name);
        } else {
            log.fine(() -> "Skipping verification of " + name);
        }
        return new ByteArrayInputStream(data);
    }

    private static boolean isZip(byte[] data) {
        // && binds tighter than ||, so a leading "PK" alone is enough; otherwise an end of central
        // directory record near the tail still marks the data as a zip.
        return data.length >= 2 && data[0] == 'P' && data[1] == 'K' || SignatureUtils.findEndOfCentralDirectory(data) >= 0;
    }

    public static int getCounter() {
        return counter;
    }
}
