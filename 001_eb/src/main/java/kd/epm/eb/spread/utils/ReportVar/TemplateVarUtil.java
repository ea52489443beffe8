package kd.epm.eb.spread.utils.ReportVar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * Variables inside a template: whether the template uses them, whether it is shown as a report
 * (variables replaced by their values) and the stand-in members shown for a variable while the
 * template is designed.
 */
public class TemplateVarUtil {

	/**
	 * A template is shown as a report when its spread type says so.
	 */
	public static boolean isReport(ITemplateModel templateModel) {
		// A null model or null base info counts as not a report.
		return templateModel != null && templateModel.getTemplateBaseInfo() != null
				&& SpreadTypeEnum.SPREADTYPE_REPORT.getIndex().equals(templateModel.getTemplateBaseInfo().getSpreadType());
	}

	/**
	 * A template uses variables when its variable base is set to the variable template flag.
	 */
	public static boolean isVarTemplate(ITemplateModel templateModel) {
		// A null model or null base info counts as not a variable template.
		return templateModel != null && templateModel.getTemplateBaseInfo() != null
				&& TemplateVarCommonUtil.VARTEMPLATE.equals(templateModel.getTemplateBaseInfo().getVarBase());
	}

	public static boolean checkIsVar(IDimensionMember member, String dimNumber) {
		return member != null && TemplateVarCommonUtil.checkIsVar(member.getNumber(), dimNumber);
	}

	/**
	 * The member shown for a variable: its number, and the name and id the model gives the
	 * variable (varNumberNameMap: dimension, variable number, "name!id"). Null for an unknown
	 * variable.
	 */
	public static Member getNewVarMember(Long modelId, String varNumber, String dimNumber,
			Map<String, Map<String, String>> varNumberNameMap, IModelCacheHelper modelCacheHelper) {
		if (varNumber == null || varNumberNameMap == null)
			return null;
		Map<String, String> vars = varNumberNameMap.get(dimNumber);
		String nameAndId = vars == null ? null : vars.get(varNumber);
		if (nameAndId == null)
			return null;
		// lastIndexOf splits at the last SPLIT, so a name that itself contains SPLIT stays whole.
		int split = nameAndId.lastIndexOf(TemplateVarCommonUtil.SPLIT);
		String name = split < 0 ? nameAndId : nameAndId.substring(0, split);
		// Without a separator the id is 0. Text after it that is not a number makes Long.valueOf
		// throw NumberFormatException.
		Long id = split < 0 ? 0L : Long.valueOf(nameAndId.substring(split + 1));
		return varMember(id, varNumber, name);
	}

	/**
	 * Adds the variable named by the member to the members of its dimension (and its number to
	 * the numbers). The variables of the dimension are read once and handed back, for the next
	 * call to use.
	 */
	public static DynamicObjectCollection addVar2DimLst(Long modelId, IDimension dimension, IDimensionMember member,
			Set<Member> members, Set<String> memberNumbers, DynamicObjectCollection varList) {
		// Callers pass back the returned list so the dimension's variables are queried once, not
		// once per member.
		if (varList == null)
			varList = TemplateVarCommonUtil.getVarList(modelId, dimension.getNumber(), null, null);
		// Returning null makes the next call query again.
		if (varList == null)
			return null;
		for (DynamicObject var : varList) {
			// member and its number must not be null. Only the first variable with a matching
			// number is added.
			if (member.getNumber().equals(var.getString("number"))) {
				members.add(varMember(var.getLong("id"), var.getString("number"), var.getString("name")));
				memberNumbers.add(var.getString("number"));
				break;
			}
		}
		return varList;
	}

	/**
	 * The variables per dataset of budget templates joined with those of apply templates, each
	 * dimension's variables once, in order.
	 */
	public static Map<Long, Map<String, List<String>>> mergeVarInfo(Map<Long, Map<String, List<String>>> budget,
			Map<Long, Map<String, Set<String>>> apply) {
		Map<Long, Map<String, List<String>>> merged = new HashMap<>(16);
		// Budget variables are added first, so within a dimension they come before the apply ones.
		// The input maps are not changed.
		if (budget != null)
			budget.forEach((dataSet, dims) -> addAll(merged.computeIfAbsent(dataSet, k -> new HashMap<>(16)), dims));
		if (apply != null)
			apply.forEach((dataSet, dims) -> addAll(merged.computeIfAbsent(dataSet, k -> new HashMap<>(16)), dims));
		return merged;
	}

	/**
	 * Puts the variables of every dataset into one map by dimension, each once.
	 */
	public static void mergeVariables(Map<Long, Map<String, List<String>>> dataSetVarInfo, Map<String, List<String>> variables) {
		if (dataSetVarInfo == null)
			return;
		// variables is changed in place, so it must be non-null and mutable.
		for (Map<String, List<String>> dims : dataSetVarInfo.values())
			addAll(variables, dims);
	}

	private static void addAll(Map<String, List<String>> target, Map<String, ? extends Collection<String>> source) {
		if (source == null)
			return;
		source.forEach((dim, vars) -> {
			// LinkedHashSet drops duplicates and keeps first-seen order. Example: [a, b] joined
			// with [b, c] gives [a, b, c].
			Set<String> all = new LinkedHashSet<>(target.getOrDefault(dim, new ArrayList<>()));
			if (vars != null)
				all.addAll(vars);
			// A new list replaces the old one each time, so a list a caller already holds is never
			// changed.
			target.put(dim, new ArrayList<>(all));
		});
	}

	private static Member varMember(Long id, String number, String name) {
		Member member = new Member();
		member.setId(id);
		member.setNumber(number);
		member.setName(name);
		// Variable members are always leaves and have no children to expand.
		member.setLeaf(true);
		return member;
	}
}
