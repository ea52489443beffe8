/*
 * Imports dimension members into a model, either from Excel workbooks or from a ready list of
 * member objects, and writes them to the member table and, when the context has a view, to the
 * view member table. Rows become member objects and are filled with the stored state of matching
 * existing members. They are filtered for the add operation and checked, first row by row and then
 * as a batch, by one chained validator; only an error-free batch reaches save. save turns them
 * into entity objects, rewrites long numbers and levels below moved members, and writes everything
 * in one new transaction with leaf flags and disable states. Each instance holds per-import state:
 * the lazily built validator, referenced numbers, cached preset numbers and the saved and disabled
 * number sets.
 */
package kd.epm.eb.olap.service.view.handler;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.BgWorkBook;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.olap.service.view.ViewGroupManager;
import kd.epm.eb.olap.service.view.ViewMemberManager;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.utils.MemberVoUtils;
import kd.epm.eb.olap.service.view.bean.vo.AccountMemberExcelVO;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;
import kd.epm.eb.olap.service.view.context.MemberOperEnum;
import kd.epm.eb.olap.service.view.context.MemberOperationSourceEnum;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;
import kd.epm.eb.olap.service.view.valid.AccountExcelImportValidator;
import kd.epm.eb.olap.service.view.valid.EntityExcelImportValidator;
import kd.epm.eb.olap.service.view.valid.ICExcelImportValidator;
import kd.epm.eb.olap.service.view.valid.IMemberValidator;
import kd.epm.eb.olap.service.view.valid.MainSubMemberValidator;
import kd.epm.eb.olap.service.view.valid.MemberBaseExcelImportValidator;
import kd.epm.eb.olap.service.view.valid.MemberDataValidator;
import kd.epm.eb.olap.service.view.valid.MemberExtExcelImportValidator;
import kd.epm.eb.olap.service.view.valid.MemberPermValidator;
import kd.epm.eb.olap.service.view.valid.MemberValidator;
import kd.epm.eb.olap.service.view.valid.ValidResult;

import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.jetbrains.annotations.NotNull;

/**
 * One instance is bound to one SaveMemberContext and carries import state between calls, so a
 * fresh handler is needed per import.
 */
public class MemberExcelImportHandler {

    public static final Log log = LogFactory.getLog(MemberExcelImportHandler.class);

    /**
     * Supplies model cache, dimension, view, operation type, source, user and the member entity
     * and table names used by every step.
     */
    private final SaveMemberContext context;

    protected SaveMemberContext getContext() {
        return context;
    }

    protected IModelCacheHelper getModelCache() {
        return getContext().getModelCache();
    }

    protected Long getModelId() {
        return getModelCache().getModelobj().getId();
    }

    protected String getDimNumber() {
        return getContext().getDimNumber();
    }

    protected Long getViewId() {
        return getContext().getViewId();
    }

    /**
     * Numbers referenced by the current sheet: its member numbers, its parent numbers and the view
     * root. transMembers replaces this set for each sheet; in the list-based execute it stays
     * whatever the caller set, null by default.
     */
    private Set<String> refNumbers = null;

    public void setRefNumbers(Set<String> refNumbers) {
        this.refNumbers = refNumbers;
    }

    public Set<String> getRefNumbers() {
        return refNumbers;
    }

    /**
     * Built once on first use and then reused, so its state and registered sub-validators are
     * shared by row checks, batch checks and the database lookups in syncCurrentMemberData.
     */
    private MemberValidator validator = null;

    /**
     * The validator takes the reference numbers present at its first call; in transMembers that
     * first call comes from syncCurrentMemberData, after the first sheet's numbers are collected.
     * The registered validators follow one fixed order: main/sub, permission, dimension-specific
     * Excel checks, data checks, then the optional ERP validator.
     */
    protected MemberValidator getValidator() {
        if (validator == null) {
            validator = MemberBaseExcelImportValidator.getValidator(getModelCache(), getDimNumber(), getViewId());
            validator.setRefNumbers(getRefNumbers());
            validator.setInitAllMember(true);
            validator.setInitCusPropValue(true);
            validator.setInitMetric(true);
            validator.registerValidator(MainSubMemberValidator.get(getContext()));
            validator.registerValidator(MemberPermValidator.get(getContext()));
            validator.registerValidator(getExtExcelImportValidator(getContext()));
            validator.registerValidator(MemberDataValidator.get(getContext()));
            validator.registerValidator(getErpValidator());
        }
        return validator;
    }

    //通过反射增加ERP校验器
    protected IMemberValidator getErpValidator() {
        try {
            // The class is resolved by name at run time and its static get method is invoked with
            // a null receiver; if the class or method is absent or the call fails, the Throwable
            // is logged at info level and null is returned.
            Class c = Class.forName("kd.epm.eb.business.erp.membervalidator.ErpMemberValidator");
            Method method = c.getDeclaredMethod("get", IMemberContext.class);
            if (method == null) {
                return null;
            }
            return (IMemberValidator) method.invoke(null, getContext());
        } catch (Throwable e) {
            log.info("{}", e);
        }
        return null;
    }

    public MemberExcelImportHandler(SaveMemberContext context) {
        this.context = context;
    }

    /**
     * Zero-based sheet row indexes: the header sits on row 2 and member data starts on row 3, so
     * rows 0 and 1 are never read as members.
     */
    public static final int HEAD_ROW_INDEX = 2;
    public static final int DATA_ROW_INDEX = 3;
    /**
     * Compared with the sheet's total row count, which includes the rows above the data start.
     */
    private static final int MAX_ROW_COUNT = 100003;

    protected int getHeadRowIndex() {
        return HEAD_ROW_INDEX;
    }

    protected int getBeginDataRowIndex() {
        return DATA_ROW_INDEX;
    }

    protected int getNumberColIndex() {
        return 0;
    }

