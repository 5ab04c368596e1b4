/*
 * Tag names for reading the XML catalogs and API responses, grouped in one non-instantiable nested
 * class per response type. The same text can mean different things in different groups: "name" is
 * a version name among catalog tags but a plain name among purchase tags. The result tag is
 * "resultCode" in the license, purchase and activation groups and "result" in the login, account,
 * serial and reminder groups, so a parser must use the group that matches the response it reads.
 */
package com.aldatix.android.manager.parser;

/**
 * Tag names used in the XML responses and catalogs.
 */
public class XmlConstants {

	private XmlConstants() {
	}

	public static class CatalogTags {
		
		private CatalogTags () {
		}
		
		/**
		 * APPLICATION and PRODUCT_CODE are different tags, "pro" and "pro_c", and must be matched
		 * by the full tag name.
		 */
		public static final String APPLICATION    = "pro";
		public static final String PRODUCT_CODE   = "pro_c";
		public static final String APP_NAME       = "na";
		public static final String APP_NAME_RUBY  = "ka";
		public static final String INTERNAL_URL   = "internal_url";
		public static final String ICON_URL       = "img";
		public static final String APP_SIZE       = "dl";
		public static final String SERIAL_HEAD    = "hea";
		public static final String GENRE          = "gen";
		public static final String DOWNLOAD_URL   = "dlurl";
		public static final String PACKAGE_NAME   = "packagename";
		public static final String PACKAGE_ADDRESS= "packageaddress";
		public static final String VERSION_CODE   = "code";
		/**
		 * Same text as PurchaseTags.NAME, with a different meaning in the catalog.
		 */
		public static final String VERSION_NAME   = "name";
		public static final String FAQ_URL        = "faqurl";
		public static final String LICENSE_URL    = "licensingurl";
		public static final String UPDATE_DETAIL  = "update_detail";
		
		public static final String URL_FLG  = "url_flg";
	}

	public static class LicenseTags {

		private LicenseTags() {
		}
		
		/**
		 * These keys use the camel-case style, with a result tag of "resultCode".
		 */
		public static final String RESULT_CODE     = "resultCode";
		public static final String LICENSE_EXPIRE  = "licenseExpire";
		public static final String CACHE_EXPIRE    = "cacheExpire";
		public static final String SERVER_TIME     = "serverTime";
	}

	public static class PurchaseTags {

		private PurchaseTags() {
		}
		
		public static final String RECEIPT           = "receipt";
		public static final String RESULT_CODE       = "resultCode";
		public static final String SERIAL_HEAD       = "serialHead";
		public static final String SERIAL_NUMBER     = "serialNumber";
		public static final String ACTIVATED_COUNT   = "activatedCount";
		/**
		 * ACTIVATED_COUNT uses the same tag text as ActivationTags.ACTIVATED_COUNT.
		 */
		public static final String ACTIVATION_REMAIN = "activationRemain";           
		public static final String NAME              = "name";
		public static final String DATE              = "date";
	}

	public static class CampaignCatalogTags {

		private CampaignCatalogTags() {
		}
		
		/**
		 * Same "pro" tag as CatalogTags.APPLICATION, used here for campaign catalog entries.
		 */
		public static final String APPLICATION  = "pro";
		public static final String CODE         = "cod";
		/**
		 * The value must match the tag text exactly as the data spells it, or the limit is never
		 * found.
		 */
		public static final String LIMIT        = "limite";
		public static final String LINK         = "link";
		public static final String RANK          = "rank";

		public static final String PRICE        = "price";
	}

	public static class LoginTags {

		private LoginTags() {
		}
		
		/**
		 * Uses "result", not the "resultCode" used by the license and purchase groups.
		 */
		public static final String RESULT_CODE  = "result";
		public static final String ERROR_CODE   = "error_code";
		public static final String CERT_KEY     = "certkey";
		public static final String USER_ID      = "userid";
		public static final String MAIL_ADDRESS = "email";
		public static final String LAST_NAME    = "l_name";
		public static final String FIRST_NAME   = "f_name";
		public static final String PERSON_TYPE  = "c_kbn";
		public static final String COMPANY_NAME = "c_name";
	}

	public static class AccountInfoTags {

		private AccountInfoTags() {
		}
		
		public static final String RESULT_CODE = "result";
		public static final String ERROR_CODE  = "error_code";
		/**
		 * These keys equal the mn_kind form fields that LoginConnection.postAccountResponse sends,
		 * so reading and writing use the same names.
		 */
		public static final String MAIL_NEWS1  = "mn_kind_1";
		public static final String MAIL_NEWS2  = "mn_kind_2";
		public static final String MAIL_NEWS3  = "mn_kind_3";
		public static final String MAIL_NEWS4  = "mn_kind_4";
		public static final String MAIL_NEWS5  = "mn_kind_5";
	}

	public static class AddSerialTags {

		private AddSerialTags() {
		}
		
		public static final String RESULT_CODE = "result";
		public static final String ERROR_CODE  = "error_code";
		/**
		 * Same name as the serialnumber form field sent by LoginConnection.getAddSerialResponse.
		 */
		public static final String SERIAL_KEY  = "serialnumber";
	}

	public static class PwdRemindReceptionTags {

		private PwdRemindReceptionTags() {
		}
		
		public static final String RESULT_CODE = "result";
		public static final String ERROR_CODE  = "error_code";
	}

	public static class ActivationTags {

		private ActivationTags() {
		}
		
		/**
		 * Uses "resultCode", unlike the login-style groups that use "result".
		 */
		public static final String RESULT_CODE      = "resultCode";
		public static final String ACTIVATED_COUNT  = "activatedCount";
	}

}
