/*
 * Holds check data in a map from the key that coordy builds for a member coordinate. addData fills
 * the map, and getByEvaluator reads it back with the key of the evaluator's current members.
 */
package kd.epm.eb.business.expr;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 检查用的数据：按坐标存放的单元格值；同一坐标的数值累加
 */
public class DataReader implements IDataReader {
    private final Coordy coordy;
    private final Map<String, Object> data = new HashMap<>(1024);

    public DataReader(Coordy coordy) {
        this.coordy = coordy;
    }

    public void addData(Member[] members, Object value) {
        String key = coordy.getKey(members);
        Object old = data.get(key);
        if (old instanceof BigDecimal && value instanceof BigDecimal) {
            data.put(key, ((BigDecimal) old).add((BigDecimal) value));
        } else if (old instanceof Number && value instanceof Number) {
            // Numbers of other types are summed through their text, e.g. Integer 2 followed by
            // Double 1.5 stores BigDecimal 3.5.
            data.put(key, new BigDecimal(old.toString()).add(new BigDecimal(value.toString())));
        } else {
            // Any other pair, such as text or null on either side, replaces the stored value.
            data.put(key, value);
        }
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public Object getByEvaluator(Evaluator evaluator) {
        return data.get(coordy.getKey(evaluator.getCurrentMembers()));
    }
}
