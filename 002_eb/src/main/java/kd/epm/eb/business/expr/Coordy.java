package kd.epm.eb.business.expr;

import java.util.List;

/**
 * 检查立方体的坐标：按维度顺序由各维度成员组成的键
 */
public class Coordy {
    private final List<Dimension> dimensionList;

    public Coordy(List<Dimension> dimensionList) {
        this.dimensionList = dimensionList;
    }

    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    /**
     * 成员坐标的键；缺少某维度成员时该位置为空
     */
    public String getKey(Member[] members) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < dimensionList.size(); i++) {
            Member member = members != null && i < members.length ? members[i] : null;
            key.append(member == null ? "" : member.getNumber()).append('\u0001');
        }
        return key.toString();
    }
}
