/*
 * Abstract base for Dontocom API results, holding a success flag and an int error code. Subclasses
 * supply replaceErrorCode to translate the API's string codes, and setErrorCode(String) passes
 * each string through it before storing the int. The setResult overloads likewise reduce a String
 * or int result code to the boolean flag. The constants form one shared error-number space: 0 for
 * no error, 1 to 32 for specific faults and 99 for unknown.
 */
package com.aldatix.android.manager.entity;

/**
 * ドントコムAPI用の結果クラス
 */
public abstract class DontocomEntity {

    private static final boolean DEBUG = false;

    /** 正常 */
    public static final int NONE_ERROR = 0;

    /** 　未知のエラー */
    public static final int ERR_UNKNOWN = 99;

    /** 入力IDなし */
    public static final int ERR_INPUT_ID = 1;
    /** 入力パスなし */
    public static final int ERR_INPUT_PASS = 2;
    /** 入力（ID、パス）フォーマット不正 */
    public static final int ERR_INPUT_FORMAT = 3;
    /** アカウントロック中 */
    public static final int ERR_ACCOUNT_LOCK = 4;
    /** 入力シリアルキーなし */
    public static final int ERR_INPUT_SERIAL_KEY = 5;
    /** メールアドレス（ID）のフォーマット不正 */
    public static final int ERR_MAIL_FORMAT = 6;
    /** シリアルキーのフォーマット不正 */
    public static final int ERR_SERIAL_KEY_FORMAT = 7;
    /** シリアルキー登録済み */
    public static final int ERR_REGISTERED_SERIAL = 8;
    /** 入力登録商品なし */
    public static final int ERR_SERIAL_HEAD_FORMAT = 9;
    /** 入力レベル不足 */
    public static final int ERR_RECEIPT = 10;
    /** アカウント情報なし */
    public static final int ERR_INPUT_CERTKEY = 11;
    /** 認証キーなし */
    public static final int ERR_EMPTY_CERTKEY = 12;
    /** その他必須項目なし */
    public static final int ERR_EMPTY_OTHER = 13;
    /** 情報区分なし */
    public static final int ERR_EMPTY_INFO_KBN = 14;
    /** 情報区分のフォーマット不正 */
    public static final int ERR_INFO_KBN_FORMAT = 15;
    /** API機能呼び出し元なし */
    public static final int ERR_EMPTY_INVOKER = 16;
    /** API機能呼び出し元のフォーマット不正 */
    public static final int ERR_INVOKER_FORMAT = 17;
    /** メールアドレス（ID）取得失敗 */
    public static final int ERR_GET_MAILADDRESS = 18;
    /** 変更区分なし */
    public static final int ERR_EMPTY_CHG_KBN = 19;
    /** 変更区分のフォーマット不正 */
    public static final int ERR_CHG_KBN_FORMAT = 20;
    /** メール配信希望1なし */
    public static final int ERR_EMPTY_MAILKIND1 = 21;
    /** メール配信希望1のフォーマット不正 */
    public static final int ERR_MAILKIND1_FORMAT = 22;
    /** メール配信希望2なし */
    public static final int ERR_EMPTY_MAILKIND2 = 23;
    /** メール配信希望2のフォーマット不正 */
    public static final int ERR_MAILKIND2_FORMAT = 24;
    /** メール配信希望3なし */
    public static final int ERR_EMPTY_MAILKIND3 = 25;
    /** メール配信希望3のフォーマット不正 */
    public static final int ERR_MAILKIND3_FORMAT = 26;
    /** メール配信希望4なし */
    public static final int ERR_EMPTY_MAILKIND4 = 27;
    /** メール配信希望4のフォーマット不正 */
    public static final int ERR_MAILKIND4_FORMAT = 28;
    /** メール配信希望5なし */
    public static final int ERR_EMPTY_MAILKIND5 = 29;
    /** メール配信希望5のフォーマット不正 */
    public static final int ERR_MAILKIND5_FORMAT = 30;
    /** もしろうメール配信希望なし */
    public static final int ERR_EMPTY_MAILNEWS = 31;
    /** もしろうメール配信希望のフォーマット不正 */
    public static final int ERR_MAILNEWS_FORMAT = 32;

    /** 結果コード 成功 */
    public static final int RESULT_SUCCESS = 0;
    /** 結果コード 失敗 */
    public static final int RESULT_FAILURE = 1;

    /**
     * Reads as failure until a setResult overload runs.
     */
    protected boolean result = false;
    protected int errorCode = DontocomEntity.NONE_ERROR;

    /**
     * エラーコードを取得する
     *
     * @return エラーコード
     */
    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * エラーコードを設定する
     *
     * @param errorCode エラーコード
     */
    public void setErrorCode(final int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Implementations return NONE_ERROR or one of the constants; setErrorCode(String) stores
     * whatever comes back.
     */
    public abstract int replaceErrorCode(final String errorCode);

    /**
     * エラーコードを設定する
     *
     * @param errorCode エラーコード
     */
    public void setErrorCode(final String errorCode) {

        // For example, an AddSerialInfo given "E005" stores ERR_REGISTERED_SERIAL (8).
        setErrorCode(replaceErrorCode(errorCode));
    }

    /**
     * 結果を設定する
     *
     * @param result 結果
     */
    public void setResult(final boolean result) {
        this.result = result;
    }

    /**
     * 結果を設定する
     *
     * @param result 結果コード RESULT_SUCCESS, RESULT_FAILURE
     */
    public void setResult(final int result) {
        // Only 0 counts as success; any other value, such as 2 or -1, is stored as failure.
        setResult(result == DontocomEntity.RESULT_SUCCESS);
    }

    /**
     * 結果を設定する
     *
     * @param result 結果コード文字列
     */
    public void setResult(final String result) {
        // A null or non-numeric string, such as "OK", becomes failure, and " 0" also fails because
        // parseInt does not trim spaces.
        try {
            final int code = Integer.parseInt(result);
            setResult(code);
        } catch (final NumberFormatException e) {
            setResult(DontocomEntity.RESULT_FAILURE);
        }
    }

    /**
     * 結果が成功なのか失敗なのかを取得する
     *
     * @return 成功の場合は true 失敗の場合は false
     */
    public boolean isResultSuccess() {
        return this.result;
    }
}
