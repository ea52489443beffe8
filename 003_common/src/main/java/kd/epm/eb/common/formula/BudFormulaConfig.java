/*
 * Budget-type formula configuration. It adds a model, a dataset and an ordered map of dimension
 * members to AcctFormulaConfig, and sets the type to "VBud". toString renders all of this as
 * formula call text.
 */
package kd.epm.eb.common.formula;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.pojo.DimViewMember;
import kd.epm.eb.common.utils.StringUtils;

public class BudFormulaConfig extends AcctFormulaConfig {

    private BasedataPojo model;
    private BasedataPojo dataset;
    /**
     * The LinkedHashMap keeps insertion order, which fixes the order of dimension arguments in
     * toString. The setter replaces the map wholesale; a null map would make toString throw
     * NullPointerException at forEach.
     */
    private Map<String, DimViewMember> dimMembers = new LinkedHashMap<>(16);

    public BudFormulaConfig() {
        setType("VBud");
    }

    public String getModelNum() {
        // A missing model yields "", so the text becomes "Model." with nothing after it. The same
        // holds for the dataset below.
        return null == model ? "" : model.getNumber();
    }

    public BasedataPojo getModel() {
        return model;
    }

    public BasedataPojo getDataset() {
        return dataset;
    }

    public void setModel(BasedataPojo model) {
        this.model = model;
    }

    public String getDatasetNum() {
        return null == dataset ? "" : dataset.getNumber();
    }

    public void setDataset(BasedataPojo dataset) {
        this.dataset = dataset;
    }

    public Map<String, DimViewMember> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(Map<String, DimViewMember> dimMembers) {
        this.dimMembers = dimMembers;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.getType()).append('(');
        sb.append("\"Model.").append(getModelNum()).append("\",");
        sb.append("\"Cube.").append(getDatasetNum()).append("\",");

        // For model M, cube C and dimension "Entity" with member "E1" and no view, the output is
        // VBud("Model.M","Cube.C","Entity.E1",. With view "V1" the argument becomes
        // "Entity-V1&E1".
        dimMembers.forEach((dimNum, member) -> {
            // A null member, or a null member number, prints an empty member number. A null or
            // empty view number picks the dot form.
            String memberNumber = null == member || null == member.getNumber() ? "" : member.getNumber();
            String viewNumber = null == member ? "" : member.getViewNumber();

            if (StringUtils.isNotEmpty(viewNumber)) {
                sb.append("\"").append(dimNum).append('-').append(viewNumber).append('&').append(memberNumber).append("\",");
            } else {
                sb.append("\"").append(dimNum).append('.').append(memberNumber).append("\",");
            }
        });

        // Replaces the final comma with the closing parenthesis. This also works with an empty
        // map, because the Cube argument always ends in a comma.
        sb.setCharAt(sb.length() - 1, ')');

        return sb.toString();
    }
}
