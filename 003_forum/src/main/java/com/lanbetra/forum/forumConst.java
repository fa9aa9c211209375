package com.lanbetra.forum;

/**
 * Interface fields are implicitly public, static and final. The String and int values here are
 * compile-time constants, so they are copied into each class that uses them. After changing a
 * value, recompile every user.
 */
public interface forumConst
{
  static final String FORUMCONFIGS = "frmcfgs2005";
  static final String FORUMLOCKS = "frmlcks2005";
  static final String VERSION = "ver. 2.8";
  /**
   * This value is already HTML: &copy; and &nbsp; are entities. Escaping it again would show them
   * as literal text.
   */
  static final String CPR = "&copy;&nbsp;<a href=mailto:info@vendor.example>Examplesoft</a>&nbsp;";
  static final String PUT = "put";
  static final String GET = "get";
  static final String CONFIG = "config";
  static final String ACTION = "act";
  static final String PAGE = "pg";
  static final String REPLY = "rpl";
  static final String SHOW = "show";
  static final String FNAME = "fn";
  static final String FICT = "fct";
  static final String DELETE = "dlt";
  static final String AUTHORIZED_ADMIN = "cldbfrmdmn";
  static final String DEFBGCOLOR = "#FFFFFF";
  static final String DEFBGCOLOR1 = "#D8CEC0";
  static final String DEFFGCOLOR = "#000000";
  /**
   * These numeric defaults are held as text, not ints, so they match the string values they stand
   * in for. Code that uses them has to parse them.
   */
  static final String DEFREFRESH = "300";
  static final String DEFSORT = "1";
  static final String DEFREAD = "1";
  static final String DEFAULT_PAGE = "10";
  static final String DEFTITLE = "Examplesoft forum";
  static final String DEFOFFSET = "0";
  /**
   * ISO-8859-1 is a charset every Java platform must support, so this default always resolves.
   */
  static final String DEFENCODING = "ISO-8859-1";
  static final String EXT = ".htm";
  static final String ADMIN = "admin";
  static final String DEFADMIN = "welcome";
  static final String URLFIELD = "Url";
  static final String MESSAGEFIELD = "Message";
  static final String AUTHORFIELD = "Author";
  static final String MAILFIELD = "Mail";
  static final String LOGIN = "login";
  static final String AUTHORIZED = "authorized";
  static final String BGCOLOR = "bgcolor";
  static final String ODDBGCOLOR = "oddbgcolor";
  static final String EVENBGCOLOR = "evenbgcolor";
  static final String BGCOLOR1 = "bgcolor1";
  static final String ODDBGCOLOR1 = "oddbgcolor1";
  static final String EVENBGCOLOR1 = "evenbgcolor1";
  static final String FGCOLOR = "fgcolor";
  static final String ODDFGCOLOR = "oddfgcolor";
  static final String EVENFGCOLOR = "evenfgcolor";
  static final String DRIVER = "driver";
  static final String URL = "url";
  static final String TABLE = "table";
  static final String USER = "user";
  static final String PASSWORD = "password";
  static final String JNDINAME = "jndiname";
  static final String STYLE = "style";
  static final String ENCODING = "encoding";
  static final String LABELS = "labels";
  /**
   * Some labels repeat a field name's text, but each is its own constant. Changing a label leaves
   * the field name unchanged.
   */
  static final String AUTHOR_LABEL = "Author";
  static final String EMAIL_LABEL = "e-mail";
  static final String HTTP_LABEL = "http://";
  static final String REPLY_LABEL = "Reply";
  static final String SUBMIT_LABEL = "Submit";
  static final String CLEAR_LABEL = "Clear";
  static final String PAGES_LABEL = "Pages";
  static final String DATE_LABEL = "Date";
  static final String MESSAGE_LABEL = "Message";
  static final String ACTION_LABEL = "Action";
  static final String DELETE_LABEL = "Delete";
  static final String REFRESH = "refresh";
  static final String SORT = "sort";
  static final String POST = "post";
  static final String READ = "read";
  static final String DATAFILE = "file";
  static final String BASE = "dir";
  static final String PAGE_SIZE = "page";
  static final String TITLE = "title";
  static final String SIZE = "size";
  static final String FACE = "face";
  static final String HEADER = "header";
  static final String FOOTER = "footer";
  static final String DATE = "date";
  static final String OFFSET = "offset";
  static final String EDITED = "edited";
  static final String CHARSET = "charset";
  static final int MAX_WML = 900;
  static final int HOW_LONG = 6;
}
