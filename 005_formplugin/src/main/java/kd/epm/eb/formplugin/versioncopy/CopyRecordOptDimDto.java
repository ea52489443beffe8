/*
 * Carries one copy record's exeDim dimension key, its member list and a dataset name. The message
 * list plugin parses a record's account text into this type with fastjson, so the parse fills it
 * through these setters.
 */
package kd.epm.eb.formplugin.versioncopy;

import java.util.List;

public class CopyRecordOptDimDto {

    private String exeDim;

    private List<String> memberList;

    private String datasetName;



    /**
     * The no-argument constructor lets fastjson create an instance before it sets any fields.
     */
    public CopyRecordOptDimDto(){}

    public CopyRecordOptDimDto(String exeDim, List<String> memberList){
        this.exeDim = exeDim;
        this.memberList = memberList;
    }

    public CopyRecordOptDimDto(String exeDim, List<String> memberList,String datasetName) {
        this.exeDim = exeDim;
        this.memberList = memberList;
        this.datasetName = datasetName;
    }

    public String getExeDim() {
        return exeDim;
    }

    public void setExeDim(String exeDim) {
        this.exeDim = exeDim;
    }

    public List<String> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<String> memberList) {
        this.memberList = memberList;
    }

    public String getDatasetName() {
        return datasetName;
    }

    public void setDatasetName(String datasetName) {
        this.datasetName = datasetName;
    }
}
