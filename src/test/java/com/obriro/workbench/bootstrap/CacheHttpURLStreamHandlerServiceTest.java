/*
 * Checks that CacheHttpURLStreamHandlerService.cleanupCache keeps only wanted files, with cache
 * names that use "--" in place of "/". A file survives, together with its .meta file, when it
 * matches a kept URL or when it is a "bundlesbyname--" file of a wanted symbolic name.
 */
package com.obriro.workbench.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheHttpURLStreamHandlerServiceTest {

	@TempDir
	Path cache;

	@Test
	void cleanupKeepsListedFilesAndWantedBundlesByName() throws Exception {
		for (String name : new String[] { "lib--a-1.0.jar", "lib--a-1.0.jar.meta", "lib--stale-1.0.jar", "lib--stale-1.0.jar.meta",
				"bundlesbyname--com.obriro.foo.jar", "bundlesbyname--com.obriro.foo.jar.meta", "bundlesbyname--com.obriro.gone.jar" }) {
			// Each file's content is its own name; only which files exist is checked.
			Files.writeString(cache.resolve(name), name);
		}
		new CacheHttpURLStreamHandlerService(cache.toString())
				.cleanupCache(Set.of(new URL("http://127.0.0.1/lib/a-1.0.jar")), Set.of("com.obriro.foo", "stale-1.0"));

		assertEquals(new TreeSet<>(Arrays.asList("lib--a-1.0.jar", "lib--a-1.0.jar.meta",
				"bundlesbyname--com.obriro.foo.jar", "bundlesbyname--com.obriro.foo.jar.meta")), new TreeSet<>(Arrays.asList(cache.toFile().list())));
	}
}
