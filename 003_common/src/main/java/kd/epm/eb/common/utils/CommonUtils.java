/*
 * Provides static helpers for budgeting models. They look up models, dimensions and members
 * through QueryServiceHelper queries, and read per-model switches from ParamQueryServiceHelper,
 * several of which fall back to defaults or clamp out-of-range values. They also keep variable
 * import and export contexts in ThreadCache under two fixed keys. A context put in one thread is
 * visible to later get calls in that thread until the matching remove runs. The other methods
 * share no state and can be called in any order.
 */
package kd.epm.eb.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IntegerProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.analysereport.pojo.VarExportContext;
import kd.epm.eb.common.analysereport.pojo.VarImportContext;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;

/**
 * 通用功能
 */
public class CommonUtils {

	/**
     * 根据维度成员编码获取维度成员
     * @param dimension	维度
     * @param modelId	体系Id
     * @param dimMemNumber	维度编码
     * @return	维度成员
     */
    public static Member getMemberByNumber(Dimension dimension, long modelId, String dimMemNumber){
    	String selectFiled = "id,name,number,longnumber,isleaf";
    	// The model, dimension and number filters are combined, and queryOne runs against the
    	// dimension's own member entity, so the number is matched only inside that dimension.
    	QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(new QFilter("model", "=", modelId));
		qfBuilder.add(new QFilter("dimension", "=", dimension.getId()));
		qfBuilder.add(new QFilter("number", "=", dimMemNumber));
		
		DynamicObject dynamicObject = QueryServiceHelper.queryOne(dimension.getMemberModel(), selectFiled, qfBuilder.toArrays());
		Member member = null;
		// Returns null when no row matches, so callers must handle a missing member.
		if(dynamicObject != null) {
			member = new Member(dynamicObject.getLong("id"), dynamicObject.getString("name"), dynamicObject.getString("number"));
			member.setLeaf(dynamicObject.getBoolean("isleaf"));
			member.setLongNumber(dynamicObject.getString("longnumber"));
		}

		return member;
    }

	/**
	 * 判断当前体系是否带有业务模型
	 * @param id 体系ID
	 * @return
	 */
	public static Boolean hasBusinessModel(Long id){
		DynamicObject model_new = ModelUtils.getModel(id);
		String reporttype = model_new.getString("reporttype");
		// Report types BGMD and BG are the ones treated as having a business model; see
		// isBgmdModel and isBgModel.
		if (ApplicationTypeEnum.BGMD.getIndex().equals(reporttype) || ApplicationTypeEnum.BG.getIndex().equals(reporttype)) {
			return true;
		}
		return false;
	}

	/**
	 * 判断是否是全面预算
	 * @return
	 */
	public static boolean isBgmdModel(Long id) {
		DynamicObject model_new = ModelUtils.getModel(id);
		String reporttype = model_new.getString("reporttype");
		if (reporttype.equals(ApplicationTypeEnum.BGMD.getIndex())) {
			return true;
		}
		return false;
	}

	/**
	 * 判断是否是业务预算
	 * @return
	 */
	public static boolean isBgModel(Long id) {
		DynamicObject model_new = ModelUtils.getModel(id);
		String reporttype = model_new.getString("reporttype");
		// Comparing from the enum side makes a null report type yield false.
		if (ApplicationTypeEnum.BG.getIndex().equals(reporttype)) {
			return true;
		}
		return false;
	}


	/**
	 * 获取维度编码
	 * @param modelId  体系模型Id
	 * @return
	 */
	public static List<String> getAllDimNumber(Long modelId){
		List<Dimension> allDimension = getAllDimension(modelId);
		// The list order follows getAllDimension, which sorts by dseq.
		List<String> allDimNumber = new ArrayList(16);
		for (Dimension dimension : allDimension) {
			allDimNumber.add(dimension.getNumber());
		}
		return allDimNumber;
	}

	/**
	 * 根据传入的体系id获取全部维度
	 * @param modelId
	 * @return
	 */
	public static List<Dimension> getAllDimension(Long modelId){
		List<Dimension> list = new ArrayList<>(16);
		// Rows come back ordered by dseq, and try-with-resources closes the DataSet even when the
		// exception below is thrown.
		try (DataSet rows = QueryServiceHelper.queryDataSet("epm", "epm_dimension", "id,name,number", new QFilter[]{new QFilter("model","=",modelId)},"dseq");){
			Row row = null;
			// A model with no dimensions gives an empty, non-null DataSet and so an empty list.
			// Only a null DataSet raises the error.
			if (rows == null) {
				throw new KDBizException(ResManager.loadKDString("当前体系维度不存在。","CommonUtils_0", "epm-eb-common"));
			}
			while(rows.hasNext()){
				row = rows.next();
				list.add(new Dimension(row.getLong("id"), row.getString("name"), row.getString("number")));
			}
		}
		return list;
	}

