package kd.epm.eb.algo.olap;

/**
 * Stand-in for the platform's MDX calculation engine (kd.epm.eb.algo.olap, which can't be had): an error of
 * the engine.
 */
public class OlapException extends Exception {

	private static final long serialVersionUID = 1L;

	public OlapException(String message) {
		super(message);
	}

	public OlapException(String message, Throwable cause) {
		super(message, cause);
	}
}
