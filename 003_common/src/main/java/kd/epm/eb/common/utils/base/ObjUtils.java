/*
 * Provides lenient conversions of objects to Integer, Long and String, deep copying by a Java
 * serialization round trip, quiet closing of resources, and varargs null/zero/type checks.
 * getString is the shared building block for getStringArray and for key building elsewhere in this
 * package.
 */
package kd.epm.eb.common.utils.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;

import org.apache.commons.lang3.math.NumberUtils;

public class ObjUtils {

	/**
	 * Objects that are neither Number nor String leave objectString null, which isCreatable
	 * rejects, so they yield null. A Number goes through its string form: Long 5 gives "5" and
	 * then 5, and Double 2.9 gives 2.
	 */
	public static Integer getInteger(Object object) {
		if (object == null) {
			return null;
		}
		if (object instanceof Integer) {
			return (Integer) object;
		}
		String objectString = null;
		if (object instanceof Number) {
			objectString = object.toString();
		} else if (object instanceof String) {
			objectString = (String) object;
		}
		if (!NumberUtils.isCreatable(objectString)) {
			return null;
		}
		// isCreatable also accepts forms like "1.5" or "1e3"; the fraction is dropped and
		// out-of-range values still throw.
		return new BigDecimal(objectString).toBigInteger().intValueExact();
	}

	/**
	 * Mirrors getInteger with Long as the pass-through type. Integer 7 becomes "7" and then 7L.
	 */
	public static Long getLong(Object object) {
		if (object == null) {
			return null;
		}
		if (object instanceof Long) {
			return (Long) object;
		}
		String objectString = null;
		if (object instanceof Number) {
			objectString = object.toString();
		} else if (object instanceof String) {
			objectString = (String) object;
		}
		if (!NumberUtils.isCreatable(objectString)) {
			return null;
		}
		// Same as getInteger: the fraction is dropped and out-of-range values still throw.
		return new BigDecimal(objectString).toBigInteger().longValueExact();
	}

	/**
	 * Non-String objects use their own toString.
	 */
	public static String getString(Object object) {
		if (object == null) {
			return null;
		}
		if (object instanceof String) {
			return (String) object;
		}
		return object.toString();
	}
	
    @SuppressWarnings("unchecked")
    public static <T> T deepClone(T t) {
    	if (t == null) {
    		return null;
    	}
    	ByteArrayOutputStream byteArrayOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
    	ByteArrayInputStream byteArrayInputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(t);
            byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            objectInputStream = new ObjectInputStream(byteArrayInputStream);
            return (T) objectInputStream.readObject();
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        } finally {
        	// Closes the input streams before the output streams, in the reverse order of opening.
        	ObjUtils.close(objectInputStream, byteArrayInputStream, objectOutputStream, byteArrayOutputStream);
        }
    }
    
    /**
     * Null entries are skipped and close failures are swallowed, so one failing resource does not
     * stop the rest from closing.
     */
    public static void close(AutoCloseable...autoCloseableArray) {
    	if (autoCloseableArray == null || autoCloseableArray.length == 0) {
    		return;
    	}
    	for (AutoCloseable autoCloseable : autoCloseableArray) {
    		if (autoCloseable != null) {
    		    try {
			    	autoCloseable.close();
				} catch (Throwable throwable) {
					LambdaUtils.doNothing();
				}
    		}
		}
    }
    
    /**
     * Returns false for no arguments or for any null element, because instanceof is false for
     * null.
     */
    public static boolean isString(Object...objectArray) {
    	if (objectArray == null || objectArray.length == 0) {
    		return false;
    	}
    	for (Object object : objectArray) {
    		if (!(object instanceof String)) {
    			return false;
			}
		}
    	return true;
    }

    public static Object[] getObjectArray(Object... objectArray) {
        return objectArray;
    }

    /**
     * True only when there is at least one value and every value is non-null and non-zero.
     */
    public static boolean notNullOrZero(Long...objectArray) {
    	if (objectArray == null || objectArray.length == 0) {
    		return false;
    	}
    	for (Long o : objectArray) {
    		if (o == null || o == 0) {
    			return false;
			}
		}
    	return true;
    }

    /**
     * Also true when called with no arguments, because notNullOrZero returns false for empty
     * input.
     */
    public static boolean nullOrZero(Long...objectArray) {
    	return !notNullOrZero(objectArray);
    }

    /**
     * Returns false for no arguments as well as for any null element.
     */
    public static boolean notNull(Object...objectArray) {
    	if (objectArray == null || objectArray.length == 0) {
    		return false;
    	}
    	for (Object o : objectArray) {
    		if (o == null) {
    			return false;
			}
		}
    	return true;
    }

    /**
     * A null array gives null and an empty array gives an empty array. Elements are converted with
     * getString, so null elements stay null.
     */
    public static String[] getStringArray(Object... objectArray) {
        if (objectArray == null) {
            return null;
        } else {
            int length = objectArray.length;
            if (length == 0) {
                return new String[0];
            } else {
                String[] array = new String[length];
                for (int i = 0; i < objectArray.length; i++) {
                    array[i] = getString(objectArray[i]);
                }
                return array;
            }
        }
    }

}
