/*
 * Validates dimension members that come from an Excel import or from pasted data, on top of
 * CommMemberValidator. validNumber is called once per member and keeps two insertion-ordered sets
 * across calls. The first member with a given number or display number passes, and later ones
 * throw KDBizException. batchValid runs only when the inherited batch checks pass, and then
 * records row errors. It checks display numbers against the database view for models that are not
 * EB models. For the InternalCompany dimension it also checks offset entries and the
 * ICEntity/ICOEntity hierarchy. Last it checks names. The batch errors rely on every member being
 * a MemberExcelVO.
 */
package kd.epm.eb.olap.service.view.valid;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;

public class MemberBaseExcelImportValidator extends CommMemberValidator {

    public MemberBaseExcelImportValidator(IModelCacheHelper modelCache, String dimNumber, Long viewId) {
        super(modelCache, dimNumber, viewId);
    }

    public static MemberValidator getValidator(IModelCacheHelper modelCache, String dimNumber, Long viewId) {
        return new MemberBaseExcelImportValidator(modelCache, dimNumber, viewId);
    }

    /**
     * Filled by validNumber with every number it has seen; nothing in this class clears it.
     */
    private final Set<String> memberNums = Sets.newLinkedHashSet();

    protected Set<String> getMemberNums() {
        return memberNums;
    }

    private final Set<String> memberShowNums = Sets.newLinkedHashSet();

    protected Set<String> getMemberShowNums() {
        return memberShowNums;
    }

    @Override
    public void validNumber(IMemberVO saveMember) {
        super.validNumber(saveMember);
        // 导入文件或粘贴数据有重复
        if (!getMemberNums().add(saveMember.getNumber())) {
            String errorTag = ResManager.loadKDString("该内码在导入文件中存在重复。", "DimMemImportBasePlugin_9_1", "epm-eb-formplugin", new Object[0]);
            throw new KDBizException(errorTag);
        }
        // 导入文件或粘贴数据有重复
        if (this.hasExistShowNumber(saveMember)) {
            String errorTag = ResManager.loadKDString("该编码在导入文件中存在重复。", "DimMemImportBasePlugin_9", "epm-eb-formplugin", new Object[0]);
            throw new KDBizException(errorTag);
        }

        DimensionViewMember dbMember = getDbDimMemberMap().get(saveMember.getNumber());
        // A database member at level 1 is the dimension root, which cannot be imported.
        if (dbMember != null && dbMember.getLevel() == 1) {
            throw new KDBizException(ResManager.loadKDString("不允许导入维度根成员。", "MemberBaseExcelImportValidator_0", "epm-eb-olap", new Object[0]));
        }
    }

    /**
     * 导入文件或映射数据存在相同的showNumber
     *
     * @param saveMember 保存的member
     * @return true or false
     */
    protected boolean hasExistShowNumber(IMemberVO saveMember) {
        // Without a display number, the internal number is used as the key in the same set. So a
        // member with number "A" and no display number clashes with another member whose display
        // number is "A".
        if (StringUtils.isEmpty(saveMember.getShowNumber())) {
            return !this.getMemberShowNums().add(saveMember.getNumber());
        } else {
            return !this.getMemberShowNums().add(saveMember.getShowNumber());
        }
    }

