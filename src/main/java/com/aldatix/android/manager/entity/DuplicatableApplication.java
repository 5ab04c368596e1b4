/*
 * One owned application entry, identified by serial header and serial number, with install state
 * and activation counts, that travels between Android components as a Parcel. Most catalog details
 * (genre, package, version, URLs, icon) are not stored on the instance; each getter looks them up
 * on every call in a static map keyed by serial header and shared by all instances.
 * setSerialHeader registers a key, putApplication fills it only if it is registered, and until
 * then the getters return fixed defaults such as "", version 1 and "1.0".
 */
package com.aldatix.android.manager.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class DuplicatableApplication implements IDownloadInfo, Parcelable {

	/**
	 * Static and unsynchronised, shared by all instances; a header mapped to null is registered
	 * but its SimpleApplication has not been supplied.
	 */
	private static Map<String, SimpleApplication> catalogCache = new HashMap<String, SimpleApplication>();

	private String name = "";
	//カタログIDでアクセスする必要がある時に使用
	private String productCode = "";
	//アプリインストールの際にApplicationEntityとの紐付け、その他のデータをカタログから取得するときに使用
	private String serialHeader = "";

	private InstallState installState = InstallState.NULL;
	private String serialNumber = "";
	private int activatedCount = 0;
	private int activationRemain = 0;
	private String date = "";

	public DuplicatableApplication(){
		init();
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one order without
	 * the other assigns values to the wrong fields.
	 */
	public DuplicatableApplication(Parcel in) {
		name = in.readString();
		productCode = in.readString();
		serialHeader = in.readString();
		serialNumber = in.readString();
		// readValue needs a class loader to rebuild the enum value written by writeValue.
		installState = (InstallState)in.readValue(InstallState.class.getClassLoader());
		activatedCount = in.readInt();
		activationRemain = in.readInt();
		date = in.readString();
	}

	/**
	 * Restores the same defaults the field initialisers give, so a reused instance looks freshly
	 * built.
	 */
	public void init(){
		name = "";
		productCode = "";
		serialHeader = "";

		serialNumber = "";
		installState = InstallState.NULL;
		activatedCount = 0;
		activationRemain = 0;
		
		date = "";
	}

	@Override
	public String getName() {
		final SimpleApplication app = catalogCache.get(serialHeader);

		// The stored name serves only as a fallback when the header has no loaded catalog entry.
		return app != null ? app.getName() : name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	@Override
	public String getSerialNumber() {
		return this.serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public int getActivatedCount() {
		return activatedCount;
	}

	public void setActivatedCount(final int activatedCount) {
		this.activatedCount = activatedCount;
	}

	/**
	 * A non-numeric string, null included, leaves the current count unchanged.
	 */
	public void setActivatedCount(final String activatedCount) {
		try {
			setActivatedCount(Integer.parseInt(activatedCount));
		} catch (final NumberFormatException e) {
		}
	}

	public int getActivationRemain() {
		return activationRemain;
	}

	public void setActivationRemain(int activationRemain) {
		this.activationRemain = activationRemain;
	}

	/**
	 * As with the count, unparsable text is ignored and the previous value kept.
	 */
	public void setActivationRemain(String activationRemain) {
		try {
			setActivationRemain(Integer.parseInt(activationRemain));
		} catch (final NumberFormatException e) {
		}
	}

	@Override
	public InstallState getInstallState() {
		return installState;
	}

	public void setInstallState(final InstallState installState) {
		this.installState = installState;
	}

	public void setDate(final String date){
		this.date = date;
	}

	public String getDate(){
		return this.date;
	}
			
	public String getGenre() {
		final SimpleApplication app = catalogCache.get(serialHeader);
		return app != null ? app.getGenre() : "";
	}

	public String getRuby() {
		final SimpleApplication app = catalogCache.get(serialHeader);
		return app != null ? app.getRuby() : "";
	}

	public String getProductCode() {
		final SimpleApplication app = catalogCache.get(serialHeader);
		// Returns "" when the header is not loaded, even if setProductCode stored a value.
		return app != null ? app.getProductCode() : "";
	}

	public void setProductCode(final String productCode){
		this.productCode = productCode;
	}

	public String getSerialHeader() {
		return this.serialHeader;
	}

	public void setSerialHeader(final String serialHeader) {
		this.serialHeader = serialHeader;
		// The header is always mapped to null, even if an application was already loaded for it,
		// so every instance sharing that header loses its catalog data until putApplication runs
		// again.
		catalogCache.put(serialHeader, null);
	}

	public String getApkSize() {
		final SimpleApplication app = catalogCache.get(serialHeader);
		return app != null ? app.getApkSize() : "";
	}

	public String getIconUrl() {
		final SimpleApplication app = catalogCache.get(serialHeader);
		return app != null ? app.getIconUrl() : "";
	}

	public Bitmap getIcon(){
		final SimpleApplication app = catalogCache.get(serialHeader);
		return app != null ? app.getIcon() : SimpleApplication.noImage;
	}

	public String getPackageName() {
		final SimpleApplication app = catalogCache.get(serialHeader);
		return app != null ? app.getPackageName() : "";
	}

	@Override
	public String getPackageAddress() {
		final SimpleApplication app = catalogCache.get(serialHeader);
		return app != null ? app.getPackageAddress() : "";
	}

	@Override
	public int getVersionCode() {
		final SimpleApplication app = catalogCache.get(serialHeader);
		// Without catalog data the version falls back to code 1 and, below, name "1.0".
		return app != null ? app.getVersionCode() : 1;
	}

	@Override
	public String getVersionName() {
		final SimpleApplication app = catalogCache.get(serialHeader);
		return app != null ? app.getVersionName() : "1.0";
	}

	@Override
	public String getDownloadUrl() {
		final SimpleApplication app = catalogCache.get(serialHeader);
		return app != null ? app.getDownloadUrl() : "";
	}

	public boolean isMarketUrl() {
		final SimpleApplication app = catalogCache.get(serialHeader);
		return app != null ? app.isMarketUrl() : false;
	}

	public String getFAQUrl() {
		final SimpleApplication app = catalogCache.get(serialHeader);
		return app != null ? app.getFAQUrl() : "";
	}

	public boolean hasFAQ() {
		final SimpleApplication app = catalogCache.get(serialHeader);
		return app != null ? app.hasFAQ() : false;
	}

	@Override
	public String getLicenseUrl() {
		final SimpleApplication app = catalogCache.get(serialHeader);
		return app != null ? app.getLicenseUrl() : "";
	}

	@Override
	public String getURL_FLG() {
		final SimpleApplication app = catalogCache.get(serialHeader);
		return app != null ? app.getURL_FLG() : "";
	}

	/**
	 * 端末内にアプリ画像を保存する
	 * @param url png画像のURL
	 * @param bitmap 画像データ
	 */
	public static void putImage(final String url,final Bitmap bitmap){
		SimpleApplication.putImage(url, bitmap);
	}

	/**
	 * 端末内に noimage 画像を保存する
	 */
	public static void putNoImage(Context context,final String url){
		SimpleApplication.putNoImage(context, url);
	}

	/**
	 * 画像データを取得する
	 * @param url 画像url
	 * @return 画像データ
	 */
	public static Bitmap getImageCache(final String url){
		return SimpleApplication.getImageCache(url);
	}

	/**
	 * シリアルヘッダーがキャッシュに登録済みの場合のみアプリ情報を格納する
	 * @param app アプリ情報
	 * @return 格納した場合は true
	 */
	public static boolean putApplication(final SimpleApplication app){
		boolean ret = false;
		// An application whose header has not been registered through setSerialHeader is ignored
		// and false is returned.
		if(app != null && catalogCache.containsKey(app.getSerialHeader())){
			catalogCache.put(app.getSerialHeader(), app);
			ret = true;
		}

		return ret;
	}

	/**
	 * キャッシュをクリアする
	 */
	public static void clearCache(){
		// Registrations are cleared too, so putApplication returns false for every header until
		// setSerialHeader runs again.
		catalogCache.clear();
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so the contents flags are 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Only the instance fields are parcelled; the receiver sees catalog data only if its own
		// static map has the header loaded.
		out.writeString(name);
		out.writeString(productCode);
		out.writeString(serialHeader);
		out.writeString(serialNumber);
		out.writeValue(installState);
		out.writeInt(activatedCount);
		out.writeInt(activationRemain);
		out.writeString(date);
	}


    /** インスタンスを生成するデリゲータ */
    public static final Parcelable.Creator<DuplicatableApplication> CREATOR = new Parcelable.Creator<DuplicatableApplication>() {
        // Android calls this to rebuild an instance through the Parcel constructor.
        @Override
        public DuplicatableApplication createFromParcel(final Parcel source) {
            return new DuplicatableApplication(source);
        }

        @Override
        public DuplicatableApplication[] newArray(final int size) {
            return new DuplicatableApplication[size];
        }
    };

}
