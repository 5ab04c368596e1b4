/*
 * These tests check rules held by the entity classes alone. The rules cover error-code mapping per
 * entity and account kind, the result success flag, RMSResultCode lookup and messages, and how
 * CatalogListInfo picks between its paired fields. They also cover DuplicatableApplication's
 * static catalog cache and its parcel round trip. Robolectric supplies the string resources and
 * Parcel. The static caches are cleared or filled inside each test.
 */
package com.aldatix.android.manager.entity;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Parcel;

import com.aldatix.android.manager.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntityRulesTest {

    @Test
    public void errorCodesMapByEntityAndKind() {
        AccountInfo get = new AccountInfo(AccountInfo.AccountKbn.GET_ACCOUNT);
        AccountInfo chg = new AccountInfo(AccountInfo.AccountKbn.CHG_ACCOUNT);
        // The same code maps differently by account kind, and lookup ignores case, since "e005"
        // maps as well.
        assertEquals(DontocomEntity.ERR_EMPTY_INFO_KBN, get.replaceErrorCode("E005"));
        assertEquals(DontocomEntity.ERR_EMPTY_INVOKER, chg.replaceErrorCode("e005"));
        assertEquals(DontocomEntity.ERR_MAILKIND5_FORMAT, chg.replaceErrorCode("E030"));
        // E030 is known only for CHG_ACCOUNT; the GET kind maps it to NONE_ERROR.
        assertEquals(DontocomEntity.NONE_ERROR, get.replaceErrorCode("E030"));
        // AddSerialInfo has its own table, where E005 means an already registered serial.
        assertEquals(DontocomEntity.ERR_MAIL_FORMAT, new AddSerialInfo().replaceErrorCode("E003"));
        assertEquals(DontocomEntity.ERR_REGISTERED_SERIAL, new AddSerialInfo().replaceErrorCode("E005"));
        // A null code yields NONE_ERROR instead of throwing.
        assertEquals(DontocomEntity.NONE_ERROR, new LoginInfo().replaceErrorCode(null));
        // Only "0" counts as success; "2" does not.
        get.setResult("0");
        assertTrue(get.isResultSuccess());
        get.setResult("2");
        assertFalse(get.isResultSuccess());
    }

    @Test
    public void rmsResultCodeReadsNamesAndMessages() {
        Context context = RuntimeEnvironment.getApplication();
        // Name lookup ignores case. An unknown name and null both return NULL rather than
        // throwing.
        assertEquals(RMSResultCode.ERR_NO_PURCHASE, RMSResultCode.getCode("err_no_purchase"));
        assertEquals(RMSResultCode.NULL, RMSResultCode.getCode("ERR_OTHER"));
        assertEquals(RMSResultCode.NULL, RMSResultCode.getCode(null));
        // OK has no error message, while error codes read theirs from resources.
        assertNull(RMSResultCode.OK.getErrorMessage(context));
        assertEquals(context.getString(R.string.err_over_activation), RMSResultCode.ERR_OVER_ACTIVATION.getErrorMessage(context));
        // A License with no result set is not a success.
        assertFalse(new License().isSuccess());
    }

    @Test
    public void catalogListPrefersDlAndTreatsNullTextAsAbsent() {
        // Fields follow row's order: pk, dl, pk price, dl price, pk sell, dl sell. The text "null"
        // counts as absent, so pack falls back to its pk values: 204, 2000, and null where both
        // sell prices are absent.
        CatalogListInfo pack = row("204", "null", "2000", "null", "null", "null");
        // A present dl value wins field by field, giving 206 and 2. dl sell is absent, so the sell
        // price falls back to pk's 3.
        CatalogListInfo both = row("205", "206", "1", "2", "3", "null");
        assertEquals("[204, 2000, null]", Arrays.toString(new String[] {pack.getProductCode(), pack.getPrice(), pack.getSellPrice()}));
        assertEquals("[206, 2, 3]", Arrays.toString(new String[] {both.getProductCode(), both.getPrice(), both.getSellPrice()}));
        // With both codes absent, the product code is null.
        assertNull(row("null", "null", "", "", "", "").getProductCode());
        SimpleApplication app = new SimpleApplication();
        // Code 0206 matches row code 206, so a leading zero does not prevent the icon lookup. Code
        // 204 has no registered app, so its icon URL is the empty string.
        app.setProductCode("0206");
        app.setIconUrl("http://h/206.png");
        CatalogListInfo.putApplication(app);
        assertEquals("http://h/206.png", both.getIconUrl());
        assertEquals("", pack.getIconUrl());
    }

    private static CatalogListInfo row(String... v) {
        CatalogListInfo row = new CatalogListInfo();
        row.setPk(v[0]);
        row.setDl(v[1]);
        row.setPk_Price(v[2]);
        row.setDl_Price(v[3]);
        row.setPk_SellPrice(v[4]);
        row.setDl_SellPrice(v[5]);
        return row;
    }

    @Test
    public void duplicatableUsesCatalogOnlyForRegisteredHeads() {
        // The cache is static, so it is cleared first to keep entries from other tests from
        // matching.
        DuplicatableApplication.clearCache();
        DuplicatableApplication bought = new DuplicatableApplication();
        bought.setName("own");
        bought.setSerialHeader("HEAD1");
        // putApplication returns false when no instance has registered that serial header.
        assertFalse(DuplicatableApplication.putApplication(catalog("HEAD2")));
        // Once HEAD1 matches, bought reports the catalog's name and version code 9.
        assertTrue(DuplicatableApplication.putApplication(catalog("HEAD1")));
        assertEquals("catalog 9", bought.getName() + " " + bought.getVersionCode());
        // After another instance registers HEAD1, bought no longer reads the catalog. It shows its
        // own name, version code 1 and version name 1.0.
        new DuplicatableApplication().setSerialHeader("HEAD1");
        assertEquals("own 1 1.0", bought.getName() + " " + bought.getVersionCode() + " " + bought.getVersionName());
        DuplicatableApplication.clearCache();
        // After clearing, no header is registered, so even HEAD1 is refused.
        assertFalse(DuplicatableApplication.putApplication(catalog("HEAD1")));
    }

    private static SimpleApplication catalog(String head) {
        SimpleApplication app = new SimpleApplication();
        app.setSerialHeader(head);
        app.setName("catalog");
        app.setVersionCode("9");
        return app;
    }

    @Test
    public void duplicatableSurvivesAParcel() {
        // The round trip covers non-ASCII text, an enum, two ints and the date string.
        // setDataPosition(0) rewinds the parcel so reading starts at the first written value.
        DuplicatableApplication app = new DuplicatableApplication();
        app.setName("電卓");
        app.setSerialHeader("PARCEL");
        app.setSerialNumber("PARCEL01");
        app.setInstallState(InstallState.UPDATABLE);
        app.setActivatedCount(2);
        app.setActivationRemain(1);
        app.setDate("2012/03/04T05:06:07");
        Parcel parcel = Parcel.obtain();
        app.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        DuplicatableApplication c = DuplicatableApplication.CREATOR.createFromParcel(parcel);
        assertEquals("電卓 PARCEL PARCEL01 UPDATABLE 2 1 2012/03/04T05:06:07", String.join(" ", c.getName(), c.getSerialHeader(),
                c.getSerialNumber(), c.getInstallState().name(), "" + c.getActivatedCount(), "" + c.getActivationRemain(), c.getDate()));
    }
}
