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

// Forum admin
public class AdminForumServlet
  extends HttpServlet
  implements forumConst
{ 
  private static String NEWLINE      = "\n",
                        separator    = "/";

  private Hashtable cfgs;
  private Object forLock;
  private ServletContext context;

  // Initialize servlet
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
    // Get servlet context first
    context = config.getServletContext();
    // Get system line separator string
    NEWLINE = System.getProperty("line.separator");
    // Get system file separator string
    separator = System.getProperty("file.separator");
    // Create app-scoped 'forLock' object
    if((forLock = context.getAttribute("frmlcks2005")) == null)
    { // First user
      forLock = new Object();
      context.setAttribute("frmlcks2005", forLock);
    }
    // Create config hashtable if needed
    if((cfgs = (Hashtable)context.getAttribute("frmcfgs2005")) == null)
    { // First invokation
      cfgs = new Hashtable();
      context.setAttribute("frmcfgs2005", cfgs);
    }
  }

  // Process POST request 
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
  {
    doGet(req, res);
  }

  // Process GET request
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
  {
    // Get url of the requesting page
    String url = HttpUtils.getRequestURL(req).toString(),
           config,
           parm,
           action,
           page;
    Hashtable cfg;
    int     index;
    HttpSession s;

    // See if action is requested
    if((index = url.indexOf("?")) > 0)
    { // Remove arguments
      url = url.substring(0, index);
    }
    // Get query string
    String query = req.getQueryString();
    // Make sure config file is specified
    if(query == null &&                  // query is null and
       getInitParameter("config") == null) // no init parameter as well
    { // Shouldn't be missing
      res.setContentType("text/html");
      // Get print writer
      PrintWriter out = res.getWriter();
      out.println(errorMessage("<br>Can not read config file"));
      out.flush(); out.close();
      return; 
    }
    // Since forums are shared, config should be
    // retrieved from either config init parameter or query string
    if((config = getInitParameter("config")) == null)
    { // Try URL
      if((config = getFromQuery(query, "config=")).length() == 0) config = query;
      // A config named in the query must lie inside the web application
      if(!isInside(new File(context.getRealPath("/")).getCanonicalFile(), lookupFile(config).getCanonicalFile()))
      { // Refuse it
        res.setContentType("text/html");
        // Get print writer
        PrintWriter out = res.getWriter();
        out.println(errorMessage("<br>Can not read config file"));
        out.flush(); out.close();
        return; 
      }
    }
    // Get page (frame) number
    if((page = getFromQuery(query, "pg=")).length() == 0) page = "1";
    // Try to find hashtable for specified config file
    if((cfg = getForumHash(config)) == null)
    { // Get new hashtable
      cfg = new Hashtable();
      // Let's try to read config file
      if(!readConfig(config, cfg))
      { // Oops
        res.setContentType("text/html");
        // Get print writer
        PrintWriter out = res.getWriter();
        out.println(errorMessage("<br>Could not read config file"));
        out.flush(); out.close();
        return; 
      }
      // Check parameters for JDBC connection
      if(!checkPersistence(cfg))
      { // Oops
        res.setContentType("text/html");
        // Get print writer
        PrintWriter out = res.getWriter();
        out.println(errorMessage("<br>Check out persistence settings"));
        out.flush(); out.close();
        return; 
      }
      int rc;
      // Load JDBC driver
      if((rc = loadJDBC(cfg)) != 0)
      { // Oops
        res.setContentType("text/html");
        // Get print writer
        PrintWriter out = res.getWriter();
        if(rc == 1)
        { // JDBC class not found
          out.println(errorMessage("<br>Could not load JDBC driver"));
        }
        else if(rc == 2)
        { // Datasource is missing
          out.println(errorMessage("<br>Could not find datasource"));
        }
        else
        { // No connection
          out.println(errorMessage("<br>Can not connect to database"));
        }
        out.flush(); out.close();
        return; 
      }
      // Register forum
      registerForum(config, cfg);
    }
    // Check parameters
    if((action = req.getParameter("act")) == null)
    { // Check query string
      if((action = getFromQuery(query, "act=")).length() == 0)
      { // Ok. Leave it there
        action = null;
      }
    }
    // Check if action is specified
    if(action == null)
    { // Init screen
      initScreen(cfg, config, url, req, res);
    }
    else if(action.equals("login"))
    { // Get password from the screen
      if((parm = req.getParameter("admin")) == null)
      { // Error - init screen
        initScreen(cfg, config, url, req, res);
      }
      else if(!parm.equals((String)cfg.get("admin")))
      { // Wrong password - init screen
        initScreen(cfg, config, url, req, res);
      }
      else
      { // Get session
        s = req.getSession(true);
        // See if session is new one
        if(s.isNew())
        { // Set session attribute
          s.setAttribute("admin", "admin");
        }
        // Make sure admin attribute is set
        if(s.getAttribute("admin") == null)
        { // Not logged in
          s.invalidate();
          // Init screen
          initScreen(cfg, config, url, req, res);
        }
        else
        { // Main logic
          mainScreen(cfg, config, url, req, res);
        }
      }
    }
    else if(action.equals("dlt"))
    { // Delete message
      // Retrieve session
      if((s = req.getSession(false)) == null)
      { // No session
        initScreen(cfg, config, url, req, res);
      }
      else if(s.getAttribute("admin") == null)
      { // Not logged in
        initScreen(cfg, config, url, req, res);
      }
      else
      { // Get file name to be deleted
        if((parm = getFromQuery(query, "fn=")).length() > 0)
        {
          deleteMessage(url, cfg, config, parm);
        }
        // Reload main screen
        mainScreen(cfg, config, url, req, res);
      }
    }
    else
    { // Ignore unknown parameter
      initScreen(cfg, config, url, req, res);
    }
  }
  // Init screen
  private void initScreen(Hashtable cfg,
                          String config,
                          String url, 
                          HttpServletRequest req, 
                          HttpServletResponse res)
          throws ServletException, IOException
  {
    String configName = "";
    String charset;

    // Check if config is not set as an init. parameter
    if(getInitParameter("config") == null)
    { // Set config name
      configName = "config=" + config;
    }
    // Set content type
    if((charset = (String)cfg.get("charset")) != null)
    {
      res.setContentType("text/html; charset=" + charset);
    }
    else
    { // Default
      res.setContentType("text/html");
    }
    // Retrieve print writer
    PrintWriter out = res.getWriter();

    // Create output
    out.println("<html>");
    out.println("<head>");
    // Print title
    out.println("<title>Forum administrator</title>");
    out.println("</head>");
    // Print title
    printTitle(cfg, out);
    // See if config is passed in the URL
    if(getInitParameter("config") == null)
    { // Config is not an init parameter
      out.println("<p><center><form method=\"post\" action=\"" + 
        res.encodeURL(url + "?" + configName) + 
        "\">");
    }
    else
    { // Config is an init parameters
      out.println("<p><center><form method=\"post\" action=\"" + 
        res.encodeURL(url) + 
        "\">");
    }
    // Add hidden param
    out.println("<input type=hidden name=\"act\" value=\"login\">");
    // Add password block
    out.println("Password: <input type=password name=\"admin\"> <input type=submit value=Login>");
    // Close form
    out.println("</form></center>"); 
    // Go ahead and put copyright notice
    out.println("<p>&copy;&nbsp;<a href=mailto:info@vendor.example>Examplesoft</a>&nbsp;ver. 3.0");
    // Close main block
    out.println("</html>");
    // Flush output and close stream
    out.flush(); out.close();
  }
  // Delete message from the forum
  private void deleteMessage(String url, Hashtable cfg, String config, String fileName)
          throws IOException
  {
    String dir;

    if((dir = (String)cfg.get("dir")) == null)
    { // Get DB connetion
      Connection conn = getConnection(cfg);
      // Make sure connection is ok
      if(conn != null)
      {
        try
        {  
          PreparedStatement stmnt = conn.prepareStatement("delete from "
                                                        + (String)cfg.get("table")
                                                        + " where Id=?");
          // Set value
          stmnt.setString(1, fileName);
          // Execute DML
          stmnt.executeUpdate();
          stmnt.close();
          conn.close();
        }
        catch (Exception ex) { try { conn.close(); } catch (Exception ex2) {} } 
      }
    } 
    else
    {
      // Try to delete file
      try
      { // Delete the file only if it lies inside the forum directory
        File base = lookupFile(dir).getCanonicalFile();
        File target = lookupFile(getFileName(dir, fileName)).getCanonicalFile();
        if(isInside(base, target))
        { // Ok - delete file
          target.delete();
        }
      }
      catch (Exception ex1)
      {} // Should not generate anything
    }
  }
  // Check that a file is located below the given directory
  private boolean isInside(File base, File target)
  {
    File p = target.getParentFile();
    while(p != null)
    {
      if(p.equals(base))
      {
        return(true);
      }
      p = p.getParentFile();
    }
    return(false);
  }
  // Main screen
  private void mainScreen(Hashtable cfg, String config, String url, HttpServletRequest req, HttpServletResponse res) 
          throws ServletException, IOException
  { 
    String dir,
           fontName;
    Vector v = new Vector();
    String configName = "";
    String charset;

    // Get file directory from config table
    dir = (String)cfg.get("dir");
    // Check if config is not set as an init. parameter
    if(getInitParameter("config") == null)
    { // Set config name
      configName = "config=" + config + "&";
    }
    // Set content type
    if((charset = (String)cfg.get("charset")) != null)
    {
      res.setContentType("text/html; charset=" + charset);
    }
    else
    { // Default
      res.setContentType("text/html");
    }
    // Retrieve print writer
    PrintWriter out = res.getWriter();

    // Create output
    out.println("<html>");
    out.println("<head>");
    // Print title
    out.println("<title>Forum administrator</title>");
    out.println("</head>");
    // Print title and start font tag
    fontName = printTitle(cfg, out);
    // Print table block
    out.println("<table width=\"100%\" cols=\"3\" border=\"1\">"); 
    out.println("<tr bgcolor=\"A9A9A9\"><td nowrap width=\"20%\">" + 
      fontName + "<b>" + getLabel(cfg, "Date") + "</b></font></td><td nowrap>" + 
      fontName + "<b>" + getLabel(cfg, "Message") + "</b></font></td><td nowrap width=\"10%\">" + 
      fontName + "<b>" + getLabel(cfg, "Action") + "</b></font></td></tr>"); 
    // See what is there
    if(dir == null)
    { // DB - messages come sorted by the query
      getSortedVector(cfg, v);         
    }
    else
    { // Sort file name
      getSortedVector((lookupFile(dir)).list(), v);
    }
    // Walk messages from the end of the sorted list
    File f;
    String fn;

    for(int i=v.size()-1; i >= 0; i--)
    { // See what we have here
      if(dir == null)
      { // Get message attributes
        Vector msg = (Vector)v.elementAt(i); 
        // Get msg id
        fn = (String)msg.elementAt(0);
        // Print date
        out.println("<tr><td nowrap width=\"20%\">" + 
          fontName + getDate(cfg, Long.parseLong(((String)msg.elementAt(1)).trim())) + 
          "</font></td>"); 
        String parm = (String)msg.elementAt(2);

        if(parm == null)
        { // Set parameter
          parm = "";
        }
        if(parm.length() > 0)
        { // Put colon
          parm += ":";
        }
        String text = (String)msg.elementAt(5);
        if(text == null)
        { // Set parameter
          text = "";
        }
        int index;
        if((index = text.indexOf(NEWLINE)) > 0)
        { // Keep the first line only
          text = text.substring(0, index);
        }
        // Put message line
        out.print("<td>" + 
          fontName);
        // Put message
        out.print(parm + text);
        // Close line
        out.println("</font></td>"); 
      } 
      else
      { // Get file name
        fn = (String)v.elementAt(i);
        // Get file handle
        f = lookupFile(getFileName(dir, fn));
        // Get last modification date
        out.println("<tr><td nowrap width=\"20%\">" + 
          fontName + getDate(cfg, f.lastModified()) + 
          "</font></td>"); 
        // Get first two msg lines
        out.println("<td>" + 
          fontName + getMessageDigest(url, config, dir, fn, res) + 
          "</font></td>"); 
      }
      // Put buttons
      out.println("<td nowrap width=\"10%\">" + 
        fontName + getForm(url, cfg, config, fn, res) + 
        "</font></td></tr>"); 
    }
    out.println("</table></font>"); 
    // Go ahead and put copyright notice
    out.println("<p>&copy;&nbsp;<a href=mailto:info@vendor.example>Examplesoft</a>&nbsp;ver. 3.0"); 
    // Close main block
    out.println("</body></html>");
    // Flush output and close stream
    out.flush(); out.close();
  }
  // Get content of a text file
  private String getTextFile(String fileName)
  {
    StringBuffer sb;
    BufferedReader br;

    // Init buffer
    sb = new StringBuffer("");
    try
    { // Get file reader
      br = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(fileName))));
      // Read all line by line
      String l;
      while((l = br.readLine()) != null)
      { // Replace line
        sb.append(l); 
        sb.append("\n");
      }
      br.close();
    }
    catch (Exception e) {}
    // Return result
    return(sb.toString());
  }
  // Error message
  private String errorMessage(String errorName)
  { // Get buffer
    StringBuffer sb = new StringBuffer("");
    // Add elements
    sb.append("<html>\n");
    sb.append(errorName);
    sb.append("</html>");
    // Return result
    return(sb.toString());
  }
  // Get content of the file to be displayed
  private String getMessageDigest(String url, String config, String dir, String fn, HttpServletResponse res)
  {
    int  cnt = 0;
    String line,
           configName = "";
    BufferedReader br;
    StringBuffer sb = new StringBuffer();

    // Check if config is set as an init. parameter
    if(getInitParameter("config") == null)
    { // Set config name
      configName = "config=" + config + "&";
    }
    try
    { // Get file reader
      br = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(dir + fn))));
      // Get the following two lines
      // Skip message date
      br.readLine();
      while (((line = br.readLine()) != null) &&
           (cnt < 2))
      { // See what we got
        if((line = line.trim()).length() > 0)
        { // Add it to the buffer
          sb.append(" "); sb.append(line); cnt++;
        }
      }
      if(cnt == 2)
      { // Add dots
        sb.append("...");
      }
      // Close file
      br.close();
    }
    catch (Exception e) {}
    // Build string
    return(sb.length() == 0 ? "???" : sb.toString());
  }
  // Get font
  private String getFont(Hashtable cfg)
  {
    String fontName = "<font color=\"" + cfg.get("fgcolor") + "\"",
           size,
           face;

    if((size = (String)cfg.get("size")) != null)
    { // Add size
      fontName += " size=\"" + size + "\"";
    }
    if((face = (String)cfg.get("face")) != null)
    { // Add name
      fontName += " face=\"" + face + "\"";
    }
    fontName += ">";

    return(fontName);
  }
  // Get value from the query
  private String getFromQuery(String query, String token)
  {
    String prm;
    int pos,
        end;

    // See what we got
    if(query == null)
    { // Nothing's there
      return("");
    }
    if((pos = query.indexOf(token)) < 0)
    { // Nothing found
      return("");
    }
    prm = query.substring(pos + token.length());
    if((end = prm.indexOf("&")) < 0)
    { // No more parameters
      return(prm);
    }
    else
    { // Remove extra arguments
      return(prm.substring(0, end));
    }
  }
  // Get sorted vector of messages from the database
  private void getSortedVector(Hashtable cfg, Vector v)
  {
    Connection conn;

    // Get DB connetion
    if((conn = getConnection(cfg)) != null)
    { // Check what we are doing
      try
      {  
        // Create prepared statement and execute querey
        PreparedStatement stmnt = conn.prepareStatement("select Id,Moment,Author,Email,Url,Msg from "
                                                      + (String)cfg.get("table")
                                                      + " order by Moment ");
        ResultSet rs;

        if((rs = stmnt.executeQuery()) != null)
        { // Add elements
          while(rs.next())
          { // Collect message columns
            Vector msg = new Vector();

            msg.addElement(rs.getObject("Id"));
            msg.addElement(rs.getObject("Moment"));
            msg.addElement(rs.getObject("Author"));
            msg.addElement(rs.getObject("Email"));
            msg.addElement(rs.getObject("Url"));
            msg.addElement(rs.getObject("Msg"));
            // Add message to the vector
            v.addElement(msg);
          }
          rs.close();
        }
        stmnt.close();
        conn.close();
      }
      catch (Exception ex) { try { conn.close(); } catch (Exception ex2) {} } 
    }
  }
  // Get sorted vector
  private void getSortedVector(String[] names, Vector v)
  {
    // Construct vector
    for(int i=0; i<names.length; i++)
    { // Don't care for directories
      if(!names[i].equals(".") && !names[i].equals(".."))
      { // Add to vector
        v.addElement(names[i]);
      }
    }
    // Sort vector
    Collections.sort(v, new NameComparator());
  }
  // Print title
  private String printTitle(Hashtable cfg, PrintWriter out)
  {
    String header,
           title,
           fontName;

    // Get font
    fontName = getFont(cfg);
    // Create output
    out.println("<body bgcolor=\"" + cfg.get("bgcolor") + "\">");
    out.println(fontName);
    // See if header is specified
    if((header = (String)cfg.get("header")) != null)
    { // Print header
      out.println(getTextFile(header));
    }
    if((title = (String)cfg.get("title")).length() > 0)
    { // Print title
      out.println("<br><center><h2>" + title + "</h2></center>");
    }
    out.println("<br><br>");
    return(fontName);
  }
  // Get buttons
  private String getForm(String url, Hashtable cfg, String config, String fn, HttpServletResponse res)
  {
    String configName = "";

    // Check if config is set as an init. parameter
    if(getInitParameter("config") == null)
    { // Set config name
      configName = "config=" + config + "&";
    }
    return("<a href=\"" + res.encodeURL(url + "?" + configName + "act=dlt&fn=" + fn) + "\">" +
           getLabel(cfg, "Delete") + "</a>");
  }
  // Check if we can persist
  private boolean checkPersistence(Hashtable cfg)
  {
    // Check if persisting to flat files
    if(cfg.get("dir") != null)
    {
      return(true);
    }
    // Persisting to database
    if((((cfg.get("driver") != null) && (cfg.get("url") != null)) ||
        (cfg.get("jndiname") != null)) && 
        (cfg.get("table") != null))
    { // Return result
      return(true);
    }
    return(false);
  }
  // Load JDBC driver for persistence
  private int loadJDBC(Hashtable cfg)
  {
    String nm;
    Connection conn;
    Object o;

    // If persisting to file - no JDBC
    if(cfg.get("dir") != null)
    { // OK
      return(0);
    }
    // Check if we already have it
    if(cfg.get("fct") != null)
    { // OK
      return(0);
    }
    if((nm = (String)cfg.get("jndiname")) != null)
    { // Use DB connection pooling
      try
      { // Lookup datasource
        DataSource ds = (DataSource)(new InitialContext()).lookup(nm);
        // See maybe datasource is missing
        if(ds == null)
        { // Nothing's there
          return(2);
        }
        o = new Object();
      }
      catch (Exception e)
      { // Can't find datasource
        return(2);
      }
    }
    else
    { // No connection pooling
      // See now if we can load JDBC class
      try
      { // Load JDBC driver
        o = Class.forName((String)cfg.get("driver")).newInstance();
      }
      catch (Exception e)
      { // No JDBC driver
        return(1);
      }
      // Verify that driver was loaded
      if(o == null)
      { // The solution has eluded us
        return(1);        
      }
    }
    // Get connection and  close it
    if((conn = getConnection(cfg)) == null)
    { // The solution has eluded us
      return(3);
    }
    try { conn.close(); } catch (Exception ex) {}
    // Set attribute
    cfg.put("fct", o);
    return(0);
  }
  // Get database connection
  private Connection getConnection(Hashtable cfg)
  {
    String u = (String)cfg.get("user"),
           p = (String)cfg.get("password"),
           nm;
    DataSource ds = null;
    Connection conn = null;

    if((nm = (String)cfg.get("jndiname")) != null)
    { // Use DB connection pooling
      try
      { // Lookup datasource
        ds = (DataSource)(new InitialContext()).lookup(nm);
        // Now get connection
        if ((u != null) && (p != null))
        { // Use configured user and password
          conn = ds.getConnection(u, p);
        }
        else
        { // Get regular (pooled) connection
          conn = ds.getConnection();
        }
      }
      catch (Exception e)
      { // Can't get connection
        return(null);
      }
    }
    else
    { // No connection pooling
      try
      { // Get connection
        if((u == null) && (p == null))
        { // Create connection without username and password
          conn           = DriverManager.getConnection((String)cfg.get("url"));
        }
        else
        {
          conn           = DriverManager.getConnection((String)cfg.get("url"), u, p);
        }
      }
      catch (Exception e)
      { // Connection is not available
        return(null);
      }
    } 
    // Return connection
    return(conn);
  }
  // Get date
  private String getDate(Hashtable cfg, long tm)
  {
    Date d    = new Date(tm);
    SimpleDateFormat sdf = (SimpleDateFormat)cfg.get("date");

    // See what's there
    if(sdf == null)
    { // Use short date format
      return(shortDate(d));
    }
    // Try pattern
    try
    { // Use provided date formatter
      synchronized(sdf)
      {
        return(sdf.format(d));
      }
    }
    catch (Exception e)
    { // Very short date format
      return(shortDate(d));
    }
  }
  // Short date
  private String shortDate(Date d)
  {
    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm:ss");

    return(sdf.format(d));
  }
  // Register forum
  private void registerForum(String cfgName, Hashtable cfg)
  {
    // Get scoped based lock first
    synchronized(forLock)
    {
      if(cfgs.get(cfgName) == null)
      { // Add hashtable
        cfgs.put(cfgName, cfg);
      }
    }
  }
  // Get hashtable for specified config file
  private Hashtable getForumHash(String cfgName)
  {
    Hashtable cfg     = null,
              newCfg  = null;
    String    edt;

    // Get scoped based lock first
    synchronized(forLock)
    {
      cfg = (Hashtable)cfgs.get(cfgName);
    }
    if(cfg != null)
    { // See what we've got
      try 
      {
        edt = (String)cfg.get("edited");
        // See if the file changed
        File f = lookupFile(cfgName);
        if(edt.equals("" + f.lastModified()))
        { // Return found hashtable
          return(cfg);
        }
        // Otherwise, read config again
        newCfg = new Hashtable();
        // Let's try to read a new config file
        if(readConfig(cfgName, newCfg))
        { // Replace the stored config
          synchronized(forLock)
          { // Remove old hashtable from collection
            cfgs.remove(cfgName);
            // Add new config hashtable
            cfgs.put(cfgName, newCfg);
          }
          return(newCfg);
        }
        // Config file could not be read
        return(null);
      } 
      catch (Exception e)
      {
        return(null);
      }
    }
    // Nothing is found
    return(cfg);
  }
  // Read config file
  private boolean readConfig(String fileName, Hashtable cfg)
  {
    File f;
    String line,
           page,
           refresh,
           labelsFile;
    BufferedReader br;

    // Read config file
    boolean rc = true;
    try
    { // Get buffered reader for config file
      br = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(fileName))));
      while ((line=br.readLine()) != null)
      { // Get the right part of line
        if((line = line.trim()).length() > 0)
        { // Find value
          int index;

          if(((index = line.indexOf("=")) > 0) &&
                       (index < (line.length() - 1)) &&
             (line.charAt(0) != '#') && !line.startsWith("//"))
          { // Ignore empty values and comments
            cfg.put(line.substring(0, index).trim(), 
                    line.substring(index + 1).trim());
          }
        }
      }
      br.close();
      // Remember file modification date
      f = lookupFile(fileName);
      cfg.put("edited", "" + f.lastModified());
    }
    catch (Exception e) { rc = false; } 
    // Check out certain attributes
    // bgcolor
    if(cfg.get("bgcolor") == null)
    {
      cfg.put("bgcolor", "#FFFFFF");
    }
    // bgcolor1
    if(cfg.get("bgcolor1") == null)
    {
      cfg.put("bgcolor1", "#D8CEC0");
    }
    // fgcolor
    if(cfg.get("fgcolor") == null)
    {
      cfg.put("fgcolor", "#000000");
    }
    // refresh
    if((refresh = (String)cfg.get("refresh")) == null)
    {
      cfg.put("refresh", DEFREFRESH);
    }
    else
    { // Verify value
      try
      {
        if(Integer.parseInt(refresh) <= 0)
        {
          cfg.remove("refresh");
          cfg.put("refresh", DEFREFRESH);
        }
      }
      catch (Exception e)
      { // Remove incorrect value
        cfg.remove("refresh");
        cfg.put("refresh", DEFREFRESH);
      }
    }
    // sort - all values are valid
    if(cfg.get("sort") == null)
    {
      cfg.put("sort", DEFSORT);
    }
    // read - all values are valid
    if(cfg.get("read") == null)
    {
      cfg.put("read", DEFREAD);
    }
    // page
    if((page = (String)cfg.get("page")) == null)
    {
      cfg.put("page", DEFAULT_PAGE);
    }
    else
    { // Verify value
      try
      {
        if(Integer.parseInt(page) <= 0)
        {
          cfg.remove("page");
          cfg.put("page", DEFAULT_PAGE);
        }
      }
      catch (Exception e)
      { // Remove incorrect value
        cfg.remove("page");
        cfg.put("page", DEFAULT_PAGE);
      }
    }
    // labels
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
    if((labelsFile = (String)cfg.get("labels")) == null)
    {
      cfg.put("labels", labels);
    }
    else 
    {
      try
      { // Get buffered reader for labels file
        br = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(labelsFile))));
        while ((line=br.readLine()) != null)
        { // Get the right part of line
          if((line = line.trim()).length() > 0)
          { // Find value
            int index;

            if(((index = line.indexOf("=")) > 0) &&
                       (index < (line.length() - 1)) &&
               (line.charAt(0) != '#') && !line.startsWith("//"))
            { // Ignore empty values and comments
              labels.put(line.substring(0, index).trim(), 
                      line.substring(index + 1).trim());
            }
          }
        }
        br.close();
      }
      catch (Exception e) {} 
      cfg.put("labels", labels);
    }
    // title
    if(cfg.get("title") == null)
    {
      cfg.put("title", "Examplesoft forum");
    }
    if(cfg.get("encoding") == null)
    {
      cfg.put("encoding", "ISO-8859-1");
    }
    // date
    String pattern;
    if((pattern = (String)cfg.get("date")) != null)
    { // Create date format
      try
      {
        cfg.remove("date");
        cfg.put("date", new SimpleDateFormat(pattern));
      }
      catch (Exception e)
      { // Remove hashtable attribute
        cfg.remove("date");
      }
    }
    // dir
    String dir;
    if((dir = (String)cfg.get("dir")) != null)
    { // Make provision for different files separators
      if(!dir.endsWith(separator))
      { // Add separator
        cfg.remove("dir");
        cfg.put("dir", dir + separator);
      }
    }
    // offset
    String offset;
    if((offset = (String)cfg.get("offset")) == null)
    {
      cfg.put("offset", DEFOFFSET);
    }
    else
    { // Verify value - 'straight time'
      if(offset.startsWith("+"))
      { // Correct it
        offset = offset.substring(1);
      }
      try
      {
        Integer.parseInt(offset);
        cfg.remove("offset");
        cfg.put("offset", offset);
      }
      catch (Exception e)
      { // Remove incorrect value
        cfg.remove("offset");
        cfg.put("offset", DEFOFFSET);
      }
    }
    // oddbgcolor
    if(cfg.get("oddbgcolor") == null)
    {
      cfg.put("oddbgcolor", cfg.get("bgcolor"));
    }
    // evenbgcolor
    if(cfg.get("evenbgcolor") == null)
    {
      cfg.put("evenbgcolor", cfg.get("bgcolor"));
    }
    // oddbgcolor1
    if(cfg.get("oddbgcolor1") == null)
    {
      cfg.put("oddbgcolor1", cfg.get("bgcolor1"));
    }
    // evenbgcolor1
    if(cfg.get("evenbgcolor1") == null)
    {
      cfg.put("evenbgcolor1", cfg.get("bgcolor1"));
    }
    // oddfgcolor
    if(cfg.get("oddfgcolor") == null)
    {
      cfg.put("oddfgcolor", cfg.get("fgcolor"));
    }
    // evenfgcolor
    if(cfg.get("evenfgcolor") == null)
    {
      cfg.put("evenfgcolor", cfg.get("fgcolor"));
    }
    // See maybe forum directory should be set to null
    String fdir;
    if((fdir = (String)cfg.get("dir")) != null)
    { // Check this directory
      try
      {
        if((lookupFile(fdir)).list() == null)
        { // Skip it
          cfg.remove("dir");
        }
      }
      catch (Exception ex)
      { // Skip it
        cfg.remove("dir");
      }
    }
    // Return result
    return(rc);
  }
  // Get label
  private String getLabel(Hashtable cfg, String token)
  {
    return((String)((Hashtable)cfg.get("labels")).get(token));
  }
  // Return file handle
  private File lookupFile(String fileName)
  {
    // Check file name
    File f = new File(fileName);
    if(f.isAbsolute())
    { // Return file handle
      return(f);
    }
    // Resolve relative to the web application root
    return(new File(context.getRealPath("/"), fileName));
  }
  // Get files name
  private String getFileName(String dir, String name)
  {
    if(name.endsWith(separator))
    { // Construct name
      return(dir + name);
    }
    if(name.endsWith("/"))
    { // Construct name
      return(dir + name);
    }
    return(dir + separator + name);
  }
}
