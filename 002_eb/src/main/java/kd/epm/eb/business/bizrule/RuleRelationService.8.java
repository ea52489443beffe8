package kd.epm.eb.business.bizrule;

import com.alibaba.fastjson.JSON;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Rewrites the view id and view number on rule members and collects, in ruleViewMap, the view
 * number used for each dimension.
 */
public class RuleRelationService {

	/**
	 * Returns batchHasSetView, which is true if it came in true or any member's view was set here.
	 * Callers must use the returned value, because assigning the parameter does not change the
	 * caller's variable.
	 */
	private boolean handleAccountOrDimGroup(boolean hasModelTrans,
	                                        Map<String, View> defaultViewMap,
	                                        Map<String, Map<String, View>> tempDimViewMap,
	                                        boolean batchHasSetView,
	                                        String mainDimNumber,
	                                        View mainDimDefaultView,
	                                        Map<String, View> mainViewMapByNumber,
	                                        Map<String, String> ruleViewMap,
	                                        Map<String, Long> ctMemberNumViewMap,
	                                        Map<Long, Long> ctMemberIdViewMap,
	                                        Map<String, Long> actCtMemberNumViewMap,
	                                        Map<Long, Long> actCtMemberIdViewMap,
	                                        Set<Long> mainViewIdSet,
	                                        Map<String, Object> allValues,
	                                        String key) {
		if (allValues.containsKey(key)) {
			String accountStr = (String) allValues.get(key);
			// The value under key is a JSON-serialized FormulaMemberPojo. It is parsed, changed in
			// place, and written back at the end.
			FormulaMemberPojo formulaMemberPojo = SerializationUtils
					.fromJsonString(accountStr, FormulaMemberPojo.class);
			Long mainViewId = formulaMemberPojo.getMainViewId();
			String mainViewNumber = formulaMemberPojo.getMainViewNumber();
			// The branch order sets priority. A CT dimension always takes its per-member view and
			// bypasses the model-transfer and default-view rules. If the member has no CT view
			// mapping, nothing is changed.
			if (isCtDim(mainDimNumber)) {
				// Main-dimension CT views are looked up by member id, and referenced members are
				// looked up by member number. actCtMemberIdViewMap records only the mappings that
				// were actually applied.
				Long ctViewId = ctMemberIdViewMap.get(formulaMemberPojo.getMainDimMemberId());
				if (IDUtils.isNotEmptyLong(ctViewId)) {
					formulaMemberPojo.setMainViewId(ctViewId);
					mainViewNumber = getViewNumberByBusinessAndDim(ctViewId, mainViewNumber, mainViewMapByNumber);
					formulaMemberPojo.setMainViewNumber(mainViewNumber);
					batchHasSetView = true;
					putRuleViewMap(mainDimNumber, ruleViewMap, mainViewNumber);
					actCtMemberIdViewMap.put(formulaMemberPojo.getMainDimMemberId(), ctViewId);
				}
			} else if (hasModelTrans) {
				if (IDUtils.isNotEmptyLong(mainViewId)) {
					// In a model transfer, the view is matched by its number in the target model
					// and only the id is replaced. If the number is not found, the default view is
					// used and both id and number are overwritten.
					if (null != mainViewMapByNumber
							&& mainViewMapByNumber.containsKey(mainViewNumber)) {
						View view = mainViewMapByNumber.get(mainViewNumber);
						formulaMemberPojo.setMainViewId(view.getId());
						batchHasSetView = true;
						putRuleViewMap(mainDimNumber, ruleViewMap, view.getNumber());
					} else if (null != mainDimDefaultView) {
						formulaMemberPojo.setMainViewId(mainDimDefaultView.getId());
						formulaMemberPojo.setMainViewNumber(mainDimDefaultView.getNumber());
						batchHasSetView = true;
						putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
					}
				} else {
					if (null != mainDimDefaultView) {
						formulaMemberPojo.setMainViewId(mainDimDefaultView.getId());
						formulaMemberPojo.setMainViewNumber(mainDimDefaultView.getNumber());
						batchHasSetView = true;
						putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
					}
				}
			} else if (false == View.NoViewDimNums.contains(mainDimNumber)
					&& null != mainDimDefaultView
					&& (IDUtils.isEmptyLong(mainViewId) || !mainViewIdSet.contains(mainViewId))) {
				formulaMemberPojo.setMainViewId(mainDimDefaultView.getId());
				formulaMemberPojo.setMainViewNumber(mainDimDefaultView.getNumber());
				batchHasSetView = true;
				putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
			} else if (false == View.NoViewDimNums.contains(mainDimNumber)) {
				// The id is kept as valid here. Only a blank number is filled in, from the id.
				if (StringUtils.isBlank(mainViewNumber)) {
					mainViewNumber = getViewNumberByBusinessAndDim(mainViewId, mainViewNumber, mainViewMapByNumber);
					formulaMemberPojo.setMainViewNumber(mainViewNumber);
					batchHasSetView = true;
				}
				putRuleViewMap(mainDimNumber, ruleViewMap, mainViewNumber);
			}

			List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
			if (CollectionUtils.isNotEmpty(refDimMembers)) {
				for (DimMemberPojo refDimMember : refDimMembers) {
					String refDimNumber = refDimMember.getDimNumber();
					Long refDimViewId = refDimMember.getViewId();
					String viewNumber = refDimMember.getViewNumber();

					View refDefaultView = defaultViewMap.get(refDimNumber);
					Map<String, View> viewMapByNumber = tempDimViewMap.get(refDimNumber);
					// The set of valid ids is rebuilt for each referenced member from that
					// member's own dimension. It holds the default view plus every view in
					// tempDimViewMap for that dimension.
					Set<Long> refViewIdSet = new HashSet<>(16);
					if (null != refDefaultView) {
						refViewIdSet.add(refDefaultView.getId());
					}
					if (null != viewMapByNumber && !viewMapByNumber.isEmpty()) {
						Set<Long> collect = viewMapByNumber
								.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
						refViewIdSet.addAll(collect);
					}

					if (isCtDim(refDimNumber)) {
						Long ctViewId = ctMemberNumViewMap.get(refDimMember.getNumber());
						if (IDUtils.isNotEmptyLong(ctViewId)) {
							refDimMember.setViewId(ctViewId);
							viewNumber = getViewNumberByBusinessAndDim(ctViewId, viewNumber, viewMapByNumber);
							refDimMember.setViewNumber(viewNumber);
							batchHasSetView = true;
							putRuleViewMap(refDimNumber, ruleViewMap, viewNumber);
							actCtMemberNumViewMap.put(refDimMember.getNumber(), ctViewId);
						}
					} else if (hasModelTrans) {
						if (IDUtils.isNotEmptyLong(refDimViewId)) {
							if (null != viewMapByNumber
									&& viewMapByNumber.containsKey(viewNumber)) {
								View view = viewMapByNumber.get(viewNumber);
								refDimMember.setViewId(view.getId());
								batchHasSetView = true;
								putRuleViewMap(refDimNumber, ruleViewMap, view.getNumber());
							} else if (null != refDefaultView) {
								refDimMember.setViewId(refDefaultView.getId());
								refDimMember.setViewNumber(refDefaultView.getNumber());
								batchHasSetView = true;
								putRuleViewMap(refDimNumber, ruleViewMap, refDefaultView.getNumber());
							}
						} else {
							if (null != refDefaultView) {
								refDimMember.setViewId(refDefaultView.getId());
								refDimMember.setViewNumber(refDefaultView.getNumber());
								batchHasSetView = true;
								putRuleViewMap(refDimNumber, ruleViewMap, refDefaultView.getNumber());
							}
						}
					} else {
						if (false == View.NoViewDimNums.contains(refDimNumber)
								&& null != refDefaultView
								&& (IDUtils.isEmptyLong(refDimViewId) || !refViewIdSet.contains(refDimViewId))) {
							refDimMember.setViewId(refDefaultView.getId());
							refDimMember.setViewNumber(refDefaultView.getNumber());
							batchHasSetView = true;
							putRuleViewMap(refDimNumber, ruleViewMap, refDefaultView.getNumber());
						} else if (false == View.NoViewDimNums.contains(refDimNumber)) {
							if (StringUtils.isBlank(viewNumber)) {
								viewNumber = getViewNumberByBusinessAndDim(refDimViewId, viewNumber, viewMapByNumber);
								refDimMember.setViewNumber(viewNumber);
								batchHasSetView = true;
							}
							putRuleViewMap(refDimNumber, ruleViewMap, viewNumber);
						}
					}
				}
			}
			// Written back whenever the key exists, even if no view changed.
			allValues.put(key, SerializationUtils.toJsonString(formulaMemberPojo));
		}
		return batchHasSetView;
	}

