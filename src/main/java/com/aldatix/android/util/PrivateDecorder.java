/*
 * Parses a PKCS#8 RSA private key into a PrivateKey once, then decrypts data that PublicEncoder
 * produced. It uses PublicEncoder.TRANSFORMATION, so both sides always agree on OAEP padding.
 */
package com.aldatix.android.util;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 秘密鍵で、公開鍵で暗号化されたデータを復号します。
 */
public class PrivateDecorder {

	private PrivateKey mKey = null;

	/**
	 * @param key PKCS#8 形式の RSA 秘密鍵。使えない鍵の場合、decrypt は常に null を返す
	 */
	public PrivateDecorder(byte[] key) {
		if (key != null) {
			try {
				// A malformed key makes generatePrivate throw InvalidKeySpecException, a
				// GeneralSecurityException. This leaves mKey null instead of failing the
				// constructor.
				mKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
			} catch (GeneralSecurityException e) {
				mKey = null;
			}
		}
	}

	/**
	 * 復号します。
	 *
	 * @return 平文のバイト列。鍵か入力が使えない場合は null
	 */
	public byte[] decrypt(byte[] input) {
		if (mKey == null || input == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(PublicEncoder.TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, mKey);
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}
}
