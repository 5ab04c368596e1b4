/*
 * These tests cover DatabaseHelper's three stores. StubbedApp closes and clears the helper's
 * singleton after each test, so every test starts from an empty database. The login cache keeps
 * the device id apart from the account data and stores the cert key encrypted. The serial cache
 * holds one serial per package, and the temp file records are selected by package, version and
 * age.
 */
package com.aldatix.android.manager.db;

import static org.junit.Assert.*;

import com.aldatix.android.manager.StubbedApp;
import com.aldatix.android.manager.db.entity.LoginCacheEntity;
import com.aldatix.android.manager.db.entity.TempPathEntity;
import com.aldatix.android.manager.db.util.Encryptor;
import com.aldatix.android.manager.parser.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;

public class DatabaseHelperTest extends StubbedApp {

    private DatabaseHelper db() {
        return DatabaseHelper.getInstance(context);
    }

    @Test
    public void loginCacheStoresSecretsEncryptedAndKeepsTheDeviceId() throws Exception {
        // The device id is written on its own first; the later account update must leave it in
        // place.
        db().updateLoginCache("device-1");
        // A minimal login answer holding certkey, userid and email, parsed by the app's own
        // XMLParser.
        db().updateLoginCache(XMLParser.parseLoginInfoXml(new ByteArrayInputStream(("<r><certkey>CK-9</certkey>"
                + "<userid>sample01</userid><email>" + MAIL + "</email></r>").getBytes("UTF-8"))), PASSWORD);
        LoginCacheEntity cache = db().getLoginCache();
        assertEquals("device-1 sample01 " + MAIL + " " + PASSWORD, String.join(" ", cache.getDeviceId(),
                cache.getUserId(), cache.getMail(), cache.getPassword()));
        // The stored cert key bytes must not contain the plain value, yet Encryptor.decrypt must
        // recover it.
        assertFalse(new String(cache.getCertkey(), "UTF-8").contains("CK-9"));
        assertEquals("CK-9", new String(Encryptor.decrypt(cache.getCertkey()), "UTF-8"));
        // Deletion reports true, and afterwards getLoginCache still returns an entity, only with
        // its fields null.
        assertTrue(db().deleteLoginCache());
        assertNull(db().getLoginCache().getPassword());
    }

    @Test
    public void serialCacheKeepsOneSerialPerPackage() {
        db().updateSerialCache("p.calc", "SMCAL1");
        // A second write for the same package overwrites the first rather than adding a row.
        db().updateSerialCache("p.calc", "SMCAL2");
        db().updateSerialCache("p.dict", "SMDIC1");
        assertEquals("SMCAL2", db().getSerialNumber("p.calc"));
        // Deletes only p.calc; p.dict keeps its serial, and p.calc can be stored again afterwards.
        db().deleteSerialNumber("p.calc");
        assertNull(db().getSerialNumber("p.calc"));
        assertEquals("SMDIC1", db().getSerialNumber("p.dict"));
        db().updateSerialCache("p.calc", "SMCAL3");
        assertEquals("SMCAL3", db().getSerialNumber("p.calc"));
    }

    @Test
    public void tempRecordsSelectByVersionAndAge() {
        // Three records: p at version 1 under /tmp, p at version 2 under the external path, and q
        // at version 2.
        db().saveNewTempData("p", 1, new File("/tmp/v1.apk"));
        db().saveNewTempData("p", 2, new File(DBConstants.TempPath.EXTERNAL_PATH, "v2.apk"));
        db().saveNewTempData("q", 2, new File("/tmp/q.apk"));
        TempPathEntity[] v2 = db().getTempData("p", 2);
        // Only the exact version matches. The file placed under EXTERNAL_PATH reads back by its
        // bare name and as external.
        assertEquals("1 v2.apk true", v2.length + " " + v2[0].getFileName() + " " + v2[0].isExternal());
        // Versions 1 and 2 of p both qualify as version 2 or less.
        assertEquals(2, db().getTempDataOrLessVersion("p", 2).length);
        // Removes p's records below version 2, leaving only v2.apk.
        assertTrue(db().deleteOldTempData("p", 2));
        assertEquals(1, db().getTempDataOrLessVersion("p", 2).length);
        // An age of 0 returns every remaining record: p v2 and q v2. A minute returns none, since
        // all records were just created.
        assertEquals(2, db().getTempDataByElapsedTime(0).length);
        assertEquals(0, db().getTempDataByElapsedTime(60000).length);
    }
}
