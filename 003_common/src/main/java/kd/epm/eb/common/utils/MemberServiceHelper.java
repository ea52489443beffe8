package kd.epm.eb.common.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 维度成员查询：成员行在维度的成员实体（视图成员在 eb_viewmember）中，长编码以 "!" 连接
 */
public class MemberServiceHelper {

    public static final String LONG_NUMBER_SEPARATOR = "!";

    private static final String VIEW_MEMBER_ENTITY = "eb_viewmember";

    private MemberServiceHelper() {
    }

    /**
     * 成员长编码转为 mdx 写法：每段编码用反引号括起，段间以 "." 连接，如 A!B 得到 `A`.`B`
     */
    public static String getMdx(String longNumber) {
        StringBuilder sb = new StringBuilder();
        for (String number : longNumber.split(LONG_NUMBER_SEPARATOR)) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append('`').append(number).append('`');
        }
        return sb.toString();
    }

    /**
     * 查询成员实体中长编码在给定长编码之下的全部下级成员（不含成员本身）
     */
    public static DynamicObject[] queryAllChildrenByLongNumber(Long modelId, Long dimensionId, List<String> longNumbers, String fields, String memberEntity) {
        if (longNumbers == null || longNumbers.isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension", "=", dimensionId);
        filter.and(childrenFilter(longNumbers));
        return BusinessDataServiceHelper.load(memberEntity, fields, filter.toArray());
    }

    /**
     * 查询视图中长编码在给定长编码之下的全部下级视图成员（不含成员本身）
     */
    public static DynamicObject[] queryViewAllChildrenByLongNumber(Long modelId, Long dimensionId, Long viewId, List<String> longNumbers, String fields) {
        if (longNumbers == null || longNumbers.isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension", "=", dimensionId);
        filter.and("view", "=", viewId);
        filter.and(childrenFilter(longNumbers));
        return BusinessDataServiceHelper.load(VIEW_MEMBER_ENTITY, fields, filter.toArray());
    }

    private static QFilter childrenFilter(List<String> longNumbers) {
        QFilter filter = null;
        for (String longNumber : longNumbers) {
            QFilter like = new QFilter("longnumber", "like", longNumber + LONG_NUMBER_SEPARATOR + "%");
            if (filter == null) {
                filter = like;
            } else {
                filter.or(like);
            }
        }
        return filter;
    }
}
