/*
 * Models one catalog product with string fields that init resets to "" and a numeric version code,
 * together with an icon cache keyed by URL that the whole process shares. putImage stores a
 * decoded bitmap for a URL; putNoImage stores the shared placeholder when a load fails. getIcon
 * looks up the instance's iconUrl in that map and returns null until one of the two has run for
 * it. The static cache methods synchronize on the class, so threads storing and reading icons see
 * one map. isMarketUrl and hasFAQ derive flags from the stored URLs only.
 */
package com.aldatix.android.manager.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.aldatix.android.manager.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * カタログ（Android.XML）の1商品
 */
public class SimpleApplication implements Cloneable {

	/**
	 * Icons by URL, shared by every instance. A URL whose load failed maps to noImage.
	 */
	private static final Map<String, Bitmap> imageCache = new HashMap<String, Bitmap>();

	/** noimage 画像。putNoImage が初めて呼ばれるまでは null */
	public static Bitmap noImage = null;

	private String serialHeader = "";
	private String URL_FLG = "";
	private String productCode = "";
	private int versionCode = 0;
	private String versionName = "";
	private String name = "";
	private String ruby = "";
	private String packageName = "";
	private String genre = "";
	private String apkSize = "";
	private String packageAddress = "";
	private String faqUrl = "";
	private String iconUrl = "";
	private String downloadUrl = "";
	private String internalUrl = "";
	private String licenseUrl = "";

	public SimpleApplication() {
		init();
	}

	/**
	 * Resets every field to "" or 0. The constructor runs it, and calling it later makes an
	 * instance blank again. Getters therefore return "" rather than null for anything never set.
	 */
	public void init() {
		serialHeader = "";
		URL_FLG = "";
		productCode = "";
		versionCode = 0;
		versionName = "";
		name = "";
		ruby = "";
		packageName = "";
		genre = "";
		apkSize = "";
		packageAddress = "";
		faqUrl = "";
		iconUrl = "";
		downloadUrl = "";
		internalUrl = "";
		licenseUrl = "";
	}

	/**
	 * Every field is a String or an int, so the shallow copy shares nothing mutable.
	 */
	@Override
	public SimpleApplication clone() {
		try {
			// Object.clone cannot throw here because the class implements Cloneable. Wrapping the
			// exception in AssertionError spares callers a checked exception.
			return (SimpleApplication) super.clone();
		} catch (final CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	public String getSerialHeader() {
		return this.serialHeader;
	}

	public void setSerialHeader(final String serialHeader) {
		this.serialHeader = serialHeader;
	}

	public String getURL_FLG() {
		return this.URL_FLG;
	}

	public void setURL_FLG(final String URL_FLG) {
		this.URL_FLG = URL_FLG;
	}

	public String getProductCode() {
		return this.productCode;
	}

	public void setProductCode(final String productCode) {
		this.productCode = productCode;
	}

	public int getVersionCode() {
		return this.versionCode;
	}

	/**
	 * An unreadable version code is kept as 0, so it never counts as an update.
	 */
	public void setVersionCode(final String versionCode) {
		try {
			// Integer.parseInt throws NumberFormatException for null, "" and "3.1" alike, so each
			// of these ends as 0.
			this.versionCode = Integer.parseInt(versionCode);
		} catch (final NumberFormatException e) {
			this.versionCode = 0;
		}
	}

	public String getVersionName() {
		return this.versionName;
	}

	public void setVersionName(final String versionName) {
		this.versionName = versionName;
	}

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getRuby() {
		return this.ruby;
	}

	public void setRuby(final String ruby) {
		this.ruby = ruby;
	}

	public String getPackageName() {
		return this.packageName;
	}

	public void setPackageName(final String packageName) {
		this.packageName = packageName;
	}

	public String getGenre() {
		return this.genre;
	}

	public void setGenre(final String genre) {
		this.genre = genre;
	}

	public String getApkSize() {
		return this.apkSize;
	}

	public void setApkSize(final String apkSize) {
		this.apkSize = apkSize;
	}

	public String getPackageAddress() {
		return this.packageAddress;
	}

	public void setPackageAddress(final String packageAddress) {
		this.packageAddress = packageAddress;
	}

	public String getFAQUrl() {
		return this.faqUrl;
	}

	public void setFAQUrl(final String faqUrl) {
		this.faqUrl = faqUrl;
	}

	/**
	 * FAQ の URL があるかどうか
	 */
	public boolean hasFAQ() {
		// The setters accept null, so both null and "" count as no FAQ.
		return faqUrl != null && !"".equals(faqUrl);
	}

	public String getIconUrl() {
		return this.iconUrl;
	}

	public void setIconUrl(final String iconUrl) {
		this.iconUrl = iconUrl;
	}

	/**
	 * アイコン画像を取得する
	 * @return キャッシュ済みの画像。未取得の場合は null
	 */
	public Bitmap getIcon() {
		// Returns whatever the shared map holds for iconUrl. After a failed load this can be the
		// noImage placeholder, and an empty iconUrl is just another key.
		return getImageCache(iconUrl);
	}

	public String getDownloadUrl() {
		return this.downloadUrl;
	}

	public void setDownloadUrl(final String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	/**
	 * ダウンロードURLがファイルではなくマーケットを指すかどうか
	 *
	 * <pre>
	 * market スキーム、またはマーケットのウェブサイトの URL の場合は true
	 * </pre>
	 */
	public boolean isMarketUrl() {
		if (downloadUrl == null) {
			return false;
		}
		// Locale.US keeps the lowercasing independent of the device locale. Under a Turkish
		// locale, "ANDROID" would lower to a dotless ı and miss the prefix.
		final String url = downloadUrl.toLowerCase(Locale.US);
		return url.startsWith("market:")
				|| url.startsWith("http://market.android.com/")
				|| url.startsWith("https://market.android.com/")
				|| url.startsWith("http://play.google.com/")
				|| url.startsWith("https://play.google.com/");
	}

	public void setInternalUrl(final String internalUrl) {
		this.internalUrl = internalUrl;
	}

	public String getLicenseUrl() {
		return this.licenseUrl;
	}

	public void setLicenseUrl(final String licenseUrl) {
		this.licenseUrl = licenseUrl;
	}

	/**
	 * 端末内にアプリ画像を保存する
	 * @param url png画像のURL
	 * @param bitmap 画像データ
	 */
	public static synchronized void putImage(final String url, final Bitmap bitmap) {
		// Overwrites any earlier entry for the URL, including a placeholder that putNoImage
		// stored.
		imageCache.put(url, bitmap);
	}

	/**
	 * 端末内に noimage 画像を保存する
	 * @param context コンテキスト
	 * @param url 画像を取得できなかったURL
	 */
	public static synchronized void putNoImage(final Context context, final String url) {
		// The placeholder is decoded once and then shared by every URL without an image.
		if (noImage == null) {
			// The method is synchronized, so two threads cannot both see null and decode the
			// resource twice.
			noImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.dummy_no_image);
		}
		// Every failed URL maps to the same Bitmap instance, so the placeholder can be recognised
		// by identity against noImage.
		imageCache.put(url, noImage);
	}

	/**
	 * 画像データを取得する
	 * @param url 画像url
	 * @return 画像データ。未取得の場合は null
	 */
	public static synchronized Bitmap getImageCache(final String url) {
		// Returns null for a URL that has not been stored yet.
		return imageCache.get(url);
	}
}
