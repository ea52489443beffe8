package kd.bos.olap.backup;

import java.io.Serializable;

/**
 * Stand-in for the OLAP server client (host platform): a folder on the server's machine that a
 * backup is written into.
 */
public class DirectFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String path;

	public DirectFile(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
