/*
 * Result of the add-serial API: carries the submitted serial key and translates the API's string
 * error codes into ints. Codes E001 to E007 map to shared DontocomEntity constants. E220 to E224
 * and E298 map to constants declared here whose values equal the code's number, so E222 becomes
 * 222.
 */
package com.aldatix.android.manager.entity;

/**
 * ドントコムAPIの結果リザルトをあつかうクラス
 */
public class AddSerialInfo extends DontocomEntity {

    /**
     * 追加対象商品販売前
     */
    public static final int ERR_NOT_FOR_SALE = 220;
    /**
     * 追加済み
     */
    public static final int ERR_ADDED_SALE = 221;
    /**
     * シリアルキー不正
     */
    public static final int ERR_INVALID_CARD = 222;
    /**
     * ダウンロードカード登録済み
     */
    public static final int ERR_ALREADY_CARD = 223;
    /**
     * ダウンロードカード期限切れ
     */
    public static final int ERR_EXPIRED_CARD = 224;
    /**
     * 返金済みダウンロードカード
     */
    public static final int ERR_CANCEL_CARD = 298;

    /**
     * Starts as "" rather than null, so getSerialKey returns "" until a setter runs; setSerialKey
     * can still store null.
     */
    private String serialKey = "";

    /**
     * シリアルキーを取得する
     */
    public String getSerialKey() {
        return this.serialKey;
    }

    /**
     * シリアルキーを設定する
     * @param serialKey シリアルキー
     */
    public void setSerialKey(final String serialKey) {
        this.serialKey = serialKey;
    }

    @Override
    public int replaceErrorCode(final String errorCode) {
        // A null code, or an unlisted one such as E225, stays NONE_ERROR; comparisons ignore case.
        int ret = DontocomEntity.NONE_ERROR;

        if (errorCode != null) {
            if ("E001".equalsIgnoreCase(errorCode)) {
                ret = DontocomEntity.ERR_INPUT_ID;
            } else if ("E002".equalsIgnoreCase(errorCode)) {
                ret = DontocomEntity.ERR_INPUT_SERIAL_KEY;
            } else if ("E003".equalsIgnoreCase(errorCode)) {
                ret = DontocomEntity.ERR_MAIL_FORMAT;
            } else if ("E004".equalsIgnoreCase(errorCode)) {
                ret = DontocomEntity.ERR_SERIAL_KEY_FORMAT;
            } else if ("E005".equalsIgnoreCase(errorCode)) {
                ret = DontocomEntity.ERR_REGISTERED_SERIAL;
            } else if ("E006".equalsIgnoreCase(errorCode)) {
                ret = DontocomEntity.ERR_SERIAL_HEAD_FORMAT;
            } else if ("E007".equalsIgnoreCase(errorCode)) {
                ret = DontocomEntity.ERR_RECEIPT;
            } else if ("E220".equalsIgnoreCase(errorCode)) {
                // The card constants 220 to 298 lie outside the shared values 0 to 32 and 99, so
                // they cannot collide with DontocomEntity codes.
                ret = ERR_NOT_FOR_SALE;
            } else if ("E221".equalsIgnoreCase(errorCode)) {
                ret = ERR_ADDED_SALE;
            } else if ("E222".equalsIgnoreCase(errorCode)) {
                ret = ERR_INVALID_CARD;
            } else if ("E223".equalsIgnoreCase(errorCode)) {
                ret = ERR_ALREADY_CARD;
            } else if ("E224".equalsIgnoreCase(errorCode)) {
                ret = ERR_EXPIRED_CARD;
            } else if ("E298".equalsIgnoreCase(errorCode)) {
                ret = ERR_CANCEL_CARD;
            } else if ("E999".equalsIgnoreCase(errorCode)) {
                ret = DontocomEntity.ERR_UNKNOWN;
            }
        }
        return ret;
    }

}
