package kd.epm.eb.ebBusiness.model;

public class GlServiceHelper {
}
