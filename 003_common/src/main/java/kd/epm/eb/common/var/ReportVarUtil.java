package kd.epm.eb.common.var;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Values of the variables that business rules use: set per model in the rule variable list
 * (eb_rule_varible, one entry per dimension and variable, several members allowed), shaped as
 * Map&lt;dimension number, Map&lt;variable number, member numbers&gt;&gt;.
 */
public class ReportVarUtil {

    /** "@Var+2" / "@Var-1": a period variable moved by some periods. */
    private static final Pattern OFFSET = Pattern.compile("^(@[^+\\-]+)([+\\-])(\\d+)$");

    /**
     * The variable values of the model's rule variable list. processType names the kind of
     * process asking (rules); the values are those of the model.
     */
    public static Map<String, Map<String, Set<String>>> getVarValuesByRule(String processType, Long modelId) {
        Map<String, Map<String, Set<String>>> values = new HashMap<>(16);
        // A null model gives an empty map, never null.
        if (modelId == null) {
            return values;
        }
        // Rows come from every rule variable list of the model, one per entry.
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_rule_varible",
                "entryentity.dimension.number, entryentity.variablenumber.number, entryentity.variable, entryentity.variablejson",
                new QFilter("model", "=", modelId).toArray());
        for (DynamicObject row : rows) {
            String dimNum = row.getString("entryentity.dimension.number");
            String varNum = row.getString("entryentity.variablenumber.number");
            // Entries missing the dimension or variable number are skipped.
            if (StringUtils.isEmpty(dimNum) || StringUtils.isEmpty(varNum)) {
                continue;
            }
            // Rows for the same dimension and variable merge into one set, keeping first-seen
            // order and dropping repeated members.
            Set<String> members = values.computeIfAbsent(dimNum, k -> new HashMap<>(16))
                    .computeIfAbsent(varNum, k -> new LinkedHashSet<>(4));
            members.addAll(parseMembers(row.getString("entryentity.variablejson"), row.getString("entryentity.variable")));
        }
        return values;
    }

    /**
     * The members a variable stands for in a rule. A variable with no value, in the list nor as a
     * period variable with a defined period, is an error carrying message. A period offset
     * ("@Var+1") moves each value that many periods along its level.
     */
    public static Set<String> getRealDimByVar(Long modelId, String number, String dimNumber,
            Map<String, Map<String, Set<String>>> varValues, String message, DynamicObjectCollection varList) {
        Set<String> result = new LinkedHashSet<>(4);
        // A null or non-variable number is returned as the only member, unmoved.
        if (number == null || !TemplateVarCommonUtil.checkIsVar(number, dimNumber)) {
            result.add(number);
            return result;
        }
        String varNumber = number;
        int offset = 0;
        Matcher matcher = OFFSET.matcher(number);
        // "@Var+2" looks up "@Var" with offset 2, "@Var-1" with offset -1; a number without an
        // offset is looked up whole.
        if (matcher.matches()) {
            varNumber = matcher.group(1);
            offset = Integer.parseInt(matcher.group(3));
            if ("-".equals(matcher.group(2))) {
                offset = -offset;
            }
        }
        Set<String> base = null;
        if (varValues != null && varValues.get(dimNumber) != null) {
            base = varValues.get(dimNumber).get(varNumber);
        }
        int varOffset = 0;
        // The defined period is used only when the list gives nothing; the first variable with
        // that number and a defined period wins.
        if ((base == null || base.isEmpty()) && varList != null) {
            for (DynamicObject var : varList) {
                if (varNumber.equals(var.getString("number")) && StringUtils.isNotEmpty(var.getString("defineperiod"))) {
                    base = new LinkedHashSet<>(4);
                    base.add(var.getString("defineperiod"));
                    // The variable's own offset adds to the one in the number: offset 1 with
                    // "@Var-1" moves 0 and gives the defined period itself.
                    varOffset = var.getInt("offset");
                    break;
                }
            }
        }
        if (base == null || base.isEmpty()) {
            // The message comes from the caller as it is.
            throw new KDBizException(message);
        }
        int move = offset + varOffset;
        // A move on any dimension but the budget period is dropped, and the values come back as
        // they are.
        if (move == 0 || !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
            result.addAll(base);
            return result;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (String period : base) {
            result.add(movePeriod(modelCache, period, move));
        }
        return result;
    }

    /** The period move places away among the periods of the same level, in tree order. */
    private static String movePeriod(IModelCacheHelper modelCache, String periodNumber, int move) {
        String dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        // A period the model does not have is returned unmoved.
        Member member = modelCache.getMember(dimNumber, null, periodNumber);
        if (member == null) {
            return periodNumber;
        }
        List<Member> sameLevel = new ArrayList<>(modelCache.getMembers(dimNumber, member.getLevel()));
        // Sorting by global sequence gives tree order across parents, so a move can cross years:
        // the last month of one year + 1 is the first month of the next, if the tree has it.
        sameLevel.sort(Comparator.comparingInt(Member::getGlobalSeq));
        List<String> numbers = sameLevel.stream().map(Member::getNumber).collect(Collectors.toList());
        // When the period is absent indexOf is -1, which the check below catches before the sum is
        // used.
        int index = numbers.indexOf(periodNumber) + move;
        // A missing period or a move past either end throws, naming the period and the move.
        if (numbers.indexOf(periodNumber) < 0 || index < 0 || index >= numbers.size()) {
            throw new KDBizException(ResManager.loadResFormat("获取期间%1的偏移%2成员失败。", "ReportVarUtil_0",
                    "epm-eb-common", periodNumber, move));
        }
        return numbers.get(index);
    }

    /** Member numbers from the entry's JSON (a list or one object of members with "number"), else the plain text list. */
    @SuppressWarnings("unchecked")
    private static Collection<String> parseMembers(String json, String plain) {
        Set<String> members = new LinkedHashSet<>(4);
        if (StringUtils.isNotEmpty(json)) {
            String text = json.trim();
            if (text.startsWith("[")) {
                for (Object one : SerializationUtils.fromJsonStringToList(text, Map.class)) {
                    // Each list element is cast to a map; elements without "number" are skipped.
                    Object num = ((Map<String, Object>) one).get("number");
                    if (num != null) {
                        members.add(num.toString());
                    }
                }
            } else if (text.startsWith("{")) {
                Object num = SerializationUtils.fromJsonString(text, Map.class).get("number");
                if (num != null) {
                    members.add(num.toString());
                }
            }
        }
        // The plain text is read only when the JSON gave nothing: "A, B,,C" gives A, B and C.
        if (members.isEmpty() && StringUtils.isNotEmpty(plain)) {
            for (String one : plain.split(",")) {
                if (!one.trim().isEmpty()) {
                    members.add(one.trim());
                }
            }
        }
        return members;
    }
}
