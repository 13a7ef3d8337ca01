// Stand-in for the host's MutexHelper: the lock group of an entity's operation.
package kd.bos.form.operate;

public class MutexHelper {
    public static String getMutexGroupId(String entityKey, String operationKey) { return operationKey; }
}
