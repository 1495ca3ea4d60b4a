/*
 * Writes the zip files the tests verify and then tamper with. zip builds an archive from name and
 * content pairs. signed builds one the same way and signs it in place with ObriroSigner. rewrite
 * swaps or adds one entry by way of a temporary copy, and rootKey loads a key pair from the stubs
 * folder.
 */
package com.obriro.jar.signature;

import com.obriro.jar.signature.keys.NamedKeyPair;
import com.obriro.jar.signature.signer.ObriroSigner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Builds the zips the tests verify.
 */
public class TestZips {

	/**
	 * Writes a zip of the given name and content pairs.
	 */
	public static File zip(File file, String... namesAndContents) throws IOException {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
			// Even indexes are names and odd ones are contents: ("a.txt", "one") gives one entry,
			// a.txt, holding the UTF-8 bytes of "one".
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zos.putNextEntry(new ZipEntry(namesAndContents[i]));
				zos.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
				zos.closeEntry();
			}
		}
		return file;
	}

	/**
	 * Copies every entry of the zip, with the named entry's content replaced, or added when
	 * missing.
	 */
	public static void rewrite(File file, String name, byte[] content) throws IOException {
		// The copy sits next to the original, because the original is still being read while the
		// copy is written.
		File copy = new File(file.getPath() + ".copy");
		boolean replaced = false;
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(file));
				ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(copy))) {
			for (ZipEntry entry; (entry = zis.getNextEntry()) != null;) {
				zos.putNextEntry(new ZipEntry(entry.getName()));
				// The flag records whether the name was seen, so that a missing entry is appended
				// after all the others.
				replaced |= entry.getName().equals(name);
				// For the replaced entry its old bytes are never read; getNextEntry skips them.
				zos.write(entry.getName().equals(name) ? content : zis.readAllBytes());
				zos.closeEntry();
			}
			if (!replaced) {
				zos.putNextEntry(new ZipEntry(name));
				zos.write(content);
				zos.closeEntry();
			}
		}
		// REPLACE_EXISTING is needed because the original still exists.
		Files.move(copy.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static File signed(File file, NamedKeyPair key, String... namesAndContents) throws IOException {
		// The same file is both the unsigned input and the signed output.
		new ObriroSigner(key).addSignature(zip(file, namesAndContents), file);
		return file;
	}

	/**
	 * The stand-in root key whose public half every verifier trusts.
	 */
	public static NamedKeyPair rootKey() throws IOException {
		// The path is relative, so the tests must run from the project's root.
		return NamedKeyPair.load(Files.readString(Path.of("stubs/Obriro-Systems.private")));
	}
}
