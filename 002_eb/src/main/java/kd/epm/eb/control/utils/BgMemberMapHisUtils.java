/*
 * Records a bill field value that could not be found as a member of a model, keyed by model, bill
 * entity, field, dimension and member number. Each call looks up the record for that key. If there
 * is none, a new one is created with a zero count. Then every call refreshes the member name and
 * the modify time, adds one to the count, and saves.
 */
package kd.epm.eb.control.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 成员映射历史（eb_bgmembermaphis）：单据字段上的值在体系里找不到成员时记一笔（体系、单据、字段、维度、成员编码与名称），
 * 同一组合再出现时只更新最近时间和次数，供维护成员映射时查看。
 */
public class BgMemberMapHisUtils {

	public static final String ENTITY = "eb_bgmembermaphis";

	private BgMemberMapHisUtils() {
	}

	public static void write(Long modelId, String entityNumber, String prop, Member member) {
		// Calls without a model, a member, or a member number record nothing.
		if (modelId == null || member == null || StringUtils.isEmpty(member.getNumber())) {
			return;
		}
		String dimension = member.getDimension() == null ? null : member.getDimension().getNumber();
		QFilter filter = new QFilter("model", "=", modelId);
		// Null entity, field and dimension are stored and matched as empty strings, so a null and
		// an empty value share one record.
		filter.and(new QFilter("entitynumber", "=", entityNumber == null ? "" : entityNumber));
		filter.and(new QFilter("prop", "=", prop == null ? "" : prop));
		filter.and(new QFilter("dimension", "=", dimension == null ? "" : dimension));
		filter.and(new QFilter("membernumber", "=", member.getNumber()));
		DynamicObject his = BusinessDataServiceHelper.loadSingle(ENTITY, "id,model,entitynumber,prop,dimension,membernumber,membername,times,createtime,modifytime",
				new QFilter[] { filter });
		Date now = new Date();
		if (his == null) {
			his = BusinessDataServiceHelper.newDynamicObject(ENTITY);
			his.set("model", modelId);
			his.set("entitynumber", entityNumber == null ? "" : entityNumber);
			his.set("prop", prop == null ? "" : prop);
			his.set("dimension", dimension == null ? "" : dimension);
			his.set("membernumber", member.getNumber());
			his.set("createtime", now);
			// A new record starts at 0 so the shared increment below gives 1. The third write for
			// one key leaves times at 3.
			his.set("times", 0);
		}
		// The name is overwritten each time, so the record shows the latest name seen for that
		// number.
		his.set("membername", member.getName());
		his.set("modifytime", now);
		his.set("times", his.getInt("times") + 1);
		SaveServiceHelper.save(new DynamicObject[] { his });
	}
}
