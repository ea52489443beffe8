package kd.bos.olap.server;

import java.io.Serializable;
import java.util.List;

import kd.bos.olap.dataSources.CommandInfo;

/**
 * Part of the stand-in OLAP server (replaces the host platform's OLAP server): one command as the
 * client sends it, with the connection's catalog and sandboxes.
 */
public class OlapRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String OPEN = "open";
	public static final String METADATA = "metadata";
	public static final String FUNCTION = "function";
	public static final String SELECT = "select";
	public static final String SAVE = "save";
	public static final String COMPUTE = "compute";
	public static final String BACKUP = "backup";
	public static final String CREATE_SANDBOX = "createSandbox";
	public static final String DROP_SANDBOX = "dropSandbox";

	private final String op;
	private final String catalog;
	private final String persistentSandbox;
	private final String tempSandbox;
	private final CommandInfo command;
	private final List<Object[]> rows;

	public OlapRequest(String op, String catalog, String persistentSandbox, String tempSandbox, CommandInfo command,
			List<Object[]> rows) {
		this.op = op;
		this.catalog = catalog;
		this.persistentSandbox = persistentSandbox;
		this.tempSandbox = tempSandbox;
		this.command = command;
		this.rows = rows;
	}

	public String getOp() {
		return op;
	}

	public String getCatalog() {
		return catalog;
	}

	/** The sandbox reads and writes go to: the temporary one before the persistent one. */
	public String getSandbox() {
		return tempSandbox != null ? tempSandbox : persistentSandbox;
	}

	public String getTempSandbox() {
		return tempSandbox;
	}

	public CommandInfo getCommand() {
		return command;
	}

	public List<Object[]> getRows() {
		return rows;
	}
}
