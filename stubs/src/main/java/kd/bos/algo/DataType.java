// Stand-in for the host platform's algo data types: the type of a result column, converting values to it.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.entity.Values;

public abstract class DataType {

	public static final DataType AnyType = new DataType("any", Object.class) {
		@Override
		public Object convertValue(Object value) {
			return value;
		}
	};
	public static final DataType StringType = new DataType("string", String.class) {
		@Override
		public Object convertValue(Object value) {
			return Values.toStr(value);
		}
	};
	public static final DataType IntegerType = new DataType("integer", Integer.class) {
		@Override
		public Object convertValue(Object value) {
			return value == null ? null : Values.toInt(value);
		}
	};
	public static final DataType LongType = new DataType("long", Long.class) {
		@Override
		public Object convertValue(Object value) {
			return value == null ? null : Values.toLong(value);
		}
	};
	public static final DataType BigDecimalType = new DataType("bigdecimal", BigDecimal.class) {
		@Override
		public Object convertValue(Object value) {
			return Values.toDecimal(value);
		}
	};
	public static final DataType BooleanType = new DataType("boolean", Boolean.class) {
		@Override
		public Object convertValue(Object value) {
			return value == null ? null : Values.toBool(value);
		}
	};
	public static final DataType DateType = new DataType("date", Date.class) {
		@Override
		public Object convertValue(Object value) {
			return Values.toDate(value);
		}
	};
	public static final DataType TimestampType = new DataType("timestamp", Timestamp.class) {
		@Override
		public Object convertValue(Object value) {
			Date d = Values.toDate(value);
			return d == null ? null : new Timestamp(d.getTime());
		}
	};

	private final String name;
	private final Class<?> javaType;

	protected DataType(String name, Class<?> javaType) {
		this.name = name;
		this.javaType = javaType;
	}

	public String getName() {
		return name;
	}

	public abstract Object convertValue(Object value);

	/** The type of a column from a value found in it. */
	public static DataType of(Object value) {
		if (value instanceof String) {
			return StringType;
		}
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return IntegerType;
		}
		if (value instanceof Long) {
			return LongType;
		}
		if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
			return BigDecimalType;
		}
		if (value instanceof Boolean) {
			return BooleanType;
		}
		if (value instanceof Timestamp) {
			return TimestampType;
		}
		if (value instanceof Date) {
			return DateType;
		}
		return AnyType;
	}

	@Override
	public String toString() {
		return name;
	}
}
