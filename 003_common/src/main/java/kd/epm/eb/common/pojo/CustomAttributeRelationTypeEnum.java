package kd.epm.eb.common.pojo;

/**
 * How several custom attribute conditions are joined: union or intersection.
 */
public enum CustomAttributeRelationTypeEnum {
    /**
     * Lowercase constants, so name() and valueOf use exactly these spellings.
     */
    union,
    intersection
}
