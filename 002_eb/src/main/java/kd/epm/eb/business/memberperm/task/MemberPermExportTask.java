/*
 * Builds the member-permission export rows. Before the query runs, it reads the main permission
 * records for the chosen dimensions, permission group, model and business model, and maps each
 * main id to its user. The base task's query is then narrowed to those ids. readRow merges
 * consecutive database rows that share a main id and sequence into one sheet row, with one
 * database row per dimension member. currentMainId, currentRowSeq, currentRow and rowMemberCount
 * carry the half-built row from one call to the next, so results depend on the order in which rows
 * are read.
 */
package kd.epm.eb.business.memberperm.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.billimpexp.Table;
import kd.epm.eb.business.bizrule.UserTypeEnum;
import kd.epm.eb.business.db.SelSqlBuilder;
import kd.epm.eb.business.memberperm.context.MemberPermExportContext;
import kd.epm.eb.business.memberperm.util.PermImpExpUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.AbstractView;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MainRecordSqlBuilder;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.permission.policyUtils.MainRecord4MapHandler;

public class MemberPermExportTask extends PermExportTask {

    /**
     * Main record id to the user or user group that owns it. It is filled once in initContext, and
     * its key set becomes the fid filter of the export query.
     */
    private Map<Long, UserInfo> mainIdUserInfoMap = new HashMap<>(16);
    /**
     * Sheet row being assembled, sized to the table's file column count. It is handed out and
     * cleared once every selected dimension has added its member.
     */
    private Object[] currentRow = null;
    private Long currentMainId = 0L;
    /**
     * Together with currentMainId, -1 marks that no sheet row is in progress.
     */
    private int currentRowSeq = -1;
    /**
     * Counts the dimension members placed into currentRow. When it equals the number of selected
     * dimensions, the row is complete.
     */
    private int rowMemberCount = 0;

    @Override
    protected void initContext(RequestContext requestContext, Map<String, Object> customParam) {
        super.initContext(requestContext, customParam);
        MemberPermExportContext permExportContext = (MemberPermExportContext)exportContext;
        permExportContext.setTableInfo(PermImpExpUtil.getMemberPermTable(permExportContext.getMemberPermOpContext(), true));

        // Only main records for the selected dimensions (passed as short numbers), permission
        // group, model and business model are read. Each is mapped from its id to its fuid value.
        MainRecordSqlBuilder mainRecordSqlBuilder = new MainRecordSqlBuilder();
        List<String> dimNumbers = permExportContext.getMemberPermOpContext().getDimObjs().stream().map(o -> o.getNumber()).collect(Collectors.toList());
        mainRecordSqlBuilder.setDimNumFilter(DimMembPermUtil.getDimShortNumsStr(permExportContext.getModelCacheHelper(), dimNumbers, false));
        mainRecordSqlBuilder.setPermGroupFilter(permExportContext.getMemberPermOpContext().getPermGroup());
        mainRecordSqlBuilder.setModelFilter(permExportContext.getModelId());
        mainRecordSqlBuilder.setBCRFilter(permExportContext.getMemberPermOpContext().getBizModelId());
        MainRecord4MapHandler<Long> mainRecord4MapHandler = new MainRecord4MapHandler<Long>("fuid");
        MembPermRecordUtil.readPermRecord(mainRecordSqlBuilder, mainRecord4MapHandler);
        Map<Long, Long> mainIdUserMap = mainRecord4MapHandler.getResult();

        Map<Long, UserInfo> userInfoMap = loadUserMap(mainIdUserMap.values());
        // A user id with no loaded info still gets an entry, using the id as its number and an
        // empty name, so its rows are kept.
        mainIdUserMap.forEach((mainId, userId)->{
            UserInfo userInfo = userInfoMap.get(userId);
            if(userInfo != null){
                mainIdUserInfoMap.put(mainId, userInfo);
            } else {
                mainIdUserInfoMap.put(mainId, new UserInfo(userId, String.valueOf(userId), "", false));
            }
        });
    }

