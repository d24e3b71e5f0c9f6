/*
 * Encrypts and decrypts strings with a DES key built once in the constructor; each call creates
 * its own Cipher, and ciphertext travels as Base64 without line breaks.
 */
package com.hd.android.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加解密（DES/ECB/PKCS5Padding，密钥取key的UTF-8字节前8位，密文为Base64文本）
 */
public class DESCoder {

	private static final String CHARSET = "UTF-8";
	private SecretKey secretKey;

	public DESCoder(String key) {
		try {
			// DESKeySpec uses the first 8 bytes of the key and throws if there are fewer; any
			// failure becomes IllegalArgumentException.
			secretKey = SecretKeyFactory.getInstance("DES").generateSecret(
					new DESKeySpec(key.getBytes(CHARSET)));
		} catch (Exception e) {
			throw new IllegalArgumentException("DES key", e);
		}
	}

	/** 加密，出错时返回空串 */
	public String ebotongEncrypto(String str) {
		if (str == null) {
			return "";
		}
		try {
			// A new Cipher per call keeps concurrent calls from sharing cipher state.
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			return Base64.encodeToString(cipher.doFinal(str.getBytes(CHARSET)),
					Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** 解密，空串或无法解密的文本返回空串 */
	public String ebotongDecrypto(String str) {
		if (str == null || str.length() == 0) {
			return "";
		}
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			// Bad Base64, a wrong key or bad padding all end in the catch and give an empty
			// string, the same as empty input.
			return new String(cipher.doFinal(Base64.decode(str, Base64.NO_WRAP)),
					CHARSET);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
