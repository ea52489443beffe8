/*
 * Reads cell attachment rows for a model from the report attachment table and turns each distinct
 * stored members key into a MembersKey. Each key is mapped to the remark or the id of its most
 * recently modified row, with members ordered by a supplied dimension order. It also builds cell
 * tag and comment maps from A1-style cell addresses and pushes them into a spread container. The
 * save path writes a weave description record and its bos_attachment rows, deletes files and rows
 * no longer listed, then copies the result onto another bill. The remaining helpers copy
 * attachments into the temporary file cache and add preview URLs; the only shared state is the
 * static logger.
 */
package kd.epm.eb.spread.utils;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.AttachmentModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;

/**
 * 附件操作类
 */
@SdkDeprecated
public class AttachmentHelper {
    /**
     * The only static state; the save paths use it to log exceptions before they are replaced or
     * absorbed.
     */
    private static final Log log = LogFactory.getLog(AttachmentHelper.class);

    /**
     * Returns, for each distinct stored members key of the model's cell-type rows, the remark of
     * its newest row, keyed by the MembersKey that getMembersKeyByStrAttachment builds with
     * orderDims. Stored keys whose dimension count differs from a non-empty orderDims end up as a
     * key holding only the leading null slot.
     */
    public static Map<MembersKey, String> getTaskCellKeys(Long modelId,List<String> orderDims) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("select ter.fmemberskey as memberskey" +
                ",ter.fremark  as remark" +
                ",ter.fattachmentcount as attachmentcount" +
                ",ter.fmodifytime  as modifytime" +
                " from t_eb_reportattachment ter where ter " +
                ".fmodelid  = ? and ftype  = ? ");
        Map<MembersKey,String> cellTagMaps = new HashMap<>(16);
        List<AttachmentQueryDTO> attachmentQueryDTOList = new ArrayList<>(16);
        // The try-with-resources closes the DataSet even if reading a row throws; rows are
        // buffered into DTOs so grouping runs after the cursor is closed.
        try (DataSet ds =
                     DB.queryDataSet("gettaskcellkeys", DBRoute.of("epm"),stringBuilder.toString(),new Object[]{modelId,AttachementTypeEnum.CELL.getValue()})){
            while (ds.hasNext()){
                Row row = ds.next();
                attachmentQueryDTOList.add(new AttachmentQueryDTO(
                        row.getString("memberskey")
                        ,row.getString("remark")
                        ,row.getInteger("attachmentcount")
                        ,row.getDate("modifytime")
                ));
            }
        }

