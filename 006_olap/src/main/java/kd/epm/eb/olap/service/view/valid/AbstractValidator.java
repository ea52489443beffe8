package kd.epm.eb.olap.service.view.valid;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.olap.service.view.context.IMemberContext;

/**
 * 扩展校验的基类：持有成员上下文和所在的成员校验类
 */
public abstract class AbstractValidator implements IMemberValidator {

    /**
     * getClass() names the log after the concrete subclass.
     */
    protected final Log log = LogFactory.getLog(getClass());

    private final IMemberContext context;

    private MemberValidator memValidator;

    protected AbstractValidator(IMemberContext context) {
        this.context = context;
    }

    protected IMemberContext getContext() {
        return context;
    }

    protected MemberValidator getMemValidator() {
        // This is null until setMemValidator is called at registration, so callers check for null.
        return memValidator;
    }

    /**
     * Loads what the validator checks against; a subclass that needs data overrides it and calls
     * it before it validates.
     */
    protected void init() {
    }

    @Override
    public void setMemValidator(MemberValidator memValidator) {
        this.memValidator = memValidator;
    }
}
