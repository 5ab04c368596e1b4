/*
 * Wraps one AES key and encrypts or decrypts with it. Each output starts with its own IV, so the
 * same text encrypts differently every time. The key is created randomly, or set later from a
 * SecretKey or raw bytes. Within the package it can be read as bytes for PublicEncoder to wrap
 * with RSA. A ReentrantLock guards the key field. encrypt and decrypt take a snapshot through
 * currentKey, so a setKey that happens meanwhile only affects later calls. lock and unlock expose
 * the same lock, so a caller can hold the key steady across several operations.
 */
package com.aldatix.android.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 呼び出し元アプリとマネージャーが共有する AES 共通鍵
 *
 * <pre>
 * 暗号文は先頭 16 バイトの IV と AES/CBC/PKCS5Padding の暗号化結果を連結したもの。
 * 使える鍵がない場合、encrypt / decrypt は例外を投げずに null を返す。
 * </pre>
 */
public class CommonKey {

	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final String CHARSET = "UTF-8";

	private final ReentrantLock mLock = new ReentrantLock();

	private SecretKey mKey = null;

	/**
	 * 鍵を持たない共通鍵を作成します。鍵は setKey で設定します。
	 */
	public CommonKey() {
	}

	/**
	 * 指定したサイズの鍵をランダムに作成します。
	 *
	 * @param bits 鍵のビット数（128, 192, 256）
	 */
	public CommonKey(int bits) {
		try {
			KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
			// An unsupported size such as 100 makes init throw the unchecked
			// InvalidParameterException, which is not caught here.
			generator.init(bits);
			mKey = generator.generateKey();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 鍵を設定します。
	 */
	public void setKey(SecretKey key) {
		mLock.lock();
		try {
			mKey = key;
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * 鍵のバイト列を設定します。null や空の配列の場合は鍵なしになります。
	 */
	public void setKey(byte[] key) {
		mLock.lock();
		try {
			// A null or zero-length array clears the key instead of reaching SecretKeySpec, whose
			// constructor rejects an empty array. A length AES cannot use, such as 10 bytes, is
			// accepted here and only shows up later as a null result from encrypt or decrypt.
			mKey = (key != null && key.length > 0) ? new SecretKeySpec(key, ALGORITHM) : null;
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * 鍵のバイト列を取得します。鍵がない場合は null を返します。
	 */
	byte[] getEncoded() {
		mLock.lock();
		try {
			// Package-private, so only classes in this package, such as PublicEncoder, can read
			// the raw key bytes.
			return mKey != null ? mKey.getEncoded() : null;
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * 文字列を UTF-8 で暗号化します。
	 *
	 * @return 暗号文。文字列が null か、鍵が使えない場合は null
	 */
	public byte[] encrypt(String text) {
		if (text == null) {
			return null;
		}
		SecretKey key = currentKey();
		if (key == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// Initialising without an IV lets the cipher choose a random one, which getIV then
			// reads back for the output prefix.
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] iv = cipher.getIV();
			byte[] body = cipher.doFinal(text.getBytes(CHARSET));
			// Worked size: a 5-byte text pads to one 16-byte block, giving 16 + 16 = 32 bytes. A
			// 16-byte text pads to 32 bytes, giving 48.
			byte[] out = new byte[iv.length + body.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(body, 0, out, iv.length, body.length);
			return out;
		} catch (GeneralSecurityException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * 暗号文を復号します。
	 *
	 * @return 平文のバイト列。暗号文が null か短すぎる場合、鍵が使えない場合、復号に失敗した場合は null
	 */
	public byte[] decrypt(byte[] data) {
		if (data == null || data.length < IV_LENGTH) {
			return null;
		}
		SecretKey key = currentKey();
		if (key == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// The first 16 bytes are read as the IV and the rest as the body, matching the layout
			// encrypt writes. With a wrong key, the padding check usually fails and the method
			// returns null, but it can also return meaningless bytes.
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	/**
	 * 暗号文を復号して UTF-8 の文字列にします。
	 *
	 * @return 平文。復号できない場合は null
	 */
	public String decryptToString(byte[] data) {
		byte[] plain = decrypt(data);
		if (plain == null) {
			return null;
		}
		try {
			return new String(plain, CHARSET);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * 鍵をロックします。unlock と対で呼び出します。
	 */
	public void lock() {
		// The lock is reentrant, so a thread holding it may still call setKey or encrypt without
		// deadlocking, while other threads' setKey calls wait until unlock.
		mLock.lock();
	}

	/**
	 * 鍵のロックを解除します。
	 */
	public void unlock() {
		mLock.unlock();
	}

	/**
	 * Holds the lock only while reading the reference, so the cipher work in encrypt and decrypt
	 * runs unlocked.
	 */
	private SecretKey currentKey() {
		mLock.lock();
		try {
			return mKey;
		} finally {
			mLock.unlock();
		}
	}
}
