/*
 * Turns a function name into the matching RuleFunction subclass, either by constructing a new
 * object or by converting an existing instance. RuleFunctionEnum maps the name to a case.
 * getFunction builds new instances, with or without key and config. fromJsonString deserializes
 * JSON into a plain RuleFunction and passes it to getRealFunction, which creates the subclass and
 * copies key, display text, rule id and the compressed config onto it. Names that match none of
 * the sixteen listed cases fall back to the base RuleFunction. All three switches list the same
 * cases and must be extended together when a function type is added.
 */
package kd.epm.eb.common.rule.ruleFunction;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

import org.jetbrains.annotations.NotNull;

public class RuleFunctionFactory {

    /**
     * Creates an instance with only its name set; key, config and rule id are left for the caller
     * to fill.
     */
    public static RuleFunction getFunction(@NotNull String functionName) {
        RuleFunctionEnum functionEnum = RuleFunctionEnum.getFunctionEnumByName(functionName);
        switch (functionEnum) {
            case Attribute:
                return new AttributeRuleFunction(functionName);
            case IsAttribute:
                return new IsAttributeRuleFunction(functionName);
            case GetAttribute:
                return new GetAttributeRuleFunction(functionName);
            case Sibling:
                return new SiblingRuleFunction(functionName);
            case Children:
                return new ChildrenRuleFunction(functionName);
            case Relative:
                return new RelativeRuleFunction(functionName);
            case Ancestor:
                return new AncestorRuleFunction(functionName);
            case Parent:
                return new ParentRuleFunction(functionName);
            case CurrMBR:
                return new CurrMBRRuleFunction(functionName);
            case List:
                return new ListRuleFunction(functionName);
            case Date:
                return new DateRuleFunction(functionName);
            case YearValue:
                return new YearValueRuleFunction(functionName);
            case GetNumber:
                return new GetNumberRuleFunction(functionName);
            case GetName:
                return new GetNameRuleFunction(functionName);
            case Member:
                return new MemberRuleFunction(functionName);
            case XRange:
                return new XRangeRuleFunction(functionName);
            default:
                return new RuleFunction(functionName);
        }
    }

    /**
     * Same mapping as above, but the constructor also stores the key and compresses
     * functionInfoStr, or stores an empty string when it is null.
     */
    public static RuleFunction getFunction(@NotNull String functionKey, String functionInfoStr, @NotNull String functionName) {
        RuleFunctionEnum functionEnum = RuleFunctionEnum.getFunctionEnumByName(functionName);
        switch (functionEnum) {
            case Attribute:
                return new AttributeRuleFunction(functionKey, functionInfoStr, functionName);
            case IsAttribute:
                return new IsAttributeRuleFunction(functionKey, functionInfoStr, functionName);
            case GetAttribute:
                return new GetAttributeRuleFunction(functionKey, functionInfoStr, functionName);
            case Sibling:
                return new SiblingRuleFunction(functionKey, functionInfoStr, functionName);
            case Children:
                return new ChildrenRuleFunction(functionKey, functionInfoStr, functionName);
            case Relative:
                return new RelativeRuleFunction(functionKey, functionInfoStr, functionName);
            case Ancestor:
                return new AncestorRuleFunction(functionKey, functionInfoStr, functionName);
            case Parent:
                return new ParentRuleFunction(functionKey, functionInfoStr, functionName);
            case CurrMBR:
                return new CurrMBRRuleFunction(functionKey, functionInfoStr, functionName);
            case List:
                return new ListRuleFunction(functionKey, functionInfoStr, functionName);
            case Date:
                return new DateRuleFunction(functionKey, functionInfoStr, functionName);
            case YearValue:
                return new YearValueRuleFunction(functionKey, functionInfoStr, functionName);
            case GetNumber:
                return new GetNumberRuleFunction(functionKey, functionInfoStr, functionName);
            case GetName:
                return new GetNameRuleFunction(functionKey, functionInfoStr, functionName);
            case Member:
                return new MemberRuleFunction(functionKey, functionInfoStr, functionName);
            case XRange:
                return new XRangeRuleFunction(functionKey, functionInfoStr, functionName);
            default:
                return new RuleFunction(functionKey, functionInfoStr, functionName);
        }
    }


    public static RuleFunction fromJsonString(String funStr) {
        // Deserialization yields a plain RuleFunction whatever name the JSON carries, so subclass
        // overrides take effect only after the conversion below.
        RuleFunction ruleFunction = SerializationUtils.fromJsonString(funStr, RuleFunction.class);
        return getRealFunction(ruleFunction);
    }

    /**
     * For each listed name this returns a new object rather than the argument. For any other name
     * the same instance comes back unchanged.
     */
    public static RuleFunction getRealFunction(RuleFunction ruleFunction) {
        String functionName = ruleFunction.getFunctionName();
        RuleFunctionEnum functionEnum = RuleFunctionEnum.getFunctionEnumByName(functionName);
        switch (functionEnum) {
            case Attribute:
                return toChildFun(new AttributeRuleFunction(functionName), ruleFunction);
            case IsAttribute:
                return toChildFun(new IsAttributeRuleFunction(functionName), ruleFunction);
            case GetAttribute:
                return toChildFun(new GetAttributeRuleFunction(functionName), ruleFunction);
            case Sibling:
                return toChildFun(new SiblingRuleFunction(functionName), ruleFunction);
            case Children:
                return toChildFun(new ChildrenRuleFunction(functionName), ruleFunction);
            case Relative:
                return toChildFun(new RelativeRuleFunction(functionName), ruleFunction);
            case Ancestor:
                return toChildFun(new AncestorRuleFunction(functionName), ruleFunction);
            case Parent:
                return toChildFun(new ParentRuleFunction(functionName), ruleFunction);
            case CurrMBR:
                return toChildFun(new CurrMBRRuleFunction(functionName), ruleFunction);
            case List:
                return toChildFun(new ListRuleFunction(functionName), ruleFunction);
            case Date:
                return toChildFun(new DateRuleFunction(functionName), ruleFunction);
            case YearValue:
                return toChildFun(new YearValueRuleFunction(functionName), ruleFunction);
            case GetNumber:
                return toChildFun(new GetNumberRuleFunction(functionName), ruleFunction);
            case GetName:
                return toChildFun(new GetNameRuleFunction(functionName), ruleFunction);
            case Member:
                return toChildFun(new MemberRuleFunction(functionName), ruleFunction);
            case XRange:
                return toChildFun(new XRangeRuleFunction(functionName), ruleFunction);
            default:
                return ruleFunction;
        }
    }

    /**
     * Copies the state that identifies and configures a function; refMembs is not copied. The
     * display text is read through getFunctionShowStr, so the copy gains a leading '@' if it
     * lacked one.
     */
    private static RuleFunction toChildFun(RuleFunction childFun, RuleFunction ruleFunction) {
        childFun.setFunctionKey(ruleFunction.getFunctionKey());
        childFun.setFunctionShowStr(ruleFunction.getFunctionShowStr());
        childFun.setBizRuleId(ruleFunction.getBizRuleId());
        // The compressed config is copied as is, which avoids decoding and encoding it again.
        childFun.setCompFuncInfoStr(ruleFunction.getCompFuncInfoStr());
        return childFun;
    }

}
