/*
 * Shows the settings screen: the cached login account's mail, a toggle bound to the stored
 * license-agreement flag, and button handlers for editing the account and logging out. Editing
 * goes through a confirmation dialog whose OK button opens the account page in a browser and then
 * calls shutdown(). Logout removes the cached login before calling the base class's logout().
 */
package com.aldatix.android.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.aldatix.android.manager.db.DatabaseHelper;
import com.aldatix.android.manager.db.entity.LoginCacheEntity;
import com.aldatix.android.manager.extend.ExtendActivity;

public class SettingsActivity extends ExtendActivity {
	//デバッグ時にはTrue
	private static final boolean DEBUG_MODE = false;
	// ダイアログID
	private static final int DIALOG_EDIT_ACCOUNT = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// レイアウト設定
		setContentView(R.layout.settings);

		// ログイン情報DB
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
		// getLoginCache() may return null when no account is cached; the mail field then keeps
		// whatever text the layout gives it.
		LoginCacheEntity login = dbHelper.getLoginCache();
		if (login != null) {
			// ログイン中のアカウントを表示
			TextView mail = (TextView)findViewById(R.id.login_account_mail);
			mail.setText(login.getMail());
			mail.requestFocus();
		}

		// プライベート領域
		final SharedPreferences pref =
			getSharedPreferences(Constants.Preference.NAME, Context.MODE_PRIVATE);

		ToggleButton toggle = (ToggleButton)findViewById(R.id.toggle_used_license);
		// The toggle starts from the stored flag, or unchecked when the key has never been
		// written; it is set before the listener is attached, so this initial value does not
		// trigger a write.
		toggle.setChecked(pref.getBoolean(Constants.Preference.KEY_AGREED_USED_LICENSE, false));
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean(Constants.Preference.KEY_AGREED_USED_LICENSE, isChecked);
				// commit() writes synchronously, so the new value is stored before the callback
				// returns.
				editor.commit();
			}
		});
	}

	/*
	 * ボタン押下時に呼び出される.
	 * ログインアカウント編集が選択されたとき
	 */
	public void onClickEditAccount(View v) {

		//アカウントを変更するためのダイアログを開く

		showDialog(DIALOG_EDIT_ACCOUNT);
	}

	public void onClickManagerUpdate(View v) {
	}

	/*
	 * ボタン押下時に呼び出される.
	 * ログアウトが選択されたとき
	 */
	public void onClickLogout(View v) {

		// ログインアカウントを削除
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
		// The cached account is removed first, so the stored login is already gone when the base
		// class's logout() runs.
		dbHelper.deleteLoginCache();

		// ログアウト
		logout();
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		//アカウント編集のためのブラウザ起動確認ダイアログ
		if (id == DIALOG_EDIT_ACCOUNT) {
			// The framework builds this dialog from showDialog(DIALOG_EDIT_ACCOUNT). OK reads the
			// cached login, adds its mail as the login_id query parameter, opens the browser and
			// then calls shutdown(); Cancel has no listener, so it only dismisses the dialog.
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.launch_browser)
				.setMessage(R.string.msg_warning_launch_browser)
				.setPositiveButton(
					android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							DatabaseHelper dbHelper = DatabaseHelper.getInstance(getApplicationContext());
							LoginCacheEntity login = dbHelper.getLoginCache();
							// URL作成
							String url = "https://www.appvendor.example/sc/mobile/accountchgLoginPage";
							url += "/?login_id=" + Uri.encode(login.getMail());
							// ブラウザを起動
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(url));
							startActivity(intent);
							// 全画面を消す
							shutdown();
						}
					})
					.setNegativeButton(
							android.R.string.cancel, null)
							.create();
		}

		// Any other id returns null.
		return dialog;
	}
	protected boolean isDebug() {
		return DEBUG_MODE;
	}
}
