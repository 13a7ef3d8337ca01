// Stand-in for the host's DateProp (a world "date" field).
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
}
