package kd.bos.olap.dataSources;

/**
 * Stand-in for the OLAP server client (host platform): which way a select works out members that
 * are calculated rather than stored.
 */
public enum DynamicCalcVersion {
	V1, V2
}
