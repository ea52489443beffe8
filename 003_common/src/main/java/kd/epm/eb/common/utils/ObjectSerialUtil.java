/*
 * Provides two serialization schemes. Dynamic objects are written to JSON with DcJsonSerializer
 * and wrapped in a map with the keys "data", "entityname" and, when present, "snapshots";
 * deserialize reads that map back to find the metadata type and restore the snapshot set. Plain
 * objects go through Java object streams and Base64 text, and deepCopy chains the two directions.
 * deSerializedToDynaObj and the toSerializedToDynaObj overloads handle raw serializer JSON without
 * that wrapper, with full locale values.
 */
package kd.epm.eb.common.utils;

import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;

/**
 * 约定序列化方式 <br>
 * 1、动态实体和基础实体:使用DcJsonSerializer实现RawbjectJson序列化  <br>
 * 1、普通POJO:JDK的byte实现序列化 <br>
 */
public class ObjectSerialUtil {
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ObjectSerialUtil.class);

    /**
     * 将动态实体序列化成JSON字符串
     *
     * @param dynaObj
     * @return
     */
    public static String serialize(DynamicObject dynaObj) {
        DynamicObjectSerializationBinder b = new DynamicObjectSerializationBinder(dynaObj.getDynamicObjectType());
        b.setOnlyDbProperty(false);// 不只序列化数据库字段与abs字段
        DcJsonSerializer jsr = new DcJsonSerializer(b);
        String serialData = jsr.serializeToString(dynaObj, null);
        // The raw JSON carries no entity name, so it is wrapped together with the name and
        // snapshots for deserialize.
        return serialOtherData(serialData, dynaObj);
    }

    public static DynamicObject deserialize(String dynamicobj_json) {
        // The input must be the wrapper map produced by serialize; its "entityname" selects the
        // metadata type used to rebuild the object.
        Map<String, String> data = SerializationUtils.fromJsonString(dynamicobj_json, HashMap.class);
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(data.get("entityname"));

        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dt);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        DynamicObject dynamicObject = (DynamicObject) jser.deserializeFromString(data.get("data"), null);

        // 处理修改前数据问题
        String snapshots;
        // "snapshots" is present only when serialOtherData found a non-null snapshot set, and it
        // is put back onto the new object's entity state.
        if ((snapshots = data.get("snapshots")) != null) {
            PkSnapshotSet pkSnapshotSet = SerializationUtils.fromJsonString(snapshots, PkSnapshotSet.class);
            dynamicObject.getDataEntityState().setPkSnapshotSet(pkSnapshotSet);
        }

        return dynamicObject;
    }

    /**
     * 序列化对象并base64编码
     *
     * @param obj 需要序列化的对象
     * @return
     */
    public static String toByteSerialized(Object obj) {
        // obj and everything it references must be Serializable; any failure is rethrown as an
        // unchecked RuntimeException.
        try (ByteArrayOutputStream bs = new ByteArrayOutputStream();
             ObjectOutput oop = new ObjectOutputStream(bs);) {
            oop.writeObject(obj);
            return base64Encode(bs.toByteArray());
        } catch (Exception e) {
            throw new RuntimeException("Object convert to byte fail", e);
        }
    }

    /**
     * 对象深拷贝
     *
     * @param obj
     * @param <T>
     * @return
     */
    public static <T> T deepCopy(T obj) {
        // A null input returns null without serializing.
        if (obj == null) {
            return null;
        }
        // The round trip through bytes produces a separate object graph.
        return deSerializedBytes(toByteSerialized(obj));
    }

    public static <T> T deSerializedBytes(String serial) {
        try (ByteArrayInputStream is = new ByteArrayInputStream(base64Decode(serial));
             ObjectInput oi = new ObjectInputStream(is)) {
            // Unchecked cast: the target type comes from the caller, so a mismatch surfaces as a
            // ClassCastException where the result is used.
            return (T) oi.readObject();
        } catch (Exception e) {
            throw new RuntimeException("byte convert to  Object fail", e);
        }
    }

    private static String base64Encode(byte[] byteSerial) {
        // Base64 output is ASCII only, so the platform charset does not change the text.
        return new String(Base64.getEncoder().encode(byteSerial));
    }

    private static byte[] base64Decode(String serial) {
        return Base64.getDecoder().decode(serial);
    }

    /**
     * 修改前数据/实体名称
     *
     * @param serialData 需要序列化的对象
     * @param dynaObj    动态对象
     * @return
     */
    private static String serialOtherData(String serialData, DynamicObject dynaObj) {
        Map<String, String> data = new HashMap<>();
        data.put("data", serialData);
        //变更事务标识信息
        DataEntityState dataEntityState = null;
        // Snapshots are written only when the entity state, its snapshot set and that set's
        // Snapshots field are all non-null.
        if ((dataEntityState = dynaObj.getDataEntityState()) != null &&
                dataEntityState.getPkSnapshotSet() != null) {
            PkSnapshotSet pkSnapshotSet = dataEntityState.getPkSnapshotSet();
            if (pkSnapshotSet.Snapshots != null) {
                data.put("snapshots", SerializationUtils.toJsonString(pkSnapshotSet));
            }
        }

        data.put("entityname", dynaObj.getDataEntityType().getName());
        return SerializationUtils.toJsonString(data);
    }

    /**
     * 将bizDataJson转化为指定类型的数据
     * @param entityNumber 实体标识
     * @param bizDataJson 被序列化的json串
     * @return
     * @param <T>
     */
    public static <T> T deSerializedToDynaObj(String entityNumber, String bizDataJson){
        // Both arguments must be non-empty; Preconditions throws IllegalArgumentException with the
        // localized message otherwise.
        Preconditions.checkArgument(kd.bos.util.StringUtils.isNotEmpty(entityNumber), ResManager.loadKDString("实体编码不允许为空。", "ObjectSerialUtil_0", "epm-eb-common", new Object[0]));
        Preconditions.checkArgument(kd.bos.util.StringUtils.isNotEmpty(bizDataJson), ResManager.loadKDString("Json串不允许为空。", "ObjectSerialUtil_1", "epm-eb-common", new Object[0]));

        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dt);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        // Expects plain serializer JSON for entityNumber's type, not the wrapper map written by
        // serialize.
        return (T) jser.deserializeFromString(bizDataJson, null);
    }

    /**
     * 将引用属性的所有元素全部输出成一个JsonString
     * @param entry
     * @return
     */
    public static String toSerializedToDynaObj(DynamicObjectCollection entry) {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(entry.getDynamicObjectType());
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        jser.setIsLocaleValueFull(true);
        // Set on the same binder object that jser already holds, so non-database properties are
        // still included.
        binder.setOnlyDbProperty(false);
        List<String> ss = new ArrayList<>();
        for (DynamicObject object : entry) {
            // Serializes each row's "fbasedataid" value rather than the row; the list of JSON
            // strings is then Java-serialized and Base64-encoded, so it is read back with
            // deSerializedBytes.
            ss.add(jser.serializeToString(object.get("fbasedataid"), null));
        }
        return toByteSerialized(ss);
    }

    /**
     * 将dynaObj对象的所有属性全部输出并且将其属性值一并输出
     * @param dynaObj 动态对象
     * @return
     */
    public static String toSerializedToDynaObj(DynamicObject dynaObj) {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dynaObj.getDynamicObjectType());
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        jser.setIsLocaleValueFull(true);
        binder.setOnlyDbProperty(false);
        // Returns raw JSON with no wrapper map, which deSerializedToDynaObj can read given the
        // entity number.
        return jser.serializeToString(dynaObj, null);
    }
}
