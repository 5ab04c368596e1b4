/*
 * Runs a license check on behalf of a calling app and hands the encrypted outcome back through
 * setResult. onCreate either forwards the request to TestLicenseActivity, when a debuggable build
 * has the "test_license" preference set, or shows the license layout and starts an AutoLoginTask.
 * On success, onPostLoginTaskAfter launches UpdateTask, and UpdateTask starts LicenseTask only
 * when the reported version code is not greater than the installed one and the intent has extras.
 * LicenseTask gathers a device id or MAC address, queries the server through RMSConnection and
 * maps the outcome to an int code; negative codes drive onCreateDialog, while returnParams
 * encrypts the result with a CommonKey from decryptKey and finishes. Each task field is replaced
 * on relaunch and cancelled in finish.
 */
package com.aldatix.android.manager.license;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.aldatix.android.manager.R;
import com.aldatix.android.manager.db.DatabaseHelper;
import com.aldatix.android.manager.db.entity.LoginCacheEntity;
import com.aldatix.android.manager.entity.License;
import com.aldatix.android.manager.entity.RMSResultCode;
import com.aldatix.android.manager.extend.ExtendActivity;
import com.aldatix.android.manager.extend.LoginWrapper;
import com.aldatix.android.manager.net.RMSConnection;
import com.aldatix.android.manager.parser.XMLParser;
import com.aldatix.android.util.CommonKey;
import com.aldatix.android.util.PrivateDecorder;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * The Class LicenseActivity.<BR/>
 * ライセンス認証アクティビティクラス
 *
 */
public class LicenseActivity extends ExtendActivity {

	/**
	 * Dialog ids for failures found before or by the server; they are above RETRYABLE, so
	 * isRetryable gives their dialogs no Retry button.
	 */
	private final static int ERROR_SERIAL_NOT_FOUND = -1;
	private final static int ERROR_DEVICE_ID_NOT_FOUND = -2;
	private final static int ERROR_FORBIDDEN = -3;

	/**
	 * Request code for TestLicenseActivity; onActivityResult passes that activity's result code
	 * and data straight through to the caller.
	 */
	private static final int REQUEST_DEBUG_LICENSE = 10;

	/**
	 * Boundary for isRetryable: only ids strictly below -100 get a Retry button, e.g.
	 * ERROR_SOCKET_TIMEOUT (-102) does while ERROR_UNKNOWN (-99) does not.
	 */
	private final static int RETRYABLE = -100;
	private final static int ERROR_CONNECTION = -101;
	private final static int ERROR_SOCKET_TIMEOUT = -102;
	private final static int ERROR_CONN_TIMEOUT = -103;
	private final static int ERROR_OUTER_NETWORK = -104;
	private final static int ERROR_UNKNOWN = -99;

	/**
	 * Held so that relaunching a task cancels the previous instance and finish can cancel all
	 * three.
	 */
	private LicenseTask licenseTask = null;
	private UpdateTask updateTask = null;
	private AutoLoginTask loginTask = null;

	/**
	 * Returned by LicenseTask only when the server answered 200 and the XML parsed to a non-null
	 * License.
	 */
	private final static int OK = 0;

	/**
	 * Static, so the value lives for the whole process; it is false by default and is read from
	 * preferences only in debuggable builds.
	 */
	private static boolean debugLicenseMode;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reads the "test_license" flag from the private "prefs" preferences.
		if (isDebug()) {
			SharedPreferences pref = getSharedPreferences("prefs", MODE_PRIVATE);
			debugLicenseMode = pref.getBoolean("test_license", false);
			log("debug mode : " + debugLicenseMode);
		}

