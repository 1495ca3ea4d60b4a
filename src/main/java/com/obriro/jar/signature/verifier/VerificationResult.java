package com.obriro.jar.signature.verifier;

import lombok.Value;

/**
 * The outcome of a verification: no error means the archive passed.
 */
@Value
public class VerificationResult {

	String error;

	public static VerificationResult ok() {
		return new VerificationResult(null);
	}

	public static VerificationResult error(String error) {
		return new VerificationResult(error);
	}

	public boolean isOK() {
		return error == null;
	}
}
