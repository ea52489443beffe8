// Part of the host platform stand-in: the ONE in-memory store of data entities, keyed by entity name, behind
// BusinessDataServiceHelper, QueryServiceHelper, SaveServiceHelper, DeleteServiceHelper and ORM.
// Rows are kept as copies; a reference to a stored entity is kept as its key and read back from the store
// on load, so what a caller gets always reflects the latest save. An entity whose table exists in the
// embedded database is kept in step with it (EntityTables): saves and deletes are written through, and
// rows that SQL wrote are read back before the entity is read.
package kd.bos.orm.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class EntityStore {

	private static final EntityStore INSTANCE = new EntityStore();

	/** How deep references are read back from the store when an entity is loaded. */
	private static final int LOAD_DEPTH = 3;

	private final Map<String, Map<Object, DynamicObject>> tables = new ConcurrentHashMap<>();
	private final Map<String, DynamicObjectType> types = new ConcurrentHashMap<>();
	private volatile Function<String, DynamicObjectType> typeProvider;
	private volatile boolean providerLoaded;

	public static EntityStore get() {
		return INSTANCE;
	}

	private static String key(String entityName) {
		return entityName == null ? "" : entityName.trim().toLowerCase();
	}

	// ---------------------------------------------------------------- types

	/** Lets entity metadata (when some is declared) give the type of an entity name. */
	public void setTypeProvider(Function<String, DynamicObjectType> provider) {
		this.typeProvider = provider;
	}

	/** Loads the entity metadata cache (when it is on the classpath) so that it gives the types. */
	private void loadTypeProvider() {
		if (providerLoaded) {
			return;
		}
		providerLoaded = true;
		try {
			Class.forName("kd.bos.entity.EntityMetadataCache", true, EntityStore.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			// no entity metadata: types grow with the properties callers set
		}
	}

	public void registerType(DynamicObjectType type) {
		types.put(key(type.getName()), type);
	}

	/** The type of an entity: a declared one, else one that grows with the properties callers set. */
	public DynamicObjectType typeOf(String entityName) {
		String k = key(entityName);
		DynamicObjectType type = types.get(k);
		if (type != null) {
			return type;
		}
		loadTypeProvider();
		Function<String, DynamicObjectType> provider = typeProvider;
		if (provider != null) {
			type = provider.apply(entityName);
		}
		if (type == null) {
			type = new DynamicObjectType(entityName);
		}
		DynamicObjectType old = types.putIfAbsent(k, type);
		return old == null ? type : old;
	}

	public DynamicObject newObject(String entityName) {
		DynamicObject obj = new DynamicObject(typeOf(entityName));
		if (obj.getPkValue() == null) {
			obj.set("id", 0L);
		}
		return obj;
	}

	// ---------------------------------------------------------------- writes

	Map<Object, DynamicObject> table(String entityName) {
		return tables.computeIfAbsent(key(entityName), k -> Collections.synchronizedMap(new LinkedHashMap<>()));
	}

	/** The (lower-case) names of the entities that have a table, for a reader of the whole store (the scenario runner). */
	public java.util.Set<String> entityNames() {
		return new java.util.TreeSet<>(tables.keySet());
	}

	public boolean hasTable(String entityName) {
		return tables.containsKey(key(entityName));
	}

	/** Saves each object under its type's name, giving new objects and new entry rows their ids. */
	public DynamicObject[] save(DynamicObject[] objects) {
		for (DynamicObject obj : objects) {
			if (obj == null) {
				continue;
			}
			assignIds(obj);
			String entity = obj.getDynamicObjectType().getName();
			Map<Object, DynamicObject> table = table(entity);
			Object pk = Values.normalizeKey(obj.getPkValue());
			DynamicObject stored = snapshot(obj, 5);
			DynamicObject before = table.put(pk, stored);
			TX.onRollback(() -> restore(table, pk, before));
			EntityTables.saved(this, entity, stored);
		}
		return objects;
	}

	/** Gives a new data entity and its new entry rows their ids (and entry rows their seq), as the platform does before a save's transaction. */
	public void assignIds(DynamicObject obj) {
		Object pk = obj.getPkValue();
		if (Values.isEmptyKey(pk)) {
			obj.set("id", ID.genLongId());
		} else if (pk instanceof Number && !(pk instanceof Long)) {
			obj.set("id", ((Number) pk).longValue());
		}
		for (String name : new ArrayList<>(obj.valueNames())) {
			Object v = obj.get(name);
			if (v instanceof DynamicObjectCollection) {
				int seq = 1;
				for (DynamicObject row : (DynamicObjectCollection) v) {
					assignIds(row);
					if (row.containsProperty("seq") && Values.toInt(row.get("seq")) == 0) {
						row.set("seq", seq);
					}
					seq++;
				}
			}
		}
	}

	/** A copy of obj for the store: rows copied, a reference to a stored entity kept as its key only. */
	private DynamicObject snapshot(DynamicObject obj, int depth) {
		DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
		for (String name : obj.valueNames()) {
			Object v = obj.get(name);
			copy.set(name, snapshotValue(v, depth));
		}
		return copy;
	}

	private Object snapshotValue(Object v, int depth) {
		if (v instanceof DynamicObjectCollection) {
			DynamicObjectCollection src = (DynamicObjectCollection) v;
			DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), null);
			for (DynamicObject row : src) {
				rows.add(snapshot(row, depth));
			}
			return rows;
		}
		if (v instanceof DynamicObject) {
			DynamicObject ref = (DynamicObject) v;
			String refEntity = ref.getDynamicObjectType().getName();
			Object pk = Values.normalizeKey(ref.getPkValue());
			if (pk != null && hasTable(refEntity) && table(refEntity).containsKey(pk) || depth <= 0) {
				DynamicObject stub = new DynamicObject(ref.getDynamicObjectType());
				stub.set("id", ref.getPkValue());
				return stub;
			}
			return snapshot(ref, depth - 1);
		}
		if (v instanceof LocaleString) {
			return LocaleString.fromMap((LocaleString) v);
		}
		return v;
	}

	public int delete(String entityName, Object[] pks) {
		EntityTables.read(this, entityName);
		if (!hasTable(entityName)) {
			return 0;
		}
		Map<Object, DynamicObject> table = table(entityName);
		int n = 0;
		for (Object pk : pks) {
			Object k = Values.normalizeKey(pk);
			DynamicObject before = table.remove(k);
			if (before != null) {
				TX.onRollback(() -> restore(table, k, before));
				EntityTables.deleted(entityName, k);
				n++;
			}
		}
		return n;
	}

	static void restore(Map<Object, DynamicObject> table, Object pk, DynamicObject before) {
		if (before == null) {
			table.remove(pk);
		} else {
			table.put(pk, before);
		}
	}

	public int delete(String entityName, QFilter[] filters) {
		List<Object> pks = new ArrayList<>();
		for (DynamicObject stored : matching(entityName, filters)) {
			pks.add(stored.getPkValue());
		}
		return delete(entityName, pks.toArray());
	}

	public void clear() {
		tables.clear();
		EntityTables.reset();
	}

	// ---------------------------------------------------------------- reads

	private List<DynamicObject> storedRows(String entityName) {
		EntityTables.read(this, entityName);
		if (!hasTable(entityName)) {
			return new ArrayList<>();
		}
		Map<Object, DynamicObject> table = table(entityName);
		synchronized (table) {
			return new ArrayList<>(table.values());
		}
	}

	private DynamicObject stored(String entityName, Object pk) {
		if (pk == null) {
			return null;
		}
		EntityTables.read(this, entityName);
		if (!hasTable(entityName)) {
			return null;
		}
		return table(entityName).get(Values.normalizeKey(pk));
	}

	/** The stored rows of an entity that pass all filters, in the order they were first saved. */
	private List<DynamicObject> matching(String entityName, QFilter[] filters) {
		List<DynamicObject> list = new ArrayList<>();
		for (DynamicObject row : storedRows(entityName)) {
			if (passes(row, null, null, filters)) {
				list.add(row);
			}
		}
		return list;
	}

	private boolean passes(DynamicObject root, String entry, DynamicObject entryRow, QFilter[] filters) {
		if (filters == null) {
			return true;
		}
		for (QFilter f : filters) {
			if (f != null && !f.test(path -> resolve(root, path, entry, entryRow))) {
				return false;
			}
		}
		return true;
	}

	public DynamicObject load(String entityName, Object pk) {
		DynamicObject row = stored(entityName, pk);
		return row == null ? null : materialize(row, LOAD_DEPTH);
	}

	public List<DynamicObject> load(String entityName, QFilter[] filters) {
		List<DynamicObject> list = new ArrayList<>();
		for (DynamicObject row : matching(entityName, filters)) {
			list.add(materialize(row, LOAD_DEPTH));
		}
		return list;
	}

	/** The stored entity that a reference points at, or null. */
	public DynamicObject loadReference(String entityName, Object pk) {
		DynamicObject row = stored(entityName, pk);
		return row == null ? null : materialize(row, 1);
	}

	/** A caller's own copy of a stored row, with references read from the store down to depth. */
	private DynamicObject materialize(DynamicObject row, int depth) {
		DynamicObject copy = new DynamicObject(row.getDynamicObjectType());
		for (String name : row.valueNames()) {
			copy.set(name, materializeValue(row.get(name), depth));
		}
		return copy;
	}

	private Object materializeValue(Object v, int depth) {
		if (v instanceof DynamicObjectCollection) {
			DynamicObjectCollection src = (DynamicObjectCollection) v;
			DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), null);
			for (DynamicObject r : src) {
				rows.add(materialize(r, depth));
			}
			return rows;
		}
		if (v instanceof DynamicObject) {
			DynamicObject ref = (DynamicObject) v;
			DynamicObject target = stored(ref.getDynamicObjectType().getName(), ref.getPkValue());
			if (target != null && depth > 0) {
				return materialize(target, depth - 1);
			}
			return materialize(ref, 0);
		}
		if (v instanceof LocaleString) {
			return LocaleString.fromMap((LocaleString) v);
		}
		return v;
	}

	/**
	 * Every value at a property path of a stored row: through references (read from the store) and entry rows
	 * (only the row in hand when the path goes through the entry being flattened).
	 */
	public List<Object> resolve(DynamicObject root, String path, String entry, DynamicObject entryRow) {
		String[] segs = path.trim().split("\\.");
		List<Object> current = new ArrayList<>();
		current.add(root);
		for (int i = 0; i < segs.length; i++) {
			String seg = segs[i];
			boolean last = i == segs.length - 1;
			List<Object> next = new ArrayList<>();
			for (Object cur : current) {
				if (!(cur instanceof DynamicObject)) {
					if (cur != null && last && "id".equalsIgnoreCase(seg)) {
						next.add(cur);
					}
					continue;
				}
				DynamicObject obj = (DynamicObject) cur;
				Object v = obj.get(seg);
				if (v == null && i == 0 && entryRow != null && !obj.containsProperty(seg) && entryRow.containsProperty(seg)) {
					v = entryRow.get(seg);
				}
				if (v instanceof DynamicObjectCollection) {
					if (obj == root && seg.equalsIgnoreCase(entry)) {
						next.add(entryRow);
					} else {
						next.addAll((DynamicObjectCollection) v);
					}
				} else if (v instanceof DynamicObject) {
					DynamicObject ref = (DynamicObject) v;
					DynamicObject target = stored(ref.getDynamicObjectType().getName(), ref.getPkValue());
					next.add(target == null ? ref : target);
				} else if (v != null && !last) {
					IDataEntityProperty p = obj.getDynamicObjectType().getProperty(seg);
					DynamicObject ref = p == null ? null : obj.getDynamicObject(seg);
					next.add(ref != null && !"id".equalsIgnoreCase(segs[i + 1]) ? ref : v);
				} else {
					next.add(v);
				}
			}
			current = next;
		}
		List<Object> out = new ArrayList<>(current.size());
		for (Object v : current) {
			if (v instanceof DynamicObject) {
				out.add(((DynamicObject) v).getPkValue());
			} else if (v instanceof ILocaleString) {
				out.add(((ILocaleString) v).getLocaleValue());
			} else {
				out.add(v);
			}
		}
		return out;
	}

	// ---------------------------------------------------------------- queries

	/** A query's result: the selected fields (alias or path) and one array of values per row. */
	public static class QueryResult {
		public final List<String> fields;
		public final List<Object[]> rows;

		public QueryResult(List<String> fields, List<Object[]> rows) {
			this.fields = fields;
			this.rows = rows;
		}
	}

	private static class Selected {
		final String path;
		final String alias;

		Selected(String path, String alias) {
			this.path = path;
			this.alias = alias;
		}
	}

	private static List<Selected> parseSelect(String selectFields) {
		List<Selected> list = new ArrayList<>();
		if (selectFields == null) {
			return list;
		}
		for (String part : selectFields.split(",")) {
			String s = part.trim();
			if (s.isEmpty()) {
				continue;
			}
			String[] words = s.split("\\s+");
			if (words.length >= 3 && "as".equalsIgnoreCase(words[words.length - 2])) {
				list.add(new Selected(words[0], words[words.length - 1]));
			} else if (words.length == 2) {
				list.add(new Selected(words[0], words[1]));
			} else {
				list.add(new Selected(words[0], words[0]));
			}
		}
		return list;
	}

	/** Runs a query: rows of entityName passing filters, one per entry row where a selected field is in an entry. */
	public QueryResult query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		List<Selected> selected = parseSelect(selectFields);
		List<DynamicObject> roots = storedRows(entityName);
		if (selected.size() == 1 && "*".equals(selected.get(0).path)) {
			selected.clear();
			DynamicObjectType type = typeOf(entityName);
			for (IDataEntityProperty p : type.getProperties()) {
				if (!(p instanceof ICollectionProperty)) {
					selected.add(new Selected(p.getName(), p.getName()));
				}
			}
		}
		List<String> fields = new ArrayList<>();
		for (Selected s : selected) {
			fields.add(s.alias);
		}
		List<Object[]> rows = new ArrayList<>();
		List<Object[]> sortKeys = new ArrayList<>();
		String[][] order = parseOrder(orderBys);
		for (DynamicObject root : roots) {
			String entry = entryOf(root, selected);
			List<DynamicObject> entryRows = new ArrayList<>();
			if (entry != null) {
				entryRows.addAll(root.getDynamicObjectCollection(entry));
			}
			if (entryRows.isEmpty()) {
				entryRows.add(null);
			}
			for (DynamicObject entryRow : entryRows) {
				String ctx = entryRow == null ? null : entry;
				if (!passes(root, ctx, entryRow, filters)) {
					continue;
				}
				Object[] row = new Object[selected.size()];
				for (int i = 0; i < row.length; i++) {
					List<Object> vals = entry != null && entryRow == null && selected.get(i).path.toLowerCase().startsWith(entry.toLowerCase() + ".")
							? Collections.emptyList() : resolve(root, selected.get(i).path, ctx, entryRow);
					row[i] = vals.isEmpty() ? null : vals.get(0);
				}
				Object[] keys = new Object[order.length];
				for (int i = 0; i < order.length; i++) {
					int idx = indexOf(fields, order[i][0]);
					if (idx >= 0) {
						keys[i] = row[idx];
					} else {
						List<Object> vals = resolve(root, order[i][0], ctx, entryRow);
						keys[i] = vals.isEmpty() ? null : vals.get(0);
					}
				}
				rows.add(row);
				sortKeys.add(keys);
			}
		}
		if (order.length > 0) {
			List<Integer> idx = new ArrayList<>();
			for (int i = 0; i < rows.size(); i++) {
				idx.add(i);
			}
			idx.sort(orderComparator(sortKeys, order));
			List<Object[]> sorted = new ArrayList<>();
			for (int i : idx) {
				sorted.add(rows.get(i));
			}
			rows = sorted;
		}
		if (top > 0 && rows.size() > top) {
			rows = new ArrayList<>(rows.subList(0, top));
		}
		return new QueryResult(fields, rows);
	}

	private static Comparator<Integer> orderComparator(List<Object[]> sortKeys, String[][] order) {
		return (a, b) -> {
			for (int i = 0; i < order.length; i++) {
				int c = Values.compare(sortKeys.get(a)[i], sortKeys.get(b)[i]);
				if (c != 0) {
					return "desc".equalsIgnoreCase(order[i][1]) ? -c : c;
				}
			}
			return 0;
		};
	}

	private static int indexOf(List<String> fields, String name) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	/** "a asc, b desc" as pairs of field and direction. */
	private static String[][] parseOrder(String orderBys) {
		if (orderBys == null || orderBys.trim().isEmpty()) {
			return new String[0][];
		}
		List<String[]> list = new ArrayList<>();
		for (String part : orderBys.split(",")) {
			String[] words = part.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			list.add(new String[] {words[0], words.length > 1 ? words[1] : "asc"});
		}
		return list.toArray(new String[0][]);
	}

	/** The entry whose rows a query is flattened over: the first entry that a selected field goes through. */
	private static String entryOf(DynamicObject root, List<Selected> selected) {
		for (Selected s : selected) {
			int dot = s.path.indexOf('.');
			if (dot > 0) {
				String head = s.path.substring(0, dot);
				IDataEntityProperty p = root.getDynamicObjectType().getProperty(head);
				if (p instanceof ICollectionProperty || root.get(head) instanceof DynamicObjectCollection) {
					return head;
				}
			}
		}
		return null;
	}

	public boolean exists(String entityName, QFilter[] filters) {
		for (DynamicObject row : storedRows(entityName)) {
			if (passes(row, null, null, filters)) {
				return true;
			}
		}
		return false;
	}

	public List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
		QueryResult r = query(entityName, "id", filters, orderBys, top);
		List<Object> pks = new ArrayList<>();
		for (Object[] row : r.rows) {
			pks.add(row[0]);
		}
		return pks;
	}
}
