package com.aldatix.android.manager;

import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

/**
 * アプリ一覧表示中のViewのHolder
 */
public class AppHolder {
    /** アプリアイコン */
    ImageView icon;

    /** アプリ名表示部分 */
    TextView name;

    /** アプリ状態 */
    TextView state;

    /** パッケージ名 */
    TextView packageName;

    /** ViewFlipper */
    ViewFlipper flipper;
}
