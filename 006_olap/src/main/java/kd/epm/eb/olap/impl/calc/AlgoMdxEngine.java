/*
 * Runs rule formulas in memory. singleOpenConnection loads a dataset's cells into an
 * AlgoConnection and registers it in a shared map under its Connection. executeMdxQuery looks that
 * registration up, expands the queried members into a cross product of cells, applies each
 * registered rule in order and returns the cells that end with a value. The Closeable added to
 * closeableList removes the registration, so queries must run after opening and before that close.
 */
package kd.epm.eb.olap.impl.calc;

import java.io.Closeable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.epm.eb.algo.olap.Cell;
import kd.epm.eb.algo.olap.Connection;
import kd.epm.eb.algo.olap.MdxResult;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.MemberScope;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.impl.MemberImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCalcContext;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * 规则运算引擎：打开连接时读入运算范围内数据集的单元，查询时在查询范围的每个单元上按顺序执行连接上登记的规则
 * （左侧成员 = 右侧 mdx，限于规则的成员范围），返回运算后的单元。
 * 右侧支持 Value(元组)、ToNumber、IIF、四则运算、比较、AND/OR、数值和 NULL；空值在加减和比较中按 0，在乘除中结果为空。
 */
public class AlgoMdxEngine {

    private static final AlgoMdxEngine INSTANCE = new AlgoMdxEngine();

    /**
     * Captures the dimension short code and the member of each `D` -> `m` pair; it is used for
     * both the query range and the rule scopes.
     */
    private static final Pattern MEMBER_PAIR = Pattern.compile("`([^`]+)`\\s*->\\s*`([^`]+)`");

    /**
     * Weak keys let an entry disappear once its Connection is no longer referenced elsewhere; the
     * synchronized wrapper serializes individual get, put and remove calls.
     */
    private final Map<Connection, AlgoConnection> connections = Collections.synchronizedMap(new WeakHashMap<>());

    public static AlgoMdxEngine getInstance() {
        return INSTANCE;
    }

    private AlgoMdxEngine() {
    }

    /**
     * Maps dimension codes both ways, narrows each fixed dimension to its fixed member, and
     * queries this dataset plus each right-side request aimed at the same dataset. Every returned
     * cell is stored under its short-code members, and a later query overwrites an earlier value
     * with the same key.
     */
    public AlgoConnection singleOpenConnection(IModelCacheHelper modelCache, Dataset dataSet, Map<String, Long> viewMap,
                                               Map<String, Set<String>> cubeIncludeMemberMap, List<QueryRequest> rightQueryRequests,
                                               List<FixMember> fixMemberList, Map<String, Set<String>> refPropMap,
                                               List<String> bizModelSelectDim, List<String> needAllQueryDimension, Options options,
                                               Map<String, Map<String, String>> functionVirtualMap, List<Closeable> closeableList,
                                               List<RuleCalcContext> convertRules, Map<String, Long> ruleViewMap) {
        List<Dimension> dimensions = modelCache.getDimensionList(dataSet.getId());
        // LinkedHashMap keeps the dataset's dimension order, which AlgoConnection uses to build
        // its keys.
        Map<String, String> shortToNumber = new LinkedHashMap<>(dimensions.size());
        Map<String, String> numberToShort = new HashMap<>(dimensions.size());
        for (Dimension dimension : dimensions) {
            shortToNumber.put(dimension.getShortNumber(), dimension.getNumber());
            numberToShort.put(dimension.getNumber(), dimension.getShortNumber());
        }
        Map<String, String> fixMembers = new HashMap<>(8);
        // A copy, so the caller's map is untouched. A fixed member replaces the included set of
        // its dimension; e.g. Year {FY1, FY2} with fixed FY2 becomes {FY2}.
        Map<String, Set<String>> memberInfo = new HashMap<>(cubeIncludeMemberMap);
        for (FixMember fixMember : fixMemberList) {
            fixMembers.put(fixMember.getDimNumber(), fixMember.getMemberNumber());
            memberInfo.put(fixMember.getDimNumber(), Collections.singleton(fixMember.getMemberNumber()));
        }
        Connection connection = new Connection();
        AlgoConnection algoConnection = new AlgoConnection(connection, shortToNumber, fixMembers);
        List<QueryRequest> requests = new ArrayList<>(rightQueryRequests.size() + 1);
        // The base query over this dataset's own scope runs first, so same-dataset right-side
        // values replace it where keys collide.
        requests.add(new QueryRequest(modelCache.getModelobj().getId(), dataSet.getId(), viewMap, memberInfo, null));
        for (QueryRequest right : rightQueryRequests) {
            // Items read from another dataset are not in this cube.
            if (dataSet.getId().equals(right.getDatasetId())) {
                requests.add(right);
            }
        }
        for (QueryRequest request : requests) {
            for (BGCell cell : OlapManager.getInstance().queryList(request)) {
                Map<String, String> shortMembers = new HashMap<>(dimensions.size());
                cell.getMemberMap().forEach((dim, member) -> {
                    String shortNumber = numberToShort.get(dim);
                    // Dimensions outside this dataset are dropped, so such cells still map to a
                    // key.
                    if (shortNumber != null) {
                        shortMembers.put(shortNumber, member);
                    }
                });
                algoConnection.putValue(shortMembers, cell.getValue());
            }
        }
        connections.put(connection, algoConnection);
        // Until this closeable runs, executeMdxQuery can find the connection.
        closeableList.add(() -> connections.remove(connection));
        return algoConnection;
    }

