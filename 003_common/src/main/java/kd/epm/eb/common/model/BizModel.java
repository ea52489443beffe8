/*
 * Wraps a model DynamicObject. Core fields such as id, number and name are read from the wrapped
 * object. The dimension list and two lookup maps, one by number and one by id, live in the
 * inherited value map. Control settings (start version, control manager, business model id,
 * control dimensions, view) are kept in plain fields. A model cache and period utilities are
 * created lazily. setDimension must be called with a non-empty list before the dimension getters
 * return data.
 */
package kd.epm.eb.common.model;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

public class BizModel extends BgDynamicObject {

    private static final long serialVersionUID = -2706829615722843962L;

    private static final String DIMENSION_NUM_MAP = "dimensionMap";
    private static final String DIMENSION_ID_MAP = "dimensionIdMap";

    /**
     * The superclass copies properties first and tolerates null, so the null check comes after
     * super and throws a business exception.
     */
    public BizModel(DynamicObject model) {
        super(model);
        this.modelCacheHelper=null;
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("体系不存在，请检查体系编码。", "BizModel_0", "epm-eb-common", new Object[0]));
        }
    }

    @Override
    public Long getId() {
        // Reads from the wrapped object rather than the copied map.
        return getObject().getLong("id");
    }

    public Long getKey() {
        return getKey(getId(), getControlBusModelId());
    }

    /**
     * The key is the business model id when it is set and nonzero, otherwise the model id.
     * Example: (100, 0) gives 100 and (100, 7) gives 7.
     */
    public static Long getKey(Long modelId, Long bussModelId) {
        if (bussModelId == null || bussModelId == 0L) {
            return modelId;
        }
        return bussModelId;
    }

    public String getNumber() {
        return getObject().getString("shownumber");
    }

    public String getName() {
        return getObject().getString("name");
    }

    public String getCubeNumber() {
        return getObject().getString("number");
    }

    public String getCreator() {
        return getObject().getString("creator.name");
    }

    public Long getDataSourceId() {
        return getObject().getLong("datasource.id");
    }

    /**
     * Stores the list and rebuilds the number and id maps. A null or empty list leaves any earlier
     * maps in place.
     */
    public void setDimension(List<Dimension> dimensions) {
        set("dimensions", dimensions);
        addDimensions(dimensions);
    }

    @SdkDeprecated
    public List<Dimension> getDimensions() {
        return (List<Dimension>) get("dimensions");
    }

    /**
     * Requires setDimension to have stored a list first; keeps the list order.
     */
    public String[] getDimensionArrays() {
        List<Dimension> dimensions = getDimensions();
        String[] dims = new String[dimensions.size()];
        int in = dimensions.size();
        for (int i = 0; i < in; i++) {
            dims[i] = dimensions.get(i).getNumber();
        }
        return dims;
    }

    /**
     * A dimension counts as user-defined when its member model is either of the two user-defined
     * tree entities, compared without regard to case.
     */
    public Collection<Dimension> getUserDefinedDimensions() {
        List<Dimension> userDefine = new ArrayList<>();
        List<Dimension> all = (List<Dimension>) get("dimensions");
        if (all != null) {
            for (Dimension dim : all) {
                if (dim.getMemberModel().equalsIgnoreCase("epm_userdefinedmembertree")
                        || dim.getMemberModel().equalsIgnoreCase("bcm_userdefinedmembertree")) {
                    userDefine.add(dim);
                }
            }
        }
        return userDefine;
    }

    protected void addDimensions(Collection<Dimension> dimensions) {
        if (dimensions == null || dimensions.isEmpty()) {
            return;
        }
        // When two dimensions share a number or an id, the later one wins in that map.
        Map<String, Dimension> dimensionMap = Maps.newHashMapWithExpectedSize(dimensions.size());
        Map<Long, Dimension> dimensionIdMap = Maps.newHashMapWithExpectedSize(dimensions.size());
        for (Dimension dimension : dimensions) {
            dimensionMap.put(dimension.getNumber(), dimension);
            dimensionIdMap.put(dimension.getId(), dimension);
        }

        set(DIMENSION_NUM_MAP, dimensionMap);
        set(DIMENSION_ID_MAP, dimensionIdMap);
    }

    /**
     * Read-only view of the number map; setDimension must have stored a non-empty list first.
     */
    public Map<String, Dimension> getDimensionMap() {
        return Collections.unmodifiableMap((Map<String, Dimension>) get(DIMENSION_NUM_MAP));
    }

    /**
     * Looks up each stored dimension by number in the given cache and keys the result by the
     * cached dimension's number. Dimensions the cache lacks are skipped, and a null helper yields
     * null.
     */
    public Map<String, kd.epm.eb.common.cache.impl.Dimension> getDimensionMap(IModelCacheHelper modelCacheHelper) {
        if (modelCacheHelper == null) {
            return null;
        }
        List<Dimension> dimensions = getDimensions();
        Map<String, kd.epm.eb.common.cache.impl.Dimension> dimensionMap = Maps.newHashMapWithExpectedSize(dimensions.size());
        for (Dimension dimension : dimensions) {
            kd.epm.eb.common.cache.impl.Dimension _dimension = modelCacheHelper.getDimension(dimension.getNumber());
            if (_dimension != null) {
                dimensionMap.put(_dimension.getNumber(), _dimension);
            }
        }
        return dimensionMap;
    }

    public Dimension getDimension(String dimensionNumber) {
        if (dimensionNumber == null) {
            return null;
        }
        Object dimensions = get(DIMENSION_NUM_MAP);
        if (dimensions instanceof Map) {
            return ((Map<String, Dimension>) dimensions).get(dimensionNumber);
        }
        return null;
    }

    public Dimension getDimension(Long dimensionId) {
        // An id of 0 is treated the same as no id.
        if (dimensionId == null||dimensionId==0) {
            return null;
        }
        Object dimensions = get(DIMENSION_ID_MAP);
        if (dimensions instanceof Map) {
            return ((Map<Long, Dimension>) dimensions).get(dimensionId);
        }
        return null;
    }

    private DynamicObject startVersion = null;

    public void setStartVersion(DynamicObject startVersion) {
        this.startVersion = startVersion;
    }

    public DynamicObject getStartVersion() {
        return startVersion;
    }


    private Long controlManagerId = 0L;

    public void setControlManagerId(Long controlManagerId) {
        this.controlManagerId = controlManagerId;
    }

    public Long getControlManagerId() {
        return controlManagerId;
    }

    private Long busModelId = null;

    @SdkDeprecated
    public void setControlBusModelId(Long busModelId) {
        this.busModelId = busModelId;
    }

    /**
     * A null business model id is reported as 0L, which getKey and filterControlDims treat as "no
     * business model".
     */
    public Long getControlBusModelId() {
        if (busModelId == null) {
            return 0L;
        }
        return busModelId;
    }

    private Set<Long> controlDims = null;

    public void setControlDims(Set<Long> controlDims) {
        this.controlDims = controlDims;

    }

    public Set<Long> getControlDims() {
        return controlDims;
    }

    private Map<String, Long> view = null;

    public void setView(Map<String, Long> view) {
        this.view = view;
    }

    public Map<String, Long> getView() {
        return view;
    }


    /**
     * Returns the input unchanged when there is no business model or no control set. Otherwise
     * keeps, in order, only the dimensions whose id is in the control set.
     */
    public List<Dimension> filterControlDims(List<Dimension> dimensions) {

        if (getControlBusModelId() == null || getControlBusModelId() == 0L || getControlDims() == null || dimensions == null) {
            return dimensions;
        }

        List<Dimension> filterDims = new ArrayList<Dimension>(dimensions.size());
        for (Dimension dimension : dimensions) {
            if (getControlDims().contains(dimension.getId())) {
                filterDims.add(dimension);
            }
        }

        return filterDims;
    }

    @SdkDeprecated
    public boolean isEBByModel() {
        // A missing reporttype defaults to the EB index before the enum lookup.
        String reportType = (String) get("reporttype");
        if (reportType == null) {
            reportType = ApplicationTypeEnum.EB.getIndex();
        }
        return ApplicationTypeEnum.isEB(ApplicationTypeEnum.getEnumByIndex(reportType));
    }

    public boolean isNewEBByModel() {
        String reportType = (String) get("reporttype");
        if (reportType == null) {
            reportType = ApplicationTypeEnum.EB.getIndex();
        }
        return ApplicationTypeEnum.isNewBG(ApplicationTypeEnum.getEnumByIndex(reportType));
    }
    
    /**
     * Unlike the instance methods, the static checks throw on a missing reporttype and compare the
     * raw index directly.
     */
    public static boolean isEBByModel(DynamicObject model) {
    	if ( model == null || model.getString("reporttype") == null ) {
    		throw new KDBizException("model or reportType is null.");
    	}
		return ApplicationTypeEnum.EB.getIndex().equals(model.getString("reporttype"));
	}

	public static boolean isNewEBByModel(DynamicObject model) {
		if ( model == null || model.getString("reporttype") == null ) {
			throw new KDBizException("model or reportType is null.");
		}
		return ApplicationTypeEnum.BG.getIndex().equals(model.getString("reporttype"));
	}

	public static boolean isBgmdModel(DynamicObject model) {
		if ( model == null || model.getString("reporttype") == null ) {
			throw new KDBizException("model or reportType is null.");
		}
		return ApplicationTypeEnum.BGMD.getIndex().equals(model.getString("reporttype"));
	}

    public String getReportType() {
        return this.getString("reporttype");
    }


    /**
     * EB models share one control record table. Other models use a per-business-model table; for
     * example, business model 42 gives t_eb_cr42, and no business model gives t_eb_cr0.
     */
    public String getBgControlRecordTable() {
        if (isEBByModel()) {
            return "t_eb_bgcontrolrecord";
        } else {
            return getBgControlRecordTable(getControlBusModelId());
        }
    }

    public static String getBgControlRecordTable(Long controlBusModelId) {
        return "t_eb_cr" + controlBusModelId;
    }

    private transient IModelCacheHelper modelCacheHelper =null;

    /**
     * Fetched once per instance by model id. Being transient, it is fetched again after
     * deserialization.
     */
    public IModelCacheHelper getModelCache(){
         if(this.modelCacheHelper ==null){
             this.modelCacheHelper = ModelCacheContext.getOrCreate(getId());
         }
        return this.modelCacheHelper;
    }


    private transient BgPeriodUserDefinedUtils periodUtils=null;

    /**
     * Built once per instance for this model id and also transient.
     */
    public BgPeriodUserDefinedUtils getPeriodUtils(){
        if(this.periodUtils==null){
            this.periodUtils=new BgPeriodUserDefinedUtils(getId());
        }
    return this.periodUtils;
    }

}
