/*
 * Imports a table of dimension-member relation rows into one relation scheme of a budget model.
 * execute checks the request, maps column positions to field keys from the header, validates every
 * data row against the model cache and member property cache, turns the rows into
 * epm_dimmemberrelation objects, then updates matching stored rows or inserts new ones. The steps
 * must run in that order, because switch2Obj fills selDimKeys, and both the stored-row query and
 * the dedupe key in saveData depend on it. Errors collect in writeResult as row-indexed marks;
 * checkError ends the run by throwing WriteError once any mark exists, and the count then becomes
 * -1.
 */
package kd.epm.eb.business.dimRelation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationEntry;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.dao.DimRelDao;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.ErrorMark;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.RelationWriteParam;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.RelationWriteResult;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.PropRangeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.PlatUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Each instance serves one write request, and execute builds a fresh one per call, so the per-run
 * state below is not shared between requests.
 */
public class DimRelationWriter {

	private static final Log log = LogFactory.getLog(DimRelationWriter.class);

	/**
	 * Separator placed between the parts of the dedupe key built by getMemRelationDyKey.
	 */
	private static final String SPILTSTR = "$_$";

	private final RelationWriteParam writeParam;

	/**
	 * Collects the error marks from every stage and the saved row count; execute returns this same
	 * object.
	 */
	private final RelationWriteResult writeResult = new RelationWriteResult();

	/**
	 * Comma-joined slot fields such as "dimension1,dimension2," with a trailing comma, captured
	 * from the first converted row; it is null until switch2Obj runs, and getSelDimKeys reports
	 * that as an empty string.
	 */
	private String selDimKeys;

	public DimRelationWriter(RelationWriteParam writeParam) {
		this.writeParam = writeParam;
	}

	/**
	 * Returns rather than throws for any failure raised by the steps in the try block. Each
	 * failure becomes a row-0 error mark, or is left as the marks already recorded. Any mark sets
	 * the count to -1, so callers can test the count without reading the list.
	 */
	public static RelationWriteResult execute(RelationWriteParam writeParam) {
		log.info("RelationWrite-begin");
		// 打印参数
		CommonServiceHelper.handleLogBySign(log, "RelationWriteParam", () -> SerializationUtils.toJsonString(writeParam), "DimRelationWriter", "logParam");

		DimRelationWriter writer = new DimRelationWriter(writeParam);
		RelationWriteResult writeResult = writer.getWriteResult();
		try {
			// 参数校验
			writer.validParam();
			// 所有vewId
			List<Long> viewIds = writeParam.getDimRelation().getDimMap().values().stream()
					.flatMap(e -> e.getViewIds().stream())
					.filter(IDUtils::isNotNull).collect(Collectors.toList());
			// Holds the view rows for every view referenced by the relation entries, after unset
			// ids are filtered out. The same map serves both validation and conversion, so a view
			// number resolves to the same id in both.
			Map<Long, DynamicObject> viewInfo = DimensionViewServiceHelper.getInstance().getViewInfoById(viewIds);
			// 获取数据表头部、和维度索引的关系
			Map<Integer, String> headKey = writer.validHead();
			// 校验数据
			writer.validData(headKey, viewInfo);
			// 数据转换
			List<DynamicObject> dynamicObjects = writer.switch2Obj(headKey, viewInfo);
			// 保存数据
			writer.saveData(dynamicObjects);
			// 更新统计
			writer.updateVersion();
		} catch (Exception e) {
			log.error("DimRelationWriterError", e);
			String message = e.getMessage();
			// A WriteError thrown by checkError carries no message because its marks are already
			// in the list, so only the "param error" kind adds a mark here. Any other exception
			// adds its own message as a row-0 mark.
			if (e instanceof WriteError) {
				// 错误信息
				if (StringUtils.isNotEmpty(message)) {
					writeResult.getErrorMarkList().add(new ErrorMark(0, message));
				}
			} else {
				writeResult.getErrorMarkList().add(new ErrorMark(0, message));
			}
		}
		// Also covers a failure after saveData has run, so a count set there is overwritten with
		// -1.
		if (!writeResult.getErrorMarkList().isEmpty()) {
			writeResult.setCount(-1);
		}
		log.info("RelationWrite-end");
		CommonServiceHelper.handleLogBySign(log, "RelationWriteResult", () -> SerializationUtils.toJsonString(writeResult), "DimRelationWriter", "logResult");
		return writeResult;
	}

