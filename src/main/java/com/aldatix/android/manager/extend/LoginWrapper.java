package com.aldatix.android.manager.extend;

/**
 * ログインの為の情報を持つクラス
 * 
 */
public class LoginWrapper {

    /** ログインID */
    private String loginId = "";

    /** パスワード */
    private String password = "";

    /**
     * コンストラクタ
     */
    public LoginWrapper() {
    }

    /**
     * コンストラクタ
     * 
     * @param loginId ログインID
     * @param password パスワード
     */
    public LoginWrapper(String loginId, String password) {
        setLoginId(loginId);
        setPassword(password);
    }

    public boolean isNull() {
        return (loginId.equals("") || password.equals(""));
    }

    /**
     * ログインID
     * 
     * @param loginId ログインID
     */
    public void setLoginId(String loginId) {
        this.loginId = (loginId == null) ? "" : loginId;
    }

    /**
     * パスワード
     * 
     * @param password パスワード
     */
    public void setPassword(String password) {
        this.password = (password == null) ? "" : password;
    }

    /**
     * @return ログインID
     */
    public String getLoginId() {
        return loginId;
    }

    /**
     * @return パスワード
     */
    public String getPassword() {
        return password;
    }
}
