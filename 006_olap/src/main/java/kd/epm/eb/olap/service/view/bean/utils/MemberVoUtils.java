/*
 * Translates between imported spreadsheet rows, member value objects and the platform's
 * DynamicObject records for dimension members and view members. toMember reads a row by advancing
 * a column index. checkUpdate and checkViewUpdate compare the parsed object with the stored member
 * to decide whether it changed. toMemberObject and toViewMemberObject then build new records or
 * modify those passed in the update map, filling shared fields through dealBasePropInfo and, for
 * new rows, dealAddNewBasePropInfo. The context supplies the model, dimension, user, time and
 * property cache, while the custom-property flag, enabled languages and multi-language flag are
 * computed once and cached per instance.
 */
package kd.epm.eb.olap.service.view.bean.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.inte.api.EnabledLang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.memberimport.LanguageHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

public class MemberVoUtils {

    /**
     * Keys passed to setMemberExcelVoLangFiled to choose which field receives the parsed text: 1
     * for name, 2 for simple name, 3 for description.
     */
    protected static final int NAME = 1;
    protected static final int SIMPLE_NAME = 2;

    protected static final int DESCRIPTION = 3;

    private final IMemberContext context;

    protected IMemberContext getContext() {
        return context;
    }

    public MemberVoUtils(IMemberContext context) {
        this.context = context;
    }

    /**
     * With a view, the member is addressed by its view-member id; otherwise it is addressed by the
     * member id itself.
     */
    public Long getId (MemberExcelVO excelVO, boolean hasView) {
        if (hasView) {
            return excelVO.getViewMemberId();
        } else {
            return excelVO.getId();
        }
    }

    /**
     * simpleName is appended only when the member entity has that field. The property entry
     * columns are appended only when the context reports custom properties.
     */
    public String getFields() {
        String fields = "id,number,name,longnumber,shownumber,aggoprt,membersource,isleaf,level,dseq,description,"
                + "modifier,modifytime,parent.id";
        if (Dimension.hasSimpleName(getContext().getMemberModel())) {
            fields += ",simpleName";
        }
        if (getContext().hasCustomProperty()) {
            fields += ",propertyentry.id,propertyentry.seq,propertyentry.propertyvalue";
        }
        return fields;
    }

    /**
     * Unlike getFields, this list reads memberid and modifydate and never includes description or
     * property entries.
     */
    public String getViewFields() {
        String fields = "id,memberid,number,name,longnumber,shownumber,aggoprt,membersource,isleaf,level,dseq,"
                        + "modifier,modifydate,parent.id";
        if (Dimension.hasSimpleName(getContext().getMemberModel())) {
            fields += ",simpleName";
        }
        return fields;
    }

    /**
     * Base row layout is number, show number (skipped when the model is by EB), name, parent
     * number, aggregation. The aggregation read does not advance the index, since no column
     * follows it here.
     */
    public IMemberVO toMember(String[] row, int rowIndex) {
        if (row == null || row.length == 0) return null;
        int index = 0;
        MemberExcelVO member = createExcelVo();
        member.setRowIndex(rowIndex);
        member.setNumber(POIUtils.getStringValue(row, index++));
        //模型对接不导入层级
        if (!getContext().getModel().isModelByEB()) {
            member.setShowNumber(POIUtils.getStringValue(row, index++));
        }
        member.setName(POIUtils.getStringValue(row, index++));
        member.setParentNumber(POIUtils.getStringValue(row, index++));
        if (getContext() instanceof SaveMemberContext) {
            member.transAggoprt(POIUtils.getStringValue(row, index), (SaveMemberContext)getContext());
        }
        return member;
    }

    public MemberExcelVO createExcelVo() {
        return new MemberExcelVO();
    }

    /**
     * The parent change is recorded on the VO only when the context has no view; with a view, the
     * update-parent flag keeps whatever value it already had. Name comparison passes true as an
     * extra option to notEquals, while aggregation does not.
     */
    public boolean checkUpdate (final MemberExcelVO excelVO, final DimensionViewMember current) {
        if (!getContext().hasView()) {
            excelVO.setUpdateParent(StringUtils.notEquals(excelVO.getParentNumber(), current.getParentNumber()));
        }
        return StringUtils.notEquals(excelVO.getName(), current.getName(), true)
                || excelVO.isUpdateParent()
                || StringUtils.notEquals(excelVO.getAggoprt(), current.getAggoprt())
                || checkCustomProperty(excelVO, current);
    }

