package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.olap.server.OlapRequest;
import kd.bos.olap.server.OlapResponse;

/**
 * Stand-in for the OLAP server client (host platform): runs one command on a connection.
 */
public class OlapCommand {

	private final OlapConnection conn;
	private final CommandInfo info;

	public OlapCommand(OlapConnection conn, CommandInfo info) {
		this.conn = conn;
		this.info = info;
	}

	/** Metadata commands. */
	public void executeNonQuery() {
		conn.send(OlapRequest.METADATA, info, null);
	}

	public PropertyBag executeFunction() {
		return conn.send(OlapRequest.FUNCTION, info, null).getBag();
	}

	public OlapDataReader executeReader(StringMetadataBuilder builder) {
		return ExecuteReader();
	}

	public OlapDataReader ExecuteReader() {
		OlapResponse response = conn.send(OlapRequest.SELECT, info, null);
		return new OlapDataReader(response.getColumns(), response.getRows());
	}

	public OlapDataWriter CreateWriter() {
		return new OlapDataWriter(conn, (SaveCommandInfo) info);
	}

	public void executeCompute() {
		conn.send(OlapRequest.COMPUTE, info, null);
	}

	public void executeBackup() {
		conn.send(OlapRequest.BACKUP, info, null);
	}
}
