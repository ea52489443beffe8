package kd.bos.olap.dataSources;

/**
 * Stand-in for the OLAP server client (host platform): an error the server reported for a
 * command.
 */
public class OlapServerRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OlapServerRuntimeException(String message) {
		super(message);
	}

	public OlapServerRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