    /**
     * Sets the view-parent flag as a side effect, so code that reads isUpdateParentView depends on
     * this running first. The show number is compared here but not in checkUpdate.
     */
    public boolean checkViewUpdate (final MemberExcelVO excelVO, final DimensionViewMember current) {
        excelVO.setUpdateParentView(StringUtils.notEquals(excelVO.getParentNumber(), current.getParentNumber()));
        return StringUtils.notEquals(excelVO.getShowNumber(), current.getShowNumber())
                || StringUtils.notEquals(excelVO.getName(), current.getName())
                || excelVO.isUpdateParentView()
                || StringUtils.notEquals(excelVO.getAggoprt(), current.getAggoprt());
    }

    protected boolean checkRefMember(final MemberExcelVO excelVO) {
        return ViewMemberSourceEnum.INNER_REF == excelVO.getMemberSource()
                || ViewMemberSourceEnum.OUTER_REF == excelVO.getMemberSource();
    }

    /**
     * Lazy cache for hasCustomProperty; null means not yet computed.
     */
    private Boolean customProperty = null;

    /**
     * Looks up by member entity number, which is a different source from
     * getContext().hasCustomProperty() used by getFields and dealCustomProperty.
     */
    protected boolean hasCustomProperty () {
        if (customProperty == null) {
            customProperty = CustomPropertyUtils
                    .hasCustomPropertyByEntityNumber(getContext().getMemberModel());
        }
        return customProperty;
    }

    /**
     * Property values are compared only when the entity supports custom properties, so without
     * them this check never reports a change.
     */
    protected boolean checkCustomProperty(final MemberExcelVO excelVO, final DimensionViewMember current) {
        if (!hasCustomProperty()) return false;
        return CollectionUtils.notEquals(excelVO.getPropValues(), current.getPropValues());
    }

    /**
     * Returns null when the VO is neither new nor updated. An update takes its record from
     * updateObjects by member id and keeps that id. A new member gets a generated id only when
     * none was assigned, with the member id set to the same value, followed by creation fields,
     * storage type and file-import source. Tree position, modifier fields, description and
     * property entries are written in both cases.
     */
    public DynamicObject toMemberObject (final MemberExcelVO excelVO, Map<Object, DynamicObject> updateObjects) {
        if (!excelVO.isAddNew() && !excelVO.isUpdate()) return null;
        DynamicObject object = getObject(excelVO, updateObjects);
        dealBasePropInfo(excelVO, object);
        if (excelVO.isUpdate()) {
            object.set("id", excelVO.getId());
        } else {
            if (IDUtils.isNull(excelVO.getId())) {
                excelVO.setId(DBServiceHelper.genGlobalLongId());
                excelVO.setMemberId(excelVO.getId());
            }
            object.set("id", excelVO.getId());
            dealAddNewBasePropInfo(excelVO, object);
            object.set("storagetype", StorageTypeEnum.STORAGE.getIndex());
            // masterid reads back the id just set, so this must follow the id assignment.
            object.set("masterid", object.getLong("id"));
            object.set("creator", getContext().getUserId());
            object.set("createtime", getContext().getTime());
            object.set("membersource", MemberSourceEnum.FILE_IMPORT.getIndex());
        }
        object.set("level", excelVO.getLevel());
        object.set("dseq", excelVO.getSeq());
        object.set("longnumber", excelVO.getLongNumber());
        object.set("parent", excelVO.getParentId());
        object.set("modifier", getContext().getUserId());
        object.set("modifytime", getContext().getTime());
        // Merges imported language values into the stored description, so a language left blank in
        // the file keeps its existing text.
        object.set("description", getLocalStringValue(excelVO.getDescription(), object.getLocaleString("description")));
        dealCustomProperty(excelVO, object);
        return object;
    }

    protected DynamicObject getObject(final MemberExcelVO excelVO, Map<Object, DynamicObject> updateObjects) {
        // An update reuses the stored record looked up by member id; otherwise a fresh record of
        // the member entity is created.
        return excelVO.isUpdate() ? updateObjects.get(excelVO.getId())
                : BusinessDataServiceHelper.newDynamicObject(getContext().getMemberModel());
    }

