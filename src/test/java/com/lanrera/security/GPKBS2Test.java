/*
 * Plain JUnit tests of GPKBS2: data and files encrypt and decrypt back with the same password,
 * salt, IV and iteration count; a wrong password does not give the data back; the iteration count
 * is checked against its bounds.
 */
package com.lanrera.security;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class GPKBS2Test
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void dataRoundTripsOnlyWithThePassword() throws Exception
	{
		String salt = GPKBS2.generateSalt();
		String iv = GPKBS2.generateIv();
		int it = GPKBS2.genRandIterationCount();
		byte[] data = "some secret data, longer than one block".getBytes(StandardCharsets.UTF_8);
		GPKBS2 g = new GPKBS2("password");
		g.setIterations(it);
		byte[] enc = g.encryptData(data, salt, iv);
		// The first data.length bytes of the ciphertext must differ from the plaintext.
		assertFalse(Arrays.equals(data, Arrays.copyOf(enc, data.length)));
		
		GPKBS2 same = new GPKBS2("password");
		same.setIterations(it);
		assertArrayEquals(data, same.decryptData(enc, salt, iv));
		
		GPKBS2 other = new GPKBS2("another");
		other.setIterations(it);
		// A wrong password may throw or give other bytes; after a throw, wrong stays null and
		// Arrays.equals(data, null) is false, so both cases pass.
		byte[] wrong = null;
		try
		{
			wrong = other.decryptData(enc, salt, iv);
		}catch(Exception usual) {}
		assertFalse(Arrays.equals(data, wrong));
	}
	
	@Test
	public void filesRoundTripAndMissingInputIsAnError() throws Exception
	{
		String salt = GPKBS2.generateSalt();
		String iv = GPKBS2.generateIv();
		File in = tmp.newFile("input.txt");
		File enc = new File(tmp.getRoot(), "input.txt.ENC");
		File out = new File(tmp.getRoot(), "decrypted.txt");
		Files.write(in.toPath(), "file content\nsecond line\n".getBytes(StandardCharsets.UTF_8));
		// No setIterations here, so the default count is used for both directions.
		GPKBS2 g = new GPKBS2("password");
		// An empty string means success; a failure gives text that starts with "*ERROR:".
		assertEquals("", g.encryptFile(in, enc, salt, iv));
		assertEquals("", g.decryptFile(enc, out, salt, iv));
		assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(out.toPath()));
		assertTrue(g.encryptFile(new File(tmp.getRoot(), "missing.txt"), enc, salt, iv).startsWith("*ERROR:"));
	}
	
	@Test
	public void iterationsStayInRange()
	{
		GPKBS2 g = new GPKBS2("password");
		// One below and one above the bounds this test expects; 20000 must still be accepted.
		for (int bad : new int[] {19999, 65537})
		{
			try
			{
				g.setIterations(bad);
				fail("took " + bad);
			}catch(IllegalArgumentException expected) {}
		}
		g.setIterations(20000);
		assertEquals(20000, g.getIterations());
	}
}
