package com.geetest.onelogin.utils;

import java.lang.reflect.Field;

/** Stand-in for the GeeTest OneLogin SDK's reflection helper (sign-in service, not in this build). */
public class Reflection {

    /** The value of a static field, or null when it is missing or not of the given type. */
    public static Object getFieldValue(String className, String fieldName, Class<?> type) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(null);
            return type.isInstance(value) ? value : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean hasClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean hasMethod(String className, String name, Class<?>... params) {
        try {
            Class.forName(className).getDeclaredMethod(name, params);
            return true;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    public static boolean hasField(String className, String fieldName, Class<?> type) {
        try {
            return Class.forName(className).getDeclaredField(fieldName).getType() == type;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
