package kd.epm.eb.ebBusiness.model;

public class AbstractFormula {
}
