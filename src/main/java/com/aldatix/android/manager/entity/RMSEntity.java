package com.aldatix.android.manager.entity;

/**
 * RMS APIの結果の基底クラス（Activation, License）
 */
public abstract class RMSEntity {

    /**
     * Starts as NULL, so an entity whose code was never read is not a success and never null.
     */
    private RMSResultCode resultCode = RMSResultCode.NULL;

    public RMSEntity() {
    }

    /**
     * 結果コードを設定する
     *
     * @param code 結果コード文字列
     */
    public void setResultCode(final String code) {
        this.resultCode = RMSResultCode.getCode(code);
    }

    /**
     * 結果コードを取得する
     */
    public RMSResultCode getResultCode() {
        return this.resultCode;
    }

    /**
     * 結果が成功（OK）かどうか
     */
    public boolean isSuccess() {
        return this.resultCode == RMSResultCode.OK;
    }
}
