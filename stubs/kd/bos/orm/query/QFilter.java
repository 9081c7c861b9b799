/* Stand-in for the platform's query filter: "=" conditions joined by and, matched by the in-memory record store. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String field;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String field, String cp, Object value) {
        if (!"=".equals(cp)) {
            throw new UnsupportedOperationException("only = is supported: " + cp);
        }
        this.field = field;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the record meets this condition and every one joined to it. Numbers compare by value. */
    public boolean test(DynamicObject record) {
        Object actual = record.get(field);
        boolean match = actual instanceof Number && value instanceof Number
                ? new BigDecimal(actual.toString()).compareTo(new BigDecimal(value.toString())) == 0
                : Objects.equals(actual, value);
        return match && ands.stream().allMatch(filter -> filter.test(record));
    }
}
