// Stand-in for the host's RowMeta: the field names of a DataSet.
package kd.bos.algo;

public interface RowMeta {
    String[] getFieldNames();

    int getFieldCount();

    int getFieldIndex(String name);
}
