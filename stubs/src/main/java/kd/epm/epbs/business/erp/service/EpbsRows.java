package kd.epm.epbs.business.erp.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the other application (epbs, which can't be had): reads the values of the
 * application's rows in the platform's data store.
 */
public final class EpbsRows {

	private EpbsRows() {
	}

	/** A number or id (a reference gives its primary key); null stays null. */
	public static Long id(Object value) {
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value == null || "".equals(value)) {
			return null;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}

	public static String text(Object value) {
		return value == null ? null : value.toString();
	}

	public static boolean flag(Object value) {
		return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
	}
}
