package kd.epm.eb.common.cache.impl.perm;

import java.util.List;

import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * The permission bits found so far for the permission types asked about.
 */
public class PermValObj {

    private final List<DimMembPermType> permTypes;

    /**
     * Starts at zero with no bits. Bits are only ever set, never cleared.
     */
    private byte permVal;

    public PermValObj(List<DimMembPermType> permTypes) {
        this.permTypes = permTypes;
    }

    public List<DimMembPermType> getPermTypes() {
        return permTypes;
    }

    public byte getPermVal() {
        return permVal;
    }

    public void updateVal(DimMembPermType permType) {
        permVal = permType.setPermValue(permVal, true);
    }

    /**
     * Takes the asked types' bits that the value grants.
     */
    public void updateVal(byte val) {
        // Bits of types not asked about are ignored, even when val grants them.
        for (DimMembPermType permType : permTypes) {
            if (permType.hasPerm(val)) {
                updateVal(permType);
            }
        }
    }

    public boolean hasAllPerm() {
        // True for an empty type list.
        for (DimMembPermType permType : permTypes) {
            if (!permType.hasPerm(permVal)) {
                return false;
            }
        }
        return true;
    }
}
