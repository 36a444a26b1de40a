/*
 * Decides deep equality of two objects by recursion. It checks nulls and exact class first, then
 * equals, then boxed primitives by value. Lists are compared by position, maps by key, and any
 * other class field by field through reflection, including inherited fields. The list and map
 * helpers call back into compareObject for each element or value.
 */
package com.huawei.hpc.monitor.server.util;

import cn.hutool.core.util.ReflectUtil;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * 用于比较两个对象中所有属性值是否相等的方法（包含空属性）
 *
 */
public class CompareObject {

    /**
     * Two nulls are equal, and a single null is unequal to anything.
     */
    public static boolean compareObject(Object head, Object tail) {
        if (head == null) {
            if (tail != null) {
                return false;
            }
            return true;
        }
        if (tail == null) {
            return false;
        }
        // Exact class match is required, so an ArrayList and a LinkedList with the same elements
        // differ, and Integer 1 differs from Long 1.
        if (head.getClass() != tail.getClass()) {
            return false;
        }
        // A true equals ends the check. Only a false result falls through to the type-specific
        // rules below.
        if (head.equals(tail)) {
            return true;
        }

        //equals无法比较的情况
        if (head.getClass() == String.class) {
            return head.equals(tail);
        } else if (head.getClass() == Integer.class) {
            return ((Integer) head).intValue() == ((Integer) tail).intValue();
        } else if (head.getClass() == Boolean.class) {
            return ((Boolean) head).booleanValue() == ((Boolean) tail).booleanValue();
        } else if (head.getClass() == Long.class) {
            return ((Long) head).longValue() == ((Long) tail).longValue();
        } else if (head.getClass() == Double.class) {
            // Here +0.0 and -0.0 compare equal even though Double.equals rejected them. NaN pairs
            // never reach this line because equals already accepted them.
            return ((Double) head).doubleValue() == ((Double) tail).doubleValue();
        } else if (List.class.isAssignableFrom(head.getClass())) {
            return compareList((List) head, (List) tail);
        } else if (Map.class.isAssignableFrom(head.getClass())) {
            return compareMap(head, tail);
        } else {
            //其他类，遍历所有属性值
            // Inherited fields are compared as well.
            Field[] fields = ReflectUtil.getFields(head.getClass());
            // The first field whose values differ stops the loop with false.
            for (Field field : fields) {
                Object o1 = getFieldValue(head, field);
                Object o2 = getFieldValue(tail, field);
                boolean result = compareObject(o1, o2);
                if (!result) return false;
            }
            return true;
        }

    }

    /**
     * setAccessible allows private fields to be read. On access failure null is returned, so that
     * field compares equal only if the other side also yields null.
     */
    private static Object getFieldValue(Object bean, Field field) {
        try {
            field.setAccessible(true);
            return field.get(bean);
        } catch (IllegalAccessException ace) {
            ace.printStackTrace();
        }
        return null;
    }

    private static boolean compareList(List head, List tail) {
        if (head == null) {
            if (tail == null || tail.isEmpty()) {
                return true;
            } else {
                return false;
            }
        }
        if (tail == null) {
            return head.isEmpty();
        }

        if (head.isEmpty() && tail.isEmpty()) {
            return true;
        }

        // Same size is required before comparing element by element at matching indexes.
        if (head.size() != tail.size()) {
            return false;
        }

        for (int i = 0; i < head.size(); i++) {
            boolean result = compareObject(head.get(i), tail.get(i));
            if (!result) return false;
        }

        return true;
    }


    private static boolean compareMap(Object head, Object tail) {

        if (head == null) {
            if (tail == null) {
                return true;
            }
            boolean isEmpty = ((Map) tail).isEmpty();
            if (isEmpty) {
                return true;
            } else {
                return false;
            }
        }

        if (tail == null) {
            boolean isEmpty = ((Map) head).isEmpty();
            if (isEmpty) {
                return true;
            } else {
                return false;
            }
        }

        Map srcMap = (Map) head;
        Map tarMap = (Map) tail;

        if (srcMap.keySet().isEmpty() && tarMap.keySet().isEmpty()) {
            return true;
        }
        // Equal key counts plus every source key being present in the target means both maps hold
        // exactly the same keys.
        if (srcMap.keySet().size() != tarMap.keySet().size()) {
            return false;
        }
        for (Object key : srcMap.keySet()) {
            if (!tarMap.containsKey(key)) {
                return false;
            }
            Object vSrc = srcMap.get(key);
            Object vTar = tarMap.get(key);
            // Values under the same key are compared recursively with compareObject.
            if (!compareObject(vSrc, vTar)) {
                return false;
            }
        }
        return true;
    }

}
