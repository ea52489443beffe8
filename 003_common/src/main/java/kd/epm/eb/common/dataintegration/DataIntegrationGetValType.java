/*
 * Two constants, CONDITION and SCHEME, with no fields or behaviour of their own.
 */
package kd.epm.eb.common.dataintegration;

public enum DataIntegrationGetValType {
    CONDITION(),
    SCHEME();

}
