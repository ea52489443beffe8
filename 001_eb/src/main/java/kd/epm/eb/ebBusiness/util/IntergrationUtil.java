package kd.epm.eb.ebBusiness.util;

public class IntergrationUtil {
}
