/*
 * Fills the origin fields of a receive record from a JSON payload carried by a to-do item.
 * addProperty parses the item's data string into a map and copies its number, name, sequence,
 * parent id and dimension id into the origin fields. It then calls innerAddProperty with the same
 * map. Each key it reads, except number, comes from an overridable getter, so a subclass can point
 * a field at a different key. Returning an empty name key skips the name field.
 */
package kd.epm.eb.business.erp.receive.init;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McToDoListBean;

public class ErpJsonInitServiceImpl implements IErpReceiveInitService {
    /**
     * Stored by setSchemeContext; nothing in this class reads it, and it is protected so
     * subclasses can.
     */
    protected ReceiveSchemeContext schemeContext = null;

    @Override
    public void setSchemeContext(ReceiveSchemeContext schemeContext) {
        this.schemeContext = schemeContext;
    }

    @Override
    public void addProperty(IModelCacheHelper modelCacheHelper, BizEntityLoadProperty bizEntityLoadProperty, McSchemeNoticeBean mcSchemeNoticeBean,  McToDoListBean mcToDoListBean, DynamicObject dynamicObject){
        //数据源json反序列化
        Map<String, Object> jsonMap = JSONUtils.parse(mcToDoListBean.getData(), HashMap.class);
        //设置原始维度数据信息
        dynamicObject.set("origindatanumber",  jsonMap.get("number"));
        //设置特殊名称属性
        if(StringUtils.isNotEmpty(getNameField())){
            // The value under the name key must be a locale-to-text map; any other type makes this
            // cast throw ClassCastException before anything is set.
            dynamicObject.set("origindataname", LocaleString.fromMap((Map<String, String>) getObject(jsonMap, getNameField())));
        }

        // The sequence value is converted to a long and then narrowed to an int, because originseq
        // holds an int.
        dynamicObject.set("originseq",  IDUtils.toLong(getObject(jsonMap, getSeqField())).intValue());
        dynamicObject.set("originparentid",  IDUtils.toLong(getObject(jsonMap, getParentField())));

        dynamicObject.set("origindimensionnid",  IDUtils.toLong(getObject(jsonMap, getDimensionField())));


        //子类方法 添加特有属性
        innerAddProperty(modelCacheHelper, bizEntityLoadProperty, mcSchemeNoticeBean, mcToDoListBean, dynamicObject, jsonMap);
    }

    /**
     * Default key for the display name; an override returning an empty value leaves origindataname
     * unset.
     */
    protected String getNameField(){
        return "name";
    }


    /**
     * Every lookup except number goes through here, so overriding this changes how all of those
     * keys are resolved in the map.
     */
    protected Object getObject(Map<String, Object> jsonMap, String prop){
      return  ErpCommonHelper.getObject(jsonMap, prop);
    }

    /**
     * Runs last, after every base field is set, so an override can add fields or overwrite base
     * ones, and it reuses the parsed map instead of parsing again.
     */
    protected void innerAddProperty(IModelCacheHelper modelCacheHelper, BizEntityLoadProperty bizEntityLoadProperty, McSchemeNoticeBean mcSchemeNoticeBean,  McToDoListBean mcToDoListBean, DynamicObject dynamicObject,  Map<String, Object> jsonMap){
        //子类有特有属性时在此方法添加
    }


    /**
     * No work after save for JSON-based records.
     */
    @Override
    public void afterSave(ReceiveSchemeContext schemeContext, IModelCacheHelper modelCacheHelper,  BizEntityLoadProperty bizEntityLoadProperty, McSchemeNoticeBean mcSchemeNoticeBean) {


    }

    /**
     * Default key read for originseq.
     */
    protected String getSeqField(){
        return "dseq";
    }

    /**
     * Default key read for originparentid.
     */
    protected String getParentField(){
        return "parent.id";
    }

    /**
     * Default key read for origindimensionnid.
     */
    protected String getDimensionField(){
        return "dimension.id";
    }
}
