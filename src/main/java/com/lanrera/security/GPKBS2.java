/*
 * Encrypts and decrypts byte arrays and files with AES/CBC/PKCS5Padding under a key derived from
 * the password given at construction, a hex salt and a hex IV. Each public call first runs
 * setupEncrypt or setupDecrypt. That step derives the key from the instance's iterations and
 * keyLenBits, builds a fresh cipher and stores it in a field. The data is then streamed through it
 * in 1024-byte chunks. Decryption reproduces the plaintext only when password, salt, IV,
 * iterations and key length all match the encryption. The static generators supply a random salt,
 * IV and iteration count for callers to keep with the ciphertext.
 */
package com.lanrera.security;

import com.lanrera.embedbrow.GUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * Password based AES/CBC encryption of data and files.
 * Iterations are kept in the 20000 - 65536 range.
 */
public class GPKBS2 {
	/**
	 * Salt length in bytes, so generateSalt returns a 64-character hex string.
	 */
	public static final int SALT_LEN = 32;
	/**
	 * Passed as the key length to PBEKeySpec; it must match between encryption and decryption of
	 * the same data.
	 */
	private int keyLenBits = 128;
	// Key derivation iterations, used to increase duration of Encryption
	private int iterations = 65536;
	byte[] mInitVec = null;
	byte[] mSalt = null;
	/**
	 * Replaced by every setupEncrypt and setupDecrypt call and read by the stream loops, so calls
	 * on one instance share these ciphers.
	 */
	Cipher mEcipher = null;
	Cipher mDecipher = null;

	private String mUserPassword = null;
	private final int MAX_BUF = 1024;

	private GPKBS2() {

	}

	/**
	 * A null password is rejected here because both setup methods call toCharArray on it.
	 */
	public GPKBS2(final String userPassword) {
		mUserPassword = userPassword;
		if (mUserPassword == null) {
			throw new IllegalArgumentException("Password can't be null");
		}
	}

	/*
	 * The Defaults are as follows iterations = 65536; keyLenBits = 128;
	 * When decrypting data keep the same keyLenBits and iterations + salt + iv
	 * 
	 * Returns an Encrypted byte array if param unEncryptedData is not null.
	 * 
	 * if passed in Parameters are invalid then an
	 * IllegalArgumentException,NullPointerException could be thrown.
	 * 
	 * Else if encryption fails a NoSuchPaddingException,
	 * InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException,
	 * BadPaddingException, InvalidParameterSpecException, IOException,
	 * InvalidKeySpecException, InvalidAlgorithmParameterException could be
	 * thrown. Else the returned byte array is valid.
	 */
	public byte[] encryptData(byte[] unEncryptedData, String salt, String iv)
			throws NoSuchPaddingException, InvalidKeyException,
			NoSuchAlgorithmException, IllegalBlockSizeException,
			BadPaddingException, InvalidParameterSpecException, IOException,
			InvalidKeySpecException, InvalidAlgorithmParameterException {

		if (unEncryptedData == null) {
			throw new IllegalArgumentException("unEncryptedData param cant be null");
		}
		if (iv == null) {
			throw new IllegalArgumentException("iv param cant be null");
		}
		if (salt == null) {
			throw new IllegalArgumentException("salt param cant be null");
		}

		// The key and cipher are rebuilt on every call, so each encryption starts at the given IV,
		// not at state left by an earlier call.
		setupEncrypt(salt, iv);
		return (_encryptData(unEncryptedData));
	}

	// Returns "" on success, otherwise "*ERROR:" followed by the exception
	public String encryptFile(File unEncryptedFile, File targetFile,
			String salt, String iv) throws NoSuchPaddingException,
			InvalidKeyException, NoSuchAlgorithmException,
			IllegalBlockSizeException, BadPaddingException,
			InvalidParameterSpecException, IOException,
			InvalidKeySpecException, InvalidAlgorithmParameterException {
		// Every exception, including the argument checks above, is caught and turned into the
		// "*ERROR:" string, so callers must test the returned string rather than rely on the
		// declared throws.
		try {
			if (unEncryptedFile == null || !unEncryptedFile.exists()) {
				throw new IllegalArgumentException(
						"unEncryptedFile doesnt exist");
			}
			if (targetFile == null) {
				throw new IllegalArgumentException("targetFile is null");
			}
			if (iv == null) {
				throw new IllegalArgumentException("iv param cant be null");
			}
			if (salt == null) {
				throw new IllegalArgumentException("salt param cant be null");
			}
			setupEncrypt(salt, iv);
			try (FileInputStream in = new FileInputStream(unEncryptedFile);
					FileOutputStream out = new FileOutputStream(targetFile)) {
				_encryptData(in, out);
			}
			return ("");
		} catch (Exception ex) {
			return ("*ERROR:" + ex.toString());
		}
	}

