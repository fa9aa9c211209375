/*
 * Runs a small guestbook forum over HTTP, writing HTML pages for browsers and WML decks for
 * clients whose Accept header mentions wap.wml. Each request names a config file, either by the
 * servlet init parameter "config" or through the query string. readConfig parses that file into a
 * Hashtable of settings with defaults filled in, and the table is cached in a context-wide map
 * keyed by config name, to be re-read when the file's modification time changes. Messages live
 * either as one file per message under the "dir" setting or as rows of a JDBC table. The "act"
 * value picks storing, listing or showing a single message.
 */
package com.lanbetra.forum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;
import javax.sql.DataSource;

/**
 * Unqualified constants such as MAX_WML, HOW_LONG, DEFREFRESH and DEFAULT_PAGE come from the
 * implemented forumConst interface.
 */
public class ForumServlet extends HttpServlet implements forumConst {
    /**
     * Static, so getId calls are serialized across every instance of this servlet in the JVM, not
     * only within one instance.
     */
    public static Object SessionIdLock = new Object();
    /**
     * Both statics are overwritten in init from system properties. NEWLINE is the separator that
     * replaceNewline, showMsg and putData split or join message text on.
     */
    private static String NEWLINE = "\n";
    private static String separator = "/";
    /**
     * Maps config name to its settings Hashtable. It is stored as a context attribute so all
     * instances in the web application share one cache. Reads and writes of the map are done while
     * holding forLock.
     */
    private Hashtable cfgs;
    private ServletContext context;
    /**
     * Monitor guarding cfgs, taken from the same context attribute by every instance so they all
     * lock the same object.
     */
    private Object forLock;
    
    /**
     * The first instance to initialize creates the lock and the cache and publishes them in the
     * servlet context; later instances pick up the published objects instead of creating their
     * own.
     */
    public void init(ServletConfig config) throws ServletException {
	super.init(config);
	context = config.getServletContext();
	NEWLINE = System.getProperty("line.separator");
	separator = System.getProperty("file.separator");
	// The lock is fetched or created before the cache, so an instance that creates the map already
	// holds the shared lock that guards it.
	if ((forLock = context.getAttribute("frmlcks2005")) == null) {
	    forLock = new Object();
	    context.setAttribute("frmlcks2005", forLock);
	}
	if ((cfgs = (Hashtable) context.getAttribute("frmcfgs2005")) == null) {
	    cfgs = new Hashtable();
	    context.setAttribute("frmcfgs2005", cfgs);
	}
    }
    
    /**
     * Requests whose declared Content-Length exceeds 16384 bytes get an error page. Any other
     * POST, including an unknown length of -1, goes through the same dispatch as GET, so the
     * posting form's hidden act=put field is read by doGet.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
		    throws ServletException, IOException {
	if (request.getContentLength() > 16384) {
	    response.setContentType("text/html");
	    ServletOutputStream out = response.getOutputStream();
	    out.println("<html><head><title>Too big</title></head>");
	    out.println("<body><h1>Error - content length &gt;16k not ");
	    out.println("</h1></body></html>");
	} else {
	    doGet(request, response);
	}
    }
    
    public void doGet(HttpServletRequest request, HttpServletResponse response)
		    throws ServletException, IOException {
	String sAction = "";
	String sCfgName = "";
	String sPageId = "";
	String sFileName = "";
	Hashtable hPersInfo = null;
	PrintWriter out;
	int iRet = 0;
	// The request URL without its query becomes the base for every link and form action the
	// servlet writes back.
	String sFunctionId = HttpUtils.getRequestURL(request).toString();
	
	int iQueryIndex;
	// The check is against index greater than zero, so a "?" found anywhere after the first
	// character cuts the string there.
	if ((iQueryIndex = sFunctionId.indexOf("?")) > 0)
	    sFunctionId = sFunctionId.substring(0, iQueryIndex);
	String sQuery = request.getQueryString();
	// WML clients are routed away before any config handling; wmlForum resolves the config and
	// reports errors on its own.
	if (request.getHeader("Accept") != null && request.getHeader("Accept").indexOf("wap.wml") >= 0) {
	    wmlForum(sFunctionId, sQuery, request, response);
	    return;
	}
	// Config name resolution order: the init parameter, then the value after "config=" in the
	// query, then the whole query string. For example, "config=a.cfg&pg=2" yields "a.cfg", while a
	// bare query "a.cfg" is used as the name itself.
	if (sQuery != null || getInitParameter("config") != null) {
	    if ((sCfgName = getInitParameter("config")) == null)
		if ((sCfgName = getFromQuery(sQuery, "config=")).length() == 0)
		    sCfgName = sQuery;
	    // Only names that come from the request are confined to the web application root; a name
	    // from the init parameter is trusted as configured and skips this check.
	    if (getInitParameter("config") == null && !isInsideRoot(sCfgName)) {
		response.setContentType("text/html");
		out = response.getWriter();
		out.println(errorMessage("<br>Can not read config file"));
		out.flush();
		out.close();
		return;
	    }
	    // "pg" is taken from the query only. "act" is read as a request parameter first, which
	    // covers the POSTed hidden field, and then from the query. The defaults are page "1" and
	    // action "get".
	    sPageId = getFromQuery(sQuery, "pg=");
	    sAction = request.getParameter("act");
	    if (sPageId.length() == 0)
		sPageId = "1";
	    if (sAction == null)
		sAction = getFromQuery(sQuery, "act=");
	    if (sAction.length() == 0)
		sAction = "get";
	    // On a cache miss the config is read, its persistence settings are validated, the database
	    // is probed, and only then is the table registered. An early return on any failure leaves
	    // nothing cached, so the next request tries the whole load again.
	    hPersInfo = getForumHash(sCfgName);
	    if (hPersInfo == null) {
		hPersInfo = new Hashtable();
		if (!readConfig(sCfgName, hPersInfo)) {
		    response.setContentType("text/html");
		    out = response.getWriter();
		    out.println(errorMessage("<br>Could not read config file"));
		    out.flush();
		    out.close();
		    return;
		}
		if (!checkPersistence(hPersInfo)) {
		    response.setContentType("text/html");
		    out = response.getWriter();
		    out.println(errorMessage("<br>Check out persistence settings"));
		    out.flush();
		    out.close();
		    return;
		}
		// loadJDBC returns 0 on success, 1 when the driver class fails, 2 when the JNDI lookup
		// fails, and 3 when no connection can be opened.
		iRet = loadJDBC(hPersInfo);
		if (iRet != 0) {
		    response.setContentType("text/html");
		    out = response.getWriter();
		    if (iRet == 1)
			out.println(errorMessage("<br>Could not load JDBC driver"));
		    else if (iRet == 2)
			out.println(errorMessage("<br>Could not find datasource"));
		    else
			out.println(errorMessage("<br>Can not connect to database"));
		    out.flush();
		    out.close();
		    return;
		}
		registerForum(sCfgName, hPersInfo);
	    }
	    String sApplRole;
	    // When "authorized" is set, it names a session attribute that must be present. Otherwise
	    // the client goes to the "login" page: a redirect when the value starts with HTTP in any
	    // case, an in-context forward when it does not, and a plain refusal page when no login
	    // page is set.
	    if ((sApplRole = (String) hPersInfo.get("authorized")) != null)
		if (request.getSession(true).getAttribute(sApplRole) == null) {
		    String sLoginPage = (String) hPersInfo.get("login");
		    if (sLoginPage == null) {
			response.setContentType("text/html");
			out = response.getWriter();
			out.println("<html>");
			out.println("<p><font face=\"Arial\" size=+2>"
					+ "You are not authorized</font>");
			out.println("<p><p>&copy;&nbsp;"
					+ "<a href=mailto:info@servlets.example>"
					+ "Acme Servlets</a>"
					+ "&nbsp;&nbsp;ver. 3.0");
			out.println("</html>");
			out.flush();
			out.close();
		    } else {
			// An absolute URL is sent as a redirect because a request dispatcher can only forward
			// within this web application.
			if (sLoginPage.toUpperCase().startsWith("HTTP"))
			    response.sendRedirect(response.encodeRedirectURL
							(sLoginPage));
			else
			    getServletConfig().getServletContext
				    ().getRequestDispatcher(sLoginPage).forward(
					    request, response);
		    }
		    return;
		}
	    String sCharEncoding;
	    if ((sCharEncoding = (String) hPersInfo.get("charset")) != null)
		response.setContentType("text/html; charset=" + sCharEncoding);
	    else
		response.setContentType("text/html");
	    out = response.getWriter();
	    out.println("<html>");
	    String spUrl = request.getParameter("Url");
	    String spMsg = request.getParameter("Message");
	    String spMail = request.getParameter("Mail");
	    String spAuthor = request.getParameter("Author");
	    // Action names "put" and "get" are matched ignoring case, while "show" below must match
	    // exactly. A put whose message trims to empty stores nothing but still renders the page.
	    if (sAction.equalsIgnoreCase("put")) {
		spMsg = spMsg == null ? "" : spMsg.trim();
		if (spMsg.length() != 0)
		    putData(hPersInfo, request.getCharacterEncoding(), spMsg,
			    spAuthor == null ? "" : spAuthor.trim(), spMail == null ? "" : spMail.trim(),
			    spUrl == null ? "" : spUrl.trim());
		// readConfig always fills "read", so the cast value is never null. Only "1" lists messages
		// with the refreshing head; any other value shows just the title. After a put, page 1 is
		// listed rather than the requested page.
		if (((String) hPersInfo.get("read")).equals("1")) {
		    out.println(printHead(sFunctionId, sCfgName, hPersInfo, response));
		    out.println(printTitle(hPersInfo));
		    out.println(getData(hPersInfo, "1", sFunctionId, sCfgName,
				    response));
		} else
		    out.println(printTitle(hPersInfo));
		// The posting form is shown only when no "post" roles are configured or the user holds one
		// of them. The "rpl" query value carries the id of the message being answered.
		if (checkRoles(request,
				(String) hPersInfo.get("post")))
		    out.println(getAdd(hPersInfo, sCfgName, sFunctionId,
				    getFromQuery(sQuery, "rpl="), request, response));
		String sFooter;
		if ((sFooter = (String) hPersInfo.get("footer")) != null)
		    out.println(getTextFile(sFooter));
		out.println("</font></body>");
	    } else if (sAction.equalsIgnoreCase("get")) {
		if (((String) hPersInfo.get("read")).equals("1")) {
		    out.println(printHead(sFunctionId, sCfgName, hPersInfo, response));
		    out.println(printTitle(hPersInfo));
		    out.println(getData(hPersInfo, sPageId, sFunctionId, sCfgName,
				    response));
		} else
		    out.println(printTitle(hPersInfo));
		if (checkRoles(request,
				(String) hPersInfo.get("post")))
		    out.println(getAdd(hPersInfo, sCfgName, sFunctionId,
				    getFromQuery(sQuery, "rpl="), request, response));
		String sFooter;
		if ((sFooter = (String) hPersInfo.get("footer")) != null)
		    out.println(getTextFile(sFooter));
		out.println("</font></body>");
	    } else if (sAction.equals("show")) {
		sFileName = getFromQuery(sQuery, "fn=");
		out.println(showFile(hPersInfo, sFileName));
	    }
	    out.println("</html>");
	    out.flush();
	    out.close();
	} else {
	    response.setContentType("text/html");
	    out = response.getWriter();
	    out.println(errorMessage("<br>Can not read config file"));
	    out.flush();
	    out.close();
	}
    }
    
    /**
     * WML counterpart of doGet. Failures are collected in iError instead of returning early, so
     * the deck prolog written up front is always closed and a single error card is shown. Unknown
     * actions fall back to the listing.
     */
    private void wmlForum(String sFunctionId, String sQuery, HttpServletRequest request,
		    HttpServletResponse response) throws IOException {
	String sCfgName = "";
	String sPageId = "";
	String sFileName = "";
	Hashtable hPersInfo = null;
	String sAction = "";
	int iRet = 0;
	int iError = 0;
	response.setContentType("text/vnd.wap.wml");
	PrintWriter out = response.getWriter();
	out.println("<?xml version=\"1.0\"?>");
	out.println("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" "
			+ "\"http://www.wapforum.org/DTD/wml_1.1.xml\">");
	out.println("<wml>");
	out.println("<head>");
	out.println("<meta http-equiv=\"Cache-Control\" content=\"max-age=0\" "
			+ "forua=\"true\"/>");
	out.println("</head>");
	// With no query and no init parameter the config name ends up null. isInsideRoot then fails on
	// it and also sets iError, so either check alone is enough to reject the request.
	if (sQuery == null) {
	    if (getInitParameter("config") == null) {
		iError = 1;
	    }
	}
	if ((sCfgName = getInitParameter("config")) == null) {
	    if ((sCfgName = getFromQuery(sQuery, "config=")).length() == 0) {
		sCfgName = sQuery;
	    }
	    if (!isInsideRoot(sCfgName)) {
		iError = 1;
	    }
	}
	sPageId = getFromQuery(sQuery, "pg=");
	sFileName = getFromQuery(sQuery, "fn=");
	sAction = request.getParameter("act");
	if (sPageId.length() == 0) {
	    sPageId = "1";
	}
	if (sAction == null) {
	    sAction = getFromQuery(sQuery, "act=");
	}
	if (sAction.length() == 0) {
	    sAction = "get";
	}
	// The short-circuit skips the cache lookup and any load once an error has been recorded. As in
	// doGet, only a fully loaded table is registered.
	if (iError == 0 && (hPersInfo = getForumHash(sCfgName)) == null) {
	    hPersInfo = new Hashtable();
	    if (!readConfig(sCfgName, hPersInfo)) {
		iError = 1;
	    } else {
		if (!checkPersistence(hPersInfo)) {
		    iError = 1;
		} else {
		    iRet = loadJDBC(hPersInfo);
		    if (iRet != 0) {
			iError = 1;
		    } else {
			registerForum(sCfgName, hPersInfo);
		    }
		}
	    }
	}
	if (iError != 0) {
	    out.println("<card id=\"error\" title=\"Error\">");
	    out.println("<p>Invalid configuration file</p>");
	    out.println("</card>");
	} else {
	    // In WML "put" only displays the posting card. The post itself is stored by postWml inside
	    // showWml when the card submits back with act=get.
	    if (sAction.equals("get")) {
		showWml(hPersInfo, sPageId, sFunctionId, sCfgName, request, out);
	    } else if (sAction.equals("put")) {
		addWml(sFunctionId, sCfgName, out);
	    } else if (sAction.equals("show")) {
		out.println(showWmlFile(hPersInfo, sFileName));
	    } else {
		showWml(hPersInfo, sPageId, sFunctionId, sCfgName, request, out);
	    }
	}
	out.println("</wml>");
	out.flush();
	out.close();
    }
    
