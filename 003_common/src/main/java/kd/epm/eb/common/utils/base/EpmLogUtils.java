/*
 * Writes diagnostic values to the log only when LogSignHelper reports the caller's class or group
 * as enabled, and splits long text into numbered 8000-character parts. Most entry points wrap
 * their inputs as suppliers and pass them to logSupplierCollection. That method resolves a class
 * name, checks the gate, and only then evaluates each supplier through logSupplier; logWhenEnable
 * checks a group and key instead. Every path ends in logLongString, which writes at info level,
 * and most entry points catch failures and log them as errors instead of throwing.
 */
package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.LogSignHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class EpmLogUtils {

    public static final Log LOG = LogFactory.getLog(EpmLogUtils.class);

    static protected final String CLASS_NAME = EpmLogUtils.class.getName();

    static protected final String NULL_SIGN_STRING = "[NULL]";

    static protected final String EMPTY_SIGN_STRING = "[EMPTY]";

    static protected final String ERROR_SIGN_STRING = "[ERROR]";

    static protected final String EPM_LOG_UTILS_SIGN_STRING = "[EpmLogUtils]";

    public static Log getLog() {
        return LOG;
    }

    /**
     * The supplier's value is optionally transformed by parserFunction, which also receives null
     * results, and then turned into text: null becomes [NULL] and an empty string becomes [EMPTY].
     * The bracketed sign passed to logLongString is the stack-trace string computed by the caller,
     * not classNameString, which appears only in the error entry. Any Throwable from the supplier
     * or parser is logged and swallowed.
     */
    public static void logSupplier(String classNameString, String excludedStackTraceElementString,
                                   Supplier<Object> supplier, Function<Object, Object> parserFunction) {
        try {
            if (supplier == null) {
                return;
            }

            Object supplierGetObject = supplier.get();

            if (parserFunction != null) {
                supplierGetObject = parserFunction.apply(supplierGetObject);
            }

            String string;

            if (supplierGetObject == null) {
                string = NULL_SIGN_STRING;
            } else {
                if (supplierGetObject instanceof String) {
                    string = (String)supplierGetObject;
                } else {
                    string = supplierGetObject.toString();
                }

                // Only the exact empty string is marked; whitespace-only text passes on and is
                // then dropped by logLongString's blank check.
                if ("".equals(string)) {
                    string = EMPTY_SIGN_STRING;
                }
            }

            logLongString(excludedStackTraceElementString, string);
        } catch (Throwable throwable) {
            LOG.error(ERROR_SIGN_STRING + EPM_LOG_UTILS_SIGN_STRING + classNameString, throwable);
        }
    }

    public static void logLongStringArray(String signString, String... stringArray) {
        if (ArrayUtils.isEmpty(stringArray)) {
            return;
        }

        logLongStringCollection(signString, Arrays.asList(stringArray));
    }

    public static void logLongStringCollection(String signString, Collection<String> stringCollection) {
        if (CollectionUtils.isEmpty(stringCollection)) {
            return;
        }

        for (String string : stringCollection) {
            logLongString(signString, string);
        }
    }

    /**
     * Blank input writes nothing. Parts are numbered from 1. For a 20000-character string,
     * 20000/8000 = 2 with remainder 4000, giving 3 parts that cover 0-8000, 8000-16000 and
     * 16000-20000; exactly 8000 characters gives a single part 1/1.
     */
    public static void logLongString(String signString, String string) {
        if (StringUtils.isBlank(string)) {
            return;
        }

        int stringLengthInt = string.length();
        // 按固定长度分段输出
        int cutLengthInt = 8000;
        int totalPageInt = stringLengthInt / cutLengthInt;

        if (stringLengthInt % cutLengthInt != 0) {
            totalPageInt++;
        }

        int partInt = 1;
        int beginIndexInt = 0;
        int endIndexInt = cutLengthInt;

        if (endIndexInt > stringLengthInt) {
            endIndexInt = stringLengthInt;
        }

        String substring;

        while (true) {
            substring = string.substring(beginIndexInt, endIndexInt);
            LOG.info(EPM_LOG_UTILS_SIGN_STRING + "[" + signString + "]" + "(" + partInt + "/" + totalPageInt + ")"
                    + ": " + substring);

            beginIndexInt = endIndexInt;

            // Stops once the last character has been written; endIndexInt is clamped below, so
            // substring never runs past the end.
            if (beginIndexInt >= stringLengthInt) {
                return;
            }

            endIndexInt += cutLengthInt;

            if (endIndexInt > stringLengthInt) {
                endIndexInt = stringLengthInt;
            }

            partInt++;
        }
    }

    /**
     * A Class argument is used directly, any other object by its runtime class, and null falls
     * back to EpmLogUtils's own name.
     */
    public static void logSupplierCollection(Object object, Collection<Supplier<Object>> supplierCollection,
                                             Function<Object, Object> parserFunction) {
        try {
            if (supplierCollection == null || supplierCollection.isEmpty()) {
                return;
            }

            String classNameString = CLASS_NAME;

            if (!(object == null)) {
                Class<?> clazz;

                if (object instanceof Class) {
                    clazz = (Class<?>)object;
                } else {
                    clazz = object.getClass();
                }

                classNameString = clazz.getName();
            }

            // The class name is used both as the group number and as the sign looked up, so
            // logging happens only when that class is listed under itself; suppliers are not
            // evaluated when it is off.
            if (!LogSignHelper.getLogSignByGropNum(classNameString).contains(classNameString)) {
                return;
            }

            String excludedStackTraceElementString = ThreadUtils.getExcludedStackTraceElementString(CLASS_NAME);

            // Each supplier is handled on its own, so one that throws is logged as an error and
            // the rest still run.
            for (Supplier<Object> supplier : supplierCollection) {
                logSupplier(classNameString, excludedStackTraceElementString, supplier, parserFunction);
            }
        } catch (Throwable throwable) {
            LOG.error(ERROR_SIGN_STRING + EPM_LOG_UTILS_SIGN_STRING, throwable);
        }
    }

    public static void logSingleSupplier(Object object, Supplier<Object> supplier) {
        if (supplier == null) {
            return;
        }

        logSupplierCollection(object, Collections.singletonList(supplier), null);
    }

    public static void logSupplier(Object object, Supplier<Object>... supplierArray) {
        if (supplierArray == null || supplierArray.length == 0) {
            return;
        }

        logSupplierCollection(object, Arrays.asList(supplierArray), null);
    }

    public static void logObject(Object object, Object... needLogObjectArray) {
        if (needLogObjectArray == null || needLogObjectArray.length == 0) {
            return;
        }

        // The objects are already evaluated by the caller; the suppliers only defer their
        // conversion to text until the gate passes.
        List<Supplier<Object>> supplierList = new ArrayList<>(needLogObjectArray.length);

        for (Object needLogObject : needLogObjectArray) {
            supplierList.add(() -> needLogObject);
        }

        logSupplierCollection(object, supplierList, null);
    }

    public static void logObjectWithParser(Object object, Function<Object, Object> parserFunction, Object... needLogObjectArray) {
        if (needLogObjectArray == null || needLogObjectArray.length == 0) {
            return;
        }

        List<Supplier<Object>> supplierList = new ArrayList<>(needLogObjectArray.length);

        for (Object needLogObject : needLogObjectArray) {
            supplierList.add(() -> needLogObject);
        }

        logSupplierCollection(object, supplierList, parserFunction);
    }

    public static void logSupplerWithParser(Object object, Function<Object, Object> parserFunction, Supplier<Object> ... supplierArray) {
        if (supplierArray == null || supplierArray.length == 0) {
            return;
        }

        logSupplierCollection(object, Arrays.asList(supplierArray), parserFunction);
    }

    /**
     * Exceptions from the supplier, including a null supplier, are logged as errors under the sign
     * instead of propagating.
     */
    public static void logLongString(String signString, Supplier<String> supplier) {
        try {
            logLongString(signString, supplier.get());
        } catch (Exception e) {
            LOG.error(ERROR_SIGN_STRING + EPM_LOG_UTILS_SIGN_STRING + "[" + signString + "]", e);
        }
    }

    public static void logWhenEnable(String groupNumberString, String keyString, Supplier<String> supplier) {
        Set<String> logSignByGropNumSet = LogSignHelper.getLogSignByGropNum(groupNumberString);

        // Enabled when the group's sign set holds either the group number itself or the specific
        // key; the part sign is then groupNumber_key.
        if (logSignByGropNumSet.contains(groupNumberString) || logSignByGropNumSet.contains(keyString)) {
            logLongString(groupNumberString + "_" + keyString, supplier);
        }
    }
}