	/**
	 * 获取业务模型ID
	 * @return
	 */
	public static Long getBussnessModel(Long modelId) {
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", modelId));
		// Several fields are selected, but only businessmodel.id is read below.
		String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_bgmcontroldimension", fields, builder.toArrays());
		if (dynamicObject != null){
			long aLong = dynamicObject.getLong("businessmodel.id");
			// Returns 0 both when no control-dimension row exists and when its business model is
			// unset, so callers cannot tell these cases apart.
			if(aLong != 0l){
				return aLong;
			}
		}

		return 0L;
	}

	/**
	 * 获取体系
	 * @param modelNumber
	 * @return
	 */
	public static BizModel getModel(String  modelNumber) {
		BizModel bizModel = null;
		String selectFiled = "id,name,number,shownumber";
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(new QFilter("shownumber", "=", modelNumber));

		DynamicObjectCollection objectDynamicObject = QueryServiceHelper.query("epm_model", selectFiled,
				qfBuilder.toArrays());

		// Exactly one model must match the show number: zero matches throws "not exist", and two
		// or more throw the duplicate error.
		if (objectDynamicObject != null && objectDynamicObject.size() > 0) {
			if (objectDynamicObject.size() > 1) {
				throw new KDBizException(ResManager.loadKDString("存在两个相同编码的体系,请确认数据的正确性。", "CommonUtils_1", "epm-eb-common"));
			}
			bizModel = new BizModel(objectDynamicObject.get(0));
			// Dimensions are loaded in a second query once the model id is known.
			bizModel.setDimension(BgDimensionServiceHelper.getDimensionByModel(bizModel.getId()));
		}else{
			throw new KDBizException(ResManager.loadKDString("体系不存在，请检查体系编码。","CommonUtils_2", "epm-eb-common"));
		}
		return bizModel;
	}

	/**
	 * Applies the same uniqueness checks as getModel but returns the raw row, which also carries
	 * reporttype and datasource. No dimensions are loaded.
	 */
	public static DynamicObject getModel_d(String  modelNumber) {
		BizModel bizModel = null;
		String selectFiled = "id,name,number,shownumber,reporttype,datasource";
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(new QFilter("shownumber", "=", modelNumber));
		DynamicObjectCollection objectDynamicObject = QueryServiceHelper.query("epm_model", selectFiled,
				qfBuilder.toArrays());
		if (objectDynamicObject != null && objectDynamicObject.size() > 0) {
			if (objectDynamicObject.size() > 1) {
				throw new KDBizException(ResManager.loadKDString("存在两个相同编码的体系,请确认数据的正确性。", "CommonUtils_1", "epm-eb-common"));
			}
		}else{
			throw new KDBizException(ResManager.loadKDString("体系不存在，请检查体系编码。","CommonUtils_2", "epm-eb-common"));
		}
		return objectDynamicObject.get(0);
	}

	/**
	 * 获取多个业务模型
	 * @param modelId
	 * @return
	 */
	public static Map<Long, Long> getAllBusmodelandDataset(Long modelId) {
		Map<Long,Long> map = new HashMap<>(16);
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(new QFilter("model", "=", modelId));
		// Maps each eb_dataset id to its business model id. A model without datasets yields an
		// empty map.
		DynamicObjectCollection query = QueryServiceHelper.query("eb_dataset", "id,businessmodel,model", qfBuilder.toArrays());
		for (DynamicObject dynamicObject : query) {
			map.put(dynamicObject.getLong("id"), dynamicObject.getLong("businessmodel"));
		}
		return map;
	}

	//获取调整表的参数配置
	public static AdjustParam getAdjustParam(Long modelId) {
		AdjustParam adjustParam = new AdjustParam();
		JSONObject paramMap = ParamQueryServiceHelper.getJSON(modelId, ParamEnum.BG010);
		// When the BG010 parameter is absent, a blank AdjustParam is returned without even the
		// model id set.
		if(paramMap == null) {
			return adjustParam;
		}
		adjustParam.setModelId(modelId);
		// Each flag defaults to false when its key is missing, and the cast expects the stored
		// value to be a Boolean.
		if(paramMap.get("adjust") != null) {
			adjustParam.setAdjust((Boolean)paramMap.get("adjust"));
		}else {
			adjustParam.setAdjust(false);
		}
		if(paramMap.get("approveeditnoleafcell") != null) {
			adjustParam.setApproveeditnoleafcell((Boolean) paramMap.get("approveeditnoleafcell"));
		}else{
			adjustParam.setApproveeditnoleafcell(false);
		}

		// Unlike the other flags, adjustleaf keeps AdjustParam's own default when the key is
		// absent.
		if(paramMap.get("adjustleaf") != null) {
			adjustParam.setAdjustleaf((Boolean)paramMap.get("adjustleaf"));
		}
		// approveedit is set to true whatever the parameter contains.
		adjustParam.setApproveedit(true);
		String adjustnotleaf = "";
		if(paramMap.get("adjustnotleaf") != null) {
			adjustnotleaf = (String) paramMap.get("adjustnotleaf");
		}
		if (StringUtils.isNotEmpty(adjustnotleaf)) {
			// Splits on commas and drops empty items, and the set collapses repeats. For example,
			// "A,,B,A" becomes {A, B}.
			String[] dims = adjustnotleaf.split(",");
			Set<String> dimList = new HashSet<>(dims.length);
			for (String dim : dims) {
				if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(dim)) {
					dimList.add(dim);
				}
			}
			adjustParam.setDims(dimList);
		}