	private void setupEncrypt(String salt, String iv)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			NoSuchPaddingException, InvalidParameterSpecException,
			IllegalBlockSizeException, BadPaddingException,
			UnsupportedEncodingException, InvalidKeyException,
			InvalidAlgorithmParameterException {

		mSalt = GUtils.hexToBytes(salt);
		PBEKeySpec pbeKeySpec = new PBEKeySpec(mUserPassword.toCharArray(),
				mSalt, iterations, keyLenBits);
		SecretKeyFactory factory = null;
		try {
			// When the provider lacks the BC PBE algorithm, PBKDF2WithHmacSHA1 is used;
			// setupDecrypt picks a factory the same way.
			factory = SecretKeyFactory
					.getInstance("PBEWithSHA256And256BitAES-CBC-BC");
		} catch (NoSuchAlgorithmException ex) {
			factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		}
		SecretKey tmp = factory.generateSecret(pbeKeySpec);
		// Rewraps the derived bytes as an "AES" key so the AES cipher accepts them whichever
		// factory produced them.
		SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");
		mInitVec = GUtils.hexToBytes(iv);
		// AES/CBC needs a 16-byte IV, the size generateIv produces; init throws
		// InvalidAlgorithmParameterException for other lengths.
		IvParameterSpec initvec = new IvParameterSpec(mInitVec);
		mEcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		mEcipher.init(Cipher.ENCRYPT_MODE, secret, initvec);

	}

	/**
	 * Generates a random salt of SALT_LEN bytes.
	 * 
	 * @return the salt as a hex string
	 * @throws NoSuchAlgorithmException
	 */

	public static String generateSalt() throws NoSuchAlgorithmException {
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		byte[] salt = new byte[SALT_LEN];
		random.nextBytes(salt);
		return (GUtils.bytesToHex(salt));
	}

	/*
	 * Generates a random IV of one AES block, returned as a hex string.
	 */
	public static String generateIv() throws NoSuchAlgorithmException {
		final int AES_BLK_SIZE = 16;
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		byte[] iv = new byte[AES_BLK_SIZE];
		random.nextBytes(iv);
		return (GUtils.bytesToHex(iv));
	}

	/**
	 * Generates a random number of iterations between 20000 and 65535.
	 * 
	 * @return the iteration count
	 */
	public static int genRandIterationCount() {
		Random r = new Random();
		int low = 20000;
		// high is 65536, so nextInt(45536) yields 0..45535 and the result falls in 20000..65535,
		// inside the range setIterations accepts.
		int high = low + 45536;
		return (r.nextInt(high - low) + low);
	}

	private byte[] _encryptData(byte[] input) throws IOException,
			IllegalBlockSizeException, BadPaddingException {
		ByteArrayInputStream in = new ByteArrayInputStream(input);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		_encryptData(in, out);
		return (out.toByteArray());
	}

	private void _encryptData(InputStream in, OutputStream out)
			throws IOException, IllegalBlockSizeException, BadPaddingException {
		long totalread = 0;
		int nread = 0;
		byte[] inbuf = new byte[MAX_BUF];
		// update may return null or fewer bytes than it received while it holds back an incomplete
		// 16-byte block; for 20 input bytes it emits 16, and doFinal emits the padded last 16, 32
		// in total.
		while ((nread = in.read(inbuf)) > 0) {
			totalread += nread;
			byte[] tmp = mEcipher.update(inbuf, 0, nread);
			if (tmp != null) {
				out.write(tmp);
			}
		}
		// handle eof
		byte[] finalbuf = mEcipher.doFinal();
		if (finalbuf != null) {
			out.write(finalbuf);
		}
		out.flush();
		// Both streams are closed here, including the caller's; the try-with-resources in
		// encryptFile closes the file streams again, which has no effect.
		in.close();

		out.flush();

		// ... and close the Java IO streams
		out.close();
		log("wrote " + totalread + " encrypted bytes");
	}

	public byte[] decryptData(byte[] encryptedData, String salt, String iv)
			throws NoSuchPaddingException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, InvalidKeyException,
			InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, IOException {
		if (encryptedData == null) {
			throw new IllegalArgumentException("encryptedData param cant be null");
		}
		if (salt == null) {
			throw new IllegalArgumentException("salt param cant be null");
		}
		if (iv == null) {
			throw new IllegalArgumentException("iv param cant be null");
		}
		// both salt and iv cant be null
		setupDecrypt(salt, iv);
		// Runs the same stream loop as encryption, with a CipherInputStream doing the work on
		// read.
		return _decryptData(encryptedData);
	}

