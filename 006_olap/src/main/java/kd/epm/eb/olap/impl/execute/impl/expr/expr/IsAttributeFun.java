/*
 * Boolean rule function that tests whether the current member of one dimension carries a given
 * custom property value. It stores a dimension number, an attribute and a value; the getters strip
 * the first and last characters of the attribute and the value. These are resolved through the
 * model's member property cache and rendered either as an MDX IsAttribute comparison against the
 * value's global order or as five display panels. The Shrek string form is refused, and range
 * analysis passes the incoming range through unchanged.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

public class IsAttributeFun extends AbstractFun {
    private String dimNumber;
    private String attribute;
    private String attributeValue;

    @Override
    public List<IExpress> getChildren() {
        // Reports no child expressions by returning null rather than an empty list.
        return null;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    //属性值，去掉首尾字符
    public String getAttributeValue() {
        // For a stored string of length n, returns characters 1 to n-2. A string shorter than two
        // characters, or null, throws.
        return attributeValue.substring(1, attributeValue.length()-1);
    }

    //属性值
    public void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public String getAttribute() {
        return attribute.substring(1, attribute.length()-1);
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Boolean;
    }

    @Override
    public String toMdx(Environment env) {
        StringBuilder sb = new StringBuilder();
        IModelCacheHelper modelCache = env.getModelCache();
        Dimension dimension = modelCache.getDimension(getDimNumber());
        String attribute = getAttribute();
        // The property cache is fetched by the model object's id, not taken from env.
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(this.getDimNumber(), this.getAttribute(), this.getAttributeValue());
        sb.append("IsAttribute(");
        // The comparison uses the dimension's short number and the value's global order, not the
        // value's text. A value the cache cannot find fails here on the null lookup result.
        sb.append('`').append(dimension.getShortNumber()).append('`').append(".CurrentMember.Properties('").append(attribute).append("') = ").append(propertyValue.getGlobalOrder()).append(')');

        // Records the dimension number together with the stripped attribute on env.
        env.addDimAttribute(this.getDimNumber(), attribute);

        return sb.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // The mock calculated value is registered under this function's key with the
        // "@IsAttribute(" prefix, and is carried only by the first panel.
        String funcValue = ObjUtils.getString(this.getFuncMockCalcValue(env));

        String funKey = this.getFunKey();

        this.handleFuncValueMap(env, funKey, funcValue, "@IsAttribute(");

        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        // Panel keys are the function key plus a running sequence number from 0 to 4, and each
        // panel records the same key and number as its back-stage reference.
        ExprPanel panel = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        Dimension dimension = env.getModelCache().getDimension(this.getDimNumber());

        // @IsAttribute(科目,
        panel.addShowStringAndValue("@IsAttribute(", funcValue);
        panel.addBackStageKeyAndSeq(this.getFunKey(), seq++);
        panels.add(panel);

        ExprPanel panel1 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        panel1.addShowStringAndValue(dimension.getName() + ",", null);
        panel1.addBackStageKeyAndSeq(this.getFunKey(), seq++);
        panels.add(panel1);

        // 属性A,
        MemberPropCache memberPropCache = env.getMemberPropCache();
        // The property is looked up by the resolved dimension's number, while the value below is
        // looked up by the stored dimension number.
        CustomProperty property = memberPropCache.getProperty(dimension.getNumber(), this.getAttribute());
        ExprPanel panel2 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(property.getName() + ",", null);
        panel2.addBackStageKeyAndSeq(this.getFunKey(), seq++);
        panels.add(panel2);

        // 属性值)
        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(this.getDimNumber(), this.getAttribute(), this.getAttributeValue());
        ExprPanel panel3 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(propertyValue.getName(), null);
        panel3.addBackStageKeyAndSeq(this.getFunKey(), seq++);
        panels.add(panel3);

        ExprPanel panel4 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        panel4.addShowStringAndValue(")", null);
        // The last panel uses seq without incrementing it, since no panel follows.
        panel4.addBackStageKeyAndSeq(this.getFunKey(), seq);
        panels.add(panel4);

        return panels;
    }

    @Override
    public String toShrekString(Environment env) {
        // Always throws, so this function can appear only where MDX or panel rendering is used.
        throw new ParseException(ResManager.loadKDString("多维计算不支持@IsAttribute函数。", "IsAttributeFun_0", "epm-eb-olap"));
    }

    @Override
    public void doCheck(CheckEnvironment env) {

    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // The function's own fields add nothing to the range computed from leftRange.
        return getNewLeftRange(leftRange);
    }

    @Override
    public boolean checkRightHasCalcFuncValue() {
        // Unconditionally reports that this function carries a calculated function value.
        return true;
    }
}
