/*
 * Shows the results of a version copy in an entry grid, with one row for each copy record entity
 * whose recordid matches the pkid passed to the form. On creation it restores the remembered page
 * size, loads the records newest first and passes them to handleEntry. handleEntry builds display
 * text for each dimension from the model cache and from the stored or passed member conditions,
 * then fills all rows in one batch. On close it saves the grid's page size under the same key
 * group that creation read.
 */
package kd.epm.eb.formplugin.versioncopy;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.business.userremember.service.UserRememberService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;

public class VersionCopyMsgListPlugin extends AbstractFormPlugin implements CommonMethod {

    private static final Log log = LogFactory.getLog(VersionCopyMsgListPlugin.class);

    private static final String ENTRYENTITY = "entryentity";
    private static final String USER_PAGE_REMEMBER = "userPageRowRemember";

    @Override
    public void afterCreateNewData(EventObject e) {
        Object pkid = this.getView().getFormShowParameter().getCustomParam("pkid");
        EntryGrid billList = getControl(ENTRYENTITY);

        // 每页记录数
        if (billList != null) {
            UserRememberEntity userRemember = UserRememberService.getInstance().getUserRemember(USER_PAGE_REMEMBER, this.getKeyGroup());
            if (userRemember != null) {
                String pageRow = userRemember.getValue();
                // A remembered value that is not an integer is ignored, and the grid keeps its
                // default page size.
                try {
                    billList.setPageRow(Integer.parseInt(pageRow));
                } catch (Exception ex) {
                }
            }
        }

        // Sorting by createdate descending makes element zero the newest record, and handleEntry
        // uses that record to pick the model, business model and stored conditions for all rows.
        DynamicObject[] ids = BusinessDataServiceHelper.load("eb_copyrecord_entity",
                "bizmodel,model,dataset,entity,account,dimmemberjson,failmsg",
                new QFilter[]{new QFilter("recordid", "=", IDUtils.toLong(pkid))},
                " createdate desc");
        if (ids == null || ids.length == 0) {
            return;
        }
        handleEntry(ids);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        //每页条数记忆
        EntryGrid billList = getControl(ENTRYENTITY);
        if (billList != null) {
            // Saved under the same key group that afterCreateNewData reads, so the next time this
            // form opens for this model, this size is restored.
            int pageRow = billList.getPageRow();
            UserRememberService.getInstance().saveRemember(USER_PAGE_REMEMBER, pageRow, this.getKeyGroup());
        }
        super.beforeClosed(e);
    }

    /**
     * Builds the remember key from the app index, form id and model id, joined by backticks. When
     * no application type resolves, the app number from ModelUtil takes the place of the app
     * index.
     */
    public String getKeyGroup() {
        ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
        String formId = this.getView().getEntityId();
        String appIndex = app == null ? ModelUtil.getOtherAppNum(this.getView()) : app.getIndex();
        return appIndex + '`' + formId + "`" + this.getModelId();
    }

    /**
     * Only the first record decides the model, dimension list and stored conditions, so the
     * dimension text built here is shared by every row.
     */
    private void handleEntry(DynamicObject[] dynamicObjects) {
        DynamicObject dynamicObject = dynamicObjects[0];
        DynamicObject model = dynamicObject.getDynamicObject("model");
        DynamicObject bizmodel = dynamicObject.getDynamicObject("bizmodel");
        if (model == null) {
            log.info("model is null");
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model.getLong("id"));
        if (modelCacheHelper == null) {
            log.info("modelCacheHelper is null");
            return;
        }
        List<Dimension> dimensionList = new ArrayList<>(16);
        //如果是eb的旧版单据 按照业务模型取维度
        if (isNewEbForm()){
            dimensionList = modelCacheHelper.getDimensionList();
        }else {
            dimensionList = modelCacheHelper.getDimensionListByBusModel(bizmodel.getLong("id"));
        }
        if (CollectionUtils.isEmpty(dimensionList)) {
            log.info(" dimensionList is null");
        }
        // Dimensions whose member model is epm_userdefinedmembertree get the text fields dim1,
        // dim2 and so on, in list order, each captioned with the dimension name and made visible.
        // fieldKeys maps each dimension number to its field key, so two such dimensions yield dim1
        // and dim2.
        List<Dimension> epm_userdefinedmembertree = dimensionList.stream().filter(x -> x.getMemberModel().equals("epm_userdefinedmembertree")).collect(Collectors.toList());

        Map<String, String> fieldKeys = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(epm_userdefinedmembertree)) {
            int seq = 1;
            for (Dimension dim : epm_userdefinedmembertree) {
                log.info("add textEdit:{}", "dim" + seq);
                TextEdit textEdit = this.getControl("dim" + seq++);
                textEdit.setCaption(new LocaleString(dim.getName()));
                textEdit.setVisible(null, true);
                fieldKeys.put(dim.getNumber(), textEdit.getKey());
            }
        }

