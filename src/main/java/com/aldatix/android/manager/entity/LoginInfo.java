/*
 * Holds what the login API returns: the user id, name parts, company, mail and person type, and
 * the cert key in encrypted form, on top of DontocomEntity. replaceErrorCode turns the API's error
 * code string into one of the DontocomEntity error constants. The cert key bytes are stored and
 * returned as the same array reference, without being copied or decrypted here.
 */
package com.aldatix.android.manager.entity;

/**
 * ログインAPIの結果リザルトをあつかうクラス
 */
public class LoginInfo extends DontocomEntity {

    /**
     * Holds the cert key as XMLParser stores it, already encrypted by Encryptor.
     */
    private byte[] certKey = null;
    private String userId = null;
    private String lastName = null;
    private String firstName = null;
    private String company = null;
    private String mail = null;
    private String personType = null;

    /**
     * 暗号化済みの認証キーを取得する
     */
    public byte[] getCertKey() {
        return this.certKey;
    }

    /**
     * 暗号化済みの認証キーを設定する
     * @param certKey 認証キー
     */
    public void setCertKey(final byte[] certKey) {
        this.certKey = certKey;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public void setCompany(final String company) {
        this.company = company;
    }

    public String getMail() {
        return this.mail;
    }

    public void setMail(final String mail) {
        this.mail = mail;
    }

    public void setPersonType(final String personType) {
        this.personType = personType;
    }

    /**
     * Comparison is case-insensitive, so "e002" maps to ERR_INPUT_PASS just as "E002" does. E001
     * to E004 map to the id, password, format and account-lock errors, and E999 maps to
     * ERR_UNKNOWN. A code such as E005 keeps NONE_ERROR.
     */
    @Override
    public int replaceErrorCode(final String errorCode) {
        // A null or unmatched code stays NONE_ERROR.
        int ret = DontocomEntity.NONE_ERROR;

        if (errorCode != null) {
            if ("E001".equalsIgnoreCase(errorCode)) {
                ret = DontocomEntity.ERR_INPUT_ID;
            } else if ("E002".equalsIgnoreCase(errorCode)) {
                ret = DontocomEntity.ERR_INPUT_PASS;
            } else if ("E003".equalsIgnoreCase(errorCode)) {
                ret = DontocomEntity.ERR_INPUT_FORMAT;
            } else if ("E004".equalsIgnoreCase(errorCode)) {
                ret = DontocomEntity.ERR_ACCOUNT_LOCK;
            } else if ("E999".equalsIgnoreCase(errorCode)) {
                ret = DontocomEntity.ERR_UNKNOWN;
            }
        }
        return ret;
    }
}
