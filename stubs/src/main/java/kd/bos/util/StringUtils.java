// Stand-in for the host platform's string helpers: the commons-lang3 ones, with the few the platform adds.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
