/*
 * Parses a rule formula string into an IExpress tree, moving a single left-to-right cursor, pos,
 * over the text. parseExpression reads operands through parseUnary and parsePrimary and collects
 * binary operators in reverse Polish order, then folds that order into BinaryExpr nodes.
 * Parentheses and function arguments recurse back into parseExpression. Named calls go to
 * buildFunction, which picks a dedicated expression class by name or falls back to OtherFun.
 * Syntax and argument errors throw ParseException with a localized message, and getExpr returns
 * null until parse succeeds.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AbstractFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateDifFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.FixMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.GetNameFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.GetNumberFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IsAttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MemberFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.PeriodShiftFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SimpleMemberSetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SingleMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.StringExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.YearValueFun;

/**
 * 规则公式解析。公式形如 MBR:[k1] = MBR:[k2] + MBR:[k3] * 2，其中：
 * <ul>
 * <li>MBR:[key] 或 [key]：规则右侧项（左侧目标）的成员key；</li>
 * <li>@Name[key](参数...)：规则函数，key 为函数key，参数中维度编码不带引号，成员写作 `成员`，文本写作 '文本'；</li>
 * <li>IF(条件, 值1, 值2)，值可为空；</li>
 * <li>运算符按优先级：or，and，比较（= == <> != > < >= <=），+ -，* /，一元负号；</li>
 * <li>数值，可带 % 后缀；null 等单词。</li>
 * </ul>
 * 运算符先按优先级转为逆波兰序（调度场算法），再由逆波兰序组装表达式树。
 */
public class Parse2RPN {

    private final String formula;

    /**
     * Cursor into formula; each reader advances it past what it consumed, and parse resets it to
     * 0.
     */
    private int pos;

    private IExpress expr;

    public Parse2RPN(String formula) {
        this.formula = formula;
    }

    public IExpress getExpr() {
        return expr;
    }

    public void parse() {
        // A null, empty or blank formula fails at once.
        if (formula == null || formula.trim().isEmpty()) {
            throw error(ResManager.loadKDString("公式为空。", "Parse2RPN_1", "epm-eb-olap"));
        }
        pos = 0;
        expr = parseExpression();
        skipBlank();
        // peekOperator has already skipped blanks, so any character left means the text after a
        // complete expression is not an operator, e.g. "1 2" stops at "2".
        if (pos < formula.length()) {
            throw error(ResManager.loadResFormat("解析出错,位置%1附近有多余的内容：%2", "Parse2RPN_2", "epm-eb-olap",
                    pos, formula.substring(pos)));
        }
    }

    // ------------------------------------------------------------ operators (shunting-yard)

    private static int precedence(String op) {
        // A lower number binds looser: or, then and, then comparisons, then + -, then * /. A word
        // operator such as AND is lowercased before the lookup.
        switch (op.toLowerCase()) {
            case "or":
                return 1;
            case "and":
                return 2;
            case "=":
            case "==":
            case "<>":
            case "!=":
            case ">":
            case "<":
            case ">=":
            case "<=":
                return 3;
            case "+":
            case "-":
                return 4;
            case "*":
            case "/":
                return 5;
            default:
                return -1;
        }
    }

    /**
     * 读取一个由运算符连接的表达式：操作数与运算符先转为逆波兰序，再组装成树
     */
    private IExpress parseExpression() {
        List<Object> output = new ArrayList<>(16);
        List<String> ops = new ArrayList<>(8);
        output.add(parseUnary());
        while (true) {
            String op = peekOperator();
            if (op == null) {
                break;
            }
            // opLength is set by the peekOperator call just above, so this line must follow that
            // call directly.
            pos += opLength;
            int p = precedence(op);
            // Operators of equal or higher precedence are popped first, which makes operators of
            // one level left-associative. For example, 1 - 2 - 3 gives the output 1 2 - 3 -, which
            // means (1-2)-3.
            while (!ops.isEmpty() && precedence(ops.get(ops.size() - 1)) >= p) {
                output.add(ops.remove(ops.size() - 1));
            }
            ops.add(op);
            // A unary minus after an operator is handled by parseUnary, e.g. a * -1.
            output.add(parseUnary());
        }
        while (!ops.isEmpty()) {
            output.add(ops.remove(ops.size() - 1));
        }
        // 逆波兰序组装
        List<IExpress> stack = new ArrayList<>(8);
        for (Object item : output) {
            if (item instanceof String) {
                // The right operand is popped first because it was pushed last, e.g. output a b c
                // * + builds a + (b * c).
                IExpress right = stack.remove(stack.size() - 1);
                IExpress left = stack.remove(stack.size() - 1);
                stack.add(new BinaryExpr(((String) item).toLowerCase(), left, right));
            } else {
                stack.add((IExpress) item);
            }
        }
        // Each binary operator consumes two operands and pushes one, and there is one more operand
        // than operators, so exactly one tree remains.
        return stack.get(0);
    }

