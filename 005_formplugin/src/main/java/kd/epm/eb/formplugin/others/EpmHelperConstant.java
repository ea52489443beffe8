/*
 * Key strings shared by the helper form's plugin: the toolbar item keys that
 * `EpmHelperPlugin.itemClick` matches, the input and output large text fields it reads and writes,
 * and the `showpath` parameter key.
 */
package kd.epm.eb.formplugin.others;

public interface EpmHelperConstant {

    String epm_helper                   = "epm_helper";


    String toolbarap                    = "toolbarap";
    String btn_epm_manifest             = "btn_epm_manifest";
    String btn_olap_manifest            = "btn_olap_manifest";
    String btn_epmbd_manifest           = "btn_epmbd_manifest";


    String btn_manifest                 = "btn_manifest";
    String input_largetextfield         = "input_largetextfield";
    String output_largetextfield        = "output_largetextfield";

    String input_advcontoolbarap        = "input_advcontoolbarap";
    String output_advcontoolbarap       = "output_advcontoolbarap";
    String showpath = "showpath";
}
