/*
 * Export context that carries the member-specific settings for a member permission export.
 */
package kd.epm.eb.business.memberperm.context;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Must match the subtype name registered on PermOpContext, or deserialization cannot choose this
 * class.
 */
@JsonTypeName("MemberPermExportContext")
public class MemberPermExportContext extends PermExportContext implements IMemberPermOpContext{

    private MemberPermOpContext memberPermOpContext;

    @Override
    public MemberPermOpContext getMemberPermOpContext() {
        return memberPermOpContext;
    }

    public void setMemberPermOpContext(MemberPermOpContext memberPermOpContext) {
        this.memberPermOpContext = memberPermOpContext;
    }
}
