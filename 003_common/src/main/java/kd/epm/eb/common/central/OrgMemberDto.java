package kd.epm.eb.common.central;

import java.io.Serializable;

/**
 * An organization member of a rule control import.
 */
public class OrgMemberDto implements Serializable {

    /**
     * Fixed so serialized forms stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
}
