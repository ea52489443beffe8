/*
 * Maps a function name to a FunCalc: getFunCalc upper-cases the name, checks the argument count,
 * and wraps the function body in an anonymous FunCalc through number, bool or of, which also fix
 * the return type. Arguments are evaluated only when the returned FunCalc's calc runs. toNumber
 * and toBoolean turn the raw argument values into BigDecimal and boolean. IF is built separately
 * because its return type depends on its branches.
 */
package kd.epm.eb.business.expr.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * 审核公式的函数：ABS、SUM、MAX、MIN、ROUND、AND、OR、NOT、NOTNULL、IF（名称不区分大小写）。
 * 空值在数值运算中按 0 计，在比较外的逻辑中按 false 计。
 */
public class FunCalcFactory {
    private static final FunCalcFactory instance = new FunCalcFactory();

    public static FunCalcFactory getInstance() {
        return instance;
    }

    public FunCalc getFunCalc(String funName, IExpress[] args) {
        // Locale.ENGLISH keeps the upper-casing of names independent of the default locale; a null
        // name becomes empty and ends in the unsupported-function error.
        String name = funName == null ? "" : funName.toUpperCase(Locale.ENGLISH);
        switch (name) {
            case "ABS":
                return number(name, args, 1, 1, (e, a) -> toNumber(a[0].calc(e)).abs());
            case "SUM":
                // A max of -1 leaves the count unbounded; nulls add 0, so SUM(2, null, 3.5) gives
                // 5.5.
                return number(name, args, 1, -1, (e, a) -> {
                    BigDecimal sum = BigDecimal.ZERO;
                    for (IExpress arg : a) {
                        sum = sum.add(toNumber(arg.calc(e)));
                    }
                    return sum;
                });
            case "MAX":
                return number(name, args, 1, -1, (e, a) -> {
                    BigDecimal max = null;
                    for (IExpress arg : a) {
                        BigDecimal value = toNumber(arg.calc(e));
                        // The first value seeds the result and a tie keeps the earlier value;
                        // since at least one argument is required, the result is never null.
                        max = max == null || value.compareTo(max) > 0 ? value : max;
                    }
                    return max;
                });
            case "MIN":
                return number(name, args, 1, -1, (e, a) -> {
                    BigDecimal min = null;
                    for (IExpress arg : a) {
                        BigDecimal value = toNumber(arg.calc(e));
                        min = min == null || value.compareTo(min) < 0 ? value : min;
                    }
                    return min;
                });
            case "ROUND":
                // The scale is the second argument's intValue, so 2.7 acts as 2. ROUND(2.345, 2)
                // gives 2.35, and a negative scale rounds left of the point, so ROUND(1250, -2)
                // gives 1.3E+3.
                return number(name, args, 2, 2, (e, a) -> toNumber(a[0].calc(e)).setScale(toNumber(a[1].calc(e)).intValue(), RoundingMode.HALF_UP));
            case "AND":
                // Evaluation stops at the first false argument, so later arguments are not
                // computed.
                return bool(name, args, 1, -1, (e, a) -> {
                    for (IExpress arg : a) {
                        if (!toBoolean(arg.calc(e))) {
                            return false;
                        }
                    }
                    return true;
                });
            case "OR":
                // Evaluation stops at the first true argument.
                return bool(name, args, 1, -1, (e, a) -> {
                    for (IExpress arg : a) {
                        if (toBoolean(arg.calc(e))) {
                            return true;
                        }
                    }
                    return false;
                });
            case "NOT":
                return bool(name, args, 1, 1, (e, a) -> !toBoolean(a[0].calc(e)));
            case "NOTNULL":
                // Tests the raw value, before any null-to-0 or null-to-false conversion.
                return bool(name, args, 1, 1, (e, a) -> a[0].calc(e) != null);
            case "IF":
                check(name, args, 3, 3);
                return new FunCalc(name, args) {
                    @Override
                    public Object calc(Evaluator evaluator) {
                        // Only the chosen branch is computed.
                        return toBoolean(getArgs()[0].calc(evaluator)) ? getArgs()[1].calc(evaluator) : getArgs()[2].calc(evaluator);
                    }

                    @Override
                    public Type getReturnType() {
                        // Branches of different types give All, e.g. one Number and one Boolean.
                        return getArgs()[1].getReturnType() == getArgs()[2].getReturnType() ? getArgs()[1].getReturnType() : Type.All;
                    }
                };
            default:
                // The message carries funName as passed, not the upper-cased form.
                throw new KDBizException(String.format(ResManager.loadKDString("不支持的函数：%s", "FunCalcFactory_0", "epm-eb-business"), funName));
        }
    }

    /**
     * 数值：BigDecimal 原样，其它数字和数字文本转换，空值及不能转换的文本按 0
     */
    public static BigDecimal toNumber(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Going through the text keeps the decimal as printed, e.g. Double 0.1 becomes exactly
            // 0.1.
            return new BigDecimal(value.toString());
        }
        try {
            // Text is trimmed, so " 12.5 " gives 12.5, while "abc" or a Boolean gives 0.
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // A non-Boolean value counts as true only for the text "true" in any letter case; the
        // number 1 and null both give false.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    private interface Body {
        Object apply(Evaluator evaluator, IExpress[] args);
    }

    private static FunCalc number(String name, IExpress[] args, int min, int max, Body body) {
        return of(name, args, min, max, Type.Number, body);
    }

    private static FunCalc bool(String name, IExpress[] args, int min, int max, Body body) {
        return of(name, args, min, max, Type.Boolean, body);
    }

    /**
     * The count is checked when the FunCalc is built, so a wrong count fails in getFunCalc rather
     * than in calc.
     */
    private static FunCalc of(String name, IExpress[] args, int min, int max, Type type, Body body) {
        check(name, args, min, max);
        return new FunCalc(name, args) {
            @Override
            public Object calc(Evaluator evaluator) {
                return body.apply(evaluator, getArgs());
            }

            @Override
            public Type getReturnType() {
                return type;
            }
        };
    }

    private static void check(String name, IExpress[] args, int min, int max) {
        // A null array counts as no arguments and fails a minimum of 1 or more.
        int count = args == null ? 0 : args.length;
        if (count < min || (max >= 0 && count > max)) {
            throw new KDBizException(String.format(ResManager.loadKDString("函数%s的参数个数不正确。", "FunCalcFactory_1", "epm-eb-business"), name));
        }
    }
}