    /**
     * 在查询范围的单元上执行连接上的规则
     *
     * @param dimMemberRelation 行（[0]）、列（[1]）成员组合，每个的第一行是维度编码，其后各行是允许的成员组合；
     *                          为 null 时查询范围内的全部单元都参与
     */
    public MdxResult executeMdxQuery(Connection connection, String mdx, List<String[]>[] dimMemberRelation) throws OlapException {
        // Finds only connections opened by singleOpenConnection whose closeable has not run.
        AlgoConnection algoConnection = connections.get(connection);
        if (algoConnection == null) {
            throw new OlapException("the connection was not opened by the rule engine");
        }
        Map<String, String> fixShort = new HashMap<>(8);
        // Fixed members, converted to short codes, seed every query cell, so fixed dimensions need
        // not appear in the mdx.
        algoConnection.getShortToNumber().forEach((shortNumber, number) -> {
            String fix = algoConnection.getFixMembers().get(number);
            if (fix != null) {
                fixShort.put(shortNumber, fix);
            }
        });
        // 查询范围：各维度的成员
        Map<String, Set<String>> queryMembers = new LinkedHashMap<>(16);
        // Each `D` -> `m` pair anywhere in the mdx adds m to D's set, in order of appearance, with
        // duplicates dropped.
        Matcher matcher = MEMBER_PAIR.matcher(mdx);
        while (matcher.find()) {
            queryMembers.computeIfAbsent(matcher.group(1), k -> new LinkedHashSet<>(16)).add(matcher.group(2));
        }
        List<Map<String, String>> cells = new ArrayList<>(16);
        // Starts from one cell holding only the fixed members and multiplies it by each queried
        // dimension. Example: A {a1,a2} and B {b1,b2,b3} give 2 × 3 = 6 cells. With no pairs, only
        // the fixed cell remains.
        cells.add(new HashMap<>(fixShort));
        for (Map.Entry<String, Set<String>> entry : queryMembers.entrySet()) {
            List<Map<String, String>> next = new ArrayList<>(cells.size() * entry.getValue().size());
            for (Map<String, String> cell : cells) {
                for (String member : entry.getValue()) {
                    Map<String, String> copy = new HashMap<>(cell);
                    copy.put(entry.getKey(), member);
                    next.add(copy);
                }
            }
            cells = next;
        }
        // Each relation narrows the cells further; a null array skips this filtering.
        if (dimMemberRelation != null) {
            for (List<String[]> relation : dimMemberRelation) {
                cells = filterByRelation(cells, relation, algoConnection.getShortToNumber());
            }
        }
        // Rules run in metadata order and all write to one shared value store, so a rule or a
        // later cell can read values written earlier in this query.
        List<Object[]> rules = connection.getMetadataAPI().getScopedMemberExpressions();
        Map<String, MemberScope> scopes = connection.getMetadataAPI().getMemberScopes();
        for (Object[] rule : rules) {
            String left = (String) rule[0];
            // rule[0] is the left member, rule[1] the scope name and rule[2] the right-hand mdx; a
            // name with no MemberScope means no scope restriction.
            MemberScope scope = scopes.get((String) rule[1]);
            String right = (String) rule[2];
            String[] leftMember = lastMember(left);
            Map<String, Set<String>> scopeMembers = new HashMap<>(8);
            if (scope != null) {
                // Each expression pairs a cell dimension key with an mdx whose MEMBER_PAIR matches
                // list the allowed members.
                for (String[] expression : scope.getMemberExpressions()) {
                    Set<String> members = new LinkedHashSet<>(16);
                    Matcher m = MEMBER_PAIR.matcher(expression[1]);
                    while (m.find()) {
                        members.add(m.group(2));
                    }
                    scopeMembers.put(expression[0], members);
                }
            }
            for (Map<String, String> cell : cells) {
                // Only cells whose left-dimension member equals the left member are written;
                // `A`.`x`.`y` matches cells with A = y.
                if (!leftMember[1].equals(cell.get(leftMember[0]))) {
                    continue;
                }
                boolean inScope = true;
                for (Map.Entry<String, Set<String>> entry : scopeMembers.entrySet()) {
                    // A cell lacking a scoped dimension yields null, which is not in the set, so
                    // it counts as out of scope.
                    if (!entry.getValue().contains(cell.get(entry.getKey()))) {
                        inScope = false;
                        break;
                    }
                }
                if (inScope) {
                    Object value = new Expression(right, cell, algoConnection).evaluate();
                    // The result, null included, replaces the stored value, so a null result
                    // removes the cell from the returned result.
                    algoConnection.putValue(cell, value);
                }
            }
        }
        List<Cell> result = new ArrayList<>(cells.size());
        Map<String, kd.epm.eb.algo.olap.Dimension> dimensions = new HashMap<>(8);
        for (Map<String, String> cell : cells) {
            Object value = algoConnection.getValue(cell);
            // Only cells that hold a value after the rules are returned.
            if (value == null) {
                continue;
            }
            List<Member> members = new ArrayList<>(cell.size());
            for (Map.Entry<String, String> entry : cell.entrySet()) {
                // One Dimension object per short code is shared by all the members of that
                // dimension.
                kd.epm.eb.algo.olap.Dimension dimension = dimensions.computeIfAbsent(entry.getKey(),
                        k -> new kd.epm.eb.algo.olap.Dimension(k, algoConnection.getShortToNumber().get(k)));
                members.add(new MemberImpl(entry.getValue(), dimension, null));
            }
            result.add(new Cell(members.toArray(new Member[0]), value));
        }
        return new MdxResult(result);
    }

