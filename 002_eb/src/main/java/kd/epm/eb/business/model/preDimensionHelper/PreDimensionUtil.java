package kd.epm.eb.business.model.preDimensionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.model.interfaces.IDimensionComponent;
import kd.epm.eb.model.serviceHelper.DataSetServiceHelper;

/**
 * Presets the system dimensions of a new model: one dimension (epm_dimension) for each base kind
 * of {@link SysDimensionEnum} that the application uses, each with its root member.
 */
public class PreDimensionUtil {

	private DynamicObject model;

	private ApplicationTypeEnum app;

	public PreDimensionUtil(DynamicObject model, ApplicationTypeEnum app) {
		this.model = model;
		this.app = app;
	}

	/**
	 * The dimensions to preset, in dimension order: EB models take the EB dimensions, other models
	 * the base dimensions that are not deprecated.
	 */
	public List<IDimensionComponent> resolveDimemTrees() {
		List<SysDimensionEnum> kinds = new ArrayList<>(SysDimensionEnum.BASE_DIMS);
		kinds.sort(Comparator.comparingInt(SysDimensionEnum::getDseq).thenComparing(Enum::ordinal));
		List<IDimensionComponent> trees = new ArrayList<>(16);
		for (SysDimensionEnum kind : kinds) {
			if (ApplicationTypeEnum.EB == app ? !kind.isEbDimension() : kind.isDeprecated()) {
				continue;
			}
			trees.add(new PresetDimension(model, kind));
		}
		return trees;
	}

	/**
	 * Saves the dimensions and a root member in each one's member tree; on a model save the
	 * model's default dataset is created too.
	 */
	public void afterModelSaveBGMD(List<IDimensionComponent> dimemtrees, boolean isBgmdModelSave) {
		List<DynamicObject> dims = new ArrayList<>(dimemtrees.size());
		List<DynamicObject> roots = new ArrayList<>(dimemtrees.size());
		for (IDimensionComponent tree : dimemtrees) {
			DynamicObject dim = tree.initToDyna();
			dims.add(dim);
			String memberModel = dim.getString("membermodel");
			if (memberModel != null && !memberModel.isEmpty()) {
				DynamicObject root = BusinessDataServiceHelper.newDynamicObject(memberModel);
				root.set("id", ID.genLongId());
				root.set("number", dim.getString("number"));
				root.set("name", dim.getString("name"));
				root.set("longnumber", dim.getString("number"));
				root.set("parent", 0L);
				root.set("level", 1);
				root.set("isleaf", true);
				root.set("dseq", 1);
				root.set("model", model);
				root.set("dimension", dim);
				roots.add(root);
			}
		}
		SaveServiceHelper.save(dims.toArray(new DynamicObject[0]));
		if (!roots.isEmpty()) {
			SaveServiceHelper.save(roots.toArray(new DynamicObject[0]));
		}
		if (isBgmdModelSave) {
			DataSetServiceHelper.createDefault(model);
		}
	}

	/** One preset dimension; its fields are the fields of epm_dimension. */
	private static class PresetDimension implements IDimensionComponent {

		private static final long serialVersionUID = 1L;

		private Long id;
		private String number;
		private String name;
		private String shortnumber;
		private int dseq;
		private String membermodel;
		private String membertable;
		private boolean issysdimension = true;
		private DynamicObject model;

		PresetDimension(DynamicObject model, SysDimensionEnum kind) {
			this.id = ID.genLongId();
			this.number = kind.getNumber();
			this.name = kind.getChineseName();
			this.shortnumber = kind.getShortNumber();
			this.dseq = kind.getDseq();
			this.membermodel = kind.getMemberTreemodel();
			this.membertable = kind.getMemberTreetable();
			this.model = model;
		}

		@Override
		public boolean hasTransName() {
			return false;
		}

		@Override
		public String getDynaEntityname() {
			return "epm_dimension";
		}

		@Override
		public String getDimensionNumber() {
			return number;
		}
	}
}