		// Test path: assumes the launching intent carries extras and forwards its package name,
		// serial number and key unchanged.
		if (debugLicenseMode) {
			final Intent intent = getIntent();
			final Bundle extras = intent.getExtras();

			Intent i = new Intent(this, TestLicenseActivity.class);
			i.putExtra("package_name", extras.getString("package_name"));
			i.putExtra("serial_number", extras.getString("serial_number"));
			i.putExtra("key", extras.getByteArray("key"));
			startActivityForResult(i, REQUEST_DEBUG_LICENSE);

		} else {
			// Normal path: the license screen with progress bar and message, then the login step.
			setContentView(R.layout.license);

			start();
		}
	}

	/**
	 * cancel(false) lets background work already running complete, but AsyncTask then skips
	 * onPostExecute, so no dialog or result is produced after the activity is finishing.
	 */
	@Override
	public void finish() {
		super.finish();

		if (loginTask != null) {
			loginTask.cancel(false);
		}
		if (updateTask != null) {
			updateTask.cancel(false);
		}
		if (licenseTask != null) {
			licenseTask.cancel(false);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean hasDefaultMenu() {

		// メニューを削除するためfalse.
		return false;
	}

	/**
	 * True when the manifest marks the app debuggable, which enables the test-license switch and
	 * extra logging.
	 */
	@Override
	protected boolean isDebug() {
		// デバッグ時はtrue.、通常時はfalse.
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Entry point for both first launch and the Retry button: any running login task is cancelled
	 * and replaced by a new AutoLoginTask given a null LoginWrapper.
	 */
	private void start() {

		if (isDebug()) {
			Bundle extras = getIntent().getExtras();
			String serial = extras.getString("serial_number");
			log("received serial : " + (serial == null ? "null" : serial));
			log("received package: " + extras.getString("package_name"));
		}

		if (loginTask != null) {
			loginTask.cancel(false);
		}

		loginTask = new AutoLoginTask(false, null);
		loginTask.execute((LoginWrapper) null);
	}

	/**
	 * Shows the progress bar (VISIBLE) or removes it (GONE) and sets the message text beside it.
	 */
	private void loading(final boolean isLoading, final String message) {
		int preBarVisivility = View.GONE;

		if (isLoading) {
			preBarVisivility = View.VISIBLE;
		}
		findViewById(R.id.progress_bar).setVisibility(preBarVisivility);

		final TextView text = (TextView) findViewById(R.id.load_message);
		text.setText(message);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == REQUEST_DEBUG_LICENSE) {
			setResult(resultCode, data);
			finish();
		}
	}

	/**
	 * Reads the key bytes from the launch extras, turns them into a CommonKey with decryptKey, and
	 * encrypts every returned extra with it. A null result sends only an encrypted OUTER_NETWORK
	 * code; otherwise limit date, result code, cache limit, server time, serial and the localized
	 * error message are sent. Either way the result is RESULT_OK and the activity finishes.
	 */
	private void returnParams(final License result, final String serialNumber) {
		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();

		final ArgumentWrapper arg = new ArgumentWrapper(extras);

		final CommonKey key = decryptKey(arg.key);

		final Intent resultIntent = new Intent();

		if (result == null) {
			resultIntent.putExtra("result", key.encrypt(RMSResultCode.OUTER_NETWORK.toString()));
		} else {
			resultIntent.putExtra("limit_date", key.encrypt(result.getLimitDate()));
			resultIntent.putExtra("result", key.encrypt(result.getResultCode().toString()));
			resultIntent.putExtra("cache_limit", key.encrypt(result.getCacheLimit()));
			resultIntent.putExtra("server_time", key.encrypt(result.getServerTime()));
			resultIntent.putExtra("serial_number", key.encrypt(serialNumber));
			resultIntent.putExtra("error_message", key.encrypt(result.getResultCode()
					.getErrorMessage(LicenseActivity.this)));
			log("result " + "res:" + result.getResultCode() + ", lim:"
					+ result.getLimitDate() + ", cache lim:" + result.getCacheLimit() + ", server time:"
					+ result.getServerTime() + ", error msg:" +
					result.getResultCode().getErrorMessage(LicenseActivity.this));
		}

		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Shorthand for the network-failure reply, in which the caller receives only the OUTER_NETWORK
	 * result code.
	 */
	private void returnParams() {
		returnParams(null, null);
	}

	/**
	 * Maps the login outcome: 400 is treated as 1, so e.g. 400 opens the login dialog (id 1). 0
	 * starts the version check, 2, 3 and 4 reply with the network-failure result, 1 and 999 open
	 * dialogs, and any other code does nothing, leaving the screen open.
	 */
	@Override
	protected void onPostLoginTaskAfter(final Integer result) {
		Integer resultCode = result;
		if (result == 400) {
			resultCode = 1;
		}

		// Any update check still running is cancelled so only one UpdateTask reports back.
		if (resultCode == 0) {
			if (updateTask != null) {
				updateTask.cancel(false);
			}
			updateTask = new UpdateTask();
			updateTask.execute();

		} else if (resultCode == 4) {
			returnParams();

		} else {
			switch (resultCode) {
			case 2:
			case 3:
				returnParams();
				break;
			case 1:
			case 999:
				showDialog(resultCode);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Builds dialogs by id: negative ids are error dialogs, 2, 3 and 999 use createErrorDialog
	 * with a Close button, 1 is the login form, and any other positive id yields null. Every close
	 * or cancel path ends with RESULT_CANCELED and finish.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		AlertDialog alertDialog = null;

		// Dismissing an error dialog, by button or back key, cancels the whole license request.
		if (id < 0) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.err_title_license);
			builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialogInterface) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});

			// Any negative id without its own message, such as ERROR_UNKNOWN, falls back to
			// err_unknown.
			switch (id) {
			case ERROR_CONNECTION:
				builder.setMessage(R.string.err_connection);
				break;

			case ERROR_OUTER_NETWORK:
				builder.setMessage(R.string.err_outer_network);
				break;

			case ERROR_SOCKET_TIMEOUT:
				builder.setMessage(R.string.err_socket_timeout);
				break;

			case ERROR_CONN_TIMEOUT:
				builder.setMessage(R.string.err_conn_timeout);
				break;

			case ERROR_SERIAL_NOT_FOUND:
				builder.setMessage(R.string.err_serial_not_found);
				break;

			case ERROR_DEVICE_ID_NOT_FOUND:
				builder.setMessage(R.string.err_device_id_not_found);
				break;

			case ERROR_FORBIDDEN:
				builder.setMessage(R.string.err_forbidden);
				break;

			default:
				builder.setMessage(R.string.err_unknown);
				break;
			}

			// Retry calls start, which repeats the whole sequence from the login step rather than
			// only the license request.
			if (isRetryable(id)) {
				builder.setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int which) {
						start();
					}
				});
			}
			alertDialog = builder.create();
		} else if (id == 2) {
			// Error code 2 gets a dialog from createErrorDialog whose Close button cancels the
			// request.
			final AlertDialog.Builder builder = createErrorDialog(id);
			builder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialogInterface, final int which) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialogInterface) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			alertDialog = builder.create();

		} else if (id == 3 || id == 999) {
			// Codes 3 and 999 share the same close-only dialog built by createErrorDialog.
			final AlertDialog.Builder builder = createErrorDialog(id);
			builder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialogInterface, final int which) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialogInterface) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			alertDialog = builder.create();

		} else if (id == 1) {
			// Login form: the fields are read when the button is pressed, and a new AutoLoginTask
			// is launched with the entered id and password and the do_login message.
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.err_title_login);
			final View view = getLayoutInflater().inflate(R.layout.login_dialog, null);
			builder.setView(view);
			builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					final EditText inId = (EditText) view.findViewById(R.id.input_login_id);
					final EditText inPass = (EditText) view.findViewById(R.id.input_password);

					String loginId = inId.getText().toString();
					String password = inPass.getText().toString();
					new AutoLoginTask(false, getString(R.string.do_login)).execute(new LoginWrapper(loginId, password));
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialogInterface, final int which) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialogInterface) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			alertDialog = builder.create();
		}

		return alertDialog;
	}

	/**
	 * E.g. -103 < -100 gives true; -1 gives false.
	 */
	private boolean isRetryable(final int id) {
		return id < RETRYABLE;
	}

	/**
	 * The Class LicenseTask.<BR/>
	 * ライセンスチェックタスク
	 */
	private class LicenseTask extends AsyncTask<Void, Integer, Integer> {

		/**
		 * Parsed server reply, kept so onPostExecute can hand it to returnParams.
		 */
		private License result;
		/**
		 * Cleared when the wrapper, its package name or its key is missing; doInBackground then
		 * returns ERROR_UNKNOWN (-99) at once, which ends in the unknown-error dialog with no
		 * Retry.
		 */
		private boolean doExec = true;
		private ArgumentWrapper arg;

		/**
		 * Constructor.
		 *
		 * @param arg the ArgumentWrapper
		 */
		public LicenseTask(final ArgumentWrapper arg) {
			this.arg = arg;

			if (this.arg == null || arg.packageName == null || arg.key == null) {
				doExec = false;
			}
		}

		/** {@inheritDoc} */
		@Override
		protected void onPreExecute() {
			loading(true, getString(R.string.msg_license_check));
		}

		@Override
		protected Integer doInBackground(final Void... params) {
			Integer resultCode = ERROR_UNKNOWN;

			if (doExec) {
				final DatabaseHelper helper = DatabaseHelper.getInstance(getApplicationContext());
				// A serial not passed in the extras is looked up from the database by package
				// name.
				if (arg.serialNumber == null) {
					arg.serialNumber = helper.getSerialNumber(arg.packageName);
				}

				final LoginCacheEntity entity = helper.getLoginCache();

				final TelephonyManager telephonyManager
						= (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				final WifiManager wifiManager
						= (WifiManager) getSystemService(Context.WIFI_SERVICE);
				final WifiInfo info = wifiManager.getConnectionInfo();

				String cDevId;
				String mDevId;
				String deviceId;

				String cMacAd;
				String mMacAd;
				String macAddress;

				// With a cached entry, each id resolves to the current device value whenever the
				// cache is non-empty: equal strings give the cached copy of the same text,
				// different ones give the current value. An empty cache also yields the current
				// value.
				if (entity != null) {
					cDevId = entity.getDeviceId();
					mDevId = telephonyManager.getDeviceId();
					cMacAd = entity.getMacAddress();
					mMacAd = info.getMacAddress();

					if (cDevId == null || "".equals(cDevId)) {
						deviceId = mDevId;
					} else {
						deviceId = (cDevId.equals(mDevId)) ? cDevId : mDevId;
					}

					if (cMacAd == null || "".equals(cMacAd)) {
						macAddress = mMacAd;
					} else {
						macAddress = (cMacAd.equals(mMacAd)) ? cMacAd : mMacAd;
					}

				} else {
					deviceId = telephonyManager.getDeviceId();
					macAddress = info.getMacAddress();
				}

				// Fails only when both the device id and the MAC address are null or empty; one of
				// them is enough.
				boolean noInfo = ((deviceId == null || deviceId.equals("")))
						&& ((macAddress == null || macAddress.equals("")));
				if (noInfo) {
					return ERROR_DEVICE_ID_NOT_FOUND;
				}

				// Non-empty ids are written back to the login cache before the serial check, so
				// they are stored even when that check fails.
				if (deviceId != null && !deviceId.equals("")) {
					helper.updateLoginCache(deviceId);
				}
				if (macAddress != null && !macAddress.equals("")) {
					helper.updateLoginCacheForMacAddress(macAddress);
				}

				if (arg.serialNumber == null || arg.serialNumber.equals("")) {
					return ERROR_SERIAL_NOT_FOUND;
				}

				// Prefers the device id and falls back to the MAC address as the id sent to the
				// server.
				final String id = (deviceId != null && !deviceId.equals(""))
						? deviceId : macAddress;

				// A task cancelled before this point skips the request and returns OK (0), though
				// as a cancelled task its onPostExecute is not run.
				if (!isCancelled()) {

					HttpResponse response = null;

					final RMSConnection connection = new RMSConnection();
					try {
						// Timeouts while requesting become their own codes; each is below
						// RETRYABLE.
						try {
							response = connection.getLicenseResponse(id, arg.serialNumber);

						} catch (final SocketTimeoutException e) {
							return ERROR_SOCKET_TIMEOUT;

						} catch (final ConnectTimeoutException e) {
							return ERROR_CONN_TIMEOUT;
						}

						if (response != null) {
							final HttpEntity entity1 = response.getEntity();

							try {
								final int statusCode = response.getStatusLine()
										.getStatusCode();
								log("HTTP status code RMS: " + statusCode);

								// Non-200 status mapping: 403 or 404 give ERROR_FORBIDDEN, any 5xx
								// (e.g. 503 / 100 = 5) gives ERROR_CONNECTION, and anything else,
								// such as 302, gives ERROR_UNKNOWN.
								if (statusCode != 200) {
									if (statusCode == 403 || statusCode == 404) {
										return ERROR_FORBIDDEN;

									} else if ((statusCode / 100) == 5) {
										return ERROR_CONNECTION;

									} else {
										return ERROR_UNKNOWN;
									}

								} else { // Success(200)

									try {

										// Parses the 200 response body; a read failure counts as a
										// connection error and an already-consumed body as
										// unknown.
										result = XMLParser.parseLicenseXml(response.getEntity()
												.getContent());

										if (result == null) {
											return ERROR_UNKNOWN;
										}

										log("RMS resultCode : " + result.getResultCode());

										resultCode = OK;

									} catch (final IllegalStateException e) {
										return ERROR_UNKNOWN;

									} catch (final IOException e) {
										return ERROR_CONNECTION;
									}
								}

							} finally {
								// Runs even on the early returns above, releasing the response
								// body; a failure while releasing is ignored.
								if (entity1 != null) {
									try {
										entity1.consumeContent();
									} catch (final IOException e) {
									}
								}
							}

						} else {
							// A null response from RMSConnection is reported as
							// ERROR_OUTER_NETWORK.
							resultCode = ERROR_OUTER_NETWORK;
						}

					} finally {
						// The connection is shut down on every exit path, including returns from
						// the nested blocks.
						connection.shutdown();
					}
				}
			}

			return resultCode;
		}

		@Override
		protected void onPostExecute(final Integer resultCode) {
			Integer preResultCode = resultCode;

			if (preResultCode == null) {
				preResultCode = ERROR_UNKNOWN;
			}

			// On success the reply is returned first, then the stored serial for this package is
			// deleted from the database.
			if (preResultCode == OK) {
				returnParams(result, arg.serialNumber);

				final DatabaseHelper helper = DatabaseHelper.getInstance(getApplicationContext());
				helper.deleteSerialNumber(arg.packageName);

				loading(false, "");

			} else if (preResultCode == ERROR_OUTER_NETWORK) {
				returnParams();

			} else {
				// Timeout, connection and forbidden codes end in the network-failure reply; only
				// the remaining codes (unknown, serial or device id missing) reach a dialog.
				switch (preResultCode) {
				case ERROR_CONN_TIMEOUT:
				case ERROR_SOCKET_TIMEOUT:
				case ERROR_CONNECTION:
				case ERROR_FORBIDDEN:
					returnParams();
					break;

				default:
					// The dialog is skipped once the activity is finishing, and a failed show
					// discards the dialog id so it is rebuilt next time.
					if (!isFinishing()) {
						try {
							showDialog(preResultCode);
						} catch (WindowManager.BadTokenException e) {
							removeDialog(preResultCode);
						} catch (IllegalArgumentException e) {
							removeDialog(preResultCode);
						}
					}
					break;
				}
			}

			loading(false, null);
		}
	}

	private class UpdateTask extends AbstractUpdateTask {

		/** {@inheritDoc} */
		@Override
		protected void onPreExecute() {
			// do nothing.
		}

		/** {@inheritDoc} */
		@Override
		protected void onPostExecute(final Integer result) {

			// Result 0 means the update check succeeded, 1 replies with the network-failure
			// result, and negative codes are handled below.
			int pResult = result;

			if (pResult == 0) {
				final Integer myVersionCode = hasApplicationInDevice(getPackageName());
				final int newVersionCode = mManagerInfo.getVersionCode();

				// A missing version code for this app's own package is treated as impossible and
				// raised as a RuntimeException.
				if (myVersionCode == null) {
					throw new RuntimeException("package info was not found. this error is illegal.");
				}

				// A higher version code on record shows a non-cancelable dialog whose only button
				// cancels the request.
				if (newVersionCode > myVersionCode) {

					final AlertDialog.Builder builder = new AlertDialog.Builder(LicenseActivity.this);
					builder.setTitle(R.string.confirm_update);
					builder.setMessage(R.string.msg_new_version_manager_for_license);
					builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialogInterface, final int which) {
							setResult(RESULT_CANCELED);
							finish();
						}
					});
					builder.setCancelable(false);

					if (!isFinishing()) {
						builder.create().show();
					}

				} else {
					// With an equal or lower version code the license check starts with a fresh
					// wrapper of the extras; without extras nothing further happens and the screen
					// stays open.
					final Intent intent = getIntent();
					final Bundle extras = intent.getExtras();

					if (extras != null) {
						final ArgumentWrapper arg = new ArgumentWrapper(extras);

						if (licenseTask != null) {
							// cancel(true) may interrupt a license request already in flight
							// before the new one starts.
							licenseTask.cancel(true);
						}
						licenseTask = new LicenseTask(arg);
						licenseTask.execute();
					}
				}

			} else if (pResult == 1) {
				returnParams();

			} else {

				// Forbidden shows the 999 dialog, missing device id or serial replies with the
				// network-failure result, and other codes are ignored.
				switch (pResult) {
				case ERROR_FORBIDDEN:
					try {
						showDialog(999);
					} catch (WindowManager.BadTokenException e) {
						removeDialog(999);
					} catch (IllegalArgumentException e) {
						removeDialog(999);
					}
					break;

				case ERROR_DEVICE_ID_NOT_FOUND:
				case ERROR_SERIAL_NOT_FOUND:
					returnParams();
					break;

				default:
					break;

				}
			}
		} // onPostExecute
	} // UpdateTask

	/**
	 * Builds the CommonKey used by returnParams: the key bytes from the launch extras are
	 * decrypted by a PrivateDecorder built from the array d, and the result is set as the key.
	 */
	private CommonKey decryptKey(final byte[] input) {

		// placeholder for the DER-encoded RSA private key (634 bytes)
		byte[] d = new byte[634];

		final PrivateDecorder decoder = new PrivateDecorder(d);

		final CommonKey key = new CommonKey();
		key.setKey(decoder.decrypt(input));

		return key;
	}

}
