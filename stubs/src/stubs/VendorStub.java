/*
 * Stand-in for the vendor's servers (www.appvendor.example, www2.appvendor.example,
 * www.vendor.example), which cannot be reached here. It answers http on 127.0.0.1:80 and https on
 * 127.0.0.1:443, on the JDK's com.sun.net.httpserver; stubs/hosts and the test JVM's settings point
 * the three names at it. Written from the app's callers (Connection, LoginConnection,
 * RMSConnection, XMLParser), not from the vendor's servers.
 *
 * Routes: files of stubs/data/www on www.appvendor.example and www.vendor.example (http and
 * https); the account service (AccountService) on https://www.appvendor.example/sc/module/; the
 * purchase and licence service (RmsService) on https://www2.appvendor.example/snrmcapi/ca/android/.
 * Everything else answers 404. Every answer carries a Content-Length.
 *
 * The static methods are the tests' handle. Robolectric may load this class once per sandbox; every
 * copy hands its calls to the copy of the system class loader, so one server and one state serve
 * the whole JVM.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class VendorStub {

    static final String APP_HOST = "www.appvendor.example";
    static final String RMS_HOST = "www2.appvendor.example";
    static final String VENDOR_HOST = "www.vendor.example";

    /** One answer: status, content type and body. */
    record Answer(int status, String type, byte[] body) {
        static Answer text(int status, String text) {
            return new Answer(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Answer xml(String xml) {
            return new Answer(200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A flat XML answer: a root element holding text elements, or nested ones by open/close. */
    static final class Xml {
        private final StringBuilder text = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        private final String root;

        private Xml(String root) {
            this.root = root;
            text.append('<').append(root).append(">\n");
        }

        static Xml of(String root) {
            return new Xml(root);
        }

        Xml add(String tag, Object value) {
            text.append("  <").append(tag).append('>').append(escape(String.valueOf(value)))
                    .append("</").append(tag).append(">\n");
            return this;
        }

        Xml open(String tag) {
            text.append("<").append(tag).append(">\n");
            return this;
        }

        Xml close(String tag) {
            text.append("</").append(tag).append(">\n");
            return this;
        }

        Answer answer() {
            return Answer.xml(text + "</" + root + ">\n");
        }

        private static String escape(String s) {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
    }

    private static final Class<?> HOME = home();

    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService pool;
    private static State state;

    private VendorStub() {
    }

    /** Starts http on 127.0.0.1:80 and https on 127.0.0.1:443, once per JVM. */
    public static synchronized void start() {
        if (HOME != null) {
            forward("start");
            return;
        }
        if (http != null) {
            return;
        }
        state();
        try {
            InetAddress local = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
            pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "vendor-stub");
                t.setDaemon(true);
                return t;
            });
            HttpServer plain = HttpServer.create(new InetSocketAddress(local, 80), 0);
            plain.createContext("/", ex -> handle(ex, false));
            plain.setExecutor(pool);
            HttpsServer secure = HttpsServer.create(new InetSocketAddress(local, 443), 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            secure.createContext("/", ex -> handle(ex, true));
            secure.setExecutor(pool);
            plain.start();
            secure.start();
            http = plain;
            https = secure;
        } catch (IOException | RuntimeException e) {
            if (pool != null) {
                pool.shutdownNow();
                pool = null;
            }
            throw new IllegalStateException("vendor stub cannot listen on 127.0.0.1:80 and :443 ("
                    + e + "); both ports need root and must be free", e);
        }
    }

    /** Stops both servers; start() may start them again. */
    public static synchronized void stop() {
        if (HOME != null) {
            forward("stop");
            return;
        }
        if (http != null) {
            http.stop(0);
            https.stop(0);
            pool.shutdownNow();
            http = null;
            https = null;
            pool = null;
        }
    }

    /**
     * Back to the data files: forgets recorded purchases, issued and registered cards,
     * activations, changed mail flags, sign-ins, putFile and failWith.
     */
    public static synchronized void reset() {
        if (HOME != null) {
            forward("reset");
            return;
        }
        state = new State(dataDir());
    }

    /** A test's own purchase: the account with this mail bought serialNumber of serialHead. */
    public static synchronized void recordPurchase(String mail, String serialHead, String name,
            String serialNumber) {
        if (HOME != null) {
            forward("recordPurchase", mail, serialHead, name, serialNumber);
            return;
        }
        state().recordPurchase(mail, serialHead, name, serialNumber);
    }

    /** A test's own download card: serial_reg.aspx accepts it once. */
    public static synchronized void issueCard(String serialNumber, String serialHead, String name) {
        if (HOME != null) {
            forward("issueCard", serialNumber, serialHead, name);
            return;
        }
        state().issueCard(serialNumber, serialHead, name);
    }

    /** The account's mn_kind_1..5 as chg_account_info.aspx left them. */
    public static synchronized String[] mailKinds(String mail) {
        if (HOME != null) {
            return (String[]) forward("mailKinds", mail);
        }
        return state().mailKinds(mail);
    }

    /** Serves body at path (on both file hosts) instead of the data file; null drops it. */
    public static synchronized void putFile(String path, byte[] body) {
        if (HOME != null) {
            forward("putFile", path, body);
            return;
        }
        state().putFile(path, body);
    }

    /** Makes path answer status on every host; a status of 0 or less drops it. */
    public static synchronized void failWith(String path, int status) {
        if (HOME != null) {
            forward("failWith", path, status);
            return;
        }
        state().failWith(path, status);
    }

    // ---------------------------------------------------------------- requests

    private static synchronized State state() {
        if (state == null) {
            state = new State(dataDir());
        }
        return state;
    }

    static Path dataDir() {
        return new File(System.getProperty("stubs.data", "stubs/data")).getAbsoluteFile().toPath();
    }

    private static void handle(HttpExchange ex, boolean secure) {
        Answer answer;
        try {
            String host = host(ex);
            String path = ex.getRequestURI().getPath();
            Map<String, String> form = form(ex);
            State s = state();
            Integer failure = s.failure(path);
            if (failure != null) {
                answer = Answer.text(failure, "stub: status " + failure + " for " + path + "\n");
            } else if (secure && APP_HOST.equals(host) && path.startsWith("/sc/module/")) {
                answer = AccountService.answer(s, path.substring("/sc/module/".length()), form);
            } else if (secure && RMS_HOST.equals(host) && path.startsWith("/snrmcapi/ca/android/")) {
                answer = RmsService.answer(s, path.substring("/snrmcapi/ca/android/".length()), form);
            } else if ((APP_HOST.equals(host) || VENDOR_HOST.equals(host))
                    && ("GET".equals(ex.getRequestMethod()) || "HEAD".equals(ex.getRequestMethod()))) {
                answer = s.file(path);
            } else {
                answer = null;
            }
            if (answer == null) {
                answer = Answer.text(404, "stub: not found: " + path + "\n");
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            answer = Answer.text(500, "stub: " + e + "\n");
        }
        try {
            ex.getResponseHeaders().set("Content-Type", answer.type());
            boolean head = "HEAD".equals(ex.getRequestMethod());
            byte[] body = answer.body();
            if (head) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            }
            // -1 sends "Content-Length: 0"; 0 would mean chunked.
            ex.sendResponseHeaders(answer.status(), head || body.length == 0 ? -1 : body.length);
            if (!head && body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            return "";
        }
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(']') < colon) {
            host = host.substring(0, colon);
        }
        return host.toLowerCase(Locale.ROOT);
    }

    /** The query's and the urlencoded body's fields, UTF-8; a later field wins. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), form);
        try (InputStream in = ex.getRequestBody()) {
            parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), form);
        }
        return form;
    }

    private static void parse(String text, Map<String, String> form) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** The build's key store, which is also the test JVM's trust store. */
    private static SSLContext sslContext() {
        String file = System.getProperty("javax.net.ssl.trustStore");
        if (file == null) {
            throw new IllegalStateException("javax.net.ssl.trustStore is not set");
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try {
            KeyStore store = KeyStore.getInstance(new File(file), password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException("cannot use key store " + file + ": " + e, e);
        }
    }

    // ---------------------------------------------------------------- one copy per JVM

    /** The system class loader's copy of this class when this copy is another one, else null. */
    private static Class<?> home() {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (VendorStub.class.getClassLoader() == system) {
            return null;
        }
        try {
            Class<?> c = Class.forName(VendorStub.class.getName(), true, system);
            return c == VendorStub.class ? null : c;
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    private static Object forward(String name, Object... args) {
        try {
            for (Method m : HOME.getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    return m.invoke(null, args);
                }
            }
            throw new IllegalStateException("no method " + name);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
