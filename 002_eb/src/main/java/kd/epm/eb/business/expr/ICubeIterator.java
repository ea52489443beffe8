package kd.epm.eb.business.expr;

import java.util.Iterator;
import java.util.List;

/**
 * Each element is a Member array indexed by the position of its dimension in getDimNumbers().
 */
public interface ICubeIterator extends Iterator<Member[]> {

    /**
     * 获取立方体的维度编码
     * @return 维度集合
     */
    List<String> getDimNumbers();

    /**
     * 添加一个维度
     * @param dimension 维度
     * @param members 维度下的成员
     */
    void addDimension(String dimension, List<Member> members);
}
