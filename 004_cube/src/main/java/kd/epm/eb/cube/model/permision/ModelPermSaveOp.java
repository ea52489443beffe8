/*
 * Saves a model permission record. For each administrator entry it builds one operation log record
 * labelled number-name and writes all of them in one call. It then stores the administrators'
 * names, joined by "、", in the username field and shortens that text when it is long.
 * ModelPermSaveValidator is registered as the validator for this operation.
 */
package kd.epm.eb.cube.model.permision;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.log.api.AppLogInfo;
import kd.epm.eb.common.utils.OperationLogUtil;

/**
 *模型权限保存操作插件
 */
public class  ModelPermSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject modelPerm = args.getDataEntities()[0];
        StringBuilder userName = new StringBuilder();
        DynamicObjectCollection entrys = modelPerm.getDynamicObjectCollection("modelpermentry");
        List<AppLogInfo> logInfoList = new ArrayList<>();
        // Each entry adds both a name to the joined text and one log record, so the two stay in
        // step.
        for (DynamicObject entryInfo : entrys) {
            String name = entryInfo.getDynamicObject("eusers").getString("name");
            userName.append(name).append("、");

            String number =  entryInfo.getDynamicObject("eusers").getString("number");
            MultiLangEnumBridge opName = new MultiLangEnumBridge("指定管理员", "ModelPermSaveOp_0", "epm-eb-cube");
            MultiLangEnumBridge description = new MultiLangEnumBridge("指定管理员%1$s", "ModelPermSaveOp_00", "epm-eb-cube");
            AppLogInfo logInfo = OperationLogUtil.buildLogInfo(this.billEntityType.getAppId(),this.billEntityType.getName(),null,"save",opName,description,new String[]{number + "-" +name});
            logInfoList.add(logInfo);
        }
        OperationLogUtil.log(logInfoList);

        // Removes the "、" that was appended after the last name.
        userName.replace(userName.length() - 1,userName.length(),"");

        // Text longer than 50 characters keeps its first 45 characters plus "...", so a
        // 60-character list is stored as 48 characters.
        if (userName.toString().length() > 50 ){
            modelPerm.set("username",userName.toString().substring(0, 45) + "...");
        }else {
            modelPerm.set("username",userName.toString());
        }

    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.addValidator(new ModelPermSaveValidator());

    }

}
