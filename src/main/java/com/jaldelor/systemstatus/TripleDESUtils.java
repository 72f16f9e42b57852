/*
 * Encrypts text with Triple DES under a key fixed at construction and returns the result as
 * Base64.
 */
package com.jaldelor.systemstatus;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class TripleDESUtils {
	private final SecretKey key;

	public TripleDESUtils(String key) throws Exception {
		// DESedeKeySpec uses the first 24 bytes of the key's UTF-8 form and throws
		// InvalidKeyException when there are fewer.
		this.key = SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Encrypts the text's UTF-8 bytes and returns them in Base64.
	 */
	public String encrypt(String text) throws Exception {
		// A new Cipher is built on each call because a Cipher object carries state between init
		// and doFinal.
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, this.key);
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}
}