    /** 最近一次识别出的运算符在公式中所占的长度 */
    private int opLength;

    /**
     * 识别当前位置的运算符，&& 与 || 记作 and 与 or；没有运算符时返回 null
     */
    private String peekOperator() {
        // Blanks are skipped even when no operator follows, leaving pos at the next token for the
        // caller.
        skipBlank();
        if (pos >= formula.length()) {
            return null;
        }
        // Two-character symbols come first, so >= is not read as > followed by =.
        String[] symbols = {">=", "<=", "<>", "!=", "==", "&&", "||", "=", ">", "<", "+", "-", "*", "/"};
        for (String s : symbols) {
            if (formula.startsWith(s, pos)) {
                opLength = s.length();
                if ("&&".equals(s)) {
                    return "and";
                }
                if ("||".equals(s)) {
                    return "or";
                }
                return s;
            }
        }
        for (String word : new String[]{"and", "or"}) {
            // Word operators match in any case but need a following whitespace character. So order
            // is not read as or, and a word at the very end of the formula is not an operator.
            if (formula.regionMatches(true, pos, word, 0, word.length())) {
                int end = pos + word.length();
                if (end < formula.length() && Character.isWhitespace(formula.charAt(end))) {
                    opLength = word.length();
                    return word;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------ operands

    private IExpress parseUnary() {
        skipBlank();
        // A minus directly before a digit folds into a negative NumberExpr built from the number's
        // text. Otherwise the operand is multiplied by -1, e.g. -[k] gives -1 * [k].
        if (pos < formula.length() && formula.charAt(pos) == '-') {
            pos++;
            skipBlank();
            if (pos < formula.length() && Character.isDigit(formula.charAt(pos))) {
                NumberExpr number = readNumber();
                return new NumberExpr("-" + number.toString());
            }
            return new BinaryExpr("*", new NumberExpr("-1"), parseUnary());
        }
        if (pos < formula.length() && formula.charAt(pos) == '+') {
            // A leading plus is dropped.
            pos++;
        }
        return parsePrimary();
    }

    private IExpress parsePrimary() {
        skipBlank();
        if (pos >= formula.length()) {
            throw error(ResManager.loadKDString("解析出错,公式不完整。", "Parse2RPN_3", "epm-eb-olap"));
        }
        char c = formula.charAt(pos);
        // Parentheses restart a full expression, so precedence starts afresh inside them.
        if (c == '(') {
            pos++;
            IExpress inner = parseExpression();
            expect(')');
            return inner;
        }
        if (Character.isDigit(c) || c == '.') {
            return readNumber();
        }
        if (c == '\'' || c == '"') {
            return new StringExpr(readQuoted(c));
        }
        if (c == '`') {
            return new WordExpr(readQuoted('`'));
        }
        if (c == '[') {
            return new MdxMemberExpr(readBracketKey());
        }
        // Checked before the letter case, so MBR:[key] is not read as an identifier named MBR.
        if (formula.regionMatches(true, pos, "MBR:", 0, 4)) {
            pos += 4;
            skipBlank();
            return new MdxMemberExpr(readBracketKey());
        }
        if (c == '@' || Character.isLetter(c) || c == '_' || c == '$') {
            return parseWordOrFunction();
        }
        throw error(ResManager.loadResFormat("解析出错,无法识别的字符：%1", "Parse2RPN_4", "epm-eb-olap", String.valueOf(c)));
    }

    private IExpress parseWordOrFunction() {
        int start = pos;
        // start stays on the @, so baseStr keeps it, e.g. @Sum[f1](a) is kept whole.
        boolean at = formula.charAt(pos) == '@';
        if (at) {
            pos++;
        }
        String name = readIdentifier();
        String key = null;
        skipBlank();
        if (pos < formula.length() && formula.charAt(pos) == '[') {
            key = readBracketKey();
            skipBlank();
        }
        if (pos < formula.length() && formula.charAt(pos) == '(') {
            pos++;
            List<IExpress> args = parseArgs();
            String baseStr = formula.substring(start, pos);
            return buildFunction(name, key, args, baseStr);
        }
        // Without parentheses only a plain word is allowed; @Name or Name[key] alone is a function
        // lacking its argument list.
        if (at || key != null) {
            throw error(ResManager.loadResFormat("解析出错,函数%1缺少参数。", "Parse2RPN_5", "epm-eb-olap", name));
        }
        return new WordExpr(name);
    }

    /**
     * 读取到右括号为止的参数，空参数为 null
     */
    private List<IExpress> parseArgs() {
        List<IExpress> args = new ArrayList<>(4);
        skipBlank();
        // A parenthesis that closes at once gives an empty list, not one null argument.
        if (pos < formula.length() && formula.charAt(pos) == ')') {
            pos++;
            return args;
        }
        while (true) {
            skipBlank();
            // At the end of the text, c becomes ')', so an empty argument is recorded before the
            // missing-parenthesis error below.
            char c = pos < formula.length() ? formula.charAt(pos) : ')';
            if (c == ',' || c == ')') {
                // Empty arguments are kept as null in their position, e.g. f(a,,b) gives a, null,
                // b and f(a,) gives a, null.
                args.add(null);
            } else {
                args.add(parseExpression());
            }
            skipBlank();
            if (pos >= formula.length()) {
                throw error(ResManager.loadKDString("解析出错,缺少右括号。", "Parse2RPN_6", "epm-eb-olap"));
            }
            c = formula.charAt(pos++);
            if (c == ')') {
                return args;
            }
            if (c != ',') {
                throw error(ResManager.loadResFormat("解析出错,位置%1应为逗号或右括号。", "Parse2RPN_7", "epm-eb-olap", pos - 1));
            }
        }
    }

    private IExpress buildFunction(String name, String key, List<IExpress> args, String baseStr) {
        IExpress fun;
        // Names match in any case, e.g. IF, If and if all build an IfExpr.
        switch (name.toLowerCase()) {
            case "if":
            case "iif":
                fun = buildIf(args);
                break;
            case "datedif":
                checkArgSize(name, args, 3);
                fun = new DateDifFun(args.get(0), args.get(1), args.get(2));
                break;
            case "date":
                checkArgSize(name, args, 1);
                fun = new DateExpr(textOf(args.get(0)));
                break;
            case "getname":
                checkArgSize(name, args, 2);
                GetNameFun getName = new GetNameFun();
                getName.setDimNumber(textOf(args.get(0)));
                getName.setMemberExpr(toSingleMember(getName.getDimNumber(), args.get(1)));
                fun = getName;
                break;
            case "getnumber":
                checkArgSize(name, args, 2);
                GetNumberFun getNumber = new GetNumberFun();
                getNumber.setDimNumber(textOf(args.get(0)));
                getNumber.setMemberExpr(toSingleMember(getNumber.getDimNumber(), args.get(1)));
                fun = getNumber;
                break;
            case "isattribute":
                checkArgSize(name, args, 3);
                IsAttributeFun isAttribute = new IsAttributeFun();
                isAttribute.setDimNumber(textOf(args.get(0)));
                isAttribute.setAttribute(textOf(args.get(1)));
                isAttribute.setAttributeValue(textOf(args.get(2)));
                fun = isAttribute;
                break;
            case "member":
                fun = buildMember(name, key, args);
                break;
            case "yearvalue":
                fun = buildYearValue(name, key, args);
                break;
            case "periodshift":
                checkArgSize(name, args, 2);
                fun = new PeriodShiftFun(args);
                break;
            default:
                // Arguments are stored after resolveSetArgs, while baseStr keeps the text as
                // written.
                fun = new OtherFun(name, key, baseStr, resolveSetArgs(key, args));
                break;
        }
        // The function key and original text are set on each AbstractFun result, such as DateExpr
        // and PeriodShiftFun; other results keep only what their builder set.
        if (fun instanceof AbstractFun) {
            ((AbstractFun) fun).setFunKey(key);
            ((AbstractFun) fun).setBaseStr(baseStr);
        }
        return fun;
    }

    private IExpress buildIf(List<IExpress> args) {
        // The condition is required, but either output may be empty, e.g. IF(a>1,,0) gives a null
        // left output.
        if (args.size() != 3 || args.get(0) == null) {
            throw error(ResManager.loadKDString("解析出错,IF表达式需要条件和两个输出。", "Parse2RPN_8", "epm-eb-olap"));
        }
        IfExpr ifExpr = new IfExpr();
        ifExpr.setCondition(args.get(0));
        ifExpr.setLeft(args.get(1));
        ifExpr.setRight(args.get(2));
        return ifExpr;
    }

    private IExpress buildMember(String name, String key, List<IExpress> args) {
        checkArgSize(name, args, 2);
        MemberFun member = new MemberFun();
        member.setFunKey(key);
        member.setDimNumber(textOf(args.get(0)));
        IExpress source = args.get(1);
        // The second argument decides how the member is given: a member reference, a quoted text,
        // or otherwise a set function for the dimension named in the first argument.
        if (source instanceof MdxMemberExpr) {
            member.setDimGroup((MdxMemberExpr) source);
        } else if (source instanceof StringExpr) {
            member.setFixString((StringExpr) source);
        } else {
            member.setStringFun(toSetFun(member.getDimNumber(), key, source));
        }
        return member;
    }

    private IExpress buildYearValue(String name, String key, List<IExpress> args) {
        checkArgSize(name, args, 4);
        // Each of the four positions is fixed: a member reference, then the year offset, the
        // specified period and the relation, all three read as text.
        if (!(args.get(0) instanceof MdxMemberExpr)) {
            throw error(ResManager.loadKDString("解析出错,YearValue第1个参数必须是成员。", "Parse2RPN_9", "epm-eb-olap"));
        }
        YearValueFun yearValue = new YearValueFun();
        yearValue.setFunctionName(name);
        yearValue.setFunctionKey(key);
        yearValue.setMemberExpr((MdxMemberExpr) args.get(0));
        yearValue.setYearoffset(textOf(args.get(1)));
        yearValue.setSpecifiedperiod(textOf(args.get(2)));
        String relation = textOf(args.get(3));
        if (relation != null && !relation.trim().isEmpty()) {
            // The third dimension argument is a nested function written inside quotes.
            Parse2RPN child = new Parse2RPN(relation);
            // The relation text is parsed by its own parser. Its root must be a set function or
            // the SimpleMemberSetFun word, and no dimension is filled in for it.
            child.parse();
            yearValue.setRelationfun(toSetFun(null, key, child.getExpr()));
        }
        return yearValue;
    }

    /**
     * 函数参数中的 SimpleMemberSetFun 占位词代表函数配置中的成员集合，维度取自前一个维度参数
     */
    private List<IExpress> resolveSetArgs(String key, List<IExpress> args) {
        List<IExpress> resolved = new ArrayList<>(args.size());
        // The most recent non-null word argument is taken as the dimension for a later
        // placeholder, e.g. (Account, SimpleMemberSetFun) gives a set on Account. A placeholder
        // before any word gets a null dimension.
        String dimNumber = null;
        for (IExpress arg : args) {
            // The placeholder match is exact and case-sensitive.
            if (arg instanceof WordExpr && "SimpleMemberSetFun".equals(((WordExpr) arg).getName())) {
                SimpleMemberSetFun set = new SimpleMemberSetFun(key);
                set.setDimNumber(dimNumber);
                set.setFunKey(key);
                resolved.add(set);
                continue;
            }
            if (arg instanceof WordExpr && !((WordExpr) arg).isNull()) {
                dimNumber = ((WordExpr) arg).getName();
            }
            resolved.add(arg);
        }
        return resolved;
    }

    private SetFun toSetFun(String dimNumber, String key, IExpress express) {
        if (express instanceof WordExpr && "SimpleMemberSetFun".equals(((WordExpr) express).getName())) {
            SimpleMemberSetFun set = new SimpleMemberSetFun(key);
            set.setDimNumber(dimNumber);
            set.setFunKey(key);
            return set;
        }
        if (express instanceof SetFun) {
            // A dimension already on the set is kept; the given one only fills a gap.
            if (dimNumber != null && ((SetFun) express).getDimNumber() == null) {
                ((SetFun) express).setDimNumber(dimNumber);
            }
            return (SetFun) express;
        }
        throw error(ResManager.loadResFormat("解析出错,参数%1必须是成员集合函数。", "Parse2RPN_10", "epm-eb-olap", String.valueOf(express)));
    }

    private SingleMemberExpr toSingleMember(String dimNumber, IExpress express) {
        if (express instanceof SingleMemberExpr) {
            return (SingleMemberExpr) express;
        }
        // Any word, bare or back-quoted, becomes a fixed member of the given dimension.
        if (express instanceof WordExpr) {
            return new FixMemberExpr(dimNumber, ((WordExpr) express).getName());
        }
        throw error(ResManager.loadResFormat("解析出错,参数%1必须是单个成员。", "Parse2RPN_11", "epm-eb-olap", String.valueOf(express)));
    }

    private String textOf(IExpress express) {
        // An empty argument yields null text rather than an error.
        if (express == null) {
            return null;
        }
        if (express instanceof StringExpr) {
            return ((StringExpr) express).getValue();
        }
        if (express instanceof WordExpr) {
            return ((WordExpr) express).getName();
        }
        if (express instanceof NumberExpr) {
            // Numbers become text through toString.
            return express.toString();
        }
        throw error(ResManager.loadResFormat("解析出错,参数%1必须是文本。", "Parse2RPN_12", "epm-eb-olap", String.valueOf(express)));
    }

    private void checkArgSize(String name, List<IExpress> args, int size) {
        if (args.size() != size) {
            throw error(ResManager.loadResFormat("解析出错,函数%1需要%2个参数。", "Parse2RPN_13", "epm-eb-olap", name, size));
        }
    }

    // ------------------------------------------------------------ lexical

    private void skipBlank() {
        while (pos < formula.length() && Character.isWhitespace(formula.charAt(pos))) {
            pos++;
        }
    }

    private void expect(char c) {
        skipBlank();
        if (pos >= formula.length() || formula.charAt(pos) != c) {
            throw error(ResManager.loadResFormat("解析出错,缺少“%1”。", "Parse2RPN_14", "epm-eb-olap", String.valueOf(c)));
        }
        pos++;
    }

    private NumberExpr readNumber() {
        int start = pos;
        // Digits and dots are taken without counting the dots, and an optional % suffix is kept in
        // the text passed to NumberExpr.
        while (pos < formula.length() && (Character.isDigit(formula.charAt(pos)) || formula.charAt(pos) == '.')) {
            pos++;
        }
        if (pos < formula.length() && formula.charAt(pos) == '%') {
            pos++;
        }
        try {
            return new NumberExpr(formula.substring(start, pos));
        } catch (NumberFormatException e) {
            throw error(ResManager.loadResFormat("解析出错,数值格式不正确：%1", "Parse2RPN_15", "epm-eb-olap", formula.substring(start, pos)));
        }
    }

    private String readQuoted(char quote) {
        int start = ++pos;
        // The text ends at the next matching quote character, and no escape sequence is
        // recognised.
        int end = formula.indexOf(quote, start);
        if (end < 0) {
            throw error(ResManager.loadKDString("解析出错,引号不成对。", "Parse2RPN_16", "epm-eb-olap"));
        }
        pos = end + 1;
        return formula.substring(start, end);
    }

    private String readBracketKey() {
        expect('[');
        int end = formula.indexOf(']', pos);
        if (end < 0) {
            throw error(ResManager.loadKDString("解析出错,方括号不成对。", "Parse2RPN_17", "epm-eb-olap"));
        }
        // The text up to the first ] is the key, trimmed, so [ k1 ] gives k1; brackets do not
        // nest.
        String key = formula.substring(pos, end).trim();
        pos = end + 1;
        return key;
    }

    private String readIdentifier() {
        int start = pos;
        while (pos < formula.length()) {
            char c = formula.charAt(pos);
            // Dots and $ count as identifier characters, so a name like a.b or $account is read
            // whole.
            if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$') {
                pos++;
            } else {
                break;
            }
        }
        // Fails when the cursor is not on an identifier character, e.g. @ followed by (.
        if (start == pos) {
            throw error(ResManager.loadKDString("解析出错,缺少函数名。", "Parse2RPN_18", "epm-eb-olap"));
        }
        return formula.substring(start, pos);
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw error(...).
     */
    private ParseException error(String message) {
        return new ParseException(message);
    }
}
