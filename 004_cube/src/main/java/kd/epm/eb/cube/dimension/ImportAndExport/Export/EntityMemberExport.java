/*
 * Exports entity dimension members with owner, executor, creator and modifier details and an
 * offset-entry flag. When a view is set, members come from a view-filtered query. Creator, owner,
 * executor and create time are then filled in from the query without the view filter, matched
 * through memberid. Without a view, these values come straight from the main query. collectUserIds
 * supplies the four role ids, queryUser copies each user's name and number into the row map, and
 * setSelfDataToBook writes them out.
 */
package kd.epm.eb.cube.dimension.ImportAndExport.Export;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

import org.jetbrains.annotations.NotNull;

public class EntityMemberExport extends DimMemberExportBasePlugin {
    public EntityMemberExport(String memberKey, long modelId, long dimensionId, long viewId) {
        super(memberKey, modelId, dimensionId, viewId);
    }

    @Override
    protected String getQueryFields() {
        StringBuilder fields = new StringBuilder(super.getQueryFields());
        fields.append(", modifier");
        // With a view, modifydate is aliased to modifytime so the row writer reads one key in both
        // cases. memberid is needed to match rows in queryExtData.
        if (hasView()) {
            fields.append(", modifydate as modifytime, memberid, isoffsetentry");
        } else {
            // Without a view, every user and time field is read from the member record itself.
            fields.append(", modifytime, creator.id as creator, owner.id as owner, executor.id as executor, createtime");
        }
        return fields.toString();
    }

    @Override
    protected QFBuilder getQueryBuilder() {
        if (hasView()) {
            return getQueryViewBuilder();
        } else {
            return getQueryDefaultBuilder();
        }
    }

    private QFBuilder getQueryDefaultBuilder() {
        return super.getQueryBuilder();
    }

    private QFBuilder getQueryViewBuilder() {
        QFBuilder builder = super.getQueryBuilder();
        // Adds a view equality condition on top of the base filter.
        builder.add("view", "=", getViewId());
        return builder;
    }

    @Override
    protected void queryExtData(List<Map<String, Object>> result) {
        super.queryExtData(result);
        if (hasView()) {
            // Linked map keyed by memberid. If two rows share a memberid, only the last row map is
            // kept and only that one receives the extra fields.
            Map<Long, Map<String, Object>> memberMap = Maps.newLinkedHashMap();
            result.forEach(m -> memberMap.put((Long) m.get("memberid"), m));

            // modifytime is queried but not copied below, so rows from a view keep their
            // modifydate value.
            String fields = "id,modifytime,creator.id as creator,owner.id as owner,executor.id as executor,createtime";
            // Uses the default builder rather than the view builder. The rows returned are member
            // records whose id matches the memberid of the view rows.
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryMember", getMemberKey(), fields,
                    getQueryDefaultBuilder().toArray(), null)) {
                if (ds != null) {
                    for (Row row : ds) {
                        Map<String, Object> object = memberMap.get(row.getLong("id"));
                        // Member records with no matching view row are skipped.
                        if (object != null) {
                            object.put("creator", row.getLong("creator"));
                            object.put("owner", row.getLong("owner"));
                            object.put("executor", row.getLong("executor"));
                            object.put("createtime", row.getDate("createtime"));
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void queryUser(List<Map<String, Object>> result) {
        // After the base handling, each of the four role ids is looked up in getUser(). On a miss,
        // the name and number keys stay absent and the written cells get null.
        super.queryUser(result);

        DynamicObject user;
        for (Map<String, Object> member : result) {
            user = this.getUser().get(member.get("owner"));
            if (user != null) {
                member.put("owner.name", user.getString("name"));
                member.put("owner.number", user.getString("number"));
            }
            user = this.getUser().get(member.get("executor"));
            if (user != null) {
                member.put("executor.name", user.getString("name"));
                member.put("executor.number", user.getString("number"));
            }
            user = this.getUser().get(member.get("creator"));
            if (user != null) {
                member.put("creator.name", user.getString("name"));
                member.put("creator.number", user.getString("number"));
            }
            user = this.getUser().get(member.get("modifier"));
            if (user != null) {
                member.put("modifier.name", user.getString("name"));
                member.put("modifier.number", user.getString("number"));
            }
        }
    }

    /**
     * 生成查询用户的id集合
     *
     * @param obj     数据
     * @param userIds 用户的id集合
     */
    @Override
    protected void collectUserIds(@NotNull Map<String, Object> obj, @NotNull Set<Long> userIds) {
        userIds.add(IDUtils.toLong(obj.get("owner")));
        userIds.add(IDUtils.toLong(obj.get("executor")));

        userIds.add(IDUtils.toLong(obj.get("creator")));
        userIds.add(IDUtils.toLong(obj.get("modifier")));
    }

    @Override
    protected void setSelfDataToBook(org.apache.poi.ss.usermodel.Row row, int cellNum, Map<String, Object> object, Map<String, Integer> numberRowHeadMap) {
        // Fixed cells in order: aggregation, owner name and number, executor name and number, then
        // the offset flag rendered by getYesOrNo. Custom properties follow.
        setCellValue(row.createCell(cellNum++), getVoUtils().getAggOprt(object.get("aggoprt")));
        setCellValue(row.createCell(cellNum++), (String) object.get("owner.name"));
        setCellValue(row.createCell(cellNum++), (String) object.get("owner.number"));
        setCellValue(row.createCell(cellNum++), (String) object.get("executor.name"));
        setCellValue(row.createCell(cellNum++), (String) object.get("executor.number"));
        setCellValue(row.createCell(cellNum++), getVoUtils().getYesOrNo(object.get("isoffsetentry")));

        exportCustomProperty(row, cellNum, object);

        // Creator and time columns are placed at the template's "creator.name" header position
        // rather than after the previous cells. If the template has no such column, they are not
        // written. For example, if creator.name is column 12, then creator name, create time,
        // modifier name and modify time go to columns 12 to 15.
        Integer creatorRow = numberRowHeadMap.get("creator.name");
        if(creatorRow!=null){
            int rowIndex = creatorRow.intValue();
            setCellValue(row.createCell(rowIndex++), (String) object.get("creator.name"));
            Object time = object.get("createtime");
            // A value that is not a Date, including null, is written as an empty string.
            setCellValue(row.createCell(rowIndex++), time instanceof Date ? DateTimeUtils.format(DateTimeUtils.parse(((Date) time)), DateTimeUtils.DEFAULT_FORMAT):"");
            setCellValue(row.createCell(rowIndex++), (String) object.get("modifier.name"));
            time = object.get("modifytime");
            setCellValue(row.createCell(rowIndex), time instanceof Date ? DateTimeUtils.format(DateTimeUtils.parse(((Date) time)), DateTimeUtils.DEFAULT_FORMAT):"");
        }
    }

    @Override
    protected List<String> getExportMulLangFiled() {
        return getBaseExportMulLangFiled();
    }

    @Override
    protected boolean isEnableExportMulLangDim(){
        return true;
    }
}
