/*
 * Turns one examine rule into the form used for checking. The constructor parses the formula with
 * the inner recursive-descent Parser into an IExpress tree, and while parsing records each quoted
 * member group as a PendingItem with its variables already replaced. buildItems then fixes each
 * item's dataset, removes duplicates by member key and collects dimensions and referenced members
 * per dataset. buildScopes expands the rule's range conditions into member numbers through the
 * model cache. Parsing must run before buildItems because it fills the pending list, and
 * modelCache is set first because both steps read it.
 */
package kd.epm.eb.business.examinev2.domain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.ConditionExpr;
import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.expr.NumberExpr;
import kd.epm.eb.business.expr.expr.StringExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.bo.ExamineItem;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.var.TemplateVarCommonUtil;

/**
 * 一条审核规则在检查时的形态：解析好的公式表达式、公式中的各取数项（成员组合）、勾稽范围
 * （维度 -> 成员编码）、用到的维度，以及各数据集要取的成员。
 * <p>
 * 公式中的取数项写在双引号里："维度|成员[|视图],维度|成员..."，可带模板前缀 "Template|模板ID#"，
 * 可用 "dataset|数据集ID或编码" 指定数据集（未指定时取科目成员所在的数据集，再没有时取公式中第一个定出的数据集）；
 * 成员为变量（@开头）时按变量值替换。数字为常量，单引号内或不含 '|' 的双引号内为文本；
 * 运算符 + - * / 与比较 = == <> != > >= < <=；函数为 名称(参数,...)，名称可带 @ 前缀，IF(条件,是,否) 为条件表达式。
 */
public class ExamineBo {

    private final ExamineDto examineDto;

    private final Long busModelId;

    /**
     * Never null after construction; a null argument becomes an empty map, so any variable the
     * formula or range uses then fails in replaceVar.
     */
    private final Map<String, Map<String, String>> varValues;

    private final IExpress expr;

    private final Map<String, ExamineItem> examineItemMap = new LinkedHashMap<>(16);

    /**
     * Holds the same items as examineItemMap, one per distinct member key, in the order they first
     * appear in the formula.
     */
    private final List<ExamineItem> examineItemList = new ArrayList<>(16);

    private final Map<String, Set<String>> scopes = new HashMap<>(16);

    private final Set<String> usedDimNumbers = new LinkedHashSet<>(16);

    /**
     * The dataset key can be null when no item in the formula resolved a dataset.
     */
    private final Map<Long, Map<String, Set<String>>> exprRefMembers = new LinkedHashMap<>(4);

    private final Map<String, Set<String>> memberKeyUsedDimMap = new HashMap<>(16);

    /**
     * Stays null when the rule has no model id; the account-based dataset lookup, the dataset
     * dimensions and the scope expansion are then skipped.
     */
    private transient IModelCacheHelper modelCache;

    public ExamineBo(ExamineDto examineDto, Long busModelId, Map<String, Map<String, String>> varValues) {
        this.examineDto = examineDto;
        this.busModelId = busModelId;
        this.varValues = varValues == null ? Collections.emptyMap() : varValues;
        if (examineDto.getModelId() != null) {
            modelCache = ModelCacheContext.getOrCreate(examineDto.getModelId());
        }
        if (StringUtils.isEmpty(examineDto.getMainDimension())) {
            // This writes the Account default back into the caller's ExamineDto.
            examineDto.setMainDimension(SysDimensionEnum.Account.getNumber());
        }
        List<PendingItem> pendingItems = new ArrayList<>(16);
        // Parsing can already throw for an unknown dataset number or a variable without a value,
        // before any item is built.
        this.expr = new Parser(examineDto.getFormula(), pendingItems).parse();
        buildItems(pendingItems);
        buildScopes();
    }

    public ExamineDto getExamineDto() {
        return examineDto;
    }

    public Long getBusModelId() {
        return busModelId;
    }

    public IExpress getExpr() {
        return expr;
    }

    public List<ExamineItem> getExamineItemList() {
        return examineItemList;
    }

    public Map<String, ExamineItem> getExamineItemMap() {
        return examineItemMap;
    }

    /**
     * 勾稽范围：维度编码 -> 成员编码
     */
    public Map<String, Set<String>> getScopes() {
        return scopes;
    }

    /**
     * 各取数项所在数据集的维度之和
     */
    public Set<String> getUsedDimNumbers() {
        return usedDimNumbers;
    }

    /**
     * 数据集 -> 维度 -> 公式引用的成员编码
     */
    public Map<Long, Map<String, Set<String>>> getExprRefMembers() {
        return exprRefMembers;
    }

