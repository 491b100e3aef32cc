package com.obsarel.db.security;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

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
		System.setProperty("C2I_HOME", home.getPath());
	}

	@Test
	public void encryptsWithTheKeyFromTheKeyFile() throws Exception {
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
	public void mainPrintsOneEncryptedLinePerArgument() throws Exception {
		SecureEncryptionUtil util = SecureEncryptionUtil.getInstance();
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			SecureEncryptionUtil.main(new String[]{"hunter2", "db pass"});
		} finally {
			System.setOut(out);
		}
		String[] lines = captured.toString().trim().split("\\R");
		assertEquals(2, lines.length);
		assertEquals("hunter2", util.decrypt(lines[0]));
		assertEquals("db pass", util.decrypt(lines[1]));
	}
}
