/*
 * Runs a small message forum (guestbook) whose settings come from a key=value config file, chosen
 * by the "config" init parameter or else by the request's query string. The first request for a
 * config parses it into a Hashtable, checks that storage is usable, and caches it in a map kept in
 * the servlet context. Later requests reuse that table until the file's modification time changes.
 * Posts live either as one file per message in a "dir" directory or as rows in a JDBC table,
 * reached by driver URL or JNDI DataSource. doGet renders HTML (message list with paging, reply
 * form, single message), while clients whose Accept header mentions WML are sent to wmlForum for
 * size-capped WML cards. Both paths store new posts through putData, which re-decodes and
 * HTML-escapes the fields first.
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

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;
import javax.sql.DataSource;

public class ForumServlet extends HttpServlet implements forumConst {

	/**
	 * Static lock that getId holds while building ids, so concurrent requests build them one at a
	 * time.
	 */
	public static Object SessionIdLock = new Object();
	/**
	 * Defaults only; init overwrites both statics with the JVM's line and file separators, and
	 * NEWLINE is what replaceNewline and showMsg split message text on.
	 */
	private static String NEWLINE = "\n";
	private static String separator = "/";

	/**
	 * Maps a config file name, exactly as the request gave it, to its parsed settings table. The
	 * same object is stored as a servlet context attribute, so every instance in the web
	 * application shares one cache.
	 */
	private Hashtable cfgs = null;
	private ServletContext context = null;
	/**
	 * Lock for the compound get/put steps on cfgs; it is also shared through the context, so all
	 * instances synchronize on the same object.
	 */
	private Object forLock = null;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		context = config.getServletContext();

		NEWLINE = System.getProperty("line.separator");
		separator = System.getProperty("file.separator");

		// Reusing objects already in the context, rather than always creating new ones, is what
		// lets several servlet instances share one config cache and one lock.
		forLock = context.getAttribute("frmlcks2005");
		if (forLock == null) {
			forLock = new Object();
			context.setAttribute("frmlcks2005", forLock);
		}
		cfgs = (Hashtable)context.getAttribute("frmcfgs2005");
		if (cfgs == null) {
			cfgs = new Hashtable();
			context.setAttribute("frmcfgs2005", cfgs);
		}
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		// Bodies over 16*1024 = 16384 bytes are refused with an HTML error page. getContentLength
		// returns -1 when the length is unknown, so such requests pass this check.
		if (req.getContentLength() > 16*1024) {
			ServletOutputStream out;
			
			res.setContentType("text/html");
			out = res.getOutputStream();
			out.println("<html><head><title>Too big</title></head>");
			out.println("<body><h1>Error - content length &gt;16k not ");
			out.println("</h1></body></html>");
			return;
		}

		// After the size check a POST is handled exactly like a GET; form fields are then read
		// with getParameter, which sees the posted body.
		doGet(req, res);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		String requestUrl = "";		// Request url
		String queryString = "";	// Query string
		String initFile = "";		// Configuration file
		String pageStr = "";		// Page number
		String actStr = "";			// Put/Get
		String replyFile = "";		// Message id in get mode or full file name in show mode

		PrintWriter writer;			// Response writer
		Hashtable forHash = null;	// Forum table

		// The rebuilt request URL is cut at any "?" and used as the base for every link and form
		// action the page emits.
		String forUrl = HttpUtils.getRequestURL(req).toString();
		int indx;

		if ((indx = forUrl.indexOf("?")) > 0) {
			requestUrl = forUrl.substring(0, indx);
		}
		else {
			requestUrl = forUrl;
		}

		queryString = req.getQueryString();

		String accept = req.getHeader("Accept");
		// A substring match, so an Accept value such as "text/vnd.wap.wml" routes the whole
		// request to the WML renderer.
		if (accept != null && accept.indexOf("wap.wml") >= 0) {
			wmlForum(requestUrl, queryString, req, res);
			return;
		}

		// Query string is required or config must be specified as init parameter
		if (queryString == null && getInitParameter("config") == null) {
			res.setContentType("text/html");
			writer = res.getWriter();
			writer.println(errorMessage("<br>Can not read config file"));
			writer.flush();
			writer.close();
			return;
		}

		// If config is specified as a init parameter, configuration file can not be changed
		if ((initFile = getInitParameter("config")) == null) {
			// The file name is the text after "config=" up to the next "&". With no such key the
			// entire query string is the name, so "?forum.cfg" selects "forum.cfg".
			initFile = getFromQuery(queryString, "config=");
			if (initFile.length() == 0) {
				initFile = queryString;
			}
			// A name taken from the request must resolve to a file below the web application's
			// root directory, or the request is refused before any file is read.
			if (!isInsideRoot(initFile)) {
				res.setContentType("text/html");
				writer = res.getWriter();
				writer.println(errorMessage("<br>Can not read config file"));
				writer.flush();
				writer.close();
				return;
			}
		}

		// The page number is read only from the raw query string. The action is tried first
		// through getParameter, so the hidden act=put field in a posted form is seen, and falls
		// back to the query string.
		pageStr = getFromQuery(queryString, "pg=");
		actStr = req.getParameter("act");

		if (pageStr.length() == 0) {
			pageStr = "1";
		}
		if (actStr == null) {
			actStr = getFromQuery(queryString, "act=");
		}
		if (actStr.length() == 0) {
			actStr = "get";
		}

		// check whether main hash table has been registered
		if ((forHash = getForumHash(initFile)) == null) {
			// The order read, check storage, load JDBC, then register means a config that fails
			// any step is never cached and is tried again on the next request.
			forHash = new Hashtable();

			if(!readConfig(initFile, forHash)) {
				res.setContentType("text/html");
				writer = res.getWriter();
				writer.println(errorMessage("<br>Could not read config file"));
				writer.flush();
				writer.close();
				return;
			}

			if (!checkPersistence(forHash)) {
				res.setContentType("text/html");
				writer = res.getWriter();
				writer.println(errorMessage("<br>Check out persistence settings"));
				writer.flush();
				writer.close();
				return;
			}

			int rc = loadJDBC(forHash);
			if (rc != 0) {
				res.setContentType("text/html");
				writer = res.getWriter();

				// loadJDBC codes: 1 means the driver class could not be loaded, 2 means the JNDI
				// lookup failed, and any other non-zero value (3) means no test connection could
				// be opened.
				if (rc == 1) {
					writer.println(errorMessage("<br>Could not load JDBC driver"));
				}
				else if (rc == 2) {
					writer.println(errorMessage("<br>Could not find datasource"));
				}
				else {
					writer.println(errorMessage("<br>Can not connect to database"));
				}
				writer.flush();
				writer.close();
				return;
			}

			registerForum(initFile, forHash);
		}

		// check whether this user is authorized
		{
			String authRole;
			String authPage;

			// The "authorized" setting names a session attribute; its absence means the visitor
			// has not logged in. A "login" value starting with "http" in any case, which also
			// covers https, is treated as a full URL and redirected to. Any other value is
			// forwarded to as a path inside this context.
			if ((authRole = (String)forHash.get("authorized")) != null) {
				HttpSession session = req.getSession(true);
				Object authObj = session.getAttribute(authRole);
				if (authObj == null) {
					if ((authPage = (String)forHash.get("login")) != null) {

						if (authPage.toUpperCase().startsWith("HTTP")) {
							res.sendRedirect(res.encodeRedirectURL(authPage));
						}
						else {
							RequestDispatcher view =
								getServletConfig().getServletContext().getRequestDispatcher(authPage);
							view.forward(req, res);
						}
					}
					else {
						res.setContentType("text/html");
						writer = res.getWriter();
						writer.println("<html>");
						writer.println("<p><font face=\"Arial\" size=+2>You are not authorized</font>");
						writer.println("<p><p>&copy;&nbsp;<a href=mailto:info@forumsoft.example>Forumsoft</a>&nbsp;&nbsp;ver. 2.8");
						writer.println("</html>");
						writer.flush();
						writer.close();
					}
					// Returning here matters because a redirect or forward has already committed
					// the response.
					return;
				}
			}
		}

		String charset;
		// An explicit charset must be set before getWriter is called, or the writer keeps the
		// container's default encoding.
		if ((charset = (String)forHash.get("charset")) != null) {
			res.setContentType("text/html; charset=" + charset);
		}
		else {
			res.setContentType("text/html");
		}
		writer = res.getWriter();
		writer.println("<html>");

		String url = req.getParameter("Url");
		String msg = req.getParameter("Message");
		String mail = req.getParameter("Mail");
		String author = req.getParameter("Author");
			
		// Add new post
		if (actStr.equalsIgnoreCase("put")) {

			// A blank or whitespace-only message is not stored, but the page is still rendered as
			// for a normal view.
			msg = (msg == null) ? "" : msg.trim();
			if (msg.length() != 0) {
				putData(forHash, req.getCharacterEncoding(), msg, (author == null) ? "" : author.trim(),
					(mail == null) ? "" : mail.trim(), (url == null) ? "" : url.trim());
			}

			// "read" always holds a value because readConfig fills in a default, so the String
			// cast and equals cannot meet null. After a post the list always shows page 1.
			if (((String)forHash.get("read")).equals("1")) {
				writer.println(printHead(requestUrl, initFile, forHash, res));
				writer.println(printTitle(forHash));
				writer.println(getData(forHash, "1", (requestUrl), initFile, res));
			}
			else {
				writer.println(printTitle(forHash));
			}

			// Users outside the "post" role list see no form. The rpl id, if present, makes getAdd
			// prefill the textarea with the quoted message.
			if (checkRoles(req, (String)forHash.get("post"))) {
				replyFile = getFromQuery(queryString, "rpl=");
				writer.println(getAdd(forHash, initFile, requestUrl, replyFile, req, res));
			}

			String footer;
			if ((footer = (String)forHash.get("footer")) != null) {
				writer.println(getTextFile(footer));
			}

			writer.println("</font></body>");
		}

		// Show all posts
		else if (actStr.equalsIgnoreCase("get")) {

			if (((String)forHash.get("read")).equals("1")) {
				writer.println(printHead(requestUrl, initFile, forHash, res));
				writer.println(printTitle(forHash));
				writer.println(getData(forHash, pageStr, requestUrl, initFile, res));
			}
			else {
				writer.println(printTitle(forHash));
			}

			if (checkRoles(req, (String)forHash.get("post"))) {
				replyFile = getFromQuery(queryString, "rpl=");
				writer.println(getAdd(forHash, initFile, (requestUrl), replyFile, req, res));
			}

			String footer;
			if ((footer = (String)forHash.get("footer")) != null) {
				writer.println(getTextFile(footer));
			}

			writer.println("</font></body>");
		}

		// Show whole message
		else if (actStr.equals("show")) {
			writer.println(showFile(forHash, getFromQuery(queryString, "fn=")));
		}

		writer.println("</html>");
		writer.flush();
		writer.close();
	}

	/**
	 * Resolves the config and loads it the same way doGet does, but collapses every failure into
	 * errFlg and a single error card. The WML prolog is written first, so the error card still
	 * forms a complete deck.
	 */
	private void wmlForum(String requestUrl, String queryString, HttpServletRequest req, HttpServletResponse res)
		throws IOException {

		Hashtable forHash = null;	// Forum table
		String initFile = "";		// Configuration file
		boolean errFlg = false;
		boolean cfgOutside = false;

		res.setContentType("text/vnd.wap.wml");

		PrintWriter writer = res.getWriter();

		writer.println("<?xml version=\"1.0\"?>");
		writer.println("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">");
		writer.println("<wml>");
		writer.println("<head>");
		writer.println("<meta http-equiv=\"Cache-Control\" content=\"max-age=0\" forua=\"true\"/>");
		writer.println("</head>");

		if (queryString == null && getInitParameter("config") == null) {
			errFlg = true;
		}

		if ((initFile = getInitParameter("config")) == null) {
			initFile = getFromQuery(queryString, "config=");
			if (initFile.length() == 0) {
				initFile = queryString;
			}
			// With no query string and no init parameter, initFile ends up null and isInsideRoot
			// rejects it, so cfgOutside also keeps getForumHash from being called with that name.
			if (!isInsideRoot(initFile)) {
				cfgOutside = true;
				errFlg = true;
			}
		}

		// check pages
		String pgNum = getFromQuery(queryString, "pg=");
		// check file name for show
		String fileName = getFromQuery(queryString, "fn=");
		// check action (put, get, show)
		String action = req.getParameter("act");

		if (pgNum.length() == 0) {
			pgNum = "1";
		}
		if (action == null) {
			action = getFromQuery(queryString, "act=");
		}
		if (action.length() == 0) {
			action = "get";
		}

		// check whether main hash table has been registered
		if (!cfgOutside && (forHash = getForumHash(initFile)) == null) {
			forHash = new Hashtable();

			if(!readConfig(initFile, forHash)) {
				errFlg = true;
			}
			else if (!checkPersistence(forHash)) {
				errFlg = true;
			}
			else {
				int rc = loadJDBC(forHash);
				if (rc != 0) {
					errFlg = true;
				}
				else {
					registerForum(initFile, forHash);
				}
			}
		}

		if (errFlg) {
			writer.println("<card id=\"error\" title=\"Error\">");
			writer.println("<p>Invalid configuration file</p>");
			writer.println("</card>");
		}
		else {
			// Any unrecognised action falls back to the list card, just like "get".
			if (action.equals("get")) {
				showWml(forHash, pgNum, requestUrl, initFile, req, writer);
			}
			else if (action.equals("put")) {
				addWml(requestUrl, initFile, writer);
			}
			else if (action.equals("show")) {
				writer.println(showWmlFile(forHash,  fileName));
			}
			else {
				showWml(forHash, pgNum, requestUrl, initFile, req, writer);
			}
		}

		writer.println("</wml>");

		writer.flush();
		writer.close();
	}

	/**
	 * Builds a WML card for one message. In database mode the Msg column is cut to MAX_WML
	 * characters plus "...". In file mode the header line is skipped and body lines are added
	 * until the buffer passes MAX_WML. A name containing ".." gives an empty card body.
	 */
	private String showWmlFile(Hashtable forHash, String file) {

		String dir = null;
		StringBuffer showBuf = new StringBuffer("");
		StringBuffer sb = new StringBuffer("");
		String oneMsg;
	
		sb.append("<card id=\"msg\" title=\"Show message\">\n");
		sb.append("<p>\n");

		if ((dir = (String)forHash.get("dir")) == null) {
			oneMsg = getDbField(forHash, "Msg", file);
			if (oneMsg.length() > MAX_WML) {
				oneMsg = oneMsg.substring(0, MAX_WML);
				oneMsg += "...";
			}
			// In WML a "$" starts a variable reference; replaceDollar doubles it so the text is
			// shown literally.
			showBuf.append(replaceDollar(oneMsg) + NEWLINE);
		}
		else if (file.indexOf("..") < 0) {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(dir + file))));
				
				br.readLine();

				while ((oneMsg = br.readLine()) != null) {
					if (showBuf.length() > MAX_WML) break;
					showBuf.append(replaceDollar(oneMsg) + "<br/>\n");
				}
				// oneMsg is non-null only when the loop ended by break, so "..." marks a cut-off
				// message.
				if (oneMsg != null) {
					showBuf.append("...\n");
				}
				br.close();
			}
			catch (Exception e) {
			}
		}

		showBuf.append("</p>");

		sb.append(showBuf.toString());
		sb.append("\n");
		sb.append("</card>\n");

		return sb.toString();
	}

	/**
	 * Writes the list card. postWml runs first so a message submitted from the post card appears
	 * in this same response. Pages are not of fixed size: each one takes messages until the next
	 * would push the text past MAX_WML, and pgNum is a 1-based message position, not a page count.
	 */
	private void showWml(Hashtable forHash, String pgNum, String postUrl, String suf, HttpServletRequest req, PrintWriter writer) {

		StringBuffer wBuffer = new StringBuffer("");
		String dir = null;
		String forTitle = null;
		String nextSuffix = "";
		int currPage = 0;
		int nPage;
		int nPages;
		boolean tooBig = false;
		boolean getFromFile = false;
		Vector files = new Vector();

		if (getInitParameter("config") == null) {
			// "&amp;" rather than "&" because WML is XML, where a bare ampersand in an attribute
			// is not allowed.
			nextSuffix = "config="+ suf + "&amp;";
		}

		// Handle new message
		postWml(forHash, req);

		// calculate next page
		try {
			nPage = Integer.parseInt(pgNum);
			if (nPage <= 0) {
				nPage = 1;
			}
		}
		catch (Exception e) {
			nPage = 1;
		}

		// fill up vector
		if ((dir = (String)forHash.get("dir")) == null) {
			getFromFile = false;
			getSortedVector(forHash, files);
		}
		else {
			getFromFile = true;
			String[] oFiles = (lookupFile(dir)).list();
			getSortedVector(oFiles, files);
		}

		if ((nPages = files.size()) > 0) {

			String oneMsg; 

			// Place new message on top?
			if (((String)forHash.get("sort")).equals("1")) {
				int k, i;

				// Newest first: with 10 messages and pg=1, k=9, so indexes 9, 8, ... are shown. If
				// four fit, currPage ends at 5, and the next link's pg=5 gives k=5 and continues
				// at index 5.
				k = nPages - nPage;
				currPage = nPage;
				for (i = k; i >= 0; i--) {
					if (getFromFile) {
						oneMsg = "<p>"+ wmlMessage((String)files.elementAt(i), postUrl, forHash, suf) +"</p>";
					}
					else {
						oneMsg = "<p>"+ wmlMessage((Vector)files.elementAt(i), postUrl, forHash, suf) +"</p>";
					}

					if ((wBuffer.length() + oneMsg.length()) > MAX_WML) {
						tooBig = true;
						break;
					}
					wBuffer.append(oneMsg + NEWLINE);
					currPage++;
				}
			}
			else {
				// Oldest first: pg=1 starts at index 0. After four messages currPage is 5, and the
				// next request starts at index 4, right after the last one shown.
				currPage = nPage;
				// Display one page only
				for (int i = (currPage - 1); i < nPages; i++) {
					if (getFromFile) {
						oneMsg = "<p>"+ wmlMessage((String)files.elementAt(i), postUrl, forHash, suf) +"</p>";
					}
					else {
						oneMsg = "<p>"+ wmlMessage((Vector)files.elementAt(i), postUrl, forHash, suf) +"</p>";
					}

					if ((wBuffer.length() + oneMsg.length()) > MAX_WML) {
						tooBig = true;
						break;
					}
					wBuffer.append(oneMsg + NEWLINE);
					currPage++;
				}
			}
		}

		// readConfig always fills in a default "title", so length() is never called on null here.
		if ((forTitle = (String)forHash.get("title")).length() == 0) {
			writer.println("<card id=\"getforum\" title=\"Forum\">");
		}
		else {
			writer.println("<card id=\"getforum\" title=\"" + forTitle + "\">");
		}

		// A "Next page" action appears only when a message was held back because of size;
		// otherwise the action just reloads the list. getId makes every generated URL differ from
		// the last.
		if (tooBig) {
			writer.println("<do type=\"accept\" label=\"Next page\">");
			writer.println("<go href=\""+ postUrl + "?" + nextSuffix + "pg=" + currPage + "&amp;=fct=" + getId() + "\"/>");
		}
		else {
			writer.println("<do type=\"accept\" label=\"Refresh\">");
			writer.println("<go href=\""+ postUrl + "?" + nextSuffix + "fct=" + getId() +"\"/>");
		}
		writer.println("</do>");

		if (forTitle.length() != 0) {
			writer.println("<p align=\"center\"><b>" + forTitle +"</b></p>");
		}

		if (checkRoles(req, (String)forHash.get("post"))) {
			writer.print("<p><a href=\"" + postUrl + "?"+ nextSuffix + "act=put&amp;fct=" + getId() + "\">");
			writer.println("Post new</a></p>");
		}

		if (((String)forHash.get("read")).equals("1")) {
			if (wBuffer.length() > 0) {
				writer.println(wBuffer.toString()); 
			}
			else {
				writer.println(" ");
			}
		}
		writer.println("</card>");
	}

	/**
	 * Stores a message sent from the WML post card. Each field is trimmed and missing ones become
	 * empty, and nothing is written unless the trimmed message has text.
	 */
	private void postWml(Hashtable forHash, HttpServletRequest req) {
	
		String postUrl;
		String postMail;
		String postMsg;
		String postAuthor;
	
		if ((postMsg = req.getParameter("Message")) != null) {
			postMsg = postMsg.trim();
			if (postMsg.length() > 0) {
				if ((postAuthor = req.getParameter("Author")) == null) {
					postAuthor = "";
				}
				else {
					postAuthor = postAuthor.trim();
				}
	
				if ((postUrl = req.getParameter("Url")) == null) {
					postUrl = "";
				}
				else {
					postUrl = postUrl.trim();
				}
	
				if ((postMail = req.getParameter("Mail")) == null) {
					postMail = "";
				}
				else {
					postMail = postMail.trim();
				}
				putData(forHash, req.getCharacterEncoding(), postMsg, postAuthor, postMail, postUrl);
			}
		}
	}

	/**
	 * The input elements set WML variables such as sMsg, and the postfields send their values as
	 * the Message, Mail, Author and Url parameters. The form targets act=get, so showWml's postWml
	 * call stores the message and the list is shown right after.
	 */
	private void addWml(String postUrl, String suf, PrintWriter out) {

		String nextSuffix = "";

		if (getInitParameter("config") == null) {
			nextSuffix = "config="+ suf + "&amp;";
		}

		out.println("<card id=\"postdata\" title=\"Post message\">");

		out.println("<do type=\"accept\" label=\"Post\">");
		out.println("<go href=\"" + postUrl + "?act=get&amp;" + nextSuffix + "fct=" +
					getId() + "\" method=\"post\">");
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

	private String errorMessage(String error) {
		StringBuffer sb = new StringBuffer("");

		sb.append("<html>\n");
		sb.append(error);
		sb.append("</html>");

		return sb.toString();
	}

	/**
	 * HTML single-message view. In database mode it looks up the Msg column by id and turns line
	 * breaks into <br>. In file mode it prints the header line, a blank gap, then each body line.
	 * A name containing "..", or a read error, leaves only the html tags.
	 */
	private String showFile(Hashtable forHash, String file) {

		String dir = null;
		StringBuffer sb = new StringBuffer("");

		sb.append("<html>\n");

		if ((dir = (String)forHash.get("dir")) == null) {
			sb.append(replaceNewline(getDbField(forHash, "Msg", file)));
			sb.append("\n");
		}
		else if (file.indexOf("..") < 0) {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(dir + file))));

				sb.append(br.readLine() + "<br><br>\n");
	
				String oLine;
	
				while ((oLine = br.readLine()) != null){
					sb.append(oLine);
					sb.append("<br>\n");
				}
				br.close();
			}
			catch (Exception e) {
			}
		}

		sb.append("</html>\n");
		return sb.toString();
	}

	/**
	 * Finds the first place the text occurs anywhere in the query, not only at a parameter
	 * boundary, and returns what follows up to the next "&", with no URL decoding. For
	 * "config=a.cfg&pg=2" and "pg=" the result is "2"; a missing key or null query gives "".
	 */
	private String getFromQuery(String qString, String what) {

		int i, end;

		if (qString == null) {
			return "";
		}

		if ((i = qString.indexOf(what)) >= 0) {
			qString = qString.substring(i + what.length());
			if ((end = qString.indexOf("&")) < 0) {
				return qString;
			}
			else {
				return qString.substring(0,end);
			}
		}
		return "";
	}

	/**
	 * Builds the HTML head with a meta refresh that reloads the list after the configured
	 * "refresh" seconds. readConfig keeps that value a positive integer.
	 */
	private String printHead(String execUrl, String suf, Hashtable forHash, HttpServletResponse res) {

		String forTitle = (String)forHash.get("title");
		String styleUrl = (String)forHash.get("style");
		String nextSuffix = "";

		StringBuffer sb = new StringBuffer("");

		if (getInitParameter("config") == null) {
			// Carries the config name into generated links only when it came from the query
			// string; with an init parameter the servlet finds the file itself.
			nextSuffix = "config="+ suf + "&";
		}

		sb.append("<head>\n");
		sb.append("<META HTTP-EQUIV=\"REFRESH\" CONTENT=\"" + forHash.get("refresh") +
			";URL=" + res.encodeURL(execUrl+"?" + nextSuffix + "act=get") +"\">\n");
		sb.append("<title>");
		sb.append(forTitle);
		sb.append("</title>\n");

		if (styleUrl != null) {
			sb.append("<link rel=\"stylesheet\" href=\"");
			sb.append(styleUrl);
			sb.append("\" type=\"text/css\">\n");
		}
		sb.append("</head>\n");

		return sb.toString();
	}

	/**
	 * Opens the body with the configured background colour and base font, then adds the optional
	 * "header" file and the title as a centred heading. The font tag opened here is closed by the
	 * "</font></body>" that doGet writes.
	 */
	private String printTitle(Hashtable forHash) {

		String header;
		String fontTag = getFont(forHash);

		StringBuffer sb = new StringBuffer("");

		sb.append("<body bgcolor=\"" + forHash.get("bgcolor") + "\">\n");
		sb.append(fontTag);

		if ((header = (String)forHash.get("header")) != null) {
			sb.append(getTextFile(header));
		}

		String forTitle = (String)forHash.get("title");

		if (forTitle.length() > 0) {
			sb.append("<br><center><h2>" + forTitle  + "</h2></center>\n");
		}
		sb.append("<br><br>\n");

		return sb.toString();
	}

	/**
	 * Returns a whole text file with each line ending in "\n". A missing or unreadable file yields
	 * "", so header and footer files are optional.
	 */
	private String getTextFile(String fname) {
		StringBuffer sb = new StringBuffer("");

		String oneLine;

		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(fname))));

			while ((oneLine = br.readLine()) != null){
				sb.append(oneLine);
				sb.append("\n");
			}

			br.close();
		}
		catch (Exception e) {
		}

		return sb.toString();
	}

	/**
	 * Builds the post form, which submits to this servlet with a hidden act=put field. The Author
	 * field is prefilled with the container's remote user name when there is one. When rpl names a
	 * message, the textarea holds its quoted text: from the database through showMsg, or from dir
	 * + rpl + ".htm" through showFile.
	 */
	private String getAdd(Hashtable forHash, String suf, String execUrl, String rpl, HttpServletRequest req, HttpServletResponse res)
		throws IOException {

		StringBuffer sb = new StringBuffer("");
		String fontTag = getFont(forHash);
		String forDir = (String)forHash.get("dir");
		String userName = req.getRemoteUser();
		String nextSuffix = "";

		if (getInitParameter("config") == null) {
			nextSuffix = "?" + "config="+ suf;
		}

		if (userName == null) {
			userName = "";
		}

		sb.append("<center><form name='addforum' action=\"" + res.encodeURL((execUrl+nextSuffix)) +
			"\" method=\"post\">\n");

		sb.append("<table width=\"100%\" border=\"0\">\n");

		sb.append("<tr><td colspan=\"2\">");
		sb.append(fontTag);
		sb.append("\n");
		sb.append("<textarea name=\"");
		sb.append("Message");
		sb.append("\" cols=70 rows=5>");
		if (rpl.length() > 0) {
			if (forDir == null) {
				sb.append(showMsg(forHash, rpl));
			}
			else if (rpl.indexOf("..") < 0) {
				sb.append(showFile(forDir+rpl+".htm"));
			}
			sb.append("\n");
		}
		sb.append("</textarea>");
		sb.append("</font></td></tr>\n");

		sb.append("<tr><td align=right>");
		sb.append(fontTag);
		sb.append(getLabel(forHash, "Author") +":</font></td><td align=\"left\">");
		sb.append(fontTag);
		sb.append("<input type=\"TEXT\" value=\"" + userName +"\" name=\"Author\" size=\"28\" maxlenght=\"");
		sb.append("80\">&nbsp;&nbsp;" + getLabel(forHash, "e-mail") +
			":&nbsp;<input type=\"TEXT\" value=\"\" name=\"Mail\" size=\"23\" maxlenght=\"80\">");
		sb.append("</font></td></tr>\n");

		sb.append("<tr><td align=right>");
		sb.append(fontTag);
		sb.append(getLabel(forHash, "http://")+ "</font></td><td align=\"left\">");
		sb.append(fontTag);
		sb.append("<input type=\"TEXT\" value=\"\" name=\"Url\" size=\"65\" maxlenght=\"127\">");
		sb.append("</font></td></tr>\n");

		sb.append("<tr><td colspan=\"2\" align=\"center\">");
		sb.append(fontTag);
		sb.append("<input type=\"hidden\" name=\"");
		sb.append("act");
		sb.append("\" value=\"");
		sb.append("put");
		sb.append("\">");
		sb.append("&nbsp;<input type=\"SUBMIT\" name=\"Submit\" value=\"" + getLabel(forHash, "Submit") +"\">");
		sb.append("&nbsp;<input type=\"RESET\" name=\"Clear\" value=\"" + getLabel(forHash, "Clear") +"\">");
		sb.append("</font></td></tr>\n");
		sb.append("</table>\n");
		sb.append("</form></center>\n");

		if (rpl.length() > 0) {
			// set focus
			sb.append("<script language=\"JavaScript\">\n");
			sb.append("document.forms['addforum'].");
			sb.append("Message");
			sb.append(".focus();\n");
			sb.append("</script>\n");
		}

		sb.append("&nbsp;&copy;&nbsp;<a href=mailto:info@forumsoft.example>Forumsoft</a>&nbsp;&nbsp;ver. 2.8\n");

		return sb.toString();
	}

	/**
	 * Loads every row ordered by Moment. Each row becomes a six-element Vector in the fixed order
	 * Id, Moment, Author, Email, Url, Msg, and displayMessage and wmlMessage read it by those
	 * indexes. A failed connection leaves the list empty; a failure midway leaves the rows read so
	 * far.
	 */
	private void getSortedVector(Hashtable forHash, Vector fileList) {

		Connection dbConn = null;

		if ((dbConn = getConnection(forHash)) == null) {
			return;
		}

		PreparedStatement dbPreSt = null;
		ResultSet dbRs = null;

		try {
			dbPreSt = dbConn.prepareStatement("select Id,Moment,Author,Email,Url,Msg from " +
				(String)forHash.get("table") + " order by Moment ");
			dbRs = dbPreSt.executeQuery();
	
			if (null != dbRs) {
	
				while (dbRs.next()) {
					Vector v = new Vector();
	
					v.addElement(dbRs.getObject("Id"));
					v.addElement(dbRs.getObject("Moment"));
					v.addElement(dbRs.getObject("Author"));
					v.addElement(dbRs.getObject("Email"));
					v.addElement(dbRs.getObject("Url"));
					v.addElement(dbRs.getObject("Msg"));

					fileList.addElement(v);
				}
				dbRs.close();
			}
	
			dbPreSt.close();
			dbConn.close();
		}
		catch (Exception e) {
			try { dbConn.close(); } catch (Exception e2) { }
		}
	}

	/**
	 * Copies the directory listing without "." and "..", then orders it with NameComparator.
	 * Positions in this list are the message numbers that paging works on.
	 */
	private void getSortedVector(String[] oFiles, Vector fileList) {
		
		for (int i = 0; i < oFiles.length; i++) {
			if (!oFiles[i].equals(".") && !oFiles[i].equals("..")) {
				fileList.addElement(oFiles[i]);
			}
		}
		Collections.sort(fileList, new NameComparator());
	}

	/**
	 * Renders one HTML page of messages and, when there is more than one page, the numbered page
	 * links. nPage (messages per page) comes from config and readConfig keeps it a positive
	 * integer. An unparsable or non-positive page request becomes page 1.
	 */
	private String getData(Hashtable forHash, String pgNum, String execUrl, String suf, HttpServletResponse res) throws IOException {

		String forDir = (String)forHash.get("dir");
		int nPage;
		int nPages;
		int nLinks;
		int iEach = 0;
		int iStart = 0;
		int iFini = 0;
		String nextSuffix = "";
		StringBuffer sb = new StringBuffer("");

		Vector files = new Vector();

		if (getInitParameter("config") == null) {
			nextSuffix = "config="+ suf +"&";
		}

		nPage = Integer.parseInt((String)forHash.get("page"));
		
		// calculate next page
		try {
			iEach = Integer.parseInt(pgNum);
			if (iEach <= 0) {
				iEach = 1;
			}
		}
		catch (Exception e) {
			iEach = 1;
		}

		// fill up vector
		if (forDir == null) {
			getSortedVector(forHash, files);
		}
		else {
			String[] oFiles = (lookupFile( forDir)).list();
			getSortedVector(oFiles, files);
		}

		if ((nPages = files.size()) == 0) {
			return sb.toString();
		}

		// number of page links
		nLinks = nPages / nPage;
		if (nLinks * nPage < nPages) {
			nLinks++;
		}

		// Place new message on top
		if (((String)forHash.get("sort")).equals("1")) {
			// Newest first, counting back from the end: with 23 messages and 10 per page, page 1
			// covers indexes 22 down to 13 and page 2 covers 12 down to 3. Page 3 starts at 2, and
			// its lower bound of -7 is clamped to 0. A page past the end makes iStart negative, so
			// nothing is shown.
			iStart = nPages - (iEach - 1) * nPage - 1;
			iFini = iStart - nPage + 1;

			if (iFini < 0) {
				iFini = 0;
			}

			for (int i = iStart; i >= iFini; i--) {
				if (forDir != null) {
					sb.append(displayMessage(i, forDir + files.elementAt(i), execUrl, forHash, suf, res));
				}
				else {
					sb.append(displayMessage(i, (Vector)files.elementAt(i), execUrl, forHash, suf, res));
				}
			}

			// Display page numbers
			if (iEach != 1 || iFini > 0) {
				sb.append("<br>");
				sb.append(getLabel(forHash, "Pages"));
				sb.append(": \n");

				for (int i = 1; i <= nLinks; i++) {
					sb.append("&nbsp;");
					if (i == iEach) {
						sb.append(i + "&nbsp;\n");
					}
					else {
						sb.append("<a href=\"" + res.encodeURL( (execUrl+"?" + nextSuffix + "pg=" + i)) +"\">"+ i +"</a>&nbsp;\n");
					}
				}
			}
		}
		// Place new message at the bottom
		else {
			// Oldest first: page 3 of 23 messages at 10 per page starts at index 20, and its end
			// of 30 is capped to 23.
			iStart = (iEach - 1) * nPage;
			iFini = iStart + nPage;
			if (iFini > nPages) {
				iFini = nPages;
			}

			for (int i = iStart; i < iFini; i++) {
				if (forDir != null) {
					sb.append(displayMessage(i,  (forDir + files.elementAt(i) ), execUrl, forHash, suf, res));
				}
				else {
					sb.append(displayMessage(i, (Vector)files.elementAt(i), execUrl, forHash, suf, res));
				}
			}
			// Display page numbers
			if (iEach != 1 || iFini < nPages) {
				sb.append("<br>");
				sb.append(getLabel(forHash, "Pages"));
				sb.append(": \n");

				for (int i = 1; i <= nLinks; i++) {
					sb.append("&nbsp;");
					if (i == iEach) {
						sb.append(i + "&nbsp;\n");
					}
					else {
						sb.append("<a href=\"" + res.encodeURL((execUrl+"?" + nextSuffix + "pg=" + i)) +"\">"+ i +"</a>&nbsp;\n");
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Builds a WML list entry for a database row: a link to the show action by Id, labelled with
	 * the formatted Moment and the author's name. The Moment element must be a String holding
	 * epoch milliseconds, as putData stores it.
	 */
	private String wmlMessage(Vector msg, String postUrl, Hashtable forHash, String suf) {

		String oneMsg = "";
		String oneDate = "";
		String oneAuthor;
		String nextSuffix = "";
		oneDate = getDate(forHash, Long.parseLong(((String)msg.elementAt(1)).trim()));
		oneAuthor = (String)msg.elementAt(2);
	
		if (getInitParameter("config") == null) {
			nextSuffix = "config="+ suf + "&amp;";
		}

		if (oneAuthor == null) {
			oneAuthor = "";
		}

		oneMsg = "<a href=\""+ postUrl + "?act=show&amp;" + nextSuffix + "fn=" + msg.elementAt(0) + "&amp;" +
			"fct=" + getId() +"\">" + oneDate;
		if (oneAuthor.length() > 0) {
			oneMsg = oneMsg + " " + replaceDollar(oneAuthor);
		}
		oneMsg = oneMsg + "</a>";

		return oneMsg;
	}

	/**
	 * Rebuilds a list entry for a message file by parsing the header line that putData wrote. For
	 * a header like "<i>D</i>&nbsp;&nbsp;<b><a href=\"mailto:m\">A</a></b>" the date is "D": the
	 * text between <i> and </i>. The author is "A", taken from between <b> and </b> after the
	 * mailto anchor is stripped.
	 */
	private String wmlMessage(String file, String postUrl, Hashtable forHash, String suf) {

		String dir = (String)forHash.get("dir");
		String oneMsg = "";
		String oneDate = "";
		String oneAuthor = "";
		String nextSuffix = "";
		StringBuffer sb = new StringBuffer("");
	
		if (getInitParameter("config") == null) {
			nextSuffix = "config="+ suf + "&amp;";
		}

		try {
			BufferedReader br =
				new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile( dir + file))));

			oneMsg = br.readLine();
			br.close();
		}
		catch (Exception e) {
		}

		if (oneMsg == null) {
			oneMsg = "";
		}

		int inx = oneMsg.indexOf("<i>");
		if (inx >= 0) {
			oneMsg = oneMsg.substring(inx + 3);
		}
		if ((inx = oneMsg.indexOf("</i>")) > 0) {
			oneDate = oneMsg.substring(0, inx);
		}

		if ((inx = oneMsg.indexOf("<b>")) > 0) {
			oneMsg = oneMsg.substring(inx + 3);
		}

		if ((inx = oneMsg.indexOf("</b>")) > 0) {
			oneAuthor = oneMsg.substring(0, inx);
		}
		if (oneAuthor.endsWith("</a>")) {
			oneAuthor = oneAuthor.substring(0, oneAuthor.length() - 4);
		}

		if (oneAuthor.startsWith("<a")) {
			oneAuthor = oneAuthor.substring(2);
			if((inx = oneAuthor.indexOf(">")) > 0) {
				oneAuthor = oneAuthor.substring(inx + 1);
			}
		}

		// A file whose header has no date gives an empty entry, so showWml adds only an empty
		// paragraph for it.
		if (oneDate.length() == 0) {
			return "";
		}
		// Any time-zone text starting at "GMT" is cut from the date to keep the WML line short.
		if ((inx = oneDate.indexOf("GMT")) > 0) {
			oneDate = oneDate.substring(0, inx).trim();
		}

		oneMsg = "<a href=\""+ postUrl + "?act=show&amp;" + nextSuffix + "fn=" + file + "&amp;fct=" + getId() +"\">" + oneDate;
		if (oneAuthor.length() > 0) {
			oneMsg = oneMsg + " " + replaceDollar(oneAuthor);
		}
		oneMsg = oneMsg + "</a>";

		return oneMsg;
	}

	/**
	 * Renders one file-based message as a two-row table: the header line with a Reply link, then
	 * the body with each line ending in <br>. iStart is the message's list index, and its 1-based
	 * number chooses the odd or even colours.
	 */
	private String displayMessage(int iStart, String fileName, String execUrl, Hashtable forHash, String suf, HttpServletResponse res) {

		String oneHdr = "";
		String oneLine = "";
		String fontAttr;
		String nextSuffix = "";
		StringBuffer sb = new StringBuffer("");
		StringBuffer oBuffer = new StringBuffer("");

		int msgNo;
		msgNo = iStart + 1;

		if (getInitParameter("config") == null) {
			nextSuffix = "config="+ suf + "&";
		}
		// read the file
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile( fileName))));

			oneHdr = br.readLine();

			while ((oneLine = br.readLine()) != null) {
				oBuffer.append(oneLine);
				oBuffer.append("<br>\n");
			}
			br.close();
		}
		catch (Exception e) {
		}
		oneLine = oBuffer.toString();

		// The reply id is the file name after the directory, up to the first ".". For dir "/f/"
		// and "/f/123.htm" it is "123", and getAdd adds ".htm" back when quoting it.
		String rpl = fileName.substring( ((String)forHash.get("dir")).length());
		int inx;
		if ((inx = rpl.indexOf(".")) > 0) {
			rpl = rpl.substring(0, inx);
		}

		String fontTag;
		if ((msgNo % 2) == 0) {
			fontTag = (String)forHash.get("evenfgcolor");
		}
		else {
			fontTag = (String)forHash.get("oddfgcolor");
		}

		fontTag = "<font color=\"" +  fontTag + "\"";

		if ((fontAttr = (String)forHash.get("size")) != null) {
			fontTag = fontTag + " size=\"" + fontAttr +  "\"";
		}

		if ((fontAttr = (String)forHash.get("face")) != null) {
			fontTag = fontTag + " face=\"" + fontAttr +  "\"";
		}

		fontTag = fontTag + ">";

		sb.append("<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">\n");
		sb.append("<tr bgcolor=\"");
		if ( (msgNo % 2) == 0) {
			sb.append(forHash.get("evenbgcolor1"));
		}
		else {
			sb.append(forHash.get("oddbgcolor1"));
		}

		sb.append("\"><td nowrap align=left>");
		sb.append(fontTag);
		sb.append(oneHdr);
		sb.append("</font></td>");
		sb.append("<td nowrap align=right><a href=\"");
		sb.append(res.encodeURL( (execUrl+"?" + nextSuffix + "rpl="+ rpl ) ));
		sb.append("\">");
		sb.append(fontTag);
		sb.append(getLabel(forHash, "Reply"));
		sb.append("</font></a>&nbsp;</td></tr>\n");

		sb.append("<tr bgcolor=\"");
		if ((msgNo % 2) == 0) {
			sb.append(forHash.get("evenbgcolor"));
		}
		else {
			sb.append(forHash.get("oddbgcolor"));
		}

		sb.append("\"><td colspan=\"2\">");
		sb.append(fontTag);
		sb.append(oneLine);
		sb.append("<br>&nbsp;</font></td></tr>");
		sb.append("</table>\n");
		return sb.toString();
	}

	/**
	 * Renders a database row in the same two-row layout as the file version. Its header is built
	 * the same way putData builds a file header: the formatted date, the author wrapped in a
	 * mailto link when an e-mail is present, and a link for any URL. The Reply link carries the
	 * row Id.
	 */
	private String displayMessage(int iStart, Vector msg, String execUrl, Hashtable forHash, String suf, HttpServletResponse res) {

		String oneLine = "";
		String oneHdr = "";
		String fontAttr;
		String nextSuffix = "";
		StringBuffer sb = new StringBuffer("");

		int msgNo;

		msgNo = iStart + 1;

		String oneDate = getDate(forHash, Long.parseLong(((String)msg.elementAt(1)).trim()));
		oneDate = "<i>"+ oneDate + "</i>&nbsp;&nbsp;";

		if (getInitParameter("config") == null) {
			nextSuffix = "config="+ suf + "&";
		}

		oneLine = (String)msg.elementAt(2);
		String oneMail = (String)msg.elementAt(3);
		if (oneLine == null) {
			oneLine = "";
		}
		if (oneMail == null) {
			oneMail = "";
		}

		oneHdr = oneDate + "<b>";
		if (oneLine.length() != 0) {
			if (oneMail.length() != 0) {
				oneHdr = oneHdr + ("<a href=\"mailto:" + oneMail + "\">");
			}
			oneHdr = oneHdr + oneLine;
			if (oneMail.length() != 0) {
				oneHdr = oneHdr + ("</a>");
			}
		}
		oneHdr += "</b>";

		oneLine = (String)msg.elementAt(4);

		if ((oneLine != null) && (oneLine.length() != 0)) {
			if (oneLine.toUpperCase().startsWith("HTTP") == false) {
				oneLine = "http://" + oneLine;
			}
			oneHdr = oneHdr + "&nbsp;&nbsp;<a href=\"" + oneLine + "\" target=_blank>" + oneLine + "</a>";
		}

		oneLine = (String)msg.elementAt(5);
		if (oneLine == null) {
			oneLine = "";
		}
		oneLine  = replaceNewline(oneLine);

		String rpl = (String)msg.elementAt(0);

		String fontTag;
		if ((msgNo % 2) == 0) {
			fontTag = (String)forHash.get("evenfgcolor");
		}
		else {
			fontTag = (String)forHash.get("oddfgcolor");
		}

		fontTag = "<font color=\"" +  fontTag + "\"";

		if ((fontAttr = (String)forHash.get("size")) != null) {
			fontTag = fontTag + " size=\"" + fontAttr +  "\"";
		}

		if ((fontAttr = (String)forHash.get("face")) != null) {
			fontTag = fontTag + " face=\"" + fontAttr +  "\"";
		}

		fontTag = fontTag + ">";

		sb.append("<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">\n");
		sb.append("<tr bgcolor=\"");
		if ( (msgNo % 2) == 0) {
			sb.append(forHash.get("evenbgcolor1"));
		}
		else {
			sb.append(forHash.get("oddbgcolor1"));
		}

		sb.append("\"><td nowrap align=left>");
		sb.append(fontTag);
		sb.append(oneHdr);
		sb.append("</font></td>");
		sb.append("<td nowrap align=right><a href=\"");
		sb.append(res.encodeURL( (execUrl+"?" + nextSuffix + "rpl="+ rpl ) ));
		sb.append("\">");
		sb.append(fontTag);
		sb.append(getLabel(forHash, "Reply"));
		sb.append("</font></a>&nbsp;</td></tr>\n");

		sb.append("<tr bgcolor=\"");
		if ( (msgNo % 2) == 0) {
			sb.append(forHash.get("evenbgcolor"));
		}
		else {
			sb.append(forHash.get("oddbgcolor"));
		}

		sb.append("\"><td colspan=\"2\">");
		sb.append(fontTag);
		sb.append(oneLine);
		sb.append("<br>&nbsp;</font></td></tr>");
		sb.append("</table>\n");
		return sb.toString();
	}

	/**
	 * Quotes a message file for the reply textarea. The header line is replaced by a space and a
	 * newline, and each body line is prefixed with ">". A read error returns whatever was built so
	 * far.
	 */
	private String showFile(String fileName) {

		StringBuffer sb = new StringBuffer("");
		String oneLine = "";

		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(fileName))));

			oneLine = br.readLine();
			sb.append(" ");
			sb.append("\n");

			while ((oneLine = br.readLine()) != null) {
				sb.append(">");
				sb.append(oneLine);
				sb.append("\n");
			}
			br.close();
		}
		catch (Exception e) {
		}

		return sb.toString();
	}

	/**
	 * Stores one post. The time is shifted by the "offset" hours first. Each field is then
	 * re-decoded from the request encoding into the configured one, and only after that
	 * HTML-escaped, since escaping has to work on the final characters. The same getId value is
	 * the row Id in database mode and the file name stem in directory mode.
	 */
	private void putData(Hashtable forHash, String enc, String thisMsg, String thisAuthor, String thisMail, String thisUrl) {

		Date currDate = getCurrentDate(forHash);

		String encoding = (String)forHash.get("encoding");
		String forDir = (String)forHash.get("dir");

		thisMsg = decodeString(thisMsg, enc, encoding);
		thisAuthor = decodeString(thisAuthor, enc, encoding);
		thisMail = decodeString(thisMail, enc, encoding);
		thisUrl = decodeString(thisUrl, enc, encoding);

		thisMsg = prepareMsg(thisMsg);
		thisAuthor = prepareMsg(thisAuthor);
		thisMail = prepareMsg(thisMail);
		thisUrl = prepareMsg(thisUrl);

		String fileHdr = getId();

		if (forDir == null) {
			Connection dbConn = null;
			int paraIdx = 3;

			if ((dbConn = getConnection(forHash)) == null) {
				return;
			}

			PreparedStatement dbPreSt = null;

			try {
				// The column list includes only non-empty optional fields, and paraIdx, starting
				// at 3 after Id and Moment, tracks the next placeholder. Author and message alone
				// give "(Id,Moment,Author,Msg) values (?,?,?,?)".
				String q1 = "insert into "+ (String)forHash.get("table") +" (Id,Moment";
				String q2 = " values (?,?";
				if (thisAuthor.length() > 0) {
					q1 += ",Author";
					q2 += ",?";
				}
				if (thisMail.length() > 0) {
					q1 += ",Email";
					q2 += ",?";
				}
				if (thisUrl.length() > 0) {
					q1 += ",Url";
					q2 += ",?";
				}
				if (thisMsg.length() > 0) {
					q1 += ",Msg";
					q2 += ",?";
				}
				q1 += (")" +  q2 + ")");

				dbPreSt = dbConn.prepareStatement(q1);

				dbPreSt.setString(1, fileHdr);
				// Moment is stored as the text of the shifted epoch milliseconds, which
				// getSortedVector orders by and wmlMessage/displayMessage parse back with
				// Long.parseLong.
				dbPreSt.setString(2, currDate.getTime() + "");

				if (thisAuthor.length() > 0) {
					dbPreSt.setString(paraIdx, thisAuthor);
					paraIdx++;
				}
				if (thisMail.length() > 0) {
					dbPreSt.setString(paraIdx, thisMail);
					paraIdx++;
				}
				if (thisUrl.length() > 0) {
					dbPreSt.setString(paraIdx, thisUrl);
					paraIdx++;
				}
				if (thisMsg.length() > 0) {
					dbPreSt.setString(paraIdx, thisMsg);
					paraIdx++;
				}

				dbPreSt.executeUpdate();
				dbPreSt.close();
				dbConn.close();
			}
			catch (Exception e) {
				try { dbConn.close(); } catch (Exception e2) { }
			}
		}
		else {
			// The file's first line is this HTML header; displayMessage shows it as is, and
			// wmlMessage and showFile rely on its <i>date</i> and <b>author</b> shape.
			String msgHdr = "<i>"+ getDate(forHash, currDate.getTime()) + "</i>&nbsp;&nbsp;<b>";

			if (thisMail.length() != 0) {
				msgHdr = msgHdr + ("<a href=\"mailto:" + thisMail + "\">");
			}

			msgHdr = msgHdr + thisAuthor;

			if (thisMail.length() > 0) {
				msgHdr = msgHdr +("</a>");
			}
			msgHdr += "</b>";

			if (thisUrl.length() != 0) {
				if (thisUrl.toUpperCase().startsWith("HTTP") == false) {
					thisUrl = "http://" + thisUrl;
				}
				msgHdr = msgHdr +("&nbsp;&nbsp;<a href=\"" + thisUrl + "\" target=_blank>" + thisUrl + "</a>");
			}

			String fileContent = (msgHdr + NEWLINE + thisMsg);

			try {
				// Opened in append mode. The bytes come from getBytes() with no argument, so they
				// use the platform's default charset.
				FileOutputStream fOut = new FileOutputStream(lookupFile( forDir + fileHdr + ".htm").getPath(), true);

				fOut.write(fileContent.getBytes());
				fOut.close();
			}
			catch (IOException e) {
			}
		}
	}

	/**
	 * Id is the current epoch milliseconds followed by HOW_LONG random digits. (int)(1 +
	 * nextDouble()*6) always falls in 1..6, because nextDouble returns values in [0, 1).
	 */
	private String getId() {

		Random r;
		String id = "";

		synchronized (SessionIdLock) {

			long l = System.currentTimeMillis();
	
			r = new Random();
			id = String.valueOf(l);

			for (int i = 1; i <= HOW_LONG; i++)
				id += String.valueOf( (int)(1 + r.nextDouble()*6) );
		}
		return id;
	}

	public String getServletInfo() {
		return "A servlet that supports forum (guestbook) ver. 2.8";
	}

	/**
	 * The first table registered for a name wins. If two requests load the same config at once,
	 * the later table is dropped and the cached one is used from then on.
	 */
	private void registerForum(String forName, Hashtable tables) {
		synchronized (forLock) {
			if (cfgs.get(forName) != null) {
				return;
			}

			cfgs.put(forName, tables);
		}
	}

	/**
	 * Returns the cached table while its stored "edited" time equals the file's current
	 * lastModified. After a change it re-reads the file into a fresh table and swaps it in. A
	 * failed re-read, or any exception such as a missing file, returns null, which sends doGet
	 * back through the full load path.
	 */
	private Hashtable getForumHash(String forName) {

		Hashtable tables = null;
		Object forObj = null;
		synchronized (forLock) {
			tables = (Hashtable)cfgs.get(forName);
		}

		if (tables != null) {
			try {
				String modTime = (String)tables.get("edited");
				File fCfg = lookupFile(forName);

				if (modTime.equals(fCfg.lastModified() + "")) {
					return tables;
				}
				// Configuration file has changed
				tables = new Hashtable();
	
				if (readConfig(forName, tables) == false) {
					return null;
				}
				synchronized (forLock) {
					cfgs.remove(forName);
					cfgs.put(forName, tables);
				}
				return tables;
			}
			catch (Exception e) {
			}
		}
		else {
			return tables;
		}
		return null;
	}

	/**
	 * Parses "key = value" lines into forHash: text before the first "=" is the key and the rest
	 * is the value, both trimmed. Blank lines, lines starting with "#" or "//", and lines whose
	 * "=" is first or last are skipped. Defaults are filled in even when the file cannot be read,
	 * but the method then returns false. Not every value is a String: "labels" holds a Hashtable
	 * and "date" a SimpleDateFormat.
	 */
	private boolean readConfig(String fileName, Hashtable forHash) {

		File fCfg;
		String oLine = "";
		boolean retVal = true;
		int index = 0;

		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(fileName))));

			while ((oLine = br.readLine()) != null) {
				if ((oLine = oLine.trim()).length() > 0) {
					if ((index = oLine.indexOf("=")) > 0) {
						if ((index < (oLine.length() - 1)) && (oLine.charAt(0) != '#')) {
							if (!oLine.startsWith("//")) {
								forHash.put(oLine.substring(0, index).trim(), oLine.substring(index + 1).trim());
							}
						}
					}
				}
			}
			br.close();

			fCfg = lookupFile(fileName);
			oLine = fCfg.lastModified() + "";

			// Kept so getForumHash can tell when the file has changed since this parse.
			forHash.put("edited", oLine);
		}
		catch (Exception e) {
			retVal = false;
		}

		if (forHash.get("bgcolor") == null) {
			forHash.put("bgcolor", "#FFFFFF");
		}
		if (forHash.get("bgcolor1") == null) {
			forHash.put("bgcolor1", "#D8CEC0");
		}
		if (forHash.get("fgcolor") == null) {
			forHash.put("fgcolor", "#000000");
		}

		if ((oLine = (String)forHash.get("refresh")) == null) {
			forHash.put("refresh", DEFREFRESH);
		}
		else {
			try {
				if (Integer.parseInt(oLine) <= 0) {
					forHash.remove("refresh");
					forHash.put("refresh", DEFREFRESH);
				}
			}
			catch (Exception e) {
				forHash.remove("refresh");
				forHash.put("refresh", DEFREFRESH);
			}
		}

		if (forHash.get("sort") == null) {
			forHash.put("sort", DEFSORT);
		}

		if (forHash.get("read") == null) {
			forHash.put("read", DEFREAD);
		}

		if ((oLine = (String)forHash.get("page")) == null) {
			forHash.put("page", DEFAULT_PAGE);
		}
		else {
			try {
				if (Integer.parseInt(oLine) <= 0) {
					forHash.remove("page");
					forHash.put("page", DEFAULT_PAGE);
				}
			}
			catch (Exception e) {
				forHash.remove("page");
				forHash.put("page", DEFAULT_PAGE);
			}
		}

		// English UI labels, which a "labels" file in the same key=value format can override one
		// key at a time.
		Hashtable langHash = new Hashtable();

		langHash.put("Author", "Author");
		langHash.put("e-mail", "e-mail");
		langHash.put("http://", "http://");
		langHash.put("Reply", "Reply");
		langHash.put("Submit", "Submit");
		langHash.put("Clear", "Clear"); 
		langHash.put("Pages", "Pages"); 
		langHash.put("Date", "Date");
		langHash.put("Message", "Message");
		langHash.put("Action", "Action");
		langHash.put("Delete", "Delete");

		if ((oLine = (String)forHash.get("labels")) == null) {
			forHash.put("labels", langHash);
		}
		else {
			try {
				BufferedReader br =
					new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(oLine))));

				while ((oLine = br.readLine()) != null) {
					if ((oLine = oLine.trim()).length() > 0) {
						if ((index = oLine.indexOf("=")) > 0) {
							if ((index < (oLine.length() - 1))  && (oLine.charAt(0) != '#')) {
								if (!oLine.startsWith("//")) {
									langHash.put( (oLine.substring(0, index)).trim(), (oLine.substring(index + 1)).trim());
								}
							}
						}
					}
				}
				br.close();
			}
			catch (Exception e) {
			}

			forHash.put("labels", langHash);
		}

		if (forHash.get("title") == null) {
			forHash.put("title", "Forumsoft forum");
		}

		if ((oLine = (String)forHash.get("encoding")) == null) {
			forHash.put("encoding", "ISO-8859-1");
		}

		if ((oLine = (String)forHash.get("date")) != null) {
			try {
				forHash.remove("date");
				// The "date" pattern is replaced by a SimpleDateFormat built from it; an invalid
				// pattern throws, the key is removed, and getDate falls back to shortDate.
				forHash.put("date", new SimpleDateFormat(oLine));
			}
			catch (Exception e) {
				forHash.remove("date");
			}
		}

		// A trailing separator lets callers build paths as dir + fileName.
		if (((oLine = (String)forHash.get("dir")) != null) && (!oLine.endsWith(separator))) {
			forHash.remove("dir");
			forHash.put("dir", oLine + separator);
		}

		if ((oLine = (String)forHash.get("offset")) == null) {
			forHash.put("offset", DEFOFFSET);
		}
		else {

			// A leading "+" is dropped before the check, so "+2" is stored as "2"; anything that
			// does not parse as an int becomes DEFOFFSET.
			if (oLine.startsWith("+")) {
				oLine = oLine.substring(1);
			}
			try {
				Integer.parseInt(oLine);
				forHash.remove("offset");
				forHash.put("offset", oLine);
			}
			catch (Exception e) {
				forHash.remove("offset");
				forHash.put("offset", DEFOFFSET);
			}
		}

		// The odd and even row colours default to the shared bgcolor, bgcolor1 and fgcolor values
		// filled in above.
		if (forHash.get("oddbgcolor") == null) {
			forHash.put("oddbgcolor", forHash.get("bgcolor"));
		}
		
		if (forHash.get("evenbgcolor") == null) {
			forHash.put("evenbgcolor", forHash.get("bgcolor"));
		}

		if (forHash.get("oddbgcolor1") == null) {
			forHash.put("oddbgcolor1", forHash.get("bgcolor1"));
		}
		
		if (forHash.get("evenbgcolor1") == null) {
			forHash.put("evenbgcolor1", forHash.get("bgcolor1"));
		}

		if (forHash.get("oddfgcolor") == null) {
			forHash.put("oddfgcolor", forHash.get("fgcolor"));
		}

		if (forHash.get("evenfgcolor") == null) {
			forHash.put("evenfgcolor", forHash.get("fgcolor"));
		}

		if (((oLine = (String)forHash.get("dir")) != null)) {
			try {
				// When "dir" cannot be listed as a directory it is removed, which puts the forum
				// into database mode for checkPersistence and every later call.
				if ( (lookupFile( oLine)).list() == null) {
					forHash.remove("dir");
				}
			}
			catch (Exception e) {
				forHash.remove("dir");
			}
		}

		return retVal;
	}

	private String getLabel(Hashtable forHash, String labelName) {
		return (String) ((Hashtable)forHash.get("labels")).get(labelName);
	}

	/**
	 * Re-reads text as another encoding: the string is turned back into bytes using the request
	 * encoding (ISO-8859-1 when the request has none), and those bytes are decoded as toEnc. An
	 * unsupported encoding leaves the text unchanged.
	 */
	private String decodeString(String deText, String fromEnc, String toEnc) {

		String localEnc = fromEnc;
		String retVal = deText;

		try {
			if (localEnc == null) {
				localEnc = "ISO-8859-1";
			}
			retVal = new String(deText.getBytes(localEnc), toEnc);
		}
		catch (Exception e) {
		}

		return retVal;
	}

	/**
	 * Escapes the four HTML special characters, so a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private String prepareMsg(String thisMsg) {
		char c;
		StringBuffer tempBuffer = new StringBuffer();

		if (thisMsg.length() == 0)
			return "";

		for (int n = 0; n < thisMsg.length(); n++) {
			c = thisMsg.charAt(n);

			if (c == '>') {
				tempBuffer.append("&gt;");
			}
			else if (c == '<') {
				tempBuffer.append("&lt;");
			}
			else if (c == '&') {
				tempBuffer.append("&amp;");
			} 
			else if (c == '"') {
				tempBuffer.append("&quot;");
			}
			else {
				tempBuffer.append(c);
			}
		}
		return tempBuffer.toString();
	}

	private String replaceDollar(String str) {
		StringBuffer sb = new StringBuffer("");
		for (int i = 0; i < str.length(); i++) {
			char c;
			if ((c = str.charAt(i)) == '$') {
				sb.append("$$");
			}
			else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private String getFont(Hashtable forHash) {

		String fontTag = "<font color=\"" + forHash.get("fgcolor") + "\"";
		String fontSize = (String)forHash.get("size");
		String fontFace = (String)forHash.get("face");

		if (fontSize != null) {
			fontTag = fontTag + " size=\"" + fontSize +  "\"";
		}
		if (fontFace != null) {
			fontTag = fontTag + " face=\"" + fontFace +  "\"";
		}

		return fontTag + ">";
	}

	/**
	 * A directory is enough storage. Otherwise a "table" name is needed, together with either a
	 * JNDI name or both a driver class and a JDBC URL.
	 */
	private boolean checkPersistence(Hashtable forHash) {

		if (forHash.get("dir") != null) {
			return true;
		}

		if ((forHash.get("driver") != null && forHash.get("url") != null)
			|| forHash.get("jndiname") != null) {
				if (forHash.get("table") != null) {
					return true;
				}
		}
		return false;
	}

	/**
	 * Returns 0 at once for directory forums and for tables already marked with "fct". For a JNDI
	 * name it checks that the lookup succeeds; otherwise it instantiates the driver class, which
	 * registers a JDBC driver with DriverManager as it loads. A test connection is then opened and
	 * closed. The "fct" marker is stored only after all of this succeeds.
	 */
	private int loadJDBC(Hashtable forHash) {

		Object fct = null;
		String strJndi = null;
		DataSource ds;
		Connection dbConn;

		// check whether this forum is directory based, return if it is
		if ((forHash.get("dir")) != null) {
			return 0;
		}

		// check whether fct has been set
		if ((forHash.get("fct")) != null) {
			return 0;
		}

		if ((strJndi = (String)forHash.get("jndiname")) != null) {
			try {
				Context initialContext = new InitialContext();
				ds = (DataSource)initialContext.lookup(strJndi);
				if (ds == null) {
					return 2;
				}
			}
			catch(Exception e) {
				return 2;
			}
			fct = new Object();
		}
		else {
			try {
				fct = Class.forName((String)forHash.get("driver")).newInstance();
			}
			catch(Exception e) {
				return 1;
			}
	
			if (fct == null) {
				return 1;
			}
		}

		dbConn = getConnection(forHash);
		if (dbConn == null) {
			return 3;
		}
		try {
			dbConn.close();
		}
		catch(Exception e) {
		}

		forHash.put("fct", fct);
		return 0;
	}

	/**
	 * A JNDI DataSource is used whenever "jndiname" is set. Credentials go to the DataSource only
	 * when both user and password are set, while DriverManager takes the three-argument form
	 * whenever either one is set. Any failure returns null, and callers must close the connection
	 * they get.
	 */
	private Connection getConnection(Hashtable forHash) {

		String dbUser = (String)forHash.get("user");
		String dbPass = (String)forHash.get("password");
		Connection dbConn = null;
		String strJndi = null;

		if ((strJndi = (String)forHash.get("jndiname")) != null) {
			try {
				Context initialContext = new InitialContext();
				DataSource ds = (DataSource)initialContext.lookup(strJndi);
	
				if ((dbUser != null) && (dbPass != null)) {
					dbConn = ds.getConnection(dbUser, dbPass);
				}
				else {
					dbConn = ds.getConnection();
				}
			}
			catch(Exception e) {
				return null;
			}
		}
		else {
			try {
				if (dbUser == null && dbPass == null) {
					dbConn = DriverManager.getConnection((String)forHash.get("url"));
				}
				else {
					dbConn = DriverManager.getConnection((String)forHash.get("url"), dbUser, dbPass);
				}
			}
			catch(Exception ex) {
				return null;
			}
		}
		return dbConn;
	}

	/**
	 * Return whole message quoted line by line
	 */
	private String showMsg(Hashtable forHash, String file) {

		String dbField = "";
		String oneField = "";

		dbField = getDbField(forHash, "Msg", file);

		if (dbField.length() > 0) {
			int inx = 0;

			// Puts ">" at the start of each NEWLINE-separated line. With "\n" as NEWLINE, "a\nb"
			// becomes "a\n>" followed by the rest "b", giving ">a\n>b". The equals check stops the
			// loop when only a lone newline is left.
			while ((inx = dbField.indexOf(NEWLINE)) >= 0) {
				if (inx != 0) {
					oneField = oneField + dbField.substring(0, inx);
				}

				if (dbField.equals(NEWLINE)) {
					break;
				}
				dbField = dbField.substring(inx + NEWLINE.length());
				oneField = oneField + NEWLINE + ">";
			}
			dbField = ">" + oneField + dbField;
		}
		else {
			dbField = "";
		}
		return dbField;
	}

	/**
	 * Reads one column of the row with the given Id. The column name is joined into the SQL text,
	 * while the Id is bound as a parameter. A missing row, SQL NULL or any error gives "", and any
	 * other value is trimmed.
	 */
	private String getDbField(Hashtable forHash, String fieldName, String id) {

		Connection dbConn = null;
		PreparedStatement dbPreSt = null;
		ResultSet dbRs = null;
		String value = "";
	
		if ((dbConn = getConnection(forHash)) == null) {
			return value;
		}
		try {
			dbPreSt = dbConn.prepareStatement("select " + fieldName + " from " + (String)forHash.get("table") + " where Id=?");
			dbPreSt.setString(1, id);
	
			dbRs = dbPreSt.executeQuery();
	
			if (null != dbRs) {
	
				if (dbRs.next()) {
					value = dbRs.getString(fieldName);
					if (dbRs.wasNull()) {
						value = "";
					}
					else {
						value = value.trim();
					}
				}
				dbRs.close();
			}
	
			dbPreSt.close();
			dbConn.close();
		}
		catch (Exception e) {
			try { dbConn.close(); } catch (Exception e2) { }
		}
		return value;
	}

	/**
	 * Puts "<br>" before each NEWLINE, so "a\nb" becomes "a<br>\nb". Only the server's line
	 * separator is matched, so other line endings pass through unchanged.
	 */
	private String replaceNewline(String oText) {
		String newLine = oText;
		String backText = "";
		int iIdx = 0;

		while ((iIdx = newLine.indexOf(NEWLINE)) >= 0) {
			backText = backText + newLine.substring(0, iIdx) +"<br>"+ NEWLINE;
			newLine = newLine.substring(iIdx + NEWLINE.length());
		}
		return backText + newLine;
	}

	private String getDate(Hashtable forHash, long time) {
		Date currDate = new Date(time);

		// SimpleDateFormat is not thread-safe, and this instance is shared by every request for
		// the forum, so formatting holds its lock. No configured format, or a failure, falls back
		// to shortDate.
		SimpleDateFormat df = (SimpleDateFormat)forHash.get("date");
		
		if (df == null) {
			return shortDate(currDate);
		}
		try {
			synchronized (df) {
				return df.format(currDate);
			}
		}
		catch (Exception e) {
			return shortDate(currDate);
		}
	}

	/**
	 * Month abbreviation, day and time, with no year.
	 */
	private String shortDate(Date currDate) {
		SimpleDateFormat df = new SimpleDateFormat("MMM dd HH:mm:ss");
		return df.format(currDate);
	}

	/**
	 * Handle time zone
	 */
	private Date getCurrentDate(Hashtable forHash, long time) {
		// Shifts the given instant by "offset" hours, so that formatting it in the server's zone
		// shows the forum's local time; 0 returns the time unchanged. readConfig makes sure
		// "offset" parses as an int.
		int nVal = Integer.parseInt((String)forHash.get("offset"));
		Date currDate = new Date(time);

		if (nVal == 0) {
			return currDate;
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime(currDate);
		cal.add(Calendar.HOUR, nVal);
		return cal.getTime();
	}

	/**
	 * Handle time zone
	 */
	private Date getCurrentDate(Hashtable forHash) {
		// The same hour shift applied to the current time. putData uses it, so stored Moment
		// values are the shifted instants.
		int nVal = Integer.parseInt((String)forHash.get("offset"));
		Date currDate = new Date();
	
		if (nVal == 0) {
			return currDate;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(currDate);
		cal.add(Calendar.HOUR, nVal);
		return cal.getTime();
	}

	/**
	 * A null list lets every user in. Otherwise the list is split on commas, without trimming, and
	 * true is returned at the first role the user holds.
	 */
	private boolean checkRoles(HttpServletRequest req, String roleList) {
		StringTokenizer st;

		if (roleList == null) {
			return true;
		}

		st = new StringTokenizer(roleList, ",");
		while (st.hasMoreTokens()) {
			if (req.isUserInRole(st.nextToken())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Relative names are resolved against the web application's real root path. If getRealPath
	 * returns null, File treats the parent as absent and the name stays relative to the working
	 * directory.
	 */
	private File lookupFile(String fName) {
		File file = new File(fName);

		return file.isAbsolute() ? file : new File(context.getRealPath("/"), fName);
	}

	/**
	 * Canonicalizes the file and walks its parent chain looking for the canonical root, so the
	 * file must lie strictly below the root. With root /w, "cfg/f.cfg" gives parent /w/cfg and
	 * then /w, which passes. "../x.cfg" never reaches /w and fails, as does any error.
	 */
	private boolean isInsideRoot(String fName) {
		try {
			String root = context.getRealPath("/");
			File base = new File(root == null ? "" : root).getCanonicalFile();
			File f = lookupFile(fName).getCanonicalFile().getParentFile();
			while (f != null) {
				if (f.equals(base)) {
					return true;
				}
				f = f.getParentFile();
			}
		}
		catch (Exception e) {
		}
		return false;
	}

	/**
	 * Joins root and leaf, inserting the separator only when the leaf does not already end with
	 * the platform separator or "/".
	 */
	private String getFileName(String root, String leaf) {
		if (leaf.endsWith(separator)) {
			return root + leaf;
		}
		if (leaf.endsWith("/")) {
			return root + leaf;
		}
		return root + separator + leaf;
	}
}