	public String decryptFile(File encryptedFile, File target, String salt,
			String iv) throws NoSuchPaddingException,
			InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			InvalidKeyException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException, IOException {
		try {
			if (encryptedFile == null || !encryptedFile.exists()) {
				throw new IllegalArgumentException(
						"encryptedFile doesnt exist");
			}
			if (salt == null) {
				throw new IllegalArgumentException("salt param cant be null");
			}
			if (iv == null) {
				throw new IllegalArgumentException("iv param cant be null");
			}
			setupDecrypt(salt, iv);
			try (FileInputStream in = new FileInputStream(encryptedFile);
					FileOutputStream out = new FileOutputStream(target)) {
				_decryptData(in, out);
			}
			return ("");
		} catch (Exception ex) {
			// Same contract as encryptFile: "" on success, "*ERROR:" plus the exception text on
			// any exception.
			return ("*ERROR:" + ex.toString());
		}

	}

	private void setupDecrypt(String salt, String initvec)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException {
		mSalt = GUtils.hexToBytes(salt);
		mInitVec = GUtils.hexToBytes(initvec);

		SecretKeyFactory factory = null;
		try {
			factory = SecretKeyFactory
					.getInstance("PBEWithSHA256And256BitAES-CBC-BC");
		} catch (NoSuchAlgorithmException ex) {
			factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		}
		KeySpec spec = new PBEKeySpec(mUserPassword.toCharArray(), mSalt,
				iterations, keyLenBits); // USE THE SAME VALUES AS DURING
											// ENCRYPTION
		// ALWAYS OR ELSE YOU WILL BE UNABLE TO DECRYPT YOUR FILE
		SecretKey tmp = factory.generateSecret(spec);
		SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");
		mDecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		mDecipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(
				mInitVec));
	}

	private byte[] _decryptData(byte[] input) throws IllegalBlockSizeException,
			BadPaddingException, IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(input);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		_decryptData(in, out);
		return (out.toByteArray());
	}

	private void _decryptData(InputStream in, OutputStream out)
			throws IllegalBlockSizeException, BadPaddingException, IOException {
		int nread;
		long totalread = 0;
		byte[] inbuf = new byte[MAX_BUF];
		// Decrypts as it is read and strips the PKCS5 padding at the end of input, so the bytes
		// written are the original plaintext length.
		CipherInputStream cin = new CipherInputStream(in, mDecipher);
		while ((nread = cin.read(inbuf)) > 0) {
			log("read " + nread + " bytes");
			totalread += nread;
			out.write(inbuf, 0, nread);
		}
		out.flush();
		out.close();
		cin.close();
		in.close();
		log("read " + totalread + " encrypted bytes");
	}

	public int getIterations() {
		return iterations;
	}

	public void setIterations(final int iterations) {
		// Inclusive bounds 20000 and 65536, the same range the class comment states; the value
		// takes effect at the next setup call.
		if (iterations < 20000 || iterations > 65536) {
			throw new IllegalArgumentException(
					"Iterations have to be between 20000 and 65536");
		}
		this.iterations = iterations;
	}

	public int getKeyLenBits() {
		return keyLenBits;
	}

	public void setKeyLenBits(final int keyLenBits) {
		// Accepts any value; only a length that the chosen factory and AES support will work at
		// setup time.
		this.keyLenBits = keyLenBits;
	}

	// Logging is disabled
	private void log(String msg) {
	}

	/**
	 * Demonstrates a round trip: it encrypts and decrypts the password bytes, then encrypts
	 * input.txt in the working directory and decrypts it to decrypted.txt with the same salt, IV
	 * and iteration count.
	 */
	public static void main(String[] args) throws Exception {

		final String userPassword = "ThisIsMyUserPassword";
		GPKBS2 g = new GPKBS2(userPassword);

		final String salt = GPKBS2.generateSalt();
		final String iv = GPKBS2.generateIv();
		final int it = GPKBS2.genRandIterationCount();
		// Set before encrypting because both setup methods read the field; the same instance then
		// decrypts with an identical count.
		g.setIterations(it);

		/*
		 * 1. Encrypt a Password and then Decrypt it
		 */

		byte[] encryptedPassword = g.encryptData(userPassword.getBytes(), salt, iv);

		byte[] decryptedPassword = g.decryptData(encryptedPassword, salt, iv);
		String result1 = new String(decryptedPassword);
		/*
		 * 2. Encrypt input.txt to input.txt.ENC and decrypt it to
		 * decrypted.txt
		 */
		File uefi = new File("input.txt");
		File efo = new File("input.txt.ENC");
		g.encryptFile(uefi, efo, salt, iv);

		File dfo = new File("decrypted.txt");
		g.decryptFile(efo, dfo, salt, iv);

	}
}
