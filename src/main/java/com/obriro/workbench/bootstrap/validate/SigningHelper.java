/*
 * Checks downloaded resources that look like zip archives with the legacy jar signature verifier,
 * and rewrites one bundle in memory after it verifies. verify reads the whole stream, sends zip
 * data to the verifier and throws SecurityException on failure; non-zip data passes through
 * unchecked. When the verified archive is the workbench bootstrap bundle without ObriroJarVerifier
 * set to true, its entries are replaced or extended with those from the jar this code is loaded
 * from. Four packages are also prepended to the manifest's Import-Package. All work is done on
 * byte arrays, so each resource is held fully in memory.
 */
package com.obriro.workbench.bootstrap.validate;

import aQute.bnd.annotation.ProviderType;

import com.obriro.jar.signature.ObriroSignature;
import com.obriro.jar.signature.legacy.LegacyVerifierInstance;
import com.obriro.jar.signature.legacy.ObriroLegacyVerifier;
import com.obriro.jar.signature.util.SignatureUtils;
import com.obriro.jar.signature.verifier.VerificationResult;
import com.obriro.workbench.bootstrap.CacheHttpURLStreamHandlerService;
import com.obriro.workbench.bootstrap.devenv.DevenvConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

@ProviderType
public class SigningHelper {

	private static final Logger logger = Logger.getLogger(SigningHelper.class.getName());
	static final String IMPORT_PACKAGE = "Import-Package";
	/**
	 * Ends with a comma because it is prefixed directly to the existing Import-Package value.
	 */
	static final String IMPORTS_TO_ADD = "javax.net.ssl,javax.naming,javax.net,javax.security.auth.x500,";

	public static InputStream patchWorkbenchBootStrap(byte[] originalBytes)
			throws IOException {
		return patchWorkbenchBootStrap(originalBytes, loadWorkbenchBootstrapPatch());
	}

	public static InputStream patchWorkbenchBootStrap(byte[] originalBytes, final Map<String, byte[]> patchEntryByName)
			throws IOException {
		// An empty patch map returns the archive unchanged, manifest included.
		if (patchEntryByName.isEmpty()) {
			return new ByteArrayInputStream(originalBytes);
		}

		ByteArrayOutputStream buffy = new ByteArrayOutputStream();
		// The zip stream is closed at the end of this block, before buffy is read, so the central
		// directory is in the returned bytes.
		try (ZipOutputStream os = new ZipOutputStream(buffy)) {
			try (ZipInputStream victim = new ZipInputStream(new ByteArrayInputStream(originalBytes))) {
				// Each entry is rewritten as a fresh ZipEntry holding only the name, so original
				// timestamps, comments and sizes are not carried over.
				for (ZipEntry entry; (entry = victim.getNextEntry()) != null;) {
					String name = entry.getName();
					byte[] patchBytes = patchEntryByName.get(name);
					if (patchBytes != null) {
						logger.fine(() -> "Replacing " + name);
						// Changes the caller's map: afterwards it holds only names absent from the
						// archive, which the loop below appends.
						patchEntryByName.remove(name);
						os.putNextEntry(new ZipEntry(name));
						IOUtils.write(patchBytes, os);
						os.closeEntry();
					} else if (name.equalsIgnoreCase(ObriroSignature.META_INF_MANIFEST_MF)) {
						logger.fine(() -> "Replacing manifest: " + name);
						os.putNextEntry(new ZipEntry(name));
						patchWorkbenchBootStrapManifest(victim, os);
						os.closeEntry();
					} else {
						logger.finest(() -> "Preserving " + name);
						os.putNextEntry(new ZipEntry(name));
						// ZipInputStream stops at the end of the current entry, so this copies
						// that entry alone.
						IOUtils.copy(victim, os);
						os.closeEntry();
					}
				}
			}
			for (Map.Entry<String, byte[]> patchEntry : patchEntryByName.entrySet()) {
				String name = patchEntry.getKey();
				byte[] bytes = patchEntry.getValue();
				logger.fine(() -> "Adding " + name);
				os.putNextEntry(new ZipEntry(name));
				IOUtils.write(bytes, os);
				os.closeEntry();
			}
		}

		return new ByteArrayInputStream(buffy.toByteArray());
	}

	static void patchWorkbenchBootStrapManifest(InputStream originalManifestStream, OutputStream os)
			throws IOException {
		Manifest manifest = new Manifest(originalManifestStream);
		String originalImports = manifest.getMainAttributes().getValue(IMPORT_PACKAGE);
		// Example: "org.osgi.framework" becomes
		// "javax.net.ssl,javax.naming,javax.net,javax.security.auth.x500,org.osgi.framework".
		manifest.getMainAttributes().putValue(IMPORT_PACKAGE, IMPORTS_TO_ADD + originalImports);
		manifest.write(os);
	}

