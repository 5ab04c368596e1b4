/*
 * Turns the server's XML responses into entity objects using the XmlPullParser pull API. Each
 * public method makes a new parser on the given stream, read as UTF-8, and walks events until
 * END_DOCUMENT. It matches start tags by name, ignoring case, and stores their text, read with
 * nextText, in a result object that is usually created on the first matching tag. The two catalog
 * parsers pass the parser, positioned on an application start tag, to private helpers that consume
 * events up to the matching end tag and return the filled object. Every public method closes a
 * non-null stream in finally, and an XmlPullParserException silently stops parsing, keeping
 * whatever was filled so far.
 */
package com.aldatix.android.manager.parser;

import com.aldatix.android.manager.db.util.Encryptor;
import com.aldatix.android.manager.entity.AccountInfo;
import com.aldatix.android.manager.entity.Activation;
import com.aldatix.android.manager.entity.AddSerialInfo;
import com.aldatix.android.manager.entity.CampaignCatalogInfo;
import com.aldatix.android.manager.entity.CatalogListInfo;
import com.aldatix.android.manager.entity.DuplicatableApplication;
import com.aldatix.android.manager.entity.License;
import com.aldatix.android.manager.entity.LoginInfo;
import com.aldatix.android.manager.entity.ManagerInfo;
import com.aldatix.android.manager.entity.PwdReminderResult;
import com.aldatix.android.manager.entity.RMSResultCode;
import com.aldatix.android.manager.entity.SimpleApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XML parsing utility.
 */
public class XMLParser {

	/** xml parser encoding. */
	private static final String ENCODE_UTF_8 = "UTF-8";

