package kd.epm.eb.business.erp.memreplace;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 成员范围替换.
 *
 * <p>
 * 导入业务实体，成员范围需要处理下
 * </p>
 */
public interface IErpRangeMemberReplace<T> {
    /**
     * 替换业务实体范围成员，保证是当前视图下的范围成员(保留变量、属性等).
     * @param bizDataInfo
     * @param dim
     * @param viewId
     * @param bizMemberRangeList
     * @param selectedViewMemberSet
     * @return 变动之后的范围成员，若与视图成员无交集返回null
     */
    List<T> replace(String bizEntityNumber, SimpleObject bizDataInfo, String dim, Long viewId,
                    Collection<T> bizMemberRangeList,
                    Set<Member> selectedViewMemberSet);

    /**
     * 克隆成员范围对象
     * @param bizMemberRange
     * @return
     */
    T cloneMemberRangeObject(T bizMemberRange);

    // ========================================== 业务实体成员属性的get、set方法 ========================================== //

    /**
     * 获取成员-编码
     * @param bizMemberRange
     * @return
     */
    String getNumber(T bizMemberRange);

    /**
     * 获取成员-名称
     * @param bizMemberRange
     * @return
     */
    String getName(T bizMemberRange);

    /**
     * 获取成员-范围
     * @param bizMemberRange
     * @return
     */
    int getScope(T bizMemberRange);

    /**
     * 获取成员-自定义ID
     * @param bizMemberRange
     * @return
     */
    Long getId(T bizMemberRange);

    /**
     * 是否是移除的范围成员
     * @param bizMemberRange
     * @return
     */
    boolean isRemove(T bizMemberRange);

    /**
     * 是否是属性
     * @param bizMemberRange
     * @return
     */
    boolean isProp(T bizMemberRange);

    /**
     * 是否是变量
     * @param bizMemberRange
     * @param dimensionNumberString
     * @return
     */
    boolean isVar(T bizMemberRange, String dimensionNumberString);

    /**
     * Setters are called only on ranges replaced with a view member, after getters decide which
     * fields to rewrite.
     */
    void setId(T bizMemberRange, Long id);

    void setNumber(T bizMemberRange, String number);

    void setName(T bizMemberRange, String name);

    void setScope(T bizMemberRange, int scope);

    /**
     * 其他成员处理，可能会用到成员数据
     * @param bizMemberRange 业务实体数据
     * @param m 模型成员
     */
    default void otherMemberReplaceDeal(T bizMemberRange, Member m) {}
}
