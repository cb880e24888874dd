/*
 * Small string helpers: one turns null or empty strings into "", the other hashes a string's
 * default-charset bytes into lowercase hex.
 */
package net.bradetec.inea;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

	public static String emptyIfNull(String strPar) {
		return TextUtils.isEmpty(strPar) ? "" : strPar;
	}

	public static String md5(String strPar) {
		return hash(strPar, "MD5");
	}

	public static String hash(String strPar, String algorithm) {

		// Stays null when the algorithm name is not supported.
		String result = null;

		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			byte[] digest = md.digest(strPar.getBytes());
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < digest.length; i++)
				hexString.append(Integer.toHexString(0xFF & digest[i]| 0x100).substring(1,3));

			result = hexString.toString();

		} catch (NoSuchAlgorithmException e) {
		}

		return result;
	}
}
