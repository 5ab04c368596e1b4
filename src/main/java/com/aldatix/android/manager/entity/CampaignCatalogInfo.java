/*
 * Carries one product entry of the campaign catalog as plain strings: its catalog id, display
 * rank, link, campaign price and deadline. Nothing is parsed or checked here, so rank and price
 * stay text, and any ordering or number formatting is up to the caller. Each field is null until
 * set.
 */
package com.aldatix.android.manager.entity;

/**
 * キャンペーン対象商品（CampaignCatalog.XML の1商品）
 */
public class CampaignCatalogInfo {

	/** カタログID */
	private String code = null;
	/** 表示順位 */
	private String rank = null;
	/** リンク先URL */
	private String link = null;
	/** キャンペーン価格 */
	private String price = null;
	/** キャンペーン期限 */
	private String limit = null;

	public CampaignCatalogInfo() {
	}

	public String getCode() {
		return this.code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	public String getRank() {
		return this.rank;
	}

	public void setRank(final String rank) {
		this.rank = rank;
	}

	public String getLink() {
		return this.link;
	}

	public void setLink(final String link) {
		this.link = link;
	}

	public String getPrice() {
		return this.price;
	}

	public void setPrice(final String price) {
		this.price = price;
	}

	public String getLimit() {
		return this.limit;
	}

	public void setLimit(final String limit) {
		this.limit = limit;
	}
}
