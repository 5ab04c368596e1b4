package com.aldatix.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.aldatix.android.util.LicenseSupporter.CallResult;
import com.aldatix.android.util.LicenseSupporter.LicenseResult;

/** The README's example: a calling app's activity asks the manager for a licence check on start. */
public class LicenseClientExample extends Activity {

    static final int REQUEST_LICENSE = 1;
    static final String SERIAL = "SMCAL0000111122223333";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Encrypts a fresh common key with assets/public.key and starts the manager's LicenseActivity.
        CallResult call = LicenseSupporter.startLicenseCheck(this, REQUEST_LICENSE, SERIAL);
        if (call != CallResult.OK) {
            new AlertDialog.Builder(this).setTitle(call.getErrorTitle()).setMessage(call.getErrorMessage())
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> finish()).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_LICENSE) {
            return;
        }
        LicenseResult result = resultCode == RESULT_OK ? LicenseResult.getInstance(data) : null;
        if (result != null && result.isApproval() && result.compareToLimitDate() <= 0) {
            return; // approved until result.limitDate: the app runs on
        }
        String message = result == null ? "The licence check did not finish."
                : result.isOuter() ? "Connect to the network to check the licence."
                : result.errorMessage != null ? result.errorMessage : "The licence was not approved.";
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }
}
