/*
 * Carries the values of one t_eb_template record in boxed fields, each annotated with its column
 * name and, for most of the String fields, a maximum length. Each column has an f-prefixed
 * constant, the only one any annotation refers to, and beside it an unprefixed name equal to the
 * column name without the leading f, such as number for fnumber; fmodelid has two such names,
 * model and modelid. Setters store a value as given and return this, so a record is built by
 * chaining, and getters return null for anything not set. No accessor touches another field, so
 * the calls may come in any order.
 */
package kd.epm.eb.common.orm;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmColumnMaxLengthAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * Annotation arguments must be compile-time constants, so t_eb_template and every f-prefixed
 * constant referenced below must stay static final Strings initialised with literals; editing one
 * of those values renames the table or column the class is tagged with.
 */
@OrmTableAnnotation(value = EbTemplate.t_eb_template)
public class EbTemplate{

      /**
       * This follows the same split as the column pairs: eb_templateentity has no prefix, and the
       * t_-prefixed t_eb_template is the name the class annotation uses.
       */
      public final static String eb_templateentity = "eb_templateentity";
      public final static String t_eb_template = "t_eb_template";

      /**
       * Only fid is bound to idLong; id sits beside it, so changing id alters no annotation in
       * this class.
       */
      public final static String id = "id";
      public final static String fid = "fid";
    @OrmColumnAnnotation(value = EbTemplate.fid)
     private Long idLong ;

      public final static String number = "number";
      public final static String fnumber = "fnumber";
    /**
     * The limit of 100 is only recorded on the field. setNumberString stores a 101-character
     * String unchanged, and so does every other setter whose field declares a limit.
     */
    @OrmColumnAnnotation(value = EbTemplate.fnumber)
    @OrmColumnMaxLengthAnnotation(value = 100)
     private String numberString ;

      public final static String name = "name";
      public final static String fname = "fname";
    @OrmColumnAnnotation(value = EbTemplate.fname)
    @OrmColumnMaxLengthAnnotation(value = 100)
     private String nameString ;

      /**
       * Ids such as this one are boxed Long values, so an unset id reads back as null, not 0.
       */
      public final static String templatecatalogid = "templatecatalogid";
      public final static String ftemplatecatalogid = "ftemplatecatalogid";
    @OrmColumnAnnotation(value = EbTemplate.ftemplatecatalogid)
     private Long templatecatalogidLong ;

      public final static String usage = "usage";
      public final static String fusage = "fusage";
    /**
     * usage and templatetype further down share a declared limit of 30 characters.
     */
    @OrmColumnAnnotation(value = EbTemplate.fusage)
    @OrmColumnMaxLengthAnnotation(value = 30)
     private String usageString ;

      public final static String modifierid = "modifierid";
      public final static String fmodifierid = "fmodifierid";
    /**
     * modifierid, createorgid and creatorid are three independent Long fields; setting one never
     * fills in another.
     */
    @OrmColumnAnnotation(value = EbTemplate.fmodifierid)
     private Long modifieridLong ;

      public final static String createorgid = "createorgid";
      public final static String fcreateorgid = "fcreateorgid";
    @OrmColumnAnnotation(value = EbTemplate.fcreateorgid)
     private Long createorgidLong ;

      public final static String modifytime = "modifytime";
      public final static String fmodifytime = "fmodifytime";
    /**
     * modifytime, createtime, effectivedate and syncdate are all Long fields, so their getters
     * return a number, not a date object, and no conversion happens here.
     */
    @OrmColumnAnnotation(value = EbTemplate.fmodifytime)
     private Long modifytimeLong ;

      public final static String creatorid = "creatorid";
      public final static String fcreatorid = "fcreatorid";
    @OrmColumnAnnotation(value = EbTemplate.fcreatorid)
     private Long creatoridLong ;

      public final static String createtime = "createtime";
      public final static String fcreatetime = "fcreatetime";
    @OrmColumnAnnotation(value = EbTemplate.fcreatetime)
     private Long createtimeLong ;

      /**
       * model and the deprecated modelid are two different Strings placed beside fmodelid. A
       * reference to modelid still compiles and yields "modelid", never "model", and the compiler
       * issues a deprecation warning for it.
       */
      public final static String model = "model";
      @Deprecated
      public final static String modelid = "modelid";
      public final static String fmodelid = "fmodelid";
    @OrmColumnAnnotation(value = EbTemplate.fmodelid)
     private Long modelidLong ;

