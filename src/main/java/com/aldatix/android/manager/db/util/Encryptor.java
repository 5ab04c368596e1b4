/*
 * Static helpers that encrypt and decrypt strings and byte arrays by handing an AES key to a new
 * CommonKey object on every call. Each public method gets its key from createKey, which hashes one
 * fixed string with SHA-256, so every call receives the same 32-byte key and encrypt and decrypt
 * stay matched. The String-returning variants wrap the byte-array methods and turn the resulting
 * bytes into a String. Null input yields null throughout.
 */
package com.aldatix.android.manager.db.util;

import com.aldatix.android.util.CommonKey;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号化／復号化ライブラリ
 *
 * <br><br><pre>
 * CommonKey クラスを利用して暗号化／複合化を行う
 * ラッパークラス
 * </pre>
 */
public class Encryptor {

    /**
     * インスタンス化させない
     */
    private Encryptor(){
    }

    /**
     * 暗号／複合用のキーを発行する
     */
    private static SecretKey createKey(){
        try {
            // The SHA-256 digest is always 32 bytes, so the SecretKeySpec below holds a 256-bit
            // AES key derived the same way on every call.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte digest[] = md.digest( "ENCRYPTION_KEY_PLACEHOLDER".getBytes("UTF-8") );
            SecretKey key = new SecretKeySpec(digest, "AES");
            return key;
        }
        catch (NoSuchAlgorithmException e) {
            // Both checked exceptions are rethrown unchecked so the public methods need no throws
            // clause; Java platforms are required to provide SHA-256 and UTF-8.
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 暗号化する
     *
     * @param word 暗号化する文字列
     * @return 暗号化された値のバイト配列
     */
    public static byte[] encrypt(String word){

        // A null word skips key creation entirely and returns null, which encryptToString passes
        // on unchanged.
        if(word != null){
            CommonKey ck = new CommonKey();
            ck.setKey(createKey());
            return ck.encrypt(word);
        }else{
            return null;
        }
    }

    /**
     * 文字列を暗号化して文字列で返す
     *
     * @param word 暗号化する文字列
     * @return 暗号化された文字列
     */
    public static String encryptToString(String word){

        byte[] bin = encrypt(word);
        // new String(byte[]) decodes with the platform default charset.
        return bin != null?new String(bin):null;
    }

    /**
     * 暗号化された文字列を復号する
     *
     * @param chipherWord 暗号化された文字列
     * @return 復号化された値のバイト配列
     */
    public static byte[] decrypt(String chipherWord){

        // Unlike the byte[] overload, an empty string is also rejected here, so zero-length input
        // returns null instead of reaching CommonKey.
        if(chipherWord == null || "".equals(chipherWord)){
            return null;
        }else{
            CommonKey ck = new CommonKey();
            ck.setKey(createKey());
            return ck.decrypt(chipherWord.getBytes());
        }
    }

    /**
     * 暗号化されたバイト配列を復号する
     *
     * @param binary 暗号化された値のバイト配列
     * @return 復号化された値のバイト配列
     */
    public static byte[] decrypt(byte[] binary){

        if(binary != null ){
            CommonKey ck = new CommonKey();
            ck.setKey(createKey());
            return ck.decrypt(binary);
        }else{
            return null;
        }
    }

    /**
     * 暗号化された文字列を復号する
     *
     * @param chipherWord 暗号化された文字列
     * @return 復号化された文字列
     */
    public static String decryptToString(String chipherWord){

        // Null and empty input both arrive here as a null array and come back as a null String.
        byte[] bin = decrypt(chipherWord);

        return bin != null ? new String(bin):null;
    }
}