	/**
	 * Needs the "PK" signature and at least one readable entry, or other bytes before a zip's end
	 * of central directory record. An archive with no entries and nothing before that record counts
	 * as not a zip.
	 */
	public static boolean isZip(byte[] data) {
		if (data.length < 2) {
			return false;
		} else if (data[0] == 'P' && data[1] == 'K') {
			try {
				return new ZipInputStream(new ByteArrayInputStream(data)).getNextEntry() != null
						|| SignatureUtils.findEndOfCentralDirectory(data) > 0;
			} catch (Exception e) {
				return false;
			}
		} else {
			return SignatureUtils.findEndOfCentralDirectory(data) > 0;
		}
	}

	public static InputStream verify(String name, InputStream is)
			throws IOException {
		return verify(name, is, LegacyVerifierInstance.getDefaultInstance());
	}

	public static InputStream verify(String name, InputStream is, ObriroLegacyVerifier verifier)
			throws IOException {
		// Reads the stream to its end without closing it; closing stays with the caller.
		final byte[] data = IOUtils.toByteArray(is);
		if (isZip(data)) {
			logger.fine(() -> "Verifying " + name);
			// The verifier sees the bytes as received; patching below runs only after it reports
			// OK.
			final VerificationResult verificationResult = verifier.verify(data);
			if (!verificationResult.isOK()) {
				logger.severe(() -> "Failed to verify " + name + " " + verificationResult.getError());
				throw new SecurityException("Could not verify " + name + ": " + verificationResult.getError());
			}
			logger.fine(() -> "Verified " + name);
			if (isOldWorkbenchBootStrap(data)) {
				return patchWorkbenchBootStrap(data);
			}
		} else {
			logger.fine(() -> "Skipping verification of " + name);
		}

		return new ByteArrayInputStream(data);
	}

	public static boolean isOldWorkbenchBootStrap(byte[] data)
			throws IOException {
		Manifest manifest = getManifestFromBytes(data);
		if (manifest == null) {
			return false;
		}
		Attributes ma = manifest.getMainAttributes();
		// A missing ObriroJarVerifier attribute also counts as old. The value is compared ignoring
		// case.
		return "com.obriro.workbench.bootstrap".equals(ma.getValue("Bundle-SymbolicName"))
				&& !"true".equalsIgnoreCase(ma.getValue("ObriroJarVerifier"));
	}

	public static Map<String, byte[]> loadWorkbenchBootstrapPatch()
			throws IOException {
		// When the code source is a directory, isFile fails and the empty result disables
		// patching. The location's path may be URL-encoded, a space as %20, while a "+" in a path
		// stands for itself.
		final File patchFile = new File(URLDecoder.decode(CacheHttpURLStreamHandlerService.class
				.getProtectionDomain().getCodeSource().getLocation().getPath().replace("+", "%2B"), StandardCharsets.UTF_8));
		return loadWorkbenchBootstrapPatch(patchFile);
	}

	public static Map<String, byte[]> loadWorkbenchBootstrapPatch(File patchFile)
			throws IOException {

		// TreeMap keeps names sorted, so any appended entries come out in name order.
		final Map<String, byte[]> patchEntryByName = new TreeMap<>();

		if (!patchFile.isFile()) {
			logger.warning("Cannot apply patch from non-file " + patchFile);
			return patchEntryByName;
		}
		logger.info("Reading patch from " + patchFile);

		try (ZipFile zipFile = new ZipFile(patchFile)) {
			// Skips, in any case, entries under META-INF or .obriro, directories, and entries
			// whose size is zero or unknown (-1).
			zipFile.stream()
					.filter(entry -> !entry.getName().toLowerCase().startsWith("meta-inf")
							&& !entry.getName().toLowerCase().startsWith(".obriro")
							&& !entry.isDirectory() && entry.getSize() > 0)
					.forEach(entry -> {
						logger.fine("Found patch entry " + entry.getName());
						// forEach can't throw checked exceptions, so a read failure is wrapped and
						// ends the whole load.
						try {
							patchEntryByName.put(entry.getName(), IOUtils.toByteArray(zipFile.getInputStream(entry)));
						} catch (IOException e) {
							throw new RuntimeException("Failed while reading " + entry.getName() + " from " + patchFile,
									e);
						}
					});
		}
		// An entry named after DevenvConfig with its dots turned into slashes rejects the whole
		// file; the empty map then disables patching.
		if (patchEntryByName.containsKey(DevenvConfig.class.getName().replaceAll("\\.", "/"))) {
			logger.warning("Bailing out, " + patchFile + " is not a patch, something is wrong");
			return new TreeMap<>();
		} else {
			return patchEntryByName;
		}
	}

	public static Manifest getManifestFromBytes(byte[] data)
			throws IOException {
		// The first entry named meta-inf/manifest.mf in any case wins, and Manifest reads from the
		// stream positioned at that entry.
		ZipInputStream is = new ZipInputStream(new ByteArrayInputStream(data));
		ZipEntry entry;
		while ((entry = is.getNextEntry()) != null) {
			if (entry.getName().equalsIgnoreCase("meta-inf/manifest.mf")) {
				return new Manifest(is);
			}
		}
		return null;
	}

}