    // 父成员编码所在列的索引
    protected int getParentNumberColIndex(ImportEntity importHead) {
        // Scans the header map, whose keys are column indexes as strings, for the column mapped to
        // parent.number; the last match wins, and when none matches the result is 0, which is the
        // number column.
        int colIndex = 0;
        for (Map.Entry<String, Header> entry : importHead.getSheetHeaderMap().entrySet()) {
            if (StringUtils.equals(entry.getValue().getColumnNum(), "parent.number")) {
                colIndex = Integer.parseInt(entry.getKey());
            }
        }
        return colIndex;
    }

    protected int getMaxRowCount() {
        return MAX_ROW_COUNT;
    }

    /**
     * Numbers of members written by save, in first-write order; a member saved to both the member
     * and view tables is listed once.
     */
    private final Set<String> saveMemberNumbers = Sets.newLinkedHashSet();

    public Set<String> getSaveMemberNumbers() {
        return saveMemberNumbers;
    }

    /**
     * Numbers whose disable state updateDisableState wrote, across all save calls of this handler.
     */
    private final Set<String> disableMemberNumbers = Sets.newLinkedHashSet();

    public Set<String> getDisableMemberNumbers() {
        return disableMemberNumbers;
    }

    public void execute(List<ImportEntity> importHeads, List<BgWorkBook> workbooks, List<ValidResult<String>> workBookValid, @NotNull LogStats stats) throws Exception {
        // Missing heads or workbooks end the call without adding anything to workBookValid.
        if (importHeads == null || importHeads.isEmpty() || workbooks == null || workbooks.isEmpty()) {
            return;
        }
        MemberVoUtils voUtils = getContext().getVoUtils();
        // Each workbook gets its own ValidResult, appended to workBookValid in workbook order, and
        // is saved on its own; transMembers returns null for a workbook with errors, so save skips
        // it while later workbooks still run.
        for (BgWorkBook _workBook : workbooks) {
            ValidResult<String> valid = new ValidResult<>();
            workBookValid.add(valid);
            save(transMembers(importHeads, _workBook, valid, voUtils, stats));
        }
    }

    public void execute(List<IMemberVO> members, ValidResult<String> valid) {
        if (members == null || members.isEmpty()) {
            return;
        }
        // Same pipeline as the workbook path but without sheet parsing or preset-member skipping;
        // verifyMembers returns an empty list on any error, so nothing is saved.
        save(verifyMembers(members, valid));
    }

    protected IMemberValidator getExtExcelImportValidator(SaveMemberContext context) {
        IMemberValidator validator;
        // The dimension number must be non-null, since a switch on a null String throws
        // NullPointerException; unmatched numbers get the generic extension validator.
        switch (context.getDimNumber()) {
            case "Entity":
                validator = EntityExcelImportValidator.get(getContext());
                break;
            case "Account":
                validator = AccountExcelImportValidator.get(getContext());
                break;
            case "InternalCompany":
                validator = ICExcelImportValidator.get(getContext());
                break;
            default:
                validator = MemberExtExcelImportValidator.get(getContext());
                break;
        }
        return validator;
    }

