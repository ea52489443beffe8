/*
 * Tests ErpReceiveHelper against seeded target data. Each test saves a model, dimension and
 * members through the helpers, then calls receive(). receive() saves a to-do record, a receive row
 * and a scheme notice, and builds a context that maps the origin dimension onto the target one.
 * The test then runs createReceiveData or validateReceiveData, sometimes after
 * ErpDimensionMemberInitServiceImpl.afterSave, and reads the result back by loadSingle or SQL. Ids
 * are derived from the notice id, model id and view id, so several tests adjust seeded rows by
 * those derived ids. Snapshots are JSON strings inside maps.
 */
package kd.epm.eb.business.erp.receive.end;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.ReceiveTypeEnum;
import kd.epm.eb.business.erp.receive.init.ErpDimensionMemberInitServiceImpl;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;

/**
 * Receiving member snapshots of a scheme batch into a target model.
 */
public class ErpReceiveHelperTest {

	/**
	 * A received budget period generates its year below the BudgetPeriod root; as the model's
	 * periods start in April, so do the new ones. The notice is then marked as confirmed.
	 */
	@Test
	public void receivedPeriodCreatesYearOnModelStart() {
		// originDimId is the dimension id in the distributing model; receive() maps it onto dimId.
		long modelId = 9101L, dimId = 9102L, rootId = 9103L, originDimId = 8102L;
		DynamicObject model = newObject("epm_model", modelId);
		DynamicObject dim = newDimension(dimId, modelId, "BudgetPeriod", "epm_bperiodmembertree");
		DynamicObject root = newMember("epm_bperiodmembertree", rootId, modelId, dimId, "BudgetPeriod", "BudgetPeriod");
		// FY2025.M01 runs through April 2024, which tells the receiver that the model's fiscal
		// years begin in April.
		DynamicObject m01 = newMember("epm_bperiodmembertree", 9106L, modelId, dimId, "FY2025.M01", "BudgetPeriod!FY2025!FY2025.M01");
		m01.set("level", 5);
		m01.set("startdate", date(2024, 4, 1));
		m01.set("enddate", date(2024, 4, 30));
		Map<String, Object> member = new HashMap<>();
		member.put("id", 7001L);
		// FY2026 begins in April 2025, so its second month is May 2025, the dates asserted below.
		member.put("number", "FY2026.M02");
		Map<String, Object> snapshot = new HashMap<>();
		snapshot.put("member", JSON.toJSONString(member));
		SaveServiceHelper.save(new DynamicObject[] {model, dim, root, m01});
		// Origin view 0 and tips "0" are passed as they stand; the snapshot holds only a member,
		// with no view member.
		ReceiveSchemeContext context = receive(9100L, modelId, originDimId, dimId, 0L, 7001L, "FY2026.M02", "0", snapshot);

		ErpReceiveHelper.createReceiveData(context);

		DynamicObject m02 = BusinessDataServiceHelper.loadSingle("epm_bperiodmembertree", "id,number,startdate,enddate",
				new QFilter("model", "=", modelId).and("number", "=", "FY2026.M02").toArray());
		assertNotNull(m02);
		// The helper takes 1-based months, so this is 1 May 2025.
		assertEquals(date(2025, 5, 1), m02.getDate("startdate"));
		assertEquals(date(2025, 5, 31), m02.getDate("enddate"));
		// The notice is loaded by its own id 9100, which receive() saved.
		assertEquals(McSchemeNoticeStatusEnum.FINISH_CONFIRM.getValue(),
				BusinessDataServiceHelper.loadSingle(9100L, "epbs_mc_schemenotice").getString("confirmstatus"));
	}

