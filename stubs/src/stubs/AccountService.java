/*
 * Stand-in for the vendor's account service, https://www.appvendor.example/sc/module/*.aspx: a
 * plain sign-in stand-in, not a rebuilt service. It answers the form posts LoginConnection sends
 * (login_chk, pwd_remaind, get_account_info, chg_account_info, serial_reg) with the XML that
 * XMLParser reads: result 0 for success, or 1 with an error_code that the entities'
 * replaceErrorCode knows. No mail is ever sent.
 */
package stubs;

import java.util.Map;

import stubs.VendorStub.Xml;

final class AccountService {

    private AccountService() {
    }

    static VendorStub.Answer answer(State s, String name, Map<String, String> form) {
        synchronized (s) {
            switch (name) {
            case "login_chk.aspx":
                return login(s, form);
            case "pwd_remaind.aspx":
                return remind(s, form);
            case "get_account_info.aspx":
                return getAccount(s, form);
            case "chg_account_info.aspx":
                return changeAccount(s, form);
            case "serial_reg.aspx":
                return registerSerial(s, form);
            default:
                return null;
            }
        }
    }

    /** login_id (mail or user id) and password: E001 no id, E002 no password, E003 no match. */
    private static VendorStub.Answer login(State s, Map<String, String> form) {
        String id = value(form, "login_id");
        String password = value(form, "password");
        if (id.isEmpty()) {
            return failure("E001");
        }
        if (password.isEmpty()) {
            return failure("E002");
        }
        State.Account a = s.account(id);
        if (a == null || !a.password.equals(password)) {
            return failure("E003");
        }
        return Xml.of("login")
                .add("result", "0")
                .add("certkey", s.signIn(a))
                .add("userid", a.userId)
                .add("email", a.mail)
                .add("l_name", a.lastName)
                .add("f_name", a.firstName)
                .add("c_name", a.company)
                .add("c_kbn", a.personType)
                .answer();
    }

    /** login_id: a known one is accepted (E001 none given, E003 unknown). */
    private static VendorStub.Answer remind(State s, Map<String, String> form) {
        String id = value(form, "login_id");
        if (id.isEmpty()) {
            return failure("E001");
        }
        if (s.account(id) == null) {
            return failure("E003");
        }
        return Xml.of("remind").add("result", "0").answer();
    }

    /** certkey; codes of AccountInfo's GET_ACCOUNT table. */
    private static VendorStub.Answer getAccount(State s, Map<String, String> form) {
        String certkey = value(form, "certkey");
        if (certkey.isEmpty()) {
            return failure("E001");
        }
        State.Account a = s.signedIn(certkey);
        if (a == null) {
            return failure("E003");
        }
        return kinds(a);
    }

    /** certkey, mn_kind_1..5 ("0" or "1"); AccountInfo's CHG_ACCOUNT table. */
    private static VendorStub.Answer changeAccount(State s, Map<String, String> form) {
        String certkey = value(form, "certkey");
        if (certkey.isEmpty()) {
            return failure("E001");
        }
        State.Account a = s.signedIn(certkey);
        if (a == null) {
            return failure("E003");
        }
        String[] kinds = new String[5];
        for (int i = 0; i < 5; i++) {
            kinds[i] = value(form, "mn_kind_" + (i + 1));
            if (kinds[i].isEmpty()) {
                return failure(String.format("E%03d", 21 + 2 * i));
            }
            if (!kinds[i].matches("[01]")) {
                return failure(String.format("E%03d", 22 + 2 * i));
            }
        }
        System.arraycopy(kinds, 0, a.mailKinds, 0, 5);
        return kinds(a);
    }

    private static VendorStub.Answer kinds(State.Account a) {
        Xml xml = Xml.of("account").add("result", "0");
        for (int i = 0; i < 5; i++) {
            xml.add("mn_kind_" + (i + 1), a.mailKinds[i]);
        }
        return xml.answer();
    }

    /**
     * email (mail or user id) and serialnumber, a download card: E001 unknown account, E003 bad
     * mail, E002 no serial, E004 malformed, E222 not an issued card, E005 already registered.
     */
    private static VendorStub.Answer registerSerial(State s, Map<String, String> form) {
        String id = value(form, "email");
        State.Account a = s.account(id);
        if (a == null) {
            return failure(id.contains("@") && !id.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "E003" : "E001");
        }
        String serial = State.cardSerial(value(form, "serialnumber"));
        if (serial.isEmpty()) {
            return failure("E002");
        }
        if (!serial.matches(State.CARD_FORMAT)) {
            return failure("E004");
        }
        State.Card card = s.card(serial);
        if (card == null) {
            return failure("E222");
        }
        if (card.registeredBy != null) {
            return failure("E005");
        }
        s.register(serial, card, a);
        return Xml.of("serial").add("result", "0").add("serialnumber", serial).answer();
    }

    private static VendorStub.Answer failure(String code) {
        return Xml.of("response").add("result", "1").add("error_code", code).answer();
    }

    private static String value(Map<String, String> form, String name) {
        String v = form.get(name);
        return v == null ? "" : v;
    }
}
