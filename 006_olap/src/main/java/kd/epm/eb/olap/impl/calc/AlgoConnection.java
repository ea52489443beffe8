/*
 * Pairs an algorithm Connection with an in-memory map of cell values that is filled when the
 * connection is opened and is read and rewritten while rules run. Cells are addressed by maps from
 * dimension short code to member, turned into a key in the dimension order of shortToNumber.
 */
package kd.epm.eb.olap.impl.calc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.algo.olap.Connection;

/**
 * 规则运算用的算法连接：连接本身，以及打开连接时读入的数据集单元（按维度简码 -> 成员的键）
 */
public class AlgoConnection {

    private final Connection connection;

    /** 维度简码 -> 维度编码，按数据集维度顺序 */
    private final Map<String, String> shortToNumber;

    /** 单元键 -> 值 */
    private final Map<String, Object> values = new HashMap<>(256);

    /** 固定维度：维度编码 -> 成员编码 */
    private final Map<String, String> fixMembers;

    public AlgoConnection(Connection connection, Map<String, String> shortToNumber, Map<String, String> fixMembers) {
        this.connection = connection;
        this.shortToNumber = shortToNumber;
        this.fixMembers = fixMembers;
    }

    public Connection getConnection() {
        return connection;
    }

    public Map<String, String> getShortToNumber() {
        return shortToNumber;
    }

    public Map<String, String> getFixMembers() {
        return fixMembers;
    }

    /**
     * 放入一个单元：成员按维度简码给出
     */
    public void putValue(Map<String, String> shortMembers, Object value) {
        values.put(key(shortMembers), value);
    }

    public Object getValue(Map<String, String> shortMembers) {
        return values.get(key(shortMembers));
    }

    /**
     * 单元键：按数据集维度顺序的成员，缺的维度为空
     */
    private String key(Map<String, String> shortMembers) {
        StringBuilder sb = new StringBuilder();
        // Keys follow shortToNumber's iteration order. A dimension missing from the map appends
        // "null", and extra entries are ignored; e.g. dimensions A,B and {A=x, C=z} give
        // "x|null|".
        for (String shortNumber : shortToNumber.keySet()) {
            sb.append(shortMembers.get(shortNumber)).append('|');
        }
        return sb.toString();
    }

    static String[] toArray(List<String> list) {
        return list.toArray(new String[0]);
    }
}
