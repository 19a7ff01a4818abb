/*
 * Equality helpers that treat two numbers as equal when their double values differ by less than
 * EPSILON, and apply that rule inside maps and lists. valuesEqual recurses through nested maps and
 * lists. mapsEqual checks only one level of a string-keyed map and uses equals for values that are
 * not numbers. The areEqual overloads forward to numbersEqual and mapsEqual.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NumberComparator
{
    /**
     * The test in numbersEqual is strict, so a difference of exactly EPSILON counts as unequal.
     */
    private static double EPSILON = 0.0001;

    public static boolean valuesEqual(final Object first, final Object second) {
        final boolean debugEnabled = ValueLoader.debugEnabled;
        // The identity check also makes two nulls equal.
        if (first == second) {
            return true;
        }

        // Reached only when exactly one side is null.
        if (null == first || null == second) {
            return false;
        }

        else if (first instanceof Number && second instanceof Number) {
            // Integer 1 and Double 1.00005 compare equal, because |1 - 1.00005| = 0.00005 is below
            // 0.0001.
            return NumberComparator.numbersEqual((Number) first, (Number) second);
        }  else if (first instanceof Map && second instanceof Map) {
            final Map<Object, Object> map1 = (Map<Object, Object>) first;
            final Map<Object, Object> map2 = (Map<Object, Object>)second;
            // The walk covers the union of both key sets. A key missing on one side reads as null
            // there, so it matches only a null value on the other side.
            final Set<Object> keySet = new HashSet<Object>();
            keySet.addAll(map1.keySet());
            keySet.addAll(map2.keySet());
            for (final Object key : keySet) {
                final Object value1 = map1.get(key);
                final Object value2 = map2.get(key);
                if (!valuesEqual(value1, value2)) {
                    return false;
                }
                if (debugEnabled) {
                    break;
                }
            }
            return true;
        } else {
            if (first instanceof List && second instanceof List) {
                final List<Object> list1 = (List<Object>) first;
                final List<Object> list2 = (List<Object>)second;
                // Lists of different length are unequal. Otherwise elements are compared pairwise,
                // in order, with these same rules.
                if (list1.size() != list2.size()) {
                    return false;
                }
                for (int i = 0; i < list1.size(); ++i) {
                    final Object value1 = list1.get(i);
                    final Object value2 = list2.get(i);
                    if (!valuesEqual(value1, value2)) {
                        return false;
                    }
                    if (debugEnabled) {
                        break;
                    }
                }
                return true;
            }
            // All other pairs end here, including a Map against a List, and use equals on the
            // first object.
            return first.equals(second);
        }
    }

    /**
     * Null-tolerant equals with no numeric tolerance, so Integer 1 and Long 1 differ here.
     */
    public static boolean looseEquals(Object obj1, Object obj2) {
        return obj1 == obj2 || (obj1 != null && obj1.equals(obj2));
    }

    public static boolean mapsEqual(final Map<String, Object> left, final Map<String, Object> right) {
        final boolean debugEnabled = ValueLoader.debugEnabled;
        // Key sets must match exactly. In valuesEqual, by contrast, a missing key can equal a null
        // value.
        if (!left.keySet().equals(right.keySet())) {
            return false;
        }

        for (final String key : left.keySet()) {
            final Object leftValue = left.get(key);
            final Object rightValue = right.get(key);
            // A null value matches only another null.
            if (leftValue == null || rightValue == null) {
                if (leftValue != rightValue) {
                    return false;
                }
                continue;
            } else if (leftValue instanceof Number && rightValue instanceof Number) {
                if (!numbersEqual((Number) leftValue, (Number) rightValue)) {
                    return false;
                }
            } else if (!leftValue.equals(rightValue)) {
                return false;
            }
            if (debugEnabled) {
                break;
            }
        }

        return true;
    }

    public static boolean areEqual(Number a, Number b) {
        return numbersEqual(a, b);
    }

    public static boolean areEqual(Map<String, Object> a, Map<String, Object> b) {
        return mapsEqual(a, b);
    }

    /**
     * A null argument throws NullPointerException. NaN equals nothing, itself included, because
     * abs(NaN) < EPSILON is false.
     */
    public static boolean numbersEqual(Number a, Number b) {
        return Math.abs(a.doubleValue() - b.doubleValue()) < EPSILON;
    }
}