    /**
     * Builds a card for one message, with its text capped near MAX_WML characters. In database
     * mode sFile is the row Id; in file mode it must be a bare file name, since getName differs
     * from the argument whenever a directory part is present, and anything else yields an empty
     * paragraph.
     */
    private String showWmlFile(Hashtable hPersInfo, String sFile) {
	String sLine;
	String sDir = (String) hPersInfo.get("dir");
	StringBuffer sBuf = new StringBuffer("");
	StringBuffer sCard = new StringBuffer("");
	
	sCard.append("<card id=\"msg\" title=\"Show message\">\n");
	sCard.append("<p>\n");
	if (sDir == null) {
	    sLine = getDbField(hPersInfo, "Msg", sFile);
	    if (sLine.length() > MAX_WML) {
		sLine = sLine.substring(0, MAX_WML) + "...";
	    }
	    sBuf.append(replaceDollar(sLine) + NEWLINE);
	} else if (new File(sFile).getName().equals(sFile)) {
	    // only plain file names inside the forum directory are read
	    try {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
		    new FileInputStream(lookupFile(sDir + sFile))));
		// The first line is the header with date and author written by putData and is not part of
		// the body.
		sLine = reader.readLine();
		// A line is read before the length test, so when the cap stops the loop sLine still holds
		// unread text, and the "..." marker below reports that more text exists. Dollars are
		// doubled so WML does not treat them as variable references.
		while ((sLine = reader.readLine()) != null && sBuf.length() <= MAX_WML) {
		    sBuf.append(replaceDollar(sLine) + "<br/>\n");
		}
		if (sLine != null) {
		    sBuf.append("...\n");
		}
		reader.close();
	    } catch (Exception e) {
	    }
	}
	sBuf.append("</p>");
	sCard.append(sBuf.toString());
	sCard.append("\n");
	sCard.append("</card>\n");
	return sCard.toString();
    }
    
    /**
     * Stores any posted message first and then lists entries until the next one would push the
     * text past MAX_WML. Here "pg" is an item position, not a page number: iSize ends as the
     * position of the first entry not shown and becomes the next link's pg. Ascending with pg=1:
     * entries 0, 1 and 2 fit, so iSize=4 and the next request starts at index 3.
     */
    private void showWml(Hashtable hPersInfo, String sPageId,
		    String sFunctionId, String sCfgName, HttpServletRequest request, PrintWriter out) {
	int iA = 0;
	int iPage = 1;
	int iSize = 1;
	String sLine;
	StringBuffer sBuf = new StringBuffer("");
	String sDir = (String) hPersInfo.get("dir");
	String sTitle = (String) hPersInfo.get("title");
	String sName = "";
	boolean bMore = false;
	Vector sFileVect = new Vector();
	if (getInitParameter("config") == null) {
	    sName = "config=" + sCfgName + "&amp;";
	}
	// Runs before the listing is read so that a message just posted from the addWml card appears
	// in the same response.
	postWml(hPersInfo, request);
	try {
	    iPage = Integer.parseInt(sPageId);
	    if (iPage <= 0) {
		iPage = 1;
	    }
	} catch (Exception e) {
	    iPage = 1;
	}
	// Database mode yields row Vectors, file mode yields file names; the matching wmlMessage
	// overload is chosen per entry below.
	if (sDir == null) {
	    getSortedVector(hPersInfo, sFileVect);
	} else {
	    getSortedVector(lookupFile(sDir).list(), sFileVect);
	}
	int iLen = sFileVect.size();
	if (iLen > 0) {
	    // Descending: with 10 entries and pg=1, the loop starts at index 9. If entries 9, 8 and 7
	    // fit, iSize becomes 4 and the next page starts at 10-4=6. A pg larger than the entry
	    // count gives a negative start and an empty list.
	    if (((String) hPersInfo.get("sort")).equals("1")) {
		iSize = iPage;
		for (iA = iLen - iPage; iA >= 0; iA--) {
		    if (sDir == null) {
			sLine = "<p>" + wmlMessage((Vector) sFileVect.elementAt(iA),
				    sFunctionId, hPersInfo, sCfgName) + "</p>";
		    } else {
			sLine = "<p>" + wmlMessage((String) sFileVect.elementAt(iA),
				    sFunctionId, hPersInfo, sCfgName) + "</p>";
		    }
		    // The limit is checked before appending, so a single entry longer than MAX_WML stops
		    // the listing at once and still offers a next page.
		    if (sBuf.length() + sLine.length() > MAX_WML) {
			bMore = true;
			break;
		    }
		    sBuf.append(sLine + NEWLINE);
		    iSize++;
		}
	    } else {
		iSize = iPage;
		for (iA = iPage - 1; iA < iLen; iA++) {
		    if (sDir == null) {
			sLine = "<p>" + wmlMessage((Vector) sFileVect.elementAt(iA),
				    sFunctionId, hPersInfo, sCfgName) + "</p>";
		    } else {
			sLine = "<p>" + wmlMessage((String) sFileVect.elementAt(iA),
				    sFunctionId, hPersInfo, sCfgName) + "</p>";
		    }
		    if (sBuf.length() + sLine.length() > MAX_WML) {
			bMore = true;
			break;
		    }
		    sBuf.append(sLine + NEWLINE);
		    iSize++;
		}
	    }
	}
	if (sTitle.length() == 0) {
	    out.println("<card id=\"getforum\" title=\"Forum\">");
	} else {
	    out.println("<card id=\"getforum\" title=\"" + sTitle + "\">");
	}
	// Each link carries a fresh getId value under fct, so consecutive URLs are never identical
	// strings.
	if (bMore) {
	    out.println("<do type=\"accept\" label=\"Next page\">");
	    out.println("<go href=\"" + sFunctionId + "?" + sName + "pg=" + iSize + "&amp;=fct=" + getId() + "\"/>");
	} else {
	    out.println("<do type=\"accept\" label=\"Refresh\">");
	    out.println("<go href=\"" + sFunctionId + "?" + sName + "fct=" + getId() + "\"/>");
	}
	out.println("</do>");
	if (sTitle.length() != 0) {
	    out.println("<p align=\"center\"><b>" + sTitle + "</b></p>");
	}
	if (checkRoles(request, (String) hPersInfo.get("post"))) {
	    out.print("<p><a href=\"" + sFunctionId + "?" + sName + "act=put&amp;fct=" + getId() + "\">");
	    out.println("Post new</a></p>");
	}
	if (((String) hPersInfo.get("read")).equals("1")) {
	    if (sBuf.length() > 0) {
		out.println(sBuf.toString());
	    } else {
		out.println(" ");
	    }
	}
	out.println("</card>");
    }
    
    /**
     * Stores a message only when "Message" is present and non-blank after trimming. Missing
     * author, URL and mail parameters become empty strings before putData.
     */
    private void postWml(Hashtable hPersInfo, HttpServletRequest request) {
	String sUrl;
	String sMail;
	String sMsg;
	String sAuthor;
	if ((sMsg = request.getParameter("Message")) != null) {
	    sMsg = sMsg.trim();
	    if (sMsg.length() > 0) {
		if ((sAuthor = request.getParameter("Author")) == null) {
		    sAuthor = "";
		} else {
		    sAuthor = sAuthor.trim();
		}
		if ((sUrl = request.getParameter("Url")) == null) {
		    sUrl = "";
		} else {
		    sUrl = sUrl.trim();
		}
		if ((sMail = request.getParameter("Mail")) == null) {
		    sMail = "";
		} else {
		    sMail = sMail.trim();
		}
		putData(hPersInfo, request.getCharacterEncoding(), sMsg, sAuthor, sMail, sUrl);
	    }
	}
    }
    
    /**
     * Emits the posting card. Its inputs are WML variables named sAuthor, sMail, sUrl and sMsg,
     * and the postfields copy them through $(name) substitution into the request parameters
     * Author, Mail, Url and Message that postWml reads.
     */
    private void addWml(String sFunctionId, String sCfgName, PrintWriter out) {
	String sName = "";
	if (getInitParameter("config") == null) {
	    sName = "config=" + sCfgName + "&amp;";
	}
	out.println("<card id=\"postdata\" title=\"Post message\">");
	out.println("<do type=\"accept\" label=\"Post\">");
	// The card posts with act=get, so the listing path handles the submission through postWml and
	// then shows the list.
	out.println("<go href=\"" + sFunctionId + "?act=get&amp;" + sName + "fct=" + getId() +
			"\" method=\"post\">");
	out.println("<postfield name=\"Message\" value=\"$(sMsg)\"/>");
	out.println("<postfield name=\"Mail\" value=\"$(sMail)\"/>");
	out.println("<postfield name=\"Author\" value=\"$(sAuthor)\"/>");
	out.println("<postfield name=\"Url\" value=\"$(sUrl)\"/>");
	out.println("</go>");
	out.println("</do>");
	out.println("<p>");
	out.println("Author: <input type=\"text\" name=\"sAuthor\" emptyok=\"false\"/><br/>");
	out.println("e-mail: <input type=\"text\" name=\"sMail\" emptyok=\"true\"/><br/>");
	out.println("www: <input type=\"text\" name=\"sUrl\" emptyok=\"true\"/><br/>");
	out.println("Message: <input type=\"text\" name=\"sMsg\" emptyok=\"false\"/>");
	out.println("</p>");
	out.println("</card>");
    }
    
    private String errorMessage(String sMsg) {
	StringBuffer sBuf = new StringBuffer("");
	sBuf.append("<html>\n");
	sBuf.append(sMsg);
	sBuf.append("</html>");
	return sBuf.toString();
    }
    
    /**
     * HTML view of one message for act=show. The database branch converts stored line breaks to br
     * tags. The file branch accepts only bare file names, puts a double break after the header
     * line, and copies the remaining lines with no length limit.
     */
    private String showFile(Hashtable hPersInfo, String sFile) {
	String sLine;
	String sDir = (String) hPersInfo.get("dir");
	StringBuffer sBuf = new StringBuffer("");
	sBuf.append("<html>\n");
	if (sDir == null) {
	    sLine = getDbField(hPersInfo, "Msg", sFile);
	    sLine = replaceNewline(sLine);
	    sBuf.append(sLine);
	    sBuf.append("\n");
	} else if (new File(sFile).getName().equals(sFile)) {
	    // only plain file names inside the forum directory are read
	    try {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
		    new FileInputStream(lookupFile(sDir + sFile))));
		// Reading the first line separately lets the header be spaced apart from the body.
		sLine = reader.readLine();
		sBuf.append(sLine + "<br><br>\n");
		while ((sLine = reader.readLine()) != null) {
		    sBuf.append(sLine);
		    sBuf.append("<br>\n");
		}
		reader.close();
	    } catch (Exception e) {
	    }
	}
	sBuf.append("</html>\n");
	return sBuf.toString();
    }
    
    /**
     * Returns the text after the first occurrence of sMatch up to the next "&", or the rest of the
     * string, with no URL decoding. The match can begin anywhere, not only at a parameter
     * boundary. Example: "config=f.cfg&pg=3" with "pg=" gives "3"; a null query or no match gives
     * "".
     */
    private String getFromQuery(String sQuery, String sMatch) {
	String sVal;
	int iLoc;
	int iA;
	if (sQuery == null) {
	    return "";
	}
	if ((iLoc = sQuery.indexOf(sMatch)) < 0) {
	    return "";
	}
	sVal = sQuery.substring(iLoc + sMatch.length());
	if ((iA = sVal.indexOf("&")) < 0) {
	    return sVal;
	}
	return sVal.substring(0, iA);
    }
    
    /**
     * The meta refresh reloads the first page with act=get after "refresh" seconds; readConfig
     * guarantees that value is a positive integer string.
     */
    private String printHead(String sFunctionId, String sCfgName,
			    Hashtable hPersInfo, HttpServletResponse response) {
	String sTitle = (String) hPersInfo.get("title");
	String sStyle = (String) hPersInfo.get("style");
	String sName = "";
	StringBuffer sBuf = new StringBuffer("");
	if (getInitParameter("config") == null) {
	    sName = "config=" + sCfgName + "&";
	}
	sBuf.append("<head>\n");
	sBuf.append("<META HTTP-EQUIV=\"REFRESH\" CONTENT=\"" +
			hPersInfo.get("refresh") + ";URL=" +
			response.encodeURL(sFunctionId + "?" + sName + "act=get") + "\">\n");
	sBuf.append("<title>");
	sBuf.append(sTitle);
	sBuf.append("</title>\n");
	if (sStyle != null) {
	    sBuf.append("<link rel=\"stylesheet\" href=\"");
	    sBuf.append(sStyle);
	    sBuf.append("\" type=\"text/css\">\n");
	}
	sBuf.append("</head>\n");
	return sBuf.toString();
    }
    
    /**
     * Opens the body with the page background, the default font tag and the optional header file.
     * printTitle leaves that font tag open, and doGet closes it after the footer.
     */
    private String printTitle(Hashtable hPersInfo) {
	String sTag = getFont(hPersInfo);
	StringBuffer sBuf = new StringBuffer("");
	sBuf.append("<body bgcolor=\"" +
			hPersInfo.get("bgcolor") + "\">\n");
	sBuf.append(sTag);
	String sHeader;
	// The header file's text is inserted verbatim as markup.
	if ((sHeader = (String) hPersInfo.get("header")) != null)
	    sBuf.append(getTextFile(sHeader));
	String sTitle = (String) hPersInfo.get("title");
	if (sTitle.length() > 0)
	    sBuf.append("<br><center><h2>" + sTitle + "</h2></center>\n");
	sBuf.append("<br><br>\n");
	return sBuf.toString();
    }
    
    /**
     * Returns the file's lines joined with newlines. Read errors are swallowed, so an unreadable
     * file gives an empty or partial string.
     */
    private String getTextFile(String sName) {
	String sLine;
	StringBuffer sBuf = new StringBuffer("");
	try {
	    BufferedReader reader = new BufferedReader(
		    new InputStreamReader(
			    new FileInputStream(lookupFile(sName))));
	    while ((sLine = reader.readLine()) != null) {
		sBuf.append(sLine);
		sBuf.append("\n");
	    }
	    reader.close();
	} catch (Exception e) {
	}
	return sBuf.toString();
    }
    
    /**
     * Builds the posting form. It targets the servlet URL, adding "?config=" only when the name
     * did not come from the init parameter, and sends act=put in a hidden field. The Author box is
     * prefilled with the container's remote user when one is set. Labels come from the "labels"
     * table that readConfig built.
     */
    private String getAdd(Hashtable hPersInfo, String sCfgName, String sFunctionId, String sReplyId,
		    HttpServletRequest request, HttpServletResponse response) throws IOException {
	StringBuffer sBuf = new StringBuffer("");
	String sTag = getFont(hPersInfo);
	String sDir = (String) hPersInfo.get("dir");
	String sRemoteUser = request.getRemoteUser();
	String sCfg = "";
	if (getInitParameter("config") == null) {
	    sCfg = "?config=" + sCfgName;
	}
	// When no user is authenticated the Author box starts empty instead of showing "null".
	if (sRemoteUser == null) {
	    sRemoteUser = "";
	}
	// encodeURL may append a session id, so posting keeps the session when cookies are off.
	sBuf.append("<form name='addforum' action=\"" +
			response.encodeURL(sFunctionId + sCfg)
			+ "\" method=\"post\">\n");
	sBuf.append("<table border=\"0\">\n");
	sBuf.append("<tr><td colspan=2>");
	sBuf.append(sTag);
	sBuf.append("\n");
	sBuf.append("<textarea name=\"");
	sBuf.append("Message");
	sBuf.append("\"");
	if (hPersInfo.get("style") == null)
	    sBuf.append(" cols=50 rows=5");
	sBuf.append(">");
	// Replies prefill the text area with the quoted original. Database mode loads the row through
	// showMsg. File mode accepts only a bare name and adds ".htm" back, because displayMessage
	// strips the extension from the reply id it links to.
	if (sReplyId.length() > 0) {
	    if (sDir == null)
		sBuf.append(showMsg(hPersInfo, sReplyId));
	    else if (new File(sReplyId).getName().equals(sReplyId))
		sBuf.append(showFile(hPersInfo.get("dir") +
				sReplyId + ".htm"));
	    sBuf.append("\n");
	}
	sBuf.append("</textarea>");
	sBuf.append("</font></td></tr>\n");
	sBuf.append("<tr><td align=right>");
	sBuf.append(sTag);
	sBuf.append(getLabel(hPersInfo, "Author") + "</font></td>");
	sBuf.append("<td align=left>" + sTag +
			"<input type=\"TEXT\" value=\"" +
			sRemoteUser + "\" name=\"" + "Author" + "\"");
	if (hPersInfo.get("style") == null)
	    sBuf.append(" size=\"50\"");
	sBuf.append(" maxlenght=\"80\">");
	sBuf.append("</font></td></tr>");
	// Email and URL inputs appear only when the setting is exactly "1"; otherwise hidden empty
	// fields keep the posted parameter set the same.
	if ("1".equals(hPersInfo.get("askemail"))) {
	    sBuf.append("<tr><td align=right>");
	    sBuf.append(sTag);
	    sBuf.append(getLabel(hPersInfo, "e-mail") + "</font></td>");
	    sBuf.append("<td align=left>" + sTag +
			    "<input type=\"TEXT\" value=\"\" name=\""
			    + "Mail" + "\"");
	    if (hPersInfo.get("style") == null)
		sBuf.append(" size=\"50\"");
	    sBuf.append(" maxlenght=\"80\">");
	    sBuf.append("</font></td></tr>\n");
	} else
	    sBuf.append("<input type=\"hidden\" value=\"\" name=\"Mail\">");
	if ("1".equals(hPersInfo.get("askurl"))) {
	    sBuf.append("<tr><td align=right>");
	    sBuf.append(sTag);
	    sBuf.append(getLabel(hPersInfo, "http://"));
	    sBuf.append("</font></td>");
	    sBuf.append("<td align=left>" + sTag);
	    sBuf.append("<input type=\"TEXT\" value=\"\" name=\"Url\"");
	    if (hPersInfo.get("style") == null)
		sBuf.append(" size=\"50\"");
	    sBuf.append(" maxlenght=\"127\">");
	    sBuf.append("</font></td></tr>\n");
	} else
	    sBuf.append("<input type=\"hidden\" value=\"\" name=\"Url\">");
	sBuf.append("<tr><td colspan=\"2\" align=\"center\">");
	sBuf.append(sTag);
	// The hidden act=put is what makes doGet store the message when this form is submitted.
	sBuf.append("<input type=\"hidden\" name=\"");
	sBuf.append("act");
	sBuf.append("\" value=\"");
	sBuf.append("put");
	sBuf.append("\">");
	sBuf.append("&nbsp;<input type=\"SUBMIT\" name=\"Submit\" value=\"" +
			getLabel(hPersInfo, "Submit") + "\">");
	sBuf.append("&nbsp;<input type=\"RESET\" name=\"Clear\" value=\"" +
			getLabel(hPersInfo, "Clear") + "\">");
	sBuf.append("</font></td></tr>\n");
	sBuf.append("</table>\n");
	sBuf.append("</form>\n");
	// When replying, a script moves focus to the prefilled text area.
	if (sReplyId.length() > 0) {
	    sBuf.append("<script language=\"JavaScript\">\n");
	    sBuf.append("document.forms['addforum'].");
	    sBuf.append("Message");
	    sBuf.append(".focus();\n");
	    sBuf.append("</script>\n");
	}
	sBuf.append("&nbsp;&copy;&nbsp;"
			+ "<a href=mailto:info@servlets.example>"
			+ "Acme Servlets</a>&nbsp;&nbsp;ver. 3.0\n");
	return sBuf.toString();
    }
    
    /**
     * Loads every row ordered by Moment into sFileVect as six-element Vectors in the order Id,
     * Moment, Author, Email, Url, Msg. displayMessage and wmlMessage read the fields by these
     * positions. When no connection can be made the vector stays empty.
     */
    private void getSortedVector(Hashtable hPersInfo, Vector sFileVect) {
	Connection con = getConnection(hPersInfo);
	if (con != null) {
	    try {
		// The table name comes from the config and is concatenated into the SQL; only the row
		// values are taken from the result set.
		PreparedStatement ps = con.prepareStatement(
		    "select Id,Moment,Author,Email,Url,Msg from " +
			(String) hPersInfo.get("table") + " order by Moment ");
		ResultSet rs = ps.executeQuery();
		if (rs != null) {
		    while (rs.next()) {
			Vector sMsgVect = new Vector();
			sMsgVect.addElement(rs.getObject("Id"));
			sMsgVect.addElement(rs.getObject("Moment"));
			sMsgVect.addElement(rs.getObject("Author"));
			sMsgVect.addElement(rs.getObject("Email"));
			sMsgVect.addElement(rs.getObject("Url"));
			sMsgVect.addElement(rs.getObject("Msg"));
			sFileVect.addElement(sMsgVect);
		    }
		    rs.close();
		}
		ps.close();
		con.close();
	    } catch (Exception e) {
		// On failure the connection is closed, and any rows already added stay in the vector, so a
		// partial list is shown.
		try { con.close(); } catch (Exception e2) { }
	    }
	}
    }
    
    
    /**
     * Adds the directory entries except "." and "..", then orders them with NameComparator; the
     * listing order is whatever that comparator defines.
     */
    private void getSortedVector(String sFileName[], Vector sFileVect) {
	int iLen;
	int iA;
	iLen = sFileName.length;
	for (iA = 0; iA < iLen; iA++) {
	    if (!sFileName[iA].equals(".") &&
			    !sFileName[iA].equals("..")) {
		sFileVect.addElement(sFileName[iA]);
	    }
	}
	Collections.sort(sFileVect, new NameComparator());
    }
    
    /**
     * Renders one page of "page" entries plus a pager. Positions are computed on the sorted
     * vector; with sort "1" the newest, last, entries come first. Pages outside the range produce
     * an empty loop and a pager listing the valid pages.
     */
    private String getData(Hashtable hPersInfo, String sPageId, String sFunctionId,
		    String sCfgName, HttpServletResponse response)
		    throws IOException {
	int iPageSize = 0;
	int iA = 0;
	int iB = 0;
	String sDir = (String) hPersInfo.get("dir");
	String sName = "";
	StringBuffer sBuf = new StringBuffer("");
	Vector sFileVect = new Vector();
	if (getInitParameter("config") == null) {
	    sName = "config=" + sCfgName + "&";
	}
	// readConfig replaces a missing, zero, negative or non-numeric "page" value with DEFAULT_PAGE,
	// so the later division by iPageSize never divides by zero.
	iPageSize = Integer.parseInt((String) hPersInfo.get("page"));
	try {
	    iA = Integer.parseInt(sPageId);
	    if (iA <= 0) {
		iA = 1;
	    }
	} catch (Exception e) {
	    iA = 1;
	}
	// The cleaned page number is written back so the repeated parseInt calls below cannot fail.
	sPageId = String.valueOf(iA);
	if (sDir == null) {
	    getSortedVector(hPersInfo, sFileVect);
	} else {
	    getSortedVector(lookupFile(sDir).list(), sFileVect);
	}
	int iLen = sFileVect.size();
	if (iLen == 0) {
	    return sBuf.toString();
	}
	// Ceiling division for the page count: 23 entries at 10 per page gives 2, and since 2*10 < 23
	// the count becomes 3.
	int iMax = iLen / iPageSize;
	if (iMax * iPageSize < iLen) {
	    iMax++;
	}
	if (((String) hPersInfo.get("sort")).equals("1")) {
	    // Descending slice: with 23 entries and 10 per page, page 1 shows indices 22 to 13 and
	    // page 3 shows 2 down to 0, after iB is clamped.
	    iA = iLen - (Integer.parseInt(sPageId) - 1) * iPageSize - 1;
	    iB = iA - iPageSize + 1;
	    if (iB < 0) {
		iB = 0;
	    }
	    for (; iA >= iB; iA--) {
		// File mode passes the full path; displayMessage strips the dir prefix again to build the
		// reply id.
		if (sDir != null) {
		    sBuf.append(displayMessage(iA,
				    sDir + sFileVect.elementAt(iA),
				    sFunctionId, hPersInfo, sCfgName, response));
		} else {
		    sBuf.append(displayMessage(iA,
				    (Vector) sFileVect.elementAt(iA),
				    sFunctionId, hPersInfo, sCfgName, response));
		}
	    }
	    // The pager appears whenever this is not page 1 or older entries remain, so a forum that
	    // fits on one page shows none.
	    if (Integer.parseInt(sPageId) != 1 || iB > 0) {
		sBuf.append("<br>");
		sBuf.append(getLabel(hPersInfo, "Pages"));
		sBuf.append(": \n");
		for (iA = 1; iA <= iMax; iA++) {
		    sBuf.append("&nbsp;");
		    if (iA == Integer.parseInt(sPageId)) {
			sBuf.append(iA + "&nbsp;\n");
		    } else {
			sBuf.append("<a href=\"" +
				response.encodeURL(sFunctionId + "?" +
					sName + "pg=" + iA) +
					"\">" + iA + "</a>&nbsp;\n");
		    }
		}
	    }
	} else {
	    // Ascending slice: page 3 at 10 per page with 23 entries covers indices 20 to 22, because
	    // iB is clamped to iLen.
	    iA = (Integer.parseInt(sPageId) - 1) * iPageSize;
	    iB = iA + iPageSize;
	    if (iB > iLen) {
		iB = iLen;
	    }
	    for (; iA < iB; iA++) {
		if (sDir != null) {
		    sBuf.append(displayMessage(iA,
				    sDir + sFileVect.elementAt(iA),
				    sFunctionId, hPersInfo, sCfgName, response));
		} else {
		    sBuf.append(displayMessage(iA,
				    (Vector) sFileVect.elementAt(iA),
				    sFunctionId, hPersInfo, sCfgName, response));
		}
	    }
	    if (Integer.parseInt(sPageId) != 1 || iB < iLen) {
		sBuf.append("<br>");
		sBuf.append(getLabel(hPersInfo, "Pages"));
		sBuf.append(": \n");
		for (iA = 1; iA <= iMax; iA++) {
		    sBuf.append("&nbsp;");
		    if (iA == Integer.parseInt(sPageId)) {
			sBuf.append(iA + "&nbsp;\n");
		    } else {
			sBuf.append("<a href=\"" +
				response.encodeURL(sFunctionId + "?" +
					sName + "pg=" + iA) +
					"\">" + iA + "</a>&nbsp;\n");
		    }
		}
	    }
	}
	return sBuf.toString();
    }
    
    /**
     * Link line for one database row: the formatted date and the author, pointing at act=show with
     * the row Id as fn.
     */
    private String wmlMessage(Vector sMsgFields, String sFunctionId, Hashtable hPersInfo, String sCfgName) {
	String sName = "";
	
	// Moment is stored by putData as a string of milliseconds; a value that does not parse makes
	// Long.parseLong throw out of this method.
	String sDate = getDate(hPersInfo, Long.parseLong(((String) sMsgFields.elementAt(1)).trim()));
	String sAuthor = (String) sMsgFields.elementAt(2);
	if (getInitParameter("config") == null) {
	    sName = "config=" + sCfgName + "&amp;";
	}
	if (sAuthor == null) {
	    sAuthor = "";
	}
	String link = "<a href=\"" + sFunctionId + "?act=show&amp;" + sName + "fn=" +
			sMsgFields.elementAt(0) + "&amp;fct=" + getId() + "\">" + sDate;
	if (sAuthor.length() > 0) {
	    link += " " + replaceDollar(sAuthor);
	}
	link += "</a>";
	return link;
    }
    
    /**
     * Builds the link text from the first line of a message file as putData writes it: the date
     * inside i tags, then the author inside b tags, possibly wrapped in a mailto anchor. Example:
     * "<i>D</i>&nbsp;&nbsp;<b>X</b>" gives date "D" and subject "X".
     */
    private String wmlMessage(String sFileName, String sFunctionId, Hashtable hPersInfo, String sCfgName) {
	String sLine = "";
	String sDate = "";
	String sSubject = "";
	String sDir = (String) hPersInfo.get("dir");
	String sName = "";
	if (getInitParameter("config") == null) {
	    sName = "config=" + sCfgName + "&amp;";
	}
	try {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(
		new FileInputStream(lookupFile(sDir + sFileName))));
	    sLine = reader.readLine();
	    reader.close();
	} catch (Exception e) {
	}
	if (sLine == null) {
	    sLine = "";
	}
	// Cuts everything up to and including the opening i tag, so the date then starts at position
	// 0.
	int iPos = sLine.indexOf("<i>");
	if (iPos >= 0) {
	    sLine = sLine.substring(iPos + 3);
	}
	// The test is greater than zero, so an empty date leaves sDate empty and the entry is dropped
	// below.
	if ((iPos = sLine.indexOf("</i>")) > 0) {
	    sDate = sLine.substring(0, iPos);
	}
	// Searching on the already-shortened line finds the author's b tag after the date.
	if ((iPos = sLine.indexOf("<b>")) > 0) {
	    sLine = sLine.substring(iPos + 3);
	}
	if ((iPos = sLine.indexOf("</b>")) > 0) {
	    sSubject = sLine.substring(0, iPos);
	}
	// Strips a mailto anchor around the author, keeping only the text between its opening tag's
	// ">" and the closing tag.
	if (sSubject.endsWith("</a>")) {
	    sSubject = sSubject.substring(0, sSubject.length() - 4);
	}
	if (sSubject.startsWith("<a")) {
	    sSubject = sSubject.substring(2);
	    if ((iPos = sSubject.indexOf(">")) > 0) {
		sSubject = sSubject.substring(iPos + 1);
	    }
	}
	// A file whose first line has no recognizable date contributes an empty link, which showWml
	// still wraps in a paragraph.
	if (sDate.length() == 0) {
	    return "";
	}
	// Any text from "GMT" on is dropped, keeping the shorter date on small screens.
	if ((iPos = sDate.indexOf("GMT")) > 0) {
	    sDate = sDate.substring(0, iPos).trim();
	}
	String link = "<a href=\"" + sFunctionId + "?act=show&amp;" + sName + "fn=" + sFileName + "&amp;fct=" + getId() + "\">" + sDate;
	if (sSubject.length() > 0) {
	    link += " " + replaceDollar(sSubject);
	}
	link += "</a>";
	return link;
    }
    
    /**
     * Renders one message file as a two-row table: the header line, with a Reply link, and the
     * body with line breaks. Rows alternate odd and even colors by display position, with iId =
     * iMsgId+1, so index 0 uses the odd colors. The text is written unescaped because putData
     * escaped it when storing.
     */
    private String displayMessage(int iMsgId, String sFileName, String sFunctionId,
		    Hashtable hPersInfo, String sCfgName, HttpServletResponse response) {
	int iB = 0;
	String sLine;
	String sSubject = "";
	String sBody = "";
	String sFont = "";
	String sName = "";
	StringBuffer sBodyBuf = new StringBuffer("");
	StringBuffer sBuf = new StringBuffer("");
	int iId = iMsgId + 1;
	if (getInitParameter("config") == null) {
	    sName = "config=" + sCfgName + "&";
	}
	try {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(
		new FileInputStream(lookupFile(sFileName))));
	    // The first line is the header built by putData and serves as the subject row; read errors
	    // leave empty subject and body.
	    sSubject = reader.readLine();
	    while ((sLine = reader.readLine()) != null) {
		sBodyBuf.append(sLine);
		sBodyBuf.append("<br>\n");
	    }
	    reader.close();
	} catch (Exception e) {
	}
	sBody = sBodyBuf.toString();
	// Reply id is the file name without the dir prefix and after the first dot: "<dir>123.htm"
	// gives "123". getAdd appends ".htm" again.
	sLine = sFileName.substring(
			((String) hPersInfo.get("dir")).length());
	if ((iB = sLine.indexOf(".")) > 0) {
	    sLine = sLine.substring(0, iB);
	}
	// The font tag repeats the configured size and face, because the per-row color has to be part
	// of the same tag.
	if (iId % 2 == 0) {
	    sFont = (String) hPersInfo.get("evenfgcolor");
	} else {
	    sFont = (String) hPersInfo.get("oddfgcolor");
	}
	sFont = "<font color=\"" + sFont + "\"";
	String sSize = (String) hPersInfo.get("size");
	if (sSize != null) {
	    sFont += " size=\"" + sSize + "\"";
	}
	String sFace = (String) hPersInfo.get("face");
	if (sFace != null) {
	    sFont += " face=\"" + sFace + "\"";
	}
	sFont += ">";
	sBuf.append("<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">\n");
	sBuf.append("<tr bgcolor=\"");
	if (iId % 2 == 0) {
	    sBuf.append(hPersInfo.get("evenbgcolor1"));
	} else {
	    sBuf.append(hPersInfo.get("oddbgcolor1"));
	}
	sBuf.append("\"><td nowrap align=left>");
	sBuf.append(sFont);
	sBuf.append(sSubject);
	sBuf.append("</font></td>");
	sBuf.append("<td nowrap align=right><a href=\"");
	sBuf.append(response.encodeURL(sFunctionId + "?" + sName +
				"rpl=" + sLine));
	sBuf.append("\">");
	sBuf.append(sFont);
	sBuf.append(getLabel(hPersInfo, "Reply"));
	sBuf.append("</font></a>&nbsp;</td></tr>\n");
	sBuf.append("<tr bgcolor=\"");
	if (iId % 2 == 0) {
	    sBuf.append(hPersInfo.get("evenbgcolor"));
	} else {
	    sBuf.append(hPersInfo.get("oddbgcolor"));
	}
	sBuf.append("\"><td colspan=\"2\">");
	sBuf.append(sFont);
	sBuf.append(sBody);
	sBuf.append("<br>&nbsp;</font></td></tr>");
	sBuf.append("</table>\n");
	return sBuf.toString();
    }
    
    /**
     * Database counterpart of the file-based displayMessage. It rebuilds from the row fields the
     * same header markup putData writes into files, so both storage modes look alike. Row fields
     * are read by the positions set in getSortedVector.
     */
    private String displayMessage(int iMsgId, Vector sMsgFields, String sFunctionId, Hashtable hPersInfo,
		    String sCfgName, HttpServletResponse response) {
	String sSubject = "";
	String sBody = "";
	String sFont = "";
	String sName = "";
	StringBuffer sBuf = new StringBuffer("");
	int iId = iMsgId + 1;
	String sDate = "<i>" + getDate(hPersInfo, Long.parseLong(((String) sMsgFields.elementAt(1)).trim()))
			+ "</i>&nbsp;&nbsp;";
	if (getInitParameter("config") == null) {
	    sName = "config=" + sCfgName + "&";
	}
	String sAuthor = (String) sMsgFields.elementAt(2);
	String sEmail = (String) sMsgFields.elementAt(3);
	if (sAuthor == null) {
	    sAuthor = "";
	}
	if (sEmail == null) {
	    sEmail = "";
	}
	// Author is bold and becomes a mailto link only when an email is stored; an empty author
	// leaves an empty bold pair.
	sSubject = sDate + "<b>";
	if (sAuthor.length() != 0) {
	    if (sEmail.length() != 0) {
		sSubject += "<a href=\"mailto:" + sEmail + "\">";
	    }
	    sSubject += sAuthor;
	    if (sEmail.length() != 0) {
		sSubject += "</a>";
	    }
	}
	sSubject += "</b>";
	String sUrl = (String) sMsgFields.elementAt(4);
	if (sUrl != null) {
	    if (sUrl.length() != 0) {
		if (!sUrl.toUpperCase().startsWith("HTTP")) {
		    sUrl = "http://" + sUrl;
		}
		sSubject += "&nbsp;&nbsp;<a href=\"" + sUrl + "\" target=_blank>" +
				sUrl + "</a>";
	    }
	}
	sBody = (String) sMsgFields.elementAt(5);
	if (sBody == null) {
	    sBody = "";
	}
	sBody = replaceNewline(sBody);
	// The row Id becomes the reply id in the link, which getAdd passes to showMsg.
	String sLine = (String) sMsgFields.elementAt(0);
	if (iId % 2 == 0) {
	    sFont = (String) hPersInfo.get("evenfgcolor");
	} else {
	    sFont = (String) hPersInfo.get("oddfgcolor");
	}
	sFont = "<font color=\"" + sFont + "\"";
	String sSize = (String) hPersInfo.get("size");
	if (sSize != null) {
	    sFont += " size=\"" + sSize + "\"";
	}
	String sFace = (String) hPersInfo.get("face");
	if (sFace != null) {
	    sFont += " face=\"" + sFace + "\"";
	}
	sFont += ">";
	sBuf.append("<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">\n");
	sBuf.append("<tr bgcolor=\"");
	if (iId % 2 == 0) {
	    sBuf.append(hPersInfo.get("evenbgcolor1"));
	} else {
	    sBuf.append(hPersInfo.get("oddbgcolor1"));
	}
	sBuf.append("\"><td nowrap align=left>");
	sBuf.append(sFont);
	sBuf.append(sSubject);
	sBuf.append("</font></td>");
	sBuf.append("<td nowrap align=right><a href=\"");
	sBuf.append(response.encodeURL(sFunctionId + "?" + sName +
				"rpl=" + sLine));
	sBuf.append("\">");
	sBuf.append(sFont);
	sBuf.append(getLabel(hPersInfo, "Reply"));
	sBuf.append("</font></a>&nbsp;</td></tr>\n");
	sBuf.append("<tr bgcolor=\"");
	if (iId % 2 == 0) {
	    sBuf.append(hPersInfo.get("evenbgcolor"));
	} else {
	    sBuf.append(hPersInfo.get("oddbgcolor"));
	}
	sBuf.append("\"><td colspan=\"2\">");
	sBuf.append(sFont);
	sBuf.append(sBody);
	sBuf.append("<br>&nbsp;</font></td></tr>");
	sBuf.append("</table>\n");
	return sBuf.toString();
    }
    
    /**
     * Quotes a message file for a reply: the header line is replaced by a single space line, and
     * each body line is prefixed with ">" for the text area.
     */
    private String showFile(String sName) {
	String sLine;
	StringBuffer sBuf = new StringBuffer("");
	try {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(
		new FileInputStream(lookupFile(sName))));
	    // Skips the header line so only the body is quoted.
	    sLine = reader.readLine();
	    sBuf.append(" ");
	    sBuf.append("\n");
	    while ((sLine = reader.readLine()) != null) {
		sBuf.append(">");
		sBuf.append(sLine);
		sBuf.append("\n");
	    }
	    reader.close();
	} catch (Exception e) {
	}
	return sBuf.toString();
    }
    
    /**
     * Stores one message. All four fields are re-decoded into the configured encoding and then
     * HTML-escaped. Database mode inserts a row with Moment as the offset-adjusted milliseconds;
     * file mode appends a header line and the text to "<dir><id>.htm". Failures are silently
     * ignored, so the caller cannot tell whether the post was stored.
     */
    private void putData(Hashtable hPersInfo, String sFromCharset, String sMsg, String sAuthor,
		    String sMail, String sUrl) {
	String sLine;
	String sId;
	Date currentTime = getCurrentDate(hPersInfo);
	String sDir = (String) hPersInfo.get("dir");
	String sCharEncoding = (String) hPersInfo.get("encoding");
	// Decoding precedes escaping so that the escaping works on the real characters rather than on
	// bytes misread as text.
	sMsg = prepareMsg(decodeString(sMsg, sFromCharset, sCharEncoding));
	sAuthor = prepareMsg(decodeString(sAuthor, sFromCharset, sCharEncoding));
	sMail = prepareMsg(decodeString(sMail, sFromCharset, sCharEncoding));
	sUrl = prepareMsg(decodeString(sUrl, sFromCharset, sCharEncoding));
	// The id is the key in both modes: the Id column, or the file name that displayMessage turns
	// back into the reply id.
	sId = getId();
	if (sDir == null) {
	    Connection con = getConnection(hPersInfo);
	    int iRet = 3;
	    if (con != null) {
		try {
		    // Optional columns are added only for non-empty values, so empty fields stay NULL
		    // rather than holding "". With only author and message set: "insert into T
		    // (Id,Moment,Author,Msg) values (?,?,?,?)".
		    String sq = "insert into " + (String) hPersInfo.get("table") +
				    " (Id,Moment";
		    String sv = " values (?,?";
		    if (sAuthor.length() > 0) {
			sq += ",Author";
			sv += ",?";
		    }
		    if (sMail.length() > 0) {
			sq += ",Email";
			sv += ",?";
		    }
		    if (sUrl.length() > 0) {
			sq += ",Url";
			sv += ",?";
		    }
		    if (sMsg.length() > 0) {
			sq += ",Msg";
			sv += ",?";
		    }
		    sq += ")" + sv + ")";
		    PreparedStatement ps = con.prepareStatement(sq);
		    ps.setString(1, sId);
		    ps.setString(2, "" + currentTime.getTime());
		    // Parameter numbering starts at 3 and follows the same order the columns were added
		    // in, so each set value lines up with its placeholder.
		    iRet = 3;
		    if (sAuthor.length() > 0)
			ps.setString(iRet++, sAuthor);
		    if (sMail.length() > 0)
			ps.setString(iRet++, sMail);
		    if (sUrl.length() > 0)
			ps.setString(iRet++, sUrl);
		    if (sMsg.length() > 0)
			ps.setString(iRet++, sMsg);
		    ps.executeUpdate();
		    ps.close();
		    con.close();
		} catch (Exception e) {
		    try { con.close(); } catch (Exception e2) { }
		}
	    }
	} else {
	    // Header format that wmlMessage parses back: italic date, then the bold author, optionally
	    // in a mailto link, then an optional URL link.
	    sLine = "<i>" +
			    getDate(hPersInfo, currentTime.getTime()) +
			    "</i>&nbsp;&nbsp;<b>";
	    if (sMail.length() != 0) {
		sLine += "<a href=\"mailto:" + sMail + "\">";
	    }
	    sLine += sAuthor;
	    if (sMail.length() > 0) {
		sLine += "</a>";
	    }
	    sLine += "</b>";
	    if (sUrl.length() != 0) {
		if (!sUrl.toUpperCase().startsWith("HTTP")) {
		    sUrl = "http://" + sUrl;
		}
		sLine += "&nbsp;&nbsp;<a href=\"" + sUrl +
				"\" target=_blank>" + sUrl + "</a>";
	    }
	    sLine += NEWLINE + sMsg;
	    try {
		// Opened in append mode; getBytes uses the platform default charset, so the file bytes
		// depend on the JVM default rather than on "encoding".
		FileOutputStream out =
			new FileOutputStream(lookupFile(sDir + sId + ".htm").getPath(),
			true);
		out.write(sLine.getBytes());
		out.close();
	    } catch (IOException e) {
	    }
	}
    }
    
    /**
     * Builds an id from the current milliseconds followed by HOW_LONG random digits, each between
     * 1 and 6. nextDouble lies in [0,1), so 1+6*x lies in [1,7) and truncates to 1 through 6. The
     * id is also used as a cache-distinct fct value in WML links.
     */
    private String getId() {
	String sId = "";
	long l = 0;
	synchronized (SessionIdLock) {
	    l = System.currentTimeMillis();
	    Random r = new Random();
	    sId = String.valueOf(l);
	    
	    for (int i = 1; i <= HOW_LONG; i++) {
		int j = (int) (1 + 6.0 * r.nextDouble());
		sId += j;
	    }
	}
	return sId;
    }
    
    public String getServletInfo() {
	return "A servlet that supports forum (guestbook) ver. 3.0";
    }
    
    /**
     * The first registration for a name wins; a second thread that loaded the same config
     * concurrently leaves the existing table in place.
     */
    private void registerForum(String sName, Hashtable hPersInfo) {
	synchronized (forLock) {
	    if (cfgs.get(sName) != null) {
		return;
	    }
	    cfgs.put(sName, hPersInfo);
	}
    }
    
    /**
     * Returns the cached table while its "edited" stamp equals the config file's current
     * modification time. On a mismatch it reads a fresh table and replaces the cache entry; if
     * that re-read fails, or anything throws, it returns null, and doGet then runs the full load
     * path. A re-read table skips checkPersistence and loadJDBC and has no "fct" key.
     */
    private Hashtable getForumHash(String sName) {
	Hashtable hFrm = null;
	synchronized (forLock) {
	    hFrm = (Hashtable) cfgs.get(sName);
	}
	if (hFrm != null) {
	    try {
		// The stamp is compared as a string, so any change in lastModified, earlier or later,
		// triggers a reload.
		if (hFrm.get("edited").equals("" + lookupFile(sName).lastModified())) {
		    return hFrm;
		}
		hFrm = new Hashtable();
		if (readConfig(sName, hFrm)) {
		    synchronized (forLock) {
			cfgs.remove(sName);
			cfgs.put(sName, hFrm);
			return hFrm;
		    }
		} else {
		    return null;
		}
	    } catch (Exception e) {
		return null;
	    }
	} else {
	    return hFrm;
	}
    }
    
    /**
     * Parses key=value lines and then fills defaults. Defaults are applied even when the file
     * cannot be read, but the method then returns false, so callers discard the table. Some keys
     * change type: "labels" becomes a Hashtable and "date" a SimpleDateFormat.
     */
    private boolean readConfig(String sName, Hashtable hPersInfo) {
	String sLabelsFile;
	String sLine;
	String sPath;
	String sValue;
	File file;
	boolean bRet = true;
	
	try {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(
		    new FileInputStream(lookupFile(sName))));
	    while ((sLine = reader.readLine()) != null) {
		sLine = sLine.trim();
		if (sLine.length() > 0) {
		    int iLoc = sLine.indexOf("=");
		    // An "=" must sit strictly inside the line: "a=" and "=b" are skipped, "a = b" stores
		    // key "a" with value "b". Only the first "=" splits, so values may contain more.
		    if (iLoc > 0 && iLoc < sLine.length() - 1) {
			// Lines starting with "#" or "//" are comments.
			if (sLine.charAt(0) != '#' && !sLine.startsWith("//")) {
			    hPersInfo.put(sLine.substring(0, iLoc).trim(), sLine.substring(iLoc + 1).trim());
			}
		    }
		}
	    }
	    reader.close();
	    file = new File(sName);
	    // The stamp getForumHash compares against on later requests.
	    hPersInfo.put("edited", "" + file.lastModified());
	} catch (Exception e) {
	    bRet = false;
	}
	// Every key that later code reads through a cast without a null check gets a default here.
	if (hPersInfo.get("askemail") == null) {
	    hPersInfo.put("askemail", DEFASKEMAIL);
	}
	if (hPersInfo.get("askurl") == null) {
	    hPersInfo.put("askurl", DEFASKURL);
	}
	if (hPersInfo.get("bgcolor") == null) {
	    hPersInfo.put("bgcolor", "#FFFFFF");
	}
	if (hPersInfo.get("bgcolor1") == null) {
	    hPersInfo.put("bgcolor1", "#D8CEC0");
	}
	if (hPersInfo.get("fgcolor") == null) {
	    hPersInfo.put("fgcolor", "#000000");
	}
	// A refresh value that is zero, negative or not an integer falls back to DEFREFRESH, so
	// printHead always writes a positive delay.
	sValue = (String) hPersInfo.get("refresh");
	if (sValue == null) {
	    hPersInfo.put("refresh", DEFREFRESH);
	} else {
	    try {
		if (Integer.parseInt(sValue) <= 0) {
		    hPersInfo.remove("refresh");
		    hPersInfo.put("refresh", DEFREFRESH);
		}
	    } catch (Exception e) {
		hPersInfo.remove("refresh");
		hPersInfo.put("refresh", DEFREFRESH);
	    }
	}
	if (hPersInfo.get("sort") == null) {
	    hPersInfo.put("sort", DEFSORT);
	}
	if (hPersInfo.get("read") == null) {
	    hPersInfo.put("read", DEFREAD);
	}
	sValue = (String) hPersInfo.get("page");
	if (sValue == null) {
	    hPersInfo.put("page", DEFAULT_PAGE);
	} else {
	    try {
		if (Integer.parseInt(sValue) <= 0) {
		    hPersInfo.remove("page");
		    hPersInfo.put("page", DEFAULT_PAGE);
		}
	    } catch (Exception e) {
		hPersInfo.remove("page");
		hPersInfo.put("page", DEFAULT_PAGE);
	    }
	}
	// Built-in English labels; a labels file can override any of them or add more keys, and a
	// missing or unreadable file leaves the defaults.
	Hashtable hForumLabels = new Hashtable();
	hForumLabels.put("Author", "Author");
	hForumLabels.put("e-mail", "e-mail");
	hForumLabels.put("http://", "http://");
	hForumLabels.put("Reply", "Reply");
	hForumLabels.put("Submit", "Submit");
	hForumLabels.put("Clear", "Clear");
	hForumLabels.put("Pages", "Pages");
	hForumLabels.put("Date", "Date");
	hForumLabels.put("Message", "Message");
	hForumLabels.put("Action", "Action");
	hForumLabels.put("Delete", "Delete");
	// After this block "labels" always holds a Hashtable, so getLabel's cast holds.
	if ((sLabelsFile = (String) hPersInfo.get("labels")) == null) {
	    hPersInfo.put("labels", hForumLabels);
	} else {
	    try {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
			new FileInputStream(lookupFile(sLabelsFile))));
		while ((sLine = reader.readLine()) != null) {
		    sLine = sLine.trim();
		    if (sLine.length() > 0) {
			int iLoc = sLine.indexOf("=");
			if (iLoc > 0 && iLoc < sLine.length() - 1) {
			    if (sLine.charAt(0) != '#' && !sLine.startsWith("//")) {
				hForumLabels.put(sLine.substring(0, iLoc).trim(), sLine.substring(iLoc + 1).trim());
			    }
			}
		    }
		}
		reader.close();
	    } catch (Exception e) {
	    }
	    hPersInfo.put("labels", hForumLabels);
	}
	if (hPersInfo.get("title") == null) {
	    hPersInfo.put("title", "Acme forum");
	}
	if (hPersInfo.get("encoding") == null) {
	    hPersInfo.put("encoding", "ISO-8859-1");
	}
	String sDateFormat;
	// The pattern string is replaced by a compiled formatter shared by all requests; an invalid
	// pattern removes the key, and getDate then uses shortDate.
	if ((sDateFormat = (String) hPersInfo.get("date")) != null) {
	    try {
		hPersInfo.remove("date");
		hPersInfo.put("date", new SimpleDateFormat(sDateFormat));
	    } catch (Exception e) {
		hPersInfo.remove("date");
	    }
	}
	sPath = (String) hPersInfo.get("dir");
	if (sPath != null) {
	    // A trailing separator lets callers build file paths by plain concatenation, as in sDir +
	    // sFile.
	    if (!sPath.endsWith(separator)) {
		hPersInfo.remove("dir");
		hPersInfo.put("dir", sPath + separator);
	    }
	}
	// A leading "+" is stripped because Integer.parseInt does not accept it on older Java
	// versions; after this block "offset" holds a parseable integer string.
	sValue = (String) hPersInfo.get("offset");
	if (sValue == null) {
	    hPersInfo.put("offset", DEFOFFSET);
	} else {
	    if (sValue.startsWith("+")) {
		sValue = sValue.substring(1);
	    }
	    try {
		Integer.parseInt(sValue);
		hPersInfo.remove("offset");
		hPersInfo.put("offset", sValue);
	    } catch (Exception e) {
		hPersInfo.remove("offset");
		hPersInfo.put("offset", DEFOFFSET);
	    }
	}
	// Per-row colors fall back to the general colors, so displayMessage can rely on them being
	// set.
	if (hPersInfo.get("oddbgcolor") == null) {
	    hPersInfo.put("oddbgcolor", hPersInfo.get("bgcolor"));
	}
	if (hPersInfo.get("evenbgcolor") == null) {
	    hPersInfo.put("evenbgcolor", hPersInfo.get("bgcolor"));
	}
	if (hPersInfo.get("oddbgcolor1") == null) {
	    hPersInfo.put("oddbgcolor1", hPersInfo.get("bgcolor1"));
	}
	if (hPersInfo.get("evenbgcolor1") == null) {
	    hPersInfo.put("evenbgcolor1", hPersInfo.get("bgcolor1"));
	}
	if (hPersInfo.get("oddfgcolor") == null) {
	    hPersInfo.put("oddfgcolor", hPersInfo.get("fgcolor"));
	}
	if (hPersInfo.get("evenfgcolor") == null) {
	    hPersInfo.put("evenfgcolor", hPersInfo.get("fgcolor"));
	}
	// A dir that is not a listable directory is dropped, which switches this forum to database
	// mode; checkPersistence then demands the database settings.
	if ((sPath = (String) hPersInfo.get("dir")) != null) {
	    try {
		if (lookupFile(sPath).list() == null) {
		    hPersInfo.remove("dir");
		}
	    } catch (Exception e) {
		hPersInfo.remove("dir");
	    }
	}
	return bRet;
    }
    
    /**
     * Returns null for a key absent from the labels table, which the page then prints as "null".
     */
    private String getLabel(Hashtable hPersInfo, String sKey) {
	return (String) ((Hashtable) hPersInfo.get("labels")).get(sKey);
    }
    
    /**
     * Turns the string back into bytes with the request's charset, ISO-8859-1 when the request
     * declares none, and decodes them with the target charset. For example, UTF-8 bytes first read
     * as ISO-8859-1 become two characters; re-encoding restores the two bytes and UTF-8 decoding
     * gives the single character. Any failure returns the input unchanged.
     */
    private String decodeString(String sStr, String sFromCharset, String sToCharset) {
	String sVal = "";
	try {
	    if (sFromCharset == null)
		sFromCharset = "ISO-8859-1";
	    sVal = new String(sStr.getBytes(sFromCharset), sToCharset);
	} catch (Exception e) {
	    sVal = sStr;
	}
	return sVal;
    }
    
    /**
     * Escapes the four characters that can open tags, entities or attribute values, so stored text
     * displays as literal text. An existing entity such as "&lt;" is therefore shown as typed.
     */
    private String prepareMsg(String sMsg) {
	StringBuffer sNew = new StringBuffer();
	int iA;
	if (sMsg.length() == 0) {
	    return "";
	}
	for (iA = 0; iA < sMsg.length(); iA++) {
	    char i = sMsg.charAt(iA);
	    if (i == '>') {
		sNew.append("&gt;");
	    } else if (i == '<') {
		sNew.append("&lt;");
	    } else if (i == '&') {
		sNew.append("&amp;");
	    } else if (i == '"') {
		sNew.append("&quot;");
	    } else {
		sNew.append(i);
	    }
	}
	return sNew.toString();
    }
    
    /**
     * In WML "$" starts a variable reference, and "$$" is the escape that displays a single
     * dollar.
     */
    private String replaceDollar(String sLine) {
	StringBuffer sBuf = new StringBuffer("");
	char c;
	for (int iA = 0; iA < sLine.length(); iA++) {
	    if (((c = sLine.charAt(iA)) == '$')) {
		sBuf.append("$$");
	    } else {
		sBuf.append(c);
	    }
	}
	return sBuf.toString();
    }
    
    /**
     * Font tag built from the general foreground color, used for the page and the form; message
     * rows build their own with odd or even colors.
     */
    private String getFont(Hashtable hPersInfo) {
	String sFont = "<font color=\"" +
			hPersInfo.get("fgcolor") + "\"";
	String sSize = (String) hPersInfo.get("size");
	String sFace = (String) hPersInfo.get("face");
	if (sSize != null) {
	    sFont += " size=\"" + sSize + "\"";
	}
	if (sFace != null) {
	    sFont += " face=\"" + sFace + "\"";
	}
	sFont += ">";
	return sFont;
    }
    
    /**
     * File storage needs only "dir". Database storage needs "table" plus either both "driver" and
     * "url" or a "jndiname".
     */
    private boolean checkPersistence(Hashtable hPersInfo) {
	if (hPersInfo.get("dir") != null) {
	    return true;
	}
	// The parentheses make "table" required for both database variants.
	if ((hPersInfo.get("driver") != null && hPersInfo.get("url") != null
			|| hPersInfo.get("jndiname") != null) && hPersInfo.get("table") != null) {
	    return true;
	}
	return false;
    }
    
    /**
     * Checks that the database settings work before the table is cached, and marks success with an
     * "fct" entry. A repeated call on a marked table returns 0 without a new check.
     */
    private int loadJDBC(Hashtable hPersInfo) {
	if (hPersInfo.get("dir") != null) {
	    return 0;
	}
	// The marker makes the check run only once per loaded table.
	if (hPersInfo.get("fct") != null) {
	    return 0;
	}
	String jndiName = (String) hPersInfo.get("jndiname");
	Object oFct;
	if (jndiName != null) {
	    try {
		DataSource ds = (DataSource) (new InitialContext()).lookup(jndiName);
		if (ds == null) {
		    return 2;
		}
	    } catch (Exception e) {
		return 2;
	    }
	    // JNDI mode has no driver object, so a plain Object serves as the success marker.
	    oFct = new Object();
	} else {
	    try {
		// Loading and instantiating the class lets a JDBC driver register itself with
		// DriverManager, which getConnection then relies on.
		oFct = Class.forName((String) hPersInfo.get("driver")).newInstance();
	    } catch (Exception e) {
		return 1;
	    }
	    if (oFct == null) {
		return 1;
	    }
	}
	Connection con = getConnection(hPersInfo);
	if (con == null) {
	    return 3;
	} else {
	    try {
		con.close();
	    } catch (Exception e) {
	    }
	}
	// The marker is stored only after a test connection has been opened and closed.
	hPersInfo.put("fct", oFct);
	return 0;
    }
    
    /**
     * Opens a new connection on every call, either from a JNDI DataSource looked up anew or from
     * DriverManager with the configured url. Returns null on any failure, and each caller checks
     * for null.
     */
    private Connection getConnection(Hashtable hPersInfo) {
	String sName = (String) hPersInfo.get("user");
	String sPass = (String) hPersInfo.get("password");
	Connection con = null;
	String jndiName;
	if ((jndiName = (String) hPersInfo.get("jndiname")) != null) {
	    try {
		DataSource ds = (DataSource) (new InitialContext()).lookup(jndiName);
		// A DataSource gets credentials only when both user and password are set.
		if (sName == null || sPass == null) {
		    con = ds.getConnection();
		} else {
		    con = ds.getConnection(sName, sPass);
		}
	    } catch (Exception e) {
		return null;
	    }
	} else {
	    try {
		// DriverManager is called without credentials only when both are absent; if exactly one is
		// set it is passed with null for the other.
		if (sName == null && sPass == null) {
		    con = DriverManager.getConnection(
		(String) hPersInfo.get("url"));
		} else {
		    con = DriverManager.getConnection(
		(String) hPersInfo.get("url"),
			sName, sPass);
		}
	    } catch (Exception e) {
		return null;
	    }
	}
	return con;
    }
    
    /**
     * Quotes a database message for a reply by putting ">" before each line. With NEWLINE "\n",
     * "a\nb" becomes ">a\n>b". getDbField has already trimmed the text, and an empty result gives
     * "".
     */
    private String showMsg(Hashtable hPersInfo, String sId) {
	int iA = 0;
	String sLn = getDbField(hPersInfo, "Msg", sId);
	String sRes = "";
	if (sLn.length() > 0) {
	    while ((iA = sLn.indexOf(NEWLINE)) >= 0) {
		if (iA != 0) {
		    sRes += sLn.substring(0, iA);
		}
		// When only a line break is left, the loop stops without adding a ">" for an empty last
		// line, and the break is appended as is.
		if (sLn.equals(NEWLINE)) {
		    break;
		}
		sRes += NEWLINE + ">";
		sLn = sLn.substring(
				iA + NEWLINE.length());
	    }
	    sRes += sLn;
	    return ">" + sRes;
	} else {
	    return "";
	}
    }
    
    /**
     * Reads one column of the row with the given Id. Callers pass only "Msg" as fieldName, which
     * is concatenated into the SQL while the Id is bound. Returns "" when no row exists, the value
     * is NULL or an error occurs; other values are trimmed.
     */
    private String getDbField(Hashtable hPersInfo, String fieldName, String sId) {
	String sVal = "";
	Connection con = getConnection(hPersInfo);
	if (con != null) {
	    try {
		// The table name is concatenated from the config, as elsewhere.
		PreparedStatement ps = con.prepareStatement("select " +
			fieldName + " from " +
			(String) hPersInfo.get("table") + " where Id=?");
		ps.setString(1, sId);
		ResultSet rs = ps.executeQuery();
		if (rs != null) {
		    if (rs.next()) {
			sVal = rs.getString(fieldName);
			if (rs.wasNull()) {
			    sVal = "";
			} else {
			    sVal = sVal.trim();
			}
		    }
		    rs.close();
		}
		ps.close();
		con.close();
	    } catch (Exception e) {
		try { con.close(); } catch (Exception e2) { }
	    }
	}
	return sVal;
    }
    
    /**
     * Inserts a br tag before each NEWLINE. Only the platform separator found in init is matched:
     * with "\r\n" as NEWLINE, a bare "\n" is left as it is.
     */
    private String replaceNewline(String sLine) {
	int iA = 0;
	String sRes = "";
	String sLn = sLine;
	while ((iA = sLn.indexOf(NEWLINE)) >= 0) {
	    sRes += sLn.substring(0, iA) + "<br>" + NEWLINE;
	    sLn = sLn.substring(iA + NEWLINE.length());
	}
	return sRes + sLn;
    }
    
    /**
     * Formats with the shared configured formatter or, if none is set or formatting throws, with
     * shortDate.
     */
    private String getDate(Hashtable hPersInfo, long aLong) {
	Date date = new Date(aLong);
	SimpleDateFormat df = (SimpleDateFormat) hPersInfo.get("date");
	if (df == null) {
	    return shortDate(date);
	} else {
	    try {
		// SimpleDateFormat is not thread-safe, and one instance is shared by all requests for this
		// config, so formatting is serialized on it.
		synchronized (df) {
		    return df.format(date);
		}
	    } catch (Exception e) {
		return shortDate(date);
	    }
	}
    }
    
    /**
     * Fallback pattern such as "Jan 05 14:03:27", in the JVM default locale and time zone.
     */
    private String shortDate(Date d) {
	SimpleDateFormat df = new SimpleDateFormat("MMM dd HH:mm:ss");
	return df.format(d);
    }
    
    /**
     * Same shift as the overload below, but for the given instant instead of the current time.
     */
    private Date getCurrentDate(Hashtable hPersInfo, long aLong) {
	int iOffset = Integer.parseInt((String) hPersInfo.get("offset"));
	Date currentTime = new Date(aLong);
	if (iOffset == 0) {
	    return currentTime;
	} else {
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(currentTime);
	    cal.add(Calendar.HOUR, iOffset);
	    currentTime = cal.getTime();
	    return currentTime;
	}
    }
    
    /**
     * Shifts the current time by "offset" hours, e.g. "-3" moves it three hours back. The stored
     * instant itself changes; this is not a time zone setting. readConfig guarantees the value
     * parses.
     */
    private Date getCurrentDate(Hashtable hPersInfo) {
	int iOffset = Integer.parseInt((String) hPersInfo.get("offset"));
	Date currentTime = new Date();
	if (iOffset == 0) {
	    return currentTime;
	} else {
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(currentTime);
	    cal.add(Calendar.HOUR, iOffset);
	    currentTime = cal.getTime();
	    return currentTime;
	}
    }
    
    /**
     * Without a role list everyone passes. Otherwise the request must hold at least one of the
     * comma-separated roles, and tokens are not trimmed, so "a, b" checks " b" with its leading
     * space.
     */
    private boolean checkRoles(HttpServletRequest request, String sRoles) {
	if (sRoles == null)
	    return true;
	// Stops at the first matching role.
	StringTokenizer st = new StringTokenizer(sRoles, ",");
	while (st.hasMoreTokens())
	    if (request.isUserInRole(st.nextToken()))
		return true;
	return false;
    }
    
    /**
     * Absolute names are used as given; relative ones are resolved against the web application
     * root's real path. If getRealPath returns null, the name resolves as a plain relative path.
     */
    private File lookupFile(String fileName) {
	File file = new File(fileName);
	if (file.isAbsolute())
	    return file;
	else
	    return new File(context.getRealPath("/"), fileName);
    }
    
    /**
     * Canonicalizes the name, resolving ".." and links, and walks up from its parent directory
     * looking for the canonical root. "WEB-INF/f.cfg" passes because its parent lies under the
     * root. "../x.cfg" fails, because the chain starts above the root and never meets it. A null
     * name or an I/O error gives false.
     */
    private boolean isInsideRoot(String fileName) {
	try {
	    String sRoot = context.getRealPath("/");
	    File base = new File(sRoot == null ? "" : sRoot).getCanonicalFile();
	    // Starting from the parent means the root directory itself is not accepted as a config
	    // name, while any file inside it is.
	    File file = lookupFile(fileName).getCanonicalFile().getParentFile();
	    while (file != null) {
		if (file.equals(base))
		    return true;
		file = file.getParentFile();
	    }
	} catch (Exception e) {
	}
	return false;
    }
    
    /**
     * Joins a root and a name with the platform separator. A name already ending in a separator or
     * "/" is appended directly, so ("r", "d/") gives "rd/", while ("r", "f") gives "r" + separator
     * + "f".
     */
    private String getFileName(String sRoot, String fn) {
	if (fn.endsWith(separator))
	    return sRoot + fn;
	if (fn.endsWith("/"))
	    return sRoot + fn;
	return sRoot + separator + fn;
    }
}
