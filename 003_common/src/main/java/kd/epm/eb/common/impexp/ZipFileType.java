/*
 * Kinds of content a zip entry can carry, telling readers how to treat its data.
 */
package kd.epm.eb.common.impexp;

public enum ZipFileType {
    WORKBOOK(),
    CACHEURL(),
    JSON(),
    URL();

}
