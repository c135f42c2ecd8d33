// Stand-in for the host platform's data set; not the real platform.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows.stream().map(Row::new).collect(Collectors.toList());
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    /**
     * Empty here; the platform's close releases the data set.
     */
    @Override
    public void close() {
    }
}
