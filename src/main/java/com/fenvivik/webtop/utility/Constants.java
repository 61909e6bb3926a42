package com.fenvivik.webtop.utility;

/**
 * This class holds all of the global constants of the webtop.
 */
public class Constants {
    public static final String version = "2.03";           // the version number of this webtop
    public static final String propertiesFile = "/webtop.properties";

    public static String charEncoding = "ISO-8859-1";      // character encoding

    public static boolean usingEmbeddedDB = false;

    public static String webtopServerURL = null;           // this is the domain and port name
    // of the webtop

    public static final int ulimit = 5;

    // IMAGES
    public static String transparentPixel = "/images/spacer.gif";
    public static int defaultFolderFrameSize = 212;         // width of the folder frame

    public static String ACCOUNT_COLNAME = "ACCOUNT";      // account col in webtop db
    public static String PASSWORD_COLNAME = "PASSWORD";    // password col
    public static String SEQUENCE_NAME = "SEQUENCE";      // sequence table in db

    public final static String IM_COMMAND_DELIMITER = "~%^%`";      // delimiter used to separate individual im commands when joined together in one String
    public final static String IM_DATA_DELIMITER = "@|}";           // delimiter used to separate the command data
}
