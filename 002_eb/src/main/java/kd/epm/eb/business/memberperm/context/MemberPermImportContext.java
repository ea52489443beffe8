/*
 * Import context that carries the member-specific settings alongside the uploaded file list from
 * its parent.
 */
package kd.epm.eb.business.memberperm.context;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Must match the subtype name registered on PermOpContext.
 */
@JsonTypeName("MemberPermImportContext")
public class MemberPermImportContext extends PermImportContext implements IMemberPermOpContext {

    private MemberPermOpContext memberPermOpContext;

    public void setMemberPermOpContext(MemberPermOpContext memberPermOpContext) {
        this.memberPermOpContext = memberPermOpContext;
    }

    @Override
    public MemberPermOpContext getMemberPermOpContext() {
        return memberPermOpContext;
    }
}
