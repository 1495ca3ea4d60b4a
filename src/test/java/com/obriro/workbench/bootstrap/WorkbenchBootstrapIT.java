/*
 * Starts Apache Felix with the OBR bundles and target/security.jar, backed by a local Python
 * server of generated bundles. @BeforeAll calls WorkbenchProgressBootstrapper.bootstrap once. The
 * static fields keep the framework, context, cache folder, recorded progress and returned count,
 * so each test inspects or extends that single run. The tests cover the deployed bundles and
 * progress, reads through cachehttp: from the cache, refusal of unsigned jars, and patching of an
 * old bootstrap bundle. They need bash, python3 and a prior build into target/.
 */
package com.obriro.workbench.bootstrap;

import static com.obriro.jar.signature.TestZips.rootKey;
import static com.obriro.jar.signature.TestZips.signed;
import static com.obriro.jar.signature.TestZips.zip;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarInputStream;

import javax.jnlp.DownloadServiceListener;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Starts Apache Felix with the built bundle against stubs/bundle_server.py serving the bundles of
 * stubs/make-bundles.sh, as stubs/Launcher.java does.
 */
class WorkbenchBootstrapIT {

	@TempDir
	static Path dir;
	static Path bundles;
	static Path cache;
	static String server;
	static Process serverProcess;
	static Framework framework;
	static BundleContext context;
	static Method bootstrap;
	/**
	 * Records overallPercent from each progress call; the other callbacks are ignored.
	 */
	static List<Integer> progress = new ArrayList<>();
	/**
	 * Taken right after bootstrap, before any test adds files.
	 */
	static TreeSet<String> cachedAfterBootstrap;
	/**
	 * The result of the first bootstrap call, made with reuse off.
	 */
	static int count;

	static DownloadServiceListener listener = new DownloadServiceListener() {
		public void progress(URL url, String version, long readSoFar, long total, int overallPercent) {
			progress.add(overallPercent);
		}

		public void validating(URL url, String version, long entry, long total, int overallPercent) {
		}

		public void upgradingArchive(URL url, String version, int patchPercent, int overallPercent) {
		}

		public void downloadFailed(URL url, String version) {
		}
	};

	@BeforeAll
	static void bootstrap() throws Exception {
		int port;
		// Finds a free port by binding port 0 and closing the socket, then passes that port to
		// both scripts.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		bundles = dir.resolve("bundles");
		cache = Files.createDirectories(dir.resolve("cache"));
		server = "127.0.0.1:" + port + "/";
		// The script gets the bundle folder and the port, and must exit with 0.
		assertEquals(0, new ProcessBuilder("bash", "stubs/make-bundles.sh", bundles.toString(), "" + port).inheritIO().start().waitFor());
		serverProcess = new ProcessBuilder("python3", "stubs/bundle_server.py", bundles.toString(), "" + port).inheritIO().start();
		// Polls up to 101 times, 100 ms apart (about 10 seconds), until the server accepts a
		// connection; the last failure is rethrown.
		for (int tries = 0; ; tries++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				if (tries == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}

		// The extra system packages export javax.jnlp, sun.awt and the JDK's http and https
		// handler packages to bundles; the cache folder, jnlptoken and userid are properties the
		// bundle reads.
		framework = new FrameworkFactory().newFramework(Map.of(
				Constants.FRAMEWORK_STORAGE, dir.resolve("framework").toString(),
				Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "javax.jnlp,sun.awt,sun.net.www.protocol.http,sun.net.www.protocol.https",
				"obriro.cachehttp.cachedir", cache.toString(), "jnlptoken", "token", "userid", "user"));
		framework.start();
		context = framework.getBundleContext();
		context.installBundle(new File("target/felix/org.osgi.service.obr-1.0.2.jar").toURI().toString());
		context.installBundle(new File("target/felix/org.apache.felix.bundlerepository-2.0.10.jar").toURI().toString()).start();
		System.setProperty("stripversions", "true");
		// Installed from a folder whose name holds a space, which its location URL encodes.
		Path installed = Files.copy(Path.of("target/security.jar"), Files.createDirectories(dir.resolve("install dir")).resolve("security.jar"));
		// The location URI encodes the space as %20.
		Bundle bundle = context.installBundle(installed.toUri().toString());
		bundle.start();

		// The service is handled as Object, and addRepository is looked up through the class the
		// security bundle loads, so the call uses the bundle's view of the OBR API.
		Object admin = context.getService(context.getServiceReference("org.osgi.service.obr.RepositoryAdmin"));
		Method addRepository = bundle.loadClass("org.osgi.service.obr.RepositoryAdmin").getMethod("addRepository", URL.class);
		addRepository.invoke(admin, new URL("http://" + server + "repository.xml"));
		addRepository.invoke(admin, new URL("http://" + server + "devenv.xml"));
		// Loads the class inside the bundle, not the copy on the test's class path; the parameters
		// are listener, reuse and reuse count.
		bootstrap = bundle.loadClass(WorkbenchProgressBootstrapper.class.getName()).getMethod("bootstrap", DownloadServiceListener.class, boolean.class, int.class);
		// With reuse off, WorkbenchDeployer returns 0.
		count = (int) bootstrap.invoke(null, listener, false, 0);
		cachedAfterBootstrap = new TreeSet<>(Arrays.asList(cache.toFile().list()));
	}

	@AfterAll
	static void stop() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
		serverProcess.destroy();
	}

