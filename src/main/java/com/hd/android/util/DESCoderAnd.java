/*
 * Encrypts one string with triple DES in a single static call; the key and cipher are built anew
 * each time.
 */
package com.hd.android.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 上传给服务器的数据加密：三重DES（DESede/ECB/PKCS5Padding），24字节密钥，
 * 明文按UTF-8编码，密文为标准Base64（不换行）
 */
public class DESCoderAnd {

	public static String encode(String key, String data) throws Exception {
		// DESedeKeySpec reads 24 bytes of the key's UTF-8 form and throws if there are fewer; all
		// errors propagate to the caller.
		SecretKey secretKey = SecretKeyFactory.getInstance("DESede")
				.generateSecret(new DESedeKeySpec(key.getBytes("UTF-8")));
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")),
				Base64.NO_WRAP);
	}
}
