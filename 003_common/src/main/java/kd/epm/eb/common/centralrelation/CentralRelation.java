/*
 * Links a central approval scheme and an entity to per-dimension member conditions and an entity
 * sequence number. Equality and hashing compare the conditions through their JSON text, and
 * parseDimMemberInfoJson reads that form of text back into a map.
 */
package kd.epm.eb.common.centralrelation;

import com.alibaba.fastjson.TypeReference;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;

import org.apache.commons.lang3.StringUtils;

public class CentralRelation implements Serializable{

	private Long schemeId;
	
	private Long entityId;
	
	/**
	 * {"d1":[],...,"dn":[]}
	 */
	private Map<String, List<MemberCondition>> centralDimMemberInfo;
	
	/**
	 * 实体顺序号
	 */
	private int seq;

	
	public Long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(Long schemeId) {
		this.schemeId = schemeId;
	}

	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	public Map<String, List<MemberCondition>> getCentralDimMemberInfo() {
		return centralDimMemberInfo;
	}

	public void setCentralDimMemberInfo(Map<String, List<MemberCondition>> centralDimMemberInfo) {
		this.centralDimMemberInfo = centralDimMemberInfo;
	}
	
	/**
	 * Creates an insertion-ordered map on first use; adding a dimension number that is already
	 * present replaces its earlier conditions.
	 */
	public void addCentralDimMemberInfo(String dimNumber, List<MemberCondition> memberConditions) {
		if (this.centralDimMemberInfo == null) {
			this.centralDimMemberInfo = new LinkedHashMap<>(16);
		}
		this.centralDimMemberInfo.put(dimNumber, memberConditions);
	}

	public int getSeq() {
		return seq;
	}

	/**
	 * Returns this so that the call can be chained.
	 */
	public CentralRelation setSeq(int seq) {
		this.seq = seq;
		return this;
	}
	
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
            return true;
        }

        if (!(o instanceof CentralRelation)) {
            return false;
        }

        CentralRelation relation = (CentralRelation) o;

        // A null condition map and an empty one both serialize to "", so relations that differ
        // only in this way are equal and hash alike.
        return this.getSeq() == relation.getSeq() &&
                Objects.equals(this.getSchemeId(), relation.getSchemeId()) &&
				Objects.equals(this.getEntityId(), relation.getEntityId()) &&
				Objects.equals(this.getCentralDimMemberInfoJson(), relation.getCentralDimMemberInfoJson());
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.getSchemeId(), this.getEntityId(), this.getCentralDimMemberInfoJson(), this.getSeq());
	}


	public static Map<String, List<MemberCondition>> parseDimMemberInfoJson(String dimMemberInfoJson) {

		if (StringUtils.isEmpty(dimMemberInfoJson)) {
			// Null or empty text yields an empty, mutable map rather than null.
			return new HashMap<>(0);
		}

		return ObjectSerialUtil.parseObject(dimMemberInfoJson, new TypeReference<LinkedHashMap<String, List<MemberCondition>>>() {});
    }


	public String getCentralDimMemberInfoJson() {
		if (this.centralDimMemberInfo == null || this.centralDimMemberInfo.size() == 0) {
			return "";
		}

		return SerializationUtils.toJsonString(this.centralDimMemberInfo);
	}

}
