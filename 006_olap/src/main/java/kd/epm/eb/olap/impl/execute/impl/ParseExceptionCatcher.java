/*
 * Supplies the localized messages for validation failures found while parsing rule expressions.
 * There are two kinds of helper. The throw methods build a message and raise a ParseException at
 * once, so a call to them never returns normally. The load methods only return the message text,
 * so the caller decides when and how to report it. Each localized message is looked up by a
 * resource key in the epm-eb-olap project with the Chinese text as its default, and the templated
 * ones fill %1 and %2 from the arguments in order.
 */
package kd.epm.eb.olap.impl.execute.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * Has no fields and only static members, so nothing is shared between calls and no instance is
 * ever needed.
 */
public class ParseExceptionCatcher {

	/**
	 * The void return type is only nominal: control always leaves through the exception. Since no
	 * throws clause is declared, ParseException must be an unchecked exception.
	 */
	public static void throwRelationFunNotInSumRangeException() {
		// The empty Object array passes no format arguments, so the text is used without any
		// placeholder substitution.
		throw new ParseException(ResManager.loadKDString("关系函数必须嵌套在SumRange函数中使用。",
				"ParseExceptionCatcher_1", "epm-eb-olap",new Object[0]));
	}

	public static void throwRelationFunDimNotEqualsParentException(String parentDimNumber,
			String dimNumber) {
		// The parameters arrive as (parent, current), but dimNumber fills %1, the current
		// function's dimension, and parentDimNumber fills %2. Swapping the arguments at a call
		// site would swap the two dimension names shown to the user.
		throw new ParseException(ResManager.loadResFormat("关系函数嵌套时，维度必须与父函数对应维度相同。当前函数维度“%1”,父函数维度“%2”。", "ParseExceptionCatcher_3", "epm-eb-olap", dimNumber, parentDimNumber));
	}

	public static void throwRelationFunSameMemberRangeException() {
		throw new ParseException(ResManager.loadKDString("关系函数指定的成员与主维度指定的成员范围相同。",
				"ParseExceptionCatcher_2", "epm-eb-olap",new Object[0]));
	}

	public static void throwRelationFunDimNotInDatasetException(){
		throw new ParseException(ResManager.loadKDString("当前规则科目成员所在数据集不包含关系函数中指定的维度。",
				"ParseExceptionCatcher_4", "epm-eb-olap",new Object[0]));
	}

	/**
	 * Unlike the other messages, this one is built by plain concatenation and is not looked up by
	 * key, so it stays in English whatever the user's language. For example, className Foo gives
	 * "unsupported function type:Foo".
	 */
	public static void throwUnsupportedFunctionTypeException(String className) {
		throw new ParseException("unsupported function type:" + className);
	}
	
	/**
	 * loadNoLink and loadNotDataSetString share the same default text but use different keys,
	 * ParseExceptionCatcher_6 and _10. A translation edited under one key does not change the
	 * other.
	 */
	public static String loadNoLink(){
		return ResManager.loadKDString("关系函数不允许跨数据集。", "ParseExceptionCatcher_6", "epm-eb-olap",new Object[0]);
	}

	public static String loadNotDataSetString(){
		return ResManager.loadKDString("关系函数不允许跨数据集。", "ParseExceptionCatcher_10", "epm-eb-olap",new Object[0]);
	}

	public static String loadNotPeriodOffset(){
		return ResManager.loadKDString("SumRange函数不允许与期间偏移变量共同使用。", "ParseExceptionCatcher_5", "epm-eb-olap",new Object[0]);
	}

	public static String loadSumParam1Error(){
		return ResManager.loadKDString("SumRange函数第一个参数必须是成员。", "ParseExceptionCatcher_11", "epm-eb-olap",new Object[0]);
	}

	public static String loadSumParam2Error(){
		return ResManager.loadKDString("SumRange函数第二个参数必须是关系函数。", "ParseExceptionCatcher_12", "epm-eb-olap",new Object[0]);
	}

	/**
	 * The method is named for the second parameter, but the text speaks of the Max function's
	 * parameters in general. The key, not the method name, decides which translation is shown.
	 */
	public static String loadMaxParam2Error(){
		return ResManager.loadKDString("Max函数的参数必须是成员或数值。", "ParseExceptionCatcher_22", "epm-eb-olap",new Object[0]);
	}
	
	public static String loadMaxRangeParam1Error(){
		return ResManager.loadKDString("MaxRange函数第一个参数必须是成员。", "ParseExceptionCatcher_23", "epm-eb-olap",new Object[0]);
	}

	public static String loadMaxRangeParam2Error(){
		return ResManager.loadKDString("MaxRange函数第二个参数必须是关系函数。", "ParseExceptionCatcher_24", "epm-eb-olap",new Object[0]);
	}
	
	public static String loadMinParam2Error(){
		return ResManager.loadKDString("Min函数的参数必须是成员或者数值。", "ParseExceptionCatcher_25", "epm-eb-olap",new Object[0]);
	}
	
