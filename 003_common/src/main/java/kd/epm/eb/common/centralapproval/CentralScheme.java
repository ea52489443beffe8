/*
 * Holds one central approval scheme as a mutable bean: its identity and status, the account and
 * entity id sets, their resolved Member lists, the central and collecting entities, the approver
 * ids, a business range id and a dimension view id. The full constructor fills only the id-based
 * fields. The Member lists, the central entity member, the business range and the dimension view
 * keep their defaults until they are set. Getters return, and setters store, the very collections
 * and objects passed, so changes made through either side are shared with the caller.
 */
package kd.epm.eb.common.centralapproval;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Member;

public class CentralScheme {
    /**
     * Defaults to 0 rather than null, so an unsaved scheme reads as id 0.
     */
    private Long Id = 0L;// ID
    private String name = null; // 名称
    private String number = null; // 编码
    private Boolean status = false; // 状态
    private Long modifier = 0l;// 修改人
    private Date modifyDate = null; // 修改时间
    /**
     * Starts as an empty set, but the constructor and the setter replace it with the caller's set,
     * which may be null.
     */
    private Set<Long> accounts = new HashSet<>(16);
    private Set<Long> entities = new HashSet<>(16);
    /**
     * Starts as an empty list rather than null, so code that reads it before it is set can iterate
     * without a null check.
     */
    private List<Member> accountMembers = new ArrayList<>();
    private List<Member> entityMembers = new ArrayList<>();
    /**
     * Holds a fresh Member rather than null until it is set.
     */
    private Member centralEntityMember = new Member();

    private Long centralEntity = 0L;
    private Long collectEntity = 0L;
    private Set<Long> approvers = new HashSet<>(16);
    private Long bizRangeId = 0L;//业务范围
    /**
     * Unlike the other Long fields, this one has no default and stays null until set.
     */
    private Long dimViewId;//维度视图ID

    /**
     * Arguments are stored as given, without null checks or copies, so a null set passed here
     * replaces the empty default.
     */
    public CentralScheme(Long id, String name, String number, Boolean status, Long modifier, Date modifyDate,
                         Set<Long> accounts, Set<Long> entities, Long centralEntity, Long collectEntity,
                         Set<Long> approvers) {
        super();
        this.Id = id;
        this.name = name;
        this.number = number;
        this.status = status;
        this.modifier = modifier;
        this.modifyDate = modifyDate;
        this.accounts = accounts;
        this.entities = entities;
        this.centralEntity = centralEntity;
        this.collectEntity = collectEntity;
        this.approvers = approvers;
    }


    public CentralScheme() {

    }

    public Long getId() {
        return Id;
    }

    public void setId(Long id) {
        Id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Set<Long> getAccounts() {
        return accounts;
    }

    public void setAccounts(Set<Long> accounts) {
        this.accounts = accounts;
    }

    public Set<Long> getEntities() {
        return entities;
    }

    public void setEntities(Set<Long> entities) {
        this.entities = entities;
    }

    public Long getCentralEntity() {
        return centralEntity;
    }

    public void setCentralEntity(Long centralEntity) {
        this.centralEntity = centralEntity;
    }

    public Long getCollectEntity() {
        return collectEntity;
    }

    public void setCollectEntity(Long collectEntity) {
        this.collectEntity = collectEntity;
    }

    public Set<Long> getApprovers() {
        return approvers;
    }

    public void setApprovers(Set<Long> approvers) {
        this.approvers = approvers;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public List<Member> getAccountMembers() {
        return accountMembers;
    }

    public void setAccountMembers(List<Member> accountMembers) {
        this.accountMembers = accountMembers;
    }

    public List<Member> getEntityMembers() {
        return entityMembers;
    }

    public void setEntityMembers(List<Member> entityMembers) {
        this.entityMembers = entityMembers;
    }

    public Member getCentralEntityMember() {
        return centralEntityMember;
    }

    public void setCentralEntityMember(Member centralEntityMember) {
        this.centralEntityMember = centralEntityMember;
    }

    public Long getBizRangeId() {
        return bizRangeId;
    }

    public void setBizRangeId(Long bizRangeId) {
        this.bizRangeId = bizRangeId;
    }

    public Long getDimViewId() {
        return dimViewId;
    }

    public void setDimViewId(Long dimViewId) {
        this.dimViewId = dimViewId;
    }
}