        if (CollectionUtils.isNotEmpty(attachmentQueryDTOList)){
            // Grouping uses the raw JSON text, so two rows fall in one group only when their
            // stored strings are identical character for character.
            Map<String, List<AttachmentQueryDTO>> collect = attachmentQueryDTOList.stream().collect(Collectors.groupingBy(AttachmentQueryDTO::getMemberskey, Collectors.toList()));
            if (collect.size() > 0){
                for (Map.Entry<String, List<AttachmentQueryDTO>> stringListEntry : collect.entrySet()) {
                    List<AttachmentQueryDTO> value = stringListEntry.getValue();
                    if (CollectionUtils.isNotEmpty(value)){
                        // A descending sort on modify time puts the newest row first: rows for one
                        // key modified at 10:00 and 11:00 yield the 11:00 row's remark. Groups of
                        // two or more rows need non-null modify times for the comparator.
                        value.sort(Comparator.comparing(AttachmentQueryDTO::getModifytime).reversed());
                        AttachmentQueryDTO attachmentQueryDTO = value.get(0);
                        MembersKey membersKey = getMembersKeyByStrAttachment(attachmentQueryDTO.getMemberskey(), orderDims);
                        cellTagMaps.put(membersKey,attachmentQueryDTO.getRemark());
                    }
                }
            }
        }
        return cellTagMaps;
    }

    /**
     * @param membersKeyJson :
     * @return: MembersKey
     */
    public static MembersKey getMembersKeyByStr(String membersKeyJson,List<String> orderDims) {
        // Parses a JSON object of dimension to member, reorders it by orderDims when given, and
        // stores the members as the key array behind a leading null. Example:
        // {"d1":"m1","d2":"m2"} with orderDims [d2, d1] gives keys [null, m2, m1]. Dimensions
        // missing from orderDims are dropped, and without orderDims the parsed map's own order is
        // kept. For a null or empty string, setKeys is never called.
        MembersKey membersKey = new MembersKey();
        if (!StringUtils.isEmpty(membersKeyJson)){
            Map<String,String> membersMap = SerializationUtils.fromJsonString(membersKeyJson, Map.class);
            if (orderDims != null && orderDims.size() > 0){
                membersMap = sortDimByDataSet(membersMap,orderDims);
            }
            List<String> memberList = membersMap.values().stream().collect(Collectors.toList());
            // Index 0 is always null, so the members occupy positions 1 to n of the array.
            memberList.add(0,null);
            String[] membersArr = memberList.toArray(new String[memberList.size()]);
            membersKey.setKeys(membersArr);
        }
        return membersKey;
    }

    /**
     * Differs from getMembersKeyByStr only in calling sortDimByDataSetAttachment, so a non-empty
     * orderDims whose size differs from the JSON's dimension count leaves the keys as just [null].
     */
    public static MembersKey getMembersKeyByStrAttachment(String membersKeyJson,List<String> orderDims) {
        MembersKey membersKey = new MembersKey();
        if (!StringUtils.isEmpty(membersKeyJson)){
            Map<String,String> membersMap = SerializationUtils.fromJsonString(membersKeyJson, Map.class);
            if (orderDims != null && orderDims.size() > 0){
                membersMap = sortDimByDataSetAttachment(membersMap,orderDims);
            }
            List<String> memberList = membersMap.values().stream().collect(Collectors.toList());
            memberList.add(0,null);
            String[] membersArr = memberList.toArray(new String[memberList.size()]);
            membersKey.setKeys(membersArr);
        }
        return membersKey;
    }



    /**
     * One cell tag entry: r and c are the row and column, st the show flag, and pos a one-element
     * mutable list holding the position.
     */
    public static Map<String, Object> getCellTag(int row,int col,boolean mark,int pos) {
        Map<String, Object> cellTag = new HashMap<>();
        cellTag.put("r", row);
        cellTag.put("c", col);
        cellTag.put("st", mark);
        cellTag.put("pos", Lists.newArrayList(pos));
        return cellTag;
    }
    /**
     * Converts an A1-style address into a column with pos2X and a row with pos2Y before
     * delegating.
     */
    public  static Map<String, Object> getCellTag(String pointStr,boolean mark,int pos) {
        int col = ExcelUtils.pos2X(pointStr);
        int row = ExcelUtils.pos2Y(pointStr);
        return getCellTag(row,col,mark,pos);
    }

    /**
     * Builds one tag per non-empty range string with position 1; null or empty strings are
     * skipped. A null isShow throws when it is unboxed into the boolean mark.
     */
    public static List<Map<String, Object>>  getTaskCellTags(List<String> ranges,Boolean isShow) {
        List<Map<String, Object>> cellTagMaps = new ArrayList<>(16);
        for (String areaRange : ranges) {
            if (!StringUtils.isEmpty(areaRange)){
                Map<String, Object> cellTags = getCellTag(areaRange,isShow,1);
                cellTagMaps.add(cellTags);
            }
        }
        return cellTagMaps;
    }

    /**
     * Same as the overload above, but it uses the caller's position for every tag.
     */
    public static List<Map<String, Object>> getTaskCellTags(List<String> ranges, Boolean isShow, int position) {
        List<Map<String, Object>> cellTagMaps = new ArrayList<>(16);
        for (String areaRange : ranges) {
            if (!StringUtils.isEmpty(areaRange)){
                Map<String, Object> cellTags = getCellTag(areaRange,isShow,position);
                cellTagMaps.add(cellTags);
            }
        }
        return cellTagMaps;
    }



    /**
     * The container is called only when at least one range produced a tag, so a list of only empty
     * ranges causes no call.
     */
    public static void setTaskCellTagsByRange(List<String> ranges,Boolean isShow,ISpreadContainer spreadContainer) {
        List<Map<String, Object>> taskCellTags = getTaskCellTags(ranges,isShow);
        if (taskCellTags != null && taskCellTags.size() > 0){
            spreadContainer.setCellTags(taskCellTags);
        }
    }

    /**
     * Takes tags that are already built; a null or empty list is a no-op.
     */
    public static void setTaskCellTagsByRange(List<Map<String, Object>> taskCellTags,ISpreadContainer spreadContainer) {
        if (taskCellTags != null && taskCellTags.size() > 0){
            spreadContainer.setCellTags(taskCellTags);
        }
    }

    /**
     * Combines getTaskCellTags with the caller's position and the same non-empty guard before
     * setting the tags.
     */
    public static void setTaskCellTagsByRange(List<String> ranges,Boolean isShow,ISpreadContainer spreadContainer, int position) {
        List<Map<String, Object>> taskCellTags = getTaskCellTags(ranges,isShow, position);
        if (taskCellTags != null && taskCellTags.size() > 0){
            spreadContainer.setCellTags(taskCellTags);
        }
    }

    /**
     * Turns a map of cell address to remark into comment entries and sends them with 0 as
     * setComment's second argument; nothing is sent when no entries result.
     */
    public static void setCellCommonByRange(Map<String, String> commentMap, Boolean isShow, ISpreadContainer spreadContainer) {
        List<Map<String, Object>> taskCellComments = getComments(commentMap, isShow);
        if (taskCellComments != null && taskCellComments.size() > 0){
            spreadContainer.setComment(taskCellComments,0);
        }
    }

    public static void setCellCommonByRange(List<Map<String, Object>> taskCellComments,ISpreadContainer spreadContainer) {
        if (taskCellComments != null && taskCellComments.size() > 0){
            spreadContainer.setComment(taskCellComments,0);
        }
    }

    /**
     * Entries are produced in commentMap's iteration order, and keys that are null or empty are
     * skipped; a null commentMap throws.
     */
    public static List<Map<String, Object>> getComments(Map<String, String> commentMap, Boolean isShow) {
        List<Map<String, Object>> comments = new ArrayList<>(16);
        for (Map.Entry<String, String> comment : commentMap.entrySet()) {
            if (!StringUtils.isEmpty(comment.getKey())){
                Map<String, Object> cellTags = getComment(comment.getKey(), comment.getValue(), isShow);
                comments.add(cellTags);
            }
        }
        return comments;
    }

    /**
     * v holds the remark text and remove is the negation of isShow, so hiding a comment sends
     * remove=true; a null isShow throws at the negation.
     */
    public static Map<String, Object> getComment(int row,int col,String remark,Boolean isShow) {
        Map<String, Object> cellTag = new HashMap<>();
        cellTag.put("r", row);
        cellTag.put("c", col);
        cellTag.put("v", remark);
        cellTag.put("remove", !isShow);
        return cellTag;
    }
    public  static Map<String, Object> getComment(String pointStr,String remark,Boolean isShow) {
        int col = ExcelUtils.pos2X(pointStr);
        int row = ExcelUtils.pos2Y(pointStr);
        return getComment(row,col,remark,isShow);
    }



    /**
     * 按照排序将维度成员排序
     * @param allDimMap
     * @param orderDims
     */
    public static Map<String, String> sortDimByDataSet(Map<String, String> allDimMap, List<String> orderDims) {
        // Returns a new LinkedHashMap of dimensions found in both inputs, in orderDims order.
        // Example: allDimMap {a:1, b:2, c:3} with orderDims [c, a, x] gives {c:3, a:1}; b is
        // dropped and x is skipped. A repeated orderDims entry rewrites the same key without
        // moving it.
        Map<String, String> result = new LinkedHashMap<>(allDimMap.size());
        for (String dimNum : orderDims) {
            if (allDimMap.containsKey(dimNum)){
                result.put(dimNum,allDimMap.get(dimNum));
            }
        }
        return result;
    }

    /**
     * 按照排序将维度成员排序
     * @param allDimMap
     * @param orderDims
     */
    public static Map<String, String> sortDimByDataSetAttachment(Map<String, String> allDimMap, List<String> orderDims) {
        // Only the counts are compared, so equal sizes with different names still reach
        // sortDimByDataSet and can return fewer entries: {a, b} with [a, c] gives {a}.
        Map<String, String> result = new LinkedHashMap<>(16);
        //allDimMap orderDims不一致的不做处理，返回空结果
        if (allDimMap.size() != orderDims.size()){
            return result;
        }
        return sortDimByDataSet(allDimMap,orderDims);
    }







    /**
     * @description Get the position of all the cell annotation, and return the results to the mapping information of latitude and identification
     * @param modelId: model id
     * @param spreadManager:template entire information
     * @return: cellTag mapping infomation,
     */
    public static Map<MembersKey,Long> getCellTagKeys(Long modelId, IEbSpreadManager spreadManager) {
        // The empty result is the immutable Collections.EMPTY_MAP, so callers must not put into
        // it.
        if (IDUtils.isNull(modelId) || spreadManager == null || spreadManager.getAlldimensionWithMembers().isEmpty()){
            return Collections.EMPTY_MAP;
        }
        // The dimension order is the manager map's iteration order: getDimIndex numbers the
        // entries 1 to n, and sortDimNumByPos sorts them back by those numbers. Example: {p, q, r}
        // becomes {p:1, q:2, r:3} and keeps the order p, q, r.
        Map<String,Set<String>> alldimensionWithMembers = spreadManager.getAlldimensionWithMembers();
        Map<String,Integer> dimIndex = getDimIndex(alldimensionWithMembers);
        //排序
        dimIndex = sortDimNumByPos(dimIndex);

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("select ter.fmemberskey as memberskey" +
                ",ter.fid  as id" +
                ",ter.fmodifytime  as modifytime" +
                " from t_eb_reportattachment ter where ter " +
                ".fmodelid  = ? and ftype  = ? ");
        // Groups and picks the newest row exactly as getTaskCellKeys does, but the map value is
        // that row's id rather than its remark.
        Map<MembersKey,Long> cellTagMaps = new HashMap<>(16);
        List<AttachmentQueryDTO> attachmentQueryDTOList = new ArrayList<>(16);
        try (DataSet ds =
                     DB.queryDataSet("gettaskcellkeys", DBRoute.of("epm"),stringBuilder.toString(),new Object[]{modelId,AttachementTypeEnum.CELL.getValue()})){
            while (ds.hasNext()){
                Row row = ds.next();
                attachmentQueryDTOList.add(new AttachmentQueryDTO(
                        row.getString("memberskey")
                        ,row.getDate("modifytime")
                        ,row.getLong("id")
                ));
            }
        }

        if (CollectionUtils.isNotEmpty(attachmentQueryDTOList)){
            Map<String, List<AttachmentQueryDTO>> collect = attachmentQueryDTOList.stream().collect(Collectors.groupingBy(AttachmentQueryDTO::getMemberskey, Collectors.toList()));
            if (collect.size() > 0){
                for (Map.Entry<String, List<AttachmentQueryDTO>> stringListEntry : collect.entrySet()) {
                    List<AttachmentQueryDTO> value = stringListEntry.getValue();
                    if (CollectionUtils.isNotEmpty(value)){
                        value.sort(Comparator.comparing(AttachmentQueryDTO::getModifytime).reversed());
                        AttachmentQueryDTO attachmentQueryDTO = value.get(0);
                        // The dimension list comes from dimIndex's key set, so stored keys with a
                        // different number of dimensions map to the [null]-only key.
                        MembersKey membersKey = getMembersKeyByStrAttachment(attachmentQueryDTO.getMemberskey(), dimIndex.keySet().stream().collect(Collectors.toList()));
                        cellTagMaps.put(membersKey,attachmentQueryDTO.getId());
                    }
                }
            }
        }
        return cellTagMaps;
    }

    /**
     * 按遍历顺序为维度编号，从1开始
     * @param alldimensionWithMembers
     * @return
     */
    public static Map<String, Integer> getDimIndex(Map<String, Set<String>> alldimensionWithMembers) {
        // Numbers keys from 1 in the input's iteration order; the one-element array serves as the
        // counter inside the loop.
        Map<String, Integer> dimIndex = new LinkedHashMap<>(16);
        int[] index = {1};
        dimIndex = new LinkedHashMap<>(16);
        for (Map.Entry<String, Set<String>> stringSetEntry : alldimensionWithMembers.entrySet()) {
            dimIndex.put(stringSetEntry.getKey(), index[0]);
            index[0]++;
        }
        return dimIndex;
    }

    /**
     * 按照指定Map的值(折算维度序号)排序maping
     * @param dimPosMap
     * @return
     */
    public static Map<String,Integer> sortDimNumByPos(Map<String, Integer> dimPosMap) {
        // Sorts entries by ascending value into a LinkedHashMap. Equal values keep their relative
        // order because List.sort is stable. The merge function never fires here, since keys taken
        // from a map are unique. Null or empty input gives an empty map, and a null value would
        // throw in compareTo.
        Map<String,Integer> result = new LinkedHashMap<>(16);
        if (dimPosMap == null || dimPosMap.size() == 0){
            return result;
        }
        List<Map.Entry<String,Integer>> list = new ArrayList<>(dimPosMap.entrySet());
        list.sort(new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
        });
        return list.stream().collect(Collectors.toMap(key -> key.getKey(),key -> key.getValue(),(o1, o2) -> o1, LinkedHashMap::new));
    }


    /**
     * 对Map key排序
     * @param dimMap
     * @return
     */
    public static Map<String, String> sortDimNumByKey(Map<String, String> dimMap) {
        // Sorts by key in natural String order: keys b, a, c give a, b, c. Uppercase letters sort
        // before lowercase, because compareTo compares char values.
        Map<String,String> result = new LinkedHashMap<>(16);
        if (dimMap == null || dimMap.size() == 0){
            return result;
        }
        List<Map.Entry<String,String>> list = new ArrayList<>(dimMap.entrySet());
        list.sort(new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        });
        return list.stream().collect(Collectors.toMap(key -> key.getKey(),key -> key.getValue(),(o1, o2) -> o1, LinkedHashMap::new));
    }

    /**
     * 保存单据工作底稿说明和附件相关
     * @param templateId
     * @param urlStr
     * @param desc
     * @param weaveId
     */
    public static void saveAttachInTemplate(Long templateId, String urlStr, String desc, String weaveId) {

        List<Map<String, Object>> urls = null;
        // weaveId must parse as a long, otherwise parseLong throws NumberFormatException. qFilter
        // matches attachment rows whose fInterID equals that id string.
        Long id = Long.parseLong(weaveId);
        QFilter qFilter = new QFilter("fInterID", "=", weaveId);
        // With an empty desc, if urlStr is empty or decodes to null or an empty list, the
        // description record and all its attachment files and rows are deleted, and nothing is
        // saved.
        if (StringUtils.isEmpty(desc)) {
            if (StringUtils.isEmpty(urlStr)) {
                // 附件url也为空字符串才进行删除的操作
                DeleteServiceHelper.delete("eb_weavedescentity", new QFilter[] {new QFilter("id", "=", id)});
                AttachmentHelper.deleteAttachmentData(qFilter);
                return;
            } else {
                // 不为空,则需要检查是否有未删除的附件
                urls = SerializationUtils.deSerializeFromBase64(urlStr);
                if (urls == null || urls.size() == 0) {
                    DeleteServiceHelper.delete("eb_weavedescentity", new QFilter[] {new QFilter("id", "=", id)});
                    AttachmentHelper.deleteAttachmentData(qFilter);
                    return;
                }
            }
        }

        // The existing record is found by template id, not by weave id; when none exists, a new
        // one is created that uses weaveId as its id.
        DynamicObject weaveInfo = BusinessDataServiceHelper.loadSingle("eb_weavedescentity",
                "desc, modifier, modifydate", new QFilter[] {new QFilter("template", "=", templateId)});
        Long user = UserUtils.getUserId();
        Date time = TimeServiceHelper.now();
        if (weaveInfo == null) {
            // 如果为空，则插入该条数据
            weaveInfo = BusinessDataServiceHelper.newDynamicObject("eb_weavedescentity");
            weaveInfo.set("id", weaveId);
            weaveInfo.set("template", templateId);
            weaveInfo.set("creater", user);
            weaveInfo.set("createdate", time);
        }
        // 更新说明和属性
        weaveInfo.set("desc", desc);
        weaveInfo.set("modifier", user);
        weaveInfo.set("modifydate", time);

        // 如果存在，删除不再使用的关联附件的信息
        if (!StringUtils.isEmpty(urlStr)) {
            urls = SerializationUtils.deSerializeFromBase64(urlStr);
            // 有附件
            if (urls.size() != 0) {
                List<String> numbers = AttachmentHelper.filterNotDelAtt(urls, id);
                if (numbers.size() != 0) {
                    qFilter.and(new QFilter("fnumber", "not in", numbers));
                }
            }
        } else {
            urls = new ArrayList<>(16);
        }
        // Stale rows and files are deleted before the remaining new entries are saved. Attachments
        // are then read back from the eb_weavedescentity panel and copied onto bgm_report_desc
        // under the template id. Any exception is logged and rethrown as KDBizException, so
        // weaveInfo is saved only if all of this succeeds.
        try {
            AttachmentHelper.deleteAttachmentData(qFilter);
            // 存储剩下的附件
            AttachmentHelper.saveAttachmentData(urls, id, "eb_weavedescentity");
            // 同步到附件管理平台
            List<Map<String, Object>> attachments = AttachmentServiceHelper
                    .getAttachments("eb_weavedescentity", weaveId, "attachmentpanelap");
            AttachmentHelper.uploadTargetAttachments("bgm_report_desc", templateId, "attachmentpanelap1",
                    attachments);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(
                    ResManager.loadKDString("附件保存失败。", "AttachementHelper_0", "epm-eb-spread"));
        }
        SaveServiceHelper.save(new DynamicObject[] {weaveInfo});
    }

    // 找出已存在且未变化的附件编号，并从urls中移除这些附件
    public static List<String> filterNotDelAtt(List<Map<String, Object>> urls, Long id) {
        // Compares every stored attachment of the weave id with every incoming map. Each match
        // records the stored fnumber and marks that map. Removal happens after the loops, and the
        // caller's list is shortened in place. Identical incoming entries can add the same number
        // more than once.
        List<String> numbers = new ArrayList<>(16);
        List<Map<String, Object>> toRemove = new ArrayList<>(16);
        String sql = "id, " +"fattachmentname, fattachmentsize, fnumber, fdescription";
        QFilter qFilter = new QFilter("fInterID", "=", String.valueOf(id));
        DynamicObjectCollection attachments =
                QueryServiceHelper.query("bos_attachment", sql, new QFilter[] {qFilter});
        for (DynamicObject attachment : attachments) {
            urls.forEach(e -> {
                if (AttachmentHelper.checkAttSame(e, attachment)) {
                    numbers.add(attachment.getString("fnumber"));
                    toRemove.add(e);
                }
            });
        }
        urls.removeAll(toRemove);
        return numbers;
    }

    /**
     * 保存附件信息，同时移动附件所在的位置
     * @param urls
     * @param id
     * @param formId
     * @throws UnsupportedEncodingException
     */
    public static void saveAttachmentData(List<Map<String, Object>> urls, Long id, String formId) throws UnsupportedEncodingException {
        // An empty list returns without saving. Each map needs non-null url and name values,
        // because both are read with toString.
        DynamicObject dynObj = null;
        if (urls.size() == 0) {
            return;
        }
        List<DynamicObject> attachList = new ArrayList<>(16);
        for (Map<String, Object> url : urls) {
            dynObj = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            dynObj.set("fBillType", formId);
            dynObj.set("fInterID", id);
            dynObj.set("fCreateMen_Id", url.get("creator"));
            dynObj.set("fCreateTime",
                    url.containsKey("createdate") ? Convert.toDate(url.get("createdate")) : Convert.toDate(System.currentTimeMillis()));
            dynObj.set("fnumber", url.get("uid"));
            String urlToSave = url.get("url").toString();
            String name = url.get("name").toString();
            // 是否需要移动文件的位置
            if (urlToSave.contains(formId)) {
                dynObj.set("fFileId", urlToSave);
            } else {
                // 移动文件到指定的目录下
                dynObj.set("fFileId", AttachmentServiceHelper.saveTempToFileService(urlToSave, "epm", formId, id, name));
            }

            dynObj.set("fAttachmentName", name);
            // 获取文件后缀
            int index = name.lastIndexOf(".") + 1;
            String type = name.substring(index);
            dynObj.set("fExtName", type);
            // A missing size is stored as 100.
            dynObj.set("fAttachmentSize", url.get("size") == null ? 100 : url.get("size"));
            dynObj.set("FBillStatus", "A");
            dynObj.set("fModifyMen_Id", url.get("creator"));
            Date modifyTime = null;
            // lastModified is parsed with the pattern yyyy-MM-dd HH:mm:ss. A value in any other
            // form fails to parse, is logged, and is passed raw to Convert.toDate. A missing key
            // uses the current time.
            try {
                if (url.containsKey("lastModified")) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Long time = sdf.parse(url.get("lastModified").toString()).getTime();
                    modifyTime = Convert.toDate(time);
                } else {
                    modifyTime = Convert.toDate(System.currentTimeMillis());
                }

            } catch (Exception e) {
                log.error(e);
                modifyTime = Convert.toDate(url.get("lastModified"));
            }
            dynObj.set("fModifyTime", modifyTime);
            // 还要将desc一并保存
            dynObj.set("fdescription", url.get("description"));
            dynObj.set("fattachmentpanel", "attachmentpanelap");
            attachList.add(dynObj);
        }
        SaveServiceHelper.save(attachList.toArray(new DynamicObject[0]));
    }

    /**
     * Two attachments count as the same only when name, size, uid and description all match as
     * strings; a missing description counts as "". Size is compared as text, so 100 matches "100"
     * but not "100.0".
     */
    public static boolean checkAttSame(Map<String, Object> url, DynamicObject dynObj) {
        String name = url.get("name").toString();
        String size = url.get("size").toString();
        String uid = url.get("uid").toString();
        String desc = Convert.toStr(url.get("description"), "");

        return dynObj.getString("fattachmentname").equals(name) && dynObj.getString("fattachmentsize").equals(size)
                && dynObj.get("fnumber").equals(uid) && dynObj.getString("fdescription").equals(desc);
    }


    // 删除附件
    public static void deleteAttachmentData(QFilter qFilter) {
        // 查询出文件路径
        String sql = "fFileId";
        // The Set removes duplicate file ids, so a file shared by several rows is deleted once;
        // only files that exist are deleted. The rows are then deleted with the same filter. An
        // empty query returns early.
        DynamicObjectCollection attachments = QueryServiceHelper.query("bos_attachment", sql, new QFilter[] {qFilter});
        if (attachments == null || attachments.size() == 0) {
            return;
        }
        Set<String> urls = attachments.stream().map(e -> e.getString("fFileId")).collect(Collectors.toSet());
        // 删除附件文件
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        for (String url : urls) {
            if (attachmentFileService.exists(url)) {
                attachmentFileService.delete(url);
            }
        }
        // 删除关联附件信息
        DeleteServiceHelper.delete("bos_attachment", new QFilter[] {qFilter});
    }

    /**
     * @param targetBillNo :
     * @param targetPkid :
     * @param attachKey : panAPControlKey -> attachment
     * @param attachments :
     * @return: void
     */
    public static void uploadTargetAttachments(String targetBillNo,Object targetPkid,String attachKey,List<Map<String, Object>> attachments) {
        // All existing attachments of the target are removed first, then uploaded again from the
        // rebuilt list. Items whose uid has no stored row are skipped but still uploaded with
        // their original url. Each item map is changed in place.
        AttachmentServiceHelper.remove(targetBillNo, targetPkid);
        for (Map<String, Object> attachItem : attachments) {
            // 把内网地址转成公网地址
            QFilter[] filters = new QFilter[1];
            filters[0] = new QFilter("fnumber", "=", (String)attachItem.get("uid"));
            DynamicObject att = BusinessDataServiceHelper.loadSingle("bos_attachment", "FFileId", filters);
            if (att == null) {
                continue;
            }
            String resourcePath = att.getString("FFileId");
            // The stored file is streamed into the temp file cache with a 7200 lifetime. The
            // returned URL gets the session encrypted into it before the full client URL is built.
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            FileService fs = FileServiceFactory.getAttachmentFileService();
            InputStream inputStream = fs.getInputStream(resourcePath);
            String tempUrl = cache.saveAsUrl((String)attachItem.get("name"), inputStream, 7200);
            tempUrl = EncreptSessionUtils.encryptSession(tempUrl);
            String address = RequestContext.get().getClientFullContextPath();
            if (!address.endsWith("/")) {
                address = address + "/";
            }
            String tempUrl3 = address + tempUrl;
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(targetBillNo);
            String appId = dataEntityType.getAppId();
            String name = (String)attachItem.get("name");
            // The copy is filed under the target entity's app id, and the item's url is replaced
            // with the resulting path.
            String path = AttachmentServiceHelper.saveTempToFileService(tempUrl3, appId, targetBillNo, targetPkid, name);
            attachItem.put("url", path);
            Object lastModified1 = attachItem.get("lastModified");
            // A Timestamp lastModified is converted to epoch milliseconds; other types are left
            // unchanged.
            if (lastModified1 instanceof Timestamp) {
                Timestamp lastModified = (Timestamp)lastModified1;
                attachItem.put("lastModified", lastModified.getTime());
            }
            Object description = attachItem.get("description");
            attachItem.put("description", description);
        }

        AttachmentServiceHelper.upload(targetBillNo, targetPkid, attachKey, attachments);
    }


    /**
     * Returns null for an empty list. Otherwise returns a one-entry map from the control key to
     * the same list, with each usable url replaced by a full temp cache URL. Entries without a
     * path part, or whose path contains "tempfile", keep their url.
     */
    public static Map<String, Object> saveToTemp(List<Map<String, Object>> attachments, String attchmentControlKey){
        if (attachments.size() != 0){
            Map<String, Object> attachCache = new HashMap<>(16);
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            for (Map<String, Object> attachment : attachments) {
                String realPath = getRealPath(attachment);
                if (realPath == null) {
                    continue;
                }
                if (realPath.contains("tempfile")) {
                    continue;
                }
                InputStream fileInputStream = null;
                try {
                    // The extracted path is URL-decoded as UTF-8 before reading; any read failure
                    // becomes a KDBizException carrying the cause's message.
                    fileInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(URLDecoder.decode(realPath, "utf-8"));
                } catch (Exception e) {
                    throw new KDBizException(e.getMessage());
                }
                String tempUrl = tempFileCache.saveAsUrl(attachment.get("name").toString(), fileInputStream, 7200);
                String prefix = RequestContext.get().getClientFullContextPath();

                if(!prefix.endsWith("/")) {
                    prefix += "/";
                }
                tempUrl = prefix + tempUrl;
                attachment.put("url", tempUrl);
            }
            attachCache.put(attchmentControlKey, attachments);
            return attachCache;
        }
        return null;
    }

    /**
     * Adds a previewurl to entries whose extension FileUtil.isExtExist accepts and that lack one.
     * An empty name, or one ending in a dot, is skipped because the index reaches the length. A
     * name with no dot is checked as a whole.
     */
    public static void addPreView(List<Map<String, Object>> attachments) {
        AttachmentModel attachmentModel = new AttachmentModel();
        for (Map<String, Object> attachment : attachments) {
            String name = String.valueOf(attachment.get("name"));
            int index = name.lastIndexOf(".") + 1;
            if (index >= name.length()) {
                continue;
            }
            String type = name.substring(index);
            if (FileUtil.isExtExist(type) && attachment.get("previewurl") == null) {
                String tempUrl = attachment.get("url").toString();
                String tempFilePreviewUrl = attachmentModel.getTempFilePreviewUrl(tempUrl);
                attachment.put("previewurl", tempFilePreviewUrl);
            }
        }
    }

    // 获取真实的路径
    public static String getRealPath(Map<String, Object> attachment) {
        String url = attachment.get("url").toString();
        String[] urlArr = url.split("path=|&");
        if (urlArr.length < 2) {
            return null;
        }
        return urlArr[1];
    }

    /**
     * Holds one query row: the four-argument constructor fills remark and count for
     * getTaskCellKeys, and the three-argument one fills the id for getCellTagKeys. Fields a
     * constructor does not set stay null.
     */
    static class AttachmentQueryDTO {
        private String memberskey;
        private String remark;
        private Integer attachmentcount;
        private Date modifytime;
        private Long id;
        /** 全构造方法 */
        public AttachmentQueryDTO(String memberskey, String remark, Integer attachmentcount, Date modifytime) {
            this.memberskey = memberskey;
            this.remark = remark;
            this.attachmentcount = attachmentcount;
            this.modifytime = modifytime;
        }
        /** 简化构造方法（成员键、修改时间、id） */
        public AttachmentQueryDTO(String memberskey, Date modifytime, Long id) {
            this.memberskey = memberskey;
            this.modifytime = modifytime;
            this.id = id;
        }
        /**
         * 获取 memberskey
         *
         * @return memberskey
         */
        public String getMemberskey() {
            return memberskey;
        }
        /**
         * 设置 memberskey
         *
         * @param memberskey
         */
        public void setMemberskey(String memberskey) {
            this.memberskey = memberskey;
        }
        /**
         * 获取 remark
         *
         * @return remark
         */
        public String getRemark() {
            return remark;
        }
        /**
         * 设置 remark
         *
         * @param remark
         */
        public void setRemark(String remark) {
            this.remark = remark;
        }
        /**
         * 获取 attachmentcount
         *
         * @return attachmentcount
         */
        public Integer getAttachmentcount() {
            return attachmentcount;
        }
        /**
         * 设置 attachmentcount
         *
         * @param attachmentcount
         */
        public void setAttachmentcount(Integer attachmentcount) {
            this.attachmentcount = attachmentcount;
        }
        /**
         * 获取 modifytime
         *
         * @return modifytime
         */
        public Date getModifytime() {
            return modifytime;
        }
        /**
         * 设置 modifytime
         *
         * @param modifytime
         */
        public void setModifytime(Date modifytime) {
            this.modifytime = modifytime;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }
    }

}