	// 参数验证
	private void validParam() {
		// Rejects the whole request when the model id is empty, or when the relation, data rows,
		// head or property map is missing or empty. Later steps index these without further null
		// checks.
		boolean hasError = false;
		RelationWriteParam param = getWriteParam();
		if (param == null) {
			hasError = true;
		} else {
			hasError = IDUtils.isEmptyLong(param.getModelId())
					|| param.getDimRelation() == null
					|| CollectionUtils.isEmpty(param.getDataList())
					|| CollectionUtils.isEmpty(param.getHead())
					|| CollectionUtils.isEmpty(param.getPropertyMap());
		}
		if (hasError) {
			throw new WriteError("param error");
		}
	}

	// 数据校验
	private void validData(Map<Integer, String> headKey, Map<Long, DynamicObject> viewInfo) {
		// Checks each row in turn and records at most one mark per row, because every failed check
		// breaks out of that row's column loop; the method then throws through checkError if any
		// row failed. Row indexes in the marks are positions in dataList after validHead has
		// removed any header row.
		List<String[]> dataList = writeParam.getDataList();
		List<String> head = writeParam.getHead();
		DimRelation curRelation = writeParam.getDimRelation();

		Long modelId = getModelId();
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

		// 所有维度、属性集合
		Map<String, DimRelationEntry> relationDimMap = curRelation.getDimMap().values().stream()
				.collect(Collectors.toMap(DimRelationEntry::getDimNumber, v -> v, (o1, o2) -> o2));
		for (int j = 0; j < dataList.size(); j++) {
			Member startMember = null;
			Member endMember = null;
			String[] dataArr = dataList.get(j);
			// headKey maps a column position to its parsed key, so dataArr[entry.getKey()] is that
			// column's cell. View columns are read together with their dimension column.
			for (Map.Entry<Integer, String> entry : headKey.entrySet()) {
				String value = dataArr[entry.getKey()];
				String headField = StringUtils.trim(entry.getValue());
				// 是否为维度列数据
				if (null == head || "status".equals(headField) || "startperiod".equals(headField)
						|| "endperiod".equals(headField) || headField.contains("Range") || headField.contains("view")) {
					// 不是维度数据
				} else {// 维度、属性部分
					// 不允许为空
					if (StringUtils.isEmpty(value)) {
						addErrorMark(new ErrorMark(j, ResManager.loadResFormat("%1的成员不允许为空。", "DimensionRelationUploadPlugin_0", "epm-eb-formplugin", new Object[] {headField})));
						break;
					}
					DimRelationEntry relationEntry = relationDimMap.get(headField);
					if (relationEntry == null) {
						// %1不是有效维度成员。
						addErrorMark(new ErrorMark(j, ResManager.loadResFormat("%1不是有效维度成员。", "DimensionRelationUploadPlugin_24", "epm-eb-formplugin", new Object[] {headField})));
						break;
					}
					Long propertyId = relationEntry.getPropertyId();
					// A non-zero property id means the column holds property value numbers rather
					// than members. For example, a value "A01" passes only if some value of that
					// property on this dimension has the number "A01".
					if (propertyId != 0) {// 查询属性值
						CustomProperty customProperty = memberPropCache.getProperty(propertyId);
						// 获取维度对应的属性下所有属性值
						List<CustomPropertyValue> propertyValues = memberPropCache.getPropertyValuesByProp(relationEntry.getDimNumber(), propertyId);
						List<String> propertyValueNumbers = propertyValues.stream().map(CustomPropertyValue::getNumber).collect(Collectors.toList());
						if (!propertyValueNumbers.contains(value)) {
							// %1不是属性“%2”的成员。
							addErrorMark(new ErrorMark(j, ResManager.loadResFormat("%1不是属性“%2”的成员。", "DimensionRelationUploadPlugin_16", "epm-eb-formplugin", new Object[] {value, customProperty.getNumber()})));
							break;
						}
					} else {
						Long viewId = 0L;
						// Dimensions that use views carry the view number three columns to the
						// right of the member column. That view must exist for this dimension id
						// and must also be one of the relation entry's allowed views, or the row
						// fails.
						if (!View.NoViewDimNums.contains(headField)) {
							String viewNumber = dataArr[entry.getKey() + 3];
							if (!StringUtils.isNotEmpty(viewNumber)) {
								// 非维度“%2”的维度视图。
								addErrorMark(new ErrorMark(j, ResManager.loadResFormat("%1非维度“%2”的维度视图。", "DimensionRelationUploadPlugin_5", "epm-eb-formplugin", new Object[] {viewNumber, headField})));
								break;
							}
							Optional<DynamicObject> optional = viewInfo.values().stream()
									.filter(e -> e.getLong("dimension") == relationEntry.getDimensionId() && viewNumber.equals(e.getString("number")))
									.findFirst();
							DynamicObject dynamicObject = optional.orElse(null);
							if (dynamicObject == null || !relationEntry.getViewIds().contains(dynamicObject.getLong("id"))) {
								// 非维度“%2”的维度视图。
								addErrorMark(new ErrorMark(j, ResManager.loadResFormat("%1非维度“%2”的维度视图。", "DimensionRelationUploadPlugin_5", "epm-eb-formplugin", new Object[] {viewNumber, headField})));
								break;
							}
							viewId = dynamicObject.getLong("id");
						}
						// Dimensions without views look the member up with view id 0.
						Member member = modelCache.getMember(headField, viewId, value);
						if (member == null) {
							// %1非维度“%2”的成员。
							addErrorMark(new ErrorMark(j, ResManager.loadResFormat("%1非维度“%2”的成员。", "DimensionRelationUploadPlugin_1", "epm-eb-formplugin", new Object[] {value, headField})));
							break;
						}

						Dimension dimension = modelCache.getDimension(headField);
						String dimNumber = dimension.getNumber();
						// For preset dimensions other than entity, budget period, version and data
						// type, the root member cannot be used in a relation. This applies whether
						// the root is given by its own number or by the dimension number itself.
						if (!SysDimensionEnum.Entity.getNumber().equals(dimNumber)// 不是组织
								&& !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)// 不是期间
								&& !SysDimensionEnum.Version.getNumber().equals(dimNumber)// 不是版本
								&& !SysDimensionEnum.DataType.getNumber().equals(dimNumber)// 不是数据类型
								&& dimension.isPreset()) {// 是预设维
							Member rootMember = modelCache.getRootMember(headField, viewId);
							if (value.equals(rootMember.getNumber()) || value.equals(headField)) {
								//不允许为“%2”的根成员
								addErrorMark(new ErrorMark(j, ResManager.loadResFormat("%1不允许为“%2”的根成员。", "DimensionRelationUploadPlugin_23", "epm-eb-formplugin", new Object[] {value, headField})));
								break;
							}
						}
					}
				}

				// A range header may carry a prefix separated by spaces. Only the last word is
				// kept and "Range" is stripped from it, so "X EntityRange" is checked against the
				// entry for "Entity". Property-based entries and member-based entries accept
				// different range names.
				if (headField.contains("Range")) {
					// 查询@Range值的合法性
					headField = headField.trim();
					if (headField.contains(" ")) {
						headField = headField.substring(headField.lastIndexOf(" ") + 1);
					}
					String rangeDim = headField.replace("Range", "");
					DimRelationEntry relationEntry = relationDimMap.get(rangeDim);
					if (relationEntry == null) {
						// %1不是有效维度成员。
						addErrorMark(new ErrorMark(j, ResManager.loadResFormat("%1不是有效维度成员。", "DimensionRelationUploadPlugin_24", "epm-eb-formplugin", new Object[] {headField})));
						break;
					}
					Long propertyId = relationEntry.getPropertyId();
					boolean rangeIsValid;
					if (propertyId != 0) {
						PropRangeEnum propRange = PropRangeEnum.getRangeByName(value);
						rangeIsValid = DimensionRelationUtils.VALID_PROP_RANGE.contains(propRange);
					} else {
						RangeEnum range = RangeEnum.getRangeByName(value);
						rangeIsValid = DimensionRelationUtils.VALID_RANGE.contains(range);
					}
					if (!rangeIsValid) {
						// %1不是有效的成员范围
						addErrorMark(new ErrorMark(j, ResManager.loadResFormat("%1不是有效的成员范围", "DimensionRelationUploadPlugin_22", "epm-eb-formplugin", new Object[] {value})));
						break;
					}
				}
				// An empty period cell is allowed and skips the lookup; a non-empty one must be a
				// budget period member, looked up without a view.
				if ("startperiod".equals(headField) && !StringUtils.isEmpty(value)) {
					// 校验是否为期间
					startMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, value);
					if (startMember == null) {
						//%1不是期间的成员
						addErrorMark(new ErrorMark(j, ResManager.loadResFormat("%1不是期间的成员", "DimensionRelationUploadPlugin_18", "epm-eb-formplugin", new Object[] {value})));
						break;
					}
				}
				if ("endperiod".equals(headField) && !StringUtils.isEmpty(value)) {
					// 校验是否为期间
					endMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, value);
					if (endMember == null) {
						//%1不是期间的成员
						addErrorMark(new ErrorMark(j, ResManager.loadResFormat("%1不是期间的成员", "DimensionRelationUploadPlugin_18", "epm-eb-formplugin", new Object[] {value})));
						break;
					}
				}
				// startMember and endMember are reset for each row, so this order check fires at
				// whichever period column comes second. A start later than the end makes
				// comparePeriod positive and fails the row.
				if (startMember != null && endMember != null) {
					// 校验禁用期间应大于或等于启用期间
					if (BgPeriodHelper.comparePeriod(startMember.getNumber(), endMember.getNumber()) > 0) {
						addErrorMark(new ErrorMark(j, ResManager.loadResFormat("禁用期间应大于或等于启用期间。", "DimensionRelationListPlugin_41", "epm-eb-formplugin", new Object[] {})));
						break;
					}
				}
			}
		}
		checkError();
	}

	/**
	 * @return: java.util.Map<java.lang.Integer,java.lang.String>
	 * @Description: 获取并校验表头
	 */
	private Map<Integer, String> validHead() {
		// Builds the map from column position to key, where each key is the text inside the
		// header's parentheses. When a key repeats, only its first column is kept, so later
		// columns with the same key are skipped by both validation and conversion.
		Map<Integer, String> headKey = new HashMap<>(16);
		List<String[]> dataList = writeParam.getDataList();
		List<String> head = writeParam.getHead();
		// In this mode the first data row is a header and must match the expected head column by
		// column on the parsed key. The first mismatch or unparseable cell records one row-0 mark
		// and stops the run; otherwise the row is removed so that data rows start at index 0.
		if (writeParam.isCheckHeadOnDataList()) {
			String[] strings = dataList.get(0);
			for (int i = 0; i < strings.length; i++) {
				String headStr = StringUtils.trim(strings[i]);
				Boolean hasErr = Boolean.FALSE;
				String numberKey = parserHeadKey(headStr);
				if (numberKey != null) {
					String headNumberKey = parserHeadKey(head.get(i));
					if (numberKey.equals(headNumberKey)) {
						if (!headKey.containsValue(headNumberKey)) {
							headKey.put(i, headNumberKey);
						}
					} else {
						hasErr = Boolean.TRUE;
					}
				} else {
					hasErr = Boolean.TRUE;
				}
				if (hasErr) {
					// 已有模版表头导入错误
					addErrorMark(new ErrorMark(0, ResManager.loadKDString("维度头导入错误。", "DimensionRelationUploadPlugin_15", "epm-eb-formplugin", new Object[] {})));
					// 第一行数据也是一条错误
					dataList.set(0, strings);
					break;
				}
			}
			// 去掉第一行数据
			checkError();
			dataList.remove(0);
		} else {
			// Without a header row, the expected head alone gives the column keys, in order of
			// position.
			int index = 0;
			for (String headKeyStr : head) {
				String key = parserHeadKey(headKeyStr);
				if (!headKey.containsValue(key)) {
					headKey.put(index, key);
				}
				index++;
			}
		}
		return headKey;
	}

	/**
	 * Returns the trimmed text between the first "(" and the following ")", or null when there is
	 * no "(". For example, "Department (Dept)" gives "Dept", and "a(b)(c)" gives "b", because only
	 * the second split part is used.
	 */
	private String parserHeadKey(String keyStr) {
		String key = null;
		if (!StringUtils.isEmpty(keyStr)
				&& keyStr.contains("(")) {
			key = keyStr.split("\\(")[1];
			if (key != null && key.endsWith(")")) {
				key = key.substring(0, key.length() - 1);
			}
			if (key != null) {
				key = StringUtils.trim(key);
			}
		}
		return key;
	}


	/**
	 * @return: void
	 * @Description: 有错误时中断处理
	 */
	private void checkError() {
		// Throws a message-less WriteError once any mark exists, so execute adds nothing further
		// for it.
		if (!getWriteResult().getErrorMarkList().isEmpty()) {
			throw new WriteError();
		}
	}

	/**
	 * @param errorMark
	 * @return: void
	 * @Description: 添加错误标记
	 */
	private void addErrorMark(ErrorMark errorMark) {
		getWriteResult().getErrorMarkList().add(errorMark);
	}

	/**
	 * @return: void
	 * @Description: 数据保存
	 */
	private void saveData(List<DynamicObject> mapObjList) {
		// An empty conversion result saves nothing and leaves the count untouched.
		if (mapObjList == null || mapObjList.size() == 0) {
			return;
		}
		int count = 0;
		// Must run after switch2Obj, because both the query fields and the key depend on
		// selDimKeys.
		Map<String, DynamicObject> existsDyMap = getExitsMemRelationDyMap();
		// 最大序号
		Long relationId = IDUtils.toLong(getSchemeId());
		// New rows get dseq values that continue from the scheme's current maximum; for example, a
		// maximum of 7 numbers three new rows 8, 9 and 10.
		int maxSeq = DimensionRelationUtils.getMaxSeq(relationId);
		String[] dims = getSelDimKeys().split(",");

		// Builds the range field name for each used slot, such as "dimension1range"; these fields
		// are copied onto matched stored rows.
		List<String> dimRangeFields = Arrays.stream(dims)
				.map(dim -> dim + "range")
				.collect(Collectors.toList());
		List<DynamicObject> saveExistsDys = new ArrayList<>(16);
		List<DynamicObject> saveNewDys = new ArrayList<>(16);
		Long userId = UserUtils.getUserId();
		Date time = TimeServiceHelper.now();
		// 去重字段
		Set<String> repeat = new HashSet<>(10);
		for (DynamicObject relationObj : mapObjList) {
			String curKey = getMemRelationDyKey(relationObj);
			// Rows whose keys repeat within the upload are kept once, with the first occurrence
			// winning; later duplicates are neither saved nor counted.
			if (repeat.add(curKey)) {
				// A stored row with the same members, ranges and periods is updated in place,
				// keeping its id, creator and dseq. Only status, modifier, modify time, periods
				// and ranges are overwritten.
				if (existsDyMap.containsKey(curKey)) {//更新数据
					DynamicObject existsDy = existsDyMap.get(curKey);
					existsDy.set("status", relationObj.get("status"));
					existsDy.set("modifier", userId);
					existsDy.set("modifytime", time);
					// 设置启用期间禁用期间
					existsDy.set("startperiod", relationObj.get("startperiod"));
					existsDy.set("endperiod", relationObj.get("endperiod"));
					// 更新范围字段
					dimRangeFields.forEach(field -> existsDy.set(field, relationObj.get(field)));
					saveExistsDys.add(existsDy);
				} else {
					relationObj.set("model", getModelId());
					relationObj.set("creator", userId);
					relationObj.set("createtime", time);

					relationObj.set("dseq", ++maxSeq);
					relationObj.set("modifier", userId);
					relationObj.set("modifytime", time);
					saveNewDys.add(relationObj);
				}
			}
		}
		// Runs the updates and inserts together inside one executeWithTX call.
		PlatUtil.executeWithTX(tx -> {
			if (saveExistsDys.size() > 0) {
				SaveServiceHelper.update(saveExistsDys.toArray(new DynamicObject[0]));
			}
			if (saveNewDys.size() > 0) {
				SaveServiceHelper.save(saveNewDys.toArray(new DynamicObject[0]));
			}
		});
		// The count is the number of distinct keys written, with updates and inserts added
		// together.
		getWriteResult().setCount(saveExistsDys.size() + saveNewDys.size());
	}

	public RelationWriteResult getWriteResult() {
		return writeResult;
	}

	/**
	 * @return: java.util.List<kd.bos.dataentity.entity.DynamicObject>
	 * @Description: 数据转换部分
	 */
	private List<DynamicObject> switch2Obj(Map<Integer, String> headKey, Map<Long, DynamicObject> viewInfo) {
		// Converts each row into a new epm_dimmemberrelation object. Dimension columns fill
		// numbered slots dimension1, dimension2 and so on, and a slot number advances only after
		// that dimension's Range column, so each dimension's member, view and range land in the
		// same slot. The method relies on validData having already rejected bad rows.
		List<String[]> dataList = writeParam.getDataList();
		DimRelation curRelation = writeParam.getDimRelation();
		List<DynamicObject> objList = new ArrayList<>(dataList.size());
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
		Map<String, String> propertyMap = getWriteParam().getPropertyMap();
		Map<String, DimRelationEntry> relationDimMap = curRelation.getDimMap();
		StringBuilder select = new StringBuilder();
		for (String[] row : dataList) {
			DynamicObject dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("epm_dimmemberrelation"));
			dynamicObject.set("relationid", getSchemeId());
			long startPeriod = 0L;
			long endPeriod = 0L;
			String status;
			// Period and status cells are taken from the end of the row, not through headKey. With
			// both period columns, the last three cells are status, start and end; otherwise
			// status is the last cell. Unresolved or empty periods are stored as 0.
			if (headKey.containsValue("startperiod") && headKey.containsValue("endperiod")) {
				Member startMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, row[row.length - 2]);
				if (startMember != null) {
					startPeriod = startMember.getId();
				}
				Member endMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, row[row.length - 1]);
				if (endMember != null) {
					endPeriod = endMember.getId();
				}
				status = row[row.length - 3];
			} else {
				status = row[row.length - 1];
			}
			dynamicObject.set("startperiod", startPeriod);
			dynamicObject.set("endperiod", endPeriod);
			// Status is stored false only when the cell equals the localized text for disabled;
			// any other text, including an empty cell, is stored as true.
			dynamicObject.set("status", ResManager.loadKDString("禁用", "OffsetRuleListPlugin_8",
					"epm-eb-formplugin", new Object[] {}).equals(status) ? false : true);
			int index = 1;
			for (int i = 0; i < row.length; i++) {
				String head = headKey.get(i);
				if (null == head || "status".equals(head) || "startperiod".equals(head) || "endperiod".equals(head)
						|| head.contains("Range") || head.contains("view")) {
					// 不是维度数据
				} else {// 维度、属性部分
					String property = propertyMap.get(head);
					// A property id other than "0" stores the id of the property value with this
					// number instead of a member id.
					if (!StringUtils.isEmpty(property) && !"0".equals(property)) {
						dynamicObject.set("dimension" + index, getProperty(property, row[i]).get("id"));
					} else {
						// 存的还是成员Id
						Dimension dimension = modelCache.getDimension(head);
						if (dimension == null) {
							continue;
						}
						Long viewId = 0L;
						if (!View.NoViewDimNums.contains(dimension.getNumber())) {
							// The view number sits three columns after the member column, as in
							// validData. An unmatched view stores 0, and the member is then looked
							// up in view 0.
							String viewNumber = row[i + 3];
							DimRelationEntry relationEntry = relationDimMap.get("dimension" + index);
							Optional<DynamicObject> optional = viewInfo.values().stream()
									.filter(e -> e.getLong("dimension") == relationEntry.getDimensionId() && viewNumber.equals(e.getString("number")))
									.findFirst();
							DynamicObject viewObj = optional.orElse(null);
							viewId = viewObj == null ? 0L : viewObj.getLong("id");
							dynamicObject.set("dimension" + index + "view", viewId);
						}
						Member member = dimension.getMember(viewId, row[i]);
						// A dimension or member that cannot be resolved leaves the slot unset and
						// is also left out of select.
						if (member == null) {
							continue;
						}
						dynamicObject.set("dimension" + index, member.getId());
					}
					// select is never cleared, so it keeps growing across rows; only its content
					// after the first row is kept in selDimKeys.
					select.append("dimension").append(index).append(",");
				}

				if (null == head) {
					continue;
				}
				// An unknown range name falls back to PROP_DETAIL for property entries or ONLY
				// otherwise, because validData has already checked the names.
				if (head.contains("Range")) {
					DimRelationEntry relationEntry = relationDimMap.get("dimension" + index);
					int rangeIndex;
					if (relationEntry.getPropertyId() != 0) {
						PropRangeEnum propRange = PropRangeEnum.getRangeByName(row[i]);
						if (propRange != null) {
							rangeIndex = propRange.getIndex();
						} else {
							rangeIndex = PropRangeEnum.PROP_DETAIL.getIndex();
						}
					} else {
						RangeEnum range = RangeEnum.getRangeByName(row[i]);
						if (range != null) {
							rangeIndex = range.getIndex();
						} else {
							rangeIndex = RangeEnum.ONLY.getIndex();
						}
					}
					dynamicObject.set("dimension" + index + "range", rangeIndex);

					index++;
				}
			}
			objList.add(dynamicObject);
			//获取selDimKeys
			if (selDimKeys == null) {
				selDimKeys = select.toString();
			}
		}
		return objList;
	}

	/**
	 * @return: void
	 * @Description: 更新统计
	 */
	private void updateVersion() {
		// 更新统计
		DimRelDao.getInstance().updateVersion(getModelId(), IDUtils.toLong(getSchemeId()));
	}

	public RelationWriteParam getWriteParam() {
		return writeParam;
	}

	private Long getModelId() {
		return writeParam.getModelId();
	}

	/**
	 * Returns the relation id as a string, or an empty string when there is no relation.
	 * validParam has already rejected a missing relation before this value is parsed as a long.
	 */
	private String getSchemeId() {
		DimRelation dimRelation = writeParam.getDimRelation();
		return dimRelation == null ? "" : IDUtils.toString(dimRelation.getRelationId());
	}

	/**
	 * @return: java.util.Map<java.lang.String, kd.bos.dataentity.entity.DynamicObject> 关系键,DynamicObject
	 * @Description: 获取己存在的维度成员关系
	 */
	private Map<String, DynamicObject> getExitsMemRelationDyMap() {
		// Loads every stored row of this model and scheme with its slot, range, status, sequence,
		// modifier and period fields, keyed like the uploaded rows. The trailing comma in
		// selDimKeys joins it to the range field list, and id is loaded so the rows can be
		// updated. If two stored rows share a key, the one loaded later replaces the earlier.
		Map<String, DynamicObject> result = new HashMap<>(16);
		QFilter qFilter = new QFilter("model", "=", getModelId());
		qFilter.and(new QFilter("relationid", "=", Long.parseLong(getSchemeId())));
		// id 专用于更新
		String fields = "id," + getSelDimKeys() + "dimension1range,dimension2range,dimension3range,dimension4range,dimension5range,dimension6range,status,dseq,modifier,modifytime,startperiod,endperiod";
		DynamicObject[] dys = BusinessDataServiceHelper.load("epm_dimmemberrelation", fields, new QFilter[] {qFilter});
		for (DynamicObject dy : dys) {
			String key = getMemRelationDyKey(dy);
			result.put(key, dy);
		}
		return result;
	}

	// 由维度成员、范围及启用/禁用期间拼接去重键
	private String getMemRelationDyKey(DynamicObject dy) {
		// For each used slot, joins the slot's value and its range, then appends the start and end
		// period ids, all separated by "$_$". For example, slots holding members 101 and 202 with
		// ranges r1 and r2 and no periods give "101$_$r1$_$202$_$r2$_$0$_$0".
		StringBuilder key = new StringBuilder();
		String select = getSelDimKeys();
		for (String dim : select.split(",")) {
			String rangeKey = dim + "range";
			key.append(dy.getString(dim)).append(SPILTSTR).append(dy.getString(rangeKey)).append(SPILTSTR);
		}
		Long startPeriod;
		// Rows built by switch2Obj hold the period as a Long id, while loaded rows do not, so for
		// loaded rows the id is read from startperiod_id instead; this keeps keys from both kinds
		// of row comparable.
		if (dy.get("startperiod") instanceof Long) {
			startPeriod = (Long) dy.get("startperiod");
		} else {
			startPeriod = dy.getLong("startperiod_id");
		}
		Long endPeriod;
		if (dy.get("endperiod") instanceof Long) {
			endPeriod = (Long) dy.get("endperiod");
		} else {
			endPeriod = dy.getLong("endperiod_id");
		}
		key.append(startPeriod).append(SPILTSTR).append(endPeriod);
		return key.toString();
	}

	/**
	 * Returns only the id column of the property value with this number under this property.
	 * validData has already checked that the number belongs to the property, and switch2Obj relies
	 * on that when it reads the id.
	 */
	private DynamicObject getProperty(String property, String number) {
		QFilter qFilter = new QFilter("property", "=", Long.parseLong(property));
		QFilter qFilter1 = new QFilter("number", "=", number);
		return QueryServiceHelper.queryOne("eb_custompropertyvalue", "id", new QFilter[]{qFilter, qFilter1});
	}

	/**
	 * Returns an empty string until switch2Obj has run.
	 */
	public String getSelDimKeys() {
		if (selDimKeys == null) {
			return "";
		}
		return selDimKeys;
	}

	/**
	 * @Title: WriteError
	 * @Description: 写入异常
	 */
	private static final class WriteError extends KDBizException {

		/**
		 * Carries a message that execute turns into a row-0 error mark, as with "param error".
		 */
		public WriteError(String message) {
			super(message);
		}

		/**
		 * Message-less form, used by checkError when the marks are already recorded.
		 */
		public WriteError() {
			super(null);
		}
	}
}
