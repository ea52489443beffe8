/*
 * Carries an OLAP query's inputs: members by dimension, as single numbers or as sets, a leaf
 * member value and a model id.
 */
package kd.epm.eb.common.pojo;

import java.util.Map;
import java.util.Set;

public class OlapPojo {

    private Map<String, Set<String>> dimensionAndMemberNumberSetMap;
    private Map<String, String> dimensionAndMemberNumberMap;
    /**
     * Typed as Object, so readers must cast it themselves.
     */
    private Object leafMemberBoolean;
    private Long modelIdLong;

    public OlapPojo() {
    }

    public Map<String, String> getDimensionAndMemberNumberMap() {
        return dimensionAndMemberNumberMap;
    }

    public Map<String, Set<String>> getDimensionAndMemberNumberSetMap() {
        return dimensionAndMemberNumberSetMap;
    }

    public Object getLeafMemberBoolean() {
        return leafMemberBoolean;
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    /**
     * Only the member set map has a setter here.
     */
    public void setDimensionAndMemberNumberSetMap(Map<String, Set<String>> dimensionAndMemberNumberSetMap) {
        this.dimensionAndMemberNumberSetMap = dimensionAndMemberNumberSetMap;
    }
}
