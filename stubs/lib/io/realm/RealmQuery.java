/*
 * Stand-in for Realm Java's RealmQuery (see io.realm.Realm): filters and sorts the stored objects of one class by field name, through reflection.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmQuery<E> {

    private interface Condition {
        boolean matches(Object value);
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();
    private Field sortField;
    private Sort sortOrder;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * Only a plain field of the class or one of its superclasses is found, so a dotted link path,
     * which Realm accepts, fails here with IllegalArgumentException.
     */
    private Field field(String name) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    private RealmQuery<E> add(String fieldName, Condition condition) {
        fields.add(field(fieldName));
        conditions.add(condition);
        return this;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    private RealmQuery<E> equal(String fieldName, final Object expected) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object value) {
                return same(value, expected);
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> contains(String fieldName, final String value, final Case casing) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object v) {
                if (!(v instanceof String)) return false;
                if (casing == Case.INSENSITIVE) return ((String) v).toLowerCase().contains(value.toLowerCase());
                return ((String) v).contains(value);
            }
        });
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        this.sortField = field(fieldName);
        this.sortOrder = sortOrder;
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        // The results are a copy of the objects that match at this moment, so they do not change
        // after later writes, unlike Realm's live RealmResults.
        List<E> found = new ArrayList<>();
        for (Object row : realm.rows(clazz)) {
            boolean ok = true;
            for (int i = 0; i < conditions.size() && ok; i++) {
                ok = conditions.get(i).matches(Realm.value(fields.get(i), row));
            }
            if (ok) found.add((E) row);
        }
        if (sortField != null) {
            final Field f = sortField;
            final int sign = sortOrder == Sort.DESCENDING ? -1 : 1;
            Collections.sort(found, new Comparator<E>() {
                @Override
                @SuppressWarnings({"unchecked", "rawtypes"})
                public int compare(E a, E b) {
                    Comparable x = (Comparable) Realm.value(f, a);
                    Comparable y = (Comparable) Realm.value(f, b);
                    if (x == null || y == null) return sign * ((x == null ? 0 : 1) - (y == null ? 0 : 1));
                    return sign * x.compareTo(y);
                }
            });
        }
        return new RealmResults<>(found);
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    /** The largest value of a numeric field, or null when no object matches. */
    public Number max(String fieldName) {
        Field f = field(fieldName);
        Number max = null;
        for (E row : findAll()) {
            Number v = (Number) Realm.value(f, row);
            if (v != null && (max == null || v.doubleValue() > max.doubleValue())) max = v;
        }
        return max;
    }
}
