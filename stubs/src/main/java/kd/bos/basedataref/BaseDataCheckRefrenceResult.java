// Stand-in for the host's BaseDataCheckRefrenceResult: where a base-data record is referenced.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
    private final String refenceKey;

    public BaseDataCheckRefrenceResult(String refenceKey) {
        this.refenceKey = refenceKey;
    }

    public String getRefenceKey() { return refenceKey; }
}
