package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.server.OlapRequest;

/**
 * Stand-in for the OLAP server client (host platform): makes or drops a named sandbox of the
 * connection's catalog cube, kept until dropped. A connection whose text names the sandbox reads
 * and writes in it.
 */
public class PersistentSandboxBuilder {

	private final String sandboxName;
	private final OlapConnection conn;

	public PersistentSandboxBuilder(String sandboxName, OlapConnection conn) {
		this.sandboxName = sandboxName;
		this.conn = conn;
	}

	/** The sandbox keeps its own values of these measures. */
	public void createSandbox(String... measures) {
		FunctionCommandInfo info = new FunctionCommandInfo("createPersistentSandbox", new PropertyBag());
		info.getParameters().set("name", sandboxName);
		info.getParameters().set("measures", String.join(",", measures));
		conn.send(OlapRequest.FUNCTION, info, null);
	}

	public void dropSandbox() {
		FunctionCommandInfo info = new FunctionCommandInfo("dropPersistentSandbox", new PropertyBag());
		info.getParameters().set("name", sandboxName);
		conn.send(OlapRequest.FUNCTION, info, null);
	}
}