    /**
     * Returns null unless the VO is flagged as new or updated for the view. A new view member
     * keeps a preassigned view-member id or gets a generated one, and is linked to the view and to
     * the member id. refview is set only for inner or outer references that carry a ref view id.
     */
    public DynamicObject toViewMemberObject(MemberExcelVO excelVO, Map<Object, DynamicObject> updateViewObjects) {
        if (!excelVO.isAddNewView() && !excelVO.isUpdateView()) return null;
        DynamicObject object = getViewObject(excelVO, updateViewObjects);

        dealBasePropInfo(excelVO, object);
        if (excelVO.isUpdateView()) {
            object.set("id", excelVO.getViewMemberId());
        } else {
            if (IDUtils.isNotNull(excelVO.getViewMemberId())) {
                object.set("id", excelVO.getViewMemberId());
            } else {
                object.set("id", DBServiceHelper.genGlobalLongId());
            }
            dealAddNewBasePropInfo(excelVO, object);

            object.set("view", getContext().getViewId());
            object.set("memberid", excelVO.getMemberId());
            object.set("membersource", excelVO.getMemberSourceIndex());

            if ((excelVO.getMemberSource() == ViewMemberSourceEnum.INNER_REF
                    || excelVO.getMemberSource() == ViewMemberSourceEnum.OUTER_REF)
                    && IDUtils.isNotNull(excelVO.getRefViewId())) {
                object.set("refview", excelVO.getRefViewId());
            }
        }
        object.set("level", excelVO.getViewLevel());
        object.set("dseq", excelVO.getViewSeq());
        // Overwrites the longnumber written by dealBasePropInfo with the view's own long number;
        // level, sequence and parent also come from the view-side getters.
        object.set("longnumber", excelVO.getViewLongNumber());
        object.set("parent", excelVO.getViewParentId());
        object.set("modifier", getContext().getUserId());
        object.set("modifydate", getContext().getTime());

        return object;
    }

    protected DynamicObject getViewObject(final MemberExcelVO excelVO, Map<Object, DynamicObject> updateObjects) {
        // View records use the eb_viewmember entity and are looked up by view-member id.
        return excelVO.isUpdateView() ? updateObjects.get(excelVO.getViewMemberId())
                : BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
    }

    /**
     * Runs only for new records, so status and the enable flags of existing members are never
     * reset by an import.
     */
    protected void dealAddNewBasePropInfo(final MemberExcelVO excelVO, final DynamicObject object) {
        object.set("model", getContext().getModel().getId());
        object.set("dimension", getContext().getDimensionId());
        object.set("number", excelVO.getNumber());
        object.set("status", "C");
        object.set("enable", "1");
        object.set("disable", "0");
    }

    /**
     * A null VO or record is ignored. Name and simple name are merged with the stored locale
     * values rather than replaced.
     */
    protected void dealBasePropInfo (final MemberExcelVO excelVO, final DynamicObject object) {
        if (excelVO == null || object == null) return;

        object.set("name", getLocalStringValue(excelVO.getName(), object.getLocaleString("name")));

        if (Dimension.hasSimpleName(getContext().getMemberModel())) {
            object.set("simpleName", getLocalStringValue(excelVO.getSimpleName(), object.getLocaleString("simpleName")));
        }
        object.set("longnumber", excelVO.getLongNumber());

        // When the model is by EB, toMember reads no show-number column, so the show number is
        // copied from the number.
        if(getContext().getModelCache().getModelobj().isModelByEB()){
            //模型未对接同步层级 层级等于编码
            object.set("shownumber",excelVO.getNumber());
        }else{
            object.set("shownumber", excelVO.getShowNumber());
        }

        object.set("aggoprt", excelVO.getAggoprt());
        object.set("modifier", getContext().getUserId());
    }