    @Override
    protected Object[] readRow(Row row){
        MemberPermExportContext permExportContext = (MemberPermExportContext)getExportContext();
        Table tableInfo = permExportContext.getTableInfo();
        List<SimpleObject> dimObjs = permExportContext.getMemberPermOpContext().getDimObjs();

        Long mainId = row.getLong("fid");
        Integer rowSeq = getIntValueOnRow(row, tableInfo, "fseq");
        IModelCacheHelper modelCacheHelper = permExportContext.getModelCacheHelper();
        Object[] result = null;
        // A new fid or fseq starts a new sheet row. The permission flags and user columns are
        // taken once, from this first database row.
        if(!mainId.equals(currentMainId) || rowSeq.intValue() != currentRowSeq){
            currentMainId = mainId;
            currentRowSeq = rowSeq;
            currentRow = new Object[tableInfo.getFileColumnCount()];

            Integer permVal = getIntValueOnRow(row, tableInfo, "fpermval");
            // Data permissions export four Y/N columns. Any other group exports only the manager
            // flag.
            if(permExportContext.getMemberPermOpContext().getPermGroup() == PermGroupEnum.DATA){
                selPermValue(currentRow, permVal, DimMembPermType.READ, tableInfo);
                selPermValue(currentRow, permVal, DimMembPermType.WRITE, tableInfo);
                selPermValue(currentRow, permVal, DimMembPermType.GIVE, tableInfo);
                selPermValue(currentRow, permVal, DimMembPermType.DATAPERMEXTENDS, tableInfo);
            } else {
                selPermValue(currentRow, permVal, DimMembPermType.MANAGER, tableInfo);
            }

            UserInfo userInfo = mainIdUserInfoMap.get(mainId);
            if(userInfo != null){
                setValue(currentRow, tableInfo, userInfo.getNumber(), "userNumber");
                setValue(currentRow, tableInfo, userInfo.getName(), "userName");
                setValue(currentRow, tableInfo, userInfo.isUserGroup()? UserTypeEnum.USERGROUP.getDesc(): UserTypeEnum.USER.getDesc(), "userType");
            }
        }

        Long memberId = getLongValueOnRow(row, tableInfo, "fmemberid");
        String memberType = (String)getValueOnRow(row, tableInfo, "fmembtype");
        Integer memberSeq = getIntValueOnRow(row, tableInfo, "fmembseq");
        Long viewId = getLongValueOnRow(row, tableInfo, "fviewid");
        // fmembseq is the dimension's position in the selected list, and that position picks the
        // column keys for this member.
        SimpleObject dimObj = dimObjs.get(memberSeq);
        if(dimObj != null) {
            // A member type of "1" marks a custom property value, which is looked up in the
            // property cache instead of the model cache.
            boolean isMember = !"1".equals(memberType);
            String dimNumKey = dimObj.getNumber() + "Number";
            String dimNameKey = dimObj.getNumber() + "Name";
            String memberNumKey = dimObj.getNumber() + "MemberNumber";
            String memberNameKey = dimObj.getNumber() + "MemberName";
            setValue(currentRow, tableInfo, dimObj.getNumber(), dimNumKey);
            setValue(currentRow, tableInfo, dimObj.getName(), dimNameKey);

            if(isMember){
                Member member = modelCacheHelper.getMember(dimObj.getNumber(), viewId, memberId);
                if(member != null){
                    setValue(currentRow, tableInfo, member.getNumber(), memberNumKey);
                    setValue(currentRow, tableInfo, member.getName(), memberNameKey);
                    if(permExportContext.getMemberPermOpContext().isNeedViewCol()){
                        AbstractTree viewOrDim = member.getViewOrDim();
                        if((Object)viewOrDim instanceof AbstractView){
                            setValue(currentRow, tableInfo, viewOrDim.getNumber(), "viewNumber");
                            setValue(currentRow, tableInfo, viewOrDim.getName(), "viewName");
                        }
                    }
                }
            } else{
                CustomPropertyValue propertyValue = permExportContext.getMemberPropCache().getPropertyValue(dimObj.getNumber(), memberId);
                if(propertyValue != null){
                    // Written as property number, "!", then value number; for example, property P
                    // with value V gives P!V.
                    setValue(currentRow, tableInfo, propertyValue.getProp().getNumber()+"!"+propertyValue.getNumber(), memberNumKey);
                    setValue(currentRow, tableInfo, propertyValue.getName(), memberNameKey);
                }
            }
            // Counted even when the member or property is not found, so the row still completes,
            // just with empty name cells.
            rowMemberCount++;
        }

        //判断当前是否一行数据
        if(rowMemberCount == dimObjs.size()){
            // A null currentMainId never equals a row's fid, so the next database row always
            // starts a new sheet row.
            rowMemberCount = 0;
            currentMainId = null;
            currentRowSeq = -1;
            result = currentRow;
            currentRow = null;
        }
        return result;
    }

    private void selPermValue(Object[] rowData, int permVal, DimMembPermType dimMembPermType, Table tableInfo){
        // The permission value is narrowed to a byte before the flag check. The Y or N goes into
        // the column named by the type's box key.
        String valStr = dimMembPermType.hasPerm((byte)permVal)?"Y":"N";
        setValue(rowData, tableInfo, valStr, dimMembPermType.getBoxKey());
    }

    @Override
    protected void replaceData(List<Object[]> allData) {
        super.replaceData(allData);
    }

    @Override
    protected void addQueryFilter(SelSqlBuilder selSqlBuilder) {
        super.addQueryFilter(selSqlBuilder);
        // Limits the query to the main records found in initContext, which execute runs before
        // action builds the query.
        selSqlBuilder.addFilter("fid", "in", mainIdUserInfoMap.keySet());
    }
}
