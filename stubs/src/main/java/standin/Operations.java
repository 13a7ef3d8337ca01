// The stand-in host's operation service: an entity operation runs its operation plug-ins and validators, then
// changes the store as its type says (save, submit, audit, delete, enable, ...), and reports an OperationResult.
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidationErrorInfo;

public final class Operations {
    private static final Set<String> TYPES = Set.of("save", "submit", "unsubmit", "audit", "unaudit", "delete",
            "enable", "disable", "new", "refresh", "close", "copy", "donothing");

    private Operations() {
    }

    /**
     * The type of an entity's operation: the world's "operations" section, else the key's own meaning. Entry row
     * operations are declared with their entry: "newentry ENTRY" adds a row, "deleteentry ENTRY" deletes the current.
     */
    public static String type(String entity, String key) {
        String declared = Host.get().world().section("operations").getJSONObject(entity) == null ? null
                : Host.get().world().section("operations").getJSONObject(entity).getString(key);
        if (declared != null) {
            return declared;
        }
        String k = key.endsWith("andnew") ? key.substring(0, key.length() - "andnew".length()) : key;
        return TYPES.contains(k) ? k : "donothing";
    }

    public static OperationResult execute(String key, String entity, DynamicObject[] data, OperateOption option) {
        OperationResult result = new OperationResult();
        OperateOption opt = option == null ? OperateOption.create() : option;
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        for (Object p : Host.get().opPlugins(entity, key)) {
            if (p instanceof AbstractValidator) {
                validators.add((AbstractValidator) p);
            } else {
                AbstractOperationServicePlugIn op = (AbstractOperationServicePlugIn) p;
                op.setOption(opt);
                op.setOperationResult(result);
                op.setOperationKey(key);
                plugins.add(op);
            }
        }
        plugins.forEach(p -> p.onPreparePropertys(new PreparePropertysEventArgs()));
        AddValidatorsEventArgs av = new AddValidatorsEventArgs(validators);
        plugins.forEach(p -> p.onAddValidators(av));
        ExtendedDataEntity[] ext = new ExtendedDataEntity[data.length];
        for (int i = 0; i < data.length; i++) {
            ext[i] = new ExtendedDataEntity(data[i], i, 0);
        }
        Set<Integer> failed = new HashSet<>();
        for (AbstractValidator v : validators) {
            v.setDataEntities(ext);
            v.setOperateKey(key);
            v.setOption(opt);
            v.validate();
            if (!v.getValidateResult().isSuccess()) {
                result.getValidateResult().addValidateError(v.getValidateResult());
                v.getValidateResult().getAllErrorInfo().stream().map(ValidationErrorInfo::getDataEntityIndex).forEach(failed::add);
            }
        }
        List<DynamicObject> valid = new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            if (!failed.contains(i)) {
                valid.add(data[i]);
            }
        }
        if (!failed.isEmpty()) {
            result.setSuccess(false);
            result.setMessage(describe(result));
        }
        if (valid.isEmpty() && data.length > 0) {
            return result;
        }
        DynamicObject[] objs = valid.toArray(new DynamicObject[0]);
        BeforeOperationArgs before = new BeforeOperationArgs(key, objs);
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return result;
        }
        objs = before.getDataEntities();
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(key, objs);
        plugins.forEach(p -> p.beginOperationTransaction(begin));
        objs = begin.getDataEntities();
        // No transaction is opened around the store changes here. If a plug-in throws after this,
        // earlier saves and deletes stay in place, whereas the platform rolls back its operation
        // transaction.
        perform(type(entity, key), entity, objs);
        for (DynamicObject o : objs) {
            result.getSuccessPkIds().add(o.getPkValue());
        }
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(key, objs);
        plugins.forEach(p -> p.endOperationTransaction(end));
        AfterOperationArgs after = new AfterOperationArgs(key, end.getDataEntities());
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        return result;
    }

    private static void perform(String type, String entity, DynamicObject[] objs) {
        Store store = Host.get().store();
        for (DynamicObject o : objs) {
            switch (type) {
                case "save":
                    store.save(o);
                    break;
                case "submit":
                    setIfPresent(o, "status", "B");
                    store.save(o);
                    break;
                case "audit":
                    setIfPresent(o, "status", "C");
                    store.save(o);
                    break;
                case "unsubmit":
                case "unaudit":
                    setIfPresent(o, "status", "A");
                    store.save(o);
                    break;
                case "enable":
                case "disable":
                    setIfPresent(o, "enable", type.equals("enable") ? "1" : "0");
                    store.save(o);
                    break;
                case "delete":
                    store.delete(entity, o.getPkValue());
                    break;
                default:
                    break;
            }
        }
    }

    private static void setIfPresent(DynamicObject o, String field, Object value) {
        if (o.containsProperty(field)) {
            o.set(field, value);
        }
    }

    /** What the user reads of a failed operation: its message, else the messages of its errors. */
    public static String describe(OperationResult r) {
        if (r.getMessage() != null && !r.getMessage().isEmpty()) {
            return r.getMessage();
        }
        return r.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("; "));
    }
}
