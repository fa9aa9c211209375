/*
 * Serves a password-protected admin page for a forum whose messages are kept either as files in a
 * directory or as rows in a database table. Each request resolves a config file, from the
 * servlet's init parameter or from the query string, and takes its settings from a cache kept in
 * the servlet context; the cache is reloaded when the file's modification time changes. On a first
 * load the settings are checked and the JDBC or JNDI connection is tested before the settings are
 * cached. The act parameter then chooses the login form, the message list, or the deletion of one
 * message followed by the list. One Hashtable of settings is passed to every rendering and storage
 * helper.
 */
package com.lanbetra.forum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;
import javax.sql.DataSource;

/**
 * Settings are read from the config file and from the constants of the implemented interface.
 */
public class AdminForumServlet extends HttpServlet implements forumConst {

  /**
   * Maps a config file path to its settings Hashtable; it is stored in the servlet context, so
   * every servlet using the same attribute sees the same cache.
   */
  private Hashtable cfgs;
  /**
   * Lock object, also stored in the context, that guards each read and replacement of entries in
   * cfgs.
   */
  private Object forLock;
  private ServletContext context;

  // line separator
  private static String NEWLINE = "\n";
  /**
   * Replaced in init by the platform's file separator; readConfig appends it to directory names
   * and getFileName uses it to join paths.
   */
  private static String separator = "/";
  
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    context = config.getServletContext();
    // The platform line separator is what mainScreen looks for when it cuts a database message
    // down to its first line.
    NEWLINE=System.getProperty("line.separator");  
    separator=System.getProperty("file.separator");

