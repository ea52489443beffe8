/*
 * Imports dimension-member permissions for users and user groups from a spreadsheet, either
 * manager permissions or data permissions (include, read, write, give), on one dimension or a
 * combination of dimensions. initContext records the selected dimensions and whether the importing
 * user administers the model. readFile checks the header rows, preloads views, account members,
 * users and groups, groups the data rows by user and member key, and validates them into
 * DimMembPermRecord objects merged with each user's stored records. validPermByDimension sets
 * per-user fields such as onDealUserId and currentDimension before the validators read them. The
 * save hooks then count, batch-save and report the affected user ids.
 */
package kd.epm.eb.business.memberperm.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.billimpexp.Column;
import kd.epm.eb.business.billimpexp.ExcelRow;
import kd.epm.eb.business.billimpexp.Table;
import kd.epm.eb.business.billimpexp.XSBGSheet;
import kd.epm.eb.business.bizrule.UserTypeEnum;
import kd.epm.eb.business.memberperm.args.PermImportArgs;
import kd.epm.eb.business.memberperm.context.MemberPermImportContext;
import kd.epm.eb.business.memberperm.util.DimPermImportUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.membpermlog.MembPermOpType;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.enums.PermOpType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Overrides the PermImportTask hooks initContext, readFile, afterSelData, beforeSaveData,
 * saveData, afterSaveData and getReturnData. The caches below are filled in readFile, and the
 * private validation methods read them.
 */
public class MemberPermImportTask extends PermImportTask {


    /**
     * Shared helper for localized user-type names, member lookup by number or id, joining level
     * strings and reading stored permission bits.
     */
    private final DimPermImportUtil dimPermImportUtil = DimPermImportUtil.getInstance();

    /**
     * Key of the member branch in the per-permission level map built by validMemberPerm; rows that
     * contain a property use the literal key "prop" instead.
     */
    private static final String MEMBER = "member";

    private static final String MANAGE = "manage";

    private static final String OTHER = "other";

    /**
     * Separates dimension numbers in dimPermGroupNumber, for example "Entity#Account", and
     * separates the per-dimension parts of member keys and id keys.
     */
    private static final String SPLIT = "#";

    /**
     * Separates user type plus number from the user or group id in the per-user keys built in
     * validPermByDimension.
     */
    private static final String DOUBLE_AND = "&&";

    /**
     * Separates user type from user number in those keys, so a full key reads type##number&&id.
     */
    private static final String DOUBLE_SPLIT = "##";

    /**
     * Selected dimension numbers joined with "#" in selection order; it is also the single key
     * under which resolveSheetByDimension files every accepted row.
     */
    private String dimPermGroupNumber = "";

    /**
     * Count of selected dimensions when more than one is selected, otherwise 0; the column
     * arithmetic below treats 0 as the fixed single-dimension layout.
     */
    private int dimPermGroupSize =0;

    /**
     * Account members by number, filled only when Account is among the selected dimensions, and
     * passed to the member lookup helper.
     */
    private Map<String, Member> accountMemberMap = new HashMap<>(16);

    /**
     * Account members by id, filled together with accountMemberMap and used when turning stored
     * ids back into members.
     */
    private Map<Long, Member> accountIdMemberMap = new HashMap<>(16);

    /**
     * Dimension number to view number to view id, for every view of the model, loaded once by
     * cacheAllViewNumber.
     */
    private Map<String, Map<String, Long>> dimViewNumberIdMap =  new HashMap<>(16);

    /**
     * Dimension number to view number to view group number; manager rows for the same member are
     * allowed once per view group.
     */
    private Map<String, Map<String, String>> dimViewGroupNumMap = new HashMap<>(16);

    /**
     * Uid of every record about to be saved, filled in beforeSaveData and returned by
     * getReturnData.
     */
    private Set<Long> refUserIds =  new HashSet<>(16);

    /**
     * User number to user id for all users, loaded by cacheUserAndGroup; an unknown number yields
     * null.
     */
    Map<String, Long> userMap = new HashMap<>(16);
    /**
     * User group number to group id for all groups, loaded by cacheUserAndGroup alongside userMap.
     */
    Map<String, Long> groupMap = new HashMap<>(16);


    /**
     * Dimension numbers read from the sheet header, added by validDimension only when they match
     * the page selection.
     */
    private Set<String> dimNumberSet = new HashSet<>(16);

    /**
     * Dimension key of the group being validated, set in validPermByDimension; with one dimension
     * it is that dimension's number, which picks the permission checker and the dimension list in
     * doValidMemberPerm.
     */
    private String currentDimension = null;

    /**
     * True when the importing user has root permission on the model; such a user skips the
     * give-permission check on data rows, and a manager import is refused for anyone else.
     */
    private boolean currentUserIsModelManage = false;

    /**
     * 当前处理的行用户id
     */
    private Long onDealUserId;

    /**
     * 当前处理的行用户的number
     */
    private  String onDealUserNumber;

    /**
     * Set to true whenever a detail record gets a permission written; both do...Perm methods add
     * the user's main record to the output list only when it is true. Nothing in this class sets
     * it back to false.
     */
    private boolean insertFlag = false;

