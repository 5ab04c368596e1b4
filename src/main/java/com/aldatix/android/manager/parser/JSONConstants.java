/*
 * Key names used to read product master JSON objects. The private constructors keep the holder and
 * the nested class from being instantiated, so keys are read statically, as in
 * ProductMasterKey.ID.
 */
package com.aldatix.android.manager.parser;

/**
 * Keys used in the product master JSON.
 */
public class JSONConstants {

	private JSONConstants() {
	}

	public static class ProductMasterKey {
		
		private ProductMasterKey() {
		}
		
		public static final String ID            = "id";
		public static final String NAME          = "name";
		public static final String PK            = "pk";
		public static final String PK_PRICE      = "pk_price";
		public static final String PK_SELLPRICE  = "pk_sellprice";
		public static final String DL            = "dl";
		public static final String DL_PRICE      = "dl_price";
		public static final String DL_SELLPRICE  = "dl_sellprice";
		public static final String WORD          = "word";
	}

}
