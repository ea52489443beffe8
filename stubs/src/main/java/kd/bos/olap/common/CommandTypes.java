package kd.bos.olap.common;

/**
 * Stand-in for the OLAP server client (host platform): the action of a metadata command.
 */
public enum CommandTypes {
	create, alter, drop
}
