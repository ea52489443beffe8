package kd.bos.olap.dataSources;

import kd.bos.olap.backup.DirectFile;

/**
 * Stand-in for the OLAP server client (host platform): writes the catalog cube's metadata and
 * cells into a ".backup" file in the given folder.
 */
public class BackupCommandInfo extends CommandInfo {

	private static final long serialVersionUID = 1L;

	private final DirectFile target;

	public BackupCommandInfo(DirectFile target) {
		this.target = target;
	}

	public DirectFile getTarget() {
		return target;
	}
}
