package com.lanbetra.forum;

/**
 * Fields in an interface are implicitly public static final, and implementing classes can use them
 * unqualified.
 */
public interface forumConst {

    int HOW_LONG = 6;
    int MAX_WML = 900;
    String FORUMCONFIGS = "frmcfgs2005";
    String FORUMLOCKS = "frmlcks2005";
    String VERSION = "ver. 3.0";
    /**
     * Holds an HTML entity and an anchor tag, so this is markup rather than plain text.
     */
    String CPR = "&copy;&nbsp;<a href=mailto:contact@vendor.example>"+
        "Vendor</a>&nbsp;";
    String PUT = "put";
    String GET = "get";
    String CONFIG = "config";
    String ACTION = "act";
    String PAGE = "pg";
    String REPLY = "rpl";
    String SHOW = "show";
    String FNAME = "fn";
    String FICT = "fct";
    String DELETE = "dlt";
    String AUTHORIZED_ADMIN = "cldbfrmdmn";
    String DEFBGCOLOR = "#FFFFFF";
    String DEFBGCOLOR1 = "#D8CEC0";
    String DEFFGCOLOR = "#000000";
    String DEFREFRESH = "300"; // seconds
    String DEFSORT = "1";
    String DEFREAD = "1";
    /**
     * Numeric defaults such as this page size are kept as strings.
     */
    String DEFAULT_PAGE = "10";
    String DEFTITLE = "Vendor forum";
    String DEFOFFSET = "0";
    /**
     * A Java charset name; ISO-8859-1 maps every byte value to exactly one character.
     */
    String DEFENCODING = "ISO-8859-1";
    String DEFASKEMAIL = "1";
    String DEFASKURL = "1";
    String EXT = ".htm";
    String ADMIN = "admin";
    String DEFADMIN = "welcome";
    String URLFIELD = "Url";
    String MESSAGEFIELD = "Message";
    String AUTHORFIELD = "Author";
    String MAILFIELD = "Mail";
    String LOGIN = "login";
    String AUTHORIZED = "authorized";
    String BGCOLOR = "bgcolor";
    String ODDBGCOLOR = "oddbgcolor";
    String EVENBGCOLOR = "evenbgcolor";
    String BGCOLOR1 = "bgcolor1";
    String ODDBGCOLOR1 = "oddbgcolor1";
    String EVENBGCOLOR1 = "evenbgcolor1";
    String FGCOLOR = "fgcolor";
    String ODDFGCOLOR = "oddfgcolor";
    String EVENFGCOLOR = "evenfgcolor";
    String DRIVER = "driver";
    String URL = "url";
    String TABLE = "table";
    String USER = "user";
    String PASSWORD = "password";
    String JNDINAME = "jndiname";
    String STYLE = "style";
    String ENCODING = "encoding";
    String LABELS = "labels";
    /**
     * Shares the value "Author" with AUTHORFIELD, but the two are separate constants; changing one
     * leaves the other alone.
     */
    String AUTHOR_LABEL = "Author";
    String EMAIL_LABEL = "e-mail";
    String HTTP_LABEL = "http://";
    String REPLY_LABEL = "Reply";
    String SUBMIT_LABEL = "Submit";
    String CLEAR_LABEL = "Clear";
    String PAGES_LABEL = "Pages";
    String DATE_LABEL = "Date";
    String MESSAGE_LABEL = "Message";
    String ACTION_LABEL = "Action";
    String DELETE_LABEL = "Delete";
    String REFRESH = "refresh";
    String SORT = "sort";
    String POST = "post";
    String READ = "read";
    String DATAFILE = "file";
    String BASE = "dir";
    String PAGE_SIZE = "page";
    String TITLE = "title";
    String SIZE = "size";
    String FACE = "face";
    String HEADER = "header";
    String FOOTER = "footer";
    String DATE = "date";
    String OFFSET = "offset";
    String EDITED = "edited";
    String CHARSET = "charset";
    String ASKEMAIL = "askemail";
    String ASKURL = "askurl";
}