	public static String loadMinRangeParam1Error(){
		return ResManager.loadKDString("MinRange函数第一个参数必须是成员。", "ParseExceptionCatcher_26", "epm-eb-olap",new Object[0]);
	}

	public static String loadMinRangeParam2Error(){
		return ResManager.loadKDString("MinRange函数第二个参数必须是关系函数。", "ParseExceptionCatcher_27", "epm-eb-olap",new Object[0]);
	}

	public static String loadAttributeParam2Error(){
		return ResManager.loadKDString("Attribute函数第二个参数必须返回集合。", "ParseExceptionCatcher_13", "epm-eb-olap",new Object[0]);
	}

	/**
	 * The range of 1 to 30 appears only in the text and is not checked here. Any change to the
	 * real bound must also be made in this message.
	 */
	public static String loadAncestorParam3Error(){
		return ResManager.loadKDString("Ancestor函数第三个参数必须是1到30的正整数。", "ParseExceptionCatcher_60", "epm-eb-olap",new Object[0]);
	}
	public static String loadChildrenParam2Error(){
		return ResManager.loadKDString("Children函数第二个参数必须返回集合。", "ParseExceptionCatcher_58", "epm-eb-olap",new Object[0]);
	}

	public static String loadRelativeParam2Error(){
		return ResManager.loadKDString("Relative函数第二个参数必须返回集合。", "ParseExceptionCatcher_15", "epm-eb-olap",new Object[0]);
	}

	public static String loadAbsError(){
		return ResManager.loadKDString("ABS函数参数不正确。", "ParseExceptionCatcher_19", "epm-eb-olap",new Object[0]);
	}

	public static String loadMonthError(){
		return ResManager.loadKDString("Month函数参数错误。", "ParseExceptionCatcher_51", "epm-eb-olap",new Object[0]);
	}

	public static String loadAVGRangeError(){
		return ResManager.loadKDString("AVGRange函数参数错误。", "ParseExceptionCatcher_20", "epm-eb-olap",new Object[0]);
	}

	public static String loadAVGRangeSError(){
		return ResManager.loadKDString("AVGRangeS函数参数错误。", "ParseExceptionCatcher_21", "epm-eb-olap",new Object[0]);
	}

	public static String loadListError() {
		return ResManager.loadKDString("List函数参数不正确。", "ParseExceptionCatcher_28", "epm-eb-olap",new Object[0]);
	}
	
	/**
	 * Raised when the member range given by the main dimension inside List clashes with the
	 * dimension named in a relation function.
	 */
	public static void throwListException() {
		throw new ParseException(ResManager.loadKDString("List中主维度成员指定的成员范围与关系函数中指定的维度存在冲突。",
				"ParseExceptionCatcher_29", "epm-eb-olap",new Object[0]));
	}
	
	public static String loadDateParamError() {
		return ResManager.loadKDString("Date函数参数不正确。", "ParseExceptionCatcher_52", "epm-eb-olap",new Object[0]);
	}
	
	public static void throwRangeException() {
		throw new ParseException(ResManager.loadKDString("关系函数必须嵌套在范围函数中使用。",
				"ParseExceptionCatcher_31", "epm-eb-olap",new Object[0]));
	}

	public static String loadAVGRangeS1Error() {
		return ResManager.loadKDString("AVGRangeS函数第一个参数必须是成员或数值。",
				"ParseExceptionCatcher_32", "epm-eb-olap",new Object[0]);
	}
	
	public static String loadAVGRangeS2Error() {
		return ResManager.loadKDString("AVGRangeS函数第二个参数必须返回集合。",
				"ParseExceptionCatcher_33", "epm-eb-olap",new Object[0]);
	}

	public static String loadAVGRange1Error() {
		return ResManager.loadKDString("AVGRange函数第一个参数必须是成员或数值。",
				"ParseExceptionCatcher_34", "epm-eb-olap",new Object[0]);
	}
	
	public static String loadAVGRange2Error() {
		return ResManager.loadKDString("AVGRange函数第二个参数必须返回集合。",
				"ParseExceptionCatcher_35", "epm-eb-olap",new Object[0]);
	}
	
	/**
	 * The IRR and NPV variants share keys _37, _38 and _39 and differ only in the function name
	 * taken from the enum constant's name(), here "IRR". The _37 template leaves %1 unquoted,
	 * while _38 and _39 wrap it in quotes.
	 */
	public static String loadIRR1Error(){
		return ResManager.loadResFormat("%1函数第一个参数必须是成员。", "ParseExceptionCatcher_37", "epm-eb-olap",ToolEnum.IRR.name());
	}
	
	public static String loadIRR2Error(){
		return ResManager.loadResFormat("“%1”函数第二个参数必须返回集合。", "ParseExceptionCatcher_38", "epm-eb-olap",ToolEnum.IRR.name());
	}
	
	public static String loadIRR3Error(){
		return ResManager.loadResFormat("“%1”函数第三个参数必须是数值。", "ParseExceptionCatcher_39", "epm-eb-olap",ToolEnum.IRR.name());
	}
	
