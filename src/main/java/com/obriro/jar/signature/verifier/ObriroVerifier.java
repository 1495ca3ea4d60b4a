/*
 * Checks a signed zip or jar archive against a set of trusted public keys. verify reads every
 * entry once. It collects the signed hash list and the per-key signatures, computes a hash for
 * each other entry, and keeps the raw bytes of the manifest and its original copy. The hash list
 * is accepted only if a trusted key's signature over it verifies. Each listed hash is then
 * compared with the computed one, and a changed manifest passes only when its main attributes
 * match the stored original. Any archive entry that is neither in the hash list nor matched by the
 * ignore pattern fails verification.
 */
package com.obriro.jar.signature.verifier;

import com.obriro.jar.signature.ObriroSignature;
import com.obriro.jar.signature.keys.NamedPublicKey;
import com.obriro.jar.signature.util.SignatureUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;

public class ObriroVerifier {

    private static final Logger log = Logger.getLogger(ObriroVerifier.class.getName());
    /**
     * Trusted keys by name. The TreeMap keeps the names sorted, so error messages list them in
     * order, and a key added under an existing name replaces the earlier one.
     */
    Map<String, NamedPublicKey> trustedKeys = new TreeMap<>();

    /**
     * The root key from ObriroSignature is always trusted. Caller keys are put after it, so a
     * caller key with the same name as the root replaces it.
     */
    public ObriroVerifier(NamedPublicKey... publicKey) {
        final NamedPublicKey root = ObriroSignature.getObriroPublicKey();
        trustedKeys.put(root.getName(), root);
        for (NamedPublicKey pk : publicKey) {
            trustedKeys.put(pk.getName(), pk);
        }
    }

