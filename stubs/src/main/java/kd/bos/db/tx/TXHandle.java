// Stand-in for the host platform's transaction handle: closing it ends its scope; the handle that began a
// transaction commits it on close, or rolls it back (the SQL and the entity-store writes) when any handle
// of that transaction was marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TXHandle implements AutoCloseable {

	private final String name;
	private final TXHandle root;
	private final Connection connection;
	private boolean rollback;
	private boolean closed;
	private final List<Runnable> undo = new ArrayList<>();
	private final List<Runnable> ended = new ArrayList<>();

	TXHandle(String name, TXHandle root, Connection connection) {
		this.name = name;
		this.root = root;
		this.connection = connection;
	}

	public String getName() {
		return name;
	}

	/** The handle that began this transaction (itself when it began it). */
	TXHandle owner() {
		return root == null ? this : root;
	}

	Connection connection() {
		return owner().connection;
	}

	void addUndo(Runnable action) {
		owner().undo.add(action);
	}

	void addEnded(Runnable action) {
		owner().ended.add(action);
	}

	private void runEnded() {
		List<Runnable> actions = new ArrayList<>(ended);
		ended.clear();
		for (Runnable action : actions) {
			action.run();
		}
	}

	public void markRollback() {
		owner().rollback = true;
	}

	public void commit() {
		if (root == null && connection != null && !rollback) {
			try {
				connection.commit();
				undo.clear();
				runEnded();
			} catch (SQLException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		TX.pop(this);
		if (root != null || connection == null) {
			return;
		}
		try {
			if (rollback) {
				connection.rollback();
				for (int i = undo.size() - 1; i >= 0; i--) {
					undo.get(i).run();
				}
			} else {
				connection.commit();
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			undo.clear();
			runEnded();
			try {
				connection.close();
			} catch (SQLException e) {
				// the connection is gone either way
			}
		}
	}
}