    /**
     * 取数项标识 -> 取数项所在数据集的维度
     */
    public Map<String, Set<String>> getMemberKeyUsedDimMap() {
        return memberKeyUsedDimMap;
    }

    private void buildItems(List<PendingItem> pendingItems) {
        // Two passes: the first resolves each item's own dataset and remembers the first one
        // found, and the second gives that default to items still without one.
        Long defaultDatasetId = null;
        for (PendingItem pending : pendingItems) {
            if (pending.datasetId == null) {
                pending.datasetId = getAccountDataset(pending.members);
            }
            if (defaultDatasetId == null && pending.datasetId != null) {
                defaultDatasetId = pending.datasetId;
            }
        }
        // Example: for "Entity|E1" + "Account|A1" where A1 belongs to dataset 5, the Entity item
        // also gets dataset 5, although it comes first.
        for (PendingItem pending : pendingItems) {
            if (pending.datasetId == null) {
                pending.datasetId = defaultDatasetId;
            }
            String memberKey = pending.groupExpr.getMemberKey();
            // A repeated member key keeps only its first item; later occurrences add no dimensions
            // or referenced members.
            if (examineItemMap.containsKey(memberKey)) {
                continue;
            }
            ExamineItem item = new ExamineItem(pending.datasetId, memberKey, pending.members);
            examineItemMap.put(memberKey, item);
            examineItemList.add(item);

            Set<String> itemDims = new LinkedHashSet<>(16);
            // An item's dimensions are its dataset's dimensions from the model cache plus any
            // dimension the item names itself.
            if (modelCache != null && pending.datasetId != null) {
                itemDims.addAll(modelCache.getDimensionMap(pending.datasetId).keySet());
            }
            itemDims.addAll(pending.members.keySet());
            memberKeyUsedDimMap.put(memberKey, itemDims);
            usedDimNumbers.addAll(itemDims);

            Map<String, Set<String>> refMembers = exprRefMembers.computeIfAbsent(pending.datasetId, k -> new HashMap<>(16));
            pending.members.forEach((dim, mem) -> refMembers.computeIfAbsent(dim, k -> new LinkedHashSet<>(4)).add(mem));
        }
    }

