/*
 * Four storage types whose index and oIndex hold the same code, from "0" to "3".
 */
package kd.epm.eb.common.enums;

public enum StorageTypeEnum {
    SHARE("0", "0"),
    DEFAULT("1", "1"),
    STORAGE("2", "2"),
    DYNAMIC("3", "3");

    private final String index;
    private final String oIndex;

    StorageTypeEnum(String index, String oIndex) {
        this.index = index;
        this.oIndex = oIndex;
    }

    public String getIndex() {
        return index;
    }

    public String getOIndex() {
        return oIndex;
    }

    public static StorageTypeEnum getStorageTypeEnumByIndex(String arg) {
        for (StorageTypeEnum e : values()) {
            // Looks up by index only; a null or unknown code returns null, and "2" gives STORAGE.
            if (e.index.equals(arg)) {
                return e;
            }
        }
        return null;
    }
}