      public final static String group = "group";
      public final static String fgroup = "fgroup";
    /**
     * fgroup maps to a Long field, rptgroup below is also a Long, and rulegroup is a String, so
     * each group-like column is read through its own type.
     */
    @OrmColumnAnnotation(value = EbTemplate.fgroup)
     private Long groupLong ;

      public final static String templatetype = "templatetype";
      public final static String ftemplatetype = "ftemplatetype";
    @OrmColumnAnnotation(value = EbTemplate.ftemplatetype)
    @OrmColumnMaxLengthAnnotation(value = 30)
     private String templatetypeString ;

      public final static String sequence = "sequence";
      public final static String fsequence = "fsequence";
    /**
     * sequence is a boxed Long, so a record built without setSequenceLong returns null here, not
     * 0.
     */
    @OrmColumnAnnotation(value = EbTemplate.fsequence)
     private Long sequenceLong ;

      public final static String effectivedate = "effectivedate";
      public final static String feffectivedate = "feffectivedate";
    @OrmColumnAnnotation(value = EbTemplate.feffectivedate)
     private Long effectivedateLong ;

      public final static String data = "data";
      public final static String  fdata = "fdata";
    /**
     * fdata has no length annotation. It is one of four String columns without one, the others
     * being fspreadserial, frulegroup and ftemplatestylenumber.
     */
    @OrmColumnAnnotation(value = EbTemplate.fdata)
     private String dataString ;

      public final static String dataunit = "dataunit";
      public final static String fdataunit = "fdataunit";
    /**
     * The limit here is 2, the same as templatestatus. A three-character value such as "abc"
     * exceeds it, yet setDataunitString stores it as given.
     */
    @OrmColumnAnnotation(value = EbTemplate.fdataunit)
    @OrmColumnMaxLengthAnnotation(value = 2)
     private String dataunitString ;

      public final static String varbaseforeb = "varbaseforeb";
      public final static String  fvarbaseforeb = "fvarbaseforeb";
    /**
     * At 150, this is the largest length declared in the class.
     */
    @OrmColumnAnnotation(value = EbTemplate.fvarbaseforeb)
    @OrmColumnMaxLengthAnnotation(value = 150)
     private String varbaseforebString ;

      public final static String rptgroup = "rptgroup";
      public final static String frptgroup = "frptgroup";
    @OrmColumnAnnotation(value = EbTemplate.frptgroup)
     private Long rptgroupLong ;

      public final static String spreadserial = "spreadserial";
      public final static String fspreadserial = "fspreadserial";
    @OrmColumnAnnotation(value = EbTemplate.fspreadserial)
     private String spreadserialString ;

      public final static String rulegroup = "rulegroup";
      public final static String frulegroup = "frulegroup";
    /**
     * rulegroup is a String with no length limit, unlike the Long values behind fgroup and
     * frptgroup.
     */
    @OrmColumnAnnotation(value = EbTemplate.frulegroup)
     private String rulegroupString ;

      public final static String templatestatus = "templatestatus";
      public final static String ftemplatestatus = "ftemplatestatus";
    /**
     * templatestatus declares the same 2-character limit as dataunit.
     */
    @OrmColumnAnnotation(value = EbTemplate.ftemplatestatus)
    @OrmColumnMaxLengthAnnotation(value = 2)
     private String templatestatusString ;

      public final static String tempversion = "tempversion";
      public final static String ftempversion = "ftempversion";
    /**
     * tempversion allows 20 characters, more than the 2 allowed for status but fewer than the 30
     * allowed for usage and type.
     */
    @OrmColumnAnnotation(value = EbTemplate.ftempversion)
    @OrmColumnMaxLengthAnnotation(value = 20)
     private String tempversionString ;

      public final static String datasetid = "datasetid";
      public final static String fdatasetid = "fdatasetid";
    /**
     * datasetid is a Long like the other id columns, and nothing in this class checks that it
     * refers to an existing record.
     */
    @OrmColumnAnnotation(value =EbTemplate.fdatasetid)
     private Long datasetidLong ;

      public final static String isrelation = "isrelation";
      public final static String fisrelation = "fisrelation";
    /**
     * This is the first of seven String fields limited to 1 character; the others are isreadonly,
     * floatcalculate, runexaminewhenopen, runrulewhenopen, rptreadonly and virtualmodeswitch.
     * Because they are Strings, not Booleans, their getters return the stored text or null.
     */
    @OrmColumnAnnotation(value = EbTemplate.fisrelation)
    @OrmColumnMaxLengthAnnotation(value = 1)
     private String isrelationString ;