	/**
	 * Returns null when the row's dimension is not Account. Returns a new empty FormulaPojo when
	 * the formula list is empty. Otherwise returns the first formula.
	 */
	private FormulaPojo getFirstFormulaPojoByBatchRule(RuleManageRowPojo ruleManageRowPojo) {
		if (!ruleManageRowPojo.getDimensionNumberString().equals(SysDimensionEnum.Account.getNumber())) {
			return null;
		}
		FormulaPojo firstFormulaPojo = new FormulaPojo();
		List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
		if (CollectionUtils.isNotEmpty(formulaPojoList)) {
			firstFormulaPojo = formulaPojoList.get(0);
		}
		return firstFormulaPojo;
	}

	/**
	 * Applies the same view rules as the member handler to the rule row's main-dimension view
	 * fields. This path has no CT-dimension branch.
	 */
	private boolean handleRuleBatchMainViewUpdate(boolean hasModelTrans,
	                                              boolean batchHasSetView,
	                                              RuleManageRowPojo ruleManageRowPojo,
	                                              View mainDimDefaultView,
	                                              Map<String, View> mainViewMapByNumber,
	                                              boolean mainDimHasView,
	                                              String mainDimNumber,
	                                              Map<String, String> ruleViewMap) {
		// These are the ids treated as valid for the main dimension: the default view plus all
		// views mapped by number.
		Set<Long> viewIdSet = new HashSet<>(16);
		if (null != mainDimDefaultView) {
			viewIdSet.add(mainDimDefaultView.getId());
		}
		if (null != mainViewMapByNumber && !mainViewMapByNumber.isEmpty()) {
			Set<Long> collect = mainViewMapByNumber
					.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
			viewIdSet.addAll(collect);
		}
		Long mainDimView = IDUtils.toLong(ruleManageRowPojo.getMainDimViewIdString());
		String mainDimViewNumberString = ruleManageRowPojo.getMainDimViewNumberString();
		if (hasModelTrans) {
			if (IDUtils.isNotEmptyLong(mainDimView)) {
				if (null != mainViewMapByNumber
						&& mainViewMapByNumber.containsKey(mainDimViewNumberString)) {
					View view = mainViewMapByNumber.get(mainDimViewNumberString);
					ruleManageRowPojo.setMainDimViewIdString(IDUtils.toString(view.getId()));
					batchHasSetView = true;
					putRuleViewMap(mainDimNumber, ruleViewMap, view.getNumber());
				} else {
					if (null != mainDimDefaultView) {
						ruleManageRowPojo.setMainDimViewIdString(IDUtils.toString(mainDimDefaultView.getId()));
						ruleManageRowPojo.setMainDimViewNumberString(mainDimDefaultView.getNumber());
						batchHasSetView = true;
						putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
					}
				}
			} else {
				if (null != mainDimDefaultView) {
					ruleManageRowPojo.setMainDimViewIdString(IDUtils.toString(mainDimDefaultView.getId()));
					ruleManageRowPojo.setMainDimViewNumberString(mainDimDefaultView.getNumber());
					batchHasSetView = true;
					putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
				}
			}
		} else if (mainDimHasView
				&& null != mainDimDefaultView
				&& (IDUtils.isEmptyLong(mainDimView) || !viewIdSet.contains(mainDimView))) {
			ruleManageRowPojo.setMainDimViewIdString(IDUtils.toString(mainDimDefaultView.getId()));
			ruleManageRowPojo.setMainDimViewNumberString(mainDimDefaultView.getNumber());
			batchHasSetView = true;
			putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
		} else if (false == View.NoViewDimNums.contains(mainDimNumber)) {
			// A valid id with a blank number gets the number resolved from the id. The resolved
			// number is then recorded for the main dimension.
			if (StringUtils.isBlank(mainDimViewNumberString)) {
				mainDimViewNumberString = getViewNumberByBusinessAndDim(mainDimView, mainDimViewNumberString, mainViewMapByNumber);
				ruleManageRowPojo.setMainDimViewNumberString(mainDimViewNumberString);
				batchHasSetView = true;
			}
			putRuleViewMap(mainDimNumber, ruleViewMap, mainDimViewNumberString);
		}
		return batchHasSetView;
	}

