// Stand-in for the host platform's query filter; not the real platform.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * One condition (property, op, value) and the conditions chained to it, read left to right.
 * Ops: "=", "in" (collection or array), ">=", "<=". Equality is loose: numbers by value, anything
 * else by its text; null matches nothing.
 */
public class QFilter {
    private final String property;
    private final String op;
    private final Object value;
    private final List<QFilter> chain = new ArrayList<>();
    private final List<Boolean> isAnd = new ArrayList<>();

    public QFilter(String property, String op, Object value) {
        this.property = property;
        this.op = op;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        chain.add(filter);
        isAnd.add(Boolean.TRUE);
        return this;
    }

    public QFilter and(String property, String op, Object value) {
        return and(new QFilter(property, op, value));
    }

    public QFilter or(QFilter filter) {
        chain.add(filter);
        isAnd.add(Boolean.FALSE);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The properties this filter and its chain read. */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        for (QFilter filter : chain) {
            properties.addAll(filter.getProperties());
        }
        return properties;
    }

    /** Tests one row, reading each property's value through the given function. */
    public boolean test(Function<String, Object> row) {
        boolean result = matches(row.apply(property));
        for (int i = 0; i < chain.size(); i++) {
            result = isAnd.get(i) ? result && chain.get(i).test(row) : result || chain.get(i).test(row);
        }
        return result;
    }

    private boolean matches(Object actual) {
        if (actual == null || value == null) {
            return false;
        }
        switch (op) {
            case "=":
                return looseEquals(actual, value);
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return values.stream().anyMatch(one -> one != null && looseEquals(actual, one));
            case ">=":
                return compare(actual, value) >= 0;
            case "<=":
                return compare(actual, value) <= 0;
            // Other ops throw here, though the platform's filter accepts more, such as like and
            // !=.
            default:
                throw new IllegalArgumentException(op);
        }
    }

    private static boolean looseEquals(Object left, Object right) {
        if (left instanceof Number && right instanceof Number) {
            return compare(left, right) == 0;
        }
        return left.toString().equals(right.toString());
    }

    private static int compare(Object left, Object right) {
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        return left.toString().compareTo(right.toString());
    }

    /** Reads back what toString writes for one condition. */
    public static QFilter fromSerializedString(String text) {
        String[] parts = text.split(" ", 3);
        Object value = parts[2];
        if ("in".equals(parts[1])) {
            value = Arrays.asList(parts[2].split(","));
        }
        return new QFilter(parts[0], parts[1], value);
    }

    @Override
    public String toString() {
        Object[] items = value instanceof Collection ? ((Collection<?>) value).toArray() : value instanceof Object[] ? (Object[]) value : null;
        String text = items == null ? String.valueOf(value) : Arrays.stream(items).map(String::valueOf).collect(Collectors.joining(","));
        StringBuilder result = new StringBuilder(property + " " + op + " " + text);
        for (int i = 0; i < chain.size(); i++) {
            result.append(isAnd.get(i) ? " AND (" : " OR (").append(chain.get(i)).append(")");
        }
        return result.toString();
    }
}
