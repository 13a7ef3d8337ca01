// Stand-in for the host's IBillModel: the data model of a bill form.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    Object getPKValue();
}
