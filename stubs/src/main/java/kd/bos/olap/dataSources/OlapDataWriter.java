package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

import kd.bos.olap.server.OlapRequest;

/**
 * Stand-in for the OLAP server client (host platform): collects the rows of a save and sends them
 * on flush or close. A row holds the members of the save's dimensions in their order, then one
 * value per measure.
 */
public class OlapDataWriter implements AutoCloseable {

	private final OlapConnection conn;
	private final SaveCommandInfo command;
	private final List<Object[]> rows = new ArrayList<>();

	OlapDataWriter(OlapConnection conn, SaveCommandInfo command) {
		this.conn = conn;
		this.command = command;
	}

	public void write(Object[] row) {
		int width = command.getDimensions().size() + command.getMeasures().size();
		if (row == null || row.length != width) {
			throw new OlapServerRuntimeException("a save row needs " + width + " values");
		}
		rows.add(row.clone());
	}

	public void flush() {
		if (rows.isEmpty()) {
			return;
		}
		List<Object[]> batch = new ArrayList<>(rows);
		rows.clear();
		conn.send(OlapRequest.SAVE, command, batch);
	}

	@Override
	public void close() {
		flush();
	}
}
