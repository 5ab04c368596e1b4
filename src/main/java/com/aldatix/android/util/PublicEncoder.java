/*
 * Reads an RSA public key from an app asset at construction and uses it to encrypt the raw bytes
 * of a CommonKey, for PrivateDecorder to unwrap with the same TRANSFORMATION. Any failure to open,
 * read or parse the asset leaves mKey null, and every later encrypt then yields null.
 */
package com.aldatix.android.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * アプリの assets にある RSA 公開鍵で共通鍵を暗号化します。
 */
public class PublicEncoder {

	/** PrivateDecorder と同じ変換 */
	static final String TRANSFORMATION = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";

	private PublicKey mKey = null;

	/**
	 * @param context 公開鍵を持つアプリの Context
	 * @param keyName assets 内の公開鍵（X.509 DER）のファイル名
	 */
	public PublicEncoder(Context context, String keyName) {
		InputStream in = null;
		try {
			in = context.getAssets().open(keyName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Copies the whole asset in 1024-byte chunks until read returns -1, so a key file of
			// any length is read completely.
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
			mKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(out.toByteArray()));
		} catch (IOException e) {
			mKey = null;
		} catch (GeneralSecurityException e) {
			mKey = null;
		} finally {
			// in stays null if open threw, so only an opened stream is closed. A failing close is
			// ignored because the key has already been parsed or dropped.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 共通鍵を公開鍵で暗号化します。
	 *
	 * @return 暗号化した鍵。公開鍵ファイルがないか読めない場合、共通鍵がない場合は null
	 */
	public byte[] encrypt(CommonKey key) {
		if (mKey == null || key == null) {
			return null;
		}
		byte[] raw = key.getEncoded();
		if (raw == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, mKey);
			// OAEP with SHA-1 limits the input to the modulus size minus 42 bytes, for example 214
			// bytes for a 2048-bit key. A 16, 24 or 32 byte AES key fits.
			return cipher.doFinal(raw);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}
}
