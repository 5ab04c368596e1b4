/*
 * Shows a read-only detail screen for one application passed in the launching Intent's extras
 * under the key "application". onCreate reads that parcel and fills an icon view and five text
 * views from its getters, and the back button handler closes the screen. When the Intent has no
 * extras, the activity finishes before any layout is set.
 */
package com.aldatix.android.manager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldatix.android.manager.entity.DuplicatableApplication;
import com.aldatix.android.manager.extend.ExtendActivity;

public class DetailActivity extends ExtendActivity {

    /**
     * デバッグモード
     */
    private static final boolean DEBUG_MODE = false;

    /**
     * Always false here, because DEBUG_MODE is a compile-time constant.
     */
    @Override
    protected boolean isDebug() {

        return DEBUG_MODE;
    }

    /**
     * 起動時の処理.<br>
     * Intent にて DuplicatableApplication を受け取り表示する.
     * <p>
     * not null<br>
     * data type : DuplicatableApplication<br>
     * key : "application"<br>
     * </p>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Intent からパラメータ取得
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();

        // getExtras returns null when the Intent carries no extras at all. Finishing and returning
        // here keeps setContentView and the parcel lookup from running.
        if (bundle == null) {

            // Bundle が null の時は終了
            this.finish();
            return;
        }

        this.setContentView(R.layout.detail);

        // ファイル情報取得
        DuplicatableApplication application =
                bundle.getParcelable("application");

        // アイコン表示
        ImageView image = (ImageView) this.findViewById(R.id.app_detail_icon);
        // The parcel is read without a null check, so callers must put a DuplicatableApplication
        // under "application", as the not-null rule in the Javadoc states.
        image.setImageBitmap(application.getIcon());

        // アプリケーション名表示
        TextView textName =
                (TextView) this.findViewById(R.id.app_detail_name);
        textName.setText(application.getName());
        // Focus is requested on the name view, so the screen opens with that view focused.
        textName.requestFocus();

        // パッケージ名表示
        TextView textPackage =
                (TextView) this.findViewById(R.id.app_detail_package);
        textPackage.setText(application.getPackageName());

        // アプリケーション名2表示
        TextView textName2 =
                (TextView) this.findViewById(R.id.app_detail_name2);
        // The same name from getName is shown a second time, in the app_detail_name2 view.
        textName2.setText(application.getName());

        // サイズ表示
        TextView textSize =
                (TextView) this.findViewById(R.id.app_detail_size);
        textSize.setText(application.getApkSize());

        // バージョン表示
        TextView textVersion =
                (TextView) this.findViewById(R.id.app_detail_version);
        textVersion.setText(application.getVersionName());
    }

    @Override
    protected boolean hasDefaultMenu() {

    	return false;
    }

    /**
     * 戻るボタンのイベント処理
     */
    public void onClickBack(View v) {

        // The public (View) signature lets a layout onClick attribute call this method. Finishing
        // returns to whichever activity started this one.
        this.finish();
    }
}
