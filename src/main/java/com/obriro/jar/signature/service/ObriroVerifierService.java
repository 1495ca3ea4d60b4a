/*
 * Contract for checking a signature on either a file on disk or archive bytes already in memory,
 * each check returning a VerificationResult.
 */
package com.obriro.jar.signature.service;

import com.obriro.jar.signature.verifier.VerificationResult;

import java.io.File;
import java.io.IOException;

public interface ObriroVerifierService {
    VerificationResult verify(File targetFile) throws IOException;
    VerificationResult verify(byte[] targetData) throws IOException;
}