        TableValueSetter vs = new TableValueSetter();
        int index = 0;
        String dimmemberjson = dynamicObject.getString("dimmemberjson");
        // Conditions stored on the record come first, and those passed as the dimmemberjson form
        // parameter are appended after them. When both lists name a dimension, the findFirst below
        // picks the stored one.
        List<VersionCopyConditionDto> dimmemberjsonList = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(dimmemberjson)) {
            dimmemberjsonList = SerializationUtils.fromJsonStringToList(dimmemberjson, VersionCopyConditionDto.class);
        }
        String dimmemberjson1 = (String) this.getView().getFormShowParameter().getCustomParam("dimmemberjson");
        if (StringUtils.isNotEmpty(dimmemberjson1)) {
            List<VersionCopyConditionDto> temp = SerializationUtils.fromJsonStringToList(dimmemberjson1, VersionCopyConditionDto.class);
            if (CollectionUtils.isNotEmpty(temp)) {
                dimmemberjsonList.addAll(temp);
            }
        }
        Map<String, String> commonDimInfoMap = new HashMap<>(16);
        List<String> name = new ArrayList<>(16);
        // For each matching condition, the text is the number, a space, the name, and then the
        // range name with no separator, and these texts are joined by semicolons. For example, A/B
        // with a range named R plus C/D with an unknown range gives "A BR;C D". With no matching
        // conditions, the dimension's own number and name plus the ALL range name are used.
        for (Dimension dimension : dimensionList) {
            // name is reused across dimensions, so it is cleared first to keep earlier members
            // out.
            name.clear();
            if (CollectionUtils.isNotEmpty(dimmemberjsonList)) {
                Optional<VersionCopyConditionDto> first = dimmemberjsonList.stream().filter(x -> x.getDimNumber().equals(dimension.getNumber())).findFirst();
                if (first.isPresent()) {
                    VersionCopyConditionDto versionCopyConditionDto = first.get();
                    List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
                    if (CollectionUtils.isNotEmpty(conditions)) {
                        for (MemberCondition condition : conditions) {
                            RangeEnum rangeByVal = RangeEnum.getRangeByVal(condition.getRange());
                            if (rangeByVal != null) {
                                name.add(condition.getNumber() + " " + condition.getName() + rangeByVal.getName());
                            } else {
                                name.add(condition.getNumber() + " " + condition.getName());
                            }
                        }
                    }
                }

                if (CollectionUtils.isNotEmpty(name)) {
                    commonDimInfoMap.put(dimension.getNumber(), String.join(";", name));
                } else {
                    commonDimInfoMap.put(dimension.getNumber(), dimension.getNumber() + " " + dimension.getName() + RangeEnum.ALL.getName());
                }
            } else {
                commonDimInfoMap.put(dimension.getNumber(), dimension.getNumber() + " " + dimension.getName() + RangeEnum.ALL.getName());
            }
        }
        this.getModel().beginInit();
        for (DynamicObject object : dynamicObjects) {
            String entity = object.getString("entity");
            String account = object.getString("account");


            // Each loaded record becomes the row at index, in load order. Fixed columns take the
            // shared text of their system dimension, and a system dimension missing from the model
            // leaves the column null.
            vs.set("entity", entity, index);
            vs.set("account", account, index);
            vs.set("period", commonDimInfoMap.get(SysDimensionEnum.BudgetPeriod.getNumber()), index);
            vs.set("curency", commonDimInfoMap.get(SysDimensionEnum.Currency.getNumber()), index);
            vs.set("datatype", commonDimInfoMap.get(SysDimensionEnum.DataType.getNumber()), index);
            vs.set("changetype", commonDimInfoMap.get(SysDimensionEnum.ChangeType.getNumber()), index);
            vs.set("metric", commonDimInfoMap.get(SysDimensionEnum.Metric.getNumber()), index);
            vs.set("incompany", commonDimInfoMap.get(SysDimensionEnum.InternalCompany.getNumber()), index);

            if (CollectionUtils.isNotEmpty(fieldKeys)) {
                for (Map.Entry<String, String> entry : fieldKeys.entrySet()) {
                    vs.set(entry.getValue(), commonDimInfoMap.get(entry.getKey()), index);
                }
            }

            vs.set("msg", object.getString("failmsg"), index);
            try {
                // account may hold a CopyRecordOptDimDto as JSON. When it parses, the exeDim
                // dimension's members replace that column's text. Unless exeDim is Account, the
                // account column then shows all accounts of the named dataset. Plain text that
                // fails to parse, or any failure in these steps, leaves the raw account value set
                // above.
                CopyRecordOptDimDto optDimDto = JSON.parseObject(account, CopyRecordOptDimDto.class);
                String exeDim = optDimDto.getExeDim();
                // A custom dimension number is translated to its dimN field key, so the lookup
                // below finds the column.
                if (fieldKeys.containsKey(exeDim)) {
                    exeDim = fieldKeys.get(exeDim);
                }
                // Only keys already set on this setter are overwritten, compared against exeDim
                // after lowercasing it. The member list is written as a JSON array string.
                if (vs.getFields().contains(exeDim.toLowerCase())) {
                    vs.set(exeDim, JSON.toJSONString(optDimDto.getMemberList()), index);
                }
                // For any exeDim other than the Account number, compared ignoring case, the
                // account column is replaced with the localized all-accounts text for the dataset
                // name.
                if (!org.apache.commons.lang3.StringUtils.equalsAnyIgnoreCase(SysDimensionEnum.Account.getNumber(), exeDim)) {
                    String dataset = optDimDto.getDatasetName();
                    String txt = ResManager.loadResFormat("数据集[%1]所有科目", "VersionCopyMsgListPlugin_1", "epm-eb-formplugin", dataset);
                    vs.set("account", txt, index);
                }
            } catch (Exception ex) {
                // 旧数据的account是单选科目，直接显示就可以了
            }
            index++;
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(ENTRYENTITY, vs);
        this.getModel().endInit();

        this.getView().updateView(ENTRYENTITY);
    }



}