    @Override
    public ValidResult<String> batchValid(Map<String, IMemberVO> members) {
        ValidResult<String> valid = super.batchValid(members);
        if (valid.isOk()) {
            IModelCacheHelper modelCache = getModelCache();
            if (!modelCache.getModelobj().isModelByEB()) {
                // Seeded from the database view, with each key mapped to a one-element set holding
                // its value. For example, with "S1" -> {N1} in the database, an imported member N2
                // with display number S1 makes the set {N1, N2} and is flagged. Re-importing N1
                // leaves the set {N1}, so nothing is flagged.
                Map<String, Set<String>> showNumMap = Maps.newLinkedHashMap();
                for (Map.Entry<String, String> entry : getDbViewShowNumber().entrySet()) {
                    showNumMap.put(entry.getKey(), CollectionUtils.asSet(new String[]{entry.getValue()}));
                }
                for (IMemberVO member : members.values()) {
                    Set<String> numSet = showNumMap.computeIfAbsent(member.getShowNumber(), f -> Sets.newHashSetWithExpectedSize(2));
                    numSet.add(member.getNumber());
                    // Every member that joins after the set has two numbers is flagged too, while
                    // the first one that set the key is not.
                    if (numSet.size() > 1) {
                        valid.addValidResult(((MemberExcelVO) member).getRowIndex(), ResManager.loadKDString("该编码存在重复。", "DimMemImportBasePlugin_9_2", "epm-eb-formplugin", new Object[0]));
                    }
                }

                if (SysDimensionEnum.InternalCompany.getNumber().equals(getDimension().getNumber())) {
                    QFilter qfModel = new QFilter("model", "=", modelCache.getModelobj().getId());
                    // Collects both organisation numbers from this model's offset entries.
                    DynamicObjectCollection offsetList = QueryServiceHelper.query("eb_offsetentry", "entryentity.interorg.number,entryentity.myorg.number",
                            new QFilter[]{qfModel});
                    Set<String> offsetNumberSet = Sets.newHashSet();
                    offsetList.forEach(x -> {
                        offsetNumberSet.add(x.getString("entryentity.interorg.number"));
                        offsetNumberSet.add(x.getString("entryentity.myorg.number"));
                    });
                    for (IMemberVO mem : members.values()) {
                        MemberExcelVO vo = (MemberExcelVO) mem;
                        // A member named in an offset entry is flagged when its parent in the
                        // import is anything other than ICEntity.
                        if (offsetNumberSet.contains(mem.getNumber()) && !"ICEntity".equals(mem.getParentNumber())) {
                            valid.addValidResult(vo.getRowIndex(),
                                    ResManager.loadKDString("内部往来组织存在抵消分录，不能更换上级。",
                                            "InternalCompanyMemberImport_5", "epm-eb-formplugin", new Object[0]));
                        }
                    }
                }
            }

            if (SysDimensionEnum.InternalCompany.getNumber().equals(getDimension().getNumber())) {
                List<IMemberVO> icEntityChildren = findAllChildren(members.values(), "ICEntity");
                List<IMemberVO> icoEntityChildren = findAllChildren(members.values(), "ICOEntity");
                //导入成员的下级 在ICEntity下面 只能是明细成员
                List<IMemberVO> topList = icEntityChildren.stream().
                        filter(x -> "ICEntity".equals(x.getParentNumber())).collect(Collectors.toList());
                // Parent numbers of all ICEntity descendants in the import. A direct child of
                // ICEntity that is also some member's parent is flagged. For example, with A under
                // ICEntity and B whose parent is A, A is flagged.
                Set<String> parentNumberSet = icEntityChildren.stream().map(IMemberVO::getParentNumber).collect(Collectors.toSet());
                for (IMemberVO top : topList) {
                    if (parentNumberSet.contains(top.getNumber())) {
                        valid.addValidResult(((MemberExcelVO) top).getRowIndex(), ResManager.loadKDString("内部往来组织“ICEntity”下面只能是明细成员。",
                                "InternalCompanyMemberImport_6", "epm-eb-formplugin", new Object[0]));
                    }
                }

                //导入dto的数据 不在父节点内
                Set<String> childSet = new HashSet<>(16);
                icEntityChildren.forEach(x -> childSet.add(x.getNumber()));
                icoEntityChildren.forEach(x -> childSet.add(x.getNumber()));
                // Any member whose paths name neither ICEntity nor ICOEntity is flagged.
                List<IMemberVO> notContains = members.values().stream().
                        filter(x -> !childSet.contains(x.getNumber())).collect(Collectors.toList());
                for (IMemberVO notContain : notContains) {
                    valid.addValidResult(((MemberExcelVO) notContain).getRowIndex(),
                            ResManager.loadKDString("往来组织的上级只能是在外部往来组织“ICOEntity”或内部往来组织“ICEntity”下面。",
                                    "InternalCompanyMemberImport_7", "epm-eb-formplugin", new Object[0]));
                }
            }

            // 只验证名称重复
            if (valid.isOk() && hasVerifyName()) {
                // hasView chooses whether the view member id or the member id decides that a
                // member already exists.
                boolean hasView = IDUtils.isNotNull(getViewId());
                Set<String> names = Sets.newHashSetWithExpectedSize(members.size());
                for (IMemberVO member : members.values()) {
                    // 导入文件或映射数据有重复
                    if (!names.add(member.getLocaleName())) {
                        valid.addValidResult(((MemberExcelVO) member).getRowIndex(), ResManager.loadKDString("该名称在导入文件中重复存在。", "DimMemImportBasePlugin_14", "epm-eb-formplugin", new Object[0]));
                    }

                    // Only members without an id, meaning new ones, are checked against names
                    // already in the database view.
                    if (IDUtils.isNull(getMemberId(hasView, (MemberExcelVO) member)) && getDbViewNameSet().contains(member.getLocaleName())) {
                        valid.addValidResult(((MemberExcelVO) member).getRowIndex(), ResManager.loadKDString("该名称在系统中已存在。", "DimMemImportBasePlugin_13", "epm-eb-formplugin", new Object[0]));
                    }
                }
            }
        }
        return valid;
    }


    /**
     * Splits both the view long number and the long number on "!" and matches any segment. So
     * "ICEntity!A!B" counts as under "ICEntity" at any depth. A member with both paths null is
     * never included. Each element must be a MemberExcelVO.
     */
    public List<IMemberVO> findAllChildren(Collection<IMemberVO> treeList, String parentCode) {
        List<IMemberVO> allChildren = new ArrayList<>();
        for (IMemberVO menu : treeList) {
            MemberExcelVO excelVO = (MemberExcelVO) menu;
            Set<String> parentSet = new HashSet<>(16);
            String viewLongNumber = excelVO.getViewLongNumber();
            if(viewLongNumber != null){
                parentSet.addAll(Arrays.asList(StringUtils.split(viewLongNumber, "!")));
            }
            String longNumber = excelVO.getLongNumber();
            if(longNumber != null){
                parentSet.addAll(Arrays.asList(StringUtils.split(longNumber, "!")));
            }

            if (parentSet.contains(parentCode)) {
                allChildren.add(menu);
            }
        }
        return allChildren;
    }

    protected Long getMemberId(boolean hasView, MemberExcelVO member) {
        return hasView ? member.getViewMemberId() : member.getMemberId();
    }

    @Override
    protected boolean equals(DimensionViewMember dbDimMember, IMemberVO saveMember) {
        return super.equals(dbDimMember, saveMember);
    }

    @Override
    protected boolean equalsByView(DimensionViewMember dbDimMember, IMemberVO saveMember) {
        MemberExcelVO excelVO = (MemberExcelVO) saveMember;

        // The database member's view member id must not be null, because equals is called on it.
        return dbDimMember.getViewMemberId().equals(excelVO.getViewMemberId());
    }
}
