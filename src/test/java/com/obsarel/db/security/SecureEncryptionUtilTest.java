/*
 * Tests the singleton SecureEncryptionUtil against a key file written to a temporary home
 * directory before any test runs. The tests check a fixed encrypted output, that decrypt reverses
 * encrypt, that four threads sharing the one instance each get their own texts back, and that main
 * prints one line per argument.
 */
package com.obsarel.db.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

public class SecureEncryptionUtilTest {

	// runs before SecureEncryptionUtil is first loaded, so its constructor reads this key file
	@BeforeClass
	public static void writeKeyFile() throws Exception {
		File home = Files.createTempDirectory("c2i").toFile();
		File db = new File(home, ".db");
		db.mkdirs();
		Files.write(new File(db, ".key").toPath(), "key=MySecret\nsalt=pepper\n".getBytes());
		// The property is set only after the key file exists, so it never names a directory
		// without one.
		System.setProperty("C2I_HOME", home.getPath());
	}

	@Test
	public void encryptsWithTheKeyFromTheKeyFile() throws Exception {
		// Comparing with a fixed string requires encrypt to give the same output every time for
		// the same text and key file.
		assertEquals("lXVgTXbBmvK9NBMr8Qty8Q==", SecureEncryptionUtil.getInstance().encrypt("hunter2"));
	}

	@Test
	public void decryptGivesBackWhatWasEncrypted() throws Exception {
		SecureEncryptionUtil util = SecureEncryptionUtil.getInstance();
		for(String text : new String[]{"hunter2", "db pass with spaces"}){
			assertEquals(text, util.decrypt(util.encrypt(text)));
		}
	}

	@Test
	public void threadsSharingTheInstanceGetTheirOwnTextsBack() throws Exception {
		SecureEncryptionUtil util = SecureEncryptionUtil.getInstance();
		List<Callable<Boolean>> jobs = new ArrayList<>();
		for(int t = 0; t < 4; t++){
			String text = "secret " + t;
			jobs.add(() -> {
				for(int i = 0; i < 2000; i++){
					// A mismatch ends the job early with false; 2000 round trips per thread give
					// interleaved calls a chance to clash on the shared instance.
					if(!text.equals(util.decrypt(util.encrypt(text)))) return false;
				}
				return true;
			});
		}
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			for(Future<Boolean> done : pool.invokeAll(jobs)){
				// get rethrows any exception a job threw, wrapped in an ExecutionException, which
				// also fails the test.
				assertTrue(done.get());
			}
		} finally {
			// Shutting down in finally stops the pool even when an assertion fails.
			pool.shutdown();
		}
	}

	@Test
	public void mainPrintsOneEncryptedLinePerArgument() throws Exception {
		SecureEncryptionUtil util = SecureEncryptionUtil.getInstance();
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			SecureEncryptionUtil.main(new String[]{"hunter2", "db pass"});
		} finally {
			// System.out is restored even if main throws, so later output is not captured.
			System.setOut(out);
		}
		// The regex \R matches any line break, so Unix and Windows endings both split; trim drops
		// the final newline first.
		String[] lines = captured.toString().trim().split("\\R");
		assertEquals(2, lines.length);
		// Lines are checked by decrypting, so this test does not depend on the exact encrypted
		// text.
		assertEquals("hunter2", util.decrypt(lines[0]));
		assertEquals("db pass", util.decrypt(lines[1]));
	}
}