		if(paramMap.get("canunsubmit") != null) {
			adjustParam.setCanunsubmit((Boolean)paramMap.get("canunsubmit"));
		}else {
			adjustParam.setCanunsubmit(false);
		}
		return adjustParam;
	}

	public static boolean approveAdjust(Long modelId) {
		// Reads the same "adjust" child key of BG010 that getAdjustParam uses.
		return ParamQueryServiceHelper.getChildBoolean(modelId, ParamEnum.BG010, "adjust");
	}

	public static boolean editNoLeafCell(Long modelId) {
		return ParamQueryServiceHelper.getChildBoolean(modelId, ParamEnum.BG014, "editnoleafcell");
	}

	public static boolean getMergerIntegration(Long modelId) {
		return ParamQueryServiceHelper.getChildBoolean(modelId, ParamEnum.BG014, "mergerintegration");
	}

	public static boolean btnReCalcVisible(Long modelId) {
		return ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG017);
	}

	public static boolean lastSelectPageMem(Long modelId) {
		return ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG049);
	}
	public static boolean exportFormatValue(Long modelId) {
		return ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG056);
	}

	public static boolean approveEditNoLeafCell(Long modelId) {
		return ParamQueryServiceHelper.getChildBoolean(modelId, ParamEnum.BG010, "approveeditnoleafcell");
	}

	public static String getReportColorType(Long modelId) {
		return ParamQueryServiceHelper.getChildString(modelId, ParamEnum.BG015, "reportcolor");
	}
	public static String getVersionContrastColor(Long modelId) {
		// An empty configured color falls back to "#FDAA7B".
		String color = ParamQueryServiceHelper.getChildString(modelId, ParamEnum.BG057, VERSION_CONTRAST_COLOR);
		if(StringUtils.isEmpty(color)){
			color = DEFAULT_VERSION_CONTRAST_COLOR;
		}
		return color;
	}

	public static final String VERSION_CONTRAST_COLOR = "versioncontrastcolor";
	public static final String DEFAULT_VERSION_CONTRAST_COLOR = "#FDAA7B";

	public static final String VERSION_CONTRAST_MAX_TOKEN= "maxtoken";
	public static final String VERSION_CONTRAST_MAX_LOOP= "maxloopcount";
	
	public static int getVersionContrastMaxToken() {
		// Reads with model id 0 rather than a caller's model, and any value of zero or below
		// becomes 5000.
		int value = ParamQueryServiceHelper.getChildInt(0L, ParamEnum.BG058, VERSION_CONTRAST_MAX_TOKEN);
		if(value <= 0) {
			value = 5000;
		}
		return value;
	}

	public static int getVersionContrastMaxLoop() {
		// Also read with model id 0, and any value of zero or below becomes 5 loops.
		int value = ParamQueryServiceHelper.getChildInt(0L, ParamEnum.BG058, VERSION_CONTRAST_MAX_LOOP);
		if(value <= 0) {
			value = 5;
		}
		return value;
	}

		
	public static String filterSpecialCharacter(String val,String replace) {
		if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(val)) {
			// The character class matches a backslash, [, ], a double quote, {, } and ;. Each
			// match splits the text and the pieces are rejoined with replace. String.split drops
			// trailing empty pieces, so with replace "_" the input "a[b]" gives "a_b" and the
			// trailing ] vanishes. "[a" gives "_a", and "a;;b" gives "a__b".
			String regEx = "[\\\\\\[\\]\"{};]";
			String[] split = val.split(regEx);
			return   String.join(replace , split);
		}
		return val;
	}

	public static <T> T getMetaDataFieldDefaultValue(String formId, String fieldKey, Supplier<T> supplier) {
		// Looks up the entity's field. IntegerProp's own default is tried first, then the generic
		// default, and the supplier runs only when the field is missing or both defaults are null.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
		DynamicProperty property = dataEntityType.getProperty(fieldKey);
		if (property == null)
			return supplier.get();
		if (property instanceof IntegerProp) {
			IntegerProp integerProp = (IntegerProp) property;
			Object defValue = integerProp.getDefValue();
			if (defValue != null)
				return (T) defValue;
		}
		Object defaultValue = property.getDefaultValue();
		if (defaultValue == null)
			return supplier.get();
		// The unchecked cast means a type mismatch with T surfaces only at the caller, as a
		// ClassCastException.
		return (T) defaultValue;
	}

	/**
	 * 检查基础数据权限
	 * @param modelId
	 * @param checkF7
	 * @return
	 */
	public static boolean checkVBudDataPerm(Long modelId,boolean checkF7){
		// True reads BG037 and false reads BG038.
		ParamEnum paramEnum = checkF7 ? ParamEnum.BG037 : ParamEnum.BG038;
		return  ParamQueryServiceHelper.getBoolean(modelId, paramEnum);
	}
	/**
	 * 检查bcm基础数据权限
	 * @param modelId
	 * @param isSetting
	 * @return
	 */
	public static boolean checkBcmJCDataPerm(Long modelId,boolean isSetting){
		// True reads BG047 and false reads BG048.
		ParamEnum paramEnum = isSetting ? ParamEnum.BG047 : ParamEnum.BG048;
		return  ParamQueryServiceHelper.getBoolean(modelId, paramEnum);

	}
	/**
	 * 集成分配过滤是否打开
	 * @param modelId
	 * @return
	 */
	public static boolean integraitonFilterswitch(Long modelId){
		return  ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG028);
	}

	/**
	 * 集成管理组织分页数量
	 * @param modelId
	 * @return
	 */
	public static Integer integraitonOrgPageSize(Long modelId){
		return  ParamQueryServiceHelper.getInt(modelId, ParamEnum.BG036);
	}

	/**
	 * 变量导入导出环境
	 */
	public static VarExportContext getVarExportContext() {
		// The same key is shared by the put and remove methods below, so the context lives in the
		// current thread's cache until it is removed.
		return (VarExportContext) ThreadCache.get("VarExportContext");
	}


	public static void removeVarExportContext() {
		ThreadCache.remove("VarExportContext");
	}


	public static void putVarExportContext(VarExportContext varExportContext) {
		ThreadCache.put("VarExportContext", varExportContext);
	}

	public static VarImportContext getVarImportContext() {
		// Mirrors the export context under its own key, so import and export contexts can coexist
		// in one thread.
		return (VarImportContext) ThreadCache.get("VarImportContext");
	}


	public static void removeVarImportContext() {
		ThreadCache.remove("VarImportContext");
	}


	public static void putVarImportContext(VarImportContext varExportContext) {
		ThreadCache.put("VarImportContext", varExportContext);
	}

	/**
	 * 是否打开启动流程才生效
	 *
	 * @param modelId
	 * @return
	 */
	public static boolean applybillruleswitch(Long modelId) {
		return ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG042);
	}

	/**
	 * 工作台的方案显示类型
	 * @param modelId
	 * @return
	 */
	public static String getWorkbenchShowType(Long modelId) {
		// showtype and dimsort are both child keys of the BG081 parameter.
		return ParamQueryServiceHelper.getChildString(modelId, ParamEnum.BG081, "showtype");
	}

	/**
	 * 工作台的参数维度顺序是否按照左侧列表的
	 * @param modelId
	 * @return
	 */
	public static String getWorkbenchDimSort(Long modelId) {
		return ParamQueryServiceHelper.getChildString(modelId, ParamEnum.BG081, "dimsort");
	}

	/**
	 * 获取规则执行超时时长
	 * @param modelId
	 * @return
	 */
	public static int getRuleOutTime(Long modelId){
		// For example, a parameter of 20 gives 1,200,000 ms, while 0 or 45 falls back to 10
		// minutes, or 600,000 ms.
		int outTime =  getRuleOutTimeParam(modelId);
		// 程序内设置默认值，最大30分钟，系统参数存储的单位是分钟
		if(outTime <= 0 || outTime > 30) {
			outTime = 10;
		}
		// 单位转为毫秒
		return outTime * 60000;
	}

	/**
	 * 读取规则执行超时时间
	 * @param modelId
	 * @return
	 */
	private static int getRuleOutTimeParam(Long modelId) {
		return ParamQueryServiceHelper.getInt(modelId, ParamEnum.BG073);
	}

	/**
	 * 获取range 字符串长度限制
	 * @return
	 */
	public static int getSerqfilterMaxLengthInt(){
		// Read with model id 0. Zero or below becomes 10000 and anything above 50000 is capped, so
		// 60000 returns 50000 and 20000 is kept.
		int valueInt = ParamQueryServiceHelper.getInt(0L, ParamEnum.BGC006);
		if (valueInt <=0){
			valueInt = 10000;
		}else if(valueInt > 50000){
			valueInt = 50000;
		}
		return valueInt;
	}
}
