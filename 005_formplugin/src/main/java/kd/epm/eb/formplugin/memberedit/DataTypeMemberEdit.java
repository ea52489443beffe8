/*
 * Drives the data-type member form: it seeds defaults on create and load, restricts pickers, and
 * records page-cache state for the shared base edit class. On create it takes the model and parent
 * from the show parameters and defaults the data version to the model's VNone version member. On
 * load in edit status, the Actual and Budget members get fixed defaults and their scenario,
 * version and start-date fields are hidden. The scenario and version pickers get model-bound
 * filters. A successful save stores the dimension id and the first saved primary key in the page
 * cache.
 */
package kd.epm.eb.formplugin.memberedit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.enums.ApplicationScenarioEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 数据类型维度成员编辑类
 *
 **/
public class DataTypeMemberEdit extends DimensionMemberBaseEdit implements ClickListener, BeforeF7SelectListener {

	/**
	 * Page-cache key under which afterDoOperation stores the dimension id after a successful save.
	 */
	private String dimensionKey = "dimensionID";
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bizModel = (BasedataEdit)this.getView().getControl("bizmodel");
        bizModel.addBeforeF7SelectListener(this);
        BasedataEdit dataversion = (BasedataEdit)this.getView().getControl("dataversion");
        dataversion.addBeforeF7SelectListener(this);

        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    	Long model =IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
    	// The model id comes from the show parameter first. cacheModelId below overwrites it only
    	// when the model field already holds a value.
    	this.getPageCache().put("model", model.toString());
    	getView().setVisible(false, new String[]{"aggoprt"});
    	initbefore();
        Long id = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("id"));
        this.getModel().setValue("parent", id);
        cacheModelId();//缓存模型id
        // Defaults the data version to the model's member numbered VNone. getIdByNumber returns
        // null when the model has none, which leaves the field empty.
        this.getModel().setValue("dataversion", getIdByNumber(model));
        this.getView().setVisible(false, "customproperty");
        // Marks the defaults just written as unchanged, so closing an untouched new form does not
        // count as a data change.
        getModel().setDataChanged(false);
    }

    public void afterLoadData(final EventObject e) {
        super.afterLoadData(e);
        OperationStatus os = getView().getFormShowParameter().getStatus();
        Long id = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("id"));
        this.getPageCache().put("pkid", id.toString());
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        // Assumes a loaded member always has its model set. A null model would fail here before
        // any caching.
        Long modelId = model.getLong("id");
        this.getPageCache().put("model", modelId.toString());
        getModel().setDataChanged(false);
        
        
        if(OperationStatus.EDIT.equals(os)) {//编辑状态
        	this.getView().setVisible(false, new String[]{"aggoprt"});
			this.getView().setEnable(true, "bizmodel", "dataversion", "datestart");
        	// The preset Actual and Budget members are forced to edit type "2", the VNone version,
        	// the system-preset scenario and the model's creation time. Those fields are then
        	// hidden so the defaults cannot be changed.
        	if("Actual".equals(this.getModel().getValue("number")) || "Budget".equals(this.getModel().getValue("number"))) {// 实际、预算
        		this.getModel().setValue("edittype", "2");
        		this.getModel().setValue("dataversion",  getIdByNumber(modelId));//缺省数据版本
        		this.getModel().setValue("bizmodel", getScenario(modelId));//编辑应用场景默认：系统预置场景
        		this.getModel().setValue("datestart", model.getDate("createtime"));//编辑有效期默认：模型创建时间
				this.getView().setVisible(false, new String[]{"edittype", "bizmodel", "dataversion", "datestart"});
        	}
        	// RollBudget keeps its scenario field visible but hides version and start date.
        	if("RollBudget".equals(this.getModel().getValue("number"))) {// 滚动预算
        		this.getView().setVisible(false, "dataversion","datestart");
        	}
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // When isEB is true the scenario field is hidden. Otherwise it becomes mandatory, so a
        // save needs a scenario.
        if(isEB()){
            getView().setVisible(false,"bizmodel");
        }else{
            BasedataEdit bizmodel = (BasedataEdit)this.getControl("bizmodel");
            bizmodel.setMustInput(true);
        }
    }

    /** 属性改变 */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 修改属性
        String name = e.getProperty().getName();
        // Only number, name and edit type changes raise the datachange and open flags, which the
        // page cache keeps for other handlers to read.
        if ("number".equals(name) || "name".equals(name)|| "edittype".equals(name) ) {
            getPageCache().put("datachange", "1");
            getPageCache().put("open", "1");
        }
    }

    /**
     * 数据关闭事件
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
        //如果是新增下级跳转 ，退出的时候，不返回树列表
        if(!"baritemaddsub".equals(getView().getFormShowParameter().getCustomParam("actionName")))
            ((BaseView) e.getSource()).getFormShowParameter().setParentPageId((String)this.getView().getFormShowParameter().getCustomParam("pageid"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean issuccess = false;
        if(e.getOperationResult() != null) {
            List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
            // Success needs both the operation flag and at least one returned primary key, so
            // list.get(0) below cannot hit an empty list.
            issuccess = e.getOperationResult().isSuccess() && successPkIds != null && !successPkIds.isEmpty();
        }
        // 保存操作
        if (e.getSource() instanceof Save && issuccess ) {
            // Calls toString on the dimensionId custom parameter, so a save on a form opened
            // without that parameter would fail here.
            getPageCache().put(dimensionKey, getView().getFormShowParameter().getCustomParam("dimensionId").toString());
            List<Object> list = e.getOperationResult().getSuccessPkIds();
            String pkid = String.valueOf(list.get(0));
            getPageCache().put("pkid", pkid);
        }
    }

    /**
     * @Description: 各维度树模型类型，获取维度默认树模型
     */
    @Override
    protected String getTreeModelType() {
        return "epm_datatypemembertree";
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();//控件标识
		if ("bizmodel".equals(key)) {// 应用场景
	        DynamicObject model =(DynamicObject)this.getModel().getValue("model");
	        QFilter modelQf;
	        // When no model is set, the filter falls back to any scenario with a non-zero model.
	        // In both cases the RollBudget scenario is excluded.
	        if(model != null) {
	            modelQf = new QFilter("model", QCP.equals, model.getLong("id"));
	        } else {
	            modelQf = new QFilter("model", QCP.not_equals, 0);
	        }
	        List<QFilter> qFilterList = new ArrayList<>();
	        qFilterList.add(modelQf);
	        qFilterList.add(new QFilter("number", QCP.not_equals,ApplicationScenarioEnum.ROLLBUDGET.getNumber()));
            setListFilterToF7(key, qFilterList, beforeF7SelectEvent);
		}else if("dataversion".equals(key)) {
            Long modelId = getModelId();
            // Opens the member picker for the model's Version dimension with single selection, and
            // with setOnlySelLeaf only leaf versions can be chosen.
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Version.getNumber()), ListSelectedRow.class.getName());
            f7Param.setOnlySelLeaf(true);
            NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
		}
    }

    /** 编辑界面，根据字段来区分 */
    @Override
    public String getCurrentDimNumber(String controlKey) {
    	// Only the parent field is tied to a dimension, DataType. Every other control key returns
    	// null.
    	if("parent".equals(controlKey)) {
    		return "DataType";
    	}
    	return null;
    }
    /**
	 * 给父级增加过滤
	 * @param evt
	 */
    @Override
	protected void setParentFilter(BeforeF7SelectEvent evt) {
    	List<QFilter> qFilters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
    	//排除根节点、实际、滚动预算
    	qFilters.add(new QFilter("number", "not in", new String[]{"DataType", "Actual", "RollBudget"}));
	}
    
    /**
     * 设置过滤条件--基础资料参照弹出列表
     *
     * @param entity 标识
     * @param qFilters 过滤条件
     * @param beforeF7SelectEvent 选择
     */
    private void setListFilterToF7(String entity, List<QFilter> qFilters, BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Starts from the filters already configured on the control and adds the caller's filters
        // to them. If the control has none, it starts from an empty list.
        List<QFilter> qFilterList = ((BasedataEdit) getControl(entity)).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>();
        }
        qFilterList.addAll(qFilters);
        if(entity.equals("bizmodel")){
            showParameter.setCaption(ResManager.loadKDString("应用场景列表","DataTypeMemberEdit_0","epm-eb-formplugin"));
        }
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }
    /*
     * 根据编码获取id
     */
	private String getIdByNumber(Long modelId) {
		// Returns the id as a string, or null when the model has no VNone version member.
		String id =null;
		QFilter qFilter = new QFilter("model", "=", modelId);
		QFilter qFilter1 = new QFilter("number", "=", "VNone");
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_versionmembertree", "id", new QFilter[]{qFilter,qFilter1});
		if(dynamicObject != null) {
			id = dynamicObject.getString("id");
		}
		return id;
	}
	
	/**
	 * Looks up the model's system-preset application scenario. Returns its id, or null if none
	 * exists.
	 */
	private String getScenario(Long modelId) {
		String id =null;
		QFilter qFilter = new QFilter("model", "=", modelId);
		QFilter qFilter1 = new QFilter("issyspreset", "=", "1");
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_applicationscenario", "id", new QFilter[]{qFilter,qFilter1});
		if(dynamicObject != null) {
			id = dynamicObject.getString("id");
		}
		return id;
	}
	
	/**
	 * Writes the model field's id over any model id cached earlier. A null model leaves the
	 * earlier cache entry in place.
	 */
	private void cacheModelId() {
    	DynamicObject model =(DynamicObject)this.getModel().getValue("model");
    	if(model!=null) {
    		this.getPageCache().put("model", model.getString("id"));
    	}
    }


    @Override
    public void afterSetBgDefaultField() {
        super.afterSetBgDefaultField();
        // After the base class sets its default fields, the scenario field bizmodel is filled from
        // eb_applicationscenario, with false passed as the third argument.
        setBgDefaultFieldVal("eb_applicationscenario", "bizmodel",false);
    }


}
