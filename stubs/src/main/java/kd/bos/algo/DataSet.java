// Stand-in for the host's DataSet: rows read once, in order, with the operations the project calls.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    boolean isEmpty();

    DataSet copy();

    DataSet filter(String expression);

    DataSet filter(String expression, java.util.Map<String, Object> params);

    DataSet select(String fields);

    DataSet orderBy(String[] fields);

    DataSet top(int n);

    DataSet distinct();

    DataSet union(DataSet other);

    DataSet union(DataSet[] others);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet leftJoin(DataSet right);

    JoinDataSet join(DataSet right);

    int count(String field, boolean distinct);

    @Override
    void close();
}
