package kd.bos.olap.metadata;

/**
 * Stand-in for the OLAP server client (host platform): the kind of object a metadata command
 * creates, alters or drops.
 */
public enum MetadataTypes {
	Cube, Dimension, Member, Measure, CubeLockRule
}
