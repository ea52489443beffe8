package kd.epm.eb.ebBusiness.serviceHelper;

public class OlapServiceHelper {
}