	/**
	 * Each row's dimension JSON holds a list of FormulaMemberDto. When the flag is set after
	 * processing a row, that list is re-serialized and queued in ruleAccValues as a pair: the JSON
	 * at index 0 and the fpkid at index 1.
	 */
	private void handleRuleAccViewUpdate(boolean hasModelTrans,
	                                     List<Object[]> ruleAccValues,
	                                     Map<String, View> defaultViewMap,
	                                     Map<String, Map<String, View>> tempDimViewMap,
	                                     List<Map<String, Object>> ruleAccList,
	                                     Map<String, String> ruleViewMap,
	                                     Map<String, Long> ctMemberNumViewMap,
	                                     Map<String, Long> actCtMemberNumViewMap) {
		boolean accHasSetView = false;
		if (CollectionUtils.isNotEmpty(ruleAccList)) {
			for (Map<String, Object> ruleAcc : ruleAccList) {
				String dimensionJsonFix = (String) ruleAcc.get("fdimenstionjsonfix");
				List<FormulaMemberDto> formulaMemberDtoList = JSON
						.parseArray(dimensionJsonFix, FormulaMemberDto.class);
				for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
					String dimNumber = formulaMemberDto.getDimNumber();
					// Dimensions without views and variable members are left unchanged. For that
					// reason the non-transfer branch below needs no NoViewDimNums check.
					if (View.NoViewDimNums.contains(dimNumber)) {
						continue;
					}

					if (formulaMemberDto.getVariable()) {
						continue;
					}
					Long viewIdLong = formulaMemberDto.getViewId();
					String viewNumber = formulaMemberDto.getViewNumber();

					View defaultView = defaultViewMap.get(dimNumber);
					Map<String, View> viewMapByNumber = tempDimViewMap.get(dimNumber);
					Set<Long> viewIdSet = new HashSet<>(16);
					if (null != defaultView) {
						viewIdSet.add(defaultView.getId());
					}
					if (null != viewMapByNumber && !viewMapByNumber.isEmpty()) {
						Set<Long> collect = viewMapByNumber
								.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
						viewIdSet.addAll(collect);
					}

					if (isCtDim(dimNumber)) {
						String number = formulaMemberDto.getNumber();
						// CT views for these members are looked up by member number.
						Long ctViewId = ctMemberNumViewMap.get(number);
						if (IDUtils.isNotEmptyLong(ctViewId)) {
							formulaMemberDto.setViewId(ctViewId);
							viewNumber = getViewNumberByBusinessAndDim(ctViewId, viewNumber, viewMapByNumber);
							formulaMemberDto.setViewNumber(viewNumber);
							accHasSetView = true;
							putRuleViewMap(dimNumber, ruleViewMap, viewNumber);
							actCtMemberNumViewMap.put(number, ctViewId);
						}
					} else if (hasModelTrans) {
						if (IDUtils.isNotEmptyLong(viewIdLong)) {
							if (null != viewMapByNumber
									&& viewMapByNumber.containsKey(viewNumber)) {
								View view = viewMapByNumber.get(viewNumber);
								formulaMemberDto.setViewId(view.getId());
								accHasSetView = true;
								putRuleViewMap(dimNumber, ruleViewMap, view.getNumber());
							} else {
								if (null != defaultView) {
									formulaMemberDto.setViewId(defaultView.getId());
									formulaMemberDto.setViewNumber(defaultView.getNumber());
									accHasSetView = true;
									putRuleViewMap(dimNumber, ruleViewMap, defaultView.getNumber());
								}
							}
						} else {
							if (null != defaultView) {
								formulaMemberDto.setViewId(defaultView.getId());
								formulaMemberDto.setViewNumber(defaultView.getNumber());
								accHasSetView = true;
								putRuleViewMap(dimNumber, ruleViewMap, defaultView.getNumber());
							}
						}
					} else {
						// Falls back to the default view only if one exists. Otherwise the
						// existing id is kept and only its number is back-filled.
						if ((IDUtils.isEmptyLong(viewIdLong) || !viewIdSet.contains(viewIdLong))
								&& null != defaultView) {
							formulaMemberDto.setViewId(defaultView.getId());
							formulaMemberDto.setViewNumber(defaultView.getNumber());
							accHasSetView = true;
							putRuleViewMap(dimNumber, ruleViewMap, defaultView.getNumber());
						} else {
							if (StringUtils.isBlank(viewNumber)) {
								viewNumber = getViewNumberByBusinessAndDim(viewIdLong, viewNumber, viewMapByNumber);
								formulaMemberDto.setViewNumber(viewNumber);
								accHasSetView = true;
							}
							putRuleViewMap(dimNumber, ruleViewMap, viewNumber);
						}
					}
				}
				if (accHasSetView) {
					// Index 0 is the new JSON and index 1 is the row key. Any consumer of
					// ruleAccValues depends on this order.
					Object[] oneRowRuleAccVal = new Object[2];
					oneRowRuleAccVal[1] = (Long) ruleAcc.get("fpkid");
					oneRowRuleAccVal[0] = JSON.toJSONString(formulaMemberDtoList);
					ruleAccValues.add(oneRowRuleAccVal);
				}
			}

		}
	}

	/**
	 * Scans only rows whose fisleft is "1" for the member of mainDimNumber. The break leaves only
	 * the inner loop, so a match in a later left-side row replaces an earlier one. Returns an
	 * empty FormulaMemberDto when nothing matches.
	 */
	private FormulaMemberDto getFirstFormulaMemberByRule(List<Map<String, Object>> ruleAccList, String mainDimNumber) {
		FormulaMemberDto firstFormulaMemberDto = new FormulaMemberDto();
		if (CollectionUtils.isNotEmpty(ruleAccList)) {
			for (Map<String, Object> ruleAcc : ruleAccList) {
				String dimensionJsonFix = (String) ruleAcc.get("fdimenstionjsonfix");
				String isLeft = (String) ruleAcc.get("fisleft");
				boolean isLeftFlag = "1".equals(isLeft);
				List<FormulaMemberDto> formulaMemberDtoList = JSON
						.parseArray(dimensionJsonFix, FormulaMemberDto.class);
				for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
					String dimNumber = formulaMemberDto.getDimNumber();
					if (isLeftFlag) {
						if (dimNumber.equals(mainDimNumber)) {
							firstFormulaMemberDto = formulaMemberDto;
							break;
						}
					}
				}
			}

		}
		return firstFormulaMemberDto;
	}

}
