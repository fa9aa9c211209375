/*
 * Tests the forum webapp end to end over real HTTP. start() copies src/main/webapp into a temp
 * folder, points user.home there and boots embedded Jetty on a free localhost port; each test then
 * drives the /forum and /admin servlets with java.net.http clients. All tests share the static
 * root, server and base fields, and many write their own .cfg or message files under root/WEB-INF
 * before requesting, so start() must run first and files stay behind for later tests. Helpers
 * build form bodies, send an Accept header that picks HTML or WML, and pull links out of returned
 * pages with regexes.
 */
package com.lanbetra.forum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The ver. 2.8 webapp, run from a temp copy of src/main/webapp in embedded Jetty with its own
 * web.xml, jetty-env.xml and shipped configs; requests go out as a browser sends them.
 */
class ForumWebappTest {

    /**
     * Accept header values that select the page format; the WML tests check that the reply's
     * Content-Type follows it.
     */
    static final String HTML = "text/html,application/xhtml+xml,*/*;q=0.8";
    static final String WML = "text/vnd.wap.wml,*/*;q=0.8";

    /**
     * The temp copy of the webapp that tests write configs and messages into, shared by every test
     * for the whole run.
     */
    static Path root;
    static Server server;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        // A fresh folder per run keeps stored messages and the H2 file from earlier runs out of
        // this one.
        Path tmp = Files.createTempDirectory("forum28");
        // the H2 file database (~/forum28 in the shipped configs) goes to the temp folder
        System.setProperty("user.home", tmp.toString());
        root = tmp.resolve("webapp");
        Path src = Paths.get("src/main/webapp");
        // Files.walk yields src before its contents, so each directory is copied first, as an
        // empty directory, and the files inside it then have a place to land; root itself comes
        // from copying src.
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, root.resolve(src.relativize(p).toString()));
        }
        // Port 0 lets the OS choose a free port; getURI below reports the one actually bound.
        server = new Server(new InetSocketAddress("localhost", 0));
        WebAppContext ctx = new WebAppContext(root.toString(), "/");
        // EnvConfiguration and PlusConfiguration are the Jetty steps that read jetty-env.xml and
        // bind its JNDI entries, which the jndi persistence mode looks up.
        ctx.setConfigurations(new Configuration[] {new WebInfConfiguration(), new WebXmlConfiguration(),
            new MetaInfConfiguration(), new FragmentConfiguration(), new EnvConfiguration(),
            new PlusConfiguration(), new JettyWebXmlConfiguration()});
        server.setHandler(ctx);
        server.start();
        base = server.getURI().toString().replaceAll("/$", "");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    // ---- each persistence mode, as a user goes through it

    @ParameterizedTest
    @ValueSource(strings = {"forum", "db", "jndi"})
    void eachModePostsListsRepliesShowsAndDeletes(String mode) throws Exception {
        String cfg = "WEB-INF/" + mode + ".cfg";
        // nanoTime makes the text unique, so the searches below find this post and not one left in
        // the same store by another run or test.
        String text = "Hello from " + mode + " " + System.nanoTime();
        HttpClient user = client();

        String page = post(user, "/forum?config=" + cfg, form("Message", text, "Author", "Ann",
            "Mail", "ann@example.org", "Url", "example.org", "act", "put"));
        assertTrue(page.contains(text), page);
        assertTrue(page.contains("<a href=\"mailto:ann@example.org\">Ann</a>"), page);
        assertTrue(page.contains("<a href=\"http://example.org\" target=_blank>"), page);
        assertTrue(page.contains("ver. 2.8"), page);

        page = get(user, "/forum?config=" + cfg, HTML).body();
        // The last rpl= link before the text is the Reply link in this message's own header, not
        // one belonging to an older message.
        String rpl = before(page, text, "rpl=([^\"&]+)\"");
        String reply = get(user, "/forum?config=" + cfg + "&rpl=" + rpl, HTML).body();
        // The reply form quotes the original message in its textarea with a leading ">".
        assertTrue(reply.matches("(?s).*<textarea[^>]*>\\s*>" + Pattern.quote(text) + "\\s*</textarea>.*"), reply);

        HttpClient admin = loggedInAdmin(cfg);
        // Posting the login again returns the admin list; the first delete link after the text
        // gives this message's file name, which /forum also accepts for act=show.
        String list = post(admin, "/admin?config=" + cfg, form("act", "login", "admin", "welcome"));
        String fn = after(list, text, "act=dlt&fn=([^\"]+)\"");
        String shown = get(user, "/forum?config=" + cfg + "&act=show&fn=" + fn, HTML).body();
        assertTrue(shown.contains(text), shown);

        // The delete answers with the refreshed admin list, so the text must be gone from it and
        // from the public list.
        list = get(admin, "/admin?config=" + cfg + "&act=dlt&fn=" + fn, HTML).body();
        assertFalse(list.contains(text), list);
        assertFalse(get(user, "/forum?config=" + cfg, HTML).body().contains(text));
    }

    // ---- reading, with the page's settings

    @Test
    void settingsShapeThePage() throws Exception {
        Files.createDirectories(root.resolve("WEB-INF/look"));
        write("WEB-INF/head.txt", "<p>The header</p>");
        write("WEB-INF/foot.txt", "<p>The footer</p>");
        write("WEB-INF/labels.txt", "Reply=Antworten\nSubmit=Senden");
        // Each setting here is checked below: refresh=60 yields a meta refresh back to act=get,
        // the labels file swaps Reply and Submit, and the date pattern yields the yyyy/MM/dd stamp
        // matched at the end.
        write("WEB-INF/look.cfg", "dir=WEB-INF/look\ntitle=Look\nheader=WEB-INF/head.txt\n"
            + "footer=WEB-INF/foot.txt\nrefresh=60\nbgcolor=#111111\noddbgcolor1=#222222\n"
            + "fgcolor=#333333\nsize=4\nface=Verdana\ndate=yyyy/MM/dd\nlabels=WEB-INF/labels.txt");
        HttpClient user = client();
        // The config path is given as the bare query string with no config= key; the refresh URL
        // then names it as config=WEB-INF/look.cfg.
        String page = post(user, "/forum?WEB-INF/look.cfg", form("Message", "styled", "Author", "",
            "Mail", "", "Url", "", "act", "put"));
        for (String s : new String[] {"<title>Look</title>", "<h2>Look</h2>", "The header", "The footer",
            "CONTENT=\"60;URL=" + base + "/forum?config=WEB-INF/look.cfg&act=get\"",
            "<body bgcolor=\"#111111\">", "<tr bgcolor=\"#222222\">", "<font color=\"#333333\" size=\"4\" face=\"Verdana\">",
            "Antworten", "value=\"Senden\"", "styled"})
            assertTrue(page.contains(s), s + " in " + page);
        assertTrue(Pattern.compile("<i>\\d{4}/\\d{2}/\\d{2}</i>").matcher(page).find(), page);
    }

    @Test
    void sortOrderAndPageLinks() throws Exception {
        Files.createDirectories(root.resolve("WEB-INF/pages"));
        // Five messages named 1000000000001.htm to 1000000000005.htm, each a header line with date
        // and author followed by the body line msgN.
        for (int i = 1; i <= 5; i++)
            write("WEB-INF/pages/100000000000" + i + ".htm", "<i>d" + i + "</i>&nbsp;&nbsp;<b>a</b>\nmsg" + i);
        // Two messages per page; sort=1 lists by name newest first, sort=0 oldest first.
        write("WEB-INF/new.cfg", "dir=WEB-INF/pages\npage=2\nsort=1");
        write("WEB-INF/old.cfg", "dir=WEB-INF/pages\npage=2\nsort=0");
        HttpClient user = client();

        String page = get(user, "/forum?config=WEB-INF/new.cfg", HTML).body();
        assertTrue(page.indexOf("msg5") < page.indexOf("msg4") && !page.contains("msg3"), page);
        // The current page number is plain text and the others are links; with five messages at
        // two per page, newest first gives msg5 and msg4 first, and pg=3 shows only msg1.
        assertTrue(page.contains("Pages: \n&nbsp;1&nbsp;\n&nbsp;<a href=\"" + base
            + "/forum?config=WEB-INF/new.cfg&pg=2\">2</a>"), page);
        page = get(user, "/forum?config=WEB-INF/new.cfg&pg=3", HTML).body();
        assertTrue(page.contains("msg1") && !page.contains("msg2"), page);

        page = get(user, "/forum?config=WEB-INF/old.cfg", HTML).body();
        // Oldest first reverses it: msg1 and msg2 first, and pg=3 shows only msg5.
        assertTrue(page.indexOf("msg1") < page.indexOf("msg2") && !page.contains("msg3"), page);
        page = get(user, "/forum?config=WEB-INF/old.cfg&pg=3", HTML).body();
        assertTrue(page.contains("msg5") && !page.contains("msg4"), page);
    }

    // ---- posting rules

    @Test
    void postEscapesHtmlAndStoresNoEmptyMessage() throws Exception {
        Files.createDirectories(root.resolve("WEB-INF/esc"));
        write("WEB-INF/esc.cfg", "dir=WEB-INF/esc");
        HttpClient user = client();
        // The page wraps the author in its own <b>, so the author's markup must come out escaped
        // inside it, like the message's tags, ampersand and quotes.
        String page = post(user, "/forum?config=WEB-INF/esc.cfg", form("Message", "<script>x</script> & \"q\"",
            "Author", "<b>Bob</b>", "Mail", "", "Url", "", "act", "put"));
        assertTrue(page.contains("&lt;script&gt;x&lt;/script&gt; &amp; &quot;q&quot;"), page);
        assertTrue(page.contains("<b>&lt;b&gt;Bob&lt;/b&gt;</b>"), page);
        assertFalse(page.contains("<script>x"), page);
        // Line breaks in a message become <br> followed by the newline, empty lines included.
        page = post(user, "/forum?config=WEB-INF/db.cfg", form("Message", "one\n\ntwo\nthree", "Author", "Lf",
            "Mail", "", "Url", "", "act", "put"));
        assertTrue(page.contains("one<br>\n<br>\ntwo<br>\nthree"), page);

        // A whitespace-only message is not stored, so the esc folder still holds only the first
        // post's file.
        post(user, "/forum?config=WEB-INF/esc.cfg", form("Message", "   ", "Author", "Bob", "Mail", "",
            "Url", "", "act", "put"));
        try (Stream<Path> files = Files.list(root.resolve("WEB-INF/esc"))) {
            assertEquals(1, files.count());
        }
    }

    // ---- WAP/WML

    @ParameterizedTest
    @ValueSource(strings = {"forum", "db"})
    void wmlListPostCardPostingAndShow(String mode) throws Exception {
        String cfg = "WEB-INF/" + mode + ".cfg";
        String text = "wap " + mode + " " + System.nanoTime();
        HttpClient phone = client();
        HttpResponse<String> r = get(phone, "/forum?config=" + cfg, WML);
        assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("text/vnd.wap.wml"));
        assertTrue(r.body().contains("<card id=\"getforum\""), r.body());
        assertTrue(r.body().contains("label=\"Refresh\""), r.body());
        assertTrue(r.body().contains("act=put&amp;fct="), r.body());

        String card = get(phone, "/forum?config=" + cfg + "&act=put", WML).body();
        assertTrue(card.contains("<card id=\"postdata\"") && card.contains("<postfield name=\"Message\""), card);
        // The go href comes from WML, an XML format, so &amp; is turned back into & before it is
        // used as a URI.
        String go = matchOne(card, "<go href=\"([^\"]+)\" method=\"post\">").replace("&amp;", "&");

        String list = send(phone, HttpRequest.newBuilder(URI.create(go)).header("Accept", WML)
            .POST(HttpRequest.BodyPublishers.ofString(form("Message", text, "Mail", "", "Author", "Wap",
                "Url", ""))).header("Content-Type", "application/x-www-form-urlencoded")).body();
        // A message link's text ends with the author, so " Wap" picks out the message just posted.
        String show = matchOne(list, "<a href=\"([^\"]+)\">[^<]* Wap</a>").replace("&amp;", "&");
        String shown = send(phone, HttpRequest.newBuilder(URI.create(show)).header("Accept", WML)).body();
        assertTrue(shown.contains("<card id=\"msg\"") && shown.contains(text), shown);
    }

    @Test
    void wmlNextPageWhenTheListIsLong() throws Exception {
        Files.createDirectories(root.resolve("WEB-INF/long"));
        // Twenty messages, Author 10 to Author 29, enough for the WML list to need a Next page
        // link.
        for (int i = 10; i < 30; i++)
            write("WEB-INF/long/10000000000" + i + ".htm", "<i>Jan 01 00:00:" + i + "</i>&nbsp;&nbsp;<b>Author " + i + "</b>\nm");
        write("WEB-INF/long.cfg", "dir=WEB-INF/long");
        write("WEB-INF/longold.cfg", "dir=WEB-INF/long\nsort=0");
        String wml = get(client(), "/forum?config=WEB-INF/long.cfg", WML).body();
        assertTrue(wml.contains("label=\"Next page\"") && wml.contains("Author 29"), wml);
        // The trailing "<" stops "Author 1" or "Author 10" from matching inside a longer number
        // such as "Author 19".
        assertFalse(wml.contains("Author 10<"), wml);
        int pg = Integer.parseInt(matchOne(wml, "pg=(\\d+)"));
        wml = get(client(), "/forum?config=WEB-INF/long.cfg&pg=" + pg, WML).body();
        // pg is the 1-based position of the first message on the page: newest first, Author k
        // stands at position 30-k, so were pg 11 the page starts at Author 19 and leaves out
        // Author 20.
        assertTrue(wml.contains("Author " + (30 - pg) + "<") && !wml.contains("Author " + (31 - pg) + "<"), wml);
        wml = get(client(), "/forum?config=WEB-INF/longold.cfg", WML).body();
        pg = Integer.parseInt(matchOne(wml, "pg=(\\d+)"));
        wml = get(client(), "/forum?config=WEB-INF/longold.cfg&pg=" + pg, WML).body();
        // Oldest first, Author k stands at position k-9, so the page at pg starts at Author 9+pg
        // and leaves out Author 8+pg.
        assertTrue(wml.contains("Author " + (9 + pg) + "<") && !wml.contains("Author " + (8 + pg) + "<"), wml);
        wml = get(client(), "/forum?config=WEB-INF/missing.cfg", WML).body();
        assertTrue(wml.contains("Invalid configuration file"), wml);
    }

    // ---- access

    @Test
    void authorizedLetsInOnlyTheAdminSession() throws Exception {
        // The three configs differ only in their login setting: none, a path inside the webapp, or
        // an absolute URL.
        write("WEB-INF/closed.cfg", "dir=WEB-INF/messages\nauthorized=admin\nadmin=welcome");
        write("WEB-INF/fwd.cfg", "dir=WEB-INF/messages\nauthorized=admin\nlogin=/admin?config=WEB-INF/fwd.cfg");
        write("WEB-INF/redir.cfg", "dir=WEB-INF/messages\nauthorized=admin\nlogin=http://localhost/login");
        HttpClient user = client();
        assertTrue(get(user, "/forum?config=WEB-INF/closed.cfg", HTML).body().contains("You are not authorized"));
        // A login path inside the webapp is served in place, so the login form comes back in this
        // same response.
        String login = get(user, "/forum?config=WEB-INF/fwd.cfg", HTML).body();
        assertTrue(login.contains("<input type=password name=\"admin\">"), login);
        // An absolute login URL instead answers with a 302 to that URL.
        HttpResponse<String> r = get(user, "/forum?config=WEB-INF/redir.cfg", HTML);
        assertEquals(302, r.statusCode());
        assertTrue(r.headers().firstValue("Location").orElse("").startsWith("http://localhost/login"));

        // The session's admin login lets the same client read the closed forum.
        HttpClient admin = loggedInAdmin("WEB-INF/closed.cfg");
        String page = get(admin, "/forum?config=WEB-INF/closed.cfg", HTML).body();
        assertTrue(page.contains("Welcome to the forum."), page);
    }

    @Test
    void postRolesHideTheFormFromOthers() throws Exception {
        // Post roles that an anonymous client lacks hide the add form, while messages are still
        // listed.
        write("WEB-INF/readonly.cfg", "dir=WEB-INF/messages\npost=editor,writer");
        String page = get(client(), "/forum?config=WEB-INF/readonly.cfg", HTML).body();
        assertTrue(page.contains("Welcome to the forum."), page);
        assertFalse(page.contains("<form name='addforum'"), page);
    }

    // ---- errors

    @Test
    void errorMessages() throws Exception {
        // Each config lacks one piece: a store setting, a loadable driver class, a bound JNDI
        // name, or an existing database, since IFEXISTS=TRUE keeps H2 from creating ~/absent,
        // which resolves under the temp user.home.
        write("WEB-INF/none.cfg", "title=No store");
        write("WEB-INF/nodriver.cfg", "driver=org.example.NoDriver\nurl=jdbc:none\ntable=messages");
        write("WEB-INF/nods.cfg", "jndiname=java:comp/env/jdbc/none\ntable=messages");
        write("WEB-INF/nodb.cfg", "driver=org.h2.Driver\nurl=jdbc:h2:~/absent;IFEXISTS=TRUE\ntable=messages");
        HttpClient user = client();
        Map<String, String> expected = new LinkedHashMap<>();
        // The insertion-ordered map runs the checks in this order, and a failure reports the URL;
        // the missing-file and no-config cases expect different wordings.
        expected.put("/forum", "Can not read config file");
        expected.put("/forum?config=WEB-INF/missing.cfg", "Could not read config file");
        expected.put("/forum?config=WEB-INF/none.cfg", "Check out persistence settings");
        expected.put("/forum?config=WEB-INF/nodriver.cfg", "Could not load JDBC driver");
        expected.put("/forum?config=WEB-INF/nods.cfg", "Could not find datasource");
        expected.put("/forum?config=WEB-INF/nodb.cfg", "Can not connect to database");
        expected.put("/admin", "Can not read config file");
        expected.put("/admin?config=WEB-INF/nodb.cfg", "Can not connect to database");
        for (Map.Entry<String, String> e : expected.entrySet())
            assertTrue(get(user, e.getKey(), HTML).body().contains(e.getValue()), e.getKey());

        // A 17000-character message gets the Too big page instead of being stored.
        String big = post(user, "/forum?config=WEB-INF/forum.cfg", form("Message", "x".repeat(17000),
            "Author", "", "Mail", "", "Url", "", "act", "put"));
        assertTrue(big.contains("<title>Too big</title>"), big);
    }

    @Test
    void configOutsideTheWebappRootIsRefused() throws Exception {
        // The file sits beside root and holds a valid dir and admin password, so a page showing
        // Welcome would mean it had been read.
        Path outside = root.resolveSibling("outside.cfg");
        Files.write(outside, ("dir=" + root.resolve("WEB-INF/messages") + "\nadmin=welcome").getBytes(StandardCharsets.ISO_8859_1));
        HttpClient user = client();
        // Both a relative escape and an absolute path are refused, in HTML, in WML and at the
        // admin login.
        for (String cfg : new String[] {"../outside.cfg", outside.toString()}) {
            String page = get(user, "/forum?config=" + cfg, HTML).body();
            assertTrue(page.contains("Can not read config file") && !page.contains("Welcome"), page);
            String wml = get(user, "/forum?config=" + cfg, WML).body();
            assertTrue(wml.contains("Invalid configuration file") && !wml.contains("Welcome"), wml);
            String admin = post(user, "/admin?config=" + cfg, form("act", "login", "admin", "welcome"));
            assertTrue(admin.contains("Can not read config file") && !admin.contains("Welcome"), admin);
        }
    }

    // ---- config edits

    @Test
    void configEditsTakeEffectOnTheNextRequest() throws Exception {
        Path cfg = write("WEB-INF/edit.cfg", "dir=WEB-INF/messages\ntitle=Before");
        HttpClient user = client();
        assertTrue(get(user, "/forum?config=WEB-INF/edit.cfg", HTML).body().contains("<h2>Before</h2>"));
        assertTrue(get(user, "/admin?config=WEB-INF/edit.cfg", HTML).body().contains("<h2>Before</h2>"));
        write("WEB-INF/edit.cfg", "dir=WEB-INF/messages\ntitle=After");
        // Moving the modification time 5 s ahead makes the rewrite count as newer even when file
        // timestamps are coarse and both writes fall in the same tick.
        Files.setLastModifiedTime(cfg, FileTime.fromMillis(System.currentTimeMillis() + 5000));
        assertTrue(get(user, "/forum?config=WEB-INF/edit.cfg", HTML).body().contains("<h2>After</h2>"));
        assertTrue(get(user, "/admin?config=WEB-INF/edit.cfg", HTML).body().contains("<h2>After</h2>"));
    }

    // ---- administration

    @Test
    void adminLoginNeedsTheRightPassword() throws Exception {
        write("WEB-INF/pw.cfg", "dir=WEB-INF/messages\nadmin=secret");
        HttpClient admin = client();
        String cfg = "/admin?config=WEB-INF/pw.cfg";
        // The login form stays up on a plain GET, a login without a password and one with the
        // wrong password.
        assertTrue(get(admin, cfg, HTML).body().contains("<input type=password name=\"admin\">"));
        assertTrue(post(admin, cfg, form("act", "login")).contains("<input type=password name=\"admin\">"));
        assertTrue(post(admin, cfg, form("act", "login", "admin", "welcome")).contains("type=password"));
        // A new client with the right password gets the list, whose Delete links name a message
        // file shipped in WEB-INF/messages.
        String list = post(client(), cfg, form("act", "login", "admin", "secret"));
        assertTrue(list.contains("<b>Date</b>") && list.contains(" Welcome to the forum."), list);
        assertTrue(list.contains("act=dlt&fn=1785542400000111111.htm\">Delete</a>"), list);
        // a delete without a logged-in session shows the login screen and deletes nothing
        String denied = get(client(), cfg + "&act=dlt&fn=1785542400000111111.htm", HTML).body();
        assertTrue(denied.contains("type=password"), denied);
        assertTrue(Files.exists(root.resolve("WEB-INF/messages/1785542400000111111.htm")));
        // with no admin entry in the config no password lets in, whichever servlet reads it first
        write("WEB-INF/nopw1.cfg", "dir=WEB-INF/messages");
        // Two identical configs, so /admin reads one first and /forum the other, covering both
        // orders.
        write("WEB-INF/nopw2.cfg", "dir=WEB-INF/messages");
        get(client(), "/admin?config=WEB-INF/nopw1.cfg", HTML);
        get(client(), "/forum?config=WEB-INF/nopw2.cfg", HTML);
        for (String nopw : new String[] {"/admin?config=WEB-INF/nopw1.cfg", "/admin?config=WEB-INF/nopw2.cfg"})
            assertTrue(post(client(), nopw, form("act", "login", "admin", "welcome")).contains("type=password"), nopw);
    }

    @Test
    void deleteOutsideTheForumFolderDeletesNothing() throws Exception {
        // The shipped forum.cfg accepts the password "welcome", as loggedInAdmin checks through
        // the Action column.
        HttpClient admin = loggedInAdmin("WEB-INF/forum.cfg");
        get(admin, "/admin?config=WEB-INF/forum.cfg&act=dlt&fn=../forum.cfg", HTML);
        assertTrue(Files.exists(root.resolve("WEB-INF/forum.cfg")));
    }

    // ---- helpers

    static HttpClient client() {
        // Each client gets its own CookieManager, so each holds its own session; tests take a new
        // client when they need one that is not logged in.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    /**
     * Only the logged-in admin list has the Action column, so checking for it fails fast when the
     * login is refused.
     */
    static HttpClient loggedInAdmin(String cfg) throws Exception {
        HttpClient admin = client();
        String list = post(admin, "/admin?config=" + cfg, form("act", "login", "admin", "welcome"));
        assertTrue(list.contains("<b>Action</b>"), list);
        return admin;
    }

    /**
     * Returns the whole response so callers can check status codes and headers as well as the
     * body.
     */
    static HttpResponse<String> get(HttpClient c, String path, String accept) throws Exception {
        return send(c, HttpRequest.newBuilder(URI.create(base + path)).header("Accept", accept));
    }

    static String post(HttpClient c, String path, String body) throws Exception {
        return send(c, HttpRequest.newBuilder(URI.create(base + path)).header("Accept", HTML)
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(body))).body();
    }

    static HttpResponse<String> send(HttpClient c, HttpRequest.Builder b) throws Exception {
        // ISO-8859-1 maps each byte to one char, so any page body decodes without errors.
        return c.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
    }

    /**
     * Takes alternating keys and values; an odd count throws on the last key, and a repeated key
     * keeps its first position with the last value. Values are URL-encoded as ISO-8859-1, keys are
     * not.
     */
    static String form(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put(kv[i], kv[i + 1]);
        return m.entrySet().stream().map(e -> e.getKey() + "="
            + URLEncoder.encode(e.getValue(), StandardCharsets.ISO_8859_1)).collect(Collectors.joining("&"));
    }

    static Path write(String name, String text) throws Exception {
        // Creates or overwrites the file and returns its path, which the config-edit test uses to
        // change its timestamp.
        return Files.write(root.resolve(name), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The first match of regex after the text, e.g. the link in the same message. */
    static String after(String page, String text, String regex) {
        int at = page.indexOf(text);
        assertTrue(at >= 0, text + " in " + page);
        Matcher m = Pattern.compile(regex).matcher(page);
        // find(at) starts searching at the text itself, so the match can be inside this message or
        // in any that follow.
        assertTrue(m.find(at), regex + " after " + text);
        return m.group(1);
    }

    /** The last match of regex before the text, e.g. the Reply link in the message's header. */
    static String before(String page, String text, String regex) {
        int at = page.indexOf(text);
        assertTrue(at >= 0, text + " in " + page);
        // Only the part before the text is searched, and the loop keeps the last match, the one
        // nearest the text.
        Matcher m = Pattern.compile(regex).matcher(page.substring(0, at));
        String found = null;
        while (m.find())
            found = m.group(1);
        assertTrue(found != null, regex + " before " + text);
        return found;
    }

    /**
     * Returns group 1 of the first match and fails the test when there is none.
     */
    static String matchOne(String page, String regex) {
        Matcher m = Pattern.compile(regex).matcher(page);
        assertTrue(m.find(), regex + " in " + page);
        return m.group(1);
    }
}
