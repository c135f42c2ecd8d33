/*
 * Builds one query from up to four equality pairs plus an optional extra filter and runs it
 * through QueryServiceHelper. Only the queryOne kind reaches the store.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 通用记录查询
 */
public class QueryRecordUtil {

    /**
     * Queries entityName with one "=" filter per field/value pair whose field isn't null, plus
     * otherFilter when given. queryType "queryOne" returns the first matching row, or null when
     * none matches; no other query kind is offered, and it returns null too.
     *
     * @param orderBys 排序字段，queryOne 取第一行时不使用
     */
    public static DynamicObject queryRecordSet(String entityName, String selectFields,
                                               String field1, Object value1, String field2, Object value2,
                                               String field3, Object value3, String field4, Object value4,
                                               QFilter otherFilter, String queryType, String orderBys) {
        // Room for the four pairs plus otherFilter.
        List<QFilter> filters = new ArrayList<>(5);
        String[] fields = {field1, field2, field3, field4};
        Object[] values = {value1, value2, value3, value4};
        for (int i = 0; i < fields.length; i++) {
            // A null field drops its pair, whatever the value. A non-null field with a null value
            // still adds field = null.
            if (fields[i] != null) {
                filters.add(new QFilter(fields[i], "=", values[i]));
            }
        }
        // Added even when null, so a null otherFilter is passed to queryOne as an array element.
        filters.add(otherFilter);
        if ("queryOne".equals(queryType)) {
            return QueryServiceHelper.queryOne(entityName, selectFields, filters.toArray(new QFilter[0]));
        }
        return null;
    }
}
