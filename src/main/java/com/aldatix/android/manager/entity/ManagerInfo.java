package com.aldatix.android.manager.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * アプリマネージャ自身の更新情報（AppManager.XML）
 */
public class ManagerInfo implements IDownloadInfo, Parcelable {

	/**
	 * An unreadable version code is kept as 0, so it never counts as newer than the installed one.
	 */
	private int versionCode = 0;
	private String versionName = "";
	private String packageAddress = "";
	private String downloadUrl = "";
	private String updateDetail = "";

	public ManagerInfo() {
	}

	/**
	 * The read order must match writeToParcel exactly.
	 */
	public ManagerInfo(Parcel in) {
		versionCode = in.readInt();
		versionName = in.readString();
		packageAddress = in.readString();
		downloadUrl = in.readString();
		updateDetail = in.readString();
	}

	/**
	 * The manager itself has no catalog name, so this is "".
	 */
	@Override
	public String getName() {
		return "";
	}

	/**
	 * The manager is downloaded without a serial, so this is "".
	 */
	@Override
	public String getSerialNumber() {
		return "";
	}

	/**
	 * Manager info is only handed on when a newer version exists, so it is always UPDATABLE.
	 */
	@Override
	public InstallState getInstallState() {
		return InstallState.UPDATABLE;
	}

	@Override
	public String getPackageAddress() {
		return packageAddress;
	}

	public void setPackageAddress(final String packageAddress) {
		this.packageAddress = packageAddress;
	}

	@Override
	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(final String versionCode) {
		try {
			this.versionCode = Integer.parseInt(versionCode);
		} catch (final NumberFormatException e) {
			this.versionCode = 0;
		}
	}

	@Override
	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(final String versionName) {
		this.versionName = versionName;
	}

	@Override
	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(final String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	/**
	 * The manager's own update shows no license page, so this is "".
	 */
	@Override
	public String getLicenseUrl() {
		return "";
	}

	@Override
	public String getURL_FLG() {
		return "";
	}

	public String getUpdateDetail() {
		return updateDetail;
	}

	public void setUpdateDetail(final String updateDetail) {
		this.updateDetail = updateDetail;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must stay identical to the order read in the Parcel constructor.
		out.writeInt(versionCode);
		out.writeString(versionName);
		out.writeString(packageAddress);
		out.writeString(downloadUrl);
		out.writeString(updateDetail);
	}

	/** インスタンスを生成するデリゲータ */
	public static final Parcelable.Creator<ManagerInfo> CREATOR = new Parcelable.Creator<ManagerInfo>() {
		@Override
		public ManagerInfo createFromParcel(final Parcel source) {
			return new ManagerInfo(source);
		}

		@Override
		public ManagerInfo[] newArray(final int size) {
			return new ManagerInfo[size];
		}
	};
}
