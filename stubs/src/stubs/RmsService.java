/*
 * Stand-in for the vendor's purchase and licence service (RMS),
 * https://www2.appvendor.example/snrmcapi/ca/android/{purchase,activation,check}: a plain billing
 * and licence stand-in, not a rebuilt service. It answers the form posts RMSConnection sends with
 * the XML XMLParser reads, resultCode texts being RMSResultCode's names. A purchase answers unpaid
 * (no receipt) unless a test's own call or a registered download card recorded one; the licence
 * check always refuses.
 */
package stubs;

import java.util.Map;
import java.util.Set;

import stubs.VendorStub.Xml;

final class RmsService {

    private RmsService() {
    }

    static VendorStub.Answer answer(State s, String name, Map<String, String> form) {
        synchronized (s) {
            switch (name) {
            case "purchase":
                return purchase(s, form);
            case "activation":
                return activation(s, form);
            case "check":
                return check(form);
            default:
                return null;
            }
        }
    }

    /** snid (mail) and pass: the account's receipts. */
    private static VendorStub.Answer purchase(State s, Map<String, String> form) {
        String refused = refused(s, form);
        if (refused != null) {
            return code(refused);
        }
        State.Account a = s.byMail(form.get("snid"));
        Xml xml = Xml.of("rms").add("resultCode", "OK").open("receipts");
        for (State.Purchase p : s.purchases(a)) {
            int count = s.activated(p.serialNumber());
            xml.open("receipt")
                    .add("serialHead", p.serialHead())
                    .add("name", p.name())
                    .add("serialNumber", p.serialNumber())
                    .add("activatedCount", count)
                    .add("activationRemain", Math.max(0, State.ACTIVATION_LIMIT - count))
                    .add("date", p.date())
                    .close("receipt");
        }
        return xml.close("receipts").answer();
    }

    /**
     * snid, pass, deviceid, serial: a purchased serial is activated once per device, on at most
     * ACTIVATION_LIMIT devices; the same device again counts nothing.
     */
    private static VendorStub.Answer activation(State s, Map<String, String> form) {
        String refused = refused(s, form);
        if (refused != null) {
            return code(refused);
        }
        String device = value(form, "deviceid");
        String serial = value(form, "serial");
        if (device.isEmpty() || serial.isEmpty()) {
            return code("ERR_INPUT");
        }
        State.Account a = s.byMail(form.get("snid"));
        if (s.purchase(a, serial) == null) {
            return code("ERR_NO_PURCHASE");
        }
        Set<String> devices = s.devices(serial);
        String result = "OK";
        if (!devices.contains(device)) {
            if (devices.size() >= State.ACTIVATION_LIMIT) {
                result = "ERR_OVER_ACTIVATION";
            } else {
                devices.add(device);
            }
        }
        return Xml.of("rms").add("resultCode", result).add("activatedCount", devices.size()).answer();
    }

    /** The licence server: refuses whatever it is sent. */
    private static VendorStub.Answer check(Map<String, String> form) {
        String result = value(form, "deviceid").isEmpty() || value(form, "serial").isEmpty()
                ? "ERR_INPUT" : "ERR_AUTH";
        return Xml.of("rms").add("resultCode", result).add("serverTime", State.now()).answer();
    }

    /** The code refusing snid and pass, or null when they name an account. */
    private static String refused(State s, Map<String, String> form) {
        String mail = value(form, "snid");
        String pass = value(form, "pass");
        if (mail.isEmpty() || pass.isEmpty()) {
            return "ERR_INPUT";
        }
        State.Account a = s.byMail(mail);
        if (a == null) {
            return "ERR_NO_USER";
        }
        return a.password.equals(pass) ? null : "ERR_NO_MATCH_USER";
    }

    private static VendorStub.Answer code(String resultCode) {
        return Xml.of("rms").add("resultCode", resultCode).answer();
    }

    private static String value(Map<String, String> form, String name) {
        String v = form.get(name);
        return v == null ? "" : v;
    }
}
