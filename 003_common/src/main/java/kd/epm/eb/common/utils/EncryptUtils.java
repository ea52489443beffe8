package kd.epm.eb.common.utils;

/**
 * 加密文本的处理。
 * <p>
 * This build keeps data source credentials in plain text and decrypts nothing: a value is handed
 * back as it is stored, so an encrypted value stays encrypted.
 */
public class EncryptUtils {

    /**
     * Returns its argument unchanged, null included.
     */
    public static String aesDecrypt(String value) {
        return value;
    }
}
