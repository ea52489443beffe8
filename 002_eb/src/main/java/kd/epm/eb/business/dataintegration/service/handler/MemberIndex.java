/*
 * Records slash-separated member number paths in a nested map tree and reports whether a path was
 * already present. Each level maps a member number to the next level's map, and the last number of
 * a path maps to a shared sentinel object. Paths that share leading numbers share the same nodes,
 * so adding a/b/c and then a/b/d adds only one new leaf.
 */
package kd.epm.eb.business.dataintegration.service.handler;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.cache.utils.ObjectCache;

public class MemberIndex {

    private static Object nullObj = new Object();

    private ObjectCache objectCache = ObjectCache.get();

    //memberNums a/b/c: a -> b -> c, the last member maps to nullObj
    private Map<String, Object> memberNodes = new HashMap<>(16);

    /**
     * Returns true if the whole path was recorded before; otherwise it creates the missing nodes,
     * records the path and returns false. For example, after a/b/c, checking a/b gives true.
     */
    public boolean checkAndAdd(String[] memberNumbers) {
        return checkAndAdd(memberNumbers, 0, memberNodes);
    }

    /**
     * Descends one map per array position, creating intermediate maps as it goes, so only the
     * final position decides the result.
     */
    private boolean checkAndAdd(String[] memberNumbers, int index, Map<String, Object> memberNodes) {
        Object obj = memberNodes.get(memberNumbers[index]);
        if (index == memberNumbers.length - 1) {//最后一个member
            if (obj == null) {
                //member not exist,add
                memberNodes.put(objectCache.valueOf(memberNumbers[index]), nullObj);
                return false;
            } else {
                //member exist
                return true;
            }
        } else {
            if (obj == null) {
                obj = new HashMap<String, Object>(16);
                memberNodes.put(objectCache.valueOf(memberNumbers[index]), obj);
                return checkAndAdd(memberNumbers, index + 1, (Map<String, Object>) obj);
            } else {
                return checkAndAdd(memberNumbers, index + 1, (Map<String, Object>) obj);
            }
        }
    }
}
