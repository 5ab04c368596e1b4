package com.aldatix.android.manager.db.entity;

import com.aldatix.android.manager.db.util.Encryptor;

import java.io.UnsupportedEncodingException;

/**
 * login_cache テーブルの1行
 */
public class LoginCacheEntity {

    private String deviceId = null;
    private String userId = null;
    private String mail = null;
    /**
     * The password is held as stored, encrypted by Encryptor, and decrypted only in getPassword.
     */
    private byte[] passwordCipher = null;
    /** Encryptor で暗号化された認証キー */
    private byte[] certkey = null;
    private String macAddress = null;

    public String getDeviceId() {
        return this.deviceId;
    }

    public void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public String getMail() {
        return this.mail;
    }

    public void setMail(final String mail) {
        this.mail = mail;
    }

    /**
     * 暗号化されたパスワードを設定する
     *
     * @param cipher Encryptor.encrypt で暗号化されたパスワード
     */
    public void setPasswordByCipher(final byte[] cipher) {
        this.passwordCipher = cipher;
    }

    /**
     * 復号したパスワードを取得する
     *
     * @return パスワード。未設定または復号できない場合は null
     */
    public String getPassword() {
        // Encryptor.encrypt goes through CommonKey, which encodes the text as UTF-8.
        final byte[] plain = Encryptor.decrypt(passwordCipher);
        try {
            return plain != null ? new String(plain, "UTF-8") : null;
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 暗号化された認証キーを取得する
     */
    public byte[] getCertkey() {
        return this.certkey;
    }

    /**
     * 暗号化された認証キーを設定する
     */
    public void setCertkey(final byte[] certkey) {
        this.certkey = certkey;
    }

    public String getMacAddress() {
        return this.macAddress;
    }

    public void setMacAddress(final String macAddress) {
        this.macAddress = macAddress;
    }
}
