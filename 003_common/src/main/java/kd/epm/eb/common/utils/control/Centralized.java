/*
 * Serializable settings for centralized filling. A versioned record tied to a business model holds
 * the dimension number and the account numbers it applies to. It also maps each centralized
 * organisation's number to a CentEntry, which lists the organisations and business-dimension
 * members that organisation fills for. Every collection starts as an empty insertion-ordered set
 * or map, so callers can add to it without a null check. The getters return the live collections,
 * so changes made through them change this object.
 */
package kd.epm.eb.common.utils.control;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.model.Member;

/**
 * 集中填报（集中控制）设置：适用的科目、控制维度，及各集中组织的组织范围与业务维度范围
 */
public class Centralized implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * Starts at 0 rather than null, so it can be read before any setter runs.
     */
    private Long version = 0L;
    private Long busModelId;
    private String dimNumber;
    private Set<String> accounts = new LinkedHashSet<>();
    /**
     * Iteration follows the order in which entries were put, because a LinkedHashMap keeps
     * insertion order.
     */
    private Map<String, CentEntry> entries = new LinkedHashMap<>();

    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }

    public Long getVersion() {
        return version;
    }
    public void setVersion(Long version) {
        this.version = version;
    }

    public Long getBusModelId() {
        return busModelId;
    }
    public void setBusModelId(Long busModelId) {
        this.busModelId = busModelId;
    }

    public String getDimNumber() {
        return dimNumber;
    }
    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Set<String> getAccounts() {
        return accounts;
    }
    public void setAccounts(Set<String> accounts) {
        this.accounts = accounts;
    }

    /** key: 集中组织编码 */
    public Map<String, CentEntry> getEntries() {
        return entries;
    }
    public void setEntries(Map<String, CentEntry> entries) {
        this.entries = entries;
    }

    /**
     * 一个集中组织：由它代为填报的组织范围（编码，可带 "#名称"）与业务维度成员范围
     */
    public static class CentEntry implements Serializable {
        private static final long serialVersionUID = 1L;

        private Long centOrgId;
        private String centOrgNumber;
        private String centOrgName;
        private Set<String> orgRange = new LinkedHashSet<>();
        private Set<String> bizRange = new LinkedHashSet<>();

        public Long getCentOrgId() {
            return centOrgId;
        }
        public void setCentOrgId(Long centOrgId) {
            this.centOrgId = centOrgId;
        }

        public String getCentOrgNumber() {
            return centOrgNumber;
        }
        public void setCentOrgNumber(String centOrgNumber) {
            this.centOrgNumber = centOrgNumber;
        }

        public String getCentOrgName() {
            return centOrgName;
        }
        public void setCentOrgName(String centOrgName) {
            this.centOrgName = centOrgName;
        }

        public Set<String> getOrgRange() {
            return orgRange;
        }
        public void setOrgRange(Set<String> orgRange) {
            this.orgRange = orgRange;
        }

        public Set<String> getBizRange() {
            return bizRange;
        }
        public void setBizRange(Set<String> bizRange) {
            this.bizRange = bizRange;
        }

        /**
         * The centralized organisation as a member.
         */
        public Member toCentOrgMember() {
            // Builds a new Member on each call, with arguments in the order id, name, number; any
            // field not yet set is passed as null.
            return new Member(centOrgId, centOrgName, centOrgNumber);
        }
    }
}