    /**
     * The base setup runs first because importContext is read right after. With one dimension
     * selected dimPermGroupSize stays 0; with three it becomes 3 and dimPermGroupNumber becomes,
     * for example, "Entity#Account#Period".
     */
    @Override
    protected void initContext(RequestContext requestContext, Map<String, Object> params) {
        super.initContext(requestContext,params);
        MemberPermImportContext context = (MemberPermImportContext)this.importContext;
        this.dimPermGroupSize = context.getMemberPermOpContext().getDimObjs().size()>1 ? context.getMemberPermOpContext().getDimObjs().size():0;
        this.dimPermGroupNumber = context.getMemberPermOpContext().getDimObjs().stream().map(SimpleObject::getNumber).collect(Collectors.joining(SPLIT));
        // Checked once here and reused by validModel and the data-row give check, so the
        // root-permission lookup is not repeated per row.
        currentUserIsModelManage = ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), context.getModelId());
    }

    /**
     * The order matters: the header rows are validated first, and the caches must be filled before
     * resolveSheetByDimension and the validators look up users, views and account members. The
     * resulting list becomes the save list only when at least one row survived grouping.
     */
    @Override
    protected void readFile(PermImportArgs importArgs) {
       //检验上传内容
        XSBGSheet sheet = importArgs.getSheet();
        validBaseInfo(sheet);
        //以编码为主,预先缓存所有维度视图
        cacheAllViewNumber();
        //缓存当前体系下所有科目成员
        initAccountMemberMap();
        //缓存对应user、group
        cacheUserAndGroup();
        //校验单据数据按照维度分组数据
        Map<String, List<ExcelRow>> userPermRows = this.resolveSheetByDimension(sheet);
        // When every data row was rejected or skipped, no save list is set here.
        if(!userPermRows.isEmpty()) {
            //根据sheet解析数据构建成DimMembpermRecord实体list
            List<DimMembPermRecord> permRecoreList = validPermByDimension(userPermRows);
            importArgs.setSaveList(permRecoreList);
        }

    }

    /**
     * Model id chosen on the page; validModel and the stored-record queries compare the sheet
     * against it.
     */
    public Long getModelId() {
        return importContext.getModelId();
    }

    /**
     * Business model id from the page; data records are created with it, while manager records
     * store 0 instead.
     */
    private Long getBizModel() {
        return this.getContext().getMemberPermOpContext().getBizModelId();
    }

    /**
     * Loads each view of the model once, with its dimension number and view group number, so that
     * later view lookups never query per row.
     */
    private void cacheAllViewNumber(){
        Long modelId = this.getModelId();
        DynamicObject[] dimensionViews = BusinessDataServiceHelper.load("eb_dimensionview", "id,number,dimension.number,viewgroup.number",
                new QFilter("model", "=", modelId).toArray());
        for(DynamicObject dynamicObject : dimensionViews ){

            String dimensionNumber = dynamicObject.getString("dimension.number");
            // computeIfAbsent creates the per-dimension map on the first view of that dimension;
            // if two views of one dimension share a number, the one loaded later replaces the
            // earlier.
            Map<String, Long> numberIdMap = dimViewNumberIdMap.computeIfAbsent(dimensionNumber, v -> new HashMap<>(16));
            numberIdMap.put(dynamicObject.getString("number"),dynamicObject.getLong("id"));

            Map<String, String> viewGroupMap = dimViewGroupNumMap.computeIfAbsent(dimensionNumber, v -> new HashMap<>(16));
            viewGroupMap.put(dynamicObject.getString("number"),dynamicObject.getString("viewgroup.number"));
        }
    }

    /**
     * Turns the grouped rows into permission records. For each user key it keeps one row per
     * member key (per view group for manager rows that need a view) and reports duplicates. It
     * then hands the surviving rows to the manager or data validators, which append to the
     * returned list.
     */
    private List<DimMembPermRecord> validPermByDimension(Map<String, List<ExcelRow>> map){
        // Walks the entries from last to first. Because resolveSheetByDimension files every row
        // under dimPermGroupNumber, the map holds at most one entry.
        ListIterator<Map.Entry<String, List<ExcelRow>>> iterator = new ArrayList<>(map.entrySet()).listIterator(map.size());
        // 输出结果集
        List<DimMembPermRecord> permList = new ArrayList<>(10);
        while (iterator.hasPrevious()) {
            Map.Entry<String, List<ExcelRow>> entry = iterator.previous();
            String dimensionNumber = entry.getKey();
            // 存放key为 用户类型##用户编码&&用户id
            Map<String, Map<String, List<ExcelRow>>> userDimensionMap = new HashMap<>(16);
            // Ids of every user or group seen in this group, used to fetch all their stored
            // records in one call.
            Set<Long> userIds = new HashSet<>(16);
           // Shared through the field with validMemberPerm and doValidMemberPerm, which read it
           // for the single-dimension case.
           currentDimension = dimensionNumber;
            //按维度校验数据权限
            if(dimensionNumber != null){
                // Views matter only outside EB models and for dimensions not listed in
                // View.NoViewDimNums. Unlike needValidView this does not depend on the import
                // kind, but it is only consulted on the manager path below.
                boolean needValidView = !isEbModel() && !View.NoViewDimNums.contains(dimensionNumber);
                //取出当前组的数据
                List<ExcelRow> data = entry.getValue();
                String[] numSplit = dimensionNumber.split(SPLIT);
                //存放到dimNums中
                List<String> dimNums = Arrays.asList(numSplit);
                Map<Long, DimMembPermRecord> permRecordMap = new HashMap<>(16);
                // Column lookups use the template's column keys; each selected dimension has one
                // member column named by its number plus "MemberNumber".
                Table tableInfo =  getContext().getTableInfo();
                List<SimpleObject> dimList = getContext().getMemberPermOpContext().getDimObjs();
                Column userTypeCol = tableInfo.getColumn("userType");
                Column userNumberCol = tableInfo.getColumn("userNumber");
                List<Column> dimMemberColList = new ArrayList<>(16);
                Column viewCol = tableInfo.getColumns().get("viewNumber");
                for(SimpleObject simpleObject : dimList){
                   dimMemberColList.add(tableInfo.getColumn(simpleObject.getNumber() + "MemberNumber"));
                }
                // Running sheet row number used in error messages; the counter is increased before
                // use, so the first data row is reported as 3.
                int rowIndex = 2;
                rowLoop:
                for(ExcelRow row : data){
                    rowIndex++;
                    String userType = getValueOnRow(row.getValues(), userTypeCol, null, rowIndex);
                    String userNumber = getValueOnRow(row.getValues(), userNumberCol, null, rowIndex);
                    // Rows reaching here already passed validMustInput, which rejects a blank type
                    // or number, so this only guards the key building below.
                    if(StringUtils.isEmpty(userType) || StringUtils.isEmpty(userNumber)){
                        continue;
                    }
                    int colIndex = 0;
                    StringBuilder sb = new StringBuilder();
                    // Builds the member key: each member cell plus "!" and the Property index when
                    // the cell contains "!", else the Member index, joined by "#". Cells M01 and a
                    // property value give M01!<Member index>#<cell>!<Property index>.
                    for(Column dimMemberCol: dimMemberColList){
                        colIndex ++ ;
                       String memberNumber = row.getValue(dimMemberCol);
                       // A blank member cell rejects the whole row through the labelled continue,
                       // so a partly built key is never used.
                       if(StringUtils.isEmpty(memberNumber)){
                            SimpleObject dimObject = dimList.get(colIndex - 1);
                            addError(rowIndex, ResManager.loadKDString("%1$s%2$s不能为空。", "MemberPermImportTask_1",
                                    "epm-eb-business", dimObject.getName(), dimMemberCol.getName()), false);
                            continue rowLoop;
                       }
                       if(memberNumber.contains("!")){
                           sb.append(memberNumber).append("!").append(RangeF7PropertyCataEnum.Property.getIndex()).append(SPLIT) ;
                       }else{
                            sb.append(memberNumber).append("!").append(RangeF7PropertyCataEnum.Member.getIndex()).append(SPLIT) ;
                       }
                    }
                    // Drops the trailing "#" left by the loop above.
                    String memberNumber = sb.substring(0,sb.length()-1);
                    Long id;
                    // The type cell holds the localized name; anything other than the user name is
                    // looked up as a group. A null id would only come from a number missing from
                    // the cache, which resolveSheetByDimension already reports.
                    if(dimPermImportUtil.getLocalName("user").equals(userType)){
                        id = userMap.get(userNumber);
                    }else{
                        id = groupMap.get(userNumber);
                    }
                    userIds.add(id);
                    // Reuses the builder for the user key; type user, number u01 and id 123 give
                    // user##u01&&123.
                    sb.setLength(0);
                    sb.append(userType).append(DOUBLE_SPLIT).append(userNumber).append(DOUBLE_AND).append(id);
                    // Rows of one user are grouped by member key in sheet order; LinkedHashMap
                    // keeps that order for the validators.
                    Map<String, List<ExcelRow>> stringSetMap = userDimensionMap.get(sb.toString());
                    if(stringSetMap == null){
                        stringSetMap = new LinkedHashMap<>(16);
                        List<ExcelRow> rowSet = new ArrayList<>(10);
                        rowSet.add(row);
                        stringSetMap.put(memberNumber,rowSet);
                    }else{
                        List<ExcelRow> rows = stringSetMap.computeIfAbsent(memberNumber, v -> new ArrayList<>(10));
                        rows.add(row);
                    }
                    userDimensionMap.put(sb.toString(),stringSetMap);
                }
                // View groups of the business model are fetched only on the data path; on the
                // manager path the map stays null.
                Map<String, List<Long>> viewMap = null;
                // Stored records are loaded in one call, keyed by user id, from the DATA or
                // MANAGER group matching the import kind.
                if(this.isDataPerm()) {
                    permRecordMap = MembPermRecordUtil.getUsersPermRecord(this.getModelId(), this.getBizModel(),
                            dimNums, userIds, PermGroupEnum.DATA);
                    viewMap = importContext.getModelCacheHelper().getViewGroupViewsByBusModel(getBizModel());
                }else if (!this.isDataPerm()) {
                    permRecordMap = MembPermRecordUtil.getUsersPermRecord(this.getModelId(), this.getBizModel(),
                            dimNums, userIds, PermGroupEnum.MANAGER);

                }
                // For each user the id and number are parsed back out of the key into onDealUserId
                // and onDealUserNumber, which the validators read instead of taking them as
                // parameters.
                for(Map.Entry<String, Map<String, List<ExcelRow>>> mapEntry: userDimensionMap.entrySet()){
                   String key = mapEntry.getKey();
                   String number = "";
                   if(StringUtils.isNotEmpty(key)){
                       // For key user##u01&&123, splitting on && gives 123; splitting on ## and
                       // then on && gives u01.
                       onDealUserId = IDUtils.toLong(key.split(DOUBLE_AND)[1]);
                       String[] split = key.split(DOUBLE_SPLIT);
                       onDealUserNumber = split[1].split(DOUBLE_AND)[0];
                       number = onDealUserNumber;
                   }
                   Map<String, List<ExcelRow>> value = mapEntry.getValue();
                   // rowMap collects surviving rows for the manager path, where a member key may
                   // keep several rows (one per view group); memberRowMap holds exactly one row
                   // per member key for the data path.
                   Map<String, List<ExcelRow>> rowMap = new LinkedHashMap<>(16);
                   Map<String, ExcelRow> memberRowMap = new LinkedHashMap<>(16);
                   for(Map.Entry<String, List<ExcelRow>> stringSetEntry: value.entrySet()){
                       List<ExcelRow> rows = stringSetEntry.getValue();
                       String memberNumber = stringSetEntry.getKey();
                       if(this.isDataPerm()){
                           // Data imports allow one row per member key; with two or more rows,
                           // every one of them is reported and none is kept.
                           if (CollectionUtils.isEmpty(rows) || rows.size() <= 1) {
                               memberRowMap.put(memberNumber, rows.get(0));
                           } else{
                               String errorMsg = ResManager.loadResFormat("用户“%1”的维度“%2”的维度成员或属性存在多行", "DimMembPermImportPlugin_28", "epm-eb-formplugin", number, dimensionNumber);
                               for (ExcelRow row : rows) {
                                   this.putErrorMsg(row, errorMsg);
                               }
                           }
                       }else if (!this.isDataPerm()){
                           // Read from the key suffix, so a property entry ends with the Property
                           // index.
                           boolean isPropVal = memberNumber.endsWith(RangeF7PropertyCataEnum.Property.getIndex());
                           if (CollectionUtils.isEmpty(rows) || rows.size() <= 1) {
                               List<ExcelRow> rowList = rowMap.computeIfAbsent(memberNumber, v -> new ArrayList<>(1));
                               rowList.add(rows.get(0));
                           }else {
                               // Without views, or for a property, duplicate rows cannot be told
                               // apart, so all of them are rejected.
                               if (!needValidView || isPropVal) {
                                   String errorMsg = ResManager.loadResFormat("用户“%1”的维度“%2”的维度成员或属性存在多行", "DimMembPermImportPlugin_28", "epm-eb-formplugin", number, dimensionNumber);
                                   for (ExcelRow row : rows) {
                                       this.putErrorMsg(row, errorMsg);
                                   }
                               }else {
                                   // Otherwise the rows are bucketed by the view group of their
                                   // view. Two rows for one member in different view groups are
                                   // both kept, two in one group are both rejected, and a row
                                   // whose view is unknown is reported and dropped.
                                   Map<String, Set<ExcelRow>> repeatRowMap = new HashMap<>(16);
                                   for (ExcelRow row : rows) {
                                       String viewNumber = row.getValue(viewCol);
                                       Map<String, String> viewGroupMap = this.dimViewGroupNumMap.get(dimensionNumber);
                                       String viewGroupNumber = null;
                                       if (viewGroupMap != null && (viewGroupNumber = viewGroupMap.get(viewNumber)) != null) {
                                           Set<ExcelRow> rowSet = repeatRowMap.computeIfAbsent(viewGroupNumber, v -> new HashSet<>(16));
                                           rowSet.add(row);
                                       } else {
                                           String errorMsg = ResManager.loadResFormat("编码为%1的视图不存在", "MemberPermImportTask_6", "epm-eb-business", viewNumber);
                                           this.putErrorMsg(row, errorMsg);
                                       }
                                   }
                                   for (Map.Entry<String, Set<ExcelRow>> setEntry : repeatRowMap.entrySet()) {
                                       Set<ExcelRow> rowSet = setEntry.getValue();
                                       if(CollectionUtils.isNotEmpty(rowSet)) {
                                           if (rowSet.size() > 1) {
                                               String errorMsg = ResManager.loadResFormat("用户“%1”的维度“%2”的维度成员或属性存在多行", "DimMembPermImportPlugin_28", "epm-eb-formplugin", number, dimensionNumber);
                                               for (ExcelRow row : rowSet) {
                                                   this.putErrorMsg(row, errorMsg);
                                               }
                                           } else {
                                               // Each surviving row comes from a different view
                                               // group and is appended under the same member key.
                                               List<ExcelRow> rowList = rowMap.computeIfAbsent(memberNumber, v -> new ArrayList<>(1));
                                               rowList.add(rowSet.iterator().next());
                                           }
                                       }
                                   }
                               }
                           }
                       }
                   }
                   // Each user is validated separately, so each call adds at most one main record
                   // to permList.
                   if(!this.isDataPerm()){
                           this.ValidManagePerm(rowMap,permRecordMap,permList);
                   }else {
                      this.validMemberPerm(memberRowMap,permRecordMap,permList,viewMap);
                    }
                }
            }
        }
        return permList;
    }

    /**
     * Adds the number of detail records across all records to the base count. Two records with 3
     * and 2 details and a base count of 1 give a total of 6.
     */
    @Override
    protected void afterSelData(PermImportArgs args ){
        super.afterSelData(args);
        // 汇总所有数据包含的行数
        List<DimMembPermRecord> permRecords = args.getSaveList();
        if(CollectionUtils.isNotEmpty(permRecords) ){
            int rowCount = 0 ;
            for( DimMembPermRecord permRecord   :  permRecords  ) {
                rowCount += permRecord.getAllDetailRecords().size();
            }
            args.setAllRowCount( rowCount + args.getAllRowCount()  );
        }
    }

    /**
     * Collects each record's uid before saving so that getReturnData can report them; the set
     * drops repeated uids.
     */
    @Override
    protected void beforeSaveData(PermImportArgs importArgs ) {
        super.beforeSaveData(importArgs);
        List<DimMembPermRecord> permRecords = importArgs.getSaveList();
        if (CollectionUtils.isNotEmpty(permRecords)) {
            for( DimMembPermRecord permRecord : permRecords ){
                refUserIds.add(permRecord.getUid());
            }
        }
    }

    /**
     * Saves all records in one batch, passing the selected dimension numbers and the IMPORT
     * operation type.
     */
    @Override
    protected void saveData(PermImportArgs importArgs ) {
        List<DimMembPermRecord> permRecords = importArgs.getSaveList(); // 获取到了用于入库的数据
        List<String> dimNums = this.getContext().getMemberPermOpContext().getDimObjs().stream().map(SimpleObject::getNumber).collect(Collectors.toList());
        MembPermRecordUtil.batchSavePermRecord( permRecords, dimNums, this.getBizModel(), this.getModelId(), MembPermOpType.IMPORT );
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    protected void afterSaveData(PermImportArgs importArgs ){
        super.afterSaveData(importArgs);
    }

    /**
     * Returns the ids collected in beforeSaveData; the set is empty when no records were to be
     * saved.
     */
    @Override
    protected Object getReturnData() {
        return refUserIds;
    }

    // region **校验相关**

    private void validTemplate(XSBGSheet sheet){

        // The column header is read from sheet row 4 (zero-based), after rows 0 to 2 read by the
        // other header checks; validTitle comes from the base class.
        ExcelRow titleRow = sheet.getRow( 4 );
        validTitle(titleRow.getValues(), titleRow.getRowIndex());

    }

    /**
     * Thin wrapper around ExcelRow.getValue, used by the single-dimension give check to read
     * column 5.
     */
    private String getCellStringByRowAndIndex(ExcelRow row, int index) {
        return row.getValue(index);
    }

    /**
     * Runs the header checks in sheet-row order: model at row 0, business model at row 1,
     * authorized dimensions at row 2 and column titles at row 4.
     */
    private void validBaseInfo(XSBGSheet sheet) {

        validModel(sheet);

        validBizModel(sheet);

        validDimension(sheet);

        validTemplate(sheet);
    }

    /**
     * Manager imports skip this check. For data imports, row 2 column 1 must list exactly the
     * selected dimensions, separated by "#", in any order: "Account#Entity" matches a selection of
     * Entity and Account. Repeated numbers collapse in the set before the sizes are compared.
     */
    private void validDimension(XSBGSheet sheet){
        if(getContext().getMemberPermOpContext().getPermGroup()==PermGroupEnum.MANAGER){
            return;
        }
        ExcelRow row = sheet.getRow(2);
        String dimensionNumber = row.getValue(1);
        if(StringUtils.isEmpty(dimensionNumber)){
            String errorMsg = ResManager.loadKDString("授权维度编码为空或不存在" ,"DimMembPermImportPlugin_54", "epm-eb-formplugin");
            this.addError(row.getRowIndex(), errorMsg, true, true);
        }else{
            Set<String> dimNumbers = Sets.newHashSet(dimensionNumber.split(SPLIT));
            List<SimpleObject> dimObjs = getContext().getMemberPermOpContext().getDimObjs();
            boolean math = dimNumbers.size() == dimObjs.size()
                    && dimObjs.stream().map(SimpleObject::getNumber).collect(Collectors.toSet()).containsAll(dimNumbers);
            if(!math){
                addError(row.getRowIndex(), ResManager.loadKDString("授权维度编码与界面选择的不一致。", "MemberPermImportTask_3","epm-eb-business"), true, true);
            }else{
                dimNumberSet.addAll(dimNumbers) ;
            }
        }
    }

    /**
     * Applies only to BGMD models on a data import. Row 1 column 1 must name a business model of
     * this model whose id equals the one chosen on the page; an unknown number gives the same
     * message as a blank one.
     */
    private void validBizModel(XSBGSheet sheet){
        if(this.isBGMDModel() && this.isDataPerm()){
            Long modelId = this.getModelId();
            ExcelRow row = sheet.getRow(1);
            String bizModelNumber = row.getValue(1);
            if(StringUtils.isEmpty(bizModelNumber)){
                String errorMsg = ResManager.loadKDString("业务模型编码为空或不存在。", "DimMembPermImportPlugin_53", "epm-eb-formplugin");
                this.addError(row.getRowIndex(), errorMsg, true, true);
            }else{
                QFilter qFilter = new QFilter("model", "=", modelId);
                QFilter number = new QFilter("number", "=", bizModelNumber);
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel",new QFilter[]{qFilter,number});
                if(dynamicObject == null){
                    String errorMsg = ResManager.loadKDString("业务模型编码为空或不存在。", "DimMembPermImportPlugin_53", "epm-eb-formplugin");
                    this.addError(row.getRowIndex(), errorMsg, true, true);
                }else{
                    Long bizModelId = dynamicObject.getLong("id");
                    if(!IDUtils.equals(this.getContext().getMemberPermOpContext().getBizModelId(),bizModelId)){
                        this.addError(row.getRowIndex(), ResManager.loadKDString("业务模型编码与界面上选择的不一致。", "MemberPermImportTask_2", "epm-eb-business"), true, true);
                    }
                }
            }

        }
    }

    /**
     * Row 0 column 1 holds the model's shownumber. A model found there must be the one chosen on
     * the page, and a manager import also requires the importing user to administer it; both
     * errors can be reported for the same row.
     */
    private void validModel(XSBGSheet sheet){
        ExcelRow row = sheet.getRow(0);
        String number = row.getValue(1);
        if (StringUtils.isEmpty(number)) {
            String errorMsg = ResManager.loadKDString("体系编码为空或不存在", "DimMembPermImportPlugin_7", "epm-eb-formplugin");
            this.addError(row.getRowIndex(), errorMsg, true, true);
        } else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("epm_model", "reporttype", new QFilter[]{new QFilter("shownumber", "=", number)});
            if (dynamicObject != null) {
                Long existingModelId = dynamicObject.getLong("id");
                if (!IDUtils.equals(existingModelId, this.getModelId())) {
                    this.addError(row.getRowIndex(), ResManager.loadKDString("体系编码与界面选择的不一致。", "MemberPermImportTask_4", "epm-eb-business"), true, true);
                }
                if(!this.isDataPerm() && !this.currentUserIsModelManage) {
                    String errorMsg = ResManager.loadResFormat("您不是体系“%1”的管理员", "DimMembPermImportPlugin_23", "epm-eb-formplugin", number);
                    this.addError(row.getRowIndex(), errorMsg, true, true);
                }
            } else {
                String errorMsg = ResManager.loadKDString("体系编码为空或不存在", "DimMembPermImportPlugin_7", "epm-eb-formplugin");
                this.addError(row.getRowIndex(), errorMsg, true, true);
            }
        }
    }

    /**
     * Reports a row-level error through the base class, using the row's own index.
     */
    private void putErrorMsg(ExcelRow row, String errorMsg){
        this.addError(row.getRowIndex(), errorMsg, false);
    }

    /**
     * Files every valid data row, starting at sheet row 5, under dimPermGroupNumber. Rows failing
     * validMustInput, the importing user's own row, and unknown users or groups are reported; rows
     * for model managers are skipped without a message.
     */
    private Map<String, List<ExcelRow>> resolveSheetByDimension(XSBGSheet sheet) {
        Map<String, List<ExcelRow>> map = new LinkedHashMap<>(16);
        int realRowNum = sheet.getRowCount();
        // 获取当前登录用户
        UserInfo userInfo = UserUtils.getUserInfo(UserUtils.getUserId());
        // A missing user info gives an empty number. Rows with an empty number are already
        // rejected by validMustInput, so in that case no row matches the importing user.
        String currentUserNumber = (userInfo == null) ? "" : userInfo.getNumber();
        // 获取当前操作用户(用户标识+用户编码）
        String currentUser = UserTypeEnum.USER.getDesc() + DOUBLE_AND + currentUserNumber;
        //把无需导入的用户过滤
        Set<Long> managersByModel = ModelServiceHelper.getManagersByModel(this.getModelId(),true,true);
        // Both user ids and group ids are looked up in the set of model managers fetched above;
        // the view flag is read once because it depends only on the import kind, the model and the
        // first dimension.
        boolean needValidView = this.needValidView();
        // Sheet rows 0 to 4 hold the header, so data starts at row 5; rows missing from the sheet
        // are skipped.
        for (int i = 5; i < realRowNum; i++) {
            ExcelRow row = sheet.getRow(i);
            if (null == row) {
                continue;
            }
            if(!this.validMustInput(row, needValidView)){
                continue;
            }
            String dimension = this.dimPermGroupNumber;
            String number = row.getValue(1);
            String type = row.getValue(0);

            String userNumber =  type + DOUBLE_AND + number;
            // The key compared is type + "&&" + number, so the self-check matches only when the
            // type cell equals UserTypeEnum.USER's description; matching rows are reported and not
            // imported.
            if(StringUtils.equals(userNumber,currentUser)){
                String errorMsg = ResManager.loadResFormat("用户“%1”与执行导入用户相同", "DimMembPermImportPlugin_21", "epm-eb-formplugin", number);
                this.putErrorMsg(row, errorMsg);
            }else{
                boolean needRemove = false;
                Long currentUserOrGroupId = 0L;
                //判断excel单元格是对的是用户还是用户组
                if (StringUtils.equals(dimPermImportUtil.getLocalName("user"), type)) {
                    // validMustInput guarantees the type is one of the two localized names, so
                    // exactly one of the two caches is consulted.
                    currentUserOrGroupId = userMap.get(number);
                    if(IDUtils.isNull(currentUserOrGroupId)) {
                        needRemove = true;
                    }else if(managersByModel.contains(currentUserOrGroupId)){
                        // Rows for a model manager are dropped without an error message.
                        continue;
                    }
                } else if (StringUtils.equals(dimPermImportUtil.getLocalName("userGroup"), type)) {
                    currentUserOrGroupId = groupMap.get(number);
                    if(IDUtils.isNull(currentUserOrGroupId)){
                        needRemove = true;
                    }else if(managersByModel.contains(currentUserOrGroupId)){
                        continue;
                    }
                }
                if(needRemove){
                    String errorMsg = ResManager.loadResFormat("%1“%2”为空或者不存在", "DimMembPermImportPlugin_22", "epm-eb-formplugin", type, number);
                    this.putErrorMsg(row, errorMsg);
                }else{
                    List<ExcelRow> rows;
                    // Every accepted row joins one list under the single key dimPermGroupNumber.
                    if (map.containsKey(dimension)) {
                        rows = map.get(dimension);
                    } else {
                        rows = new ArrayList<>(10);
                    }
                    rows.add(row);
                    map.put(dimension, rows);
                }
            }
        }

        return map;

    }


    /**
     * Loads number to id for every user and every group; the emptiness checks keep repeated calls
     * from querying again. A number read twice keeps the last id.
     */
    private void cacheUserAndGroup(){

        if(this.userMap.isEmpty()){

            DataSet dataSet = QueryServiceHelper.queryDataSet("queryUser",
                    "bos_user", "number,id", new QFilter[]{}, null);
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                String number = next.getString("number");
                Long id = next.getLong("id");
                userMap.put(number,id);
            }
        }
        if(groupMap.isEmpty()){
            DataSet groupDataSet = QueryServiceHelper.queryDataSet("queryGroup","bos_usergroup","number,id",new QFilter[]{},null);
            while (groupDataSet.hasNext()) {
                Row next = groupDataSet.next();
                String number = next.getString("number");
                Long id = next.getLong("id");
                this.groupMap.put(number,id);
            }
        }
    }

    /**
     *检验此行无法处理时，添加错误信息
     *
     * @param row ExcelRow
     * @param needValidView Boolean
     * @return Boolean
     */
    private boolean validMustInput(ExcelRow row, boolean needValidView) {
        // Every check runs even after one fails, so a row can receive several messages; the result
        // is false if any check failed.
        boolean needResolve = true;
        // 校验用户类型
        String stringCellValue = row.getValue(0);
        // The type cell must equal one of the two localized names exactly, otherwise the row is
        // rejected.
        if (!dimPermImportUtil.getLocalName("user").equals(stringCellValue) &&
                !dimPermImportUtil.getLocalName("userGroup").equals(stringCellValue)) {
            needResolve = false;
            String errorMsg = ResManager.loadResFormat("用户类型为空或不正确", "DimMembPermImportPlugin_11", "epm-eb-formplugin");
            this.putErrorMsg(row, errorMsg);
        }
        // 校验用户编码
        String userNumber = row.getValue(1);
        if (StringUtils.isEmpty(userNumber)) {
            needResolve = false;
            String errorMsg = ResManager.loadResFormat("用户编码为空或不存在", "DimMembPermImportPlugin_12", "epm-eb-formplugin");
            this.putErrorMsg(row, errorMsg);
        }
        //校验维度成员
        //校验维度组合分组校验不同维度的成员+权限项
        if (isDimensionGroup()){
                //分组维度信息
               List<SimpleObject> dimObjs = getContext().getMemberPermOpContext().getDimObjs();
               // In the combination layout, dimension i has its member cell at column 5 + 4 * i,
               // and the four permission cells follow the last block at 3 + 4 * n to 6 + 4 * n.
               // With n = 2: members in columns 5 and 9, include 11, read 12, write 13, give 14.
               int dimSize = dimObjs.size();
               int validIndex = 3;
               for(int i = 0; i < dimObjs.size(); i++) {
                   String member = row.getValue(validIndex + 2 + i * 4);
                   if(StringUtils.isEmpty(member)){
                       String dimension = dimObjs.get(i).getNumber();
                       needResolve = false;
                       String errorMsg = ResManager.loadResFormat("维度%1的维度成员编码/属性编码为空或者不存在", "DimMembPermImportPlugin_77", "epm-eb-formplugin", dimension);
                       this.putErrorMsg(row, errorMsg);
                   }

               }
               String include = row.getValue(validIndex + dimSize * 4);
               String read = row.getValue(validIndex + dimSize * 4+1);
               String write = row.getValue(validIndex + dimSize * 4+2);
               String give = row.getValue(validIndex + dimSize * 4+3);
               // At least one of include, read, write or give must be filled for a combination
               // row.
               if (StringUtils.isAllBlank(include, read, write, give)) {
                   needResolve = false;
                   String errorMsg = ResManager.loadResFormat("授权维度组合的权限项都为空", "DimMembPermImportPlugin_60", "epm-eb-formplugin");
                   this.putErrorMsg(row, errorMsg);
               }
        }else{
            // In the single-dimension layout the member or property is in column 5 (a "!" marks a
            // property), followed by the view or include cell in column 7 and read, write and give
            // in columns 8 to 10.
            String dimension = this.getContext().getMemberPermOpContext().getDimObjs().get(0).getNumber();
            String member = row.getValue(5);
            boolean isProp = false;
            if (StringUtils.isEmpty(member)) {
                needResolve = false;
                String errorMsg = ResManager.loadResFormat("维度“%1”成员编码为空或不存在", "DimMembPermImportPlugin_14", "epm-eb-formplugin", dimension);
                this.putErrorMsg(row, errorMsg);
            }else{
                isProp = member.contains("!");
            }
            // Only data imports need a permission cell here; manager imports check the manage cell
            // later in doValidManagePerm.
            if (this.isDataPerm()) {
                String include = row.getValue(7);
                String read = row.getValue(8);
                String write = row.getValue(9);
                String give = row.getValue(10);
                if (StringUtils.isAllBlank(include, read, write, give)) {
                    needResolve = false;
                    String errorMsg = ResManager.loadResFormat("维度成员编码%1的权限项都为空", "DimMembPermImportPlugin_16", "epm-eb-formplugin", member);
                    this.putErrorMsg(row, errorMsg);
                }
            }
            // A view number is required only for members, not properties, and only when
            // needValidView holds (manager import, non-EB model, dimension with views).
            if(!isProp && needValidView){
                String viewNumber = row.getValue(7);
                if (StringUtils.isEmpty(viewNumber)) {
                    needResolve = false;
                    String errorMsg = ResManager.loadResFormat("视图编码为空", "MemberPermImportTask_5", "epm-eb-business", dimension);
                    this.putErrorMsg(row, errorMsg);
                }
            }
        }

        return needResolve;
    }


    /**
     * Checks that each manager row's member exists, in its view when views apply, and is not a
     * COSMIC_INVISIBLE member. On the first failing row of a member key the whole key is removed
     * from rowMap, so its other rows are dropped too. Property rows are left to doValidManagePerm.
     */
    private  void ValidManagePerm(Map<String, List<ExcelRow>> rowMap,
                                  Map<Long, DimMembPermRecord> permRecordMap, List<DimMembPermRecord> permList ){
        // 判断用户输入的维度成员的编码是否存在
        Iterator<Map.Entry<String, List<ExcelRow>>> iterator = rowMap.entrySet().iterator();
        // Manager imports use only the first selected dimension.
        String currentDimension = this.getContext().getMemberPermOpContext().getDimObjs().get(0).getNumber();
        boolean needValidView = !this.isEbModel() && !View.NoViewDimNums.contains(currentDimension);
        while (iterator.hasNext()) {
            Map.Entry<String, List<ExcelRow>> next = iterator.next();
            List<ExcelRow> value = next.getValue();
            // 同一分组下多行出错时只移除一次
            boolean entryRemoved = false;
            for ( ExcelRow row : value) {
                String membOrProp =  row.getValue(5);
                // Property values are checked later against the property cache.
                if(membOrProp.contains("!")){
                    continue;
                }
                Dimension dimension = importContext.getModelCacheHelper().getDimension(currentDimension);
                Member member;
                if(needValidView) {
                    String viewNumber = row.getValue(7);
                    Map<String, Long> numberIdMap = this.dimViewNumberIdMap.get(currentDimension);
                    // When a dimension has no views at all, numberIdMap is null and the view is
                    // reported as missing.
                    Long viewId = numberIdMap == null ? null : numberIdMap.get(viewNumber);
                    // A view number not among the dimension's views rejects the row.
                    if (viewId == null) {
                        String errorMsg = ResManager.loadResFormat("编码为%1的视图不存在", "MemberPermImportTask_6", "epm-eb-business",viewNumber);
                        this.putErrorMsg(row, errorMsg);
                        if (!entryRemoved) {
                            // Iterator.remove may be called only once per next(), so the flag
                            // prevents a second removal for the same entry.
                            iterator.remove();
                            entryRemoved = true;
                        }
                        continue;
                    } else {
                        member = dimension.getMember(viewId, membOrProp);
                    }
                }else{
                    member = dimension.getStructOfMember(membOrProp);
                }
                // COSMIC_INVISIBLE members are reported as missing, the same as members that were
                // not found.
                if (member == null || MemberSourceEnum.COSMIC_INVISIBLE.getIndex().equals(member.getSource())) {
                    String errorMsg = ResManager.loadResFormat("维度成员%1为空或者不存在", "DimMembPermImportPlugin_76", "epm-eb-formplugin", membOrProp);
                    this.putErrorMsg(row, errorMsg);
                    if (!entryRemoved) {
                        iterator.remove();
                        entryRemoved = true;
                    }
                }
            }
        }
        doValidManagePerm(rowMap,permRecordMap,permList,needValidView);
    }


    /**
     * Builds or extends the user's MANAGER record. Each valid row whose manage cell is Y adds a
     * detail keyed by id!index!viewId, or sets the MANAGER bit on an existing detail with that
     * key. Rows with a blank, N or unreadable manage cell are reported and skipped.
     */
    private  void doValidManagePerm(Map<String, List<ExcelRow>> rowMap,
                                    Map<Long, DimMembPermRecord> permRecordMap, List<DimMembPermRecord> permList,boolean needValidView){

        // The manage cell is column 7 on EB models and column 9 otherwise; the view column 7 is
        // only read when views apply, which excludes EB models.
        int manageIndex = this. isEbModel()?7:9;
        String currentDimension = this.getContext().getMemberPermOpContext().getDimObjs().get(0).getNumber();
        // The user or group being processed, set by validPermByDimension; unboxing requires it to
        // have been set before this call.
        long userId = onDealUserId;

        Dimension dimension = importContext.getModelCacheHelper().getDimension(currentDimension);

        // An unknown dimension reports every row and writes nothing.
        if (null == dimension) {
            String errorMsg = ResManager.loadResFormat("维度%1为空或不存在", "DimMembPermImportPlugin_36", "epm-eb-formplugin", currentDimension);
            Collection<List<ExcelRow>> values = rowMap.values();
            for (List<ExcelRow> value : values) {
                value.forEach(row -> this.putErrorMsg(row, errorMsg));
            }
            return;
        }

        DimMembPermRecord mainPermRecord = null;
        if (permRecordMap != null) {
            mainPermRecord = permRecordMap.get(userId);
        }
        // key 为维度成员id+维度成员type , value为已有权限明细
        Map<String, DimMembPermDetailRecord[]> refDetailRecordMap = dimPermImportUtil.getRefDetailRecordMap(mainPermRecord, true);

        Long modifierId = UserUtils.getUserId();
        // New details continue numbering after the stored ones: with 4 stored details, the first
        // new one gets seq 4.
        int seq = mainPermRecord == null ? 0 : mainPermRecord.getAllDetailRecords().size();
        for (Map.Entry<String, List<ExcelRow>> entry : rowMap.entrySet()) {
            List<ExcelRow> value = entry.getValue();
            for(ExcelRow row : value) {
                String number = row.getValue(5);
                boolean isProp = number.contains("!");
                Long viewId = 0L;
                boolean perm;
                String memberStr;
                if (isProp) {
                    // Property rows are resolved through the property cache, and the Account
                    // dimension does not accept property rows.
                    CustomPropertyValue propertyValue = importContext.getMemberPropCache().getPropertyValue(currentDimension, number);
                    if(propertyValue ==null){
                        String errorMsg = ResManager.loadResFormat("属性成员%1为空或者不存在", "DimMembPermImportPlugin_62", "epm-eb-formplugin", number);
                        this.putErrorMsg(row, errorMsg);
                        continue;
                    }else if (SysDimensionEnum.Account.getNumber().equals(currentDimension)){
                        String errorMsg = ResManager.loadResFormat("维度%1不允许导入属性成员","DimMembPermImportPlugin_74","epm-eb-formplugin",currentDimension);
                        this.putErrorMsg(row,errorMsg);
                        continue;
                    }else {
                        String permStr = getPermStringCellValue(row, manageIndex);
                        // Only Y (any case) grants, because getPermStringCellValue turns it into
                        // "true". N yields "false" and is rejected like a blank or other value, so
                        // this import only adds manager permission.
                        if (StringUtils.isNotEmpty(permStr) && !StringUtils.equals(OTHER, permStr) && Boolean.parseBoolean(permStr)) {
                            perm = true;
                            // The property key is the property id, "!", the Property index and
                            // "!0", since properties carry no view.
                            memberStr = importContext.getMemberPropCache().getPropertyValue(currentDimension, number).getId() + "!" + RangeF7PropertyCataEnum.Property.getIndex() + "!0";
                        } else {
                            String errorMsg = ResManager.loadResFormat("维度成员%1的%2权限设置有误，已跳过对应权限项", "DimMembPermImportPlugin_15", "epm-eb-formplugin", number, DimMembPermType.MANAGER.getName());
                            this.putErrorMsg(row, errorMsg);
                            continue;
                        }
                    }
                } else {
                    Member member;
                    // viewId stays 0 without views. ValidManagePerm has already removed entries
                    // with unknown views, so the lookup here finds a view id.
                    if (needValidView) {
                        String viewNumber = row.getValue(7);
                        Map<String, Long> numberIdMap = this.dimViewNumberIdMap.get(currentDimension);
                        viewId = numberIdMap.get(viewNumber);
                        member = dimension.getMember(viewId, number);
                    }else{
                        member = dimension.getStructOfMember(number);
                    }

                    if (member == null) {
                        String errorMsg = ResManager.loadResFormat("维度成员%1为空或者不存在", "DimMembPermImportPlugin_76", "epm-eb-formplugin", number);
                        this.putErrorMsg(row, errorMsg);
                        continue;
                    } else {
                        // The member key is id, the Member index and the view id, joined by "!";
                        // it is used to find an existing detail in refDetailRecordMap.
                        memberStr = member.getId() + "!" + RangeF7PropertyCataEnum.Member.getIndex() + "!" + viewId;
                        String permStr = getPermStringCellValue(row, manageIndex);
                        if (StringUtils.isNotEmpty(permStr) && !StringUtils.equals(OTHER, permStr) && Boolean.parseBoolean(permStr)) {
                            perm = Boolean.parseBoolean(permStr);
                        } else {
                            String errorMsg = ResManager.loadResFormat("维度成员%1的%2权限设置有误，已跳过对应权限项", "DimMembPermImportPlugin_15", "epm-eb-formplugin", number, DimMembPermType.MANAGER.getName());
                            this.putErrorMsg(row, errorMsg);
                            continue;
                       }
                    }
                }
                if (perm) {
                    DimMembPermDetailRecord[] permDetailRecords = null;
                    String[] split = memberStr.split("!");
                    long entryId = GlobalIdUtil.genGlobalLongId();
                    // With no stored record, one is created with a fresh id, the dimension short
                    // number wrapped in "!", business model 0 and the MANAGER group.
                    if (mainPermRecord == null) {
                        long mainId = GlobalIdUtil.genGlobalLongId();
                        mainPermRecord = new DimMembPermRecord(mainId, this.getModelId(), "!" + dimension.getShortNumber() + "!", userId, 0L, PermGroupEnum.MANAGER, modifierId, new Timestamp(TimeServiceHelper.now().getTime()));
                        permDetailRecords = new DimMembPermDetailRecord[1];
                        byte divNum = DimMembPermType.MANAGER.getDivNum();
                        permDetailRecords[0] = new DimMembPermDetailRecord(mainId, entryId, IDUtils.toLong(split[0]), viewId, (divNum), seq, !isProp, 0);
                    } else {
                        // For an existing detail with the same key, its other bits are kept and
                        // the MANAGER bit is ORed in.
                        permDetailRecords = refDetailRecordMap.get(memberStr);
                        if (permDetailRecords == null) {
                            permDetailRecords = new DimMembPermDetailRecord[1];
                            byte divNum = DimMembPermType.MANAGER.getDivNum();
                            permDetailRecords[0] = new DimMembPermDetailRecord(mainPermRecord.getId(), entryId, IDUtils.toLong(split[0]), viewId, (divNum), seq, !isProp, 0);
                        } else {
                            byte permVal = permDetailRecords[0].getPermVal();
                            permDetailRecords[0].setPermVal((byte)(permVal | DimMembPermType.MANAGER.getDivNum()));
                        }
                    }
                    insertFlag = true;
                    Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
                    if (allDetailRecords == null) {
                        allDetailRecords = new HashMap<>(16);
                        mainPermRecord.setAllDetailRecords(allDetailRecords);
                    }
                    // Details are indexed by seq; an updated detail keeps its stored seq, so it
                    // replaces its own entry in the map.
                    allDetailRecords.put(permDetailRecords[0].getSeq(), permDetailRecords);
                    seq++;
                }
            }
        }
        // Only a record that actually received a permission goes to the save list.
        if(mainPermRecord !=null && insertFlag){
            permList.add(mainPermRecord);
        }
    }

    /**
     * First pass over a user's data rows: resolves each member or property, checks the importing
     * user's give permission on the row (unless they administer the model), and indexes the rows
     * by level and permission so doValidMemberPerm can find repeat and hierarchy conflicts.
     * Failing rows are removed from rowMap before the second pass.
     */
    private void validMemberPerm(Map<String, ExcelRow> rowMap,
                                 Map<Long, DimMembPermRecord> permRecordMap,
                                 List<DimMembPermRecord> permList, Map<String, List<Long>> viewMap){
        Iterator<Map.Entry<String, ExcelRow>> iterator = rowMap.entrySet().iterator();
        // This is the importing user, not the row's user; the checker tests whether they may grant
        // on these members.
        Long userId = UserUtils.getUserId();
        //管理分组维度
        String[] dimensionSplit = this.dimPermGroupNumber.split(SPLIT);;
        DimMemberPermChecker currentUserGivePermChecker;
        if(isDimensionGroup()){
            // For a combination the checker covers every selected dimension; otherwise it covers
            // only currentDimension.
            currentUserGivePermChecker =DimMembPermHelper.getPermChecker(getModelId(),this.getBizModel(), Arrays.asList(dimensionSplit),userId, DimMembPermType.GIVE);
        } else {
            currentUserGivePermChecker =DimMembPermHelper.getPermChecker(getModelId(),this.getBizModel(), Lists.newArrayList(currentDimension),userId, DimMembPermType.GIVE);
        }
        // key为行的成员编码组合，值为每个维度+对应维度下的成员
        Map<String, Map<String, List<Member>>> allFileDataMemberMap = new HashMap<>(256);
        // key为层级，值为对应的行key
        Map<String, Set<String>> fileLevelKeyMap = new HashMap<>(256);
        // key为行的成员编码组合，值为维度下对应成员的longnumber
        Map<String, Map<String, Set<String>>> allFileRowDataMap = new HashMap<>(16);
        // key为prop或member，值为权限取值key -> 层级 -> 行key集合
        Map<String, Map<String, Map<String, Set<String>>>> allFilePermLevelMap = new HashMap<>(16);
        DimMembPermRecord mainPermRecord = null;
        // 获取到当前行用户已有权限数据
        if (permRecordMap != null) {
            mainPermRecord = permRecordMap.get(onDealUserId);
        }
        // key 为维度成员id+维度成员type , value为已有权限明细
        Map<String, DimMembPermDetailRecord[]> refDetailRecordMap = dimPermImportUtil
                .getRefDetailRecordMap(mainPermRecord, false);
        Map<String, MemberItem> memberItemMap = new HashMap<>(16);
        while (iterator.hasNext()) {
            boolean containProp = false;
            boolean hasRemoveBoolean = false;
            Map.Entry<String, ExcelRow> next = iterator.next();
            ExcelRow row = next.getValue();
            String key = next.getKey();
            memberItemMap.clear();
            //一组维度组合授权时，合并后的维度成员
            //校验维度组合分组校验不同维度的成员+权限项
            int limit = dimPermGroupSize==0? 4 : 3 + 4 * dimPermGroupSize;
            boolean needValid = true;
            Map<String, List<Member>> dimensionMap = new LinkedHashMap<>(dimPermGroupSize);
            Map<String, Set<String>> rowDataMap = new HashMap<>(16);
            Set<StringBuilder> groupLevelSet= new HashSet<>(16);
            StringBuilder idStr = new StringBuilder();
            StringBuilder permKey = new StringBuilder();
            Map<String, Boolean> permMap = new HashMap<>(4);
            // dimCount indexes dimensionSplit in step with i, which equals 3 + 4 * dimCount.
            for (int i = 3, dimCount = 0; i < limit && dimCount < dimensionSplit.length; dimCount++, i += 4) {
                // 获取权限，生成key值 为 read_write_give_include; 用于分组权限校验
                String includeStr = this.getPermStringCellValue(row, dimPermGroupSize == 0 ?  7 : 3 + dimPermGroupSize * 4 );
                // The permission cells are the same for every dimension block, so each pass reads
                // the same four values into permMap.
                String readStr = this.getPermStringCellValue(row, dimPermGroupSize == 0 ?  8 : 4 + dimPermGroupSize * 4);
                String writeStr = this.getPermStringCellValue(row, dimPermGroupSize == 0 ?  9 : 5 + dimPermGroupSize * 4);
                String giveStr = this.getPermStringCellValue(row, dimPermGroupSize == 0 ?  10 : 6 + dimPermGroupSize * 4);
                if (StringUtils.isNotEmpty(readStr) && !StringUtils.equals(OTHER, readStr)){
                    permMap.put("read", Boolean.parseBoolean(readStr));
                }
                if (StringUtils.isNotEmpty(writeStr) && !StringUtils.equals(OTHER, writeStr)){
                    permMap.put("write", Boolean.parseBoolean(writeStr));
                }
                if (StringUtils.isNotEmpty(giveStr) && !StringUtils.equals(OTHER, giveStr)){
                    permMap.put("give", Boolean.parseBoolean(giveStr));
                }
                if (StringUtils.isNotEmpty(includeStr) && !StringUtils.equals(OTHER, includeStr)){
                    permMap.put("include", Boolean.parseBoolean(includeStr));
                }

               String dimensionStr = dimensionSplit[dimCount];
               String membOrProp = row.getValue(i + 2);
               Set<StringBuilder> levelTemSet= new HashSet<>(16);
               StringBuilder idStrTmp = new StringBuilder();
               // A "!" in the cell marks a property value, whose level is always "0".
               if(membOrProp.contains("!")) {
                   StringBuilder levelTmp = new StringBuilder();
                   CustomPropertyValue propertyValue = importContext.getMemberPropCache().getPropertyValue(dimensionStr, membOrProp);
                   if(propertyValue ==null){
                       rowDataMap.clear();
                       String errorMsg = ResManager.loadResFormat("维度%1中不存在属性%2", "DimMembPermImportPlugin_63", "epm-eb-formplugin", dimensionStr, membOrProp);
                       this.putErrorMsg(row, errorMsg);
                       // An unknown property removes the row from further processing and stops the
                       // dimension walk.
                       iterator.remove();
                       hasRemoveBoolean = true;
                       break;
                   }else if(SysDimensionEnum.Account.getNumber().equals(dimensionStr)){
                       rowDataMap.clear();
                       String errorMsg = ResManager.loadResFormat("维度%1不允许导入属性成员","DimMembPermImportPlugin_74","epm-eb-formplugin",dimensionStr);
                       this.putErrorMsg(row,errorMsg);
                       iterator.remove();
                       hasRemoveBoolean = true;
                       break;
                   }else {
                       // Model administrators skip the give check, so no items are collected for
                       // them.
                       if(!currentUserIsModelManage) {
                           MemberItem memberItem = new MemberItem(false, propertyValue.getId());
                           memberItemMap.put(dimensionStr, memberItem);
                       }
                       // Stores the property's long number with a trailing "!" for the repeat
                       // check.
                       rowDataMap.put(dimensionStr, Sets.newHashSet(propertyValue.getLongNumber() + "!"));
                       levelTmp.append("0").append("!");
                       idStrTmp.append(propertyValue.getId()).append("!").append(RangeF7PropertyCataEnum.Property.getIndex()).append(SPLIT);
                       levelTemSet.add(levelTmp);

                       containProp = true;
                       // Joins this dimension's levels into groupLevelSet and its id into idStr.
                       // For distinct dimension numbers the matching j gives 4 * j + 3 equal to i,
                       // so both are appended in selection order.
                       if (dimPermGroupSize > 0) {
                           for (int j = 0; j < dimensionSplit.length; j++) {
                               if (dimensionSplit[j].equals(dimensionStr)) {
                                   if (4 * j + 3 >= i) {
                                       dimPermImportUtil.connectLevelStr(groupLevelSet, levelTemSet, true);
                                       idStr.append(idStrTmp);
                                   } else {
                                       dimPermImportUtil.connectLevelStr(groupLevelSet, levelTemSet, false);
                                       idStr = idStrTmp.append(idStr);
                                   }
                               }
                           }
                       } else {
                           dimPermImportUtil.connectLevelStr(groupLevelSet, levelTemSet, true);
                           idStr.append(idStrTmp);
                       }
                   }
               }else{
                    // The lookup may return several members for one number; each contributes its
                    // level and long number, while the first one's id goes into the row's id key.
                    List<Member> members = dimPermImportUtil.getMember(dimensionStr, membOrProp, true, viewMap, this.importContext.getModelCacheHelper(), accountMemberMap);
                    // An unresolved member also clears dimensionMap, and the cleared rowDataMap
                    // keeps the row out of every index below.
                    if(CollectionUtils.isEmpty(members)) {
                        rowDataMap.clear();
                        dimensionMap.clear();
                        String errorMsg = ResManager.loadResFormat("维度%1的成员%2为空或不存在。", "DimMembPermImportPlugin_35", "epm-eb-formplugin", dimensionStr, membOrProp);
                        this.putErrorMsg(row, errorMsg);
                        iterator.remove();
                        hasRemoveBoolean = true;
                        break;
                    }
                    Member member = members.get(0);

                    if(!currentUserIsModelManage) {
                        MemberItem memberItem = new MemberItem(true, member.getId());
                        memberItemMap.put(dimensionStr, memberItem);
                    }
                    Set<String> longNumbers = new HashSet<>(members.size());
                    members.forEach(mem->{
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(mem.getLevel()).append("!");
                        levelTemSet.add(stringBuilder);
                        longNumbers.add(mem.getLongNumber());
                    });
                    idStrTmp.append(member.getId()).append("!").append(RangeF7PropertyCataEnum.Member.getIndex()).append(SPLIT);
                    dimensionMap.put(dimensionStr,members);
                    rowDataMap.put(dimensionStr,longNumbers);
                    if(dimPermGroupSize>0) {
                        for (int j = 0; j < dimensionSplit.length; j++) {
                            if (dimensionSplit[j].equals(dimensionStr)) {
                                if (4 * j + 3 >= i) {
                                    dimPermImportUtil.connectLevelStr(groupLevelSet, levelTemSet, true);
                                    idStr.append(idStrTmp);
                                } else {
                                    dimPermImportUtil.connectLevelStr(groupLevelSet, levelTemSet, false);
                                    idStr = idStrTmp.append(idStr);
                                }
                            }
                        }
                    }else {
                        dimPermImportUtil.connectLevelStr(groupLevelSet, levelTemSet, true);
                        idStr.append(idStrTmp);
                    }
                }
            }
            // 校验当前用户对该行成员是否有授权权限，没有则跳过该行
            if(!currentUserIsModelManage && needValid && !currentUserGivePermChecker.check(memberItemMap)){
                String errorMsg = ResManager.loadKDString("您没有授权该行数据的功能权限", "DimMembPermImportPlugin_19", "epm-eb-formplugin");
                this.putErrorMsg(row, errorMsg);
                if(!hasRemoveBoolean) {
                    iterator.remove();
                }
            }
            // Builds permKey as read_write_give_include, taking each value from the sheet or, for
            // a blank or unreadable cell, from the stored detail. Read Y, write blank with stored
            // write false, give N, and include blank with stored include true give
            // "true_false_false_true".
            if (StringUtils.isNotEmpty(idStr)) {
                // Drops the trailing "#" to get the id key, for example 101!<Member
                // index>#205!<Member index>.
                String dataKey = idStr.substring(0, idStr.length() - 1);
                if (permMap.containsKey("read")){
                    permKey.append(permMap.get("read")).append("_");
                } else {
                    Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(dataKey, refDetailRecordMap,
                            DimMembPermType.READ);
                    permKey.append(permFromDatabase).append("_");
                }
                if (permMap.containsKey("write")){
                    permKey.append(permMap.get("write")).append("_");
                } else {
                    Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(dataKey, refDetailRecordMap,
                            DimMembPermType.WRITE);
                    permKey.append(permFromDatabase).append("_");
                }
                if (permMap.containsKey("give")){
                    permKey.append(permMap.get("give")).append("_");
                } else {
                    Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(dataKey, refDetailRecordMap,
                            DimMembPermType.GIVE);
                    permKey.append(permFromDatabase).append("_");
                }
                if (permMap.containsKey("include")){
                    permKey.append(permMap.get("include"));
                } else {
                    Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(dataKey, refDetailRecordMap,
                            DimMembPermType.DATAPERMEXTENDS);
                    permKey.append(permFromDatabase);
                }
            }
            // Only rows whose dimension walk resolved without failure are indexed; a failure
            // clears rowDataMap.
            if(rowDataMap.size()>0) {
                // Rows containing any property go under "prop", the others under MEMBER; within
                // each, rows are grouped by permKey and then by level string without its trailing
                // "!".
                if (containProp) {
                    // 属性构建“prop”的key，大key为读写授予取值，小key为层级编码，值暂定Set
                    Map<String, Map<String, Set<String>>> propMap = allFilePermLevelMap.computeIfAbsent("prop", v -> new HashMap<>(256));
                    Map<String, Set<String>> levelNumberMap = propMap.computeIfAbsent(permKey.toString(), v -> new HashMap<>(16));
                    groupLevelSet.forEach(groupLevel -> {
                        String substring = groupLevel.substring(0, groupLevel.length() - 1);
                        Set<String> strings = levelNumberMap.computeIfAbsent(substring, v -> new HashSet<>(256));
                        strings.add(key);
                    });
                } else {
                    // 组合 & 成员 构建"member"的key，大key为读写授予取值，内部小key为层级编码，值暂定Set
                    Map<String, Map<String, Set<String>>> memberMap = allFilePermLevelMap.computeIfAbsent(MEMBER, v -> new HashMap<>(256));
                    Map<String, Set<String>> levelNumberMap = memberMap.computeIfAbsent(permKey.toString(), v -> new HashMap<>(16));
                    groupLevelSet.forEach(groupLevel -> {
                        String substring = groupLevel.substring(0, groupLevel.length() - 1);
                        Set<String> strings = levelNumberMap.computeIfAbsent(substring, v -> new HashSet<>(256));
                        strings.add(key);
                    });
                    // Member-only rows are also indexed by level, for the parent and child lookup
                    // of the combination give check.
                    if(dimensionMap.size()>0) {
                        allFileDataMemberMap.put(key, dimensionMap);
                        groupLevelSet.forEach(groupLevel -> {
                            String substring = groupLevel.substring(0, groupLevel.length() - 1);
                            Set<String> levelKeys = fileLevelKeyMap.computeIfAbsent(substring, v -> new HashSet<>(256));
                            levelKeys.add(key);
                        });
                    }
                }
                // Keeps each row's long numbers per dimension for the repeat check.
                allFileRowDataMap.put(key, rowDataMap);
            }
        }
        // Second pass over the rows that survived the first.
        this.doValidMemberPerm(rowMap,permRecordMap,permList, allFileDataMemberMap, fileLevelKeyMap, allFileRowDataMap,allFilePermLevelMap,refDetailRecordMap,viewMap);
    }


    /**
     * Second pass: for each remaining row it parses the permission cells, checks that write
     * implies read, checks give against parents and children in the sheet and in stored data,
     * rejects combination rows that repeat a related row's permissions, and finally writes the
     * changed bits into a detail of the user's DATA record.
     */
    private void doValidMemberPerm(Map<String, ExcelRow> rowMap, Map<Long, DimMembPermRecord> permRecordMap,  List<DimMembPermRecord> permList,
                                   Map<String, Map<String, List<Member>>> allFileDataMemberMap,
                                   Map<String, Set<String>> fileLevelKeyMap, Map<String, Map<String, Set<String>>> allFileRowDataMap,
                                   Map<String, Map<String, Map<String, Set<String>>>> allFilePermLevelMap, Map<String, DimMembPermDetailRecord[]> refDetailRecordMap,
                                   Map<String, List<Long>> viewMap){

        long userId = onDealUserId;
        DimMembPermRecord mainPermRecord = null;
        String[] dimSplit;
        // dimSplit holds the selected dimensions for a combination, otherwise currentDimension,
        // which for one dimension is that dimension's number.
        if (dimPermGroupSize > 0) {
            //整理待校验的维度组合信息
            dimSplit = dimPermGroupNumber.split(SPLIT);
        } else {
            dimSplit = this.currentDimension.split(SPLIT);
        }

        List<Dimension> dimensionList = new ArrayList<>(dimSplit.length);
        for(String dim: dimSplit){
            dimensionList.add(importContext.getModelCacheHelper().getDimension(dim));
        }
        // 获取到当前行用户已有权限数据
        if (permRecordMap != null) {
            mainPermRecord = permRecordMap.get(userId);
        }
        // 查询已有权限数据
        Map<String, Map<String, Map<String, Set<String>>>> dataPermMap =
                dimPermImportUtil.getRefPermMap(mainPermRecord, dimensionList, this.importContext.getMemberPropCache(), viewMap, accountIdMemberMap);
        // 已有权限的维度成员或属性
        Map<String, Map<String, Set<String>>> dataMemberOrPropMap =
                dimPermImportUtil.getDataMemberOrProp(mainPermRecord, dimensionList, this.importContext.getMemberPropCache(), viewMap, accountIdMemberMap);
        // 已有权限的层级成员
        Map<String, Map<String, Map<String, List<Member>>>> dataLevelKeyMap =
                dimPermImportUtil.getDataLevelKeyMap(mainPermRecord, dimensionList, viewMap, accountIdMemberMap);
        // 获取权限明细，用于累加生成权限记录
        int seq = mainPermRecord == null ? 0 : mainPermRecord.getAllDetailRecords().size();
        // The importing user is stored as modifier on records created below.
        Long modifierId = UserUtils.getUserId();
        String[] dimensionSplit = dimPermGroupNumber.split(SPLIT);

        for (Map.Entry<String, ExcelRow> entry : rowMap.entrySet()) {
           String rowKey = entry.getKey();
           ExcelRow row = entry.getValue();
           boolean childCheck = true;
           boolean parentCheck = true;
           boolean needInsertInclude = false;
           boolean needInsertRead = false;
           boolean needInsertWrite = false;
           boolean needInsertGive = false;
           Map<String, Boolean> permMap = new HashMap<>(4);
           StringBuilder membOrPropIdStr = new StringBuilder();
           // One pass per selected dimension: 1 for a single dimension, n for a combination.
           int limit = dimPermGroupSize == 0 ? 1 : dimPermGroupSize;
           boolean needValidGivePerm = true;
           boolean basePermValid = true;
           boolean isAllPropOrVir = true;
           boolean containProp = false;
           Map<String, List<Member>> currentMemberMap = new HashMap<>(limit);
           Set<StringBuilder> groupLevelSet = new HashSet<>(16);
            // The member cell of dimension i is column 5 + 4 * i; the permission cells follow the
            // last dimension block.
            for(int i = 0; i<limit; i++){
                String dimension = dimSplit[i];
                //校验是否成员还是属性
                String membOrPropNum = row.getValue(i == 0 ? 5 : 5 + i * 4);
                // 获取权限
                if(permMap.isEmpty()) {
                    String includeStr = this.getPermStringCellValue(row, this.dimPermGroupSize == 0 ? 7 : 3 + this.dimPermGroupSize * 4);
                    String readStr = this.getPermStringCellValue(row, this.dimPermGroupSize == 0 ? 8 : 4 + this.dimPermGroupSize * 4);
                    String writeStr = this.getPermStringCellValue(row, this.dimPermGroupSize == 0 ? 9 : 5 + this.dimPermGroupSize * 4);
                    String giveStr = this.getPermStringCellValue(row, this.dimPermGroupSize == 0 ? 10 : 6 + this.dimPermGroupSize * 4);
                    // Include alone is not enough: at least one of read, write or give must be
                    // filled.
                    if (StringUtils.isAllBlank(readStr, writeStr, giveStr)) {
                        needValidGivePerm = false;
                        basePermValid = false;
                        String errorMsg = ResManager.loadKDString("当前行对应权限均为空，已跳过该条数据处理", "DimMembPermImportPlugin_64", "epm-eb-formplugin");
                        this.putErrorMsg(row, errorMsg);
                        break;
                    }
                    Boolean include = null;
                    Boolean read = null;
                    Boolean write = null;
                    Boolean give = null;
                    StringBuilder errorPermItem = new StringBuilder();
                    // Each Y or N cell marks that permission for writing. Cells holding anything
                    // else are collected into one message, and the row is skipped.
                    if (StringUtils.isNotEmpty(readStr) && !StringUtils.equals(OTHER, readStr)) {
                        needInsertRead = true;
                        read = Boolean.parseBoolean(readStr);
                    } else if (StringUtils.equals(OTHER, readStr)) {
                        errorPermItem.append(DimMembPermType.READ.getName()).append("、");
                    }
                    if (StringUtils.isNotEmpty(writeStr) && !StringUtils.equals(OTHER, writeStr)) {
                        needInsertWrite = true;
                        write = Boolean.parseBoolean(writeStr);
                    } else if (StringUtils.equals(OTHER, writeStr)) {
                        errorPermItem.append(DimMembPermType.WRITE.getName()).append("、");
                    }
                    if (StringUtils.isNotEmpty(includeStr) && !StringUtils.equals(OTHER, includeStr)) {
                        needInsertInclude = true;
                        include = Boolean.parseBoolean(includeStr);
                    } else if (StringUtils.equals(OTHER, includeStr)) {
                        errorPermItem.append(DimMembPermType.DATAPERMEXTENDS.getName()).append("、");
                    }
                    if (StringUtils.isNotEmpty(giveStr) && !StringUtils.equals(OTHER, giveStr)) {
                        needInsertGive = true;
                        give = Boolean.parseBoolean(giveStr);
                    } else if (StringUtils.equals(OTHER, giveStr)) {
                        errorPermItem.append(DimMembPermType.GIVE.getName()).append("、");
                    }
                    if (StringUtils.isNotEmpty(errorPermItem)) {
                        String errorMsg = ResManager.loadResFormat("维度成员%1的%2权限设置有误，已跳过对应权限项", "DimMembPermImportPlugin_15", "epm-eb-formplugin", membOrPropNum, errorPermItem.deleteCharAt(errorPermItem.length() - 1));
                        this.putErrorMsg(row, errorMsg);
                        basePermValid = false;
                        break;
                    }
                    permMap.put("read", read);
                    permMap.put("write", write);
                    permMap.put("give", give);
                    permMap.put("include",include);
                }
                // Properties get level 0 and turn off the give hierarchy check; members contribute
                // their levels and clear isAllPropOrVir.
                boolean isProp = membOrPropNum.contains("!");
                Set<StringBuilder> tempLevelSet = new HashSet<>(16);
                long membOrPropId ;
               if(isProp) {
                   StringBuilder levelTmp = new StringBuilder();
                   membOrPropId = importContext.getMemberPropCache().getPropertyValue(dimension, membOrPropNum).getId();
                   levelTmp.append("0").append("!");
                   tempLevelSet.add(levelTmp);
                   containProp = true;
               }else{
                   List<Member> members = dimPermImportUtil.getMember(dimension, membOrPropNum, false, viewMap, this.importContext.getModelCacheHelper(),accountMemberMap);
                   membOrPropId = members.get(0).getId();
                   isAllPropOrVir =false;
                   currentMemberMap.put(dimension,members);
                   members.forEach(memb->{
                       StringBuilder stringBuilder1 = new StringBuilder();
                       stringBuilder1.append(memb.getLevel()).append("!");
                       tempLevelSet.add(stringBuilder1);
                   });
               }
               // Same id key format as in validMemberPerm: id, "!", the index, then "#".
               StringBuilder tmp = new StringBuilder();
               tmp.append(membOrPropId).append("!").append(isProp?RangeF7PropertyCataEnum.Property.getIndex() : RangeF7PropertyCataEnum.Member.getIndex()).append(SPLIT);
               if(dimPermGroupSize > 0) {
                   for (int j = 0; j < dimensionSplit.length; j++) {
                       if (dimensionSplit[j].equals(dimension)) {
                           // j is the dimension's position in the selection and i the pass number,
                           // so for distinct dimension numbers j equals i and the id is appended.
                           if (j >= i) {
                               dimPermImportUtil.connectLevelStr(groupLevelSet, tempLevelSet, true);
                               membOrPropIdStr.append(tmp);
                           } else {
                               dimPermImportUtil.connectLevelStr(groupLevelSet, tempLevelSet, false);
                               membOrPropIdStr = tmp.append(membOrPropIdStr);
                           }
                       }
                   }
               } else {
                   dimPermImportUtil.connectLevelStr(groupLevelSet, tempLevelSet, true);
                   membOrPropIdStr.append(tmp);
                }
               if(isProp){
                   needValidGivePerm = false;
               }
            }
            // Writing without reading is rejected; blank cells fall back to the stored values for
            // the same key.
            if(basePermValid){
                boolean readWriteLogic = this.validReadWriteLogic(row, refDetailRecordMap, membOrPropIdStr.substring(0, membOrPropIdStr.length() - 1));
                if(!readWriteLogic){
                    basePermValid = false;
                }
            }
            // Include is written only when the row names at least one member.
            if (isAllPropOrVir) {
                needInsertInclude = false;
            }
            // Stays empty when the row was rejected; the lookups below then use an empty key.
            String substring = "";
            if(basePermValid) {
                    substring = membOrPropIdStr.substring(0, membOrPropIdStr.length() - 1);
            }
            //如果没有权限配置，读取库
            if(permMap.get("read") ==null){
                // Blank or rejected permissions are filled from the stored detail, so the later
                // checks and validRepeatPerm see effective values.
                Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(substring, refDetailRecordMap, DimMembPermType.READ);
                permMap.put("read",permFromDatabase);
            }
            if(permMap.get("write") == null){
                Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(substring, refDetailRecordMap, DimMembPermType.WRITE);
                permMap.put("write",permFromDatabase);
            }
            // Stored give and include are kept separately so they can be restored when those items
            // are not written.
            Boolean databaseGive = dimPermImportUtil.getPermFromDatabase(substring, refDetailRecordMap, DimMembPermType.GIVE);
            permMap.putIfAbsent("give", databaseGive);
            Boolean databaseInclude = dimPermImportUtil.getPermFromDatabase(substring, refDetailRecordMap, DimMembPermType.DATAPERMEXTENDS);
            permMap.putIfAbsent("include",databaseInclude);

            // The give hierarchy checks apply only to valid rows without a property; a single id
            // in the key means one dimension.
            if(basePermValid && needValidGivePerm) {
                String[] strings = substring.split(SPLIT);
                if(strings.length == 1) {
                    //group 单一维度
                    if(needInsertGive) {
                        // Single dimension: granting give requires every child to have give, and
                        // removing give requires that no ancestor in the long number has it. For
                        // long number A!B!C, removing give on C checks A and B.
                        String dimension = dimSplit[0];
                        String memberNumber = getCellStringByRowAndIndex(row, 5);
                        List<Member> members = dimPermImportUtil.getMember(dimension, memberNumber, false, viewMap, this.importContext.getModelCacheHelper(),accountMemberMap);
                        List<Member> children = new ArrayList<>(10);
                        Set<String> longNumberSet = new HashSet<>(16);
                        // 获取上下级成员
                        for(Member member: members) {
                            String longNumber = member.getLongNumber();
                            Boolean give = permMap.get("give");
                            if (BooleanUtils.isTrue(give)) {
                                // When give is true only the children are checked; clearing
                                // longNumber skips the parent check.
                                children.addAll(importContext.getModelCacheHelper().getChildren(member, false));
                                longNumber = "";
                            }
                            if (StringUtils.isNotEmpty(longNumber)) {
                                longNumberSet.add(longNumber);
                            }
                        }
                        //校验上级成员
                       Set<String> errorParentNumbers = new HashSet<>(16);
                       for(String longNumber: longNumberSet) {
                            String[] split = longNumber.split("!");
                            for (String s : split) {
                                if(!StringUtils.equals(s, memberNumber)) {
                                    // A parent's row is looked up by number plus "!1" and its give
                                    // cell is column 10; a blank or unreadable cell falls back to
                                    // the parent member's stored give.
                                    ExcelRow parentRow = rowMap.get(s + "!1");
                                    Boolean parentPerm;
                                    if (parentRow != null) {
                                        String parentPermStr = this.getPermStringCellValue(parentRow, 10);
                                        if (StringUtils.isNotEmpty(parentPermStr) && !StringUtils.equals(OTHER,parentPermStr)){
                                            parentPerm = Boolean.parseBoolean(parentPermStr);
                                        }else {
                                            parentPerm = dimPermImportUtil.getPermFromDatabase(dimPermImportUtil.
                                                    getMember(dimension, s, false, viewMap, this.importContext.getModelCacheHelper(), accountMemberMap).get(0).getId()
                                                    + "!" + RangeF7PropertyCataEnum.Member.getIndex(), refDetailRecordMap, DimMembPermType.GIVE);
                                        }
                                    } else {
                                        parentPerm = dimPermImportUtil.getPermFromDatabase(dimPermImportUtil.
                                                getMember(dimension, s, false, viewMap, this.importContext.getModelCacheHelper(), accountMemberMap).get(0).getId()
                                                + "!" + RangeF7PropertyCataEnum.Member.getIndex(), refDetailRecordMap, DimMembPermType.GIVE);
                                    }
                                    if (parentPerm != null && parentPerm.equals(true)) {
                                        parentCheck = false;
                                        errorParentNumbers.add(s);
                                    }
                                }
                            }
                            if (!parentCheck && CollectionUtils.isNotEmpty(errorParentNumbers)) {
                                String join = String.join("、", errorParentNumbers);
                                String errorMsg = ResManager.loadResFormat("维度成员%1与上级维度成员%2的%3权限逻辑不一致", "DimMembPermImportPlugin_17", "epm-eb-formplugin", memberNumber, join, DimMembPermType.GIVE.getName());
                                this.putErrorMsg(row, errorMsg);
                            }
                        }

                        //校验下级成员
                        Set<String> errorChildNumbers = new HashSet<>(16);
                         for(Member child : children){
                             String childNumber = child.getNumber();
                             ExcelRow childRow = rowMap.get(childNumber + "!1");
                             String databaseKey = child.getId() + "!" + RangeF7PropertyCataEnum.Member.getIndex();
                             // A child present in the sheet must grant give, and null or false is
                             // an error; a child absent from the sheet fails only if its stored
                             // give is explicitly false.
                             if(childRow!=null){
                                 String childPermStr = getPermStringCellValue(childRow, 10);
                                 Boolean childPerm ;
                                 if(StringUtils.isNotEmpty(childPermStr) && !StringUtils.equals(OTHER, childPermStr)){
                                     childPerm = Boolean.parseBoolean(childPermStr);
                                 }else{
                                     childPerm = dimPermImportUtil.getPermFromDatabase(databaseKey,refDetailRecordMap, DimMembPermType.GIVE);
                                 }
                                 if(childPerm == null || childPerm.equals(false)){
                                     childCheck = false;
                                     errorChildNumbers.add(child.getNumber());
                                 }
                             }else {
                                 Boolean childPerm = dimPermImportUtil.getPermFromDatabase(databaseKey, refDetailRecordMap, DimMembPermType.GIVE);
                                 if (childPerm != null && childPerm.equals(false)){
                                     childCheck = false;
                                     errorChildNumbers.add(child.getNumber());
                                 }
                             }
                         }
                         if(!childCheck && CollectionUtils.isNotEmpty(errorChildNumbers)){
                             String join = String.join("、", errorChildNumbers);
                             String errorMsg = ResManager.loadResFormat("维度成员%1与下级维度成员%2的%3权限逻辑不一致", "DimMembPermImportPlugin_44", "epm-eb-formplugin", memberNumber, join, DimMembPermType.GIVE.getName());
                             this.putErrorMsg(row, errorMsg);
                         }
                         // Either failure stops give from being written, while the row's other
                         // items still proceed.
                         if(!childCheck || !parentCheck){
                             needInsertGive = false;
                         }
                    }
                }else{
                    // Combination: getCurrentRefRowMap returns related row keys under "child" and
                    // "parent". Granting give checks the children and any other value checks the
                    // parents, with give read from column 6 + 4 * n.
                    if(needInsertGive) {
                        //group 多组多维度
                        Map<String, Set<String>> refRowMap = dimPermImportUtil.getCurrentRefRowMap(allFileDataMemberMap,
                                fileLevelKeyMap, currentMemberMap, dataLevelKeyMap,
                                membOrPropIdStr.substring(0, membOrPropIdStr.length() - 1), groupLevelSet, dimensionSplit);
                        Boolean give = permMap.get("give");
                        if (BooleanUtils.isTrue(give)) {
                            Set<String> set = refRowMap.get("child");
                            if (CollectionUtils.isNotEmpty(set)) {
                                for (String key : set) {
                                    ExcelRow childRow = rowMap.get(key);
                                    if (childRow != null) {
                                        String childGiveStr = getPermStringCellValue(childRow, 6 + 4 * dimPermGroupSize);
                                        if(StringUtils.isNotEmpty(childGiveStr) && !StringUtils.equals(OTHER,childGiveStr)){
                                            boolean childGive = Boolean.parseBoolean(childGiveStr);
                                            if (!childGive) {
                                                // The key's "!1" and "!2" suffixes are stripped for
                                                // display.
                                                String errorMsg = ResManager.loadResFormat("当前维度组合与下级维度组合%1的%2权限逻辑不一致", "DimMembPermImportPlugin_65", "epm-eb-formplugin", key.replace("!1", "").replace("!2", ""), DimMembPermType.GIVE.getName());
                                                this.putErrorMsg(row, errorMsg);
                                                needInsertGive = false;
                                                break;
                                            }
                                        }else{
                                            // A blank or unreadable child give falls back to the
                                            // stored value, and null or false then fails.
                                            Boolean hasPerm = dimPermImportUtil.getPermFromDatabase(key, refDetailRecordMap, DimMembPermType.GIVE);
                                            if (hasPerm == null || hasPerm.equals(false)) {
                                                String errorNumber = "";
                                                // A key with a stored record holds ids and is turned
                                                // into member numbers; otherwise the key is shown
                                                // with its suffixes stripped.
                                                if(refDetailRecordMap.containsKey(key)){
                                                    errorNumber = transIdToNumber(key);
                                                }else{
                                                   errorNumber = key.replace("!1", "").replace("!2", "");
                                                }
                                                String errorMsg = ResManager.loadResFormat("当前维度组合与下级维度组合%1的%2权限逻辑不一致", "DimMembPermImportPlugin_65", "epm-eb-formplugin", errorNumber, DimMembPermType.GIVE.getName());
                                                this.putErrorMsg(row, errorMsg);
                                                needInsertGive = false;
                                                break;
                                            }
                                        }
                                    } else {
                                        // Related keys not in the sheet are judged on stored data:
                                        // a child with stored give explicitly false fails.
                                        Boolean hasPerm = dimPermImportUtil.getPermFromDatabase(key, refDetailRecordMap, DimMembPermType.GIVE);
                                        if (hasPerm != null && hasPerm.equals(false)) {
                                            String errorNumber = transIdToNumber(key);
                                            String errorMsg = ResManager.loadResFormat("当前维度组合与下级维度组合%1的%2权限逻辑不一致", "DimMembPermImportPlugin_65", "epm-eb-formplugin", errorNumber, DimMembPermType.GIVE.getName());
                                            this.putErrorMsg(row, errorMsg);
                                            needInsertGive = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            // Removing give fails when any related parent combination has give,
                            // taken from its row or from stored data.
                            Set<String> set = refRowMap.get("parent");
                            if (CollectionUtils.isNotEmpty(set)) {
                                for (String key : set) {
                                    ExcelRow parentRow = rowMap.get(key);
                                    if (parentRow != null) {
                                        String parentGiveStr = getPermStringCellValue(parentRow, 6 + 4 * dimPermGroupSize);
                                        if (StringUtils.isNotEmpty(parentGiveStr) && !StringUtils.equals(OTHER,parentGiveStr)){
                                            boolean parentGive = Boolean.parseBoolean(parentGiveStr);
                                            if(parentGive){
                                                String errorMsg = ResManager.loadResFormat("当前维度组合与上级维度组合%1的%2权限逻辑不一致", "DimMembPermImportPlugin_66", "epm-eb-formplugin", key.replace("!1", "").replace("!2", ""), DimMembPermType.GIVE.getName());
                                                this.putErrorMsg(row, errorMsg);
                                                needInsertGive = false;
                                                break;
                                            }
                                        }else{
                                            Boolean hasPerm = dimPermImportUtil.getPermFromDatabase(key, refDetailRecordMap, DimMembPermType.GIVE);
                                            if(hasPerm != null && hasPerm.equals(true)){
                                                String errorNumber = transIdToNumber(key);
                                                String errorMsg = ResManager.loadResFormat("当前维度组合与上级维度组合%1的%2权限逻辑不一致","DimMembPermImportPlugin_66","epm-eb-formplugin",errorNumber,DimMembPermType.GIVE.getName());
                                                this.putErrorMsg(row,errorMsg);
                                                needInsertGive = false;
                                                break;
                                            }
                                        }
                                    } else {
                                        Boolean hasPerm = dimPermImportUtil.getPermFromDatabase(key, refDetailRecordMap, DimMembPermType.GIVE);
                                        if (hasPerm != null && hasPerm.equals(true)) {
                                            String errorNumber = transIdToNumber(key);
                                            String errorMsg = ResManager.loadResFormat("当前维度组合与上级维度组合%1的%2权限逻辑不一致", "DimMembPermImportPlugin_66", "epm-eb-formplugin", errorNumber, DimMembPermType.GIVE.getName());
                                            this.putErrorMsg(row, errorMsg);
                                            needInsertGive = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Items that are not written keep their stored value, defaulting to false, so the
            // repeat check compares effective permissions.
            if(basePermValid) {
                if (!needInsertGive) {
                    permMap.put("give", databaseGive == null?false: databaseGive);
                }
                if (!needInsertInclude) {
                    permMap.put("include", databaseInclude == null? false: databaseInclude);
                }
            }
            // Combinations only: a row whose effective permissions equal those of a related row,
            // from the sheet or stored data, in a parent or child relation is rejected, and the
            // related keys are listed.
            if(basePermValid && isDimensionGroup()){
                Set<String> repeatPermKeys = dimPermImportUtil.validRepeatPerm(rowKey, permMap, currentMemberMap, allFileRowDataMap, dataPermMap, dataMemberOrPropMap, allFilePermLevelMap, groupLevelSet, containProp);
                if(CollectionUtils.isNotEmpty(repeatPermKeys)){
                    StringBuilder stringBuilder = new StringBuilder();
                    for(String repeatPermKey : repeatPermKeys){
                        if(StringUtils.isNotEmpty(repeatPermKey)) {
                            stringBuilder.append(repeatPermKey.replace("!1", "").replace("!2", "")).append("、");
                        }
                    }
                    if(StringUtils.isNotEmpty(stringBuilder)){
                        String msg = ResManager.loadResFormat("当前维度成员与维度成员%1权限设置一致且成员间存在上下级关系，请检查", "DimMembPermImportPlugin_71", "epm-eb-formplugin",stringBuilder.substring(0,stringBuilder.length()-1));
                        this.putErrorMsg(row, msg);
                        basePermValid= false;
                    }
                }
            }

            // 权限设置有变化才需要处理
            if(basePermValid && (needInsertRead || needInsertWrite || needInsertGive)) {
                // 以下为对象数据转换过程
                DimMembPermDetailRecord[] permDetailRecords = null;
                // The record's dimensions are all selected ones for a combination, otherwise
                // currentDimension; their short numbers form the record's dimension string.
                List<String> dimNums = new ArrayList<>(this.dimPermGroupSize==0?1:this.dimPermGroupSize);
                if(this.dimPermGroupSize>0){
                    dimNums.addAll(Arrays.asList(dimensionSplit));
                } else {
                    dimNums.add(this.currentDimension);
                }
                // A row whose only change is include is not written, since include is not among
                // the conditions that open this block.
                String dimShortNumsStr = DimMembPermUtil.getDimShortNumsStr(this.importContext.getModelCacheHelper(), dimNums, false);
                // With no stored record, a DATA record is created with a fresh id for this user
                // and business model, plus one detail per dimension; each detail shares the same
                // seq and takes its dimension position as the last argument.
                if (mainPermRecord == null) {
                    long mainId = GlobalIdUtil.genGlobalLongId();
                    mainPermRecord = new DimMembPermRecord(mainId, this.getModelId(), dimShortNumsStr, userId, this.getBizModel(), PermGroupEnum.DATA, modifierId, new Timestamp(TimeServiceHelper.now().getTime()));
                    String[] membOrPropIds = substring.split(SPLIT);
                    permDetailRecords = new DimMembPermDetailRecord[this.dimPermGroupSize==0?1:this.dimPermGroupSize];
                    for(int i = 0; i<permDetailRecords.length; i++) {
                        long entryId = GlobalIdUtil.genGlobalLongId();
                        String membOrPropId = membOrPropIds[i];
                        String[] split = membOrPropId.split("!");
                        boolean isMember = split[1].contains(RangeF7PropertyCataEnum.Member.getIndex());
                        Long viewId = 0L;
                        Member memberById = dimPermImportUtil.getSourceMemberById(dimSplit[i], IDUtils.toLong(split[0]), this.importContext.getModelCacheHelper(), this.getBizModel(), accountIdMemberMap);
                        // Members found as ViewMember carry their view id; properties and other
                        // members use 0.
                        if(isMember && memberById instanceof ViewMember) {
                            viewId = ((ViewMember) memberById).getViewId();
                        }
                        permDetailRecords[i] = new DimMembPermDetailRecord(mainId, entryId, IDUtils.toLong(split[0]), viewId, (byte) 0, seq, isMember, i);
                    }
                } else {
                    // An existing detail with the same id key is reused so its unwritten bits
                    // survive; otherwise new details are created for the stored record.
                    permDetailRecords = refDetailRecordMap.get(substring);
                    if (permDetailRecords == null) {
                        permDetailRecords = new DimMembPermDetailRecord[this.dimPermGroupSize==0?1:this.dimPermGroupSize];
                        String[] membOrPropIds = substring.split(SPLIT);
                        for(int i = 0; i<permDetailRecords.length; i++) {
                            long entryId = GlobalIdUtil.genGlobalLongId();
                            String membOrPropId = membOrPropIds[i];
                            String[] split = membOrPropId.split("!");
                            boolean isMember = split[1].contains(RangeF7PropertyCataEnum.Member.getIndex());
                            Long viewId = 0L;
                            Member memberById = dimPermImportUtil.getSourceMemberById(dimSplit[i], IDUtils.toLong(split[0]), this.importContext.getModelCacheHelper(), this.getBizModel(), accountIdMemberMap);
                            if (isMember && memberById instanceof ViewMember) {
                                viewId = ((ViewMember) memberById).getViewId();
                            }
                            permDetailRecords[i] = new DimMembPermDetailRecord(mainPermRecord.getId(), entryId, IDUtils.toLong(split[0]), viewId, (byte) 0, seq, isMember, i);
                        }
                    }
                }
                // Only items that came from a Y or N cell are set, and give may have been dropped
                // by the hierarchy check.
                if (needInsertInclude) {
                    insertFlag = true;
                    dimPermImportUtil.setDetailRecord(permDetailRecords, DimMembPermType.DATAPERMEXTENDS, permMap.get("include"));
                }
                if (needInsertRead) {
                    insertFlag = true;
                    dimPermImportUtil.setDetailRecord(permDetailRecords, DimMembPermType.READ, permMap.get("read"));
                }
                if (needInsertWrite) {
                    insertFlag = true;
                    dimPermImportUtil.setDetailRecord(permDetailRecords, DimMembPermType.WRITE, permMap.get("write"));
                }
                if (needInsertGive) {
                    insertFlag = true;
                    dimPermImportUtil.setDetailRecord(permDetailRecords, DimMembPermType.GIVE, permMap.get("give"));
                }
                Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
                if (allDetailRecords == null) {
                    allDetailRecords = new HashMap<>(16);
                    mainPermRecord.setAllDetailRecords(allDetailRecords);
                }
                // Indexed by seq; a reused detail keeps its stored seq and replaces its own entry.
                allDetailRecords.put(permDetailRecords[0].getSeq(), permDetailRecords);
                seq++;
            }
        }
        if(mainPermRecord !=null && insertFlag){
            permList.add(mainPermRecord);
        }
    }

    /**
     * Turns an id key such as 101!1#205!1 into member numbers joined by "#", pairing the i-th part
     * with the i-th selected dimension; parts whose member is not found are left out.
     */
    private String transIdToNumber(String key) {
        String[] dimensions = dimPermGroupNumber.split(SPLIT);
        String[] split = key.split(SPLIT);
        StringBuilder memberNumber = new StringBuilder();
        for(int i = 0; i< split.length; i++){
            String replace = split[i].replace("!1", "");
            Member memberById = this.dimPermImportUtil.getSourceMemberById(dimensions[i], Long.parseLong(replace), this.importContext.getModelCacheHelper(),getBizModel(),accountIdMemberMap);
            if(memberById != null){
                memberNumber.append(memberById.getNumber()).append(SPLIT);
            }
        }
        return  memberNumber.substring(0,memberNumber.length()-1);
    }

    /**
     * Fills the account caches only when Account is selected. Data imports on EB or BG models and
     * all manager imports take every Account member; other data imports take the members of each
     * dataset bound to the business model. If two members share a number, the one visited last
     * wins.
     */
    private void initAccountMemberMap(){
        MemberPermImportContext context = this.getContext();
        boolean hasAccount = context.getMemberPermOpContext().getDimObjs().stream().anyMatch(obj->
                SysDimensionEnum.Account.getNumber().equals(obj.getNumber()));
        if(!hasAccount) return;
        Set<Member> memberSet = new HashSet<>(16);
        Dimension dimension = context.getModelCacheHelper().getDimension(SysDimensionEnum.Account.getNumber());
        // 获取全部缓存成员
        if(isDataPerm()){
            if(ModelUtil.isEbOrBgModel(this.getModelId())) {
                memberSet.addAll(dimension.getAllMembers());
            }else{
                // 按业务模型对应的数据集获取成员
                List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(getBizModel());
                for(Long datasetId : datasetIds){
                    memberSet.addAll(dimension.getAllMembersByDataSetId(datasetId));
                }
            }
        }else{
            memberSet.addAll(dimension.getAllMembers());
        }
        for(Member member: memberSet){
            accountMemberMap.put(member.getNumber(),member);
            accountIdMemberMap.put(member.getId(),member);
        }
    }

    /**
     * True for a data-permission import, false for a manager import.
     */
    private boolean isDataPerm(){
        return this.importContext.getOpType() == PermOpType.DATAPERMIMPORT;
    }

    /**
     * Rejects a row whose effective write is true while its effective read is not, with blank or
     * unreadable cells falling back to the stored value for memberStr. Read N with write Y fails;
     * read blank with stored read true and write Y passes.
     */
    private boolean validReadWriteLogic(ExcelRow row,  Map<String, DimMembPermDetailRecord[]> refDetailRecordMap,String memberStr){
        String readStr = this.getPermStringCellValue(row, this.dimPermGroupSize == 0 ? 8 : 4 + this.dimPermGroupSize * 4);
        String writeStr = this.getPermStringCellValue(row, this.dimPermGroupSize == 0 ? 9 : 5 + this.dimPermGroupSize * 4);
        Boolean read;
        if (StringUtils.isNotEmpty(readStr) && !StringUtils.equals(OTHER, readStr)) {
            read = Boolean.parseBoolean(readStr);
        }else{
            read = dimPermImportUtil.getPermFromDatabase(memberStr, refDetailRecordMap, DimMembPermType.READ);
        }
        Boolean write;
        if (StringUtils.isNotEmpty(writeStr) && !StringUtils.equals(OTHER, writeStr)) {
            write = Boolean.parseBoolean(writeStr);
        }else{
            write = dimPermImportUtil.getPermFromDatabase(memberStr, refDetailRecordMap, DimMembPermType.WRITE);
        }
        // 校验权限逻辑性
        if (Boolean.TRUE.equals(write) && !Boolean.TRUE.equals(read)) {
            String errorMsg = ResManager.loadResFormat("设置数据写入权限必须设置数据读取权限，该行数据已跳过处理", "DimMembPermImportPlugin_18", "epm-eb-formplugin");
            this.putErrorMsg(row, errorMsg);
            return false;
        }
        return true;
    }

    /**
     * 返回权限配置的值，支持不区分大小写的Y置为授予，N置为移除
     * 对于空单元格返回null，其他值返回other
     *
     * @param row     ExcelRow
     * @param colIndex int
     * @return String
     */
    private String getPermStringCellValue(ExcelRow row, int colIndex) {
        // For example, "y" gives "true", "n" gives "false", "" gives null and "yes" gives "other";
        // callers parse the result with Boolean.parseBoolean after excluding null and "other".
        String stringCellValue = row.getValue(colIndex);
        if("Y".equalsIgnoreCase(stringCellValue)){
            return "true";
        }
        if("N".equalsIgnoreCase(stringCellValue)){
            return "false";
        }
        if(StringUtils.isEmpty(stringCellValue)){
            return null;
        }
        return OTHER;
    }
    // endregion

    private boolean isEbModel(){
      // On EB models views are never checked, and the manage cell sits in column 7.
      return this.importContext.getModelCacheHelper().getModelobj().isModelByEB();
    }

    /**
     * Used by validBizModel to decide whether the business model row is checked.
     */
    private boolean isBGMDModel(){
        return this.importContext.getModelCacheHelper().getModelobj().isModelByBGMD();
    }

    /**
     * Any selection size other than one uses the combination column layout; exactly one uses the
     * fixed single-dimension layout.
     */
    private boolean isDimensionGroup() {
        return this.getContext().getMemberPermOpContext().getDimObjs().size() != 1;
    }

    /**
     * importContext is created by the base class, and this cast expects a MemberPermImportContext.
     */
    private MemberPermImportContext getContext() {
        return (MemberPermImportContext)this.importContext;
    }

    /**
     * Views are checked only on manager imports, outside EB models, and when the first selected
     * dimension is not in View.NoViewDimNums.
     */
    private boolean needValidView() {
        String currentDimension = this.getContext().getMemberPermOpContext().getDimObjs().get(0).getNumber();
        return !this.isDataPerm() && !this.isEbModel() && !View.NoViewDimNums.contains(currentDimension);
    }

}
