/*
 * Feeds hand-written XML bodies, encoded as UTF-8 byte streams, into XMLParser's static parse
 * methods and checks the fields of each returned entity or filled list. Each test compares a whole
 * row of values in one assertion by joining expected and actual values into strings, so a mismatch
 * shows every field at once. The purchase and catalog tests share the RECEIPT and PRO bodies. The
 * catalog join test needs parsePurchaseXml to run first, so that the list already holds a receipt
 * for the catalog to enrich.
 */
package com.aldatix.android.manager.parser;

import static org.junit.Assert.*;

import com.aldatix.android.manager.db.util.Encryptor;
import com.aldatix.android.manager.entity.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {

    /**
     * One receipt inside an OK result; its serialHead SMCAL is the value the catalog test later
     * matches against PRO's hea element.
     */
    private static final String RECEIPT = "<rms><resultCode>OK</resultCode><receipts><receipt><serialHead>SMCAL</serialHead>"
            + "<name>電卓</name><serialNumber>SMCAL01</serialNumber><activatedCount>1</activatedCount>"
            + "<activationRemain>2</activationRemain><date>2012/03/04T05:06:07</date></receipt></receipts></rms>";
    /**
     * A product element holding every child the catalog parser reads, including the ka attribute
     * on na that becomes the ruby reading; tests make variants of it by string replacement.
     */
    private static final String PRO = "<pro><pro_c>101</pro_c><hea>SMCAL</hea><na ka=\"でんたく\">サンプル電卓</na><gen>辞書</gen>"
            + "<dl>5KB</dl><packagename>p.calc</packagename><packageaddress>p.addr</packageaddress><code>3</code><name>1.2</name>"
            + "<img>http://h/101.png</img><dlurl>market://details?id=p</dlurl><faqurl>http://h/faq</faqurl>"
            + "<licensingurl>http://h/lic</licensingurl><url_flg>1</url_flg></pro>";

    /**
     * UTF-8 bytes keep the Japanese names intact, so the parser must decode them with the same
     * charset for the assertions to match.
     */
    private static InputStream xml(String body) {
        return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Arrays.toString gives a bracketed, comma-separated text, so values of mixed types (ints,
     * booleans, enums, strings) compare as one string, e.g. [1, SMCAL, ...].
     */
    private static String join(Object... values) {
        return Arrays.toString(values);
    }

    @Test
    public void purchaseListsReceiptsAndAnErrorCodeEmptiesTheList() {
        List<DuplicatableApplication> list = new ArrayList<>();
        assertEquals(RMSResultCode.OK, XMLParser.parsePurchaseXml(xml(RECEIPT), list));
        DuplicatableApplication r = list.get(0);
        assertEquals(join(1, "SMCAL", "電卓", "SMCAL01", 1, 2, "2012/03/04T05:06:07"), join(list.size(), r.getSerialHeader(),
                r.getName(), r.getSerialNumber(), r.getActivatedCount(), r.getActivationRemain(), r.getDate()));
        // The list filled by the call above is reused, so this checks that an error result code
        // clears earlier receipts rather than leaving stale ones.
        assertEquals(RMSResultCode.ERR_NO_MATCH_USER,
                XMLParser.parsePurchaseXml(xml("<rms><resultCode>ERR_NO_MATCH_USER</resultCode></rms>"), list));
        assertTrue(list.isEmpty());
    }

    @Test
    public void catalogJoinsPurchasedHeadsAndProductCodes() {
        List<DuplicatableApplication> list = new ArrayList<>();
        XMLParser.parsePurchaseXml(xml(RECEIPT), list);
        // The second product has its code changed from 101 to 777 and its head from SMCAL to
        // OTHER, so only the first product shares the receipt's head; the list is not passed, yet
        // the assertion below expects the receipt already in it to gain the product's fields.
        XMLParser.parseCatalogXml(xml("<c>" + PRO + PRO.replace("101", "777").replace("SMCAL", "OTHER") + "</c>"));
        DuplicatableApplication r = list.get(0);
        // A url_flg of 1 is expected to read back as isMarketUrl true.
        assertEquals(join("サンプル電卓", "101", "p.addr", 3, true), join(r.getName(), r.getProductCode(),
                r.getPackageAddress(), r.getVersionCode(), r.isMarketUrl()));
        // A fresh CatalogListInfo, given only dl 777 and a pk of the text null, is expected to
        // yield the img address of the catalog's second product, with 777 in place of 101.
        CatalogListInfo other = new CatalogListInfo();
        other.setPk("null");
        other.setDl("777");
        assertEquals("http://h/777.png", other.getIconUrl());
    }

    @Test
    public void catalogListReadsEveryProductField() {
        List<SimpleApplication> apps = new ArrayList<>();
        // The same product appears twice, and the list is expected to keep both entries; the
        // assertion reads the second.
        XMLParser.parseCatalogXml(xml("<c>" + PRO + PRO + "</c>"), apps);
        SimpleApplication a = apps.get(1);
        assertEquals(join(2, "101", "SMCAL", "サンプル電卓", "でんたく", "辞書", "5KB", "p.calc", 3, "1.2", "http://h/101.png",
                "market://details?id=p", "http://h/faq", "http://h/lic", "1"), join(apps.size(), a.getProductCode(),
                a.getSerialHeader(), a.getName(), a.getRuby(), a.getGenre(), a.getApkSize(), a.getPackageName(),
                a.getVersionCode(), a.getVersionName(), a.getIconUrl(), a.getDownloadUrl(), a.getFAQUrl(),
                a.getLicenseUrl(), a.getURL_FLG()));
    }

    @Test
    public void campaignCatalogReadsEachProduct() {
        List<CampaignCatalogInfo> list = new ArrayList<>();
        // The second pro has only a cod child, which checks that missing children still give an
        // entry, so the count is two.
        XMLParser.parseCampaignCatalogXml(xml("<c><pro><cod>102</cod><rank>2</rank><link>http://h/2</link><price>800</price>"
                + "<limite>2030/12/31</limite></pro><pro><cod>103</cod></pro></c>"), list);
        CampaignCatalogInfo c = list.get(0);
        assertEquals(join(2, "102", "2", "http://h/2", "800", "2030/12/31", "103"), join(list.size(), c.getCode(),
                c.getRank(), c.getLink(), c.getPrice(), c.getLimit(), list.get(1).getCode()));
    }

    @Test
    public void activationAndLicenseReadTheirCodes() {
        // The resultCode text is expected back as the RMSResultCode constant of the same name, and
        // activatedCount as an int.
        Activation a = XMLParser.parseActivationXml(xml(
                "<r><resultCode>ERR_OVER_ACTIVATION</resultCode><activatedCount>3</activatedCount></r>"));
        assertEquals(join(RMSResultCode.ERR_OVER_ACTIVATION, 3), join(a.getResultCode(), a.getActivatedCount()));
        // licenseExpire is expected as the limit date and cacheExpire as the cache limit, even
        // though the result code is an error.
        License l = XMLParser.parseLicenseXml(xml("<r><resultCode>ERR_AUTH</resultCode><licenseExpire>2030/01/01</licenseExpire>"
                + "<cacheExpire>2029/01/01</cacheExpire><serverTime>2020/01/01T00:00:00</serverTime></r>"));
        assertEquals(join(RMSResultCode.ERR_AUTH, "2030/01/01", "2029/01/01", "2020/01/01T00:00:00"),
                join(l.getResultCode(), l.getLimitDate(), l.getCacheLimit(), l.getServerTime()));
    }

    @Test
    public void loginInfoKeepsTheCertKeyEncrypted() throws Exception {
        LoginInfo ok = XMLParser.parseLoginInfoXml(xml("<r><result>0</result><certkey>CK-1</certkey>"
                + "<userid>sample01</userid><email>a@b.example</email></r>"));
        // The certkey text comes back only after Encryptor.decrypt, so the parser is expected to
        // store the key in encrypted form.
        assertEquals(join(true, "sample01", "a@b.example", "CK-1"), join(ok.isResultSuccess(), ok.getUserId(),
                ok.getMail(), new String(Encryptor.decrypt(ok.getCertKey()), "UTF-8")));
        // A result of 1 means failure, and error_code E003 is expected to map to
        // DontocomEntity.ERR_INPUT_FORMAT.
        LoginInfo ng = XMLParser.parseLoginInfoXml(xml("<r><result>1</result><error_code>E003</error_code></r>"));
        assertEquals(join(false, DontocomEntity.ERR_INPUT_FORMAT), join(ng.isResultSuccess(), ng.getErrorCode()));
    }

    @Test
    public void serialReminderAndAccountAnswersReadResultAndError() {
        // E222 is expected to map to ERR_INVALID_CARD, and serialnumber is still read on failure.
        AddSerialInfo s = XMLParser.parseAddSerialInfoXml(xml(
                "<r><result>1</result><error_code>E222</error_code><serialnumber>SMDIC1</serialnumber></r>"));
        assertEquals(join(false, AddSerialInfo.ERR_INVALID_CARD, "SMDIC1"), join(s.isResultSuccess(), s.getErrorCode(), s.getSerialKey()));
        // Here E001 is expected to map to DontocomEntity.ERR_INPUT_ID.
        PwdReminderResult p = XMLParser.parsePwdReminderXml(xml("<r><result>1</result><error_code>E001</error_code></r>"));
        assertEquals(join(false, DontocomEntity.ERR_INPUT_ID), join(p.isResultSuccess(), p.getErrorCode()));
        // The AccountKbn argument picks which table of error codes applies; each mn_kind value is
        // expected back as an int.
        AccountInfo a = XMLParser.parseAccountInfoXml(xml("<r><result>0</result><mn_kind_1>1</mn_kind_1><mn_kind_2>0</mn_kind_2>"
                + "<mn_kind_3>1</mn_kind_3><mn_kind_4>0</mn_kind_4><mn_kind_5>1</mn_kind_5></r>"), AccountInfo.AccountKbn.GET_ACCOUNT);
        assertEquals(join(true, 1, 0, 1, 0, 1), join(a.isResultSuccess(), a.getMailKind1(), a.getMailKind2(),
                a.getMailKind3(), a.getMailKind4(), a.getMailKind5()));
    }

    @Test
    public void managerInfoReadsTheUpdate() {
        // The code child is expected as the int version code, and name as the version name text.
        ManagerInfo m = XMLParser.parseAppManagerXml(xml("<m><code>31</code><name>3.1</name><packageaddress>p.m</packageaddress>"
                + "<dlurl>https://h/m.apk</dlurl><update_detail>fixes</update_detail></m>"));
        assertEquals(join(31, "3.1", "p.m", "https://h/m.apk", "fixes"), join(m.getVersionCode(), m.getVersionName(),
                m.getPackageAddress(), m.getDownloadUrl(), m.getUpdateDetail()));
    }
}