      public final static String dimrelationid = "dimrelationid";
      public final static String fdimrelationid = "fdimrelationid";
    @OrmColumnAnnotation(value = EbTemplate.fdimrelationid)
     private Long dimrelationidLong ;

      public final static String dimmemdefaultdisplaytype = "dimmemdefaultdisplaytype";
      public final static String fdimmemdefaultdisplaytype = "fdimmemdefaultdisplaytype";
    /**
     * This field is typed Long and bound to fdimmemdefaultdisplaytype. Its accessors take the
     * field name as it stands, getDimmemdefaultdisplaytypenull and
     * setDimmemdefaultdisplaytypenull, unlike the type-suffixed names used elsewhere in the class.
     */
    @OrmColumnAnnotation(value = EbTemplate.fdimmemdefaultdisplaytype)
     private Long dimmemdefaultdisplaytypenull ;

      public final static String isreadonly = "isreadonly";
      public final static String fisreadonly = "fisreadonly";
    /**
     * isreadonly and rptreadonly are separate columns, each with its own 1-character field and its
     * own accessors.
     */
    @OrmColumnAnnotation(value = EbTemplate.fisreadonly)
    @OrmColumnMaxLengthAnnotation(value = 1)
     private String isreadonlyString ;
      public final static String  floatcalculate  = "floatcalculate";
      public final static String   ffloatcalculate  = "ffloatcalculate";
     /**
      * This uses the same 1-character limit as isreadonly above.
      */
     @OrmColumnAnnotation(value = EbTemplate.ffloatcalculate)
     @OrmColumnMaxLengthAnnotation(value = 1)
     private  String floatcalculateString;

    public final static String  syncstatus  = "syncstatus";
    public final static String   fsyncstatus  = "fsyncstatus";
    /**
     * fsyncstatus, with a limit of 50, and fsyncdate, as a Long, are also declared under the same
     * names in EbDataset.
     */
    @OrmColumnAnnotation(value = EbTemplate.fsyncstatus)
    @OrmColumnMaxLengthAnnotation(value = 50)
    private  String syncstatusString;

    public final static String  syncdate  = "syncdate";
    public final static String   fsyncdate  = "fsyncdate";
    @OrmColumnAnnotation(value = EbTemplate.fsyncdate)
    private  Long syncdateLong;

    public final static String  syncmainnumber  = "syncmainnumber";
    public final static String   fsyncmainnumber  = "fsyncmainnumber";
    /**
     * syncmainnumber shares the 50-character limit of syncstatus.
     */
    @OrmColumnAnnotation(value = EbTemplate.fsyncmainnumber)
    @OrmColumnMaxLengthAnnotation(value = 50)
    private  String syncmainnumberString;

    public final static String   runexaminewhenopen   = "runexaminewhenopen";
    public final static String   frunexaminewhenopen    = "frunexaminewhenopen";
    /**
     * runexaminewhenopen and runrulewhenopen are two independent 1-character columns; setting one
     * leaves the other null unless it is set too.
     */
    @OrmColumnAnnotation(value = EbTemplate.frunexaminewhenopen)
    @OrmColumnMaxLengthAnnotation(value = 1)
    private  String runexaminewhenopenString;

    public final static String   runrulewhenopen   = "runrulewhenopen";
    public final static String   frunrulewhenopen    = "frunrulewhenopen";
    @OrmColumnAnnotation(value = EbTemplate.frunrulewhenopen)
    @OrmColumnMaxLengthAnnotation(value = 1)
    private  String runrulewhenopenString;

    public final static String   rptreadonly   = "rptreadonly";
    public final static String   frptreadonly    = "frptreadonly";
    @OrmColumnAnnotation(value = EbTemplate.frptreadonly)
    @OrmColumnMaxLengthAnnotation(value = 1)
    private  String rptreadonlyString;

