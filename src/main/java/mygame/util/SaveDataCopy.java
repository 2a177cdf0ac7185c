/*
 * Deep-copies save data graphs so the copy shares no mutable object with its source. Strings,
 * enums and boxed primitives are reused, while lists and arrays are rebuilt. Other objects are
 * rebuilt reflectively from a per-class plan cached in a ClassValue. An identity map passed
 * through the recursion maps each visited source object to its copy, so shared references stay
 * shared.
 */
package mygame.util;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

/** Small reflective deep copier for the game's save data objects. */
final class SaveDataCopy {
    private SaveDataCopy() {}

    /**
     * The constructor to call and the non-static, non-transient fields to assign, found once per
     * class.
     */
    private record Plan(Constructor<?> constructor, Field[] fields) {}

    private static final ClassValue<Plan> PLANS = new ClassValue<>() {
        @Override protected Plan computeValue(Class<?> type) {
            // Only the game's own classes are accepted here; a HashMap value, for example, is
            // rejected because only lists and arrays have their own handling.
            if (!type.getName().startsWith("mygame.")) {
                throw new IllegalArgumentException("Unsupported save data: " + type.getName());
            }
            try {
                // Records are built through the constructor whose parameter types match their
                // components in order; other classes need a no-argument constructor.
                Constructor<?> constructor = type.isRecord()
                        ? type.getDeclaredConstructor(Arrays.stream(type.getRecordComponents())
                                .map(RecordComponent::getType).toArray(Class<?>[]::new))
                        : type.getDeclaredConstructor();
                constructor.setAccessible(true);
                List<Field> fields = new ArrayList<>();
                for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers())
                                || Modifier.isTransient(field.getModifiers())
                                || field.isSynthetic()) continue;
                        // Non-record objects are filled in after construction, so every copied
                        // field must be assignable.
                        if (Modifier.isFinal(field.getModifiers()) && !type.isRecord()) {
                            throw new IllegalArgumentException("Final save field: " + field);
                        }
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
                return new Plan(constructor, fields.toArray(Field[]::new));
            } catch (ReflectiveOperationException failure) {
                throw new IllegalArgumentException("Save data needs a no-arg constructor: " + type, failure);
            }
        }
    };

    @SuppressWarnings("unchecked")
    static <T> T copy(T source) {
        return (T) copyValue(source, new IdentityHashMap<>());
    }

    private static Object copyValue(Object source, IdentityHashMap<Object, Object> copied) {
        if (source == null || source instanceof String || source instanceof Enum<?>
                || source instanceof Boolean || source instanceof Character
                || source instanceof Byte || source instanceof Short
                || source instanceof Integer || source instanceof Long
                || source instanceof Float || source instanceof Double) {
            return source;
        }
        Object previous = copied.get(source);
        if (previous != null) return previous;
        // Any List, whatever its class, becomes a mutable ArrayList.
        if (source instanceof List<?> list) {
            List<Object> result = new ArrayList<>(list.size());
            // Registered before the elements are copied, so an element that refers back to this
            // list gets the new list.
            copied.put(source, result);
            for (Object element : list) result.add(copyValue(element, copied));
            return result;
        }
        Class<?> type = source.getClass();
        if (type.isArray()) {
            int size = Array.getLength(source);
            Object result = Array.newInstance(type.getComponentType(), size);
            copied.put(source, result);
            if (type.getComponentType().isPrimitive()) {
                System.arraycopy(source, 0, result, 0, size);
            } else {
                for (int i = 0; i < size; i++) {
                    Array.set(result, i, copyValue(Array.get(source, i), copied));
                }
            }
            return result;
        }
        Plan plan = PLANS.get(type);
        try {
            if (type.isRecord()) {
                RecordComponent[] components = type.getRecordComponents();
                Object[] values = new Object[components.length];
                for (int i = 0; i < values.length; i++) {
                    // Components are read through their accessors in declaration order, which
                    // matches the constructor's parameters.
                    values[i] = copyValue(components[i].getAccessor().invoke(source), copied);
                }
                Object result = plan.constructor.newInstance(values);
                // A record can be registered only after it is built, because its constructor needs
                // the copied component values first.
                copied.put(source, result);
                return result;
            }
            Object result = plan.constructor.newInstance();
            // Registered before the fields are filled, so references back to this object resolve
            // to the copy.
            copied.put(source, result);
            for (Field field : plan.fields) {
                field.set(result, copyValue(field.get(source), copied));
            }
            return result;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalArgumentException("Cannot detach save data: " + type, failure);
        }
    }
}
