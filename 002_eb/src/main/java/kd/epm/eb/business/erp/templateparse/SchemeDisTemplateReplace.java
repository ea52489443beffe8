/*
 * Parser that replaces each reported member list with members returned by the snapshot service's
 * member-range replace service, writing the result back into the same list. The single-member
 * parse wraps its member in a one-element list and delegates to the list version. The view id for
 * the replacement comes from the template's dimension-view map, looked up first by dimension plus
 * area key and then by dimension alone.
 */
package kd.epm.eb.business.erp.templateparse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.erp.dis.SchemeDisTemplateCreateSnapshotService;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public class SchemeDisTemplateReplace implements IErpSchemeTemplateParser {
    private SchemeDisTemplateCreateSnapshotService snapshotService;

    private ITemplateModel templateModel;

    public SchemeDisTemplateReplace(SchemeDisTemplateCreateSnapshotService snapshotService, ITemplateModel templateModel) {
        this.snapshotService = snapshotService;
        this.templateModel = templateModel;
    }

    @Override
    public boolean parse(RangeF7PropertyCataEnum rangeF7PropertyCataEnum, TemplateAreaEnum templateAreaEnum, String areaIndex, String dimNumber, IDimensionMember member, int index, String type) {
        // A missing category, dimension or member returns false without any replacement call.
        if (rangeF7PropertyCataEnum == null
                || StringUtils.isEmpty(dimNumber)
                || member == null) {
            return false;
        }
        List<IDimensionMember> members = new ArrayList<>(1);
        members.add(member);
        this.parse(templateAreaEnum,areaIndex,dimNumber,members,index,type);
        // True only when the replacement left the list empty, for example when the service
        // returned null; a null area skips the list version, so the member stays and false is
        // returned.
        return members.isEmpty();
    }

    @Override
    public void parse(TemplateAreaEnum templateAreaEnum, String areaIndex,String dimNumber, List<? extends IDimensionMember> members, int index, String type) {
        // Does nothing for a null area, an empty dimension or an empty list; members itself must
        // not be null because isEmpty is called on it.
        if (templateAreaEnum == null || StringUtils.isEmpty(dimNumber) || members.isEmpty()) {
            return;
        }
        Long viewId = getViewId(dimNumber, areaIndex);

        BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();

        SimpleObject bizDataInfo = new SimpleObject(templateBaseInfo.getId(), templateBaseInfo.getName(), templateBaseInfo.getNumber());

        // The template's id, name and number identify where the members come from, and they are
        // sent with the dimension's selectable view members taken from the snapshot.
        List<IDimensionMember> memRangeDtos = snapshotService.getMemberRangeDtoReplaceService().replace(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), bizDataInfo, dimNumber, viewId, (Collection<IDimensionMember>) members, snapshotService.getSelectViewMembers(dimNumber,viewId));
        
        // The caller's list is cleared and refilled in place, so lists passed by
        // ErpSchemeTemplateParserHelper, such as a partition's entry members, end up holding the
        // replacements.
        members.clear();
        // A null result leaves the list empty.
        if(memRangeDtos == null){
            return;
        }
        ((List<IDimensionMember>) members).addAll(memRangeDtos);
        return;
    }


    private Long getViewId(String dimNumber, String areaIndex) {
        if (templateModel == null
                || templateModel.getDimensionView() == null) {
            // With no model or no dimension-view map, the view id is 0.
            return 0L;
        }

        Long viewId = null;
        if (StringUtils.isNotEmpty(areaIndex)) {
            // The area-specific view is tried first; for example, dimension "D" in area "A1" looks
            // up "D_A1".
            viewId = templateModel.getDimensionView().get(dimNumber + "_" + areaIndex);
        }

        if (viewId == null) {
            // Otherwise it falls back to the entry keyed by the dimension number alone, converted
            // through IDUtils.toLong.
            viewId = IDUtils.toLong(templateModel.getDimensionView().get(dimNumber));
        }
        return viewId;
    }
}