    /**
     * Closes the stream it opens, also when verification throws.
     */
    public VerificationResult verify(File inputFile) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(inputFile))) {
            return verify(zis);
        }
    }

    /**
     * Reads the stream to its end but leaves closing it to the caller. Every verification failure
     * comes back as an error result; only I/O problems are thrown.
     */
    public VerificationResult verify(ZipInputStream zipInputStream) throws IOException {
        Map<String, byte[]> manifestByName = new TreeMap<>();
        Map<String, String> actualHashByName = new TreeMap<>();
        Map<String, byte[]> signaturesByName = new TreeMap<>();

        ZipEntry entry;
        // Stays null unless the archive holds the hash entry; this is checked after the loop.
        byte[] hashes = null;
        while ((entry = zipInputStream.getNextEntry()) != null) {
            final String name = entry.getName();
            final Matcher matcher = ObriroSignature.RSA_ENTRIES.matcher(name);
            if (name.equals(ObriroSignature.HASH_ENTRY_NAME)) {
                hashes = IOUtils.toByteArray(zipInputStream);
            } else if (matcher.matches()) {
                // Group 1 of RSA_ENTRIES is taken as the name of the key that made this signature.
                // A later entry with the same key name overwrites an earlier one.
                signaturesByName.put(matcher.group(1), IOUtils.toByteArray(zipInputStream));
            } else if (name.endsWith("/") && entry.getSize() <= 0) {
                // directory
                log.finest(() -> "Ignoring directory entry: " + name);
            } else if (name.equalsIgnoreCase(ObriroSignature.META_INF_MANIFEST_MF) || name.equalsIgnoreCase(ObriroSignature.orignalCopyName(ObriroSignature.META_INF_MANIFEST_MF))) {
                // The manifest and its original copy are matched case-insensitively but stored
                // under their actual entry names. Both are buffered whole because
                // validateManifestChanges needs their full bytes, not just a hash.
                final byte[] content = IOUtils.toByteArray(zipInputStream);
                final String hash = SignatureUtils.copyAndHash(new ByteArrayInputStream(content), NullOutputStream.NULL_OUTPUT_STREAM);
                actualHashByName.put(name, hash);
                manifestByName.put(name, content);
            } else {
                // Other entries are streamed through the hash into a null sink, so their content
                // is never held in memory.
                final String hash = SignatureUtils.copyAndHash(zipInputStream, NullOutputStream.NULL_OUTPUT_STREAM);
                actualHashByName.put(name, hash);
            }
            // Skips any unread bytes so the next getNextEntry starts at the following entry.
            zipInputStream.closeEntry();
        }
        if (hashes == null) {
            return VerificationResult.error("Missing " + ObriroSignature.HASH_ENTRY_NAME);
        }
        // Only trusted keys that have a signature entry in the archive are tried. Signatures under
        // key names that are not trusted play no part in the check.
        List<NamedPublicKey> candidateKeys = trustedKeys.values().stream()
                .filter(namedPublicKey -> signaturesByName.containsKey(namedPublicKey.getName()))
                .collect(Collectors.toList());
        if (candidateKeys.isEmpty()) {
            return VerificationResult.error("Unable to find signature made with a trusted key: " + String.join(", ", trustedKeys.keySet()) + ", the keys used to sign this file were: " + String.join(", ", signaturesByName.keySet()));
        }
        // Effectively final copy, so the lambda below can capture it.
        byte[] finalHashes = hashes;
        // The hash list is accepted if any candidate signature verifies. findAny means the order
        // in which keys are tried does not matter.
        Optional<NamedPublicKey> validKey = candidateKeys
                .stream()
                .filter(namedPublicKey -> verifyHashes(finalHashes, namedPublicKey, signaturesByName.get(namedPublicKey.getName())))
                .findAny();

        if (!validKey.isPresent()) {
            return VerificationResult.error("Unable to verify the hashes in " + ObriroSignature.HASH_ENTRY_NAME + " with any trusted signature: " + candidateKeys.stream().map(NamedPublicKey::getName).collect(Collectors.joining()));
        }

        // The hash list is parsed only after its signature has been checked.
        final TreeMap<String, String> trustedHashes = SignatureUtils.parseHashes(hashes);
        for (Map.Entry<String, String> trustedNameAndHash : trustedHashes.entrySet()) {
            String name = trustedNameAndHash.getKey();
            String actualHash = actualHashByName.get(name);
            if (actualHash == null) {
                return VerificationResult.error("File is missing " + name);
            }
            String trustedHash = trustedNameAndHash.getValue();
            // A mismatched manifest is tolerated only if its main attributes equal those of the
            // stored original copy. A mismatch in any other entry fails at once.
            if (!actualHash.equals(trustedHash)) {
                if (name.equalsIgnoreCase(ObriroSignature.META_INF_MANIFEST_MF)) {
                    // The original copy is looked up under the exact name that orignalCopyName
                    // produces. A null original is reported as an error rather than skipped.
                    String errors = validateManifestChanges(manifestByName.get(ObriroSignature.orignalCopyName(name)), manifestByName.get(name));
                    if (errors != null) {
                        return VerificationResult.error(errors);
                    }
                } else {
                    return VerificationResult.error("File has wrong hash: " + name + " is " + actualHash + " but should be " + trustedHash);
                }
            }
        }
        // Second pass: every entry in the archive must be in the signed hash list or match
        // ENTRIES_TO_IGNORE, so an entry added after signing is rejected. The hash entry and the
        // signature entries were never put into actualHashByName, so they are not checked here.
        for (String file : actualHashByName.keySet()) {
            if (trustedHashes.containsKey(file)) {
                log.finest(() -> "Already validated: " + file);
            } else {
                if (ObriroSignature.ENTRIES_TO_IGNORE.matcher(file).matches()) {
                    log.fine(() -> "Ignoring traditional signature: " + file);
                } else {
                    return VerificationResult.error("Missing signature for file " + file);
                }
            }
        }
        return VerificationResult.ok();
    }

    /**
     * Returns null when the main attributes of both manifests are identical, and otherwise one
     * line per difference. Both directions are scanned so that added and removed attributes are
     * reported; a changed value appears twice, once from each side. Per-entry sections are not
     * compared.
     */
    private String validateManifestChanges(byte[] originalBytes, byte[] modifiedBytes) throws IOException {
        if (originalBytes == null) {
            return "No original copy of the manifest that was modified";
        }
        final StringBuilder sb = new StringBuilder();
        final Manifest original = new Manifest(new ByteArrayInputStream(originalBytes));
        final Manifest modified = new Manifest(new ByteArrayInputStream(modifiedBytes));

        final Attributes modMain = modified.getMainAttributes();
        final Attributes orgMain = original.getMainAttributes();

        for (Map.Entry<Object, Object> kv : orgMain.entrySet()) {
            final Object modValue = modMain.get(kv.getKey());
            if (!kv.getValue().equals(modValue)) {
                sb.append(kv.getKey()).append(" differs: ").append(kv.getValue()).append(" != ").append(modValue).append("\n");
            }
        }
        for (Map.Entry<Object, Object> kv : modMain.entrySet()) {
            final Object orgValue = orgMain.get(kv.getKey());
            if (!kv.getValue().equals(orgValue)) {
                sb.append(kv.getKey()).append(" differs: ").append(kv.getValue()).append(" != ").append(orgValue).append("\n");
            }

        }
        if (sb.length() == 0) {
            return null;
        }
        return sb.toString();
    }

    /**
     * Any key or signature problem counts as a failed check rather than an error, so verify just
     * moves on to the next candidate key.
     */
    private static boolean verifyHashes(byte[] hashes, NamedPublicKey key, byte[] signature) {
        try {
            final Signature sign = ObriroSignature.createSignature();
            sign.initVerify(key.getPublicKey());
            sign.update(hashes);
            return sign.verify(signature);
        } catch (InvalidKeyException | SignatureException e) {
            return false;
        }
    }

    /**
     * Replaces any existing key with the same name. Each verify call uses the keys present when it
     * runs.
     */
    public void addTrustedKey(NamedPublicKey key) {
        trustedKeys.put(key.getName(), key);
    }

}
