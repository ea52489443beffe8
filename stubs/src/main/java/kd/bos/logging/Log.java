// Stand-in for the host platform's logger.
package kd.bos.logging;

public interface Log {

	void debug(String message);

	void debug(String message, Object... args);

	void info(String message);

	void info(String message, Throwable t);

	void info(String message, Object... args);

	void warn(String message);

	void warn(String message, Throwable t);

	void warn(String message, Object... args);

	void warn(Throwable t);

	void error(String message);

	void error(String message, Throwable t);

	void error(String message, Object... args);

	void error(Throwable t);

	boolean isDebugEnabled();

	boolean isInfoEnabled();
}
