/*
 * Helpers for the rule expression parser: building quoted MDX member names, finding the dimension
 * an expression refers to, and checking that an expression yields a permitted type.
 */
package kd.epm.eb.olap.impl.execute.impl.expr;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AbstractFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

public class ParseUtils {

    private ParseUtils() {
    }

    /**
     * 由维度简码和"!"分隔的长编码生成 mdx 成员名：维度"A"和长编码"x!y"得到 `A`.`x`.`y`
     */
    public static String genLongNumberMdx(String dimShortNumber, String longNumber) {
        StringBuilder sb = new StringBuilder();
        sb.append('`').append(dimShortNumber).append('`');
        // Each segment is wrapped in backticks as it stands; an empty long number gives one empty
        // segment, as in `A`.``.
        for (String number : longNumber.split("!")) {
            sb.append('.').append('`').append(number).append('`');
        }
        return sb.toString();
    }

    /**
     * 取表达式（函数）所引用的维度：成员或集合函数取自身维度，其他函数取校验时登记的引用维度
     */
    public static String getExpressDimNumber(IExpress express, Map<String, String> functionRefDimension) {
        // SetFun is tested before AbstractFun, so it answers with its own dimension; for other
        // functions, a key not registered during checking gives null.
        if (express instanceof SetFun) {
            return ((SetFun) express).getDimNumber();
        }
        if (express instanceof AbstractFun) {
            return functionRefDimension.get(((AbstractFun) express).getFunKey());
        }
        // Any other expression type is handed to ParseExceptionCatcher with its simple class name.
        ParseExceptionCatcher.throwUnsupportedFunctionTypeException(express.getClass().getSimpleName());
        return null;
    }

    /**
     * IF 的输出必须是数值或 null
     */
    public static void checkReturnIsNumberORNull(IExpress express, CheckEnvironment env) {
        FunReturnType returnType = express.getReturnType(env);
        // Numeric and Word pass; String, Boolean, Date or a null return type raise ParseException.
        if (returnType != FunReturnType.Numeric && returnType != FunReturnType.Word) {
            throw new ParseException(ResManager.loadKDString("解析出错,IF表达式的输出必须是数值或null。", "ParseUtils_1", "epm-eb-olap"));
        }
    }
}
