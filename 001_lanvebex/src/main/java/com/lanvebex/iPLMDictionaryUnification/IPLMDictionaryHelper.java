/*
 * Builds lists by wrapping each element of a collection in a new object made reflectively from a
 * given class, or by copying elements into a list typed by a supertype, and checks arguments for
 * null. The reflective public wrap hands a fresh ArrayList to wrapImpl, which calls newInstance
 * once per element and adds each result in iteration order.
 */
package com.lanvebex.iPLMDictionaryUnification;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Utility class helper function for shared accessor functions.
 */
public class IPLMDictionaryHelper {
    
    private static <R extends Collection<U>, U, W extends U, T> R wrapImpl(R result, Class<W>// NOSONAR
                                                                                                                                                            wrapperClass,
            Collection<T> collection)
    {
        // A null collection yields the passed-in result unchanged, so wrap returns an empty list
        // instead of failing.
        if (collection == null) {
            return result;
        }

        for (T t : collection) {
            U instance = newInstance(wrapperClass, t);
            result.add(instance);
        }

        return result;
    }
    
    @SuppressWarnings("unchecked")
    private static <W, T> W newInstance(Class<W> wrapperClass, T t) // NOSONAR
    {
        Exception exception = null;
        
        // Public constructors are tried in the order getConstructors returns them, and the first
        // that accepts the element wins; a wrong arity, a type mismatch or a throwing constructor
        // just moves on to the next.
        for (Constructor<?> constructor : wrapperClass.getConstructors()) {
            try {
                W instance = (W) constructor.newInstance(t);
                return instance;
            }
            catch (Exception e) {
                exception = e;
            }
        }
        
        // Only the last failure is rethrown; the second message appears only when the class has no
        // public constructor.
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        else {
            throw new RuntimeException("No constructor defined for wrapper: " + wrapperClass.toString());
        }
    }
    
    
    /**
     * @param wrapperClass must have a constructor signature (T b) available
     */
    public static <R, W extends R, T> List<R> wrap(Class<R> resultComponent, Class<W> wrapperClass, Collection<T> collection) {
        return wrapImpl(new ArrayList<R>(), wrapperClass, collection);
    }
    
    /**
     * Copies the given collection into a list of the result component type.
     */
    public static <R, T extends R> List<R> wrap(Class<R> resultComponent, Collection<T> collection) {
        List<R> list = new ArrayList<R>();
        // The collection must be non-null; every element, including null ones, is added unchanged.
        for (R r : collection) {
            list.add(r);
        }
        return list;
    }


    /**
     * Throws an IllegalArgumentException if one of the given arguments is null.
     */
    public static void checkNotNull(Object... objects) throws IllegalArgumentException // NOSONAR
    {
        // Any single null argument fails the check, while a call with no arguments passes.
        for (Object obj : objects) {
            if (obj == null) {
                throw new IllegalArgumentException("One of the given arguments is null");
            }
        }
    }
}
