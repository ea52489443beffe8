package kd.epm.eb.ebBusiness.sql;

public class MDResultSet {
}
