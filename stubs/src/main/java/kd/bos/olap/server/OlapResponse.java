package kd.bos.olap.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.olap.common.PropertyBag;

/**
 * Part of the stand-in OLAP server (replaces the host platform's OLAP server): the answer to one
 * request, an error text or the rows, bag or text it gives back.
 */
public class OlapResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private String error;
	private List<String> columns = new ArrayList<>();
	private List<Object[]> rows = new ArrayList<>();
	private PropertyBag bag = new PropertyBag();
	private String text;

	public static OlapResponse error(String message) {
		OlapResponse response = new OlapResponse();
		response.error = message == null ? "olap server error" : message;
		return response;
	}

	public static OlapResponse rows(List<String> columns, List<Object[]> rows) {
		OlapResponse response = new OlapResponse();
		response.columns = columns;
		response.rows = rows;
		return response;
	}

	public static OlapResponse bag(PropertyBag bag) {
		OlapResponse response = new OlapResponse();
		response.bag = bag;
		return response;
	}

	public static OlapResponse text(String text) {
		OlapResponse response = new OlapResponse();
		response.text = text;
		return response;
	}

	public String getError() {
		return error;
	}

	public List<String> getColumns() {
		return columns;
	}

	public List<Object[]> getRows() {
		return rows;
	}

	public PropertyBag getBag() {
		return bag;
	}

	public String getText() {
		return text;
	}
}
