/*
 * Checks round trips through Encryptor and CommonKey: the ciphertext must differ from the plain
 * text, decryption must restore it, and null must pass through as null. A key copied through
 * getEncoded and setKey must decrypt text for the original, and a CommonKey with no key must
 * answer null rather than throw.
 */
package com.aldatix.android.util;

import static org.junit.Assert.*;

import com.aldatix.android.manager.db.util.Encryptor;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CommonKeyTest {

    @Test
    public void encryptorGivesBackWhatItHid() {
        // Mixed ASCII and Japanese text checks that multibyte characters survive the round trip.
        byte[] cipher = Encryptor.encrypt("sample1234見本");
        assertNotEquals("sample1234見本", new String(cipher, StandardCharsets.UTF_8));
        assertEquals("sample1234見本", new String(Encryptor.decrypt(cipher), StandardCharsets.UTF_8));
        assertNull(Encryptor.encrypt(null));
        assertNull(Encryptor.decrypt((byte[]) null));
    }

    @Test
    public void sizedKeyDecryptsItsOwnTextAndItsSharedCopy() {
        CommonKey caller = new CommonKey(256);
        assertEquals("ERR_AUTH", caller.decryptToString(caller.encrypt("ERR_AUTH")));
        CommonKey manager = new CommonKey();
        // The manager takes the caller's raw key bytes, so text it encrypts must decrypt with the
        // caller's key.
        manager.setKey(caller.getEncoded());
        assertEquals("利用期限", caller.decryptToString(manager.encrypt("利用期限")));
    }

    @Test
    public void keylessKeyGivesNullWithoutThrowing() {
        CommonKey none = new CommonKey();
        // With no key set, every encrypt or decrypt call below is expected to return null,
        // whatever the input.
        none.setKey((byte[]) null);
        assertNull(none.encrypt("OK"));
        assertNull(none.decrypt(new CommonKey(128).encrypt("OK")));
        assertNull(none.decryptToString(new byte[32]));
    }
}