    // Gets the shared lock from the context, or creates and publishes one if this is the first
    // servlet to run.
    if ((forLock = context.getAttribute("frmlcks2005")) == null) {
      forLock = new Object();
      context.setAttribute("frmlcks2005", forLock);
    } 
    // Same get-or-create step for the settings cache, so all instances that read this attribute
    // work on one table.
    if ((cfgs = (Hashtable)context.getAttribute("frmcfgs2005")) == null) {
      cfgs = new Hashtable();
      context.setAttribute("frmcfgs2005", cfgs);
    }
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // POST is handled exactly like GET, so the login form posted by initScreen reaches the same
    // dispatch.
    doGet(request, response);
  } 

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String path, configFile, act;
    Hashtable forumHash;
    int retval, index;

    // The full request URL, without its query part, becomes the action target for the generated
    // forms and links.
    path = HttpUtils.getRequestURL(request).toString();
    // remove everything beginning with '?'
    if ((index = path.indexOf("?")) > 0) path = path.substring(0, index);

    String query = request.getQueryString();
    // With neither a query string nor a configured init parameter, no config file can be named, so
    // the request stops with an error page.
    if ((query==null) && (getInitParameter("config")==null)) {
      response.setContentType("text/html");
      PrintWriter out = response.getWriter();
      out.println(errorMessage("<br>Can not read config file"));
      out.flush();
      out.close();
      return; 
    }

    // get config file
    if ((configFile = getInitParameter("config"))==null) {
      String tmp = getFromQuery(query, "config=");
      // If the query has no config= part, the whole query string is used as the path, so a request
      // ending in ?forum.cfg names forum.cfg.
      configFile = (tmp.length()==0) ? query: tmp;
      // a config named in the query must lie inside the web application
      if (! isInsideDir(new File(context.getRealPath("/")), lookupFile(configFile))) {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println(errorMessage("<br>Can not read config file"));
        out.flush();
        out.close();
        return;
      }
    }

    // page parameter is not used for now
    String pg = getFromQuery(query, "pg=");

    // get forum hash
    if ((forumHash = getForumHash(configFile)) == null) {
      // Reached when nothing is cached for this path or when the cached copy could not be
      // refreshed; the file is read into a fresh table.
      forumHash = new Hashtable();
      // try to read configuration file
      if (! readConfig(configFile, forumHash)) {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println(errorMessage("<br>Could not read config file"));
        out.flush();
        out.close();
        return;
      }
      // read and verify configuration file values
      if (checkPersistence(forumHash) == false) {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println(errorMessage("<br>Check out persistence settings"));
        out.flush();
        out.close();
        return;
      }
      // loadJDBC returns 0 on success, 1 for a driver that cannot be loaded, 2 for a data source
      // that cannot be found, and 3 when no test connection can be opened.
      if ((retval = loadJDBC(forumHash)) != 0) {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        if (retval == 1) out.println(errorMessage("<br>Could not load JDBC driver"));
        else if (retval == 2) out.println(errorMessage("<br>Could not find datasource"));
        else out.println(errorMessage("<br>Can not connect to database"));
        out.flush();
        out.close();
        return;
      }
      // Caches the settings only if no other request has already registered this path.
      registerForum(configFile, forumHash);
    }

    // get req param
    if ((act = request.getParameter("act"))==null) {
      // The posted login form carries act in its body, but the delete link carries it in the query
      // string, so the raw query is checked as a fallback.
      act = getFromQuery(query, "act=");
      if (act.length() == 0) act = null;
    }

    if (act == null) {
      initScreen(forumHash, configFile, path, request, response);
    } else {
      if (act.equals("login")) {
        String admin;

        if ((admin = request.getParameter("admin"))==null) {
          initScreen(forumHash, configFile, path, request, response);
        } else if (! admin.equals((String)forumHash.get("admin"))) {
          initScreen(forumHash, configFile, path, request, response);
        } else {
          HttpSession session = request.getSession(true);
          // Only a session created by this request gets the admin attribute; an existing session
          // keeps whatever attribute it has, and is invalidated on the next line if it has none.
          if (session.isNew()) session.setAttribute("admin", "admin");
          if (session.getAttribute("admin")==null) {
            session.invalidate();
            initScreen(forumHash, configFile, path, request, response);
          } else {
            mainScreen(forumHash, configFile, path, request, response);
          }
        }
      } else if (act.equals("dlt")) {
        // Deletion requires an existing session that carries the admin attribute;
        // getSession(false) never creates one.
        HttpSession session = request.getSession(false);
        if (session==null) {
          initScreen(forumHash, configFile, path, request, response);
        } else if (session.getAttribute("admin")==null) {
          initScreen(forumHash, configFile, path, request, response);
        } else {
          // The message id is taken undecoded from the raw query string, e.g. act=dlt&fn=msg12.txt
          // gives msg12.txt.
          String fn = getFromQuery(query, "fn=");
          if (fn.length()>0) {
            deleteMessage(path, forumHash, configFile, fn);
          }
          mainScreen(forumHash, configFile, path, request, response);
        }
      } else {
        initScreen(forumHash, configFile, path, request, response);
      }
    }
  }

  /**
   * Writes the login page, whose form posts act=login back to the same URL, carrying config=... in
   * the query when the path is not fixed by the init parameter.
   */
  private void initScreen(Hashtable forumHash, String configFile, String path, 
    HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String encoding;
    String query = "";

    // Without the init parameter, the config path has to travel in the URL, or the next request
    // could not find the settings.
    if (getInitParameter("config")==null) query = "config="+configFile;

    if ((encoding = (String)forumHash.get("charset"))!=null) {
      response.setContentType("text/html; charset="+encoding);
    } else {
      response.setContentType("text/html");
    }
    PrintWriter out = response.getWriter();
    out.println("<html>");     
    out.println("<head>"); 
    out.println("<title>Forum administrator</title>");
    out.println("</head>");
    printTitle(forumHash, out);
    if (getInitParameter("config")==null) {
      out.println("<p><center><form method=\"post\" action=\"" +
      response.encodeURL(path+"?"+query)+ "\">");
    } else {
      out.println("<p><center><form method=\"post\" action=\"" +
      response.encodeURL(path)+ "\">");
    }
    out.println("<input type=hidden name=\"act\" value=\"login\">");
    out.println("Password: <input type=password name=\"admin\"> <input type=submit value=Login>");
    out.println("</form></center>");
    out.println("<p>&copy;&nbsp;<a href=mailto:info@vendor.example>Examplesoft</a>&nbsp;ver. 2.8");
    out.println("</html>");
    out.flush();
    out.close();
  }

  /**
   * Removes one message, either the table row whose Id equals fn or the file fn inside the forum
   * directory; any failure is silently ignored.
   */
  private void deleteMessage(String path, Hashtable forumHash, String configFile, String fn) throws IOException {
    String dir;
    File  fl;
    Connection connection;
    PreparedStatement stmt;
    String sql;

    dir = (String)forumHash.get("dir");
    if (dir==null) {
      if ((connection = getConnection(forumHash)) != null) {
        /*
         * delete the message row
         */
        try {
          // The table name comes from the config and is concatenated into the SQL; only the Id
          // value is bound as a parameter.
          sql = "delete from "+(String)forumHash.get("table")+" where Id=?";
          stmt = connection.prepareStatement(sql);
          stmt.setString(1, fn);
          stmt.executeUpdate();
          stmt.close();
          // The connection is closed here on success and in the catch block on failure, so each
          // path releases it once.
          connection.close();
        } catch (Exception exc) {
          try { connection.close(); } catch (Exception exc2) {}
        }
      }
    } else {
      try {
        fl = lookupFile(getFileName(dir, fn));
        // The file is deleted only when its canonical path lies under the forum directory, so an
        // fn such as ../x cannot reach outside it.
        if (isInsideDir(lookupFile(dir), fl)) fl.delete();
      } catch (Exception exc1) {}
    }
  }

  /**
   * Compares canonical paths, which resolve ".." and symbolic links; the separator added to the
   * base stops /data/forum from matching /data/forum2/a.
   */
  private boolean isInsideDir(File base, File file) throws IOException {
    String basePath = base.getCanonicalPath();
    if (! basePath.endsWith(File.separator)) basePath = basePath + File.separator;
    return file.getCanonicalPath().startsWith(basePath);
  }
	
  /**
   * Writes the admin list as a three-column table of date, message text and a delete link, taken
   * from the database or from the directory according to whether the dir setting is present.
   */
  private void mainScreen(Hashtable forumHash, String configFile, String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String dir;
    String font;
    String list[];
    Vector vectorList;
    String fn;
    String encoding;
    String query = "";

    dir = (String)forumHash.get("dir");
    vectorList = new Vector();

    // The trailing & lets the delete link append act=dlt directly after the config parameter.
    if (getInitParameter("config")==null) query = "config="+configFile+"&";

    if ((encoding = (String)forumHash.get("charset"))!=null) {
      response.setContentType("text/html; charset="+encoding);
    } else {
      response.setContentType("text/html");
    }

    PrintWriter out = response.getWriter();
    out.println("<html>");     
    out.println("<head>"); 
    out.println("<title>Forum administrator</title>");
    out.println("</head>");
    // printTitle opens the body and returns the font tag that is then repeated inside every cell.
    font = printTitle(forumHash, out);
    out.println("<table width=\"100%\" cols=\"3\" border=\"1\">");
    out.println("<tr bgcolor=\"A9A9A9\"><td nowrap width=\"20%\">"+font+"<b>"+getLabel(forumHash, "Date")+"</b></font></td><td nowrap>"+font+"<b>"+getLabel(forumHash, "Message")+"</b></font></td><td nowrap width=\"10%\">"+font+"<b>"+getLabel(forumHash, "Action")+"</b></font></td></tr>");
    if (dir==null) {
      getSortedVector(forumHash, vectorList);
    } else {
      File  file = lookupFile(dir);
      list = file.list();
      getSortedVector(list, vectorList);
    }

    // Both sources come back in ascending order (database rows by Moment, files by the
    // comparator), so walking backwards lists the last entry first.
    for (int i=vectorList.size() - 1; i >= 0; i--) {
      if (dir==null) {
        // Row layout follows the select in getSortedVector: 0 Id, 1 Moment, 2 Author, 3 Email, 4
        // Url, 5 Msg.
        Vector row = (Vector)vectorList.elementAt(i);
        fn = (String)row.elementAt(0);
        // Moment is expected as a String holding epoch milliseconds, which is trimmed and parsed
        // before it is formatted.
        out.println("<tr><td nowrap width=\"20%\">"+font+getDate(forumHash, Long.parseLong(((String)row.elementAt(1)).trim()))+"</font></td>");
        String author = (String)row.elementAt(2);
        author = (author==null) ? "" : author;
        if (author.length() > 0) author = author + ":";
        String msg = (String)row.elementAt(5);
        msg = (msg==null) ? "" : msg;
        /*
         * print only first line
         */
        int index;
        // Only a separator after position 0 shortens the text; a message that starts with a
        // newline is printed whole.
        if ((index = msg.indexOf(NEWLINE)) > 0) msg = msg.substring(0, index);
        out.print("<td>"+font);
        out.print(author + msg);
        out.println("</font></td>");
      } else {
        fn = (String)vectorList.elementAt(i);
        // In directory mode the file's modification time serves as the message date.
        File  file = lookupFile(getFileName(dir, fn));
        out.println("<tr><td nowrap width=\"20%\">"+font+getDate(forumHash, file.lastModified())+"</font></td>");
        out.println("<td>"+font+getMessageDigest(path, configFile, dir, fn, response)+"</font></td>");
      }
      out.println("<td nowrap width=\"10%\">"+font+getForm(path, forumHash, configFile, fn, response)+"</font></td></tr>");
    }
    out.println("</table></font>");
    out.println("<p>&copy;&nbsp;<a href=mailto:info@vendor.example>Examplesoft</a>&nbsp;ver. 2.8");

    out.println("</body></html>");
    out.flush();
    out.close();
  }

  /**
   * Returns the file's lines, each ending in \n; a file that is missing or unreadable yields
   * whatever was read before the failure, possibly an empty string.
   */
  private String getTextFile(String fileName) {
    StringBuffer buffer;

    buffer = new StringBuffer("");
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(fileName))));
      String line;
      while ((line = in.readLine())!=null) {
        buffer.append(line); buffer.append("\n");
      }
      in.close();
    } catch (Exception exc) {}
    return(buffer.toString());
  }

  /**
   * Wraps an error fragment in bare html tags; callers pass text that starts with a <br>.
   */
  private String errorMessage(String str) {
    StringBuffer buffer = new StringBuffer("");
    buffer.append("<html>\n");
    buffer.append(str);
    buffer.append("</html>");
    return buffer.toString();
  }  

  /**
   * Builds a short preview of a message file: the first line is skipped and up to two non-empty
   * trimmed lines follow, each after a space.
   */
  private String getMessageDigest(String path, String configFile, String dir, String fn, HttpServletResponse response) {
    String line="";
    StringBuffer sbuff = new StringBuffer();
    int count=0;
    String query = "";

    if (getInitParameter("config")==null) query = "config="+configFile+"&";

    /*
     * skip the first line, then take up to two non-empty lines of the message
     */
    try {
      // dir already ends with a separator after readConfig, so plain concatenation gives the file
      // path.
      BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(dir+fn))));
      line = in.readLine();
      // The next line is read before count is tested, so once two lines have been taken one more
      // line is consumed and then discarded.
      while ((((line = in.readLine())!=null) && (count<2))) {
        line = line.trim();
        if (line.length()>0) { 
          sbuff.append(" "); sbuff.append(line); count++;
        }
      }
      // The ellipsis is added whenever two lines were taken, even if the file has no more text;
      // e.g. skipped header, blank, Hello, World gives " Hello World...".
      if (count==2) sbuff.append("...");
      in.close();
    } catch (Exception exc) {}
    // An unreadable file or one with no non-empty body lines is shown as ???.
    if (sbuff.length()==0) return "???";
    return sbuff.toString();
  }

  private String getFont(Hashtable hash) {
    String size;
    String face;
    String font;

    // fgcolor always has a value after readConfig, while size and face are added only when the
    // config sets them.
    font="<font color=\""+hash.get("fgcolor")+"\"";
    size=(String)hash.get("size");
    face=(String)hash.get("face");
    if (size!=null) font=font+" size=\""+size+"\"";
    if (face!=null) font=font+" face=\""+face+"\"";
    font=font+">";
    return font;
  }

  /**
   * Returns the text after the first occurrence of param up to the next & or the end; e.g. query
   * a=1&fn=x.txt&b=2 with fn= gives x.txt, and a missing param or null query gives "".
   */
  private String getFromQuery(String query, String param) {
    int index;
    String str;

    if (query==null) return("");
    if ((index=query.indexOf(param)) < 0) {
      return "";
    } else {
      // indexOf matches the text anywhere, so a parameter named xfn= would also match fn=.
      str = query.substring(index+param.length());
    }
    if ((index=str.indexOf("&")) < 0) {
      return str;
    } else {
      return str.substring(0, index);
    }
  }

  /**
   * Loads every message row, oldest Moment first, into vector as a six-element Vector; on an error
   * the rows added so far stay and the connection is closed.
   */
  private void getSortedVector(Hashtable hash, Vector vector) {
    Connection connection;
    PreparedStatement stmt;
    ResultSet rs;
    String sql="";

    if ((connection = getConnection(hash)) != null) {
      try {
        sql = "select Id,Moment,Author,Email,Url,Msg from "+(String)hash.get("table")+" order by Moment ";
        stmt = connection.prepareStatement(sql);
        rs = stmt.executeQuery();
        if (rs != null) {
          Vector row;
          while (rs.next()) {
            row = new Vector();
            row.addElement(rs.getObject("Id"));
            row.addElement(rs.getObject("Moment"));
            row.addElement(rs.getObject("Author"));
            row.addElement(rs.getObject("Email"));
            row.addElement(rs.getObject("Url"));
            row.addElement(rs.getObject("Msg"));
            vector.addElement(row);
          }
          rs.close();
        }
        stmt.close();
        connection.close();
      } catch (Exception exc) {
        try { connection.close(); } catch (Exception exc2) {}
      }
    }
  }

  /**
   * Collects the directory entries except . and .. and sorts them with NameComparator.
   */
  private void getSortedVector(String list[], Vector vector) {
    for (int i=0; i < list.length; i++) {
      if ((! list[i].equals(".")) && (! list[i].equals(".."))) {
        vector.addElement(list[i]);
      }
    }
    Collections.sort(vector, new NameComparator());
  }

  private String printTitle(Hashtable hash, PrintWriter out) {
    String font;

    font=getFont(hash);
    // The body tag and font tag opened here are closed by the caller's later output.
    out.println("<body bgcolor=\""+hash.get("bgcolor")+"\">"); 
    out.println(font);
    String file;
    if ((file = (String)hash.get("header"))!=null) {
      out.println(getTextFile(file));
    }
    String title = (String)hash.get("title");
    // title always exists after readConfig, which supplies a default; an empty title skips the
    // heading.
    if (title.length()>0) {
      out.println("<br><center><h2>"+title+"</h2></center>");
    }
    out.println("<br><br>");
    return font;
  }

  /**
   * Builds the delete link for one message; encodeURL can add the session id to the URL when
   * cookies are not in use.
   */
  private String getForm(String path, Hashtable forumHash, String configFile, String fn, HttpServletResponse response) {
    String query = "";

    if (getInitParameter("config")==null) query = "config="+configFile+"&";

    return "<a href=\""+response.encodeURL(path+"?"+query+"act=dlt&fn="+fn)+"\">"+getLabel(forumHash, "Delete")+"</a>";
  }

  /**
   * Valid settings name a directory, or name a table together with either a driver plus url or a
   * JNDI name.
   */
  private boolean checkPersistence(Hashtable hash) {
    if (hash.get("dir")!=null) return true;
    if (((hash.get("driver")!=null) && (hash.get("url")!=null)) || (hash.get("jndiname"))!=null) {
      if (hash.get("table") != null) return true;
    }
    return false;
  }

  private int loadJDBC(Hashtable hash) {
    Connection connection;
    Object fct;
    String jndiName;

    if (hash.get("dir")!=null) return 0; // no need to load driver if use a directory
    // fct is stored only after a successful test connection, so a settings table that was already
    // checked skips the driver and connection test.
    if (hash.get("fct")!=null) return 0; // we already loaded this driver
    if ((jndiName=(String)hash.get("jndiname"))==null) {
      try {
        // Instantiating the driver class is what loads it, so DriverManager can find it later.
        fct = Class.forName((String)hash.get("driver")).newInstance();
      } catch (Exception exc) { 
        return 1;
      }
      if (fct==null) return 1;
    } else {
      /*
       * look up datasource
       */ 
      try {
        InitialContext ctx = new InitialContext();
        DataSource ds = (DataSource)ctx.lookup(jndiName);
        if (ds == null) return 2;
        // A placeholder is stored as fct in JNDI mode, since there is no driver object to keep.
        fct = new Object(); // dummy object 
      } catch (Exception exc) {
        return 2;
      }
    }
    /*
     * try to create connection
     */
    connection = getConnection(hash);
    if (connection==null) {
      return 3;
    } else {
      try {
        connection.close();
      } catch (Exception exc) {}
    }
    /*
     * store object which confirms successful load of a driver
     */ 
    hash.put("fct", fct);
    return 0;
  }

  /**
   * Opens a new connection through DriverManager with the url, or through the JNDI data source;
   * returns null on any failure, and callers must close what they get.
   */
  private Connection getConnection(Hashtable hash) {
    Connection connection = null;
    String jndiName;
    String u, p;

    u=(String)hash.get("user");
    p=(String)hash.get("password");

    if ((jndiName=(String)hash.get("jndiname"))==null) {
      try {
        // With DriverManager the credentials are passed whenever either one is set; with a data
        // source below, only when both are set.
        if ((u==null) && (p==null)) {
          connection = DriverManager.getConnection((String)hash.get("url"));
        } else {
          connection = DriverManager.getConnection((String)hash.get("url"), u, p);
        }
      } catch (Exception exc) { 
        return null;
      }
    } else {
      try {
        InitialContext ctx = new InitialContext();
        DataSource ds = (DataSource)ctx.lookup(jndiName);
        if ((u!=null) && (p!=null)) {
          connection = ds.getConnection(u, p);
        } else {
          connection = ds.getConnection();
        }
      } catch (Exception exc) {
        return null;
      }
    }
    return connection;
  }

  private String getDate(Hashtable hash, long date) {
    Date d = new Date(date);
    // After readConfig the date entry holds a SimpleDateFormat built from the configured pattern,
    // or is absent.
    SimpleDateFormat sdf = (SimpleDateFormat)hash.get("date");

    if (sdf==null) {
      return shortDate(d);
    } else {
      try {
        // One SimpleDateFormat is shared by all requests using these settings and is not
        // thread-safe, so each format call holds its lock.
        synchronized (sdf) {
          return sdf.format(d);
        }
      } catch (Exception exc) {
        return shortDate(d);
      }
    }
  }

  private String shortDate(Date date) {
    // Fallback format, e.g. Mar 05 14:03:09; a new instance is made each call, so no locking is
    // needed.
    SimpleDateFormat shortFormat = new SimpleDateFormat("MMM dd HH:mm:ss");
    return shortFormat.format(date);
  }

  /*
   * Register forum. Once it is done we can update config file on the fly
   */
  private void registerForum(String configFile, Hashtable newForumHash) {
    // First writer wins: if another request registered this path meanwhile, its settings stay and
    // the caller's table is dropped.
    synchronized (forLock) {
      Hashtable forumHash = (Hashtable)cfgs.get(configFile);
      if (forumHash != null) return; 
      cfgs.put(configFile, newForumHash);
    }
  }

  /*
   * Get Hashtable with forum settings
   */
  private Hashtable getForumHash(String configFile) {
    // Returns the cached settings while the config file's modification time still matches the
    // stored edited stamp; otherwise it rereads the file and replaces the entry.
    Hashtable newForumHash = null, forumHash = null;

    synchronized(forLock) {
      forumHash = (Hashtable)cfgs.get(configFile);
    }
    // A null result sends doGet down the full load and check path.
    if (forumHash == null) return forumHash;
    try {
      String edited = (String)forumHash.get("edited");

      File f = lookupFile(configFile);
      // edited is stored as the decimal string of lastModified, so both sides are compared as
      // text.
      if (edited.equals("" + f.lastModified())) return forumHash;
      newForumHash = new Hashtable();
      if (readConfig(configFile, newForumHash)) {
        synchronized (forLock) {
          cfgs.remove(configFile);
          cfgs.put(configFile, newForumHash);
          return newForumHash;
        }
      } else {
        // On a failed reread the stale entry stays cached, and the caller loads the file itself.
        return null;
      }
    } catch (Exception exc) {
      return null;
    }
  }

  /**
   * Reads configuration file and stores values in the given forum hashtable
   */
  private boolean readConfig(String fileName, Hashtable forumHash) {
    // Parses key=value lines into forumHash, records the file's timestamp, then fills defaults and
    // normalizes values; it returns false if the file could not be read, but defaults are applied
    // either way.
    String line;
    int equality;
    boolean retval = true;

    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(fileName))));
      while ((line = in.readLine())!=null) {
        line = line.trim();
        if (line.length()>0) {
          equality = line.indexOf("=");
          // A line needs text before and after the =; lines without =, such as a=, and # or //
          // comments are skipped, and a repeated key keeps its last value.
          if ((equality > 0) && (equality < line.length()-1)) {
            if (line.charAt(0) == '#') continue;
            if (line.startsWith("//")) continue;
            forumHash.put(line.substring(0, equality).trim(), line.substring(equality+1).trim());
          }
        }
      }
      in.close();
      // save file modification timestamp
      File f = lookupFile(fileName);
      // Written only after a full read, so a failed read leaves no edited stamp behind.
      forumHash.put("edited", "" + f.lastModified());
    } catch (Exception exc) {
      retval = false;
    }

    // check if some of the values were not read 
    // if so assign default values
    if (forumHash.get("bgcolor") == null) forumHash.put("bgcolor", "#FFFFFF");
    if (forumHash.get("bgcolor1") == null) forumHash.put("bgcolor1", "#D8CEC0");
    if (forumHash.get("fgcolor") == null) forumHash.put("fgcolor", "#000000");
    String refresh;
    if ((refresh=(String)forumHash.get("refresh")) == null) {
      forumHash.put("refresh", DEFREFRESH);
    } else {
      try {
        // refresh must parse as a positive integer; zero, negative or non-numeric values become
        // the default constant.
        if (Integer.parseInt(refresh) <= 0) {
          forumHash.remove("refresh");
          forumHash.put("refresh", DEFREFRESH);
        }
      } catch (Exception exc) {
        forumHash.remove("refresh");
        forumHash.put("refresh", DEFREFRESH);
      }
    }
    if (forumHash.get("sort") == null) forumHash.put("sort", DEFSORT);
    if (forumHash.get("read") == null) forumHash.put("read", DEFREAD);

    String pg;
    if ((pg=(String)forumHash.get("page")) == null) {
      forumHash.put("page", DEFAULT_PAGE);
    } else {
      try {
        // page gets the same positive-integer rule as refresh.
        if (Integer.parseInt(pg) <= 0) {
          forumHash.remove("page");
          forumHash.put("page", DEFAULT_PAGE);
        }
      } catch (Exception exc) {
        forumHash.remove("page");
        forumHash.put("page", DEFAULT_PAGE);
      }
    }
    /*
     * fill up label hashtable
     */ 
    Hashtable labels = new Hashtable();
    labels.put("Author", "Author");
    labels.put("e-mail", "e-mail");
    labels.put("http://", "http://");
    labels.put("Reply", "Reply");
    labels.put("Submit", "Submit");
    labels.put("Clear", "Clear");
    labels.put("Pages", "Pages");
    labels.put("Date", "Date");
    labels.put("Message", "Message");
    labels.put("Action", "Action");
    labels.put("Delete", "Delete");

    String fname;
    if ((fname=(String)forumHash.get("labels")) == null) {
      forumHash.put("labels", labels);
    } else {
      try {
        // Lines of the labels file are parsed like the config; if the file cannot be read, the
        // labels read so far are kept.
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(fname))));
        while ((line = in.readLine())!=null) {
          line = line.trim();
          if (line.length()>0) {
            equality = line.indexOf("=");
            if ((equality > 0) && (equality < line.length()-1)) {
              if (line.charAt(0) == '#') continue;
              if (line.startsWith("//")) continue;
              labels.put(line.substring(0, equality).trim(), 
                line.substring(equality+1).trim());
            }
          }
        }
        in.close();
      } catch (Exception exc) {}
      forumHash.put("labels", labels);
    }
    if (forumHash.get("title") == null) forumHash.put("title", "Examplesoft forum");
    if (forumHash.get("encoding") == null) forumHash.put("encoding", "ISO-8859-1");

    String date;
    if ((date=(String)forumHash.get("date")) != null) {
      try {
        forumHash.remove("date");
        // The pattern string is replaced by a formatter object; an invalid pattern removes the
        // entry, so getDate falls back to shortDate.
        forumHash.put("date", new SimpleDateFormat(date));
      } catch (Exception exc) {
        forumHash.remove("date");
      }
    }
    String dir;
    if ((dir=(String)forumHash.get("dir")) != null) {
      // A trailing separator is added so that message paths can be built by concatenation, e.g.
      // forum becomes forum/ on a system whose separator is /.
      if (! dir.endsWith(separator)) {
        forumHash.remove("dir");
        forumHash.put("dir", dir+separator); // add separator to
                  // the end of directory name
      }
    }

    String offset;
    if ((offset=(String)forumHash.get("offset")) == null) {
      forumHash.put("offset", DEFOFFSET);
    } else {
      // A leading plus is dropped and the rest must parse as an int, e.g. +3 is stored as 3, while
      // abc becomes the default.
      if (offset.startsWith("+")) offset=offset.substring(1);
      try {
        Integer.parseInt(offset);
        forumHash.remove("offset");
        forumHash.put("offset", offset);
      } catch (Exception exc) {
        forumHash.remove("offset");
        forumHash.put("offset", DEFOFFSET);
      }
    }

    // Odd and even row colors fall back to the base colors, which are themselves defaulted above.
    if (forumHash.get("oddbgcolor") == null) {
      forumHash.put("oddbgcolor", forumHash.get("bgcolor"));
    }
    if (forumHash.get("evenbgcolor") == null) {
      forumHash.put("evenbgcolor", forumHash.get("bgcolor"));
    }
    if (forumHash.get("oddbgcolor1") == null) {
      forumHash.put("oddbgcolor1", forumHash.get("bgcolor1"));
    }
    if (forumHash.get("evenbgcolor1") == null) {
      forumHash.put("evenbgcolor1", forumHash.get("bgcolor1"));
    }
    if (forumHash.get("oddfgcolor") == null) {
      forumHash.put("oddfgcolor", forumHash.get("fgcolor"));
    }
    if (forumHash.get("evenfgcolor") == null) {
      forumHash.put("evenfgcolor", forumHash.get("fgcolor"));
    }
    /*
     * check if directories exist
     */
    String dirs = (String)forumHash.get("dir");
    if (dirs != null) {
      try {
        File file = lookupFile(dirs);
        // list() returns null for a path that is not a readable directory, and then the dir
        // setting is removed, so checkPersistence needs database settings instead.
        if (file.list() == null) forumHash.remove("dir");
      } catch (Exception exc) {
        forumHash.remove("dir");
      }
    }
    return retval;
  }

  private String getLabel(Hashtable hash, String label) {
    // Assumes labels was filled by readConfig; a name with no label returns null.
    return (String)((Hashtable)hash.get("labels")).get(label);
  } 

  /**
   * Absolute paths are used as they are; relative ones resolve against the web application's root
   * on disk.
   */
  private File lookupFile(String fileName) {
    File rfile;

    rfile = new File(fileName);
    if (rfile.isAbsolute()) return rfile;
    return new File(context.getRealPath("/"), fileName);
  }

  /**
   * Joins dir and fn, adding a separator unless fn already ends with the platform separator or
   * with /.
   */
  private String getFileName(String dir, String fn) {
    if (fn.endsWith(separator)) {
      return dir + fn;
    } else if (fn.endsWith("/")) {
      return dir + fn;
    } else {
      return dir + separator + fn;
    }
  }

}
