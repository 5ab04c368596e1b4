/*
 * Collects values shared across the app: time spans in milliseconds, storage locations, web page
 * addresses, request and result codes for activities, and preference keys. Each group sits in a
 * static nested class with a private constructor, as the outer class has, so the members are read
 * only as static constants.
 */
package com.aldatix.android.manager;

import android.os.Environment;

/**
 * アプリ共通の定数
 *
 */
public final class Constants {

    /** アプリケーション共通の定数 */
    public static final boolean DEBUG_MODE = false;

    /**
     * Milliseconds in a minute: 1000 * 60 = 60000. HOUR, DAY and TEMP_DELETE_TIME build on it,
     * giving 3600000, 86400000 and 300000.
     */
    public static final long MIN = 1000 * 60;

    public static final long HOUR = MIN * 60;

    public static final long DAY = HOUR * 24;

    /**
     * One second in milliseconds, defined on its own rather than derived from MIN.
     */
    public static final long SEC = 1000;

    /**
     * Five minutes: MIN * 5 = 300000 ms.
     */
    public static final long TEMP_DELETE_TIME = MIN * 5;

    /** 外部ディレクトリ名 */
    public static final String EX_DIR_NAME = Environment.getExternalStorageDirectory().toString() + "/data/vendor/apps";

    /** 一時ダウンロードディレクトリ名 */
    public static final String TEMP_DIR_NAME = "/temp";

    /** URL: ヘルプ */
    public static final String URL_HELP = "http://www.vendor.example/app_manual/apps/";

    /** URL: ご案内 */
    public static final String URL_INTRO = "http://www.vendor.example/import/apps/agreement.html";

    /** URL: 個人情報の取り扱いについて */
    public static final String URL_PRIVACY = "http://www.vendor.example/kojin.html";

    /** URL: バナー情報 */
    public static final String URL_BANNER = "http://www.vendor.example/import/apps/bn.html";

    /** URL: アカウントとは */
    public static final String URL_ABOUT_SN_ACCOUNT = "http://www.vendor.example/app_manual/apps/account.html";

    /** URL: 会員登録ページ */
    public static final String URL_MAKE_ACCOUNT = "https://www.vendor.example/sc/mobile/upregFormPage";

    /** URL: 会員情報変更ページ */
    public static final String URL_EDIT_ACCOUNT = "https://www.vendor.example/sc/mobile/accountchgLoginPage";

    /**
     * インテント種別
     *
     */
    public static final class Request {
        /** ログイン */
        public static final int REQUEST_LOGIN = 1;

        /** シリアル登録 */
        public static final int REQUEST_ADD_SERIAL = 2;

        /** ダウンロード */
        public static final int REQUEST_DOWNLOAD = 3;

        /** FAQ */
        public static final int REQUEST_FAQ = 4;

        /** ヘルプ */
        public static final int REQUEST_HELP = 5;

        /** 更新 */
        public static final int REQUEST_UPDATE = 6;

        /** 設定 */
        public static final int REQUEST_SETTING = 7;

        /** リマインダー */
        public static final int REQUEST_REMINDER = 8;

        /** アプリライブラリ */
        public static final int REQUEST_LIBRARY = 9;

        /** インストール */
        public static final int REQUEST_INSTALL = 16;

        /** ランチ */
        public static final int REQUEST_LAUNCH = 17;

        /**
         * Private, so this holder of request codes is never instantiated.
         */
        private Request() {
            // 何もしないコンストラクタ
        }
    }

    /**
     * 結果種別
     *
     */
    public static final class Result {
        /** ログアウト・お試し解除実施の場合 */
        public static final int RESULT_LOGOUT = 400;

        /** 終了の場合 */
        public static final int RESULT_FINISH = 401;

        /** 約款に同意の場合 */
        public static final int RESULT_AGREED = 7;

        /**
         * RESULT_AGREED has the same value 7 as REQUEST_SETTING; one is a result code and the
         * other a request code.
         */
        private Result() {
            // 何もしないコンストラクタ
        }
    }

    /**
     * Blocks instantiation of the outer class as well.
     */
    private Constants() {
        // 何もしないコンストラクタ
    }

    /**
     * アプリ共通で使用する設定情報
     *
     */
    public static final class Preference {
        /** 設定ファイル名 */
        public static final String NAME = "prefs";

        /** キー: 目安の実施時刻 */
        public static final String OLD_TIME = "old_time";

        /** 前回起動時間 */
        public static final String LAST_UPDATE = "last_update";

        /** キー: 権利利用条件の同意状態 */
        public static final String KEY_AGREED_INTRODUCTION = "key_agreement";

        /** キー: 権利利用条件の同意状態 */
        public static final String KEY_AGREED_USED_LICENSE = "key_license_check";

        /**
         * The keys name entries in the preference file NAME. KEY_AGREED_INTRODUCTION and
         * KEY_AGREED_USED_LICENSE are separate entries even though their descriptions match.
         */
        private Preference() {
            // 何もしないコンストラクタ
        }
    }
}
