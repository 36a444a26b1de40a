/*
 * Turns any object into a name-to-value map by reflection, for callers that need a bean's fields
 * as generic map entries.
 */
package com.huawei.hpc.common.util;

import cn.hutool.core.util.ReflectUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * 对象转换工具类
 */
public class ConvertUtil {
    /**
     * 对象的每个字段按字段名放入Map，空值保留，静态字段除外
     */
    public static Map<String, Object> objectToMap(Object obj) {
        Map<String, Object> map = new HashMap<>();
        // Hutool's getFields also walks superclasses, so inherited fields appear in the map; when
        // two fields share a name, the one put last wins; a null obj fails at getClass.
        for (Field field : ReflectUtil.getFields(obj.getClass())) {
            if (!Modifier.isStatic(field.getModifiers())) {
                map.put(field.getName(), ReflectUtil.getFieldValue(obj, field));
            }
        }
        return map;
    }
}
