/*
 * One catalog entry with pack (pk) and single (dl) product ids, list prices and sell prices. Its
 * icon is looked up in a static map shared by every instance. setPk and setDl register their ids
 * as keys mapped to null, putApplication later fills a key with a SimpleApplication, and getIcon
 * and getIconUrl read it back, preferring the dl entry. The combined getters treat the literal
 * text "null" as absent and favour the single item: with dl "null" and pk "123", getProductCode
 * returns "123".
 */
package com.aldatix.android.manager.entity;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class CatalogListInfo {

	/**
	 * Static and unsynchronised, shared by all instances; a key mapped to null means the id is
	 * known but its application has not been supplied yet.
	 */
	private static Map<String, SimpleApplication> catalogCache = new HashMap<String, SimpleApplication>();

	/** カテゴリ用カタログID */
	private String id  = null;
	/** カテゴリ名称 */
	private String name = null;
	/** カテゴリ用文字 */
	private String word = null;
	/** カタログID(パック) */
    private String pk  = null;
	/** カタログID(単体) */
	private String dl = null;
    /** 商品価格(パック) */
    private String pk_price  = null;
    /** 商品価格(単体) */
    private String dl_price = null;
    /** 商品販売価格(パック) */
    private String pk_sellprice  = null;
    /** 商品販売価格(単体) */
    private String dl_sellprice = null;

    private Boolean ispurchased = false;

    private CampaignCatalogInfo info = null;

	public CatalogListInfo(){
	}

	/*
	 * ====================================================================================== Getter/Setter
	 */
	public String getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public String getWord() {
		return this.word;
	}

    public String getPk() {
        // Returns "" instead of null, unlike the price getters, which return the raw field.
        return this.pk != null?this.pk:"";
    }

    public String getDl() {
        return this.dl != null?this.dl:"";
    }

    public String getProductCode(){
        // Both pk and dl must be non-null here because equals is called on each; null results only
        // when both hold the text "null".
        return this.pk.equals("null") && this.dl.equals("null")?null:this.dl.equals("null")?this.pk:this.dl;
    }

    public String getPk_Price() {
        return this.pk_price;
    }

    public String getDl_Price() {
        return this.dl_price;
    }

    public String getPrice(){
        // Same rule for prices: pk_price "500" with dl_price "null" returns "500", and both fields
        // must be non-null.
        return this.pk_price.equals("null") && this.dl_price.equals("null")?null:this.dl_price.equals("null")?this.pk_price:this.dl_price;
    }

    public String getPk_SellPrice() {
        return this.pk_sellprice;
    }

    public String getDl_SellPrice() {
        return this.dl_sellprice;
    }

    public String getSellPrice(){
        return this.pk_sellprice.equals("null") && this.dl_sellprice.equals("null")?null:this.dl_sellprice.equals("null")?this.pk_sellprice:this.dl_sellprice;
    }

    public CampaignCatalogInfo getCampaignInfo(){
        return this.info;
    }

    public Boolean getIsPurchased(){
        return this.ispurchased;
    }

    public String getIconUrl() {
        final String pk  = this.pk;
        final String dl = this.dl;
        final SimpleApplication app_pk = catalogCache.get(pk);
        final SimpleApplication app_dl = catalogCache.get(dl);

        //pk,dlからcatalogCacheを参照して情報があればSimpleApplicationから取得する
        String ret = "";
        // If both entries are loaded, dl wins; if neither is, including ids registered but still
        // mapped to null, "" is returned.
        if(app_dl != null || app_pk != null){
            ret = app_dl == null ? app_pk.getIconUrl() : app_dl.getIconUrl();
        }

        return ret;
    }

    public Bitmap getIcon() {

        final String pk  = this.pk;
        final String dl = this.dl;
        final SimpleApplication app_pk = catalogCache.get(pk);
        final SimpleApplication app_dl = catalogCache.get(dl);

        // Without a loaded entry, the shared SimpleApplication.noImage bitmap is returned.
        Bitmap ret = SimpleApplication.noImage;
        if(app_dl != null || app_pk != null){
            ret = app_dl == null ? app_pk.getIcon() : app_dl.getIcon();
        }

        return ret;
    }

	public void setId(final String id) {
		this.id = id;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setWord(final String word) {
		this.word = word;
	}

	public void setPk(final String pk) {
		this.pk = pk;
		// The key is added only when absent, so an already loaded application is not replaced by
		// null.
		if(!catalogCache.containsKey(pk)){
            catalogCache.put(pk, null);
		}
	}

	public void setDl(final String dl) {
		this.dl = dl;
        if(!catalogCache.containsKey(dl)){
            catalogCache.put(dl, null);
        }
	}

	public void setPk_Price(final String pk_price){
		this.pk_price = pk_price;
	}

	public void setDl_Price(final String dl_price){
        this.dl_price = dl_price;
	}

    public void setPk_SellPrice(final String pk_sellprice){
        this.pk_sellprice = pk_sellprice;
    }

    public void setDl_SellPrice(final String dl_sellprice){
        this.dl_sellprice = dl_sellprice;
    }

    public void setCampaignInfo(final CampaignCatalogInfo info){
        this.info = info;
    }

    public void setIsPurchased(final Boolean ispurchased){
        this.ispurchased = ispurchased;
    }

    public static void putApplication(final SimpleApplication app){
        if (app != null) {
            // The code goes through int and back, so "0123" is stored under "123" and only matches
            // ids set without leading zeros; a non-numeric code throws NumberFormatException.
            final int i = Integer.parseInt(app.getProductCode());
            catalogCache.put(String.valueOf(i), app);
        }
    }
}
