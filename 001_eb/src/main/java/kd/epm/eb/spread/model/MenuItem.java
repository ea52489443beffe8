package kd.epm.eb.spread.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An item of the spreadsheet's context menu: the name it calls back with, its text and its sub
 * items.
 */
public class MenuItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String text;

	private List<MenuItem> subMenuItems;

	public MenuItem(String name, String text) {
		this.name = name;
		this.text = text;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public List<MenuItem> getSubMenuItems() {
		return subMenuItems;
	}

	public MenuItem addSubMenuItem(MenuItem item) {
		// The list is made on the first add, so a leaf item returns null from getSubMenuItems.
		if (subMenuItems == null)
			subMenuItems = new ArrayList<>(4);
		subMenuItems.add(item);
		// Returns this so sub items can be chained.
		return this;
	}
}