	/**
	 * Purchase list XML parsing process.
	 * 
	 * @param stream input stream
	 * @param receipts receipts
	 * @return result Information
	 */
	public synchronized static RMSResultCode parsePurchaseXml(InputStream stream, List<DuplicatableApplication> receipts) {
		// Tags are compared with equalsIgnoreCase, so "ResultCode" or "RECEIPT" match as well; the
		// same holds for every tag constant in this class.
		final String RESULT_CODE = "resultCode";
		final String TAG_RECEIPT = "receipt";
		final String SERIAL_HEAD = "serialHead";
		final String NAME = "name";
		final String SERIAL = "serialNumber";
		final String ACTIVATED_COUNT = "activatedCount";
		final String ACTIVATION_REMAIN = "activationRemain";
		final String DATE = "date";

		// NULL is what comes back for a null stream or list, or when the response has no
		// resultCode tag at all.
		RMSResultCode result = RMSResultCode.NULL;

		if (stream == null || receipts == null) {
			return result;
		}

		// The caller's list is emptied first, so after the call it holds only receipts from this
		// response.
		receipts.clear();
		DuplicatableApplication app = null;
		// Clears a static cache on DuplicatableApplication before any receipt is built; since the
		// method is static synchronized, two purchase parses lock on XMLParser.class and cannot
		// run at the same time.
		DuplicatableApplication.clearCache();
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(stream, ENCODE_UTF_8);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				default:
					break;
				case XmlPullParser.START_TAG:
					final String startTag = parser.getName();
					if (RESULT_CODE.equalsIgnoreCase(startTag)) {
						// Any code other than OK throws away the receipts gathered so far and
						// returns at once; the finally block still closes the stream.
						result = RMSResultCode.getCode(parser.nextText());
						if (result != RMSResultCode.OK) {
							receipts.clear();
							return result;
						}
					} else if (TAG_RECEIPT.equalsIgnoreCase(startTag)) {
						// A receipt start tag only makes sure a holder exists; each field branch
						// also creates one lazily, so field tags are still captured if they appear
						// before any receipt tag.
						if (app == null) {
							app = new DuplicatableApplication();
						}
					} else if (SERIAL_HEAD.equalsIgnoreCase(startTag)) {
						if (app == null) {
							app = new DuplicatableApplication();
						}
						app.setSerialHeader(parser.nextText());
					} else if (NAME.equalsIgnoreCase(startTag)) {
						if (app == null) {
							app = new DuplicatableApplication();
						}
						app.setName(parser.nextText());
					} else if (SERIAL.equalsIgnoreCase(startTag)) {
						if (app == null) {
							app = new DuplicatableApplication();
						}
						app.setSerialNumber(parser.nextText());
					} else if (ACTIVATED_COUNT.equalsIgnoreCase(startTag)) {
						if (app == null) {
							app = new DuplicatableApplication();
						}
						app.setActivatedCount(parser.nextText());
					} else if (ACTIVATION_REMAIN.equalsIgnoreCase(startTag)) {
						if (app == null) {
							app = new DuplicatableApplication();
						}
						app.setActivationRemain(parser.nextText());
					} else if (DATE.equalsIgnoreCase(startTag)) {
						if (app == null) {
							app = new DuplicatableApplication();
						}
						app.setDate(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					final String endTag = parser.getName();
					// The end of a receipt hands the current object to the list and clears the
					// reference, so the next receipt's fields go into a new object.
					if (TAG_RECEIPT.equalsIgnoreCase(endTag)) {
						if (app != null) {
							receipts.add(app);
							app = null;
						} else {
							// Reached when a receipt end tag arrives with no receipt in progress,
							// for example the outer end of a nested receipt; parsing stops and the
							// receipts already added are kept.
							return result;
						}
					}
					break;
				}
				// After a nextText call the parser sits on the field's END_TAG, so this next()
				// moves past it rather than reading the text twice.
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			// Do nothing
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Example: resultCode OK followed by two complete receipt elements returns OK with two
		// entries; a receipt still open when an XML error stops the loop is not added.
		return result;
	}

	/**
	 * Process of receipt activation XML parsing.
	 * 
	 * @param stream input stream
	 * @return Information on receipt activation
	 */
	public static Activation parseActivationXml(InputStream stream) {
		final String RESULT_CODE = "resultCode";
		final String ACTIVATED_COUNT = "activatedCount";

		if (stream == null) {
			return null;
		}

		// Stays null unless a resultCode or activatedCount tag is seen, so callers must treat null
		// both as "no stream" and as "nothing recognised".
		Activation activation = null;
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(stream, ENCODE_UTF_8);

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				default:
					break;
				case XmlPullParser.START_TAG:
					final String startTag = parser.getName();
					if (RESULT_CODE.equalsIgnoreCase(startTag)) {
						if (activation == null) {
							// The first resultCode builds the Activation from its text, and any
							// later one overwrites it through the setter. If activatedCount comes
							// first, the no-argument constructor is used and resultCode then goes
							// to the setter, so tag order does not matter.
							activation = new Activation(parser.nextText());
						} else {
							activation.setResultCode(parser.nextText());
						}
					} else if (ACTIVATED_COUNT.equalsIgnoreCase(startTag)) {
						if (activation == null) {
							activation = new Activation();
						}
						activation.setActivatedCount(parser.nextText());
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			// Do nothing
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The object may be partly filled if an XML error stopped parsing part-way.
		return activation;
	}

	/**
	 * License information XML parsing process.
	 * 
	 * @param stream input stream
	 * @return license information
	 */
	public static License parseLicenseXml(InputStream stream) {
		final String RESULT_CODE = "resultCode";
		final String LICENSE_EXPIRE = "licenseExpire";
		final String CACHE_EXPIRE = "cacheExpire";
		final String SERVER_TIME = "serverTime";

		if (stream == null) {
			return null;
		}

		// Null unless one of the four tags appears; the values are stored as the raw strings from
		// the response.
		License license = null;
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(stream, ENCODE_UTF_8);

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				default:
					break;
				case XmlPullParser.START_TAG:
					final String startTag = parser.getName();
					if (RESULT_CODE.equalsIgnoreCase(startTag)) {
						if (license == null) {
							// Like the activation parser, resultCode builds the object through its
							// constructor only when it is the first recognised tag; otherwise it
							// is set afterwards.
							license = new License(parser.nextText());
						} else {
							license.setResultCode(parser.nextText());
						}
					} else if (LICENSE_EXPIRE.equalsIgnoreCase(startTag)) {
						if (license == null) {
							license = new License();
						}
						// licenseExpire is stored through setLimitDate and cacheExpire through
						// setCacheLimit, so the tag names and the setter names differ.
						license.setLimitDate(parser.nextText());
					} else if (CACHE_EXPIRE.equalsIgnoreCase(startTag)) {
						if (license == null) {
							license = new License();
						}
						license.setCacheLimit(parser.nextText());
					} else if (SERVER_TIME.equalsIgnoreCase(startTag)) {
						if (license == null) {
							license = new License();
						}
						license.setServerTime(parser.nextText());
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			// Do nothing
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return license;
	}

	/**
	 * login information XML parsing process.
	 * 
	 * @param stream input stream
	 * @return login information
	 */
	public static LoginInfo parseLoginInfoXml(InputStream stream) {
		// Lower-case short tag names such as "l_name" and "c_kbn" are matched exactly as written,
		// ignoring only case.
		final String CERTKEY = "certkey";
		final String LOGIN_ID = "userid";
		final String LAST_NAME = "l_name";
		final String FIRST_NAME = "f_name";
		final String COMPANY = "c_name";
		final String MAIL = "email";
		final String PERSON_TYPE = "c_kbn";
		final String RESULT = "result";
		final String ERROR_CODE = "error_code";

		if (stream == null) {
			return null;
		}

		// Null unless at least one of the nine tags appears.
		LoginInfo loginInfo = null;
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(stream, ENCODE_UTF_8);

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				default:
					break;
				case XmlPullParser.START_TAG:
					String startTag = parser.getName();
					if (CERTKEY.equalsIgnoreCase(startTag)) {
						if (loginInfo == null) {
							loginInfo = new LoginInfo();
						}
						// The certkey text goes through Encryptor.encrypt before it is stored, so
						// the object built here holds the encrypted form, not the text as
						// received; every other field is stored as read.
						loginInfo.setCertKey(Encryptor.encrypt(parser.nextText()));
					} else if (LOGIN_ID.equalsIgnoreCase(startTag)) {
						if (loginInfo == null) {
							loginInfo = new LoginInfo();
						}
						loginInfo.setUserId(parser.nextText());
					} else if (LAST_NAME.equalsIgnoreCase(startTag)) {
						if (loginInfo == null) {
							loginInfo = new LoginInfo();
						}
						loginInfo.setLastName(parser.nextText());
					} else if (FIRST_NAME.equalsIgnoreCase(startTag)) {
						if (loginInfo == null) {
							loginInfo = new LoginInfo();
						}
						loginInfo.setFirstName(parser.nextText());
					} else if (COMPANY.equalsIgnoreCase(startTag)) {
						if (loginInfo == null) {
							loginInfo = new LoginInfo();
						}
						loginInfo.setCompany(parser.nextText());
					} else if (MAIL.equalsIgnoreCase(startTag)) {
						if (loginInfo == null) {
							loginInfo = new LoginInfo();
						}
						loginInfo.setMail(parser.nextText());
					} else if (PERSON_TYPE.equalsIgnoreCase(startTag)) {
						if (loginInfo == null) {
							loginInfo = new LoginInfo();
						}
						loginInfo.setPersonType(parser.nextText());
					} else if (RESULT.equalsIgnoreCase(startTag)) {
						if (loginInfo == null) {
							loginInfo = new LoginInfo();
						}
						loginInfo.setResult(parser.nextText());
					} else if (ERROR_CODE.equalsIgnoreCase(startTag)) {
						if (loginInfo == null) {
							loginInfo = new LoginInfo();
						}
						loginInfo.setErrorCode(parser.nextText());
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			// Do nothing
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// If a tag appears more than once, the last value read overwrites the earlier ones.
		return loginInfo;
	}

	/**
	 * Software catalog XML parsing process.
	 * 
	 * @param stream input stream
	 */
	public static void parseCatalogXml(InputStream stream) {
		if (stream == null) {
			return;
		}

		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(stream, ENCODE_UTF_8);

			// One SimpleApplication reference is carried across application elements so that, when
			// it is not handed off, the same object can be filled again.
			SimpleApplication app = null;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				default:
					break;
				case XmlPullParser.START_TAG:
					String startTag = parser.getName();
					if (XmlConstants.CatalogTags.APPLICATION.equalsIgnoreCase(startTag)) {
						// The helper consumes events up to this application's END_TAG, so the
						// loop's next() continues after the element.
						app = parseCatalogInProductTag(parser, app);
						if (app != null) {
							// A clone goes into CatalogListInfo before the hand-off below, so the
							// catalog list keeps its own copy even when init() is then called on
							// the original.
							CatalogListInfo.putApplication(app.clone());
							// When putApplication returns true, the object now belongs to
							// DuplicatableApplication and the reference is dropped so the next
							// element builds a new one; on false, init() is called and the same
							// object is passed in for the next element.
							if (DuplicatableApplication.putApplication(app)) {
								app = null;
							} else {
								app.init();
							}
						}
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			// Do nothing
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Process of software catalog XML parsing.
	 * 
	 * @param stream input stream
	 * @param apps application list
	 */
	public static void parseCatalogXml(InputStream stream, List<SimpleApplication> apps) {
		if (stream == null) {
			return;
		}

		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(stream, ENCODE_UTF_8);

			// Each finished application is appended to the caller's list, which is not cleared
			// first, so results are added after any existing entries.
			SimpleApplication app = null;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				default:
					break;
				case XmlPullParser.START_TAG:
					final String startTag = parser.getName();
					if (XmlConstants.CatalogTags.APPLICATION.equalsIgnoreCase(startTag)) {
						// The helper returns null after a read or parse error, and in that case
						// nothing is appended.
						app = parseCatalogInProductTag(parser, app);
						if (app != null) {
							apps.add(app);
							// Dropping the reference makes the helper create a new
							// SimpleApplication for the next element instead of overwriting the
							// one just added.
							app = null;
						}
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			// Do nothing
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Process of software catalog XML parsing.
	 * 
	 * @param parser Xml parser
	 * @param app Application
	 * @return Application
	 */
	private static SimpleApplication parseCatalogInProductTag(XmlPullParser parser, SimpleApplication app) {
		// Inside an application element, "code" and "name" are the version code and version name;
		// the display name comes from the short "na" tag.
		final String SERIAL_HEADER = "hea";
		final String FILTER_FLAG = "url_flg";
		final String PRODUCT_CODE = "pro_c";
		final String VERSION_CODE = "code";
		final String VERSION_NAME = "name";
		final String APP_NAME = "na";
		final String PACKAGE_NAME = "packagename";
		final String GENRE = "gen";
		final String APK_SIZE = "dl";
		final String PACKAGE_ADDRESS = "packageaddress";
		final String FAQ_URL = "faqurl";
		final String ICON_URL = "img";
		final String DOWNLOAD_URL = "dlurl";
		final String INTERNAL_URL = "internal_url";
		final String LICENSE_URL = "licensingurl";

		// With no parser there is nothing to read; null tells the callers to add nothing.
		if (parser == null) {
			return null;
		}

		try {
			int eventType = parser.getEventType();
			// The parser must be on the START_TAG of an application; in any other position the
			// given app is returned unchanged and no events are consumed.
			String startTag = parser.getName();
			if (eventType != XmlPullParser.START_TAG || !XmlConstants.CatalogTags.APPLICATION.equalsIgnoreCase(startTag)) {
				return app;
			}

			// Loops until the END_TAG named application, so the parser is left on that end tag for
			// the caller's next() call.
			while (eventType != XmlPullParser.END_TAG || !XmlConstants.CatalogTags.APPLICATION.equalsIgnoreCase(startTag)) {
				switch (eventType) {
				default:
					break;
				case XmlPullParser.START_TAG:
					if (SERIAL_HEADER.equalsIgnoreCase(startTag)) {
						if (app == null) {
							app = new SimpleApplication();
						}
						app.setSerialHeader(parser.nextText());
					} else if (FILTER_FLAG.equalsIgnoreCase(startTag)) {
						if (app == null) {
							app = new SimpleApplication();
						}
						app.setURL_FLG(parser.nextText());
					} else if (PRODUCT_CODE.equalsIgnoreCase(startTag)) {
						if (app == null) {
							app = new SimpleApplication();
						}
						app.setProductCode(parser.nextText());
					} else if (VERSION_CODE.equalsIgnoreCase(startTag)) {
						if (app == null) {
							app = new SimpleApplication();
						}
						app.setVersionCode(parser.nextText());
					} else if (VERSION_NAME.equalsIgnoreCase(startTag)) {
						if (app == null) {
							app = new SimpleApplication();
						}
						app.setVersionName(parser.nextText());
					} else if (APP_NAME.equalsIgnoreCase(startTag)) {
						if (app == null) {
							app = new SimpleApplication();
						}
						// The ruby attribute must be read before nextText, because nextText moves
						// the parser to the END_TAG, where start-tag attributes are no longer
						// available.
						app.setRuby(parser.getAttributeValue(null, XmlConstants.CatalogTags.APP_NAME_RUBY));
						app.setName(parser.nextText());
					} else if (PACKAGE_NAME.equalsIgnoreCase(startTag)) {
						if (app == null) {
							app = new SimpleApplication();
						}
						app.setPackageName(parser.nextText());
					} else if (GENRE.equalsIgnoreCase(startTag)) {
						if (app == null) {
							app = new SimpleApplication();
						}
						app.setGenre(parser.nextText());
					} else if (APK_SIZE.equalsIgnoreCase(startTag)) {
						if (app == null) {
							app = new SimpleApplication();
						}
						app.setApkSize(parser.nextText());
					} else if (PACKAGE_ADDRESS.equalsIgnoreCase(startTag)) {
						if (app == null) {
							app = new SimpleApplication();
						}
						app.setPackageAddress(parser.nextText());
					} else if (FAQ_URL.equalsIgnoreCase(startTag)) {
						if (app == null) {
							app = new SimpleApplication();
						}
						app.setFAQUrl(parser.nextText());
					} else if (ICON_URL.equalsIgnoreCase(startTag)) {
						if (app == null) {
							app = new SimpleApplication();
						}
						app.setIconUrl(parser.nextText());
					} else if (DOWNLOAD_URL.equalsIgnoreCase(startTag)) {
						if (app == null) {
							app = new SimpleApplication();
						}
						app.setDownloadUrl(parser.nextText());
					} else if (INTERNAL_URL.equalsIgnoreCase(startTag)) {
						if (app == null) {
							app = new SimpleApplication();
						}
						app.setInternalUrl(parser.nextText());
					} else if (LICENSE_URL.equalsIgnoreCase(startTag)) {
						if (app == null) {
							app = new SimpleApplication();
						}
						app.setLicenseUrl(parser.nextText());
					}
					break;
				}
				// nextText inside the branches has already moved to the field's END_TAG, so this
				// step goes to the following event.
				eventType = parser.next();
				// The name is refreshed on every step because the loop condition compares it;
				// getName also gives the name on END_TAG events, and on text events it gives null,
				// which equalsIgnoreCase treats as no match.
				startTag = parser.getName();
			}
		} catch (XmlPullParserException e) {
			app = null;
		} catch (IOException e) {
			app = null;
		}
		// On a parse or read error null is returned, so the caller does not add the partly filled
		// app.
		return app;
	}

	/**
	 * Serial registration information XML parsing process.
	 * 
	 * @param stream Input stream
	 * @return Serial registration information.
	 */
	public static AddSerialInfo parseAddSerialInfoXml(InputStream stream) {
		// The tag is written "serialnumber" here; because of the case-insensitive compare,
		// "serialNumber" matches too.
		final String SERIAL_KEY = "serialnumber";
		final String RESULT = "result";
		final String ERROR_CODE = "error_code";

		if (stream == null) {
			return null;
		}

		// Null unless serialnumber, result or error_code appears in the response.
		AddSerialInfo addSerialInfo = null;
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(stream, ENCODE_UTF_8);

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				default:
					break;
				case XmlPullParser.START_TAG:
					final String startTag = parser.getName();
					if (SERIAL_KEY.equalsIgnoreCase(startTag)) {
						if (addSerialInfo == null) {
							addSerialInfo = new AddSerialInfo();
						}
						addSerialInfo.setSerialKey(parser.nextText());
					} else if (RESULT.equalsIgnoreCase(startTag)) {
						if (addSerialInfo == null) {
							addSerialInfo = new AddSerialInfo();
						}
						addSerialInfo.setResult(parser.nextText());
					} else if (ERROR_CODE.equalsIgnoreCase(startTag)) {
						if (addSerialInfo == null) {
							addSerialInfo = new AddSerialInfo();
						}
						addSerialInfo.setErrorCode(parser.nextText());
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			// Do nothing
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return addSerialInfo;
	}

	/**
	 * Application Manager information XML parsing process.
	 * 
	 * @param stream Input stream
	 * @return Application Manager info
	 */
	public static ManagerInfo parseAppManagerXml(InputStream stream) {
		// The tags are matched anywhere in the document, not inside any particular element, so a
		// repeated "code" or "name" leaves the last value.
		final String VERSION_CODE = "code";
		final String VERSION_NAME = "name";
		final String PACKAGE_ADDRESS = "packageaddress";
		final String DOWNLOAD_URL = "dlurl";
		final String UPDATE_DETAIL = "update_detail";

		if (stream == null) {
			return null;
		}

		// Null unless at least one of the five tags appears.
		ManagerInfo info = null;
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(stream, ENCODE_UTF_8);

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				default:
					break;
				case XmlPullParser.START_TAG:
					String startTag = parser.getName();
					if (VERSION_CODE.equalsIgnoreCase(startTag)) {
						if (info == null) {
							info = new ManagerInfo();
						}
						info.setVersionCode(parser.nextText());
					} else if (VERSION_NAME.equalsIgnoreCase(startTag)) {
						if (info == null) {
							info = new ManagerInfo();
						}
						info.setVersionName(parser.nextText());
					} else if (PACKAGE_ADDRESS.equalsIgnoreCase(startTag)) {
						if (info == null) {
							info = new ManagerInfo();
						}
						info.setPackageAddress(parser.nextText());
					} else if (DOWNLOAD_URL.equalsIgnoreCase(startTag)) {
						if (info == null) {
							info = new ManagerInfo();
						}
						info.setDownloadUrl(parser.nextText());
					} else if (UPDATE_DETAIL.equalsIgnoreCase(startTag)) {
						if (info == null) {
							info = new ManagerInfo();
						}
						info.setUpdateDetail(parser.nextText());
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			// Do nothing
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return info;
	}

	/**
	 * Password reminder result XML parsing process.
	 * 
	 * @param stream Input stream
	 * @return Password reminder result
	 */
	public static PwdReminderResult parsePwdReminderXml(InputStream stream) {
		final String RESULT = "result";
		final String ERROR_CODE = "error_code";

		if (stream == null) {
			return null;
		}

		// Null unless a result or error_code tag appears; the two values are stored as raw
		// strings.
		PwdReminderResult remindResult = null;
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(stream, ENCODE_UTF_8);

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				default:
					break;
				case XmlPullParser.START_TAG:
					final String startTag = parser.getName();
					if (RESULT.equalsIgnoreCase(startTag)) {
						if (remindResult == null) {
							remindResult = new PwdReminderResult();
						}
						remindResult.setResult(parser.nextText());
					} else if (ERROR_CODE.equalsIgnoreCase(startTag)) {
						if (remindResult == null) {
							remindResult = new PwdReminderResult();
						}
						remindResult.setErrorCode(parser.nextText());
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			// Do nothing
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return remindResult;
	}

	/**
	 * Parsing process of account information.
	 * 
	 * @param stream Input stream
	 * @param kind   kind
	 * @return Account information
	 */
	public static AccountInfo parseAccountInfoXml(InputStream stream, AccountInfo.AccountKbn kind) {
		final String MAIL_KIND_1 = "mn_kind_1";
		final String MAIL_KIND_2 = "mn_kind_2";
		final String MAIL_KIND_3 = "mn_kind_3";
		final String MAIL_KIND_4 = "mn_kind_4";
		final String MAIL_KIND_5 = "mn_kind_5";
		// The result tag here is "result", not "resultCode" as in the purchase, activation and
		// license responses.
		final String RESULT_CODE = "result";
		final String ERROR_CODE = "error_code";

		// Unlike the other parsers, the object is created as soon as the stream is non-null, so a
		// non-null return does not show that any tag was found; null comes back only for a null
		// stream.
		AccountInfo accountInfo = null;
		if (stream != null) {
			// The given kind goes into the constructor, so the returned object carries it even
			// when the response holds no recognised tag.
			accountInfo = new AccountInfo(kind);
			try {
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(stream, ENCODE_UTF_8);

				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					default:
						break;
					case XmlPullParser.START_TAG:
						String startTag = parser.getName();
						if (MAIL_KIND_1.equalsIgnoreCase(startTag)) {
							accountInfo.setMailKind1(parser.nextText());
						} else if (MAIL_KIND_2.equalsIgnoreCase(startTag)) {
							accountInfo.setMailKind2(parser.nextText());
						} else if (MAIL_KIND_3.equalsIgnoreCase(startTag)) {
							accountInfo.setMailKind3(parser.nextText());
						} else if (MAIL_KIND_4.equalsIgnoreCase(startTag)) {
							accountInfo.setMailKind4(parser.nextText());
						} else if (MAIL_KIND_5.equalsIgnoreCase(startTag)) {
							accountInfo.setMailKind5(parser.nextText());
						} else if (RESULT_CODE.equalsIgnoreCase(startTag)) {
							accountInfo.setResult(parser.nextText());
						} else if (ERROR_CODE.equalsIgnoreCase(startTag)) {
							accountInfo.setErrorCode(parser.nextText());
						}
						break;
					}
					eventType = parser.next();
				}
			} catch (XmlPullParserException e) {
				// Do nothing
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return accountInfo;
	}

	/**
	 * campaign catalog XML parsing process.
	 * 
	 * @param stream input stream
	 * @param campaignCatalogList campaign catalog info list
	 */
	public static void parseCampaignCatalogXml(InputStream stream, List<CampaignCatalogInfo> campaignCatalogList) {
		if (stream == null) {
			return;
		}

		// Only the first element gets this ready-made object; after each hand-off the reference is
		// null and the helper creates the next one lazily.
		CampaignCatalogInfo campaignCatalogInfo = new CampaignCatalogInfo();
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(stream, ENCODE_UTF_8);

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				default:
					break;
				case XmlPullParser.START_TAG:
					String startTag = parser.getName();
					if (XmlConstants.CampaignCatalogTags.APPLICATION.equalsIgnoreCase(startTag)) {
						// The helper consumes events up to this element's end tag, and the
						// returned object is appended to the caller's list, which is not cleared
						// first.
						campaignCatalogInfo = parseCampaignCatalogInProductTag(parser, campaignCatalogInfo);
						if (campaignCatalogInfo != null) {
							campaignCatalogList.add(campaignCatalogInfo);
							// Clearing the reference keeps the next element's fields from
							// overwriting the entry just added.
							campaignCatalogInfo = null;
						}
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			// Do nothing
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * campaign catalog information XML parsing process.
	 * 
	 * @param parser Xml parser
	 * @param campaignCatalogInfo campaign catalog info
	 * @return campaign catalog info
	 */
	private static CampaignCatalogInfo parseCampaignCatalogInProductTag(XmlPullParser parser,
		CampaignCatalogInfo campaignCatalogInfo) {

		final String CAMPAIGN_CD = "cod";
		final String CAMPAIGN_RANK = "rank";
		final String CAMPAIGN_LINK = "link";
		final String CAMPAIGN_PRICE = "price";
		// The tag name "limite" is matched exactly as written, ignoring only case.
		final String CAMPAIGN_LIMIT = "limite";

		if (parser == null) {
			return null;
		}

		try {
			int eventType = parser.getEventType();
			String startTag = parser.getName();
			// As in the catalog helper, the parser must be on the application START_TAG; in any
			// other position the given object is returned unchanged.
			if (eventType != XmlPullParser.START_TAG || !XmlConstants.CampaignCatalogTags.APPLICATION.equalsIgnoreCase(startTag)) {
				return campaignCatalogInfo;
			}

			// Runs until the END_TAG named by the campaign APPLICATION constant, leaving the
			// parser there for the caller.
			while (eventType != XmlPullParser.END_TAG || !XmlConstants.CampaignCatalogTags.APPLICATION.equalsIgnoreCase(startTag)) {
				switch (eventType) {
				default:
					break;
				case XmlPullParser.START_TAG:
					if (CAMPAIGN_CD.equalsIgnoreCase(startTag)) {
						if (campaignCatalogInfo == null) {
							campaignCatalogInfo = new CampaignCatalogInfo();
						}
						campaignCatalogInfo.setCode(parser.nextText());
					} else if (CAMPAIGN_RANK.equalsIgnoreCase(startTag)) {
						if (campaignCatalogInfo == null) {
							campaignCatalogInfo = new CampaignCatalogInfo();
						}
						campaignCatalogInfo.setRank(parser.nextText());
					} else if (CAMPAIGN_LINK.equalsIgnoreCase(startTag)) {
						if (campaignCatalogInfo == null) {
							campaignCatalogInfo = new CampaignCatalogInfo();
						}
						campaignCatalogInfo.setLink(parser.nextText());
					} else if (CAMPAIGN_PRICE.equalsIgnoreCase(startTag)) {
						if (campaignCatalogInfo == null) {
							campaignCatalogInfo = new CampaignCatalogInfo();
						}
						campaignCatalogInfo.setPrice(parser.nextText());
					} else if (CAMPAIGN_LIMIT.equalsIgnoreCase(startTag)) {
						if (campaignCatalogInfo == null) {
							campaignCatalogInfo = new CampaignCatalogInfo();
						}
						campaignCatalogInfo.setLimit(parser.nextText());
					}
					break;
				}
				eventType = parser.next();
				// getName gives the end tag's name too, which the loop condition needs in order to
				// stop on the application's END_TAG.
				startTag = parser.getName();
			}
		} catch (XmlPullParserException e) {
			// Unlike the catalog helper, errors here only print a trace and keep the object, so
			// the caller still adds a partly filled campaign entry.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The result is null only for a null parser, or when the given object was null and no
		// recognised tag was found.
		return campaignCatalogInfo;
	}
}
