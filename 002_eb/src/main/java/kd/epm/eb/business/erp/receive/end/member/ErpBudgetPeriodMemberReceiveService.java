/*
 * Creates budget period members by generating a period tree instead of copying received field
 * values. For a new, non-empty target number, saveBaseMember finds the "BudgetPeriod" root in the
 * target model and dimension. It then builds a year tree from the year in that number, flattens it
 * depth-first and saves every node in a single call. Afterwards it records mappings from preset
 * source ids to the new ids. The root, model and dimension objects are fetched lazily and cached
 * in fields. Child and reference receiving are switched off, and the view-member initialisers
 * prepare nothing.
 */
package kd.epm.eb.business.erp.receive.end.member;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.model.entity.AbstractDimensionMemTree;
import kd.epm.eb.business.model.entity.BudgetPeriodMemTree;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgPeriodUtils;

public class ErpBudgetPeriodMemberReceiveService extends AbstractErpMemberReceiveService {
    private static final Log log = LogFactory.getLog(ErpBudgetPeriodMemberReceiveService.class);

    @Override
    protected void initBaseMemberInsertDbPojo() {
        insertDbPojo.insertBaseMemberPojo.setSqlString("INSERT INTO t_eb_structofbperiod (fid, fnumber, fname, fparentid, fisleaf, "
            + "flevel, fseq, faggoprt, feffdate, fexpdate, fdescription, fstatus, fenable, fdisablerid, fdisabledate, fcreatorid, "
            + "fcreatetime, fmodifierid, fmodifytime, fdimensionid, fmodelid, feffmonth, feffday, fexpmonth, fexpday, " +
            "fmembersource, fstartdate, fenddate, fdisable, flongnumber, fshownumber)"
            + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        // Unlike the view-based receivers, this language statement is set on
        // insertViewMemberLangPojo and carries an extra fanothername column.
        insertDbPojo.insertViewMemberLangPojo.setSqlString(
            "INSERT INTO t_eb_structofbperiod_l (fpkid, fid, flocaleid, fdescription, fname, fsimplename, fanothername) " + "VALUES(?,?,?,?,?,?,?)");
    }

    @Override
    public boolean isNeedReceiveChild() {
        // Returns false, so received child members are not processed for this dimension.
        return false;
    }

    @Override
    protected String getBaseMemberTable() {
        return "t_eb_structofbperiod";
    }

    @Override
    protected void initViewMemberTreeDbPojo() {
    }

    @Override
    public boolean isNeedReceiveReference() {
        return false;
    }

    @Override
    protected void initViewMemberInsertDbPojo() {
    }

    @Override
    protected void saveBaseMember(Long newId, Long orginParentId, String targetnumber, String showNumber, Map<String, Object> memberJson, boolean isDimNew,
        List<Long> propertyIds) {
        // An empty number or one already in memberMap returns at once, so a repeated or existing
        // period creates nothing. newId, orginParentId, showNumber, isDimNew and propertyIds are
        // not read in this method.
        if(StringUtils.isEmpty(targetnumber) || memberMap.containsKey(targetnumber)){
            return;
        }
        //获取根节点
        DynamicObject root = getRoot();
        // Without the BudgetPeriod root nothing is built or saved; getRoot has already logged the
        // model and dimension ids.
        if (root == null) {
            return;
        }
        //生成预算期间的树
        BudgetPeriodMemTree budgetPeriodMemTree = new BudgetPeriodMemTree(getModelObj(),getDimensionObj());
        budgetPeriodMemTree.setNumber(root.getString("number"));
        budgetPeriodMemTree.setLongnumber(root.getString("longnumber"));
        // BgPeriodUtils.getYear returns the year number, whose first two characters ("FY") are
        // dropped before parsing; "FY2024" gives 2024, and the tree covers 2024 to 2025. This
        // throws NumberFormatException if the remainder is not numeric.
        int year = Integer.parseInt(BgPeriodUtils.getYear(targetnumber).substring(2));
        budgetPeriodMemTree.initYearTree(year,year +1, 1);
        budgetPeriodMemTree.getChildren();
        budgetPeriodMemTree.initPeriodTree(1, true,true,true);
        //递归去初始化
        List<DynamicObject> membersToSave = new ArrayList<>(10);
        for (AbstractDimensionMemTree treenode : budgetPeriodMemTree.getChildren()) {
            // Only the top-level nodes are attached to the root id here; deeper nodes keep the
            // parents given inside the tree.
            treenode.setParent(root.getLong("id"));
            init(treenode, membersToSave);
        }
        // All generated members are saved together in one call.
        SaveServiceHelper.save(membersToSave.toArray(new DynamicObject[0]));
        //设置映射
        Map<String, Long> presetMap = context.getDisPresets().get(dimensionId);
        // With no presets for this dimension, members are still saved but no mappings are added.
        if (presetMap != null) {
            for (DynamicObject dynamicObject : membersToSave) {
                String number = dynamicObject.getString("number");
                if (presetMap.containsKey(number)) {
                    context.addMapping(loadProperty.getEntityNumber(), presetMap.get(number),
                        dynamicObject.getLong("id"));
                }
            }
        }
    }

    /**
     *  预算期间树的递归初始化
     */
    private void init(AbstractDimensionMemTree treenode ,List<DynamicObject> out_ref_List){
        // Preorder walk: each node is converted and added before its children, so the output list
        // keeps parents ahead of children.
        DynamicObject dynamicObject = treenode.initToDyna();
        // The show number is set to the node's own number.
        dynamicObject.set("shownumber", treenode.getNumber());
        out_ref_List.add(dynamicObject);
        for (AbstractDimensionMemTree child : treenode.getChildren()) {
            init(child,out_ref_List);
        }
    }

    /**
     * Cached root of the budget period tree. It stays null after a failed query, so the next call
     * queries again.
     */
    DynamicObject root = null;
    /**
     *  查询根节点
     */
    private DynamicObject getRoot(){
            if(root == null ){
                // The root is matched by target model, this dimension and the fixed number
                // "BudgetPeriod", and only id, number and longnumber are read.
                QFilter qFilter = new QFilter("model", "=", context.getMcSchemeNoticeBean().getTarModelId());
                qFilter.and("dimension", "=", dimensionId);
                qFilter.and("number", "=", "BudgetPeriod");
                root = QueryServiceHelper.queryOne("epm_bperiodmembertree", "id, number, longnumber", qFilter.toArray());
                if (root == null) {
                    log.error("[budgetperiod]BudgetPeriodMembAdd.getRootId():modelid=" + context.getMcSchemeNoticeBean().getTarModelId()
                            +",dimensionid=" + dimensionId);
                }
            }
        return root;
    }

    /**
     * Cached model object, loaded by the target model id from the notice bean.
     */
    DynamicObject modelObj = null;
    /**
     * 查询模型
     */
    public DynamicObject getModelObj() {
        // Loads once per instance; if the load returns null, the error is logged and the next call
        // tries again.
        if (modelObj == null) {
            long modelId = context.getMcSchemeNoticeBean().getTarModelId();
            modelObj = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
            if(modelObj == null){
                log.error("[budgetperiod]BudgetPeriodMembAdd.getModelObj():modelid=" + modelId
                        +",dimensionid=" + dimensionId);
            }
        }
        return modelObj;
    }

    /**
     * Cached dimension object loaded by dimensionId; a null result is logged and retried on the
     * next call.
     */
    private DynamicObject dimensionObj = null;
    /**
     *  查询维度
     */
    public DynamicObject getDimensionObj() {
        if (dimensionObj == null) {
            dimensionObj = BusinessDataServiceHelper.loadSingle(dimensionId,"epm_dimension");
            if(dimensionObj == null){
                log.error("[budgetperiod]BudgetPeriodMembAdd.getModelObj():modelid=" + context.getMcSchemeNoticeBean().getTarModelId()
                        +",dimensionid=" + dimensionId);
            }
        }
        return dimensionObj;
    }

}
