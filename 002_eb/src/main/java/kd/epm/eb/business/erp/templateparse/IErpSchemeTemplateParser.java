/*
 * Callback contract that receives each member found while walking a scheme template, either one
 * member with its property category or a list of members. Each call also carries the template
 * area, area key, dimension, position and one of the three row-type constants.
 */
package kd.epm.eb.business.erp.templateparse;

import java.util.List;

import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 方案模板解析器，解析到方案下的每个成员时，需要分别处理，对外提供统一的接口，处理成员
 */
public interface IErpSchemeTemplateParser {

    // 行列类型，普通
    public static final String TYPE_NORMAL = "normal";

    // 行列类型，浮动
    public static final String TYPE_FLOAT = "float";

    // 行列类型，新增
    public static final String TYPE_QUICKNEW = "quicknew";

    public abstract boolean parse(RangeF7PropertyCataEnum propertyCata, TemplateAreaEnum templateAreaEnum, String areaIndex, String dim, IDimensionMember member, int index, String type);

    public abstract void parse(TemplateAreaEnum templateAreaEnum, String areaIndex, String dim, List<? extends IDimensionMember> members, int index, String type);

}
