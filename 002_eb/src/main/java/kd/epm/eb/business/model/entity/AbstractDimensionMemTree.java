package kd.epm.eb.business.model.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.epm.eb.model.interfaces.IDimensionComponent;

/**
 * A member of a dimension built in memory, with its children, before it is saved. Each field is a
 * field of the member entity ({@link IDimensionComponent#initToDyna()} copies them by name); the
 * id is given at once, so the children can name their parent before anything is saved.
 */
public abstract class AbstractDimensionMemTree implements IDimensionComponent {

	private static final long serialVersionUID = 1L;

	private Long id;

	private String number;

	private String name;

	private String longnumber;

	private Long parent;

	private int level;

	private boolean isleaf = true;

	private int dseq;

	private DynamicObject model;

	private DynamicObject dimension;

	private List<AbstractDimensionMemTree> children = new ArrayList<>(16);

	protected AbstractDimensionMemTree(DynamicObject model, DynamicObject dimension) {
		this.id = ID.genLongId();
		this.model = model;
		this.dimension = dimension;
	}

	/**
	 * Adds a child: it takes this member as parent, the next level, the next sequence among its
	 * siblings and a long number below this one ("parent!child"); this member is no leaf any more.
	 */
	protected void addChild(AbstractDimensionMemTree child) {
		child.parent = this.id;
		child.level = this.level + 1;
		child.dseq = children.size() + 1;
		child.longnumber = this.longnumber == null ? child.number : this.longnumber + "!" + child.number;
		this.isleaf = false;
		children.add(child);
	}

	public List<AbstractDimensionMemTree> getChildren() {
		return children;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	protected void setName(String name) {
		this.name = name;
	}

	public void setLongnumber(String longnumber) {
		this.longnumber = longnumber;
	}

	public void setParent(Long parent) {
		this.parent = parent;
	}

	protected void setLevel(int level) {
		this.level = level;
	}

	protected DynamicObject getModel() {
		return model;
	}

	protected DynamicObject getDimension() {
		return dimension;
	}
}
