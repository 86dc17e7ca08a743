// Stand-in for the maker's utility library.
package com.calravel.commons.lang;

import com.calravel.commons.func.Function;

import org.json.JSONObject;

import java.util.Collection;

public final class LangUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static void require(boolean condition, String message) {
        if (!condition) {throw new IllegalArgumentException(message);}
    }

    public static void assertion(boolean condition, String message) {
        if (!condition) {throw new AssertionError(message);}
    }

    public static RuntimeException error(String message) {
        return new IllegalStateException(message);
    }

    public static int intValue(Integer value) {
        return value == null ? 0 : value;
    }

    public static long longValue(Long value) {
        return value == null ? 0L : value;
    }

    public static <T> T check(T value, T fallback) {
        return value != null ? value : fallback;
    }

    /** The string at key, or null when absent or JSON null. */
    public static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public static Long parseLongQuietly(String s) {
        try {
            return s == null ? null : Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Integer parseInteger(String s) {
        return s == null ? null : Integer.valueOf(s.trim());
    }

    /** Rethrows checked exceptions wrapped in RuntimeException. */
    public static <T> Function<T, Object> uncheck(CheckedFunction<T, Object> f) {
        return t -> {
            try {
                return f.apply(t);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    public interface CheckedFunction<T, R> {
        R apply(T t) throws Exception;
    }

    public static final class units {

        private units() {}

        public static int MB(int count) {
            return count * 1024 * 1024;
        }
    }
}