	/**
	 * Because it reuses the IRR keys, editing the template under _37 also changes the IRR message.
	 */
	public static String loadNPV1Error(){
		return ResManager.loadResFormat("%1函数第一个参数必须是成员。", "ParseExceptionCatcher_37", "epm-eb-olap",ToolEnum.NPV.name());
	}
	
	public static String loadNPV2Error(){
		return ResManager.loadResFormat("“%1”函数第二个参数必须返回集合。", "ParseExceptionCatcher_38", "epm-eb-olap",ToolEnum.NPV.name());
	}
	
	public static String loadNPV3Error(){
		return ResManager.loadResFormat("“%1”函数第三个参数必须是数值。", "ParseExceptionCatcher_39", "epm-eb-olap",ToolEnum.NPV.name());
	}
	
	/**
	 * %1 is filled with "PeriodShift", the name() of the enum constant.
	 */
	public static String loadPeriodShift2Error() {
		return ResManager.loadResFormat("%1函数第二个参数必须是成员或者数值",
				"ParseExceptionCatcher_50", "epm-eb-olap", ToolEnum.PeriodShift.name());
	}
	
	public static void throwGetAttributeNotInAttributeException(){
		throw new ParseException(ResManager.loadKDString("GetAttribute函数必须嵌套在Attribute函数中使用。",
				"ParseExceptionCatcher_56", "epm-eb-olap",new Object[0]));
	}
	
	public static void throwGetAttributeNotEqualsAttributeException(String parentAttributeNumber,String attributeNumber){
		// Like throwRelationFunDimNotEqualsParentException, the current function's attribute is %1
		// and the parent's is %2, which is the reverse of the parameter order in the signature.
		throw new ParseException(ResManager.loadResFormat("GetAttribute函数嵌套在Attribute函数时，属性必须与父函数相同。当前函数属性(%1),父函数属性(%2)", "ParseExceptionCatcher_57", "epm-eb-olap", attributeNumber,parentAttributeNumber));
	}
	
	/**
	 * The required count of four parameters exists only in this text; the method checks nothing.
	 */
	public static String loadAttributeParamSizeError(){
		return ResManager.loadKDString("Attribute函数必须要有四个参数。", "ParseExceptionCatcher_55", "epm-eb-olap",new Object[0]);
	}
	
	/**
	 * funcName fills %1, so this one message serves any function that must sit in an IF condition
	 * or inside Member.
	 */
	public static void throwIfConditionOrMemberException(final String funcName){
		throw new ParseException(ResManager.loadResFormat("%1函数必须在IF函数条件表达式或嵌套在Member函数中使用。", "ParseExceptionCatcher_63", "epm-eb-olap", funcName));
	}
	
	/**
	 * This method follows the same pattern as loadParam4MemberError, with the caller's function
	 * name in %1.
	 */
	public static String loadParam2MemberError(final String funcName){
		return ResManager.loadResFormat("%1函数第二个参数必须返回成员。", "ParseExceptionCatcher_64", "epm-eb-olap", funcName);
	}
	
	public static void throwRangeOrGetNumberGetNameException(final String funcName){
		throw new ParseException(ResManager.loadResFormat("%1函数必须嵌套在范围函数或GetNumber、GetName函数中使用。", "ParseExceptionCatcher_54", "epm-eb-olap", funcName));
	}
	
	/**
	 * dimSet fills %1 and names the dimension of the Member function's combination that lies
	 * outside the data set. parentFunc fills %2 and names the enclosing math function.
	 */
	public static void throwMemberDimGroupException(final String dimSet, final String parentFunc){
		throw new ParseException(ResManager.loadResFormat("Member函数中维度组合中的%1维度不在%2数学函数主维度成员指定的科目成员所在的数据集内。", 
				"ParseExceptionCatcher_65", "epm-eb-olap", dimSet, parentFunc));
	}

	/**
	 * Raised when both dimensions chosen for XRange are the same. It takes no arguments, so the
	 * message cannot say which dimension was repeated.
	 */
	public static void throwXRangeSameDimensionException(){
		throw new ParseException(ResManager.loadKDString("XRange函数选择的两个维度不能重复。",  "ParseExceptionCatcher_66", "epm-eb-olap", new Object[0]));
	}

	/**
	 * funcName fills %1 and names the function that was used outside a math function.
	 */
	public static void throwMathException(final String funcName) {
		throw new ParseException(ResManager.loadResFormat("%1函数必须嵌套在数学函数中使用。",
				"ParseExceptionCatcher_67", "epm-eb-olap",funcName));
	}

	/**
	 * The text differs from loadParam2MemberError only in pointing at the fourth parameter, under
	 * its own key _68.
	 */
	public static String loadParam4MemberError(final String funcName){
		return ResManager.loadResFormat("%1函数第四个参数必须返回成员。", "ParseExceptionCatcher_68", "epm-eb-olap", funcName);
	}
}