    private Long getAccountDataset(Map<String, String> members) {
        // Only the Account member decides; a missing account entry, a missing cache or an unknown
        // member gives null.
        String accountNumber = members.get(SysDimensionEnum.Account.getNumber());
        if (accountNumber == null || modelCache == null) {
            return null;
        }
        Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(), accountNumber);
        return account == null ? null : account.getDatasetId();
    }

    /**
     * 勾稽范围来自规则的 rangediminfo（维度编码 -> 成员条件），每个条件按其范围展开成成员编码
     */
    private void buildScopes() {
        String rangeDimInfo = examineDto.getRangeDimInfo();
        if (StringUtils.isEmpty(rangeDimInfo)) {
            return;
        }
        // rangediminfo is JSON mapping each dimension number to a list of member conditions.
        Map<String, List<MemberCondition>> dimConditions = JSON.parseObject(rangeDimInfo,
                new TypeReference<LinkedHashMap<String, List<MemberCondition>>>() {
                });
        if (dimConditions == null) {
            return;
        }
        for (Map.Entry<String, List<MemberCondition>> entry : dimConditions.entrySet()) {
            String dimNumber = entry.getKey();
            // Dimensions with no conditions get no scope entry, while conditions that expand to
            // nothing leave an empty set.
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            Set<String> memNumbers = scopes.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>(16));
            for (MemberCondition condition : entry.getValue()) {
                // Variables in a condition are replaced first and fail the same way as in the
                // formula.
                String number = replaceVar(dimNumber, condition.getNumber());
                // An empty range falls back to 10 and is passed on unchanged to the model cache; a
                // non-numeric range throws NumberFormatException.
                int range = StringUtils.isEmpty(condition.getRange()) ? 10 : Integer.parseInt(condition.getRange());
                if (modelCache == null) {
                    // Without a model cache the condition's number is kept as is, without
                    // expansion.
                    memNumbers.add(number);
                    continue;
                }
                // An empty view id is passed as 0.
                Long viewId = StringUtils.isEmpty(condition.getViewId()) ? 0L : Long.valueOf(condition.getViewId());
                List<Member> members = modelCache.getMember(dimNumber, viewId, number, range);
                if (members != null) {
                    members.forEach(member -> memNumbers.add(member.getNumber()));
                }
            }
        }
    }

    /**
     * 取数项指定的数据集：数据集ID，或体系下的数据集编码
     */
    private Long getDatasetId(String dataset) {
        // An all-digit value is taken as the dataset id without checking that it exists; anything
        // else is looked up by number within the rule's model.
        if (dataset.chars().allMatch(Character::isDigit)) {
            return Long.valueOf(dataset);
        }
        DynamicObject row = QueryServiceHelper.queryOne("eb_dataset", "id",
                new QFilter[]{new QFilter("model", "=", examineDto.getModelId()), new QFilter("number", "=", dataset)});
        if (row == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("勾稽关系（%1$s）中的数据集（%2$s）不存在。",
                    "ExamineBo_2", "epm-eb-business"), examineDto.getNumber(), dataset));
        }
        return row.getLong("id");
    }

    private String replaceVar(String dimNumber, String memNumber) {
        // Non-variables come back unchanged; a variable with no value for its dimension stops the
        // whole rule with an error naming the rule and the variable.
        if (!TemplateVarCommonUtil.checkIsVar(memNumber, dimNumber)) {
            return memNumber;
        }
        Map<String, String> dimVars = varValues.get(dimNumber);
        String value = dimVars == null ? null : dimVars.get(memNumber);
        if (value == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("勾稽关系（%1$s）中的变量（%2$s）没有取值。",
                    "ExamineBo_0", "epm-eb-business"), examineDto.getNumber(), memNumber));
        }
        return value;
    }

    /**
     * A member group waiting for its dataset; datasetId is mutable because buildItems fills it
     * after parsing.
     */
    private static class PendingItem {
        private final MemberGroupExpr groupExpr;
        private final Map<String, String> members;
        private Long datasetId;

        private PendingItem(MemberGroupExpr groupExpr, Map<String, String> members, Long datasetId) {
            this.groupExpr = groupExpr;
            this.members = members;
            this.datasetId = datasetId;
        }
    }

    /**
     * 审核公式的递归下降解析
     */
    private class Parser {
        private final String text;
        private final List<PendingItem> pendingItems;
        private int pos = 0;

        private Parser(String text, List<PendingItem> pendingItems) {
            this.text = text == null ? "" : text;
            this.pendingItems = pendingItems;
        }

        private IExpress parse() {
            IExpress result = parseComparison();
            skipBlank();
            // Leftover text is an error, e.g. "1 2" fails at character 3.
            if (pos < text.length()) {
                throw error();
            }
            return result;
        }

        private IExpress parseComparison() {
            IExpress left = parseAdditive();
            skipBlank();
            String oper = readCompareOper();
            // At most one comparison is read, so "1=2=3" leaves "=3" unparsed and parse fails.
            if (oper == null) {
                return left;
            }
            IExpress right = parseAdditive();
            return new BinaryExpr(BinaryExpr.OperType.getByOper(oper), left, right);
        }

        private String readCompareOper() {
            // Two-character operators are tried first so >=, <= and <> are not read as > or <
            // followed by another character.
            for (String oper : new String[]{"==", "!=", "<>", ">=", "<=", "=", ">", "<"}) {
                if (text.startsWith(oper, pos)) {
                    pos += oper.length();
                    return oper;
                }
            }
            return null;
        }

        private IExpress parseAdditive() {
            IExpress left = parseMultiplicative();
            while (true) {
                skipBlank();
                if (peek() == '+' || peek() == '-') {
                    char oper = text.charAt(pos++);
                    IExpress right = parseMultiplicative();
                    // Operators fold to the left, so 1-2-3 becomes (1-2)-3; the same holds for *
                    // and /.
                    left = new BinaryExpr(oper == '+' ? BinaryExpr.OperType.ADD : BinaryExpr.OperType.SUB, left, right);
                } else {
                    return left;
                }
            }
        }

        private IExpress parseMultiplicative() {
            IExpress left = parseUnary();
            while (true) {
                skipBlank();
                if (peek() == '*' || peek() == '/') {
                    char oper = text.charAt(pos++);
                    IExpress right = parseUnary();
                    left = new BinaryExpr(oper == '*' ? BinaryExpr.OperType.MUL : BinaryExpr.OperType.DIV, left, right);
                } else {
                    return left;
                }
            }
        }

        private IExpress parseUnary() {
            skipBlank();
            if (peek() == '-') {
                pos++;
                // Negation is built as 0 - x and binds tighter than *, so -2*3 becomes (0-2)*3.
                return new BinaryExpr(BinaryExpr.OperType.SUB, new NumberExpr(BigDecimal.ZERO), parseUnary());
            }
            return parsePrimary();
        }

        private IExpress parsePrimary() {
            skipBlank();
            char c = peek();
            if (c == '(') {
                pos++;
                IExpress inner = parseComparison();
                expect(')');
                return inner;
            }
            if (c == '"') {
                String content = readQuoted('"');
                // A double-quoted string containing '|' is a member group; without one, e.g.
                // "abc", it is text.
                return content.indexOf('|') >= 0 ? memberGroup(content) : new StringExpr(content);
            }
            if (c == '\'') {
                return new StringExpr(readQuoted('\''));
            }
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                // Digits and dots are taken greedily and handed to BigDecimal as one literal.
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                return new NumberExpr(new BigDecimal(text.substring(start, pos)));
            }
            if (Character.isLetter(c) || c == '@' || c == '_') {
                int start = pos;
                pos++;
                // '@' is accepted only as the first character, and a '(' is required after the
                // name, so a bare identifier is an error.
                while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
                    pos++;
                }
                String name = text.substring(start, pos);
                if (name.startsWith("@")) {
                    name = name.substring(1);
                }
                // Upper-casing with a fixed locale makes if, If and @if all read as IF.
                name = name.toUpperCase(Locale.ENGLISH);
                expect('(');
                List<IExpress> params = new ArrayList<>(4);
                skipBlank();
                // An empty argument list such as F() is allowed.
                if (peek() != ')') {
                    params.add(parseComparison());
                    skipBlank();
                    while (peek() == ',') {
                        pos++;
                        params.add(parseComparison());
                        skipBlank();
                    }
                }
                expect(')');
                // Only IF with exactly three arguments becomes a condition; IF with any other
                // count stays an ordinary function call.
                if ("IF".equals(name) && params.size() == 3) {
                    List<IExpress> lefts = new ArrayList<>(1);
                    lefts.add(params.get(1));
                    List<IExpress> rights = new ArrayList<>(1);
                    rights.add(params.get(2));
                    return new ConditionExpr(params.get(0), lefts, rights);
                }
                return new FunctionExpr(name, params);
            }
            throw error();
        }

        private MemberGroupExpr memberGroup(String content) {
            String memberInfo = content;
            int templateEnd = content.indexOf('#');
            if (templateEnd >= 0) {
                memberInfo = content.substring(templateEnd + 1);
            }
            List<MemberExpr> memberExprs = new ArrayList<>(8);
            Map<String, String> members = new LinkedHashMap<>(8);
            Long datasetId = null;
            for (String dimInfo : memberInfo.split(",")) {
                String[] parts = dimInfo.trim().split("\\|");
                // Unlike plain text, every comma-separated entry in a member group must contain a
                // '|'.
                if (parts.length < 2) {
                    throw error();
                }
                if ("dataset".equalsIgnoreCase(parts[0])) {
                    // A later dataset entry in the same group overrides an earlier one.
                    datasetId = getDatasetId(parts[1]);
                    continue;
                }
                String memNumber = replaceVar(parts[0], parts[1]);
                memberExprs.add(new MemberExpr(parts[0], memNumber));
                // If a dimension appears twice, both member expressions are kept but the map holds
                // only the later member.
                members.put(parts[0], memNumber);
            }
            MemberGroupExpr groupExpr = new MemberGroupExpr(memberExprs);
            // Items are registered in formula order, duplicates included; buildItems removes
            // repeated member keys.
            pendingItems.add(new PendingItem(groupExpr, members, datasetId));
            return groupExpr;
        }

        private String readQuoted(char quote) {
            // No escapes are recognised: the value runs to the next matching quote, and pos ends
            // just past it.
            int start = ++pos;
            while (pos < text.length() && text.charAt(pos) != quote) {
                pos++;
            }
            if (pos >= text.length()) {
                throw error();
            }
            return text.substring(start, pos++);
        }

        private void expect(char c) {
            skipBlank();
            if (peek() != c) {
                throw error();
            }
            pos++;
        }

        private char peek() {
            // A NUL sentinel at the end lets callers compare characters without bounds checks.
            return pos < text.length() ? text.charAt(pos) : '\0';
        }

        private void skipBlank() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private KDBizException error() {
            // pos + 1 reports a 1-based character position in the message.
            return new KDBizException(String.format(ResManager.loadKDString("勾稽关系（%1$s）的公式在第%2$s个字符处有误：%3$s",
                    "ExamineBo_1", "epm-eb-business"), examineDto.getNumber(), pos + 1, text));
        }
    }
}
