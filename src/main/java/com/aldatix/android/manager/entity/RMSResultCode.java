package com.aldatix.android.manager.entity;

import android.content.Context;

import com.aldatix.android.manager.R;

/**
 * RMS（購入・アクティベーション・ライセンス）APIの結果コード
 *
 * <pre>
 * レスポンスの resultCode の文字列は定数名と同じで、toString() もその名前を返す。
 * </pre>
 */
public enum RMSResultCode {

    /** 正常 */
    OK(0),
    /** 外部ネットワーク */
    OUTER_NETWORK(R.string.err_outer_network),
    /** データなし */
    ERR_NO_DATA(R.string.err_rms_license),
    /** 入力不正 */
    ERR_INPUT(R.string.err_rms_license),
    /** 利用期限切れ */
    ERR_EXPIRED(R.string.err_app_expired),
    /** 購入履歴なし */
    ERR_NO_PURCHASE(R.string.err_non_purchase),
    /** ユーザなし */
    ERR_NO_USER(R.string.err_login_data),
    /** ユーザ不一致 */
    ERR_NO_MATCH_USER(R.string.err_login_data),
    /** シリアル番号不正 */
    ERR_INVALID_SERIAL(R.string.err_invalid_serial),
    /** アクティベーション回数超過 */
    ERR_OVER_ACTIVATION(R.string.err_over_activation),
    /** 認証エラー */
    ERR_AUTH(R.string.err_rms_license),
    /** 未知のエラー */
    ERR_UNKNOWN(R.string.err_unknown),
    /** 結果コードが読めなかった */
    NULL(R.string.err_unknown);

    /** エラーメッセージの文字列リソースID。0 はメッセージなし */
    private final int messageId;

    private RMSResultCode(final int messageId) {
        this.messageId = messageId;
    }

    /**
     * 結果コード文字列から定数を取得する
     *
     * @param code 結果コード文字列（大文字小文字は区別しない）
     * @return 該当する定数。null または該当なしの場合は NULL
     */
    public static RMSResultCode getCode(final String code) {
        if (code != null) {
            for (final RMSResultCode value : values()) {
                if (value.toString().equalsIgnoreCase(code)) {
                    return value;
                }
            }
        }
        return NULL;
    }

    /**
     * エラーメッセージを取得する
     *
     * @param context コンテキスト
     * @return エラーメッセージ。メッセージのないコード（OK）は null
     */
    public String getErrorMessage(final Context context) {
        return messageId != 0 ? context.getString(messageId) : null;
    }
}
