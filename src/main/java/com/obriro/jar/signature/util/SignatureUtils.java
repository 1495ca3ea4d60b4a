/*
 * Helpers shared by signing and checking: copying zip entries while hashing them, turning the
 * hashes into a text listing and back, writing raw entries, and finding a zip's end of central
 * directory record. copyAndHashEntries produces the name-to-hash map that hashesToString writes
 * out and parseHashes reads back.
 */
package com.obriro.jar.signature.util;

import com.obriro.jar.signature.ObriroSignature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class SignatureUtils {
    private static final Logger log = Logger.getLogger(SignatureUtils.class.getName());

    public static void addEntry(ZipOutputStream zipOutputStream, byte[] content, String name) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setSize(content.length);
        zipOutputStream.putNextEntry(entry);
        IOUtils.copy(new ByteArrayInputStream(content), zipOutputStream);
        zipOutputStream.closeEntry();
    }

    public static String hashesToString(Map<String, String> hashByName) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> nameAndHash : hashByName.entrySet()) {
            // One line per entry: hash, two spaces, name, newline; for example {"a.txt"->"ab12"}
            // gives "ab12  a.txt\n", in the map's iteration order.
            sb.append(nameAndHash.getValue()).append("  ").append(nameAndHash.getKey()).append("\n");
        }
        return sb.toString();
    }

    public static String copyAndHash(InputStream inputStream, OutputStream outputStream) throws IOException {
        MessageDigest digest = ObriroSignature.createDigest();

        DigestInputStream digestInputStream = new DigestInputStream(inputStream, digest);
        // The digest only holds the full hash once the copy has read the input to its end.
        IOUtils.copy(digestInputStream, outputStream);
        return byteArrayToHex(digest.digest());
    }

    public static String byteArrayToHex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Each byte becomes two lowercase hex digits; a byte of -1 formats as "ff", because
            // Formatter treats byte values as unsigned for %x.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Archive readers find a zip by its end of central directory record, 22 bytes plus a comment of
     * up to 65535, so other bytes may stand before its first entry. Returns the record's offset, or
     * -1 when there is none.
     */
    public static int findEndOfCentralDirectory(byte[] data) {
        // Starts at the last spot where a 22-byte record fits and scans back at most 65535 bytes
        // more. For 100 bytes, i runs from 78 down to 0; with fewer than 22 bytes the loop never
        // runs and -1 is returned.
        for (int i = data.length - 22; i >= 0 && i >= data.length - 22 - 65535; i--) {
            if (data[i] == 'P' && data[i + 1] == 'K' && data[i + 2] == 5 && data[i + 3] == 6) {
                return i;
            }
        }
        return -1;
    }

    public static TreeMap<String, String> parseHashes(byte[] hashes) {
        TreeMap<String, String> trustedHashes = new TreeMap<>(); //Note! treemap to have a predictable iteration order
        String hashesString = new String(hashes, StandardCharsets.UTF_8);
        for (String line : hashesString.split("\n")) {
            // An archive with no hashed entries, only directories for example, has an empty listing.
            if (line.isEmpty()) {
                continue;
            }
            // Limit 2 splits only at the first double space, so a name that itself holds two
            // spaces stays whole.
            String[] hashAndName = line.split("  ", 2);
            trustedHashes.put(hashAndName[1], hashAndName[0]);
        }
        return trustedHashes;
    }

    public static Map<String, String> copyAndHashEntries(ZipInputStream zipInputStream, ZipOutputStream zipOutputStream) throws IOException {
        // Sorted by name, so the listing built from it has a fixed order.
        Map<String, String> hashByName = new TreeMap<>();
        ZipEntry entry;
        while ((entry = zipInputStream.getNextEntry()) != null) {
            String name = entry.getName();
            // The first entry with a given name wins; a later one with the same name is neither
            // copied nor hashed.
            if (hashByName.get(name) != null) {
                log.fine(() -> "Ignoring duplicate entry: " + name);
            } else if (ObriroSignature.ENTRIES_TO_IGNORE.matcher(name).matches()) {
                log.fine(() -> "Ignoring existing signature entry: " + name);
            } else if (name.equalsIgnoreCase(ObriroSignature.META_INF_MANIFEST_MF)) {
                //Read the entire manifest, since it is written twice
                byte[] content = IOUtils.toByteArray(zipInputStream);

                //Copy the original 
                zipOutputStream.putNextEntry(new ZipEntry(name));
                // The manifest name is matched ignoring case, and its content, buffered above, is
                // written twice, first under its own name.
                String hash = copyAndHash(new ByteArrayInputStream(content), zipOutputStream);
                hashByName.put(name, hash);
                zipOutputStream.closeEntry();

                // Write the manifest again under the copy name
                String copyName = ObriroSignature.orignalCopyName(name);
                zipOutputStream.putNextEntry(new ZipEntry(copyName));
                copyAndHash(new ByteArrayInputStream(content), zipOutputStream);
                // The copy shares the original's hash because its bytes are identical.
                hashByName.put(copyName, hash);
                zipOutputStream.closeEntry();
            } else {
                //Otherwise compute and add the entry
                zipOutputStream.putNextEntry(new ZipEntry(name));
                String hash = copyAndHash(zipInputStream, zipOutputStream);
                // Directory entries are still copied but left out of the listing when their size
                // is zero or unknown (-1).
                if (name.endsWith("/") && entry.getSize() <= 0) {
                    log.finest(() -> "Ignoring directory entry: " + name);
                } else {
                    hashByName.put(name, hash);
                }
                zipOutputStream.closeEntry();
            }

            zipInputStream.closeEntry();
        }
        return hashByName;
    }

}