    public static final String virtualmodeswitch = "virtualmodeswitch";
    public static final String fvirtualmodeswitch = "fvirtualmodeswitch";
    /**
     * The limit is 1, the same as the other single-character Strings above.
     */
    @OrmColumnAnnotation(value = EbTemplate.fvirtualmodeswitch)
    @OrmColumnMaxLengthAnnotation(value = 1)
    private String virtualmodeswitchString;
    public static final String templatestylenumber = "templatestylenumber";
    public static final String ftemplatestylenumber = "ftemplatestylenumber";
    /**
     * templatestylenumber is a String with no length annotation, the last of the four such
     * columns.
     */
    @OrmColumnAnnotation(value = EbTemplate.ftemplatestylenumber)
    private String templatestylenumberString;

    /**
     * Getters return the field directly, with no default. An unset idLong returns null, so
     * unboxing it to a long throws a NullPointerException.
     */
    public Long getIdLong() {
        return idLong;
    }

    /**
     * Every setter returns this: new EbTemplate().setIdLong(1L).setNumberString("T1") yields one
     * object with two fields set and all the others null.
     */
    public EbTemplate setIdLong(Long idLong) {
        this.idLong = idLong;
        return this;
    }

    public String getNumberString() {
        return numberString;
    }

    public EbTemplate setNumberString(String numberString) {
        this.numberString = numberString;
        return this;
    }

    public String getNameString() {
        return nameString;
    }

    public EbTemplate setNameString(String nameString) {
        this.nameString = nameString;
        return this;
    }

    public Long getTemplatecatalogidLong() {
        return templatecatalogidLong;
    }

    public EbTemplate setTemplatecatalogidLong(Long templatecatalogidLong) {
        this.templatecatalogidLong = templatecatalogidLong;
        return this;
    }

    public String getUsageString() {
        return usageString;
    }

    public EbTemplate setUsageString(String usageString) {
        this.usageString = usageString;
        return this;
    }

    public Long getModifieridLong() {
        return modifieridLong;
    }

    public EbTemplate setModifieridLong(Long modifieridLong) {
        this.modifieridLong = modifieridLong;
        return this;
    }

    public Long getCreateorgidLong() {
        return createorgidLong;
    }

    public EbTemplate setCreateorgidLong(Long createorgidLong) {
        this.createorgidLong = createorgidLong;
        return this;
    }

    public Long getModifytimeLong() {
        return modifytimeLong;
    }

    public EbTemplate setModifytimeLong(Long modifytimeLong) {
        this.modifytimeLong = modifytimeLong;
        return this;
    }

    public Long getCreatoridLong() {
        return creatoridLong;
    }

    public EbTemplate setCreatoridLong(Long creatoridLong) {
        this.creatoridLong = creatoridLong;
        return this;
    }

    public Long getCreatetimeLong() {
        return createtimeLong;
    }

    public EbTemplate setCreatetimeLong(Long createtimeLong) {
        this.createtimeLong = createtimeLong;
        return this;
    }

    public Long getModelidLong() {
        return modelidLong;
    }

    /**
     * This sets the field bound to fmodelid; neither model nor modelid plays any part here.
     */
    public EbTemplate setModelidLong(Long modelidLong) {
        this.modelidLong = modelidLong;
        return this;
    }

    public Long getGroupLong() {
        return groupLong;
    }

    public EbTemplate setGroupLong(Long groupLong) {
        this.groupLong = groupLong;
        return this;
    }

    public String getTemplatetypeString() {
        return templatetypeString;
    }

    public EbTemplate setTemplatetypeString(String templatetypeString) {
        this.templatetypeString = templatetypeString;
        return this;
    }

    public Long getSequenceLong() {
        return sequenceLong;
    }

    public EbTemplate setSequenceLong(Long sequenceLong) {
        this.sequenceLong = sequenceLong;
        return this;
    }

    public Long getEffectivedateLong() {
        return effectivedateLong;
    }

    public EbTemplate setEffectivedateLong(Long effectivedateLong) {
        this.effectivedateLong = effectivedateLong;
        return this;
    }

    public String getDataString() {
        return dataString;
    }

    /**
     * dataString has no declared limit, and this setter stores text of any size as given.
     */
    public EbTemplate setDataString(String dataString) {
        this.dataString = dataString;
        return this;
    }

    public String getDataunitString() {
        return dataunitString;
    }

    public EbTemplate setDataunitString(String dataunitString) {
        this.dataunitString = dataunitString;
        return this;
    }

    public String getVarbaseforebString() {
        return varbaseforebString;
    }

    public EbTemplate setVarbaseforebString(String varbaseforebString) {
        this.varbaseforebString = varbaseforebString;
        return this;
    }

    public Long getRptgroupLong() {
        return rptgroupLong;
    }

