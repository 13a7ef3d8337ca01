// Stand-in for the host's JoinDataSet: a join being built; finish() gives the joined rows.
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    JoinDataSet select(String[] leftFields);

    DataSet finish();
}
