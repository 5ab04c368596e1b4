/*
 * Read-only view of a downloadable app's name, serial, install state, version, and download and
 * license addresses, implemented by DuplicatableApplication.
 */
package com.aldatix.android.manager.entity;

public interface IDownloadInfo {
	String getName();

	String getSerialNumber();

	InstallState getInstallState();

	String getPackageAddress();

	int getVersionCode();
	
	String getVersionName();

	String getDownloadUrl();

	String getLicenseUrl();

	String getURL_FLG();
}
