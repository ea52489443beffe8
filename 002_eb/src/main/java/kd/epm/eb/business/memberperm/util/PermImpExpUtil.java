/*
 * Builds the spreadsheet layouts and header rows used to export and import two kinds of permission
 * records, and converts the operation context to and from JSON. A PermOpContext is turned into a
 * JSON string and later read back as a PermOpContext object. The context picks which layout
 * applies. getTempPermTable and getMemberPermTable each describe one backing table as an ordered
 * list of Column objects, with two separate position counters: one for the database column and one
 * for the Excel column. getHeadData writes the rows above the column titles: the model row, the
 * legend for cell values and, for member permissions, the business model and dimension rows.
 */
package kd.epm.eb.business.memberperm.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.billimpexp.CellCusStyle;
import kd.epm.eb.business.billimpexp.Column;
import kd.epm.eb.business.billimpexp.ExcelCell;
import kd.epm.eb.business.billimpexp.Table;
import kd.epm.eb.business.memberperm.context.IMemberPermOpContext;
import kd.epm.eb.business.memberperm.context.MemberPermOpContext;
import kd.epm.eb.business.memberperm.context.PermOpContext;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.enums.PermOpType;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;

import org.apache.poi.ss.usermodel.IndexedColors;

/**
 * Static helpers only; nothing here keeps state between calls, so each table or header list is
 * newly built on every call.
 */
public class PermImpExpUtil {
    /**
     * Turns the context into JSON with the platform's SerializationUtils; deserializeContext is
     * the matching reader.
     */
    public static String serializeContext(PermOpContext permOpContext) {
        return SerializationUtils.toJsonString(permOpContext);
    }

