package kd.epm.eb.common.adjrecord;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cells whose adjustment records are shown: per cell position, its member combination (JSON) and
 * value.
 */
public class AdjustRecordParam {

    private final List<Map<String, Object>> members = new ArrayList<>(16);

    public void addMember(String memberJson, String position, Object value) {
        // Capacity 4 holds the three entries without a resize.
        Map<String, Object> member = new HashMap<>(4);
        member.put("member", memberJson);
        member.put("position", position);
        member.put("value", value);
        members.add(member);
    }

    public int size() {
        return members.size();
    }

    /**
     * The cells in the order of their positions.
     */
    public List<Map<String, Object>> sort() {
        // Sorts in place and returns the same list; positions compare as strings, so "10" comes
        // before "9", and a missing position sorts as "null".
        members.sort(Comparator.comparing(member -> String.valueOf(member.get("position"))));
        return members;
    }
}
