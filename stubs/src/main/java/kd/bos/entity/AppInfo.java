package kd.bos.entity;

import java.io.Serializable;

/** Stand-in for the host platform's description of an application: its id and number. */
public class AppInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String number;

	public AppInfo(String id, String number) {
		this.id = id;
		this.number = number;
	}

	public String getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}
}
