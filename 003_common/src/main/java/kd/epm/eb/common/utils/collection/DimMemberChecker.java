/*
 * Records member paths level by level and answers whether a given path prefix was seen. Each added
 * path such as a, b, c stores its prefixes "a", "a!b" and "a!b!c" under levels 0, 1 and 2, in a
 * map of insertion-ordered sets. exist rebuilds the same joined string from the query and looks it
 * up at the level of its last member. build splits each data key on a separator and feeds the
 * pieces to addMembers.
 */
package kd.epm.eb.common.utils.collection;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 维度成员路径联通检查
 */
@SuppressWarnings("squid:S1948")
public class DimMemberChecker  {

    protected Map<Integer, Set<String>> getRelGraph() {
        return this.relGraph;
    }

    protected Set<String> getRelGraph(int level) {
        // Creates the level's set on first access, so even a lookup adds an empty set for that
        // level.
        return relGraph.computeIfAbsent(level, f -> Sets.newLinkedHashSet());
    }

    /**
     * 联通图
     */
    private final Map<Integer, Set<String>> relGraph = Maps.newHashMapWithExpectedSize(8);

    public static DimMemberChecker build(Collection<String> dataKeys, String splitChar) {
        DimMemberChecker checker = new DimMemberChecker();
        // 构建画图
        for (String _dataKey : dataKeys) {
            // String.split treats splitChar as a regular expression, so separators such as "|" or
            // "." must be escaped.
            String[] _datas = _dataKey.split(splitChar);
            checker.addMembers(_datas);
        }
        return checker;
    }

    /**
     * 添加一个路径
     *
     * @param members 参考数据
     * @return 是否添加成功
     */
    public boolean addMembers(String... members) {
        if (members == null || members.length == 0) {
            return false;
        }
        // A single null member rejects the whole path before anything is stored.
        if (Arrays.stream(members).anyMatch(Objects::isNull)) {
            return false;
        }
        // result is never changed afterwards, so every non-empty path without nulls returns true.
        boolean result = true;
        StringBuilder str = new StringBuilder();
        for (int index = 0; index < members.length; index++) {
            if (index == 0) {
                str.append(members[index]);
            } else {
                str.append('!').append(members[index]);
            }
            Set<String> dataKeys = getRelGraph(index);
            dataKeys.add(str.toString());
        }
        return result;
    }


    /**
     * 是否存在
     * @param members 成员集合（按层级顺序）
     * @return 是否存在
     */
    public boolean exist(String[] members) {
        return exist(members, members != null ? members.length : 0);
    }

    /**
     * 判断路径是否存在
     *
     * @param members 路径
     * @param length 参与判断的最大层级数
     * @return 是否存在
     */
    public boolean exist(String[] members, int length) {
        if (members == null || members.length == 0) {
            return false;
        }
        int dataLevel = -1;
        int count = Math.min(members.length, length);
        StringBuilder str = new StringBuilder();
        for (int index = 0; index < count; index++) {
            String _member = members[index];
            // A null member ends the query early, so only the prefix before it is checked; [a,
            // null, c] looks up "a" at level 0.
            if (_member == null) {
                break;
            }
            if (index == 0) {
                str.append(members[index]);
            } else {
                str.append('!').append(members[index]);
            }
            dataLevel++;
        }
        // dataLevel is still -1 only when the first member is null or length is zero or negative.
        if (dataLevel >= 0) {
            return getRelGraph(dataLevel).contains(str.toString());
        }
        return false;
    }
}