    protected List<IMemberVO> transMembers(List<ImportEntity> importHeads, BgWorkBook workbook, ValidResult<String> workValid, MemberVoUtils voUtils, @NotNull LogStats stats) throws Exception {
        stats.addInfo("begin-loadAndValid-sheet.");
        // Members gathered across all sheets of the workbook, so the batch check after the loop
        // sees the whole workbook at once.
        List<IMemberVO> members = Lists.newLinkedList();
        int index = 0;
        XSSFReader.SheetIterator _iterator = workbook.getSheetIterator();
        while (_iterator.hasNext()) {
            try (InputStream sheetInput = _iterator.next()) {
                // Heads are matched to sheets by position, so importHeads needs an entry for each
                // sheet in sheet order, or get throws IndexOutOfBoundsException.
                ImportEntity importHead = importHeads.get(index++);
                BgWorkBook.BgSheet _sheet = workbook.parse(_iterator.getSheetName(), sheetInput);
                // An oversized sheet adds a row-limit message and stops reading further sheets;
                // rows already collected from earlier sheets stay in members.
                if (_sheet.getRowCount() > getMaxRowCount()) {
                    workValid.addValidResult(getMaxRowCount(), ResManager.loadKDString("维度成员Excel导入最大只支持10万条数据，请分批导入。", "DimMemImportBasePlugin_59", "epm-eb-formplugin"));
                    break;
                }
                String[] row = _sheet.get(getHeadRowIndex());
                // When the header row is absent the sheet's column count is used as the width for
                // the blank-row test.
                int lastCellNum = row != null ? row.length : _sheet.getColCount();
                // A new set per sheet: numbers from the number column, then the parent column and
                // the view root are added, so the validator can resolve members and parents named
                // anywhere in the sheet.
                List<String> refNumbers = _sheet.getValues(getBeginDataRowIndex(), getNumberColIndex());
                setRefNumbers(new HashSet<>(refNumbers));
                //将父成员列编码放到refNumbers里
                refNumbers = _sheet.getValues(getBeginDataRowIndex(), this.getParentNumberColIndex(importHead));
                getRefNumbers().addAll(refNumbers);
                if (IDUtils.isNotNull(getViewId())) {
                    getRefNumbers().add(getModelCache().getRootMember(getDimNumber(), getViewId()).getNumber());
                }
                int rowCount = _sheet.getRowCount();
                for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                    row = _sheet.get(rowIndex);
                    // Rows above the data start are skipped, and so are rows POIUtils.isBreak
                    // rejects for the header width.
                    if (rowIndex >= getBeginDataRowIndex() && !POIUtils.isBreak(row, lastCellNum)) {
                        IMemberVO member = voUtils.toMember(row, rowIndex);
                        // Rows that produce no member, or name a preset member such as the
                        // dimension root, are skipped without any message.
                        if (member == null || hasPresetMember(member)) {
                            continue;
                        }
                        // Filling stored ids first lets beforeValid tell new from existing members
                        // and lets the validator check the real state.
                        syncCurrentMemberData((MemberExcelVO) member);
                        member = beforeValid((MemberExcelVO) member);
                        if (member != null) {
                            members.add(member);
                            // Row errors are stored under the zero-based sheet row index as a
                            // string, and the workbook result is marked failed; collecting
                            // continues so every bad row is reported.
                            ValidResult<String> _tmpValids = getValidator().valid(member);
                            if (!_tmpValids.isOk()) {
                                workValid.setOk(_tmpValids.isOk());
                                workValid.getValidResultMap().put(String.valueOf(rowIndex), _tmpValids.getErrMsg());
                            }
                        } else if (getContext().getOperationType() == MemberOperEnum.ADD) {
                            workValid.addValidResult(rowIndex, ResManager.loadKDString("该编码已存在于系统中。", "DimMemImportBasePlugin_8", "epm-eb-formplugin"));
                        }

                    }
                }
            }
        }
        // The batch check runs only if no row failed. Keying by number collapses duplicates: a
        // later row with the same number replaces the earlier value but keeps the first position,
        // e.g. rows A, B, A give a map of A (second row), B.
        if (workValid.isOk()) {
            Map<String, IMemberVO> memberVOMap = Maps.newLinkedHashMapWithExpectedSize(members.size());
            members.forEach(m -> {
                IMemberVO vo = memberVOMap.put(m.getNumber(), m);
            });
            ValidResult<String> _tmpValids = getValidator().batchValid(memberVOMap);
            if (!_tmpValids.isOk()) {
                workValid.setOk(_tmpValids.isOk());
                workValid.setErrMsg(_tmpValids.getErrMsg());
                workValid.getValidResultMap().putAll(_tmpValids.getValidResultMap());
            } else if (memberVOMap.size() != members.size()) {
                members.clear();
                members.addAll(memberVOMap.values());
            }
        }
        stats.add("end-loadAndValid-sheet.");
        // null tells save to do nothing for this workbook.
        return workValid.isOk() ? members : null;
    }

    /**
     * The preset set is computed on first call for the context's dimension and cached, so later
     * changes to the view root are not seen.
     */
    protected boolean hasPresetMember(@NotNull IMemberVO memberVO) {
        if (presetMembers == null) {
            presetMembers = getPresetMember(getDimNumber());
        }
        return presetMembers.contains(memberVO.getNumber());
    }

    private Set<String> presetMembers = null;

    /**
     * Chooses the numbers that an import never touches: each built-in dimension has its own fixed
     * set, and other dimensions use their own number, their none member and the view root.
     */
    protected Set<String> getPresetMember(String dimensionNumber) {
        Set<String> _presetMembers;
        switch (dimensionNumber) {
            case "Entity":
                _presetMembers = getEntityMember();
                break;
            case "Account":
                _presetMembers = getAccountMember();
                break;
            case "InternalCompany":
                _presetMembers = getICMember();
                break;
            case "Metric":
                _presetMembers = getMetricMember();
                break;
            default:
                _presetMembers = getUserDefinedMember();
                break;
        }
        return _presetMembers;
    }

    protected Set<String> getEntityMember() {
        Set<String> _presetMembers = new HashSet<>();
        _presetMembers.add("Entity");
        addViewRootMember(_presetMembers);
        return _presetMembers;
    }

    /**
     * Only the Account number is preset here; the view root is not added for this dimension.
     */
    protected Set<String> getAccountMember() {
        Set<String> _presetMembers = new HashSet<>();
        _presetMembers.add("Account");
        return _presetMembers;
    }

    protected Set<String> getICMember() {
        Set<String> _presetMembers = new HashSet<>();
        _presetMembers.add("InternalCompany");
        _presetMembers.add("ICTotal");
        _presetMembers.add("ICEntity");
        _presetMembers.add("ICOEntity");
        _presetMembers.add("ICNone");
        addViewRootMember(_presetMembers);
        return _presetMembers;
    }

    /**
     * The Metric set has no view root added.
     */
    protected Set<String> getMetricMember() {
        Set<String> _presetMembers = new HashSet<>();
        _presetMembers.add("Metric");
        _presetMembers.add("Money");
        _presetMembers.add("Amount");
        _presetMembers.add("UnitPrice");
        return _presetMembers;
    }

    protected Set<String> getUserDefinedMember() {
        Set<String> _presetMembers = new HashSet<>();
        _presetMembers.add(getDimNumber());
        _presetMembers.add(getModelCache().getDimension(getDimNumber()).getNoneNumber());
        addViewRootMember(_presetMembers);
        return _presetMembers;
    }

    protected void addViewRootMember(Set<String> presetMembers) {
        // Without a view id nothing is added; a view without a root member also adds nothing.
        if (IDUtils.isNotNull(getViewId())) {
            Member rootMember = getModelCache().getRootMember(getDimNumber(), getViewId());
            if (rootMember != null) {
                presetMembers.add(rootMember.getNumber());
            }
        }
    }

    protected List<IMemberVO> verifyMembers(List<IMemberVO> members, ValidResult<String> workValid) {
        if (members == null || members.isEmpty()) {
            return Collections.emptyList();
        }
        // Error keys use the position in the input list, counting members that beforeValid
        // dropped, so a key matches the caller's list index.
        int index = 0;
        List<IMemberVO> filter = Lists.newArrayListWithExpectedSize(members.size());
        for (IMemberVO memberVO : members) {
            syncCurrentMemberData((MemberExcelVO) memberVO);
            IMemberVO member = beforeValid((MemberExcelVO) memberVO);
            // Unlike transMembers, a member dropped by beforeValid on add is removed without an
            // error message.
            if (member != null) {
                filter.add(member);
                ValidResult<String> _tmpValids = getValidator().valid(member);
                if (!_tmpValids.isOk()) {
                    workValid.setOk(_tmpValids.isOk());
                    workValid.getValidResultMap().put(String.valueOf(index), _tmpValids.getErrMsg());
                }
            }
            index++;
        }
        if (workValid.isOk()) {
            Map<String, IMemberVO> memberVOMap = Maps.newLinkedHashMapWithExpectedSize(filter.size());
            filter.forEach(m -> {
                IMemberVO vo = memberVOMap.put(m.getNumber(), m);
            });
            ValidResult<String> _tmpValids = getValidator().batchValid(memberVOMap);
            if (! _tmpValids.isOk()) {
                workValid.setOk(_tmpValids.isOk());
                workValid.setErrMsg(_tmpValids.getErrMsg());
                workValid.getValidResultMap().putAll(_tmpValids.getValidResultMap());
            } else if (memberVOMap.size() != filter.size()) {
                filter.clear();
                filter.addAll(memberVOMap.values());
            }
        }
        // Any row or batch error empties the result, so save writes none of the list.
        return workValid.isOk() ? filter : Collections.emptyList();
    }

    private Boolean openApi = null;

    /**
     * Cached after the first call, so the source is read from the context once per handler.
     */
    protected boolean isOpenApi() {
        if (openApi == null) {
            openApi = getContext().getOperationSource() == MemberOperationSourceEnum.OPENAPI;
        }
        return openApi;
    }

    protected void syncCurrentMemberData(MemberExcelVO saveMember) {
        // Identity and tree fields are always taken from the stored member, so ids, sequence,
        // level and long number in the input are overwritten. Only for the open API source are
        // blank input fields completed from the stored member; Excel rows keep their own values.
        DimensionViewMember dbMember = getValidator().getDbDimMemberMap().get(saveMember.getNumber());
        if (dbMember != null) {
            saveMember.setId(dbMember.getMemberId());
            saveMember.setMemberId(dbMember.getMemberId());
            saveMember.setSeq(dbMember.getDseq());
            saveMember.setLevel(dbMember.getLevel());
            saveMember.setLongNumber(dbMember.getLongNumber());
            saveMember.setIsoffsetEntry(dbMember.getIsoffsetentry());
            if (isOpenApi()) {
                // A parent number is inherited only when the input gives none, so an open-API
                // caller can still move a member.
                if (StringUtils.isEmpty(saveMember.getParentNumber())) {
                    saveMember.setParentNumber(dbMember.getParentNumber());
                }
                if (CollectionUtils.isNotEmpty(dbMember.getPropValues())) {
                    // Stored property values are added only for keys the input lacks, so given
                    // values win.
                    for (Map.Entry<String, String> entry : dbMember.getPropValues().entrySet()) {
                        if (saveMember.getPropValues() != null && saveMember.getPropValues().containsKey(entry.getKey())) {
                            continue;
                        }
                        saveMember.addPropValue(entry.getKey(), entry.getValue());
                    }
                }
                // Stored metrics are merged into the account's list, skipping ones already
                // present; none are removed.
                if (saveMember instanceof AccountMemberExcelVO && CollectionUtils.isNotEmpty(dbMember.getMetrics())) {
                    AccountMemberExcelVO _account = (AccountMemberExcelVO) saveMember;
                    for (String _metric : dbMember.getMetrics()) {
                        if (!_account.getMetrics().contains(_metric)) {
                            _account.addMetric(_metric);
                        }
                    }
                }
            }
        }
        // View fields are filled from the stored view member with the same number. Its
        // offset-entry flag overwrites the one copied from the dimension member above.
        if (getContext().hasView()) {
            DimensionViewMember dbViewMember = getValidator().getDbViewMemberMap().get(saveMember.getNumber());
            if (dbViewMember != null) {
                saveMember.setViewId(dbViewMember.getView());
                saveMember.setViewMemberId(dbViewMember.getViewMemberId());
                saveMember.setViewSeq(dbViewMember.getDseq());
                saveMember.setViewLevel(dbViewMember.getLevel());
                saveMember.setViewLongNumber(dbViewMember.getLongNumber());
                saveMember.setIsoffsetEntry(dbViewMember.getIsoffsetentry());
                if (isOpenApi()) {
                    if (StringUtils.isEmpty(saveMember.getLocaleName())) {
                        saveMember.setName(dbViewMember.getName());
                    }
                    if (StringUtils.isEmpty(saveMember.getLocaleSimpleName())) {
                        saveMember.setSimpleName(dbViewMember.getSimpleName());
                    }
                    if (StringUtils.isEmpty(saveMember.getAggoprt())) {
                        saveMember.setAggoprt(dbViewMember.getAggoprt());
                    }
                    if (StringUtils.isEmpty(saveMember.getLocalDescription())) {
                        saveMember.setDescription(dbViewMember.getDescription());
                    }
                }
            }
        }
    }

    protected IMemberVO beforeValid(MemberExcelVO member) {
        // Only the add operation filters: a member already present in the view, or in the
        // dimension when there is no view, returns null; other operations keep every member.
        if (getContext().getOperationType() == MemberOperEnum.ADD) {
            if (getContext().hasView()) {
                if (IDUtils.isNotNull(member.getViewMemberId())) {
                    return null;
                }
            } else {
                if (IDUtils.isNotNull(member.getId())) {
                    return null;
                }
            }
        }
        return member;
    }

    public void save(List<IMemberVO> members) {
        if (members == null || members.isEmpty()) {
            return;
        }
        MemberVoUtils voUtils = getContext().getVoUtils();

        // Entity objects keyed by id, split into updates of stored rows and inserts; the view pair
        // does the same for view members.
        Map<Long, DynamicObject> saveMembers = Maps.newLinkedHashMap();
        Map<Long, DynamicObject> addNewMembers = Maps.newLinkedHashMap();
        Map<Long, DynamicObject> saveViewMembers = Maps.newLinkedHashMap();
        Map<Long, DynamicObject> addNewViewMembers = Maps.newLinkedHashMap();

        List<MemberExcelVO> upParentMembers = Lists.newLinkedList();
        List<MemberExcelVO> upParentViewMembers = Lists.newLinkedList();
        // Old parents of moved members, kept so their leaf flags can be recomputed after they lose
        // a child.
        Set<Long> oldUpParentIds = Sets.newLinkedHashSet();
        Set<Long> oldViewUpParentIds = Sets.newLinkedHashSet();

        // A member can be moved in the dimension, in the view, or both; each move is tracked
        // separately.
        for (IMemberVO _member : members) {
            MemberExcelVO excelVO = (MemberExcelVO) _member;
            if (excelVO.isUpdateParent()) {
                oldUpParentIds.add(excelVO.getOldParentId());
                upParentMembers.add(excelVO);
            }
            if (getContext().hasView() && excelVO.isUpdateParentView()) {
                oldViewUpParentIds.add(excelVO.getOldViewParentId());
                upParentViewMembers.add(excelVO);
            }
        }

        // Stored rows are loaded up front so toMemberObject can apply changes to existing objects
        // instead of new ones.
        Map<Object, DynamicObject> updateObjects = getUpdateObject(members, voUtils);
        Map<Object, DynamicObject> updateViewObjects = getContext().hasView() ? getUpdateViewObject(members, voUtils) : Collections.emptyMap();

        // Descendants of moved members are read before anything is written, so they are found
        // under their current long numbers.
        DynamicObject[] upChildren = queryUpParentAllObject(upParentMembers);
        DynamicObject[] upViewChildren = getContext().hasView() ? queryUpParentViewAllObject(upParentViewMembers) : new DynamicObject[0];

        for (IMemberVO _member : members) {
            MemberExcelVO excelVO = (MemberExcelVO) _member;
            DynamicObject object = voUtils.toMemberObject(excelVO, updateObjects);
            if (object != null) {
                getSaveMemberNumbers().add(excelVO.getNumber());
                // The VO's update flag, not whether an object came back, decides between the
                // update and insert maps.
                if (excelVO.isUpdate()) {
                    saveMembers.put(object.getLong("id"), object);
                } else {
                    addNewMembers.put(object.getLong("id"), object);
                }
            }
            if (getContext().hasView()) {
                DynamicObject vObject = voUtils.toViewMemberObject(excelVO, updateViewObjects);
                if (vObject != null) {
                    getSaveMemberNumbers().add(excelVO.getNumber());
                    if (excelVO.isUpdateView()) {
                        saveViewMembers.put(vObject.getLong("id"), vObject);
                    } else {
                        addNewViewMembers.put(vObject.getLong("id"), vObject);
                    }
                }
            }
        }

        // Moved members are ordered by their old level, shallowest first, before roots of the
        // moves are found and their subtrees rewritten.
        upParentMembers.sort(Comparator.comparing(MemberVO::getOldLevel));
        syncChildObjectData(upParentMembers, upChildren, saveMembers, addNewMembers, voUtils, false);

        upParentViewMembers.sort(Comparator.comparing(MemberExcelVO::getOldViewLevel));
        syncChildObjectData(upParentViewMembers, upViewChildren, saveViewMembers, addNewViewMembers, voUtils, true);

        // 开启事务
        try (TXHandle tx = TX.requiresNew("importMemberSave")) {
            // Order inside the transaction: new members, updated members, descendants not already
            // saved, leaf flags for every affected parent, disable states, then the same steps for
            // the view table and a final view member sync. Any Throwable is logged, marks the
            // transaction for rollback and is rethrown as KDBizException with its message.
            try {
                DynamicObjectUtils.save(CollectionUtils.asList(addNewMembers.values()));
                DynamicObjectUtils.save(CollectionUtils.asList(saveMembers.values()));
                // Descendants that are also updated members were saved just above, so they are
                // left out here to avoid writing them twice.
                DynamicObjectUtils.update(this.filterObject(upChildren, saveMembers.keySet()));
                BgDimensionServiceHelper.updateIsLeafByParentId(getParentIds(addNewMembers.values(), saveMembers.values(), oldUpParentIds), getModelId(), getContext().getDimensionId(), getContext().getMemberModel());
                this.updateDisableState(getModelId(), getContext().getDimensionId(), null, members, getDisableValid());
                if (getContext().hasView()) {
                    DynamicObjectUtils.save(CollectionUtils.asList(addNewViewMembers.values()));
                    DynamicObjectUtils.save(CollectionUtils.asList(saveViewMembers.values()));
                    DynamicObjectUtils.update(this.filterObject(upViewChildren, saveViewMembers.keySet()));
                    Long[] parentIds = getParentIds(addNewViewMembers.values(), saveViewMembers.values(), oldViewUpParentIds);
                    BgDimensionServiceHelper.updateIsLeafByParentId(parentIds, getModelId(), getContext().getDimensionId(), "eb_viewmember");
                    this.updateDisableState(getModelId(), getContext().getDimensionId(), getViewId(), members, getDisableValid());
                    // Member ids of every inserted or updated view row are passed to the view
                    // member sync.
                    Set<Long> modViewMemberIds = addNewViewMembers.values().stream().map(e -> e.getLong("memberid")).collect(Collectors.toSet());
                    modViewMemberIds.addAll(saveViewMembers.values().stream().map(e -> e.getLong("memberid")).collect(Collectors.toSet()));
                    ViewMemberManager.getInstance().syncViewMember(getModelId(), getDimNumber(), getViewId(), modViewMemberIds);
                }
            } catch (Throwable ex) {
                log.error("MemberExcelImportHandler-error:", ex);
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    /**
     * Collects rows whose enabling was refused because the parent is disabled; it is not reset
     * between save calls.
     */
    private final ValidResult<String> disableValid = new ValidResult<>();

    public ValidResult<String> getDisableValid() {
        return disableValid;
    }


    protected Map<Object, DynamicObject> getUpdateObject(List<IMemberVO> members, MemberVoUtils voUtils) {
        if (members == null || members.isEmpty()) {
            return Collections.emptyMap();
        }
        // Only members flagged as updates are loaded, restricted to the context's model and
        // dimension; the result is keyed by id.
        Set<Long> memberIds = members.stream().filter(m -> ((MemberExcelVO) m).isUpdate()).map(IMemberVO::getId).collect(Collectors.toSet());
        if (memberIds.isEmpty()) {
            return Collections.emptyMap();
        }
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getContext().getModel().getId());
        builder.add("dimension", "=", getContext().getDimensionId());
        builder.add("id", "in", memberIds);
        DynamicObject[] object = BusinessDataServiceHelper.load(getContext().getMemberModel(), voUtils.getFields(), builder.toArray());
        return Stream.of(object).collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
    }

    protected Map<Object, DynamicObject> getUpdateViewObject(List<IMemberVO> members, MemberVoUtils voUtils) {
        if (members == null || members.isEmpty()) {
            return Collections.emptyMap();
        }
        // Loads stored view rows by view member id, restricted to this model, dimension and view.
        Set<Long> memberIds = members.stream().filter(m -> ((MemberExcelVO) m).isUpdateView()).map(m -> ((MemberExcelVO) m).getViewMemberId()).collect(Collectors.toSet());
        if (memberIds.isEmpty()) {
            return Collections.emptyMap();
        }
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getContext().getModel().getId());
        builder.add("dimension", "=", getContext().getDimensionId());
        builder.add("view", "=", getContext().getViewId());
        builder.add("id", "in", memberIds);
        DynamicObject[] object = BusinessDataServiceHelper.load("eb_viewmember", voUtils.getViewFields(), builder.toArray());
        return Stream.of(object).collect(Collectors.toMap(o -> o.getLong("id"), o -> o));

    }

    protected DynamicObject[] queryUpParentAllObject(List<MemberExcelVO> members) {
        if (members == null || members.isEmpty()) {
            return new DynamicObject[0];
        }
        // Looks up the current long numbers of the moved members by number, then fetches all their
        // descendants with the fields syncChildObjectData rewrites.
        Set<String> memberNumbers = members.stream().map(MemberVO::getNumber).collect(Collectors.toSet());
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getModelId());
        builder.add("dimension", "=", getContext().getDimensionId());
        builder.add("number", "in", memberNumbers);
        DynamicObjectCollection objects = QueryServiceHelper.query(getContext().getMemberModel(), "id,longnumber", builder.toArray(), null);
        Set<String> longNumbers = objects.stream().map(m -> m.getString("longnumber")).collect(Collectors.toSet());
        return MemberServiceHelper.queryAllChildrenByLongNumber(getModelId(), getContext().getDimensionId(), new ArrayList<>(longNumbers), "id,number,longnumber,level,parent", getContext().getMemberModel());
    }

    protected DynamicObject[] queryUpParentViewAllObject(List<MemberExcelVO> members) {
        if (members == null || members.isEmpty()) {
            return new DynamicObject[0];
        }
        Set<String> memberNumbers = members.stream().map(MemberVO::getNumber).collect(Collectors.toSet());
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getModelId());
        builder.add("dimension", "=", getContext().getDimensionId());
        builder.add("view", "=", getContext().getViewId());
        builder.add("number", "in", memberNumbers);
        // Same lookup in the view member table for the context's view.
        DynamicObjectCollection objects = QueryServiceHelper.query("eb_viewmember", "id,longnumber,parent.number", builder.toArray(), null);
        Set<String> longNumbers = objects.stream().map(m -> m.getString("longnumber")).collect(Collectors.toSet());
        return MemberServiceHelper.queryViewAllChildrenByLongNumber(getModelId(), getContext().getDimensionId(), getViewId(), new ArrayList<>(longNumbers), "id,number,longnumber,level,parent");
    }

    /**
     * Groups objects under their parent id. The parent field may hold a Long id or a referenced
     * object whose id is used; any other value, such as null, leaves the object out.
     */
    protected void buildChildrenMap(Collection<DynamicObject> objects, Map<Long, Map<Long, DynamicObject>> childrenMap) {
        for (DynamicObject object : objects) {
            Object parent = object.get("parent");
            if (parent instanceof Long) {
                Map<Long, DynamicObject> tmpMap = childrenMap.computeIfAbsent((Long) parent, f -> Maps.newLinkedHashMap());
                tmpMap.put(object.getLong("id"), object);
            } else if (parent instanceof DynamicObject) {
                Map<Long, DynamicObject> tmpMap = childrenMap.computeIfAbsent(((DynamicObject) parent).getLong("id"), f -> Maps.newLinkedHashMap());
                tmpMap.put(object.getLong("id"), object);
            }
        }
    }

    /**
     * Rebuilds the subtree of each moved member. The parent-to-children map takes children from
     * updated, new and stored descendant objects. Stored descendants that are also updated objects
     * are removed first, so the edited copy is the one rewritten. Each child gets parent long
     * number + '!' + its number and parent level + 1; e.g. a root with long number A!B at level 2
     * turns child C into A!B!C at level 3.
     */
    protected void syncChildObjectData(List<MemberExcelVO> upParentMembers, DynamicObject[] dbChildren, Map<Long, DynamicObject> upObject, Map<Long, DynamicObject> newObject, MemberVoUtils utils, boolean hasView) {
        if (upParentMembers.isEmpty()) {
            return;
        }
        Map<Long, Map<Long, DynamicObject>> allChildrenMap = Maps.newLinkedHashMap();
        buildChildrenMap(upObject.values(), allChildrenMap);
        buildChildrenMap(newObject.values(), allChildrenMap);
        Map<Long, DynamicObject> _dbChildrenMap = Stream.of(dbChildren).collect(Collectors.toMap(m -> m.getLong("id"), m -> m));
        upObject.keySet().forEach(_dbChildrenMap::remove);
        buildChildrenMap(_dbChildrenMap.values(), allChildrenMap);
        List<MemberExcelVO> roots = getRootByMembers(upParentMembers, dbChildren);
        Set<String> buildData = Sets.newLinkedHashSet();
        for (MemberExcelVO excelVO : roots) {
            Map<Long, DynamicObject> children = allChildrenMap.get(utils.getId(excelVO, hasView));
            if (children == null || children.isEmpty()) {
                continue;
            }
            for (DynamicObject _child : children.values()) {
                // Each number is rewritten once, so a node reachable through two parents keeps the
                // first result.
                if (buildData.add(_child.getString("number"))) {
                    _child.set("longnumber", (hasView ? excelVO.getViewLongNumber() : excelVO.getLongNumber()) + '!' + _child.getString("number"));
                    _child.set("level", (hasView ? excelVO.getViewLevel() : excelVO.getLevel()) + 1);
                    syncChildObjectData(_child, allChildrenMap, buildData);
                }
            }
        }
    }

    /**
     * Finds which moved members are tops of their moves, so a subtree moved with its ancestor is
     * rewritten once from that ancestor.
     */
    protected List<MemberExcelVO> getRootByMembers(List<MemberExcelVO> upParentMembers, DynamicObject[] dbChildren) {
        Map<String, Object> memberMap = Maps.newHashMapWithExpectedSize(upParentMembers.size() + dbChildren.length);
        for (MemberExcelVO vo : upParentMembers) {
            memberMap.put(vo.getNumber(), vo);
        }
        for (DynamicObject child : dbChildren) {
            memberMap.put(child.getString("number"), child);
        }
        Map<String, MemberExcelVO> roots = Maps.newLinkedHashMap();
        Set<String> parents = Sets.newLinkedHashSet();
        for (MemberExcelVO vo : upParentMembers) {
            getRootByMembers(vo, memberMap, roots, parents);
        }
        return new ArrayList<>(roots.values());
    }

    /**
     * Walks up by parent number through moved members and stored descendants. A moved member whose
     * parent is in neither becomes a root. The visited set is shared across all starting members,
     * so a walk stops at any number already seen; e.g. with A and its descendant D both moved, A
     * becomes a root, and D's walk reaches A, already visited, and adds nothing.
     */
    protected void getRootByMembers(Object current, Map<String, Object> memberMap, Map<String, MemberExcelVO> roots, Set<String> numbers) {
        if (current == null) {
            return;
        }
        String currentNumber = null;
        if (current instanceof MemberExcelVO) {
            currentNumber = ((MemberExcelVO) current).getNumber();
        } else if (current instanceof DynamicObject) {
            currentNumber = ((DynamicObject) current).getString("number");
        }
        if (!numbers.add(currentNumber)) {
            return;
        }
        Object parent = null;
        if (current instanceof MemberExcelVO) {
            parent = memberMap.get(((MemberExcelVO) current).getParentNumber());
        } else if (current instanceof DynamicObject) {
            parent = memberMap.get(((DynamicObject) current).getString("parent.number"));
        }
        // A stored descendant whose parent is not in the map leads to a call with null, which
        // returns without adding a root.
        if (parent == null && current instanceof MemberExcelVO) {
            MemberExcelVO _current = (MemberExcelVO) current;
            if (!roots.containsKey(_current.getNumber())) {
                roots.put(_current.getNumber(), _current);
            }
        } else {
            getRootByMembers(parent, memberMap, roots, numbers);
        }
    }

    /**
     * Depth-first rewrite below an already rewritten object, using its new long number and level
     * and the shared visited set.
     */
    protected void syncChildObjectData(DynamicObject current, Map<Long, Map<Long, DynamicObject>> allChildrenMap, Set<String> buildData) {
        if (current == null) {
            return;
        }
        Map<Long, DynamicObject> children = allChildrenMap.get(current.getLong("id"));
        if (children == null || children.isEmpty()) {
            return;
        }
        for (DynamicObject _child : children.values()) {
            if (buildData.add(_child.getString("number"))) {
                _child.set("longnumber", current.getString("longnumber") + '!' + _child.getString("number"));
                _child.set("level", current.getInt("level") + 1);
                syncChildObjectData(_child, allChildrenMap, buildData);
            }
        }
    }

    /**
     * Returns every object whose id is not in updateIds; null or empty input gives an empty list.
     */
    protected List<DynamicObject> filterObject(DynamicObject[] objects, Set<Long> updateIds) {
        if (objects == null || objects.length == 0) {
            return Collections.emptyList();
        }
        return Stream.of(objects).filter(m -> !updateIds.contains(m.getLong("id"))).collect(Collectors.toList());
    }

    /**
     * Union of the parents of new and updated members and the old parents of moved members, so
     * both parents that gained children and parents that lost them get their leaf flag recomputed.
     */
    protected Long[] getParentIds(Collection<DynamicObject> newMembers, Collection<DynamicObject> upMembers, Set<Long> upParentIds) {
        Set<Long> memberIds = Sets.newLinkedHashSet();
        if (newMembers != null && !newMembers.isEmpty()) {
            memberIds.addAll(newMembers.stream().map(m -> m.getLong("parent")).collect(Collectors.toSet()));
        }
        if (upMembers != null && !upMembers.isEmpty()) {
            memberIds.addAll(upMembers.stream().map(m -> m.getLong("parent")).collect(Collectors.toSet()));
        }
        if (upParentIds != null) {
            memberIds.addAll(upParentIds);
        }
        return memberIds.toArray(new Long[0]);
    }

    protected void updateDisableState(Long modelId, Long dimensionId, Long viewId, List<IMemberVO> members, ValidResult<String> valid) {
        if (members == null || members.isEmpty()) {
            return;
        }
        // Dimensions in View.NoViewDimNums are handled only by the call without a view id, the
        // others only by the call with one; so at most one of the two calls in save does any work.
        boolean hasView = IDUtils.isNotNull(viewId);
        if (View.NoViewDimNums.contains(getDimNumber()) && hasView) {
            return;
        }
        if (!View.NoViewDimNums.contains(getDimNumber()) && !hasView) {
            return;
        }
        // Orders long numbers by their count of '!' and then as text, so parents come before
        // children; e.g. A!B (one '!') before A!B!C (two). A parent enabled in this import is then
        // already written when its child's parent check runs. Members with equal long numbers
        // collapse to one entry.
        Comparator<String> comparator = (o1, o2) -> {
            int size1 = org.apache.commons.lang3.StringUtils.countMatches(o1, '!');
            int size2 = org.apache.commons.lang3.StringUtils.countMatches(o2, '!');
            if (size1 == size2) {
                return o1.compareTo(o2);
            }
            return size1 - size2;
        };
        Map<String, IMemberVO> disableMap = new TreeMap<>(comparator);
        for (IMemberVO _member : members) {
            // Only members with a non-empty disable value are applied.
            if (StringUtils.isNotEmpty(_member.getDisable())) {
                disableMap.put(_member.getLongNumber(), _member);
            }
        }
        if (!disableMap.isEmpty()) {
            long userId = getContext().getUserId();
            Date date = new Date();
            for (Map.Entry<String, IMemberVO> entry : disableMap.entrySet()) {
                MemberExcelVO memberVO = (MemberExcelVO) entry.getValue();
                // 停用无需判断上级是否是停用状态
                if (StringUtils.equals("0", memberVO.getDisable())) {
                    // 查询上级是否为停用状态
                    SqlBuilder sql = new SqlBuilder();
                    // A value of "0" first reads the parent's stored fdisable through a subquery
                    // on the member's parent id; if it is "1" the row gets an error and nothing is
                    // written for that member.
                    if (hasView) {
                        sql.append("select fid, fdisable from t_eb_viewmember where fid in (", new Object[0]);
                        sql.append("select fparentid from t_eb_viewmember where fmodelid = ?", new Object[]{modelId});
                        sql.append(" and fviewid = ? and fdimensionid = ? and fmemberid = ?)", new Object[]{viewId, dimensionId, memberVO.getMemberId()});
                    } else {
                        sql.append("select fid, fdisable from ", new Object[0]).append(getContext().getMemberTable(), new Object[0]).append(" where fid in (", new Object[0]);
                        sql.append("select fparentid from ", new Object[0]).append(getContext().getMemberTable(), new Object[0]).append(" where fmodelid = ?", new Object[]{modelId});
                        sql.append(" and fdimensionid = ? and fid = ?)", new Object[]{dimensionId, memberVO.getMemberId()});
                    }
                    if (StringUtils.equals("1", queryMemberDisableState(sql))) {
                        String msg = ResManager.loadKDString("上级成员是禁用状态，不能进行启用操作。", "MemberUpdateImpl_1", "epm-eb-mservice");
                        valid.addValidResult(memberVO.getRowIndex(), msg);
                        continue;
                    }
                }
                // The update covers the member and, through the long number pattern, all its
                // descendants.
                SqlBuilder sql = new SqlBuilder();
                if (hasView) {
                    sql.append("update t_eb_viewmember set fdisable = ? where fmodelid = ? and fviewid = ? and fdimensionid = ? and (fmemberid = ? or flongnumber like ?)", new Object[]{memberVO.getDisable(), modelId, viewId, dimensionId, memberVO.getMemberId(), memberVO.getViewLongNumber() + "!%"});
                    execute(sql);
                    // The same value is applied to the member and its descendants in each other
                    // view of the same view group that contains this member, using that view's own
                    // long number.
                    Set<Long> groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(viewId);
                    for (Long _viewId : groupViewIds) {
                        if (Objects.equals(viewId, _viewId)) {
                            continue;
                        }
                        QFBuilder builder1 = new QFBuilder();
                        builder1.add("model", "=", modelId);
                        builder1.add("view", "=", _viewId);
                        builder1.add("dimension", "=", dimensionId);
                        builder1.add("memberid", "=", memberVO.getMemberId());
                        DynamicObject _viewMember = QueryServiceHelper.queryOne("eb_viewmember", "id, longnumber", builder1.toArray());
                        if (_viewMember != null) {
                            SqlBuilder viewSql = new SqlBuilder();
                            viewSql.append("update t_eb_viewmember set fdisable = ? where fmodelid = ? and fviewid = ? and fdimensionid = ? and (fmemberid = ? or flongnumber like ?)", new Object[]{memberVO.getDisable(), modelId, _viewId, dimensionId, memberVO.getMemberId(), _viewMember.getString("longnumber") + "!%"});
                            execute(viewSql);
                        }
                    }
                } else {
                    // Without a view the disabler user and a date taken once before the loop are
                    // also written.
                    sql.append("update " + getContext().getMemberTable() + " set fdisable = ?, fdisablerid = ?, fdisabledate = ? where fmodelid = ? and fdimensionid = ? and (fid = ? or flongnumber like ?)",
                            new Object[]{memberVO.getDisable(), userId, date, modelId, dimensionId, memberVO.getMemberId(), memberVO.getLongNumber() + "!%"});
                    execute(sql);
                }

                getDisableMemberNumbers().add(memberVO.getNumber());

            }
            // The entity cache is cleared once after the loop so later reads see the written
            // values.
            if (hasView) {
                CacheServiceHelper.clearEntityCache("eb_viewmember");
            } else {
                CacheServiceHelper.clearEntityCache(getContext().getMemberModel());
            }
        }
    }

    protected void execute(@NotNull SqlBuilder sql) {
        DB.execute(BgBaseConstant.epm, sql);
    }

    /**
     * Returns fdisable of the first row, or null when the query finds no parent row.
     */
    protected String queryMemberDisableState(@NotNull SqlBuilder sql) {
        String _status = null;
        try (DataSet ds = DB.queryDataSet("queryParentDisableState", BgBaseConstant.epm, sql)) {
            if (ds != null && ds.hasNext()) {
                Row row = ds.next();
                _status = row.getString("fdisable");
            }
        }
        return _status;
    }

}
