/*
 * Holds the five mail-kind values exchanged with the account API and translates that API's string
 * error codes into the shared DontocomEntity error constants. The constructor fixes which API
 * kind, get or change, the instance belongs to. replaceErrorCode, reached through
 * DontocomEntity.setErrorCode(String), picks its code table by that kind. The same code string can
 * mean different things per kind: E005 maps to ERR_EMPTY_INFO_KBN for GET_ACCOUNT but to
 * ERR_EMPTY_INVOKER for CHG_ACCOUNT.
 */
package com.aldatix.android.manager.entity;

/**
 * ドントコムAPIの結果リザルトをあつかうクラス
 */
public class AccountInfo extends DontocomEntity {

    /**
     * Set once by the constructor; it selects the error table in replaceErrorCode, and a null kind
     * makes every code map to NONE_ERROR.
     */
    private AccountKbn mKbn = null;
    /**
     * The five mail-kind strings are stored and returned exactly as given, with no validation
     * here.
     */
    private String mn_kind_1 = null;
    private String mn_kind_2 = null;
    private String mn_kind_3 = null;
    private String mn_kind_4 = null;
    private String mn_kind_5 = null;

    public AccountInfo(final AccountKbn kbn) {
        this.mKbn = kbn;
    }

    public String getMailKind1() {
        return this.mn_kind_1;
    }

    public String getMailKind2() {
        return this.mn_kind_2;
    }

    public String getMailKind3() {
        return this.mn_kind_3;
    }

    public String getMailKind4() {
        return this.mn_kind_4;
    }

    public String getMailKind5() {
        return this.mn_kind_5;
    }

    public void setMailKind1(final String kind) {
        this.mn_kind_1 = kind;
    }

    public void setMailKind2(final String kind) {
        this.mn_kind_2 = kind;
    }

    public void setMailKind3(final String kind) {
        this.mn_kind_3 = kind;
    }

    public void setMailKind4(final String kind) {
        this.mn_kind_4 = kind;
    }

    public void setMailKind5(final String kind) {
        this.mn_kind_5 = kind;
    }

    @Override
    public int replaceErrorCode(final String errorCode) {

        // NONE_ERROR is also the result for a null code, a null kind, or any code not listed
        // below, so an unrecognised code reads as no error.
        int errorType = DontocomEntity.NONE_ERROR;

        if (errorCode != null) {
            // Calling equals on the enum constant rather than on mKbn means a null kind simply
            // matches neither branch.
            if (AccountKbn.GET_ACCOUNT.equals(mKbn)) {
                // Matching ignores case, so "e001" and "E001" give the same result; this table
                // covers E001 to E009 plus E999.
                if ("E001".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_EMPTY_CERTKEY;
                } else if ("E002".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_EMPTY_OTHER;
                } else if ("E003".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_INPUT_CERTKEY;
                } else if ("E004".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_ACCOUNT_LOCK;
                } else if ("E005".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_EMPTY_INFO_KBN;
                } else if ("E006".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_INFO_KBN_FORMAT;
                } else if ("E007".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_EMPTY_INVOKER;
                } else if ("E008".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_INVOKER_FORMAT;
                } else if ("E009".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_GET_MAILADDRESS;
                } else if ("E999".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_UNKNOWN;
                }
            } else if (AccountKbn.CHG_ACCOUNT.equals(mKbn)) {
                // The change table shares E001 to E004 with the get table and diverges from E005
                // on.
                if ("E001".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_EMPTY_CERTKEY;
                } else if ("E002".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_EMPTY_OTHER;
                } else if ("E003".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_INPUT_CERTKEY;
                } else if ("E004".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_ACCOUNT_LOCK;
                } else if ("E005".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_EMPTY_INVOKER;
                } else if ("E006".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_INVOKER_FORMAT;
                } else if ("E007".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_EMPTY_CHG_KBN;
                } else if ("E008".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_CHG_KBN_FORMAT;
                } else if ("E021".equalsIgnoreCase(errorCode)) {
                    // E021 to E030 cover the five mail kinds in pairs, empty then bad format: E023
                    // gives ERR_EMPTY_MAILKIND2 (23) and E024 gives ERR_MAILKIND2_FORMAT (24).
                    errorType = DontocomEntity.ERR_EMPTY_MAILKIND1;
                } else if ("E022".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_MAILKIND1_FORMAT;
                } else if ("E023".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_EMPTY_MAILKIND2;
                } else if ("E024".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_MAILKIND2_FORMAT;
                } else if ("E025".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_EMPTY_MAILKIND3;
                } else if ("E026".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_MAILKIND3_FORMAT;
                } else if ("E027".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_EMPTY_MAILKIND4;
                } else if ("E028".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_MAILKIND4_FORMAT;
                } else if ("E029".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_EMPTY_MAILKIND5;
                } else if ("E030".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_MAILKIND5_FORMAT;
                } else if ("E031".equalsIgnoreCase(errorCode)) {
                    // E031 and E032 report the mail-news setting missing or malformed.
                    errorType = DontocomEntity.ERR_EMPTY_MAILNEWS;
                } else if ("E032".equalsIgnoreCase(errorCode)) {
                    errorType = DontocomEntity.ERR_MAILNEWS_FORMAT;
                } else if ("E999".equalsIgnoreCase(errorCode)) {
                    // E999 maps to ERR_UNKNOWN (99) in both tables.
                    errorType = DontocomEntity.ERR_UNKNOWN;
                }
            }
        }
        // A code from the other table's range, such as E021 on a GET_ACCOUNT instance, also ends
        // here as NONE_ERROR.
        return errorType;
    }

    /**
     * アカウントAPIの種別（取得／変更）
     */
    public enum AccountKbn {
        /**
         * The chosen constant decides which error table replaceErrorCode consults.
         */
        GET_ACCOUNT, CHG_ACCOUNT
    }
}