	/**
	 * Null when no installed bundle has that symbolic name.
	 */
	private static Bundle bundle(String symbolicName) {
		return Arrays.stream(context.getBundles()).filter(b -> symbolicName.equals(b.getSymbolicName())).findAny().orElse(null);
	}

	/**
	 * A cachehttp: spec opens only because the running framework serves that scheme.
	 */
	private static byte[] readCachehttp(String spec) throws Exception {
		try (InputStream is = new URL(spec).openStream()) {
			return is.readAllBytes();
		}
	}

	@Test
	void bootstrapDeploysEveryBundleWithProgressAndReuses() throws Exception {
		// devtool comes from the devenv.xml repository.
		for (String name : List.of("com.obriro.framework", "com.obriro.workbench.demo", "com.obriro.devtool")) {
			assertEquals(Bundle.ACTIVE, bundle(name).getState(), name);
		}
		// Three bundles are active, but only two jars and their .meta files are in the cache.
		assertEquals(new TreeSet<>(List.of("com.obriro.framework-1.0.0.jar", "com.obriro.framework-1.0.0.jar.meta",
				"com.obriro.workbench.demo-1.0.0.jar", "com.obriro.workbench.demo-1.0.0.jar.meta")), cachedAfterBootstrap);
		// The first progress call reports 10%, and 20% and 90% appear later.
		assertEquals(10, progress.get(0), progress.toString());
		assertTrue(progress.contains(20) && progress.contains(90), progress.toString());
		assertEquals(0, count);
		// With reuse on, the result is reuseCount + 1: 4 gives 5.
		assertEquals(5, (int) bootstrap.invoke(null, listener, true, 4));
	}

	@Test
	void checkedBundleComesFromCacheAndUncheckedOneIsRevalidatedWith304() throws Exception {
		// This local variable hides the static framework field.
		byte[] framework = Files.readAllBytes(cache.resolve("com.obriro.framework-1.0.0.jar"));
		// Checked during bootstrap, so the server is not asked again.
		Files.delete(bundles.resolve("com.obriro.framework-1.0.0.jar"));
		// Getting the deleted file's bytes proves they come from the cache.
		assertArrayEquals(framework, readCachehttp("cachehttp://" + server + "com.obriro.framework-1.0.0.jar"));

		// Another host name is a URI not checked yet: the server answers 304 and the cached file is used.
		Files.write(cache.resolve("com.obriro.workbench.demo-1.0.0.jar"), framework);
		String demo = "cachehttp://" + server.replace("127.0.0.1", "localhost") + "com.obriro.workbench.demo-1.0.0.jar";
		assertArrayEquals(framework, readCachehttp(demo));
	}

	@Test
	void unsignedBundleIsRefused() throws Exception {
		zip(bundles.resolve("unsigned.jar").toFile(), "META-INF/MANIFEST.MF", "Bundle-ManifestVersion: 2\nBundle-SymbolicName: unsigned\n");
		// Walks the cause chain to a SecurityException; if none is there, the loop reaches null
		// and the test fails with a NullPointerException.
		Exception refused = assertThrows(Exception.class, () -> context.installBundle("cachehttp://" + server + "unsigned.jar"));
		Throwable cause = refused;
		while (!(cause instanceof SecurityException)) {
			cause = cause.getCause();
		}
		// The refused jar left no installed bundle behind.
		assertEquals(null, bundle("unsigned"));

		// Archive readers still open a jar with other bytes before its first entry.
		Files.writeString(bundles.resolve("prefixed.jar"), "#!/bin/sh\n");
		Files.write(bundles.resolve("prefixed.jar"), Files.readAllBytes(bundles.resolve("unsigned.jar")), StandardOpenOption.APPEND);
		// Text before the first entry does not get the unsigned jar past the check.
		assertThrows(Exception.class, () -> context.installBundle("cachehttp://" + server + "prefixed.jar"));
		assertEquals(null, bundle("unsigned"));
	}

	@Test
	void oldBootstrapBundleIsPatched() throws Exception {
		// A root-signed old bootstrap bundle whose only import is org.osgi.framework.
		signed(bundles.resolve("old-bootstrap.jar").toFile(), rootKey(), "META-INF/MANIFEST.MF",
				"Manifest-Version: 1.0\r\nBundle-SymbolicName: com.obriro.workbench.bootstrap\r\nImport-Package: org.osgi.framework\r\n\r\n", "old.txt", "old");
		// Reading through cachehttp: returns the patched jar, not the served bytes.
		byte[] patched = readCachehttp("cachehttp://" + server + "old-bootstrap.jar");
		List<String> names = new ArrayList<>();
		try (JarInputStream jar = new JarInputStream(new ByteArrayInputStream(patched))) {
			// The javax packages are placed before the original import.
			assertEquals("javax.net.ssl,javax.naming,javax.net,javax.security.auth.x500,org.osgi.framework",
					jar.getManifest().getMainAttributes().getValue("Import-Package"));
			for (java.util.jar.JarEntry entry; (entry = jar.getNextJarEntry()) != null;) {
				names.add(entry.getName());
			}
		}
		// The original entry stays, and the patch adds the SigningHelper class.
		assertTrue(names.contains("old.txt") && names.contains("com/obriro/workbench/bootstrap/validate/SigningHelper.class"), names.toString());
	}
}
