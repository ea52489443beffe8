/*
 * Immutable result of one permission check; the member map is stored as passed, so whoever holds
 * it can still change its contents.
 */
package kd.epm.eb.common.cache.impl.perm;

import java.util.Map;

import kd.epm.eb.common.permission.membPerm.MemberItem;

/**
 * 权限解析时逐条给出的结果：用户、一组维度上的成员组合（维度编码 -> 成员）与其权限值
 */
public class PermCheckResult {

    private final Long userId;
    private final Map<String, MemberItem> memberGroup;
    private final byte permVal;

    public PermCheckResult(Long userId, Map<String, MemberItem> memberGroup, byte permVal) {
        this.userId = userId;
        this.memberGroup = memberGroup;
        this.permVal = permVal;
    }

    public Long getUserId() {
        return userId;
    }

    public Map<String, MemberItem> getMemberGroup() {
        return memberGroup;
    }

    public byte getPermVal() {
        return permVal;
    }
}