    public EbTemplate setRptgroupLong(Long rptgroupLong) {
        this.rptgroupLong = rptgroupLong;
        return this;
    }

    public String getSpreadserialString() {
        return spreadserialString;
    }

    public EbTemplate setSpreadserialString(String spreadserialString) {
        this.spreadserialString = spreadserialString;
        return this;
    }

    public String getRulegroupString() {
        return rulegroupString;
    }

    public EbTemplate setRulegroupString(String rulegroupString) {
        this.rulegroupString = rulegroupString;
        return this;
    }

    public String getTemplatestatusString() {
        return templatestatusString;
    }

    public EbTemplate setTemplatestatusString(String templatestatusString) {
        this.templatestatusString = templatestatusString;
        return this;
    }

    public String getTempversionString() {
        return tempversionString;
    }

    public EbTemplate setTempversionString(String tempversionString) {
        this.tempversionString = tempversionString;
        return this;
    }

    public Long getDatasetidLong() {
        return datasetidLong;
    }

    public EbTemplate setDatasetidLong(Long datasetidLong) {
        this.datasetidLong = datasetidLong;
        return this;
    }

    public String getIsrelationString() {
        return isrelationString;
    }

    public EbTemplate setIsrelationString(String isrelationString) {
        this.isrelationString = isrelationString;
        return this;
    }

    public Long getDimrelationidLong() {
        return dimrelationidLong;
    }

    public EbTemplate setDimrelationidLong(Long dimrelationidLong) {
        this.dimrelationidLong = dimrelationidLong;
        return this;
    }

    public Long getDimmemdefaultdisplaytypenull() {
        return dimmemdefaultdisplaytypenull;
    }

    /**
     * The setter is named after the field as it stands, and passing null clears the value.
     */
    public EbTemplate setDimmemdefaultdisplaytypenull(Long dimmemdefaultdisplaytypenull) {
        this.dimmemdefaultdisplaytypenull = dimmemdefaultdisplaytypenull;
        return this;
    }

    public String getIsreadonlyString() {
        return isreadonlyString;
    }

    public EbTemplate setIsreadonlyString(String isreadonlyString) {
        this.isreadonlyString = isreadonlyString;
        return this;
    }

    public String getFloatcalculateString() {
        return floatcalculateString;
    }

    public EbTemplate setFloatcalculateString(String floatcalculateString) {
        this.floatcalculateString = floatcalculateString;
        return this;
    }

    public String getSyncstatusString() {
        return syncstatusString;
    }

    public EbTemplate setSyncstatusString(String syncstatusString) {
        this.syncstatusString = syncstatusString;
        return this;
    }

    public Long getSyncdateLong() {
        return syncdateLong;
    }

    public EbTemplate setSyncdateLong(Long syncdateLong) {
        this.syncdateLong = syncdateLong;
        return this;
    }

    public String getSyncmainnumberString() {
        return syncmainnumberString;
    }

    public EbTemplate setSyncmainnumberString(String syncmainnumberString) {
        this.syncmainnumberString = syncmainnumberString;
        return this;
    }

    public String getRunexaminewhenopenString() {
        return runexaminewhenopenString;
    }

    public EbTemplate setRunexaminewhenopenString(String runexaminewhenopenString) {
        this.runexaminewhenopenString = runexaminewhenopenString;
        return this;
    }

    public String getRunrulewhenopenString() {
        return runrulewhenopenString;
    }

    public EbTemplate setRunrulewhenopenString(String runrulewhenopenString) {
        this.runrulewhenopenString = runrulewhenopenString;
        return this;
    }

    public String getRptreadonlyString() {
        return rptreadonlyString;
    }

    public EbTemplate setRptreadonlyString(String rptreadonlyString) {
        this.rptreadonlyString = rptreadonlyString;
        return this;
    }

    public String getVirtualmodeswitchString() {
        return virtualmodeswitchString;
    }

    public EbTemplate setVirtualmodeswitchString(String virtualmodeswitchString) {
        this.virtualmodeswitchString = virtualmodeswitchString;
        return this;
    }

    public String getTemplatestylenumberString() {
        return templatestylenumberString;
    }

    /**
     * Like the other setters, this one neither trims nor checks its argument, and a null clears
     * the field.
     */
    public EbTemplate setTemplatestylenumberString(String templatestylenumberString) {
        this.templatestylenumberString = templatestylenumberString;
        return this;
    }
}
