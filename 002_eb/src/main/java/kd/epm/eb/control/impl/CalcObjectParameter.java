/*
 * Carries the bill a control call works on, in one of two forms. Each getter reads the bill object
 * first and turns to the row maps only when there is no object. For row maps, the entity, id and
 * number come from the first row only. The write-off constructor groups the write-off rows by
 * their bill id, keeping input order, so they can be looked up per bill.
 */
package kd.epm.eb.control.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.ICalcParameter;

/**
 * A control call on bill data itself: either the bill object, or bill rows as maps (keys id,
 * bostype, number or billno, entryId ...) with, for write-offs, the rows written off by bill.
 */
public class CalcObjectParameter implements ICalcParameter {

    /**
     * Set only by the first constructor; the map constructors leave it null.
     */
    private DynamicObject bizObj;

    private List<Map<String, Object>> bizObjMaps;

    /**
     * Null when no write-off rows were given; an empty list gives an empty map.
     */
    private LinkedHashMap<String, List<Map<String, Object>>> writeoffMaps;

    private String operation;

    public CalcObjectParameter(DynamicObject bizObj, String operation) {
        this.bizObj = bizObj;
        this.operation = operation;
    }

    public CalcObjectParameter(List<Map<String, Object>> bizObjMaps) {
        this.bizObjMaps = bizObjMaps;
    }

    /**
     * Each write-off row is filed under the id of the bill it belongs to ("id").
     */
    public CalcObjectParameter(List<Map<String, Object>> bizObjMaps, List<Map<String, Object>> writeoffMaps) {
        this.bizObjMaps = bizObjMaps;
        if (writeoffMaps != null) {
            this.writeoffMaps = new LinkedHashMap<>(16);
            for (Map<String, Object> writeoff : writeoffMaps) {
                // String.valueOf turns a missing id into "null", so rows without an id share one
                // group under that key; the ids 5 and 5L both become "5" and land in the same
                // group.
                this.writeoffMaps.computeIfAbsent(String.valueOf(writeoff.get("id")), k -> new ArrayList<>(4))
                        .add(writeoff);
            }
        }
    }

    public DynamicObject getBizObj() {
        return bizObj;
    }

    public List<Map<String, Object>> getBizObjMaps() {
        return bizObjMaps;
    }

    public LinkedHashMap<String, List<Map<String, Object>>> getWriteoffMaps() {
        return writeoffMaps;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getEntityNumber() {
        if (bizObj != null) {
            return bizObj.getDataEntityType().getName();
        }
        if (bizObjMaps != null && !bizObjMaps.isEmpty()) {
            // Taken from the first row only; rows of other entities in the same list are not
            // looked at.
            return (String) bizObjMaps.get(0).get("bostype");
        }
        return null;
    }

    @Override
    public String getBizId() {
        if (bizObj != null) {
            Object pk = bizObj.getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (bizObjMaps != null && !bizObjMaps.isEmpty()) {
            Object id = bizObjMaps.get(0).get("id");
            return id == null ? null : id.toString();
        }
        return null;
    }

    /**
     * The bill's "billno" (or "number" when it has no billno).
     */
    @Override
    public String getBizNumber() {
        if (bizObj != null) {
            // billno is tried first; number is used only when the entity has no billno property,
            // even if billno holds no value.
            for (String key : new String[]{"billno", "number"}) {
                if (bizObj.getDataEntityType().getProperties().containsKey(key)) {
                    return bizObj.getString(key);
                }
            }
            return null;
        }
        if (bizObjMaps != null && !bizObjMaps.isEmpty()) {
            String number = (String) bizObjMaps.get(0).get("number");
            // Row maps try number first and fall back to billno when number is null or empty,
            // which is the reverse of the order used for the object.
            return StringUtils.isEmpty(number) ? (String) bizObjMaps.get(0).get("billno") : number;
        }
        return null;
    }

    @Override
    public boolean check() {
        if (bizObj != null) {
            // When there is an object, only its entity type counts and the maps are not looked at.
            return bizObj.getDataEntityType() != null;
        }
        return bizObjMaps != null && !bizObjMaps.isEmpty();
    }
}
