/*
 * State of the vendor stand-in (VendorStub): the accounts of stubs/data/accounts.tsv, sign-ins
 * (certkeys), mail flags, purchases, download cards and activations, all in memory, and the served
 * files of stubs/data/www with a test's own replacements and failures. It replaces the vendor's
 * account and purchase databases and its file servers; reset() builds a new one from the files.
 */
package stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

final class State {

    /** Activations one serial allows, each on another device. */
    static final int ACTIVATION_LIMIT = 3;

    /** A download card's serial once the app has dropped hyphens and upper-cased it. */
    static final String CARD_FORMAT = "[0-9A-Z]{21}";

    static final class Account {
        final String mail;
        final String password;
        final String userId;
        final String lastName;
        final String firstName;
        final String company;
        final String personType;
        final String[] mailKinds = {"0", "0", "0", "0", "0"};
        final List<Purchase> purchases = new ArrayList<>();

        Account(String[] f) {
            mail = f[0];
            password = f[1];
            userId = f[2];
            lastName = f[3];
            firstName = f[4];
            company = f[5];
            personType = f[6];
        }
    }

    record Purchase(String serialHead, String name, String serialNumber, String date) {
    }

    static final class Card {
        final String serialHead;
        final String name;
        Account registeredBy;

        Card(String serialHead, String name) {
            this.serialHead = serialHead;
            this.name = name;
        }
    }

    private final Path data;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> signIns = new HashMap<>();
    private final Map<String, Card> cards = new HashMap<>();
    /** serial number to the devices it was activated on, in order. */
    private final Map<String, Set<String>> activations = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> failures = new HashMap<>();

    State(Path data) {
        this.data = data;
        Path file = data.resolve("accounts.tsv");
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t", -1);
                if (f.length != 7) {
                    throw new IllegalStateException(file + ": 7 tab-separated fields expected: " + line);
                }
                accounts.add(new Account(f));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("vendor stub: cannot read " + file, e);
        }
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd'T'HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return format.format(new Date());
    }

    // ---------------------------------------------------------------- accounts

    /** The account whose mail (any case) or user id is id, or null. */
    synchronized Account account(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (Account a : accounts) {
            if (a.mail.equalsIgnoreCase(id) || a.userId.equals(id)) {
                return a;
            }
        }
        return null;
    }

    synchronized Account byMail(String mail) {
        for (Account a : accounts) {
            if (a.mail.equalsIgnoreCase(mail)) {
                return a;
            }
        }
        return null;
    }

    private Account known(String mail) {
        Account a = byMail(mail);
        if (a == null) {
            throw new IllegalArgumentException("no account with mail " + mail + " in accounts.tsv");
        }
        return a;
    }

    synchronized String signIn(Account a) {
        String certkey = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        signIns.put(certkey, a);
        return certkey;
    }

    synchronized Account signedIn(String certkey) {
        return signIns.get(certkey);
    }

    synchronized String[] mailKinds(String mail) {
        return known(mail).mailKinds.clone();
    }

    // ---------------------------------------------------------------- purchases and cards

    synchronized void recordPurchase(String mail, String serialHead, String name, String serialNumber) {
        if (serialHead == null || serialNumber == null || serialNumber.isEmpty()) {
            throw new IllegalArgumentException("serialHead and serialNumber are needed");
        }
        known(mail).purchases.add(new Purchase(serialHead, name == null ? "" : name, serialNumber, now()));
    }

    synchronized List<Purchase> purchases(Account a) {
        return new ArrayList<>(a.purchases);
    }

    synchronized Purchase purchase(Account a, String serialNumber) {
        for (Purchase p : a.purchases) {
            if (p.serialNumber().equals(serialNumber)) {
                return p;
            }
        }
        return null;
    }

    static String cardSerial(String text) {
        return text == null ? "" : text.replace("-", "").trim().toUpperCase(Locale.ROOT);
    }

    synchronized void issueCard(String serialNumber, String serialHead, String name) {
        String serial = cardSerial(serialNumber);
        if (!serial.matches(CARD_FORMAT)) {
            throw new IllegalArgumentException("a card serial is 21 letters or digits: " + serialNumber);
        }
        if (serialHead == null || serialHead.isEmpty()) {
            throw new IllegalArgumentException("serialHead is needed");
        }
        cards.put(serial, new Card(serialHead, name == null ? "" : name));
    }

    synchronized Card card(String serial) {
        return cards.get(serial);
    }

    /** Registers the card to the account, which then owns its product. */
    synchronized void register(String serial, Card card, Account a) {
        card.registeredBy = a;
        a.purchases.add(new Purchase(card.serialHead, card.name, serial, now()));
    }

    /** Devices the serial is activated on (live set). */
    synchronized Set<String> devices(String serialNumber) {
        return activations.computeIfAbsent(serialNumber, k -> new LinkedHashSet<>());
    }

    synchronized int activated(String serialNumber) {
        Set<String> d = activations.get(serialNumber);
        return d == null ? 0 : d.size();
    }

    // ---------------------------------------------------------------- files

    synchronized void putFile(String path, byte[] body) {
        if (body == null) {
            files.remove(path);
        } else {
            files.put(path, body.clone());
        }
    }

    synchronized void failWith(String path, int status) {
        if (status <= 0) {
            failures.remove(path);
        } else {
            failures.put(path, status);
        }
    }

    synchronized Integer failure(String path) {
        return failures.get(path);
    }

    /** The file at path: a test's replacement, else stubs/data/www; null when there is none. */
    VendorStub.Answer file(String path) throws IOException {
        byte[] body;
        synchronized (this) {
            body = files.get(path);
        }
        if (body == null) {
            Path root = data.resolve("www").normalize();
            Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                return null;
            }
            body = Files.readAllBytes(file);
        }
        return new VendorStub.Answer(200, type(path), body);
    }

    private static String type(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".xml")) {
            return "text/xml; charset=UTF-8";
        } else if (p.endsWith(".json")) {
            return "application/json; charset=UTF-8";
        } else if (p.endsWith(".png")) {
            return "image/png";
        } else if (p.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        } else if (p.endsWith(".html")) {
            return "text/html; charset=UTF-8";
        }
        return "application/octet-stream";
    }
}