    /**
     * Reference members, inner or outer, never have property entries written. Otherwise the entry
     * collection is rebuilt in property order, numbering seq from 1 and counting only values found
     * in the property cache; a blank or unknown value drops that property. Example: three
     * properties valued A, blank and B give two rows with seq 1 and 2.
     */
    protected void dealCustomProperty (final MemberExcelVO excelVO, final DynamicObject object) {
        if (excelVO.getMemberSource() == ViewMemberSourceEnum.INNER_REF
                || excelVO.getMemberSource() == ViewMemberSourceEnum.OUTER_REF) {
            return;
        }
        if (!getContext().hasCustomProperty()) return;
        List<CustomProperty> properties = getContext().getProperties();
        if (properties.isEmpty()) return;
        // 自定义属性
        DynamicObjectCollection entry = object.getDynamicObjectCollection("propertyentry");
        // Clearing happens before the null check on the value map, so a VO with no property map
        // leaves the member with no property entries.
        entry.clear();
        int dseq = 1;
        if (excelVO.getPropValues() != null) {
            for (CustomProperty _property: properties) {
                String propValue = excelVO.getPropValues().get(_property.getNumber());
                if (StringUtils.isNotEmpty(propValue)) {
                    CustomPropertyValue propertyValue = getContext().getPropCache()
                            .getPropertyValue(getContext().getDimNumber(), _property.getNumber(), propValue);
                    if (propertyValue != null) {
                        DynamicObject propertyValueObj = entry.addNew();
                        propertyValueObj.set("seq", dseq++);
                        propertyValueObj.set("propertyvalue", propertyValue.getId());
                    }
                }
            }
        }
    }

    /**
     * Non-empty file values overwrite the stored value for the same language in dbLocaleString,
     * which is changed in place and returned; empty file values keep the stored text. With no
     * stored value, the file value is returned as is, possibly null. Example: stored {x: A, y: B}
     * and file {x: C, y: empty} give {x: C, y: B}.
     */
    protected ILocaleString getLocalStringValue(ILocaleString excelLocaleString, ILocaleString dbLocaleString) {
        if (dbLocaleString == null) return excelLocaleString;
        if (excelLocaleString != null) {
            excelLocaleString.forEach((key, value) -> {
                if (StringUtils.isNotEmpty(value)) {
                    dbLocaleString.put(key, value);
                }
            });
        }
        return dbLocaleString;
    }

    /**
     * Reads the field chosen by key and returns the next column index. With multi-language export,
     * one column is read per enabled language in list order, and null cells are left out of the
     * LocaleString; otherwise a single column is read. Example: three enabled languages starting
     * at index 2 read columns 2 to 4 and return 5. An unknown key still consumes the columns but
     * sets nothing.
     */
    protected int setMemberExcelVoLangFiled(String[] row, int index, MemberExcelVO member, int key) {
        if (isExportMulLang()) {
            List<EnabledLang> enabledLangList = getEnabledLangList();
            LocaleString localeString = new LocaleString();
            for (EnabledLang enabledLang : enabledLangList) {
                String stringValue = POIUtils.getStringValue(row, index++);
                if (stringValue != null) localeString.setItem(enabledLang.getNumber(), stringValue);
            }
            if (NAME == key) {
                member.setName(localeString);
            } else if (SIMPLE_NAME == key) {
                member.setSimpleName(localeString);
            } else if (DESCRIPTION == key) {
                member.setDescription(localeString);
            }
        } else {
            String stringValue = POIUtils.getStringValue(row, index++);
            if (NAME == key) {
                member.setName(stringValue);
            } else if (SIMPLE_NAME == key) {
                member.setSimpleName(stringValue);
            } else if (DESCRIPTION == key) {
                member.setDescription(stringValue);
            }
        }
        return index;
    }

    /**
     * Loaded once, so every row parsed by this instance expects the same number of language
     * columns.
     */
    private List<EnabledLang> enabledLangList = null;

    protected List<EnabledLang> getEnabledLangList() {
        if (enabledLangList == null) {
            enabledLangList = LanguageHelper.getEnabledLangList();
        }
        return enabledLangList;
    }

    /**
     * Subclasses return true to allow one column per language.
     */
    protected boolean isEnableExportMulLangDim() {
        return false;
    }

    private Boolean exportMulLang = null;

    /**
     * Cached: true only when the subclass allows it and the model is configured for multi-language
     * export.
     */
    protected Boolean isExportMulLang() {
        if (exportMulLang == null) {
            exportMulLang = isEnableExportMulLangDim()
                    && LanguageHelper.isExportMulLang(getContext().getModelCache().getModelobj().getId());
        }
        return exportMulLang;
    }
}
