/*
 * Runs the inherited check, then logs the members checked, the target user and the result in one
 * line.
 */
package kd.epm.eb.common.permission.membPerm;

import java.util.Map;

/**
 * Checker that writes each check and its result to the log.
 */
public class DimMemberPermLogChecker extends DimMemberPermChecker {

    @Override
    public boolean check(Map<String, MemberItem> memberGroup) {
        // The result is taken before building the message, so logging never changes it.
        boolean result = super.check(memberGroup);
        StringBuilder sb = new StringBuilder("DimMemberPermChecker check:");
        memberGroup.forEach((dimNum, item) -> sb.append(dimNum).append('=')
                .append(item.isNumberFirst() ? item.getMemberNum() : item.getMemberId())
                .append(item.isMember() ? "" : "(prop)").append(';'));
        sb.append(" user=").append(getTargetUserId()).append(" result=").append(result);
        log.info(sb.toString());
        return result;
    }
}
