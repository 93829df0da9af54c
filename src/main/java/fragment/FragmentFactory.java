/*
 * Resolves fragment class names to Class objects for subclasses that implement instantiate.
 * loadClass memoises lookups in a static two-level cache keyed by class loader and then class
 * name, so repeated names for one loader skip Class.forName. isFragmentClass turns a missing class
 * into false, while d turns it into Fragment.InstantiationException naming the class.
 */
package fragment;

import j0.i_2;

public abstract class FragmentFactory {
    public static final i_2<ClassLoader, i_2<String, Class<?>>> classCache = new i_2<>();

    public abstract Fragment instantiate(ClassLoader classLoader, String className);

    public static boolean isFragmentClass(ClassLoader classLoader, String className) {
        try {
            return Fragment.class.isAssignableFrom(loadClass(classLoader, className));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static Class<?> loadClass(ClassLoader classLoader, String className) throws ClassNotFoundException {
        i_2<ClassLoader, i_2<String, Class<?>>> cache = classCache;
        i_2<String, Class<?>> classMap = cache.get(classLoader);
        if (classMap == null) {
            classMap = new i_2<>();
            cache.put(classLoader, classMap);
        }
        Class<?> cls = classMap.get(className);
        if (cls != null) {
            return cls;
        }
        // Passing false loads the class without running static initializers; a failed lookup
        // throws before anything is cached.
        Class<?> loaded = Class.forName(className, false, classLoader);
        classMap.put(className, loaded);
        return loaded;
    }

    public static Class<?> d(ClassLoader classLoader, String className) {
        try {
            return loadClass(classLoader, className);
        } catch (ClassNotFoundException e) {
            throw new Fragment.InstantiationException("Unable to instantiate fragment " + className + ": make sure class name exists", e);
        } catch (ClassCastException e) {
            throw new Fragment.InstantiationException("Unable to instantiate fragment " + className + ": make sure class is a valid subclass of Fragment", e);
        }
    }
}