    /**
     * Keeps the cells whose members on the header dimensions, joined with '|', equal an allowed
     * row. Example: header [Entity, Account] with row [E1, A1] keeps only cells with Entity E1 and
     * Account A1. A null or empty relation, or a header naming a dimension outside this dataset,
     * returns the cells unchanged; a header with no rows keeps none.
     */
    private List<Map<String, String>> filterByRelation(List<Map<String, String>> cells, List<String[]> relation, Map<String, String> shortToNumber) {
        if (relation == null || relation.size() < 1) {
            return cells;
        }
        // Relations name dimensions by number while cells use short codes, hence the reverse map.
        Map<String, String> numberToShort = new HashMap<>(shortToNumber.size());
        shortToNumber.forEach((shortNumber, number) -> numberToShort.put(number, shortNumber));
        String[] header = relation.get(0);
        for (String dim : header) {
            // the first row names the dimensions; without it the combinations cannot be matched
            if (!numberToShort.containsKey(dim)) {
                return cells;
            }
        }
        Set<String> allowed = new LinkedHashSet<>(relation.size());
        for (int i = 1; i < relation.size(); i++) {
            allowed.add(String.join("|", relation.get(i)));
        }
        List<Map<String, String>> kept = new ArrayList<>(cells.size());
        for (Map<String, String> cell : cells) {
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < header.length; i++) {
                if (i > 0) {
                    key.append('|');
                }
                key.append(cell.get(numberToShort.get(header[i])));
            }
            if (allowed.contains(key.toString())) {
                kept.add(cell);
            }
        }
        return kept;
    }

    /**
     * `D`.`a`.`b` 或 `D` -> `b`：维度简码 D 与成员 b
     */
    static String[] lastMember(String memberMdx) {
        // The first backquoted part is the dimension and the last is the member, so path segments
        // in between are ignored; `D`.`a`.`b` gives [D, b], and fewer than two parts throws.
        List<String> parts = new ArrayList<>(4);
        Matcher m = Pattern.compile("`([^`]+)`").matcher(memberMdx);
        while (m.find()) {
            parts.add(m.group(1));
        }
        if (parts.size() < 2) {
            throw new IllegalArgumentException("not a member: " + memberMdx);
        }
        return new String[]{parts.get(0), parts.get(parts.size() - 1)};
    }

    /**
     * 规则右侧 mdx 的求值
     */
    private static class Expression {

        /**
         * Recursive-descent evaluator, one per cell evaluation. Precedence from lowest to highest
         * is OR, AND, comparison, + and -, * and /, unary minus, then primary. pos is its only
         * moving state; it only advances, except when a failed tuple attempt resets it.
         */
        private final String text;

        private final Map<String, String> cell;

        private final AlgoConnection connection;

        private int pos;

        Expression(String text, Map<String, String> cell, AlgoConnection connection) {
            this.text = text;
            this.cell = cell;
            this.connection = connection;
        }

        Object evaluate() throws OlapException {
            Object value = or();
            skip();
            // Leftover text after a full expression is an error, not ignored.
            if (pos < text.length()) {
                throw new OlapException("unsupported mdx at " + pos + ": " + text);
            }
            return value;
        }

        private Object or() throws OlapException {
            Object left = and();
            // Both sides are evaluated before truth is applied, with no short-circuit, so a parse
            // error on the right still throws.
            while (word("OR")) {
                Object right = and();
                left = truth(left) || truth(right);
            }
            return left;
        }

        private Object and() throws OlapException {
            Object left = compare();
            while (word("AND")) {
                Object right = compare();
                left = truth(left) && truth(right);
            }
            return left;
        }

        private Object compare() throws OlapException {
            Object left = add();
            // Two-character operators are tried first so that "<=" is not read as "<". At most one
            // comparison is taken, so a < b < c leaves "< c" unread, and evaluate rejects it.
            // Nulls compare as 0, so NULL = 0 is true.
            for (String op : new String[]{"<>", ">=", "<=", "=", ">", "<"}) {
                if (symbol(op)) {
                    int c = number(left).compareTo(number(add()));
                    switch (op) {
                        case "<>":
                            return c != 0;
                        case ">=":
                            return c >= 0;
                        case "<=":
                            return c <= 0;
                        case "=":
                            return c == 0;
                        case ">":
                            return c > 0;
                        default:
                            return c < 0;
                    }
                }
            }
            return left;
        }

        private Object add() throws OlapException {
            Object left = multiply();
            while (true) {
                if (symbol("+")) {
                    left = plus(left, multiply(), false);
                } else if (peek('-') && !text.startsWith("->", pos)) {
                    // A '-' that starts "->" belongs to a member pair, so it is not taken as
                    // subtraction.
                    pos++;
                    left = plus(left, multiply(), true);
                } else {
                    return left;
                }
            }
        }

        private Object multiply() throws OlapException {
            Object left = unary();
            while (true) {
                if (symbol("*")) {
                    Object right = unary();
                    // Any null operand makes the product null.
                    left = left == null || right == null ? null : number(left).multiply(number(right));
                } else if (symbol("/")) {
                    Object right = unary();
                    // Division by zero gives null instead of throwing; quotients keep 10 decimals
                    // rounded half-up, e.g. 1/3 = 0.3333333333.
                    left = left == null || right == null || number(right).signum() == 0 ? null
                            : number(left).divide(number(right), 10, RoundingMode.HALF_UP);
                } else {
                    return left;
                }
            }
        }

        private Object unary() throws OlapException {
            if (symbol("-")) {
                Object value = unary();
                // Negating null stays null.
                return value == null ? null : number(value).negate();
            }
            return primary();
        }

        private Object primary() throws OlapException {
            skip();
            if (pos >= text.length()) {
                throw new OlapException("incomplete mdx: " + text);
            }
            char c = text.charAt(pos);
            if (c == '(') {
                pos++;
                skip();
                // A parenthesis opening on a backquote is tried as a tuple first. If that fails,
                // pos is reset and the text is parsed as a grouped expression; e.g. (`A`->`x` + 1)
                // fails as a tuple at '+' and is then read as a sum.
                if (peek('`')) {
                    // a tuple of members, or an expression that starts with a member
                    int start = pos;
                    try {
                        return tuple(')');
                    } catch (OlapException e) {
                        pos = start;
                    }
                }
                Object value = or();
                expect(')');
                return value;
            }
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                // Digits and dots are read greedily and parsed as BigDecimal, so a literal carries
                // no sign or exponent.
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                return new BigDecimal(text.substring(start, pos));
            }
            if (c == '"' || c == '\'') {
                // Returns the text up to the next matching quote, with no escape handling.
                int end = text.indexOf(c, pos + 1);
                String value = text.substring(pos + 1, end);
                pos = end + 1;
                return value;
            }
            if (c == '`') {
                // A bare member replaces only its own dimension on the current cell: `A`->`y` on
                // {A=x, B=b} reads {A=y, B=b}.
                Map<String, String> members = new HashMap<>(cell);
                String[] member = member();
                members.put(member[0], member[1]);
                return connection.getValue(members);
            }
            if (word("NULL")) {
                return null;
            }
            if (word("IIF")) {
                expect('(');
                // Both branches are parsed and evaluated before one is chosen; a null or zero
                // condition counts as false.
                boolean condition = truth(or());
                expect(',');
                Object whenTrue = or();
                expect(',');
                Object whenFalse = or();
                expect(')');
                return condition ? whenTrue : whenFalse;
            }
            if (word("Value")) {
                expect('(');
                return tuple(')');
            }
            if (word("ToNumber")) {
                expect('(');
                Object value = or();
                expect(')');
                // Non-numeric text gives null rather than throwing.
                return value == null || value instanceof BigDecimal ? value : toNumber(value);
            }
            throw new OlapException("unsupported mdx at " + pos + ": " + text);
        }

        /**
         * 元组：逗号分隔的成员，替换当前单元上这些维度的成员后取值
         */
        private Object tuple(char close) throws OlapException {
            // Each member overrides its dimension, and a repeated dimension keeps the last one:
            // (`A`->`y`, `B`->`c`) on {A=x, B=b} reads {A=y, B=c}.
            Map<String, String> members = new HashMap<>(cell);
            do {
                String[] member = member();
                members.put(member[0], member[1]);
            } while (symbol(","));
            expect(close);
            return connection.getValue(members);
        }

        /**
         * Consumes backquoted segments joined by '.' or "->" and stops at anything else, then
         * hands the consumed text to lastMember, so `D`.`p`.`m` and `D` -> `m` both give [D, m].
         */
        private String[] member() throws OlapException {
            skip();
            int start = pos;
            while (pos < text.length()) {
                skip();
                if (!peek('`')) {
                    break;
                }
                int end = text.indexOf('`', pos + 1);
                pos = end + 1;
                skip();
                if (text.startsWith("->", pos)) {
                    pos += 2;
                } else if (peek('.')) {
                    pos++;
                } else {
                    break;
                }
            }
            try {
                return lastMember(text.substring(start, pos));
            } catch (IllegalArgumentException e) {
                throw new OlapException(e.getMessage());
            }
        }

        /**
         * A single null side counts as 0 and two nulls stay null: 5 + NULL = 5, NULL - 3 = -3,
         * NULL + NULL = null.
         */
        private Object plus(Object left, Object right, boolean minus) {
            if (left == null && right == null) {
                return null;
            }
            BigDecimal r = right == null ? BigDecimal.ZERO : number(right);
            return number(left).add(minus ? r.negate() : r);
        }

        /**
         * Null counts as 0, a boolean as 1 or 0, and unparsable text as 0; this lets sums and
         * comparisons treat empty cells as zero.
         */
        private BigDecimal number(Object value) {
            if (value == null) {
                return BigDecimal.ZERO;
            }
            if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            }
            if (value instanceof Boolean) {
                return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            BigDecimal decimal = toNumber(value);
            return decimal == null ? BigDecimal.ZERO : decimal;
        }

        private BigDecimal toNumber(Object value) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /**
         * Booleans are taken as they are; any other value is true only when it is non-null and
         * non-zero, so NULL and "0" are false.
         */
        private boolean truth(Object value) {
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            return value != null && number(value).signum() != 0;
        }

        private void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private boolean peek(char c) {
            skip();
            return pos < text.length() && text.charAt(pos) == c;
        }

        private boolean symbol(String s) {
            skip();
            if (text.startsWith(s, pos)) {
                pos += s.length();
                return true;
            }
            return false;
        }

        private boolean word(String w) {
            skip();
            // Case-insensitive, and it needs a non-alphanumeric character after the word, so
            // "ORDER" is not read as OR while "iif" matches IIF.
            if (text.regionMatches(true, pos, w, 0, w.length())) {
                int end = pos + w.length();
                if (end >= text.length() || !Character.isLetterOrDigit(text.charAt(end))) {
                    pos = end;
                    return true;
                }
            }
            return false;
        }

        private void expect(char c) throws OlapException {
            if (!peek(c)) {
                throw new OlapException("expected '" + c + "' at " + pos + ": " + text);
            }
            pos++;
        }
    }
}
