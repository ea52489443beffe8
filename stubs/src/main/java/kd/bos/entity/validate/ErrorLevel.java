package kd.bos.entity.validate;

/**
 * Stand-in for the host platform's level of a validation message: an Error stops the operation for
 * its data entity, a Warning is only shown.
 */
public enum ErrorLevel {
	Error, Warning
}
