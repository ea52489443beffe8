package kd.epm.eb.common.formula;

import java.io.Serializable;

/**
 * Base of a parsed fetch-data formula (for example VBud(...)): holds the formula type, the name in
 * front of the bracket. Subclasses add their parameters and render themselves with toString.
 */
public class AcctFormulaConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // The base form renders no parameters: type VBud gives "VBud()", and a null type gives
        // "null()".
        return type + "()";
    }
}
