/*
 * Carries one member row loaded from Excel through saving: its row index and error text, owner and
 * executor name/number, ordering, and the member's place in a dimension view (view id, view
 * parent, long number, sequence and level, plus the old parent and level). checkAddNewOrUpdate and
 * checkAddNewOrUpdateByView compare the row with an existing DimensionViewMember through
 * MemberVoUtils and set the add and update flags, which have no setters. transAggoprt turns the
 * row's aggregation text into an AggOprtEnum sign using sign sets from the SaveMemberContext.
 * Reference fields hold the referenced view member ids and whether parent checks apply.
 */
package kd.epm.eb.olap.service.view.bean.vo;

import java.util.Set;

import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.utils.MemberVoUtils;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

/**
 * excel成员VO对象
 *
 */
public class MemberExcelVO extends MemberVO {
	
	private int rowIndex;
	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}
	public int getRowIndex() {
		return rowIndex;
	}
	
	/**
	 * Stays null until a message is set for this row.
	 */
	private String errMsg = null;
	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}
	public String getErrMsg() {
		return errMsg;
	}
	
	private String ownerName = null;
	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}
	public String getOwnerName() {
		return ownerName;
	}
	private String ownerNumber = null;
    public void setOwnerNumber(String ownerNumber) {
        this.ownerNumber = ownerNumber;
    }
    public String getOwnerNumber() {
        return ownerNumber;
    }
	private String executorName = null;
	public void setExecutorName(String executorName) {
		this.executorName = executorName;
	}
	public String getExecutorName() {
		return executorName;
	}
	private String executorNumber = null;
	public void setExecutorNumber(String executorNumber) {
	    this.executorNumber = executorNumber;
	}
	public String getExecutorNumber() {
	    return executorNumber;
	}
	private int seq = 0;
	public void setSeq(int seq) {
		this.seq = seq;
	}
	public int getSeq() {
		return seq;
	}
	
	private Long viewMemberId = null;
	public void setViewMemberId(Long viewMemberId) {
		this.viewMemberId = viewMemberId;
	}
	public Long getViewMemberId() {
		return viewMemberId;
	}
	private Long viewParentId = null;
	public void setViewParentId(Long viewParentId) {
		this.viewParentId = viewParentId;
	}
	public Long getViewParentId() {
		return viewParentId;
	}
	/**
	 * The old view parent and level sit beside viewParentId and viewLevel and stay null and 0
	 * unless set.
	 */
	private Long oldViewParentId = null;
	public void setOldViewParentId(Long oldViewParentId) {
		this.oldViewParentId = oldViewParentId;
	}
	public Long getOldViewParentId() {
		return oldViewParentId;
	}
	
	private int oldViewLevel = 0;
	private Long viewId;
	
	public void setOldViewLevel(int oldViewLevel) {
		this.oldViewLevel = oldViewLevel;
	}
	public int getOldViewLevel() {
		return oldViewLevel;
	}
	
	public Long getViewId() {
		return viewId;
	}
	public void setViewId(Long viewId) {
		this.viewId = viewId;
	}
	private String viewLongNumber = null;
	public void setViewLongNumber(String viewLongNumber) {
		this.viewLongNumber = viewLongNumber;
	}
	public String getViewLongNumber() {
		return viewLongNumber;
	}
	
	private int viewSeq = 0;
	public void setViewSeq(int viewSeq) {
		this.viewSeq = viewSeq;
	}
	public int getViewSeq() {
		return viewSeq;
	}
	
	private int viewLevel = 0;
	public void setViewLevel(int viewLevel) {
		this.viewLevel = viewLevel;
	}
	public int getViewLevel() {
		return viewLevel;
	}
	
	/**
	 * 是否增加新成员
	 */
	private boolean addNew = false;
	/**
	 * No setter exists; addNew is written only by checkAddNewOrUpdate, which sets it to true when
	 * no current member is passed.
	 */
	public boolean isAddNew() {
		return addNew;
	}
	
	/**
	 * 是否更新成员
	 */
	private boolean update = false;
	/**
	 * Written only by checkAddNewOrUpdate, from voUtils.checkUpdate, when a current member exists.
	 */
	public boolean isUpdate() {
		return update;
	}
	
	/**
	 * 上级是否变更
	 */
	private boolean updateParent = false;
	public void setUpdateParent(boolean updateParent) {
		this.updateParent = updateParent;
	}
	public boolean isUpdateParent() {
		return updateParent;
	}
	
	/**
	 * 检查excel加载的成员是新增还是更新
	 */
	public void checkAddNewOrUpdate(MemberVoUtils voUtils, DimensionViewMember current) {
		// 不存在
		if (null == current) {
			// A null current marks the row as new; update keeps its existing value.
			this.addNew = true;
		} else {
			// update takes whatever checkUpdate returns for this row against current; addNew is
			// not changed here.
			this.update = voUtils.checkUpdate(this, current);
		}
	}
	
	/**
	 * 是否增加新视图成员
	 */
	private boolean addNewView = false;
	public boolean isAddNewView() {
		return addNewView;
	}
	
	/**
	 * 是否更新视图成员
	 */
	private boolean updateView = false;
	public boolean isUpdateView() {
		return updateView;
	}
	
	/**
	 * 上级是否变更
	 */
	private boolean updateParentView = false;
	public void setUpdateParentView(boolean updateParentView) {
		this.updateParentView = updateParentView;
	}
	public boolean isUpdateParentView() {
		return updateParentView;
	}
	
	/**
	 * 检查excel加载的成员是新增还是更新
	 */
	public void checkAddNewOrUpdateByView(MemberVoUtils voUtils, DimensionViewMember current) {
		// 不存在
		if (null == current) {
			// Same decision as checkAddNewOrUpdate but for the view-member flags: no current view
			// member makes this a new view member.
			this.addNewView = true;
		} else {
			// updateView is the result of checkViewUpdate; addNewView keeps its value.
			this.updateView = voUtils.checkViewUpdate(this, current);
		}
	}
	
	
	/**
	 * Null or empty text (per StringUtils.isEmpty) defaults to ADD's sign, and context is read
	 * only when text is present, so a blank Excel cell needs no sign sets.
	 */
	public void transAggoprt(String aggoprt, SaveMemberContext context) {
		if (!StringUtils.isEmpty(aggoprt)) {
			// Sets are checked in the order add, subtract, skip, so text found in several sets
			// maps to the first. Text matching none of them leaves aggoprt as it was.
			if (context.getVoAssistUtils().getADDSign().contains(aggoprt)) {
				this.setAggoprt(AggOprtEnum.ADD.getSign());
			} else if (context.getVoAssistUtils().getSubSign().contains(aggoprt)) {
				this.setAggoprt(AggOprtEnum.SUBSTRACT.getSign());
			} else if (context.getVoAssistUtils().getSkipSign().contains(aggoprt)) {
				this.setAggoprt(AggOprtEnum.SKIP.getSign());
			}
		} else {
			this.setAggoprt(AggOprtEnum.ADD.getSign());
		}
	}
	
	/**
	 * 引用的视图成员ID
	 */
	private Long refViewId = null;
	public void setRefViewId(Long refViewId) {
		this.refViewId = refViewId;
	}
	public Long getRefViewId() {
		return refViewId;
	}
	
	/**
	 * 成员来源类型，新增/引用
	 */
	private ViewMemberSourceEnum memberSource = null;
	public void setMemberSource(ViewMemberSourceEnum memberSource) {
		this.memberSource = memberSource;
	}
	public ViewMemberSourceEnum getMemberSource() {
		return memberSource;
	}
	/**
	 * A null memberSource reports ADD's index, so a row with no source set gives the same index as
	 * an added member.
	 */
	public String getMemberSourceIndex() {
		if (this.getMemberSource() == null) {
			return ViewMemberSourceEnum.ADD.getIndex();
		}
		return this.getMemberSource().getIndex();
	}
	
	/**
	 * 是否检查上级成分,比如引用时不能调整上级
	 */
	private boolean checkParent = true;

	/**
	 * Defaults to true, so parent checks apply unless a caller turns them off.
	 */
	public void setCheckParent(boolean checkParent) {
		this.checkParent = checkParent;
	}

	public boolean isCheckParent() {
		return checkParent;
	}
	
	/**
	 * 抵消
	 */
	private String isoffsetEntry = null;

	public String getIsoffsetEntry() {
		return isoffsetEntry;
	}

	public void setIsoffsetEntry(String isoffsetEntry) {
		this.isoffsetEntry = isoffsetEntry;
	}
	
	/**
	 * 引用对应的所有视图成员ID
	 */
	private Set<Long> refViewIds = null;

	/**
	 * The set is stored as given, not copied, so later changes the caller makes to it show through
	 * getRefViewIds.
	 */
	public void setRefViewIds(Set<Long> refViewIds) {
		this.refViewIds = refViewIds;
	}
	public Set<Long> getRefViewIds() {
		return refViewIds;
	}
	
}
