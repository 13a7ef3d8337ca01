// Stand-in for the host's GroupbyDataSet: a grouping being built; finish() gives the grouped rows.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet count();

    GroupbyDataSet count(String alias);

    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    GroupbyDataSet max(String field);

    GroupbyDataSet min(String field);

    DataSet finish();
}
