/*
 * Runs GenerateKeys, Sign and Verify as separate JVMs inside a temporary folder and checks their
 * exit codes and output. run builds a java command from the current java.home and class path and
 * inserts an optional system property. It keeps the merged output in a field, which the later
 * asserts read. GenerateKeys writes name.private and name.public into that folder.
 */
package com.obriro.jar.signature.cli;

import static com.obriro.jar.signature.TestZips.rewrite;
import static com.obriro.jar.signature.TestZips.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineTest {

	@TempDir
	Path dir;
	String output;

	/**
	 * property is placed before the class name, so it acts as a JVM option such as -Dtrusted=...,
	 * not as a program argument.
	 */
	private int run(String property, Class<?> main, String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path")));
		if (property != null) {
			command.add(property);
		}
		command.add(main.getName());
		command.addAll(Arrays.asList(args));
		// The working directory is the temporary folder, so relative file names resolve there;
		// stderr is merged so output holds every message.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// Reads to the end before waitFor, so the child process cannot block on a full pipe.
		output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return process.waitFor();
	}

	@Test
	void generatesSignsAndVerifies() throws Exception {
		// Writes build-key-01.private and build-key-01.public into dir.
		assertEquals(0, run(null, GenerateKeys.class, "build-key-01"));
		zip(dir.resolve("one.zip").toFile(), "a.txt", "one");
		zip(dir.resolve("two.zip").toFile(), "b.txt", "two");
		assertEquals(0, run(null, Sign.class, "build-key-01.private", "one.zip", "two.zip"));

		// The output is passed as the assert message, so a failure shows what the tool printed.
		assertEquals(0, run("-Dtrusted=build-key-01.public", Verify.class, "one.zip", "two.zip"), output);
		assertTrue(output.contains("one.zip\tOK") && output.contains("two.zip\tOK"), output);

		// Without the key only the built-in root key is trusted.
		assertEquals(2, run(null, Verify.class, "one.zip", "two.zip"), output);

		// Changes a signed entry after signing.
		rewrite(dir.resolve("two.zip").toFile(), "b.txt", "TWO".getBytes(StandardCharsets.UTF_8));
		// The exit code follows the number of refused archives: 2 when neither archive's key is
		// trusted, and 1 here, where only two.zip fails.
		assertEquals(1, run("-Dtrusted=build-key-01.public", Verify.class, "one.zip", "two.zip"), output);
		assertTrue(output.contains("one.zip\tOK") && output.contains("two.zip\t"), output);
	}

	@Test
	void generateKeysRefusesBadInput() throws Exception {
		// The exit codes expected here: 10 with no argument, 1 for an invalid name, 2 when both
		// files exist, and 3 when only the public file remains.
		assertEquals(10, run(null, GenerateKeys.class));
		assertEquals(1, run(null, GenerateKeys.class, "bad name!"));
		assertEquals(0, run(null, GenerateKeys.class, "build-key-02"));
		assertEquals(2, run(null, GenerateKeys.class, "build-key-02"));
		assertTrue(dir.resolve("build-key-02.private").toFile().delete());
		assertEquals(3, run(null, GenerateKeys.class, "build-key-02"));
	}
}
