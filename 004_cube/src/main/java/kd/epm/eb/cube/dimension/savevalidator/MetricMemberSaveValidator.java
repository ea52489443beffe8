/*
 * Runs the shared member save checks, then checks the number of the first entity being saved
 * through a MemberValidator obtained for that member's dimension. The model and dimension are
 * looked up from the model cache using the entity's model and dimension ids. The member id, number
 * and show number are copied into a MemberVO for the check. Any exception from the check is logged
 * and becomes an error message on that entity.
 */
package kd.epm.eb.cube.dimension.savevalidator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.olap.service.view.bean.vo.MemberVO;
import kd.epm.eb.olap.service.view.valid.MemberValidator;

/**
 * 指标成员保存校验器.
 */
public class MetricMemberSaveValidator extends BaseMemberSaveValidator {

	public static final Log log = LogFactory.getLog(MetricMemberSaveValidator.class);

	@Override
	public void validate() {

		super.validate();

		// Only the first data entity is examined, so in a batch save the later entities get no
		// number check here.
		ExtendedDataEntity dataEntities = this.getDataEntities()[0];
		DynamicObject dot = dataEntities.getDataEntity();
		long model=dot.getLong("model.id");
		long dimensionIdLong = dot.getLong("dimension.id");
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);
		Dimension dimension = modelCacheHelper.getDimension(dimensionIdLong);
		String dimensionNumber = dimension.getNumber();
		// The cache and dimension lookups above sit outside the try, so exceptions from them
		// propagate rather than becoming error messages.
		try {

			long memberIdLong = dot.getLong("id");
			String number = dot.getString("number");
			String showNumber = dot.getString("shownumber");

			MemberValidator validator = MemberValidator.getValidator(modelCacheHelper, dimensionNumber, 0L);

			MemberVO memberVO = new MemberVO();
			memberVO.setMemberId(memberIdLong);
			memberVO.setNumber(number);
			memberVO.setShowNumber(showNumber);

			validator.validNumber(memberVO);

		} catch (Exception e) {
			log.error(e);
			addErrorMessage(dataEntities, e.getMessage());
		}
	}
}
