/*
 * Compares two values for test assertions, picking array element comparison, cross-type numeric
 * comparison or plain equals according to the runtime type of the first argument.
 */
package com.bridarix.util;

import java.util.Arrays;

public class TestUtils {
    
    public static boolean flexEquals(Object one, Object two) {
        if (one instanceof byte[]) {
            return Arrays.equals((byte[]) one, (byte[]) two);
        }
        if (one instanceof short[]) {
            return Arrays.equals((short[]) one, (short[]) two);
        }
        if (one instanceof int[]) {
            return Arrays.equals((int[]) one, (int[]) two);
        }
        if (one instanceof long[]) {
            return Arrays.equals((long[]) one, (long[]) two);
        }
        if (one instanceof float[]) {
            return Arrays.equals((float[]) one, (float[]) two);
        }
        if (one instanceof double[]) {
            return Arrays.equals((double[]) one, (double[]) two);
        }
        if (one instanceof boolean[]) {
            return Arrays.equals((boolean[]) one, (boolean[]) two);
        }
        // Reached only by non-primitive arrays, because casting a primitive array to Object[]
        // would fail; elements are compared with their own equals, so nested arrays compare by
        // identity.
        if (one.getClass().isArray()) {
            return Arrays.equals((Object[]) one, (Object[]) two);
        }
        if (one instanceof Number && two instanceof Number) {
            Number n1 = (Number)one;
            Number n2 = (Number)two;
            // Numbers of different boxed types are equal when every primitive view agrees, so
            // Integer 1 and Double 1.0 match while 1 and 1.5 differ in doubleValue.
            return ((n1.byteValue() == n2.byteValue())
                    && (n1.shortValue() == n2.shortValue())
                    && (n1.intValue() == n2.intValue())
                    && (n1.longValue() == n2.longValue())
                    && (n1.floatValue() == n2.floatValue())
                    && (n1.doubleValue() == n2.doubleValue()));
        }

        return one.equals(two);
    }
    
}