	/**
	 * A new member of a user-defined dimension is written to the member table and, below the root,
	 * to the view of the business model's view group.
	 */
	@Test
	public void receivedMemberIsInsertedWithItsViewMember() {
		long modelId = 9201L, dimId = 9202L, rootId = 9203L, originDimId = 8202L, viewId = 9211L;
		DynamicObject model = newObject("epm_model", modelId);
		DynamicObject dim = newDimension(dimId, modelId, "UD1", "epm_userdefinedmembertree");
		dim.set("shortnumber", "U1");
		DynamicObject root = newMember("epm_userdefinedmembertree", rootId, modelId, dimId, "UD1", "UD1");
		root.set("shownumber", "UD1");
		SaveServiceHelper.save(new DynamicObject[] {model, dim, root});
		// The root's view member gets membersource "1" here; the entity test passes "0".
		saveView(modelId, dimId, rootId, "UD1", viewId, "U1001", "1");
		Map<String, String> name = new HashMap<>();
		name.put("zh_CN", "Product 1");
		Map<String, Object> member = new HashMap<>();
		member.put("id", 7101L);
		member.put("number", "P01");
		member.put("shownumber", "P01");
		member.put("name", name);
		member.put("isleaf", true);
		member.put("dseq", 1);
		member.put("enable", true);
		// The view member copies the member's fields, then takes its own id 7102 and points
		// memberid at 7101.
		Map<String, Object> viewMember = new HashMap<>(member);
		viewMember.put("id", 7102L);
		viewMember.put("memberid", 7101L);
		Map<String, Object> snapshot = new HashMap<>();
		snapshot.put("member", JSON.toJSONString(member));
		snapshot.put("viewMember", JSON.toJSONString(viewMember));
		snapshot.put("viewId", 8211L);
		ReceiveSchemeContext context = receive(9200L, modelId, originDimId, dimId, 8211L, 7101L, "P01",
				ReceiveTypeEnum.NEEDNEW.getValue(), snapshot);
		context.addMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), 8211L, viewId);

		ErpReceiveHelper.createReceiveData(context);

		// the member table holds the saved root too (entity and table are one): the received member is the other row
		Row memberRow = queryOne("select fid, fnumber, flongnumber from t_eb_structofdefined where fmodelid = ? and fid <> ?", modelId, rootId);
		assertEquals("P01", memberRow.getString("fnumber"));
		assertEquals("UD1!P01", memberRow.getString("flongnumber"));
		// The view row is found by the fid that the receive gave the new member.
		Row viewRow = queryOne("select flongnumber, fparentid from t_eb_viewmember where fmemberid = ?", memberRow.getLong("fid"));
		assertEquals("UD1!P01", viewRow.getString("flongnumber"));
		// The root's view member has id view id + 1, here 9212, as saveView sets it up.
		assertEquals(Long.valueOf(viewId + 1), viewRow.getLong("fparentid"));
	}

	/**
	 * A second notice of a received scheme: the init stage maps its data-type member by number onto
	 * the one the target holds (a mapping to check), and the receive renames it.
	 */
	@Test
	public void secondNoticeRenamesTheMappedMember() {
		long modelId = 9301L, dimId = 9302L, originDimId = 8302L, forecastId = 9305L;
		// The DataType root gets id model id + 2, here 9303, and becomes Forecast's parent.
		DynamicObject root = saveDataType(modelId, dimId);
		DynamicObject forecast = newMember("epm_datatypemembertree", forecastId, modelId, dimId, "Forecast", "DataType!Forecast");
		// The target's current name differs from the name in the snapshot, so a rename is visible
		// in the assertion.
		forecast.set("name", new LocaleString("zh_CN", "预测数"));
		forecast.set("parent", root);
		SaveServiceHelper.save(new DynamicObject[] {forecast});
		// Blank tips leave the mapping decision to the init stage.
		ReceiveSchemeContext context = receive(9300L, modelId, originDimId, dimId, 0L, 7301L, "Forecast", "",
				dataTypeSnapshot(7301L, "Forecast", "预测"));
		context.getMcSchemeNoticeBean().setStatus("1");

		// afterSave receives this same bean, so it sees the status set above. It must run before
		// createReceiveData so that the mapping by number exists when the receive runs.
		new ErpDimensionMemberInitServiceImpl().afterSave(context, ModelCacheContext.getOrCreate(modelId),
				BizEntityLoadProperty.MEMBER_VIEWMEMBER, context.getMcSchemeNoticeBean());
		ErpReceiveHelper.createReceiveData(context);

		// Names are read from the language table row for zh_CN.
		assertEquals("预测", queryOne("select fname from t_eb_structofdatetype_l where fid = ? and flocaleid = ?", forecastId, "zh_CN")
				.getString("fname"));
	}

	/** Two received members that the receiver maps onto one member of the target are refused. */
	@Test
	public void twoMembersMappedOntoOneAreRefused() {
		long modelId = 9401L, dimId = 9402L, originDimId = 8402L, planId = 9405L;
		DynamicObject root = saveDataType(modelId, dimId);
		DynamicObject plan = newMember("epm_datatypemembertree", planId, modelId, dimId, "Plan", "DataType!Plan");
		plan.set("parent", root);
		plan.set("isleaf", true);
		SaveServiceHelper.save(new DynamicObject[] {plan});
		// Both rows are marked as already mapped, so validation looks at their mapping targets.
		String mapped = ReceiveTypeEnum.SETEDMAPPING.getValue();
		ReceiveSchemeContext context = receive(9400L, modelId, originDimId, dimId, 0L, 7401L, "F1", mapped, dataTypeSnapshot(7401L, "F1", "F1"));
		// The second row gets id 9410 and to-do 9411, and reuses the first row's origin dimension
		// and view.
		addRow(context, 9410L, 7402L, "F2", mapped, dataTypeSnapshot(7402L, "F2", "F2"));
		// Batch 9401 is notice 9400 + 1. Every row of it is pointed at Plan, which makes two
		// received members share one target.
		DB.execute(DBRoute.of("epm"), "update t_eb_receive_data set fmappingrelation = ? where fbatchid = ?", planId, 9401L);

		// Only validation runs, and exactly one message is expected for the shared target.
		assertEquals(Collections.singletonList("维度“DataType”，维度成员“Plan”，已经存在相同的映射关系。"),
				ErpReceiveHelper.validateReceiveData(context));
	}

	/** A received entity member goes below the received member that is its parent, not below the root. */
	@Test
	public void receivedEntityMemberKeepsItsParent() {
		long modelId = 9501L, dimId = 9502L, rootId = 9503L, originDimId = 8502L, viewId = 9511L;
		DynamicObject model = newObject("epm_model", modelId);
		DynamicObject dim = newDimension(dimId, modelId, "Entity", "epm_entitymembertree");
		DynamicObject root = newMember("epm_entitymembertree", rootId, modelId, dimId, "Entity", "Entity");
		SaveServiceHelper.save(new DynamicObject[] {model, dim, root});
		saveView(modelId, dimId, rootId, "Entity", viewId, "E001", "0");
		// The origin member ids are view member ids: 7501 + 10 = 7511 for E01 and 7502 + 10 = 7512
		// for E0101. E01's parent 7500 is not received, so it goes below the root.
		ReceiveSchemeContext context = receive(9500L, modelId, originDimId, dimId, 8511L, 7511L, "E01",
				ReceiveTypeEnum.NEEDNEW.getValue(), entitySnapshot(7501L, "E01", 7500L, 7510L));
		addRow(context, 9520L, 7512L, "E0101", ReceiveTypeEnum.NEEDNEW.getValue(), entitySnapshot(7502L, "E0101", 7501L, 7511L));
		// saveReceiveRow writes origin parent 0, so this links E0101's row to E01's origin id
		// 7511.
		DB.execute(DBRoute.of("epm"), "update t_eb_receive_data set foriginparentid = ? where fid = ?", 7511L, 9520L);
		context.addMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), 8511L, viewId);

		ErpReceiveHelper.createReceiveData(context);

		Row e01 = queryOne("select fid from t_eb_structofent where fmodelid = ? and fnumber = ?", modelId, "E01");
		Row e0101 = queryOne("select fparentid, flongnumber from t_eb_structofent where fmodelid = ? and fnumber = ?", modelId, "E0101");
		assertEquals(e01.getLong("fid"), e0101.getLong("fparentid"));
		// The long number chains the root, the received parent and the member.
		assertEquals("Entity!E01!E0101", e0101.getString("flongnumber"));
	}

	/** A batch whose mapped dimension received no member is still saved, and its notice confirmed. */
	@Test
	public void mappedDimensionWithoutReceivedMembersIsSaved() {
		long modelId = 9601L;
		saveDataType(modelId, 9602L);
		ReceiveSchemeContext context = receive(9600L, modelId, 8602L, 9602L, 0L, 7601L, "F1", "", dataTypeSnapshot(7601L, "F1", "F1"));
		// Removing every receive row of batch 9601 leaves the dimension mapping in the context
		// with no members to receive.
		DB.execute(DBRoute.of("epm"), "delete from t_eb_receive_data where fbatchid = ?", 9601L);

		ErpReceiveHelper.createReceiveData(context);

		assertEquals(McSchemeNoticeStatusEnum.FINISH_CONFIRM.getValue(),
				BusinessDataServiceHelper.loadSingle(9600L, "epbs_mc_schemenotice").getString("confirmstatus"));
	}

	/**
	 * Saves view viewNumber of the dimension in its view group (id: view id + 2), bound in the business
	 * model (id: model id + 8), with the view member of the dimension's root (id: view id + 1).
	 */
	private static void saveView(long modelId, long dimId, long rootId, String rootNumber, long viewId, String viewNumber,
			String memberSource) {
		long groupId = viewId + 2;
		DynamicObject group = newObject("eb_dimensionview_group", groupId);
		group.set("model", modelId);
		group.set("dimension", dimId);
		DynamicObject view = newObject("eb_dimensionview", viewId);
		view.set("model", modelId);
		view.set("dimension", dimId);
		view.set("number", viewNumber);
		view.set("viewgroup", groupId);
		DynamicObject bizModel = newObject("eb_businessmodel", modelId + 8);
		bizModel.set("model", modelId);
		// The view entry binds the dimension to the view and its group in business model model id
		// + 8, which receive() names as the target business model.
		DynamicObject viewEntry = bizModel.getDynamicObjectCollection("viewentry").addNew();
		viewEntry.set("dimension", dimId);
		viewEntry.set("view", viewId);
		viewEntry.set("viewgroup", groupId);
		DynamicObject rootView = newMember("eb_viewmember", viewId + 1, modelId, dimId, rootNumber, rootNumber);
		rootView.set("view", viewId);
		rootView.set("memberid", rootId);
		rootView.set("membersource", memberSource);
		SaveServiceHelper.save(new DynamicObject[] {group, view, bizModel, rootView});
	}

	private static DynamicObject saveDataType(long modelId, long dimId) {
		// The root is saved as a non-leaf because received members are placed below it.
		DynamicObject root = newMember("epm_datatypemembertree", modelId + 2, modelId, dimId, "DataType", "DataType");
		root.set("isleaf", false);
		DynamicObject model = newObject("epm_model", modelId);
		model.set("reporttype", "7");
		SaveServiceHelper.save(new DynamicObject[] {model, newDimension(dimId, modelId, "DataType", "epm_datatypemembertree"), root});
		return root;
	}

	/** The snapshot of a data-type member below the DataType root of the distributing model. */
	private static Map<String, Object> dataTypeSnapshot(long id, String number, String name) {
		Map<String, Object> member = new HashMap<>();
		member.put("id", id);
		member.put("number", number);
		member.put("name", Collections.singletonMap("zh_CN", name));
		// Every data-type snapshot names parent 7300 numbered DataType, the root in the
		// distributing model.
		member.put("parent", parentOf(7300L, "DataType"));
		member.put("isleaf", true);
		member.put("dseq", 1);
		Map<String, Object> snapshot = new HashMap<>();
		snapshot.put("member", JSON.toJSONString(member));
		return snapshot;
	}

	/** The snapshot of an entity member of view 8511 with its view member. */
	private static Map<String, Object> entitySnapshot(long id, String number, long parentId, long parentViewMemberId) {
		Map<String, Object> member = new HashMap<>();
		member.put("id", id);
		member.put("number", number);
		member.put("shownumber", number);
		member.put("name", Collections.singletonMap("zh_CN", number));
		member.put("parent", parentOf(parentId, null));
		// Numbers longer than three characters are leaves, so E01 is not a leaf and E0101 is.
		member.put("isleaf", number.length() > 3);
		member.put("dseq", 1);
		member.put("enable", true);
		Map<String, Object> viewMember = new HashMap<>(member);
		// The view member id is the member id + 10, which is why the entity test passes 7511 and
		// 7512 as origin member ids.
		viewMember.put("id", id + 10);
		viewMember.put("memberid", id);
		Map<String, Object> parent = parentOf(parentViewMemberId, null);
		// The parent view member carries the parent member's id, the same link the receive row's
		// memberid gives a child.
		parent.put("memberid", parentId);
		viewMember.put("parent", parent);
		Map<String, Object> snapshot = new HashMap<>();
		snapshot.put("member", JSON.toJSONString(member));
		snapshot.put("viewMember", JSON.toJSONString(viewMember));
		snapshot.put("viewId", 8511L);
		return snapshot;
	}

	private static Map<String, Object> parentOf(long id, String number) {
		Map<String, Object> parent = new HashMap<>();
		parent.put("id", id);
		parent.put("number", number);
		return parent;
	}

	/** One more received member in the batch of the context, with its to-do record. */
	private static void addRow(ReceiveSchemeContext context, long id, long originMemberId, String number, String tips,
			Map<String, Object> snapshot) {
		long batchId = context.getMcSchemeNoticeBean().getBatchId();
		// Loads a row of the batch, so addRow must follow receive(), and the new row reuses that
		// row's origin dimension and view.
		DynamicObject first = BusinessDataServiceHelper.loadSingle("eb_receive_data", "origindimensionnid,originviewid",
				new QFilter("batchid", "=", batchId).toArray());
		// The to-do id is the row id + 1.
		saveReceiveRow(batchId, id, id + 1, first.getLong("origindimensionnid"), first.getLong("originviewid"), originMemberId,
				number, tips, snapshot);
	}

	/** The to-do record of the snapshot and the receive row of one received member of the batch. */
	private static void saveReceiveRow(long batchId, long id, long todoId, long originDimId, long originViewId,
			long originMemberId, String number, String tips, Map<String, Object> snapshot) {
		// The caller's snapshot map is changed in place: it gains the origin dimension id before
		// it is serialised.
		snapshot.put("dimensionId", originDimId);
		DynamicObject todo = newObject("epbs_mc_todolist", todoId);
		todo.set("tenant", "t1");
		todo.set("batchid", batchId);
		todo.set("data", JSON.toJSONString(snapshot));
		DynamicObject data = newObject("eb_receive_data", id);
		data.set("batchid", batchId);
		data.set("tenant", "t1");
		data.set("todoid", todoId);
		data.set("entitynumber", BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber());
		data.set("originbizid", originMemberId);
		// The origin parent is always 0 here; the entity test overwrites it with SQL afterwards.
		data.set("originparentid", 0L);
		data.set("origindimensionnid", originDimId);
		data.set("originviewid", originViewId);
		data.set("origindatanumber", number);
		data.set("tips", tips);
		SaveServiceHelper.save(new DynamicObject[] {todo, data});
	}

	/**
	 * Seeds the to-do record, the receive row and the scheme notice of one received root member
	 * and gives the context of its batch, with the origin dimension mapped.
	 */
	private static ReceiveSchemeContext receive(long noticeId, long modelId, long originDimId, long dimId, long originViewId,
			long originMemberId, String number, String tips, Map<String, Object> snapshot) {
		// For notice 9100 this gives batch 9101, to-do 9102, scheme 9103 and receive row 9104;
		// model 9101 gives business model 9109.
		long batchId = noticeId + 1, schemeId = noticeId + 3, bizModelId = modelId + 8;
		saveReceiveRow(batchId, noticeId + 4, noticeId + 2, originDimId, originViewId, originMemberId, number, tips, snapshot);
		DynamicObject notice = newObject("epbs_mc_schemenotice", noticeId);
		notice.set("scheme", schemeId);
		notice.set("batchid", batchId);
		notice.set("tarmodel", modelId);
		notice.set("tarbizmodel", bizModelId);
		notice.set("tenantinfo", "t1:tenant");
		SaveServiceHelper.save(new DynamicObject[] {notice});

		McSchemeNoticeBean bean = new McSchemeNoticeBean();
		bean.setSchemeId(schemeId);
		bean.setBatchId(batchId);
		bean.setTarModelId(modelId);
		bean.setTarBizModelId(bizModelId);
		bean.setTenantinfo("t1:tenant");
		// Only the dimension mapping is added here; tests that receive view members add their view
		// mapping themselves.
		ReceiveSchemeContext context = new ReceiveSchemeContext().setMcSchemeNoticeBean(bean).setDate(new Date());
		context.addMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), originDimId, dimId);
		return context;
	}

	private static DynamicObject newDimension(long id, long modelId, String number, String memberModel) {
		DynamicObject dim = newObject("epm_dimension", id);
		dim.set("model", modelId);
		dim.set("number", number);
		dim.set("name", number);
		dim.set("membermodel", memberModel);
		dim.set("dseq", 1);
		return dim;
	}

	/** A member with its texts in several languages, as the platform keeps them. */
	private static DynamicObject newMember(String entity, long id, long modelId, long dimId, String number, String longNumber) {
		DynamicObject member = newObject(entity, id);
		member.set("model", modelId);
		member.set("dimension", dimId);
		member.set("number", number);
		member.set("longnumber", longNumber);
		// Name and simple name hold the number under zh_CN, and the description is an empty
		// LocaleString.
		member.set("name", new LocaleString("zh_CN", number));
		member.set("simplename", new LocaleString("zh_CN", number));
		member.set("description", new LocaleString());
		return member;
	}

	private static DynamicObject newObject(String entity, long id) {
		DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
		object.set("id", id);
		return object;
	}

	private static Row queryOne(String sql, Object... params) {
		try (DataSet ds = DB.queryDataSet("ErpReceiveHelperTest", DBRoute.of("epm"), sql, params)) {
			// Fails with the SQL as its message when nothing matches, and returns the first row
			// only.
			assertTrue(ds.hasNext(), sql);
			return ds.next();
		}
	}

	private static Date date(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		// clear() drops the time fields, so dates compare equal to midnight values; Calendar
		// months count from 0, hence month - 1.
		c.clear();
		c.set(year, month - 1, day);
		return c.getTime();
	}
}
