package com.tordera.diabetesplus.typ2;

import com.tordera.diabetesplus.typ2.enums.HostType;

import java.util.Locale;

/**
 * this class stores all constants filled as abstract class container <br />
 */
public class Constants {
	/**
	 * Package name of a separate app, not of this one.
	 */
	public final static String DIABETES_CONNECT_PACKAGE_NAME = "com.tordera.diabetesconnect.android";

	public final static String USER_AGENT = "DiabetesPlus (Typ2) AndroidApp";
	public final static int HTTP_TIMEOUT = 20000;

	/**
	 * Note: Only use this if you *really* need it.
	 * <p />
	 * The neutral locale should be used when you need to parse/read an input string that the user 
	 * can't see nor change.
	 * <p />
	 * The neutral locale in Java is <tt>en_US</tt>, but it should be called the computer locale 
	 * because it is used for things like parsing/formatting CSV files, that have to be the same
	 * for all users, no matter what the locale is.
	 * <p />
	 * Typical uses:
	 * <blockquote>
	 * <li>Data format in an exported binary file.
	 * <li>Data format in an exported xml file.
	 * <li>Data format in an exported csv file (although you might want to give a choice).
	 * <li>Data format in a text file you can read and save from your application, which the user 
	 * might want to edit from an external application.
	 * <li>Data format in a config file you can read and save from your application.
	 * <li>Pattern for a String.matches( ) in a filter.
	 * </blockquote>
	 */
	public final static Locale NEUTRAL_LOCALE = Locale.US;
	
	/**
	 * Abstract only so it cannot be instantiated; it just groups string constants.
	 */
	public static abstract class DiabetesConnectURL {
	    public final static String IMPORT = "import";
	    public final static String REST_API = "rest-api";
    }
	
	public static abstract class DiabetesConnectHost {
	    /**
	     * A static final field, so switching host means changing this line and rebuilding.
	     */
	    public final static HostType CURRENT_HOST = HostType.PROD;

	    /**
	     * A private-network address, not the loopback address.
	     */
	    public final static String LOCALHOST = "10.20.30.100";
		/**
		 * Bare host names, without scheme or path.
		 */
		public final static String DEV = "dev.portal.example";
		public final static String PROD = "portal.example";
	}

}