    /**
     * The return type is chosen by the caller, but the value is always read as a PermOpContext and
     * cast without a check. A caller that assigns it to a type PermOpContext does not extend gets
     * a ClassCastException at its own assignment.
     */
    public static <T> T deserializeContext(String contextJson) {
        // A new Jackson ObjectMapper with default settings is made on each call. The JSON must
        // therefore map onto PermOpContext's properties the way Jackson expects by default.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return (T) mapper.readValue(contextJson, PermOpContext.class);
        } catch (Exception e) {
            // Any parse or mapping failure, checked or not, comes back as an unchecked
            // RuntimeException that wraps the cause, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Column layout for the template permission table. The export branch lists the columns that
     * are written out. The import branch adds an id column, an applied-template column and
     * trailing bookkeeping columns. Name columns that are only shown in Excel get no database
     * position on import.
     */
    public static Table getTempPermTable(boolean isExport) {
        // Two counters are kept because some columns exist only in the database or only in the
        // sheet. A column given -1 on one side does not advance that counter, so the columns after
        // it keep positions with no gaps.
        int dbColIndex = 0, excelColIndex = 0;
        // Both branches target the same table name; only the column set and positions differ.
        Table table = new Table("t_eb_templateuser");
        if (isExport) {
            table.addColumn(new Column("fusertype",
                    ResManager.loadKDString("用户类型", "PermImpExpUtil_1", "epm-eb-business", new Object[0]),
                    true, true, true,
                    ResManager.loadKDString("用户\n用户组", "PermImpExpUtil_2", "epm-eb-business", new Object[0])
                    , dbColIndex++, excelColIndex++));
            table.addColumn(new Column("fuserid",
                    ResManager.loadKDString("用户编码", "PermImpExpUtil_3", "epm-eb-business", new Object[0]),
                    true, true, true, "",dbColIndex++, excelColIndex++));
            table.addColumn(new Column("fusername",
                    ResManager.loadKDString("用户名称", "PermImpExpUtil_4", "epm-eb-business", new Object[0]),
                    false, true, false, "",dbColIndex++, excelColIndex++));
            table.addColumn(new Column("ftemplateid",
                    ResManager.loadKDString("模板编码", "PermImpExpUtil_5", "epm-eb-business", new Object[0]),
                    true, true, true, "",dbColIndex++, excelColIndex++));
            table.addColumn(new Column("ftemplatename",
                    ResManager.loadKDString("模板名称", "PermImpExpUtil_6", "epm-eb-business", new Object[0]),
                    false, true, false, "",dbColIndex++, excelColIndex++));
            table.addColumn(new Column("ftemplatetype",
                    ResManager.loadKDString("模板类型", "PermImpExpUtil_7", "epm-eb-business", new Object[0]),
                    true, true, true,
                    ResManager.loadKDString("申报模板\n预算模板", "PermImpExpUtil_8", "epm-eb-business", new Object[0])
                    , dbColIndex++, excelColIndex++));
            // fviewid takes a database position but no Excel one. Worked through the export
            // branch: fusertype to ftemplatetype take 0–5 on both sides, fviewid takes database 6
            // only, and fviewgroupid becomes database 7 but Excel 6. From here to the end the
            // Excel index stays one behind the database index.
            table.addColumn(new Column("fviewid",
                    ResManager.loadKDString("视图", "PermImpExpUtil_9", "epm-eb-business", new Object[0]),
                    true, false, true, "",dbColIndex++, -1));
            table.addColumn(new Column("fviewgroupid",
                    ResManager.loadKDString("视图组编码", "PermImpExpUtil_10", "epm-eb-business", new Object[0]),
                    true, true, true, "",dbColIndex++, excelColIndex++));
            table.addColumn(new Column("fviewgroupname",
                    ResManager.loadKDString("视图组名称", "PermImpExpUtil_11", "epm-eb-business", new Object[0]),
                    false, true, false, "",dbColIndex++, excelColIndex++));
            table.addColumn(new Column("fentityid",
                    ResManager.loadKDString("组织编码", "PermImpExpUtil_12", "epm-eb-business", new Object[0]),
                    true, true, true, "",dbColIndex++, excelColIndex++));
            table.addColumn(new Column("fentityname",
                    ResManager.loadKDString("组织名称", "PermImpExpUtil_13", "epm-eb-business", new Object[0]),
                    false, true, false, "",dbColIndex++, excelColIndex++));
            table.addColumn(new Column("fentitytype",
                    ResManager.loadKDString("组织类型", "PermImpExpUtil_14", "epm-eb-business", new Object[0]),
                    true, true, true,
                    ResManager.loadKDString("成员\n属性", "PermImpExpUtil_15", "epm-eb-business", new Object[0]),
                    dbColIndex++, excelColIndex++));
            table.addColumn(new Column("fentity_range",
                    ResManager.loadKDString("组织范围", "PermImpExpUtil_16", "epm-eb-business", new Object[0]),
                    true, true, true,
                    ResManager.loadKDString("仅自己\n直接下级_不含自己\n直接下级_包含自己\n所有下级_不含自己\n所有下级_包含自己\n所有下级_仅明细成员\n所有下级_仅非明细成员","PermImpExpUtil_17","epm-eb-business",new Object[0]), dbColIndex++, excelColIndex++));
            // Last export column: database index 13 and Excel index 12, giving 14 database columns
            // and 13 visible ones.
            table.addColumn(new Column("fisexclude",
                    ResManager.loadKDString("移除", "PermImpExpUtil_18", "epm-eb-business", new Object[0]),
                    true, true, false, "",dbColIndex++, excelColIndex++));
        } else {
            // fid is the first database column (index 0) but has no Excel position. It pushes
            // every later database index up by one compared with export.
            table.addColumn(new Column("fid", "fid", true, false, true, "",dbColIndex++, -1));
            table.addColumn(new Column("fusertype",
                    ResManager.loadKDString("用户类型", "PermImpExpUtil_1", "epm-eb-business", new Object[0]),
                    true, true, true,
                    ResManager.loadKDString("用户\n用户组", "PermImpExpUtil_2", "epm-eb-business", new Object[0]),
                    dbColIndex++, excelColIndex++));
            table.addColumn(new Column("fuserid",
                    ResManager.loadKDString("用户编码", "PermImpExpUtil_3", "epm-eb-business", new Object[0]),
                    true, true, true, "",dbColIndex++, excelColIndex++));
            // On import the name columns (user, template, view group, entity) get -1 for the
            // database index, so they keep an Excel slot without a database slot. Example: fuserid
            // is database 2 / Excel 1, fusername is -1 / Excel 2, and ftemplateid is database 3 /
            // Excel 3.
            table.addColumn(new Column("fusername",
                    ResManager.loadKDString("用户名称", "PermImpExpUtil_4", "epm-eb-business", new Object[0]),
                    false, true, false, "", -1, excelColIndex++));
            table.addColumn(new Column("ftemplateid",
                    ResManager.loadKDString("模板编码", "PermImpExpUtil_5", "epm-eb-business", new Object[0]),
                    true, true, true, "",dbColIndex++, excelColIndex++));
            table.addColumn(new Column("ftemplatename",
                    ResManager.loadKDString("模板名称", "PermImpExpUtil_6", "epm-eb-business", new Object[0]),
                    false, true, false, "", -1,excelColIndex++));
            table.addColumn(new Column("ftemplatetype",
                    ResManager.loadKDString("模板类型", "PermImpExpUtil_7", "epm-eb-business", new Object[0]),
                    true, true, true,
                    ResManager.loadKDString("申报模板\n预算模板", "PermImpExpUtil_8", "epm-eb-business", new Object[0]),
                    dbColIndex++, excelColIndex++));
            // fapplytemplateid appears only in the import layout, with database index 5 and no
            // Excel position. It follows ftemplatetype at database 4 / Excel 5.
            table.addColumn(new Column("fapplytemplateid", "applytemplate",
                    true, false, false, "",dbColIndex++, -1));
            table.addColumn(new Column("fviewid",
                    ResManager.loadKDString("视图", "PermImpExpUtil_9", "epm-eb-business", new Object[0]),
                    true, false, true, "",dbColIndex++, -1));
            table.addColumn(new Column("fviewgroupid",
                    ResManager.loadKDString("视图组编码", "PermImpExpUtil_10", "epm-eb-business", new Object[0]),
                    true, true, true, "",dbColIndex++, excelColIndex++));
            table.addColumn(new Column("fviewgroupname",
                    ResManager.loadKDString("视图组名称", "PermImpExpUtil_11", "epm-eb-business", new Object[0]),
                    false, true, false, "", -1,excelColIndex++));
            table.addColumn(new Column("fentityid",
                    ResManager.loadKDString("组织编码", "PermImpExpUtil_12", "epm-eb-business", new Object[0]),
                    true, true, true, "",dbColIndex++, excelColIndex++));
            table.addColumn(new Column("fentityname",
                    ResManager.loadKDString("组织名称", "PermImpExpUtil_13", "epm-eb-business", new Object[0]),
                    false, true, false, "", -1,excelColIndex++));
            table.addColumn(new Column("fentitytype",
                    ResManager.loadKDString("组织类型", "PermImpExpUtil_14", "epm-eb-business", new Object[0]),
                    true, true, true,
                    ResManager.loadKDString("成员\n属性", "PermImpExpUtil_15", "epm-eb-business", new Object[0]),
                    dbColIndex++, excelColIndex++));
            table.addColumn(new Column("fentity_range",
                    ResManager.loadKDString("组织范围", "PermImpExpUtil_16", "epm-eb-business", new Object[0]),
                    true, true, true,
                    ResManager.loadKDString("仅自己\n直接下级_不含自己\n直接下级_包含自己\n所有下级_不含自己\n所有下级_包含自己\n所有下级_仅明细成员\n所有下级_仅非明细成员","PermImpExpUtil_17","epm-eb-business",new Object[0]), dbColIndex++, excelColIndex++));
            table.addColumn(new Column("fisexclude",
                    ResManager.loadKDString("移除", "PermImpExpUtil_18", "epm-eb-business", new Object[0]),
                    true, true, false, "",dbColIndex++, excelColIndex++));
            // The trailing bookkeeping columns get real Excel positions as well. Tracing the
            // counters, fversion gets database 12 / Excel 13, on through fmodifydate at database
            // 18 / Excel 19, after the visible fisexclude at Excel 12.
            table.addColumn(new Column("fversion", "version",
                    true, false, false, "",dbColIndex++, excelColIndex++));
            table.addColumn(new Column("fmodelid", "model",
                    true, false, false, "",dbColIndex++, excelColIndex++));
            table.addColumn(new Column("fsign_key", "sign",
                    true, false, false, "",dbColIndex++, excelColIndex++));
            table.addColumn(new Column("fcreator", "creator",
                    true, false, false, "",dbColIndex++, excelColIndex++));
            table.addColumn(new Column("fcreatetime", "createtime",
                    true, false, false, "",dbColIndex++, excelColIndex++));
            table.addColumn(new Column("fmodifier", "modifier",
                    true, false, false, "",dbColIndex++, excelColIndex++));
            table.addColumn(new Column("fmodifydate", "modifydate",
                    true, false, false, "",dbColIndex++, excelColIndex++));

        }
        return table;
    }

    /**
     * Column layout for member permission detail rows. The user columns come first, then four
     * columns for each dimension in the context, then hidden member and permission columns, then
     * the permission flag columns. The flag columns are READ/WRITE/GIVE plus the extends flag for
     * the data group, or MANAGER with an optional view pair otherwise. The import and export
     * branches match except for the database index of fseq.
     */
    public static Table getMemberPermTable(MemberPermOpContext opContext,boolean isExport) {
        List<SimpleObject> dimList = opContext.getDimObjs();
        PermGroupEnum permGroup = opContext.getPermGroup();
        boolean needViewCol = opContext.isNeedViewCol();

        // The dimension list, permission group and view flag are read once from the context, so
        // the layout is fixed by the context at the time of the call.
        Table table = new Table("t_eb_membpermrecorddetail");
        int excelColIndex = 0, dbColIndex = 0;
        // Only PermGroupEnum.DATA counts as data permission; every other group takes the manager
        // branch below.
        boolean isDataPerm = PermGroupEnum.DATA == permGroup;
        if (isExport) {
            // In export, fid and fseq get -1 on both sides and so use no position. userType
            // therefore starts at database 0 / Excel 0.
            table.addColumn(new Column("fid", "mainId", true, false, true, "",-1, -1));
            table.addColumn(new Column("fseq", "rowSeq", true, false, true, "",-1, -1));
            table.addColumn(new Column("userType",
                    ResManager.loadKDString("用户类型", "PermImpExpUtil_1", "epm-eb-business", new Object[0]),
                    false, true, true,
                    ResManager.loadKDString("用户\n用户组", "PermImpExpUtil_2", "epm-eb-business", new Object[0]),
                    dbColIndex++, excelColIndex++));
            table.addColumn(new Column("userNumber",
                    ResManager.loadKDString("编码", "PermImpExpUtil_19", "epm-eb-business", new Object[0]),
                    false, true, true, "", dbColIndex++, excelColIndex++));
            table.addColumn(new Column("userName",
                    ResManager.loadKDString("名称", "PermImpExpUtil_20", "epm-eb-business", new Object[0]),
                    false, true, false, "", dbColIndex++, excelColIndex++));
            // Each dimension adds four columns whose field names are the dimension number plus a
            // fixed suffix, so two dimensions with the same number would produce duplicate field
            // names. With two dimensions, these columns take positions 3–10 on both sides after
            // the three user columns.
            for (SimpleObject dim : dimList) {
                table.addColumn(new Column(dim.getNumber() + "Number",
                        ResManager.loadKDString("维度编码", "PermImpExpUtil_21", "epm-eb-business", new Object[0]),
                        false, true, isDataPerm,isDataPerm ?"":ResManager.loadKDString("维度管理权限列表选择的维度编码","PermImpExpUtil_36","epm-eb-business",new Object[0]), dbColIndex++, excelColIndex++));
                table.addColumn(new Column(dim.getNumber() + "Name",
                        ResManager.loadKDString("维度名称", "PermImpExpUtil_22", "epm-eb-business", new Object[0]),
                        false, true, false, "", dbColIndex++, excelColIndex++));
                table.addColumn(new Column(dim.getNumber() + "MemberNumber",
                        ResManager.loadKDString("维度成员编码/属性编码", "PermImpExpUtil_23", "epm-eb-business", new Object[0]),
                        false, true, true,ResManager.loadKDString("如果是属性成员，编码格式为属性编码!属性值编码","PermImpExpUtil_35","epm-eb-business",new Object[0]), dbColIndex++, excelColIndex++));
                table.addColumn(new Column(dim.getNumber() + "MemberName",
                        ResManager.loadKDString("维度成员/属性名称", "PermImpExpUtil_24", "epm-eb-business", new Object[0]),
                        false, true, false, "", dbColIndex++, excelColIndex++));

            }
            // The five hidden columns from fmemberid to fviewid take database positions only. With
            // two dimensions they take database 11–15 while the Excel counter stays at 11.
            table.addColumn(new Column("fmemberid", "memberId",
                    true, false, true, "",dbColIndex++, -1));
            table.addColumn(new Column("fmembtype", "memberType",
                    true, false, true, "",dbColIndex++, -1));
            table.addColumn(new Column("fmembseq", "memberSeq",
                    true, false, true, "",dbColIndex++, -1));
            table.addColumn(new Column("fpermval", "permVal",
                    true, false, true, "",dbColIndex++, -1));
            table.addColumn(new Column("fviewid", "view",
                    true, false, true, "",dbColIndex++, -1));
            // For data permission the four flag columns follow the hidden ones. With two
            // dimensions in export they sit at database 16–19 and Excel 11–14, so database and
            // Excel positions differ by five.
            if (isDataPerm) {
                table.addColumn(new Column(DimMembPermType.DATAPERMEXTENDS.getBoxKey(),
                        ResManager.loadKDString("包含下级", "PermImpExpUtil_25", "epm-eb-business", new Object[0]),
                        false, true, false, "", dbColIndex++, excelColIndex++));
                table.addColumn(new Column(DimMembPermType.READ.getBoxKey(),
                        DimMembPermType.READ.getName(),
                        false, true, false, "", dbColIndex++, excelColIndex++));
                table.addColumn(new Column(DimMembPermType.WRITE.getBoxKey(),
                        DimMembPermType.WRITE.getName(),
                        false, true, false, "", dbColIndex++, excelColIndex++));
                table.addColumn(new Column(DimMembPermType.GIVE.getBoxKey(),
                        DimMembPermType.GIVE.getName(),
                        false, true, false, "", dbColIndex++, excelColIndex++));
            } else {
                // The view number and name columns are added only when the context asks for them,
                // and only outside the data permission group; in the DATA branch needViewCol is
                // ignored.
                if (needViewCol) {
                    table.addColumn(new Column("viewNumber",
                            ResManager.loadKDString("维度视图编码", "PermImpExpUtil_26", "epm-eb-business", new Object[0]),
                            false, true, true, ResManager.loadKDString("导入维度成员时，组织、往来组织、自定义维度必须填写维度视图编码","PermImpExpUtil_37","epm-eb-business",new Object[0]), dbColIndex++,
                            excelColIndex++));
                    table.addColumn(new Column("viewName",
                            ResManager.loadKDString("维度视图名称", "PermImpExpUtil_27", "epm-eb-business", new Object[0]),
                            false, true, false, "", dbColIndex++, excelColIndex++));
                }
                // MANAGER is always the last column of the non-data layout. With two dimensions
                // and view columns in export it lands at database 18 / Excel 13, or database 16 /
                // Excel 11 without them.
                table.addColumn(new Column(DimMembPermType.MANAGER.getBoxKey(),
                        DimMembPermType.MANAGER.getName(),
                        false, true, false, "", dbColIndex++, excelColIndex++));

            }
        } else {
            // The import branch repeats the export layout column for column. fid still has no
            // position on either side.
            table.addColumn(new Column("fid", "mainId", true, false, true, "",-1, -1));
            // Unlike export, fseq takes database index 0 here. Every later database index is one
            // higher than in export, while every Excel index is unchanged: for example, userType
            // is database 1 / Excel 0.
            table.addColumn(new Column("fseq", "rowSeq", true, false, true, "", dbColIndex++, -1));
            table.addColumn(new Column("userType",
                    ResManager.loadKDString("用户类型", "PermImpExpUtil_1", "epm-eb-business", new Object[0]),
                    false, true, true,
                    ResManager.loadKDString("用户\n用户组", "PermImpExpUtil_2", "epm-eb-business", new Object[0]),
                    dbColIndex++, excelColIndex++));
            table.addColumn(new Column("userNumber",
                    ResManager.loadKDString("编码", "PermImpExpUtil_19", "epm-eb-business", new Object[0]),
                    false, true, true, "", dbColIndex++, excelColIndex++));
            table.addColumn(new Column("userName",
                    ResManager.loadKDString("名称", "PermImpExpUtil_20", "epm-eb-business", new Object[0]),
                    false, true, false, "", dbColIndex++, excelColIndex++));
            // The dimension columns, like the rest of this branch, must stay in the same order as
            // in export so that a re-imported sheet lines up by Excel position.
            for (SimpleObject dim : dimList) {
                table.addColumn(new Column(dim.getNumber() + "Number",
                        ResManager.loadKDString("维度编码", "PermImpExpUtil_21", "epm-eb-business", new Object[0]),
                        false, true, isDataPerm,isDataPerm?"":ResManager.loadKDString("维度管理权限列表选择的维度编码","PermImpExpUtil_36","epm-eb-business",new Object[0]), dbColIndex++, excelColIndex++));
                table.addColumn(new Column(dim.getNumber() + "Name",
                        ResManager.loadKDString("维度名称", "PermImpExpUtil_22", "epm-eb-business", new Object[0]),
                        false, true, false, "", dbColIndex++, excelColIndex++));
                table.addColumn(new Column(dim.getNumber() + "MemberNumber",
                        ResManager.loadKDString("维度成员编码/属性编码", "PermImpExpUtil_23", "epm-eb-business", new Object[0]),
                        false, true, true,ResManager.loadKDString("如果是属性成员，编码格式为属性编码!属性值编码","PermImpExpUtil_35","epm-eb-business",new Object[0]), dbColIndex++, excelColIndex++));
                table.addColumn(new Column(dim.getNumber() + "MemberName",
                        ResManager.loadKDString("维度成员/属性名称", "PermImpExpUtil_24", "epm-eb-business", new Object[0]),
                        false, true, false, "", dbColIndex++, excelColIndex++));

            }
            table.addColumn(new Column("fmemberid", "memberId",
                    true, false, true, "",dbColIndex++, -1));
            table.addColumn(new Column("fmembtype", "memberType",
                    true, false, true, "",dbColIndex++, -1));
            table.addColumn(new Column("fmembseq", "memberSeq",
                    true, false, true, "",dbColIndex++, -1));
            table.addColumn(new Column("fpermval", "permVal",
                    true, false, true, "",dbColIndex++, -1));
            table.addColumn(new Column("fviewid", "view",
                    true, false, true, "",dbColIndex++, -1));
            if (isDataPerm) {
                table.addColumn(new Column(DimMembPermType.DATAPERMEXTENDS.getBoxKey(),
                        ResManager.loadKDString("包含下级", "PermImpExpUtil_25", "epm-eb-business", new Object[0]),
                        false, true, false, "", dbColIndex++, excelColIndex++));
                table.addColumn(new Column(DimMembPermType.READ.getBoxKey(),
                        DimMembPermType.READ.getName(),
                        false, true, false, "", dbColIndex++, excelColIndex++));
                table.addColumn(new Column(DimMembPermType.WRITE.getBoxKey(),
                        DimMembPermType.WRITE.getName(),
                        false, true, false, "", dbColIndex++, excelColIndex++));
                table.addColumn(new Column(DimMembPermType.GIVE.getBoxKey(),
                        DimMembPermType.GIVE.getName(),
                        false, true, false, "", dbColIndex++, excelColIndex++));
            } else {
                if (needViewCol) {
                    table.addColumn(new Column("viewNumber",
                            ResManager.loadKDString("维度视图编码", "PermImpExpUtil_26", "epm-eb-business", new Object[0]),
                            false, true, true, ResManager.loadKDString("导入维度成员时，组织、往来组织、自定义维度必须填写维度视图编码","PermImpExpUtil_37","epm-eb-business",new Object[0]), dbColIndex++,
                            excelColIndex++));
                    table.addColumn(new Column("viewName",
                            ResManager.loadKDString("维度视图名称", "PermImpExpUtil_27", "epm-eb-business", new Object[0]),
                            false, true, false, "", dbColIndex++, excelColIndex++));
                }
                table.addColumn(new Column(DimMembPermType.MANAGER.getBoxKey(),
                        DimMembPermType.MANAGER.getName(),
                        false, true, false, "", dbColIndex++, excelColIndex++));

            }
        }
        return table;
    }

    /**
     * Chooses the header layout from the runtime type of the context: a context that implements
     * IMemberPermOpContext gets the member permission header, and any other context gets the
     * template permission header.
     */
    public static List<List<ExcelCell>> getHeadData(PermOpContext context) {
        if (context instanceof IMemberPermOpContext) {
            return getMemberPermHeadData(context);
        } else {
            return getTempPermHeadData(context);
        }
    }

    /**
     * Header for template permission sheets: a single model row and one blank row, so two rows in
     * all.
     */
    public static List<List<ExcelCell>> getTempPermHeadData(PermOpContext context) {
        List<List<ExcelCell>> headData = new ArrayList<>(16);

        // 第一行
        List<ExcelCell> cells = new ArrayList<>(16);
        cells.add(new ExcelCell(ResManager.loadKDString("体系*", "PermImpExpUtil_28", "epm-eb-business", new Object[0])));
        // The model's number and name come from the context's model cache and fill the second and
        // third cells, after the label.
        cells.add(new ExcelCell(context.getModelCacheHelper().getModelobj().getNumber()));
        cells.add(new ExcelCell(context.getModelCacheHelper().getModelobj().getName()));
        cells.add(new ExcelCell(""));

        cells.add(new ExcelCell(""));
        cells.add(new ExcelCell(""));
        // The legend cells go in the seventh and eighth positions, after three empty fillers, and
        // are drawn in red font. They describe the values read from the removal column.
        CellCusStyle redStyle = new CellCusStyle();
        redStyle.setFontColor(IndexedColors.RED);
        cells.add(new ExcelCell(ResManager.loadKDString("Y:移除", "PermImpExpUtil_29", "epm-eb-business", new Object[0]), redStyle));
        cells.add(new ExcelCell(ResManager.loadKDString("其他:不处理", "PermImpExpUtil_30", "epm-eb-business", new Object[0]), redStyle));
        // The second header row is a one-cell blank row; nothing pads this header further, unlike
        // the member permission header.
        headData.add(cells);

        //设置第二行
        headData.add(Collections.singletonList(new ExcelCell("")));
        return headData;
    }

    /**
     * Header for member permission sheets, always padded to four rows: the model row, the business
     * model row, the dimension row and one blank row. If the context does not supply a member
     * permission context, rows two to four are all blank.
     */
    public static List<List<ExcelCell> > getMemberPermHeadData(PermOpContext context) {
        List<List<ExcelCell>> headData = new ArrayList<>(16);
        // 第一行
        List<ExcelCell> firstRow = new ArrayList<>(9);
        CellCusStyle redStyle = new CellCusStyle();
        redStyle.setFontColor(IndexedColors.RED);
        firstRow.add(new ExcelCell(ResManager.loadKDString("体系*", "PermImpExpUtil_28", "epm-eb-business", new Object[0])));
        firstRow.add(new ExcelCell(context.getModelCacheHelper().getModelobj().getNumber()));
        firstRow.add(new ExcelCell(context.getModelCacheHelper().getModelobj().getName()));
        firstRow.add(new ExcelCell(""));

        firstRow.add(new ExcelCell(""));
        firstRow.add(new ExcelCell(""));
        firstRow.add(new ExcelCell(ResManager.loadKDString("Y:有权", "PermImpExpUtil_31", "epm-eb-business", new Object[0]), redStyle));
        // The "N" legend appears only for data permission import and export. For other operation
        // types the first row has eight cells instead of nine, and the final legend moves one cell
        // to the left.
        if(context.getOpType()== PermOpType.DATAPERMIMPORT||context.getOpType()==PermOpType.DATAPERMEXPORT)
            firstRow.add(new ExcelCell(ResManager.loadKDString("N:无权", "PermImpExpUtil_32", "epm-eb-business", new Object[0]), redStyle));
        firstRow.add(new ExcelCell(ResManager.loadKDString("其他:不处理", "PermImpExpUtil_30", "epm-eb-business", new Object[0]), redStyle));
        headData.add(firstRow);

        // getHeadData already checks this type, but this method is public and repeats the check
        // for callers that reach it directly. Without the check, the later rows would be missing
        // and only padding would follow.
        if (context instanceof IMemberPermOpContext) {
            MemberPermOpContext memberPermOpContext = ((IMemberPermOpContext) context).getMemberPermOpContext();
            // A null member context skips the business model and dimension rows. The padding loop
            // at the end then adds three blank rows.
            if (memberPermOpContext != null) {
                // 设置第二行
                List<ExcelCell> bizModelRow = new ArrayList<>(3);
                // When a business model is needed, the row holds a label followed by the model's
                // number and name.
                if (memberPermOpContext.isNeedBizModel()) {
                    bizModelRow.add(new ExcelCell(ResManager.loadKDString("业务模型*", "PermImpExpUtil_33", "epm-eb-business", new Object[0])));
                    DynamicObject businessModel = BusinessModelServiceHelper.getInstance().getBusinessModel(memberPermOpContext.getBizModelId());
                    // If the business model lookup returns null, the row keeps only its label cell
                    // and the row is still added.
                    if (businessModel != null) {
                        bizModelRow.add(new ExcelCell(businessModel.getString("number")));
                        bizModelRow.add(new ExcelCell(businessModel.getString("name")));
                    }

                } else {
                    // When no business model is needed the row holds a single blank cell, so the
                    // dimension row stays in third place.
                    bizModelRow.add(new ExcelCell(""));

                }
                headData.add(bizModelRow);
                // 设置第三行
                List<SimpleObject> dimObjs = memberPermOpContext.getDimObjs();
                List<ExcelCell> dimRow = new ArrayList<>(3);
                // Only the DATA group gets an authorized-dimension row. Its label cell carries a
                // note saying that the dimensions of a combined permission are joined with "#".
                if (memberPermOpContext.getPermGroup() == PermGroupEnum.DATA) {
                    dimRow.add(new ExcelCell(ResManager.loadKDString("授权维度*", "PermImpExpUtil_34", "epm-eb-business", new Object[0]),
                            ResManager.loadKDString("组合权限的多个维度之间用#号隔开",
                                    "PermImpExpUtil_38", "epm-eb-business", new Object[0])));
                    // With exactly one dimension, its own number and name are written directly; no
                    // group lookup is made.
                    if (dimObjs.size() == 1) {
                        dimRow.add(new ExcelCell(dimObjs.get(0).getNumber()));
                        dimRow.add(new ExcelCell(dimObjs.get(0).getName()));
                    } else {
                        // With any other count, the selected dimension numbers are collected into
                        // a set, so repeated numbers count once. The model's permission dimension
                        // groups are then searched for one with the same set of dimensions.
                        Set<String> dimNumberSet = dimObjs
                                .stream().map(SimpleObject::getNumber).collect(Collectors.toSet());
                        // The groups are looked up by model id each time the header is built.
                        List<PermDimGroup> permControlDimGroup =
                                DimMembPermUtil.getPermControlDimGroup(context.getModelId());
                        for (PermDimGroup permDimGroup : permControlDimGroup) {
                            List<String> dimNumbers = permDimGroup.getDimNums();
                            // A group is skipped unless its dimension count equals the size of the
                            // set. That equal size and the containment check below together mean
                            // the group matches the selection as a set, whatever the order.
                            if  (dimNumbers.size() !=dimNumberSet.size()) {
                                continue;
                            } else if (dimNumberSet.containsAll(dimNumbers)) {
                                // The first matching group wins and its dimension numbers are
                                // joined in the group's own order, not the selection order.
                                // Example: selecting A and B with a group listing [B, A] writes
                                // "B#A" and the group's name. If no group matches, the row holds
                                // only the label.
                                dimRow.add(new ExcelCell(String.join("#", dimNumbers)));
                                dimRow.add(new ExcelCell(permDimGroup.getName()));
                                break;
                            }
                        }
                    }
                } else {
                    // Groups other than DATA get a single blank cell in the dimension row.
                    dimRow.add(new ExcelCell(""));
                }
                headData.add(dimRow);

            }
        }
        // Pads the header up to four rows with single blank cells. The three-row case gets one
        // extra row and the one-row case gets three. A header with four or more rows is left as it
        // is.
        int size = headData.size();
        for (int i = size; i < 4; i++) {
            headData.add(Collections.singletonList(new ExcelCell("")));
        }
        return headData;
    }


}
