/*
 * Holds a license check result: the result code kept by RMSEntity, plus the usage limit date, the
 * local cache limit and the server time as unparsed strings.
 */
package com.aldatix.android.manager.entity;

/**
 * ライセンスチェックの結果
 */
public class License extends RMSEntity {

    /** 利用期限日 */
    private String limitDate = null;
    /** ローカルキャッシュの期限 */
    private String cacheLimit = null;
    /** サーバ時刻 */
    private String serverTime = null;

    public License() {
        super();
    }

    /**
     * Chains to the no-arg constructor and then maps the string through RMSEntity.setResultCode,
     * so a null or unknown code becomes RMSResultCode.NULL.
     */
    public License(final String resultCode) {
        this();
        setResultCode(resultCode);
    }

    public String getLimitDate() {
        return this.limitDate;
    }

    public void setLimitDate(final String limitDate) {
        this.limitDate = limitDate;
    }

    public String getCacheLimit() {
        return this.cacheLimit;
    }

    public void setCacheLimit(final String cacheLimit) {
        this.cacheLimit = cacheLimit;
    }

    public String getServerTime() {
        return this.serverTime;
    }

    public void setServerTime(final String serverTime) {
        this.serverTime = serverTime;
    }
}
