package kd.epm.eb.ebBusiness.util;

/**
 * Names of the ledger application's entities that the integration reads.
 */
public class IntergrationUtil {

	/** The entity of the ledger's account books. */
	public static String getAccountBookMetadataNumber() {
		// A method rather than a constant, so callers do not inline the text.
		return "gl_accountbook";
	}
}
