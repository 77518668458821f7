/*
 * Computes digests of text, files and streams with Java's MessageDigest. The file overload opens a
 * stream and hands it to the stream overload, which reads it in 8192-byte chunks and returns the
 * digest as a non-negative BigInteger.
 */
package pl.com.norsalix.med.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {

	public static byte[] calculateMd5Sum(String text)
			throws NoSuchAlgorithmException {
		byte[] defaultBytes = text.getBytes();

		MessageDigest algorithm = MessageDigest.getInstance("MD2");
		for (int i = 0; i < defaultBytes.length; i++) {
			algorithm.update(defaultBytes[i]);
		}
		byte messageDigest[] = algorithm.digest();
		return messageDigest;
	}

	public static BigInteger calculateMd5Sum(File file)
			throws NoSuchAlgorithmException, FileNotFoundException, IOException {
		// The stream is closed here, also when reading fails.
		InputStream is = new FileInputStream(file);
		try {
			return calculateMd5Sum(is);
		} finally {
			is.close();
		}
	}

	public static BigInteger calculateMd5Sum(InputStream is)
			throws NoSuchAlgorithmException, FileNotFoundException, IOException {
		MessageDigest algorithm = MessageDigest.getInstance("MD5");

		byte[] dataBytes = new byte[8192];

		int nread = 0;

		// Reading stops as soon as read returns zero or less, which is -1 at end of stream.
		while ((nread = is.read(dataBytes)) > 0) {
			algorithm.update(dataBytes, 0, nread);
		}
		// Stored as a BigInteger, the digest loses leading zero bytes, so its hex form can be
		// shorter than 32 digits.
		byte messageDigest[] = algorithm.digest();

		// Create positive number from the digest
		BigInteger bi = new BigInteger(1, messageDigest);
		is.close();
		return bi;
	}

}
