package kd.bos.olap.dataSources;

import java.io.Serializable;

import kd.bos.olap.common.PropertyBag;

/**
 * Stand-in for the OLAP server client (host platform): the base of every command sent to the
 * server, with its named properties (trace and audit values).
 */
public abstract class CommandInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final PropertyBag properties = new PropertyBag();

	public PropertyBag getProperties() {
		return properties;
	}
}
