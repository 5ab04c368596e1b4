package com.aldatix.android.manager;

import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

/**
 * アプリ情報表示中のカタログボタン部分のViewHolder
 */
public class AppCatalogHolder {
    /** アプリアイコン */
    ImageView icon;

    /** アプリ名表示部分 */
    TextView name;

    /** アプリ値段 */
    TextView price;

    /** キャンペーン時期に依存するアプリ値段 */
    TextView campaign_price;

    /** ViewFlipper */
    ViewFlipper flipper;
}
