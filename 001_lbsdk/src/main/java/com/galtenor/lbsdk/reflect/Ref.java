/*
 * Wraps Java reflection so mirror classes can declare framework types and members as static fields
 * without a crash when they load: every lookup catches any Throwable and yields null. type
 * resolves a class; field, method and constructor find a member declared by exactly that class,
 * make it accessible and wrap it. The wrappers then read, write, call or construct; calls rethrow
 * the target's own exception instead of InvocationTargetException. A null type, as when a mirror's
 * class is absent, makes the member lookups return null too.
 */
package com.galtenor.lbsdk.reflect;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;

/**
 * The small helper that the mirrors of framework internals share. A type or member missing on
 * this API level gives null, never a crash at class load. A null parameter type matches any.
 */
public final class Ref {

    public static Class<?> type(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Only fields the type itself declares are found, not inherited ones, so a mirror must name
     * the declaring class.
     */
    public static <T> Field<T> field(Class<?> type, String name) {
        try {
            return new Field<T>(accessible(type.getDeclaredField(name)));
        } catch (Throwable e) {
            return null;
        }
    }

    public static <T> Method<T> method(Class<?> type, String name, Class<?>... params) {
        try {
            return new Method<T>(accessible(find(type.getDeclaredMethods(), name, params)));
        } catch (Throwable e) {
            return null;
        }
    }

    public static Constructor constructor(Class<?> type, Class<?>... params) {
        try {
            return new Constructor(accessible(find(type.getDeclaredConstructors(), null, params)));
        } catch (Throwable e) {
            return null;
        }
    }

    private static <M extends AccessibleObject> M accessible(M member) {
        member.setAccessible(true);
        return member;
    }

    /**
     * Returns the first member, in getDeclared order, whose name matches and whose parameter types
     * have the same count, each identical or matched by a null wildcard. A null name matches any
     * member, as constructors need. Example: params (null, int.class) accepts both foo(String,
     * int) and foo(Object, int), so among overloads the earlier in the array wins.
     */
    private static <M extends Member> M find(M[] members, String name, Class<?>[] params) {
        for (M m : members) {
            if (name != null && !name.equals(m.getName())) {
                continue;
            }
            Class<?>[] types = m instanceof java.lang.reflect.Method
                    ? ((java.lang.reflect.Method) m).getParameterTypes()
                    : ((java.lang.reflect.Constructor<?>) m).getParameterTypes();
            boolean same = types.length == params.length;
            for (int i = 0; same && i < params.length; i++) {
                same = params[i] == null || params[i] == types[i];
            }
            if (same) {
                return m;
            }
        }
        // The public lookups catch this and return null.
        throw new IllegalArgumentException("no " + name);
    }

    /**
     * Callers catch the target's own exception; an Error thrown by the target stays inside the
     * InvocationTargetException.
     */
    private static Exception unwrap(InvocationTargetException e) {
        return e.getTargetException() instanceof Exception ? (Exception) e.getTargetException() : e;
    }

    public static final class Field<T> {
        private final java.lang.reflect.Field field;

        Field(java.lang.reflect.Field field) {
            this.field = field;
        }

        /**
         * A failed read and a field holding null both give null.
         */
        @SuppressWarnings("unchecked")
        public T get(Object obj) {
            try {
                return (T) field.get(obj);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * A failed write is printed and swallowed; the caller is not told.
         */
        public void set(Object obj, Object value) {
            try {
                field.set(obj, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static final class Method<T> {
        private final java.lang.reflect.Method method;

        Method(java.lang.reflect.Method method) {
            this.method = method;
        }

        @SuppressWarnings("unchecked")
        public T call(Object receiver, Object... args) throws Exception {
            try {
                return (T) method.invoke(receiver, args == null ? new Object[0] : args);
            } catch (InvocationTargetException e) {
                throw unwrap(e);
            }
        }
    }

    public static final class Constructor {
        private final java.lang.reflect.Constructor<?> constructor;

        Constructor(java.lang.reflect.Constructor<?> constructor) {
            this.constructor = constructor;
        }

        public Object newInstance(Object[] args) throws Exception {
            try {
                return constructor.newInstance(args);
            } catch (InvocationTargetException e) {
                throw unwrap(e);
            }
        }
    }
}
