// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.store.EntityStore;
import kd.bos.runner.Registry;

/**
 * Part of the host platform stand-in: what the platform does when an operation (save, delete,
 * submit, audit ...) runs on data entities of an entity. The plug-ins come from the parts'
 * eb-registry.json; they are raised in the platform's order: onPreparePropertys, onAddValidators,
 * each validator's validate (a data entity with an Error goes no further),
 * beforeExecuteOperationTransaction, the ids of new data entities and entry rows (for a save), then in one
 * transaction beginOperationTransaction, the write
 * to the store (save or delete, by the operation's kind), endOperationTransaction (or
 * rollbackOperation when it fails), and afterExecuteOperationTransaction.
 */
public final class OperationEngine {

	private OperationEngine() {
	}

	public static OperationResult execute(String operationKey, String entityName, DynamicObject[] dataEntities,
			OperateOption option) {
		Registry.Operation op = Registry.get().operation(entityName, operationKey);
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
		OperateOption opt = option == null ? OperateOption.create() : option;
		OperationResult result = new OperationResult();
		result.setBillCount(dataEntities.length);

		List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
		for (String className : op.plugins) {
			AbstractOperationServicePlugIn plugin = newPlugin(className);
			plugin.initialize(entityType, operationKey, opt, result);
			plugins.add(plugin);
		}

		PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
		for (AbstractOperationServicePlugIn plugin : plugins) {
			plugin.onPreparePropertys(prepare);
		}

		List<AbstractValidator> validators = new ArrayList<>();
		for (AbstractOperationServicePlugIn plugin : plugins) {
			AddValidatorsEventArgs args = new AddValidatorsEventArgs(dataEntities);
			plugin.onAddValidators(args);
			validators.addAll(args.getValidators());
		}

		ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
		for (int i = 0; i < dataEntities.length; i++) {
			extended[i] = new ExtendedDataEntity(dataEntities[i], i, 0);
			extended[i].setBillNo(billNo(dataEntities[i]));
		}
		ValidateContext context = new ValidateContext(entityType, operationKey, opt, result.getValidateResult());
		for (AbstractValidator validator : validators) {
			validator.setDataEntities(extended);
			validator.setValidateContext(context);
			validator.setEntityKey(entityName);
			validator.setOperateKey(operationKey);
			validator.validate();
			result.getValidateResult().addValidateError(validator.getValidateResult());
		}
		Set<Integer> failed = result.getValidateResult().getErrorDataIndexs();
		List<ExtendedDataEntity> valid = new ArrayList<>();
		for (ExtendedDataEntity e : extended) {
			if (!failed.contains(e.getDataEntityIndex())) {
				valid.add(e);
			}
		}
		if (valid.isEmpty()) {
			result.setSuccess(false);
			return result;
		}

		BeforeOperationArgs before = new BeforeOperationArgs(operationKey, valid);
		for (AbstractOperationServicePlugIn plugin : plugins) {
			plugin.beforeExecuteOperationTransaction(before);
			if (before.isCancel()) {
				break;
			}
		}
		if (before.isCancel()) {
			result.setSuccess(false);
			result.setMessage(before.getCancelMessage());
			return result;
		}
		DynamicObject[] data = before.getDataEntities();
		if (data.length == 0) {
			result.setSuccess(false);
			return result;
		}

		if ("save".equals(op.type)) {
			// the platform gives new data entities and entry rows their ids before beginOperationTransaction
			for (DynamicObject obj : data) {
				EntityStore.get().assignIds(obj);
			}
		}
		try (TXHandle tx = TX.required("operation/" + entityName + "/" + operationKey)) {
			try {
				BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, data);
				for (AbstractOperationServicePlugIn plugin : plugins) {
					plugin.beginOperationTransaction(begin);
				}
				write(op, data);
				EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, data);
				for (AbstractOperationServicePlugIn plugin : plugins) {
					plugin.endOperationTransaction(end);
				}
			} catch (RuntimeException ex) {
				tx.markRollback();
				RollbackOperationArgs rollback = new RollbackOperationArgs(operationKey, data);
				for (AbstractOperationServicePlugIn plugin : plugins) {
					plugin.rollbackOperation(rollback);
				}
				throw ex;
			}
		}
		for (DynamicObject obj : data) {
			result.getSuccessPkIds().add(obj.getPkValue());
		}

		AfterOperationArgs after = new AfterOperationArgs(operationKey, data);
		for (AbstractOperationServicePlugIn plugin : plugins) {
			plugin.afterExecuteOperationTransaction(after);
		}
		return result;
	}

	/**
	 * Runs the operation and turns an exception that a plug-in throws into a failed result with the
	 * exception's message, as the platform shows it to the user.
	 */
	public static OperationResult executeCatching(String operationKey, String entityName, DynamicObject[] dataEntities,
			OperateOption option) {
		try {
			return execute(operationKey, entityName, dataEntities, option);
		} catch (RuntimeException ex) {
			OperationResult result = new OperationResult();
			result.setBillCount(dataEntities.length);
			result.setSuccess(false);
			result.setMessage(ex.getMessage() == null ? ex.toString() : ex.getMessage());
			result.addErrorInfo(new ValidationErrorInfo("", null, -1, 0, ex.getClass().getSimpleName(), "",
					result.getMessage(), ErrorLevel.Error));
			return result;
		}
	}

	/** The data entities of these primary keys, read from the store; a key with no entity is skipped. */
	public static DynamicObject[] load(String entityName, Object[] pks) {
		List<DynamicObject> list = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject obj = EntityStore.get().load(entityName, pk);
			if (obj != null) {
				list.add(obj);
			}
		}
		return list.toArray(new DynamicObject[0]);
	}

	private static void write(Registry.Operation op, DynamicObject[] data) {
		switch (op.type) {
			case "save":
				for (DynamicObject obj : data) {
					for (Map.Entry<String, Object> v : op.set.entrySet()) {
						obj.set(v.getKey(), v.getValue());
					}
				}
				EntityStore.get().save(data);
				break;
			case "delete":
				Object[] pks = Arrays.stream(data).map(DynamicObject::getPkValue).toArray();
				EntityStore.get().delete(op.entity, pks);
				break;
			default:
				break;
		}
	}

	private static String billNo(DynamicObject obj) {
		for (String field : new String[] {"billno", "number"}) {
			if (obj.containsProperty(field)) {
				Object v = obj.get(field);
				if (v != null) {
					return String.valueOf(v);
				}
			}
		}
		return null;
	}

	private static AbstractOperationServicePlugIn newPlugin(String className) {
		try {
			return (AbstractOperationServicePlugIn) Class.forName(className, true, loader()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new IllegalStateException("operation plug-in " + className + ": " + e, e);
		}
	}

	private static ClassLoader loader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return cl == null ? OperationEngine.class.getClassLoader() : cl;
	}
}
