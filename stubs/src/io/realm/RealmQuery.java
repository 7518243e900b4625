// Stand-in for Realm's RealmQuery: string equality filters over one class's stored objects.
package io.realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Matches stored fields by reflection; repeating a field in equalTo replaces its value, whereas
 * Realm ANDs both.
 */
public class RealmQuery<E extends RealmModel> {
    private final Class<E> clazz;
    private final Map<String, String> filters = new LinkedHashMap<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        filters.put(field, value);
        return this;
    }

    public E findFirst() {
        List<RealmModel> objects;
        synchronized (Realm.STORE) {
            Map<Object, RealmModel> stored = Realm.STORE.get(clazz);
            objects = stored == null ? new ArrayList<>() : new ArrayList<>(stored.values());
        }
        for (RealmModel o : objects) {
            boolean match = true;
            for (Map.Entry<String, String> f : filters.entrySet()) {
                match &= Objects.equals(Realm.field(o, f.getKey()), f.getValue());
            }
            if (match) return clazz.cast(o);
        }
        return null;
    }
}
