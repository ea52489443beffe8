// Stand-in for the host platform's log factory: loggers that write to standard error, from the level named
// by the system property eb.log.level (debug, info, warn, error; warn when unset).
package kd.bos.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFactory {

	public static Log getLog(Class<?> type) {
		return new StdLog(type.getName());
	}

	public static Log getLog(String name) {
		return new StdLog(name);
	}

	private static final class StdLog implements Log {

		private final String name;

		StdLog(String name) {
			this.name = name;
		}

		private static int threshold() {
			String level = System.getProperty("eb.log.level", "warn").toLowerCase();
			switch (level) {
				case "debug":
					return 0;
				case "info":
					return 1;
				case "error":
					return 3;
				default:
					return 2;
			}
		}

		private void write(int level, String label, String message, Throwable t) {
			if (level < threshold()) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			sb.append(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date())).append(' ').append(label).append(' ')
					.append(name).append(" - ").append(message);
			if (t != null) {
				StringWriter w = new StringWriter();
				t.printStackTrace(new PrintWriter(w));
				sb.append(System.lineSeparator()).append(w);
			}
			System.err.println(sb);
		}

		/** "{}" in the message takes the next argument; a Throwable last argument is printed with its trace. */
		private void write(int level, String label, String message, Object[] args) {
			Throwable t = null;
			int n = args == null ? 0 : args.length;
			if (n > 0 && args[n - 1] instanceof Throwable) {
				t = (Throwable) args[n - 1];
				n--;
			}
			StringBuilder sb = new StringBuilder();
			String text = String.valueOf(message);
			int from = 0;
			int arg = 0;
			int at;
			while ((at = text.indexOf("{}", from)) >= 0 && arg < n) {
				sb.append(text, from, at).append(args[arg++]);
				from = at + 2;
			}
			sb.append(text.substring(from));
			for (; arg < n; arg++) {
				sb.append(' ').append(args[arg]);
			}
			write(level, label, sb.toString(), t);
		}

		@Override
		public void debug(String message) {
			write(0, "DEBUG", message, (Throwable) null);
		}

		@Override
		public void debug(String message, Object... args) {
			write(0, "DEBUG", message, args);
		}

		@Override
		public void info(String message) {
			write(1, "INFO", message, (Throwable) null);
		}

		@Override
		public void info(String message, Throwable t) {
			write(1, "INFO", message, t);
		}

		@Override
		public void info(String message, Object... args) {
			write(1, "INFO", message, args);
		}

		@Override
		public void warn(String message) {
			write(2, "WARN", message, (Throwable) null);
		}

		@Override
		public void warn(String message, Throwable t) {
			write(2, "WARN", message, t);
		}

		@Override
		public void warn(String message, Object... args) {
			write(2, "WARN", message, args);
		}

		@Override
		public void warn(Throwable t) {
			write(2, "WARN", String.valueOf(t), t);
		}

		@Override
		public void error(String message) {
			write(3, "ERROR", message, (Throwable) null);
		}

		@Override
		public void error(String message, Throwable t) {
			write(3, "ERROR", message, t);
		}

		@Override
		public void error(String message, Object... args) {
			write(3, "ERROR", message, args);
		}

		@Override
		public void error(Throwable t) {
			write(3, "ERROR", String.valueOf(t), t);
		}

		@Override
		public boolean isDebugEnabled() {
			return threshold() <= 0;
		}

		@Override
		public boolean isInfoEnabled() {
			return threshold() <= 1;
		}
	}
}
