// Stand-in for Realm: an in-memory store of objects per class, keyed by their "id" field.
package io.realm;

import android.content.Context;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds objects in one static in-memory map shared by every instance, unlike Realm's on-disk file.
 */
public class Realm {
    public interface Transaction {
        void execute(Realm realm);
    }

    static final Map<Class<?>, Map<Object, RealmModel>> STORE = new HashMap<>();
    private static boolean initialized;
    private static RealmConfiguration defaultConfiguration;

    private Realm() {
    }

    public static synchronized void init(Context context) {
        initialized = true;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (!initialized) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return new Realm();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void executeTransactionAsync(Transaction transaction) {
        // Runs the transaction synchronously, unlike Realm, which runs it on a background thread.
        transaction.execute(this);
    }

    public void insertOrUpdate(RealmModel object) {
        synchronized (STORE) {
            STORE.computeIfAbsent(object.getClass(), k -> new LinkedHashMap<>()).put(field(object, "id"), object);
        }
    }

    public void close() {
    }

    static Object field(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
                // try the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + object.getClass().getName());
    }
}
