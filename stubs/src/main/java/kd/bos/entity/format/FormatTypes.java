package kd.bos.entity.format;

/** Stand-in for the host platform's kinds of value formats a user sets. */
public enum FormatTypes {
	Number, Date
}
