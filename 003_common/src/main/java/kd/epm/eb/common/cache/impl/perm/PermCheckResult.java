package kd.epm.eb.common.cache.impl.perm;

/**
 * 权限解析时逐条给出的结果：用户、维度组合、成员与其权限值
 */
public class PermCheckResult {

    private final Long userId;
    private final String dimShortNumsStr;
    private final Long memberId;
    private final byte permVal;

    public PermCheckResult(Long userId, String dimShortNumsStr, Long memberId, byte permVal) {
        this.userId = userId;
        this.dimShortNumsStr = dimShortNumsStr;
        this.memberId = memberId;
        this.permVal = permVal;
    }

    public Long getUserId() {
        return userId;
    }

    public String getDimShortNumsStr() {
        return dimShortNumsStr;
    }

    public Long getMemberId() {
        return memberId;
    }

    public byte getPermVal() {
        return permVal;
    }
}
