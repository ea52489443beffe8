// Stand-in for the host platform's transactions over the embedded H2 database: required joins the
// transaction in force on this thread or begins one, requiresNew always begins one, notSupported runs
// outside any.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.H2Database;

public class TX {

	private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

	public static TXHandle required() {
		return required(null);
	}

	public static TXHandle required(String name) {
		TXHandle top = STACK.get().peek();
		if (top != null && top.connection() != null) {
			return push(new TXHandle(name, top.owner(), null));
		}
		return begin(name);
	}

	public static TXHandle requiresNew() {
		return begin(null);
	}

	public static TXHandle requiresNew(String name) {
		return begin(name);
	}

	public static TXHandle notSupported() {
		return push(new TXHandle(null, null, null));
	}

	public static TXHandle notSupported(String name) {
		return push(new TXHandle(name, null, null));
	}

	private static TXHandle begin(String name) {
		Connection c = H2Database.open();
		try {
			c.setAutoCommit(false);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return push(new TXHandle(name, null, c));
	}

	private static TXHandle push(TXHandle h) {
		STACK.get().push(h);
		return h;
	}

	static void pop(TXHandle h) {
		STACK.get().remove(h);
	}

	/** The connection of the transaction in force on this thread, or null. */
	public static Connection currentConnection() {
		TXHandle top = STACK.get().peek();
		return top == null ? null : top.connection();
	}

	/** Runs action if the transaction in force on this thread rolls back (used by the entity store). */
	public static void onRollback(Runnable action) {
		TXHandle top = STACK.get().peek();
		if (top != null && top.connection() != null) {
			top.addUndo(action);
		}
	}

	/** Runs action when the transaction in force on this thread commits or rolls back (used by the entity store). */
	public static void onEnd(Runnable action) {
		TXHandle top = STACK.get().peek();
		if (top != null && top.connection() != null) {
			top.addEnded(action);
		}
	}
}
