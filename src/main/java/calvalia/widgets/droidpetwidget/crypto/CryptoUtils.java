package calvalia.widgets.droidpetwidget.crypto;

import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects what the app sends to the ranking server: AES (CBC, PKCS5 padding) with the key the
 * server shares, a random IV put before the cipher text.
 */
public class CryptoUtils {
	private static final String KEY = "dr01dP3tW1dg3tK3";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	/**
	 * The IV and cipher text of the UTF-8 text, as Base64 when base64 is true, else as hex; null
	 * (logged) when the cipher fails.
	 */
	public static String encryptString(String text, boolean base64) {
		try {
			// 16 bytes, the AES block size; a fresh IV per call makes the same text encrypt
			// differently each time.
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
			// Layout is IV first, then cipher text, so the reader splits at byte 16. A 5-byte text
			// pads to one block: 32 bytes, 64 hex characters or 44 Base64 ones.
			byte[] result = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, result, 0, iv.length);
			System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
			// NO_WRAP keeps the Base64 on one line.
			if (base64) return Base64.encodeToString(result, Base64.NO_WRAP);
			StringBuilder hex = new StringBuilder();
			for (byte b : result) hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			Log.e("CryptoUtils", "encryption failed", e);
			return null;
		}
	}
}
