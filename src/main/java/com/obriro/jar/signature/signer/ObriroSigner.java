/*
 * Signs a zip by copying its entries into a new archive, hashing each one, then appending a hash
 * listing entry and an entry holding the signature over that listing. The file variant writes to a
 * temporary file beside the output, verifies it with the key's public half, and only then moves it
 * into place.
 */
package com.obriro.jar.signature.signer;

import com.obriro.jar.signature.ObriroSignature;
import com.obriro.jar.signature.keys.NamedKeyPair;
import com.obriro.jar.signature.util.SignatureUtils;
import com.obriro.jar.signature.verifier.ObriroVerifier;
import com.obriro.jar.signature.verifier.VerificationResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ObriroSigner {
    private static final Logger log = Logger.getLogger(ObriroSigner.class.getName());
    private final NamedKeyPair key;

    public ObriroSigner(NamedKeyPair key) {
        this.key = key;
    }

    public void addSignature(File inputFile, File outputFile) throws IOException {
        // Created in the output's directory so that the final renameTo stays on one file system.
        File tmpFile = File.createTempFile(".signing-" + outputFile.getName(), ".zip", outputFile.getAbsoluteFile().getParentFile());

        try {
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(inputFile))) {
                try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tmpFile))) {
                    addSignature(zis, zos);
                }
            }

            // Checks the freshly written archive before it replaces anything, so a bad signature
            // never overwrites the output.
            ObriroVerifier verifier = new ObriroVerifier(key.getPublic());
            VerificationResult result = verifier.verify(tmpFile);
            if (!result.isOK()) {
                throw new RuntimeException("Unable to verify the newly signed file " + tmpFile + " - " + result);
            }
            // An existing output is removed first because renameTo may fail when the target
            // already exists.
            if (outputFile.exists()) {
                if (!outputFile.delete()) {
                    throw new IOException("Failed to delete existing outputfile: " + outputFile);
                }
            }
            if (!tmpFile.renameTo(outputFile)) {
                throw new IOException("Failed to rename " + tmpFile + " to " + outputFile);
            }
        } finally {
            // After a successful rename the temporary name no longer exists and this delete does
            // nothing; on any failure it removes the partial archive.
            tmpFile.delete();
        }
    }

    /**
     * Signature entries are written after all copied entries, and the output stream is left open
     * for the caller to finish.
     */
    public void addSignature(ZipInputStream zipInputStream, ZipOutputStream zipOutputStream) throws IOException {
        //Copy and hash the existing entries and produce a map containing hashes
        Map<String, String> hashByName = SignatureUtils.copyAndHashEntries(zipInputStream, zipOutputStream);

        Map<String, byte[]> signatureEntries = createSignature(hashByName);

        for (Map.Entry<String, byte[]> nameAndContent : signatureEntries.entrySet()) {
            SignatureUtils.addEntry(zipOutputStream, nameAndContent.getValue(), nameAndContent.getKey());
        }
    }

    public Map<String, byte[]> createSignature(Map<String, String> hashByName) {
        // Insertion order puts the hash listing before the signature entry in the archive.
        Map<String, byte[]> contentByName = new LinkedHashMap<>();
        //Then add the computed hashes to a new entry
        byte[] hashesBytes = SignatureUtils.hashesToString(hashByName).getBytes(StandardCharsets.UTF_8);
        //Add the hashes entry
        contentByName.put(ObriroSignature.HASH_ENTRY_NAME, hashesBytes);

        Signature signature = ObriroSignature.createSignature();
        try {
            signature.initSign(key.getKeyPair().getPrivate());
            // The signature covers exactly the stored UTF-8 bytes of the listing, so a verifier
            // can recheck it over that entry's content.
            signature.update(hashesBytes);
            //Add the signature entry
            contentByName.put(ObriroSignature.signatureEntryName(key), signature.sign());
            return contentByName;
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException("Could not use the private key provided", e);
        } catch (SignatureException e) {
            throw new RuntimeException("Failed while signing the hashes", e);
        }
    }
}
