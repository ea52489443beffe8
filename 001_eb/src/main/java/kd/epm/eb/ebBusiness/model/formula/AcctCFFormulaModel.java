/*
 * Parses, rebuilds and runs a cash flow item formula. parseAssvalStr splits a pipe-separated
 * string into an item number followed by key/value pairs. The pairs go into asstNum and asstVal,
 * and when issync is true the item's id and name are read from gl_cashflowitem. unParse wraps
 * arrangeFormula's text in acctcf(...). query sends accountId with the book type, currency, org
 * and period to GlServiceHelper.getCashFlowAmount, so accountId must first be resolved by
 * parseAssvalStr with issync true or by getAccountItem.
 */
package kd.epm.eb.ebBusiness.model.formula;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.AcctTypeEnum;
import kd.epm.eb.ebBusiness.model.CashflowQueryParam;
import kd.epm.eb.ebBusiness.model.FormulaModel;
import kd.epm.eb.ebBusiness.model.GlServiceHelper;

/**
 * 公式现金流量
 *
 */
public class AcctCFFormulaModel extends FormulaModel {

    public AcctCFFormulaModel(String modelStr) {
        super(modelStr);
        formulaType = AcctTypeEnum.ACCTCF.index;
    }

    @Override
    public void parseAssvalStr(String formulastr, String assvalStr, boolean issync) {
        // A blank string returns at once and leaves the account number, id and both lists as they
        // were.
        if(StringUtils.isEmpty(assvalStr.trim())){
            return;
        }

        setAccountAndAssvalStr(assvalStr);

        // Each pipe becomes a pipe plus a space, so a trailing empty value still yields an element
        // after split. For example, "1001|a|" becomes "1001| a| " and splits into ["1001", " a", "
        // "], three elements, where a plain split would drop the last one.
        assvalStr = assvalStr.replaceAll("\\|", "\\| ");//保留split后的空值
        String[] values = assvalStr.split("\\|");
        if(values.length ==1){
            accountNumber = values[0];
        }else{
            // After the item number the elements must come in key/value pairs. "1001|a" gives two
            // elements, and (2-1)%2 is 1, so it is rejected.
            if((values.length-1)%2!=0){
                throw new KDBizException(ResManager.loadKDString("公式现金流量项目错误。", "AcctCFFormulaModel_1", "epm-eb-spread"));
            }
            accountNumber = values[0];
        }

        if(StringUtils.isEmpty(accountNumber)){
            throw new KDBizException(ResManager.loadKDString("公式现金流量项目编码不能为空。", "AcctCFFormulaModel_2", "epm-eb-spread"));
        }
        // The existence check and the lookup use the same number filter, so queryOne here is
        // expected to find the row.
        if(issync){
            QFilter acNumberFilter = new QFilter("number", "=", accountNumber);
            boolean hasItem = QueryServiceHelper.exists("gl_cashflowitem",new QFilter[] {acNumberFilter});
            if(!hasItem){
                throw new KDBizException(ResManager.loadKDString("公式现金流量项目不存在。", "AcctCFFormulaModel_4", "epm-eb-spread"));
            }
            DynamicObject account = QueryServiceHelper.queryOne("gl_cashflowitem","id,number,name",new QFilter[] {acNumberFilter});

            accountId = account.getLong("id");
            accountName = account.getString("name");
        }
        // i steps over pairs, and the pair check above guarantees values[i+1] exists. A blank
        // value is stored as "" so asstNum and asstVal stay index-aligned.
        for(int i=1;i<values.length;i+=2){
            asstNum.add(values[i]);
            if(StringUtils.isNotEmpty(values[i+1].trim())){
                asstVal.add(values[i+1].trim());
            }else{
                asstVal.add("");
            }
        }
    }

    @Override
    public String unParse() {
        StringBuilder formulastr = new StringBuilder();
        formulastr.append("acctcf(");
        formulastr.append(arrangeFormula());
        formulastr.append(')');

        return formulastr.toString();
    }


    @Override
    public List<Map<String, Object>> query() {
        // Only the single resolved item id is queried, and "cfitem" is selected besides the fetch
        // field.
        CashflowQueryParam param = new CashflowQueryParam();
        param.setCfitemIds(new long[] { accountId});
        param.setBookTypeId(getBookTypeId());
        param.setCurrencyId(getCurrencyId());
        param.setOrgId(getOrgid());
        param.setPeriodId(getPeriodId());
        param.addSelector(getFetchField());
        param.addSelector("cfitem");

        log.startWatch();
        log.info("取数公式:" + getFormulaStr() + ";取数类型:" + getFetchType() + ";请求参数:" + param);
        List<Map<String, Object>> result = GlServiceHelper.getCashFlowAmount(param);

        log.info("返回数据:" + (result == null ? "null" : result.toString()));
        return result;
    }

    @Override
    public void getAccountItem(long accounttable, long orgid){
        // Resolves the id and name by item number alone and throws when no row matches.
        QFilter acNumberFilter = new QFilter("number", "=", accountNumber);
        DynamicObject account = QueryServiceHelper.queryOne("gl_cashflowitem","id,number,name",new QFilter[] {acNumberFilter});
        if(account == null){
            throw new KDBizException(ResManager.loadKDString("现金流量项目不存在。", "AcctCFFormulaModel_3", "epm-eb-spread"));
        }
        accountId = account.getLong("id");
        accountName = account.getString("name");
    }

}
