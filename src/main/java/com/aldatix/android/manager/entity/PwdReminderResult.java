/*
 * Represents the password reminder API result and maps its error code string to DontocomEntity
 * error constants.
 */
package com.aldatix.android.manager.entity;

/**
 * パスワードリマインダAPIの結果リザルトをあつかうクラス
 */
public class PwdReminderResult extends DontocomEntity {

    /**
     * Only E001, E003 and E999 are recognised, case-insensitively. E002 and E004, which LoginInfo
     * does map, fall through to NONE_ERROR here.
     */
    @Override
    public int replaceErrorCode(final String errorCode) {
        // A null or unmatched code stays NONE_ERROR.
        int ret = DontocomEntity.NONE_ERROR;

        if (errorCode != null) {
            if ("E001".equalsIgnoreCase(errorCode)) {
                ret = DontocomEntity.ERR_INPUT_ID;
            } else if ("E003".equalsIgnoreCase(errorCode)) {
                ret = DontocomEntity.ERR_INPUT_FORMAT;
            } else if ("E999".equalsIgnoreCase(errorCode)) {
                ret = DontocomEntity.ERR_UNKNOWN;
            }
        }
        return ret;
    }
}
