/*
 * Builds a MemberF7Parameter for a dimension-member picker and opens it on a form view. The
 * RangeF7Param entry point chooses one of three open paths by pattern. Each path then has
 * openF8Range copy the caller's options, filters, dataset ids and earlier selections into the
 * parameter. The deprecated positional overloads pass calls down the chain 226→233→261→253→274,
 * and the fifteen-argument method does a smaller version of the same setup. Earlier selections
 * come from MemberCondition lists (loadSelectedData), from a Base64 RowColDimMember, or from a
 * JSON list in the page cache (loadCacheSelectedData). Each source ends as a linked map from
 * member id to range index passed to setSelectIds.
 */
package kd.epm.eb.business.utils;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.F7PatternEnum;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.RowColDimMember;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class CustomF7utils {

	/**
	 * Used only by loadCacheSelectedData, to record a page-cache value that failed to parse as
	 * JSON.
	 */
	private static final Log log = LogFactory.getLog(CustomF7utils.class);

	/**
	 *
	 * @param modelId
	 * @param dimNumber
	 * @param viewId
	 * @param formView
	 * @param f7Param
	 */
	public static void openCustomF7Range(Long modelId, String dimNumber, Long viewId, IFormView formView,
			RangeF7Param f7Param) {

		// The dimension row is looked up once and handed to whichever parameter builder the
		// pattern selects.
		DynamicObject dimension = NewF7Utils.getDimension(modelId, dimNumber);
		// NORANGE uses multipleF7 with RowColDimMember results. FLOAT uses multipleF8 with
		// RowColDimMember results. Any other pattern, including null, uses multipleF8 with
		// DynamicObject results and return-all-data on.
		if (f7Param.getPattern() == F7PatternEnum.NORANGE) {// 无范围
			// 查询范围
			MemberF7Parameter f8Param = NewF7Utils.multipleF7(modelId, dimension,
					RowColDimMember.class.getName());

			// 设置参数
			openF8Range(formView, modelId, dimNumber, viewId, f7Param, f8Param);
			// 是否可以选择父节点
			if ("epm_userdefinedmembertree".equals(f8Param.baseEntityNumber())) {
				// 自定义成员树不可选择根节点
				f8Param.setCanSelectRoot(false);
			}
			// These root rules run after openF8Range, which has already called
			// NewF7Utils.setCanSelectRoot. The custom member tree first turns root selection off,
			// then an explicit TRUE from the caller turns it back on. A null or false value keeps
			// the earlier setting.
			if (Boolean.TRUE.equals(f7Param.getCanSelectRootBoolean())){
				f8Param.setCanSelectRoot(true);
			}

			//打开F7
			NewF7Utils.openF7(formView, f8Param, f7Param.getCloseCallBack());
		} else if (f7Param.getPattern() == F7PatternEnum.FLOAT) {// 普通浮动

			// 查询范围
			MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId, dimension,
					RowColDimMember.class.getName());

			// 设置参数
			openF8Range(formView, modelId, dimNumber, viewId, f7Param, f8Param);

			// Pattern and custom-property display are set after the shared setup in openF8Range,
			// so these are the values the float picker opens with.
			f8Param.setPattern(f7Param.getPattern());
			f8Param.setShowCustomProperty(f7Param.isOpenProperty());

			//打开F8
			NewF7Utils.openF8Float(formView, f8Param, f7Param.getCloseCallBack());
		} else {
			// This path returns DynamicObject rows with all data, and openF8 opens it rather than
			// openF8Float.
			MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId, dimension, DynamicObject.class.getName());
			f8Param.setReturnAllData(true);

			// 设置参数
			openF8Range(formView, modelId, dimNumber, viewId, f7Param, f8Param);

			//打开F8
			NewF7Utils.openF8(formView, f8Param, f7Param.getCloseCallBack());
		}
	}


	/**
	 * 打开控件参数设置
	 * @param view
	 * @param modelId
	 * @param dimNumber
	 * @param viewId
	 * @param f7Param
	 * @param newF8Param
	 */
	private static void openF8Range(@NotNull IFormView view, @NotNull Long modelId, @NotNull String dimNumber,
									Long viewId, @NotNull RangeF7Param f7Param, @NotNull MemberF7Parameter newF8Param) {
		// Business model, dataset and view ids are copied only when IDUtils reports them as set,
		// so unset values leave the parameter's own defaults.
		if (IDUtils.isNotNull(f7Param.getBizModelId())) {
			newF8Param.setBusModelId(f7Param.getBizModelId());
		}

		if (IDUtils.isNotNull(f7Param.getDatasetId())) {
			newF8Param.setDatasetId(f7Param.getDatasetId());
		}

		if (IDUtils.isNotNull(viewId)) {
			newF8Param.setViewId(viewId);
		}

		newF8Param.setEnableView(f7Param.isEnableView());
		newF8Param.setVerifyPermission(f7Param.isNeedPermCheck());
		if (f7Param.getPermType() != null){
			newF8Param.setPermType(f7Param.getPermType());
		}
		NewF7Utils.setShowCusProperty(newF8Param,f7Param);
		NewF7Utils.setCanSelectRoot(newF8Param);

		newF8Param.setCanSelectBudgetPeriodRoot(f7Param.isCanSelectBudgetPeriodRoot());

		// Variables are shown only when the text is exactly "isNeedVar"; null or any other text
		// hides them.
		newF8Param.setShowVariable(StringUtils.equals("isNeedVar", f7Param.getIsNeedVar()));
		newF8Param.setShowSysVar(f7Param.isNeedSysVar());

		// The caller's flags are inverted here and for multi-select below: querying decomposition
		// means not hiding it, and single select means multiSelect is false.
		newF8Param.setHideDecompose(!f7Param.isQueryDecompose());
		// This range type is replaced with CUSTOMIZE further down whenever the caller supplies a
		// non-empty user range.
		newF8Param.setRangeType(f7Param.getRangeType());//返回范围
		newF8Param.setLockRangeSelect(f7Param.isLockRangeSelect());//锁定返回范围

		newF8Param.setVariableType(f7Param.getVariableType());//自定义变量类型

		newF8Param.setMustSelected(f7Param.isMustSelected());//必须要有选中项

		newF8Param.setMultiSelect(!f7Param.isSingleSelect());
		newF8Param.setShowDisableVisible(f7Param.isShowDisableVisible());
		newF8Param.setShowDisable(f7Param.isShowDisable());
		newF8Param.setShowLevel(f7Param.isShowLevel());
		newF8Param.setSwitchViewBySelMem(f7Param.isSwitchViewBySelMem());

		// Extra properties are appended to the list the parameter already holds rather than
		// replacing it.
		if (CollectionUtils.isNotEmpty(f7Param.getShowCustomProperties())) {
			newF8Param.getShowPropertyByModel().addAll(f7Param.getShowCustomProperties());
		}

		// A non-empty user range always wins over the range type set above and becomes the custom
		// range.
		if (CollectionUtils.isNotEmpty(f7Param.getUserRange())) {
			newF8Param.setRangeType(F7RangeTypeEnum.CUSTOMIZE);
			newF8Param.setCusRange(f7Param.getUserRange());
		}
		if (f7Param.getDefaultRange() != null) {
			newF8Param.setDefRangeValue(f7Param.getDefaultRange());
		}
		newF8Param.setShowExclude(f7Param.isShowExclude());
		// Exclusion ids are copied only when exclusion is shown; the flag is read back from the
		// parameter just set.
		if (newF8Param.isShowExclude()) {
			newF8Param.setExcludeMemberIds(f7Param.getExcludeMemberIds());
		}

		if (f7Param.getInContainerF7Param() != null) {
			newF8Param.setInContainerF7Param(f7Param.getInContainerF7Param());
		}
		newF8Param.setShowNotEnable(f7Param.isShowNotEnable());
		newF8Param.setHideBudgetOccupation(f7Param.isHideBudgetOccupation());

		// The caller's filters go through NewF7Utils.filterF7Param, and only a non-empty result is
		// added as a common filter.
		if (CollectionUtils.isNotEmpty(f7Param.getqFilters())) {
			List<QFilter> after = NewF7Utils.filterF7Param(f7Param.getqFilters());
			if (!after.isEmpty()) {
				newF8Param.addCustomCommFilter(after);
			}
			// 数据集维度取数
			if (IDUtils.isNull(f7Param.getDatasetId())) {
				// With no explicit dataset id, the first filter on property "dataset"
				// (case-insensitive) supplies it. A Long sets one id, and a Collection sets a
				// list, for example [1, 2] becomes dataset ids 1 and 2. The loop stops at that
				// first match even when its value is neither type.
				for (QFilter filter : f7Param.getqFilters()) {
					if (filter.getProperty().equalsIgnoreCase("dataset")) {
						if (filter.getValue() instanceof Long){
							newF8Param.setDatasetId((Long) filter.getValue());
						} else if (filter.getValue() instanceof Collection) {
							newF8Param.setDatasetIds(IDUtils.toLongs((Collection<Object>)filter.getValue()));
						}
						break;
					}
				}
			}
		}

		// 之前选中的成员
		if( CollectionUtils.isNotEmpty(f7Param.getCon_list())) {
			// The model cache is created only when there are earlier conditions, and names are
			// resolved against this dimension.
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			loadSelectedData(f7Param.getCon_list(),newF8Param,modelCacheHelper.getDimension(dimNumber));
		} else if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(f7Param.getMemberInfo())) {
			// Member info is consulted only when there are no conditions. It holds a
			// Base64-serialized RowColDimMember whose float flags, default parent and member
			// scopes become the selection.
			RowColDimMember floatMember = (RowColDimMember) SerializationUtils.deSerializeFromBase64(f7Param.getMemberInfo());
			if (floatMember != null) {
				newF8Param.setFloat(floatMember.isFloat());
				newF8Param.setFloatAddNew(floatMember.isQuickAddNew());
				if (floatMember.getDefaultParent() != null) {
					newF8Param.setFloatParentId(floatMember.getDefaultParent().getId());
				}
				if (floatMember.getMembers() != null) {
					// A linked map keeps the members' order; a repeated id keeps its last scope.
					Map<Long, Integer> selected = Maps.newLinkedHashMapWithExpectedSize(floatMember.getMembers().size());
					for (IDimensionMember _member : floatMember.getMembers()) {
						selected.put(_member.getId(), _member.getScope());
					}
					newF8Param.setSelectIds(selected);
				}
			}
		}

		//加载前端已选择的成员
		if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(f7Param.getSign())) {
			// Page-cache loading runs after the selection sources above, so its setSelectIds call
			// comes last.
			newF8Param.setViewSign(f7Param.getSign());
			// 加载界面缓存
			loadCacheSelectedData(view, newF8Param);
		}
	}

	/**
	 * Oldest overload: it fills in the DEFAULT range type number and no show parameter.
	 */
	@Deprecated
	public static void openCustomF7Range(Long modelId, String dimNumber, Long viewId,boolean isSingleSelect, List<QFilter> qFilters,
			CloseCallBack closeCallBack, IFormView formView,
			List<MemberCondition> con_list,String sign) {
		openCustomF7Range(modelId,dimNumber,viewId,isSingleSelect,qFilters,closeCallBack,formView,con_list,sign, F7RangeTypeEnum.DEFAULT.getNumber(),null);
	}

	@Deprecated
	public static void openCustomF7Range(Long modelId, String dimNumber, Long viewId, final boolean isSingleSelect, List<QFilter> qFilters, CloseCallBack closeCallBack, IFormView formView, List<MemberCondition> con_list, String sign, String rangeType, FormShowParameter showParameter) {
		// Adds enableView as false and passes on to the overload that handles a null viewId.
		openCustomF7Range(modelId,dimNumber,viewId,isSingleSelect,qFilters,closeCallBack,formView,con_list,sign,rangeType,showParameter,false);
	}

	/**
	 * @param modelId
	 * @param dimNumber
	 * @param viewId
	 * @param isSingleSelect
	 * @param qFilters
	 * @param closeCallBack
	 * @param formView
	 * @param con_list
	 * @param sign
	 * @param rangeType  F7RangeTypeEnum 的number
	 * @param showParameter
	 */
	@Deprecated
	public static void openCustomF7Range(Long modelId, String dimNumber, long viewId,final boolean isSingleSelect, List<QFilter> qFilters,
			CloseCallBack closeCallBack, IFormView formView,
			List<MemberCondition> con_list,String sign,String rangeType
			,FormShowParameter showParameter, boolean enableView,boolean isNeedPermCheck, Long bizModelId) {

		// Passes a null cache helper, so the final method creates one only if conditions need it.
		openCustomF7Range(modelId, dimNumber, viewId, isSingleSelect, qFilters, closeCallBack, formView, con_list, sign,
				rangeType, showParameter, enableView, isNeedPermCheck, bizModelId, null);
	}

	@Deprecated
	public static void openCustomF7Range(Long modelId, String dimNumber, Long viewId,final boolean isSingleSelect, List<QFilter> qFilters,
			CloseCallBack closeCallBack, IFormView formView,
			List<MemberCondition> con_list,String sign,String rangeType
			,FormShowParameter showParameter, boolean enableView) {
		// A null viewId is passed as 0, meaning no view; the permission check is off and the
		// business model id is 0.
		openCustomF7Range(modelId,dimNumber,viewId == null ? 0L : viewId.longValue(),isSingleSelect,qFilters,closeCallBack,formView,con_list,sign, rangeType,
				showParameter,enableView, false, Long.valueOf(0));
	}



	/**
	 * Core of the positional overloads. It builds a multipleF8 parameter returning DynamicObject
	 * rows and sets only selection mode, ids, view, range type, permission, filters, earlier
	 * selections, show-not-enable and dataset before opening.
	 */
	public static void openCustomF7Range(Long modelId, String dimNumber, long viewId, final boolean isSingleSelect, List<QFilter> qFilters, CloseCallBack closeCallBack, IFormView formView, List<MemberCondition> con_list, String sign, String rangeType, FormShowParameter showParameter, boolean enableView, boolean isNeedPermCheck, Long bizModelId, IModelCacheHelper modelCacheHelper){
		DynamicObject dimension = NewF7Utils.getDimension(modelId, dimNumber);
		// 查询范围
		MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId, dimension,
				DynamicObject.class.getName());

		f8Param.setMultiSelect(!isSingleSelect);

		if (IDUtils.isNotNull(bizModelId)) {
			f8Param.setBusModelId(bizModelId);
		}

		if (IDUtils.isNotNull(viewId)) {
			f8Param.setViewId(viewId);
		}

		//设置预算视图
		f8Param.setEnableView(enableView);

		// rangeType is an F7RangeTypeEnum number string; null or empty falls back to DEFAULT.
		if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(rangeType)) {
			f8Param.setRangeType(F7RangeTypeEnum.numberOf(rangeType));
		}else {
			f8Param.setRangeType(F7RangeTypeEnum.DEFAULT);
		}

		f8Param.setVerifyPermission(isNeedPermCheck);

		if (CollectionUtils.isNotEmpty(qFilters)) {
			List<QFilter> after = NewF7Utils.filterF7Param(qFilters);
			if (!after.isEmpty()) {
				f8Param.addCustomCommFilter(after);
			}
		}

		// 之前选中的成员
		if (CollectionUtils.isNotEmpty(con_list)) {
			if (modelCacheHelper == null){//外部有可能传递，避免重复生成
				modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			}
			loadSelectedData(con_list, f8Param, modelCacheHelper.getDimension(dimNumber));
		}

		//加载前端已选择的成员
		if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(sign)) {
			f8Param.setViewSign(sign);
			// 加载界面缓存
			loadCacheSelectedData(formView, f8Param);
		}
		// Disabled members are shown only when the form's custom param "showNotEnable" equals
		// "true" ignoring case; absent or other values keep the default.
		if (showParameter != null && "true".equalsIgnoreCase((String) showParameter.getCustomParam("showNotEnable"))) {
			f8Param.setShowNotEnable(true);
		}

		// Dataset scanning runs only when no dataset id list has been set yet. It takes the first
		// "dataset" filter exactly as openF8Range does.
		if (qFilters != null && (f8Param.getDatasetIds() == null || f8Param.getDatasetIds().isEmpty())) {
			// 数据集维度取数
			for (QFilter filter : qFilters) {
				if (filter.getProperty().equalsIgnoreCase("dataset")) {
					if (filter.getValue() instanceof Long){
						f8Param.setDatasetId((Long) filter.getValue());
					} else if (filter.getValue() instanceof Collection) {
						f8Param.setDatasetIds(IDUtils.toLongs((Collection<Object>)filter.getValue()));
					}
					break;
				}
			}
		}
		//打开F8
		NewF7Utils.openF8(formView, f8Param, closeCallBack);
	}

	/**
	 * 从界面缓存中加载已选择数据
	 * @param formView
	 * @param newF8Param
	 */
	public static void loadCacheSelectedData(@NotNull IFormView formView, @NotNull MemberF7Parameter newF8Param) {
		// Null arguments make this a no-op, and so does an empty cache entry under the view sign.
		if (formView != null && newF8Param != null) {
			// 加载界面缓存
			String selectedData = formView.getPageCache().get(newF8Param.getViewSign());
			if (StringUtils.isNotEmpty(selectedData)) {
				// Each cached entry is a map with "id", "number" and "scope" or "range"; the
				// property cache maps property ids to value ids.
				MemberPropCache propCache = MemberPropCacheService.getOrCreate(newF8Param.getModelId());
				List<Map<String, Object>> members = null;
				// A parse failure is logged and swallowed, leaving members null, so nothing is
				// selected and no exception reaches the caller.
				try {
					members = SerializationUtils.fromJsonString(selectedData, List.class);
				}catch (Exception ex){
					log.error("f8-loadCacheSelectedData-error:",ex);
					log.error("f8-loadCacheSelectedData-error:",selectedData);
				}
				if (members != null) {
					Map<Long, Integer> selected = Maps.newLinkedHashMapWithExpectedSize(members.size());
					Object _scope;
					CustomPropertyValue propertyValue;
					CustomProperty property;
					for (Map<String, Object> member : members) {
						_scope = member.get("scope");
						// An empty or missing scope falls back to the entry's "range" value.
						if (_scope == null || "".equals(_scope)) {
							_scope = member.get("range");
						}
						Long memberId = IDUtils.toLong(member.get("id"));
						// When the id belongs to a custom property, it is swapped for the property
						// value id found by dimension number, property number and the entry's
						// "number". If no value is found, the original id stays.
						property = propCache.getProperty(memberId);
						if (property != null){
							propertyValue = propCache.getPropertyValue(newF8Param.getDimensionNumber(), property.getNumber(),
									(String) member.get("number"));
							if (propertyValue != null){
								memberId = propertyValue.getId();
							}
						}
						// Only a String scope is parsed; it goes through RangeEnum.getRangeByVal
						// to an index. Any other type, including numbers or null, selects ONLY.
						// Non-numeric text makes Integer.parseInt throw.
						if (_scope instanceof String) {

							selected.put(memberId, RangeEnum.getRangeByVal(Integer.parseInt((String) _scope)).getIndex());
						} else {
							selected.put(memberId, RangeEnum.ONLY.getIndex());
						}
					}
					newF8Param.setSelectIds(selected);
				}
			}
		}
	}


	/**
	 * 获取模型已选择成员列表
	 *
	 * @param members
	 * @param f8Param
	 * @param dimension
	 */
	public static void loadSelectedData(List<MemberCondition> members, @NotNull MemberF7Parameter f8Param ,@NotNull Dimension dimension) {
		// An empty or null list, parameter or dimension leaves the parameter untouched, so no
		// selection is set.
		if (members != null && !members.isEmpty()) {
			if (f8Param != null && dimension != null) {
				Map<Long, Integer> selected = Maps.newLinkedHashMapWithExpectedSize(members.size());
				//自定义浮动控件的层级参数
				Map<Long, Integer> rangeLevels = Maps.newLinkedHashMapWithExpectedSize(members.size());

				MemberPropCache propCache = null;
				Map<String, Integer> varNumbers = Maps.newHashMapWithExpectedSize(members.size());
				RangeEnum _range;
				for (MemberCondition member : members) {
					// Each condition starts at ONLY and takes its parsed range when one is given.
					_range = RangeEnum.ONLY;
					if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(member.getRange())) {
						_range = RangeEnum.getRangeByVal(Integer.parseInt(member.getRange()));
					}
					// An explicit id wins. Otherwise the number is resolved as a property value, a
					// variable, or an ordinary member. Conditions with neither id nor number are
					// skipped.
					if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(member.getId())) {
						Long memberId = IDUtils.toLong(member.getId());
						selected.put(memberId, _range.getIndex());
						// Range levels are kept only when positive, and only for id or
						// ordinary-member conditions.
						if (member.getRangeLevel() > 0){
							rangeLevels.put(memberId, member.getRangeLevel());
						}
					} else if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(member.getNumber())) {
						if (member.isProp()) {
							if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(member.getLongnumber())) {
								// The long number must split on "!" into exactly two parts.
								// "P1!V1" looks up value V1 of property P1, while "P1" or "a!b!c"
								// is ignored. The property cache is created on first use.
								String[] propNumbers = member.getLongnumber().split("!");
								if (propNumbers.length == 2) {
									if (propCache == null){
										propCache = MemberPropCacheService.getOrCreate(f8Param.getModelId());
									}
									CustomPropertyValue propertyValue = propCache.getPropertyValue(f8Param.getDimensionNumber(), propNumbers[0],
											propNumbers[1]);
									if (propertyValue != null){
										selected.put(propertyValue.getId(), _range.getIndex());
									}
								}
							}
						} else if (member.isVariable()){
							// Variables are collected by number and resolved together after the
							// loop.
							varNumbers.put(member.getNumber(), _range.getIndex());
						} else {
							// Ordinary members are looked up by number within the parameter's
							// view; unknown numbers are dropped.
							Member _member = dimension.getMember(f8Param.getViewId(), member.getNumber());
							if (_member != null){
								selected.put(_member.getId(), _range.getIndex());
								if (member.getRangeLevel() > 0){
									rangeLevels.put(_member.getId(), member.getRangeLevel());
								}
							}
						}
					}
				}
				// One cached load of eb_periodvariable rows, filtered by model, dimension and the
				// collected numbers. Each row's id gets its number's range index, and numbers with
				// no row are left out.
				if (!varNumbers.isEmpty()) {
					QFBuilder builder = new QFBuilder();
					builder.add("model","=",f8Param.getModelId());
					builder.add("dimension","=",f8Param.getDimensionId());
					builder.add("number","in",varNumbers.keySet());
					Map<Object, DynamicObject> vars = BusinessDataServiceHelper.loadFromCache("eb_periodvariable", "id,number,name", builder.toArray());
					if (vars != null && !vars.isEmpty()) {
						for (DynamicObject _var : vars.values()) {
							selected.put(_var.getLong("id"), varNumbers.get(_var.getString("number")));
						}
					}
				}

				// The map is set even when every condition failed to resolve, in which case it is
				// empty.
				f8Param.setSelectIds(selected);

				if (!rangeLevels.isEmpty()){
					f8Param.addRangeLevel(rangeLevels);
				}
			}
		}
	}
}
