/*
 * Base for cached metadata objects, holding id, number, name and a sort sequence, with a clone
 * that carries those four values onto the copy.
 */
package kd.epm.eb.common.cache.impl;

import java.io.Serializable;

import kd.epm.eb.common.cache.face.ICache;
import kd.sdk.annotation.SdkDeprecated;

import org.jetbrains.annotations.NotNull;

/**
 * 对象标识抽像类
 */
public abstract class BaseCache implements ICache, Cloneable, Serializable {
    private static final  long serialVersionUID = 602035461548813822L;

    private Long   id     = null;
    @SdkDeprecated
    public final void setId(Long id) {
        this.id = id;
    }
    public final Long getId() {
        return this.id;
    }

    private String number = null;
    @SdkDeprecated
    public final void setNumber(String number) {
        this.number = number;
    }
    @SdkDeprecated
    public final String getNumber() {
    	return this.number;
    }

    private String name = null;
    public void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return this.name;
    }

    /**
     * Starts at 0 and must not be set to null, because getSeq unboxes it to int.
     */
    private Integer  seq  = 0;
    public final void setSeq(@NotNull Integer seq) {
        this.seq = seq;
    }

    public final int getSeq() {
        return this.seq;
    }


    /**
     * Copies the four fields onto the super.clone result. Since the class implements Cloneable, a
     * CloneNotSupportedException is not expected and is wrapped in an InternalError.
     */
    @Override
    public Object clone() {
        try {
            BaseCache clone = (BaseCache) super.clone();
            clone.setId(this.getId());
            clone.setNumber(this.getNumber());
            clone.setName(this.getName());
            clone.setSeq(this.getSeq());
            return clone;
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex);
        }
    }
}
