package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.metadata.MetadataTypes;

/**
 * Stand-in for the OLAP server client (host platform): creates, alters or drops a cube,
 * dimension, member, measure or data-lock rule. The owner is the cube for a dimension, measure or
 * lock rule and the dimension for a member (its cube being the connection's catalog); with no
 * owner the connection's catalog is the owner. A member's properties: "parent" (the parent
 * member's name), "aggType" ("+", "-", or "~" to skip), "storageType" ("stored" or
 * "dynamicCalc").
 */
public class MetadataCommandInfo extends CommandInfo {

	private static final long serialVersionUID = 1L;

	private MetadataTypes metadataType;
	private CommandTypes action;
	private String name;
	private String ownerUniqueName;
	private final List<Object> items = new ArrayList<>();

	public MetadataTypes getMetadataType() {
		return metadataType;
	}

	public void setMetadataType(MetadataTypes metadataType) {
		this.metadataType = metadataType;
	}

	public CommandTypes getAction() {
		return action;
	}

	public void setAction(CommandTypes action) {
		this.action = action;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOwnerUniqueName() {
		return ownerUniqueName;
	}

	public void setOwnerUniqueName(String ownerUniqueName) {
		this.ownerUniqueName = ownerUniqueName;
	}

	public List<Object> getItems() {
		return items;
	}
}
