// Part of the host platform stand-in: keeps an entity of the EntityStore and its table in the embedded H2
// database in step, as on the platform where an entity and its table are one (entity "x" is table "t_x",
// property "p" is column "fp" - or "fpid" for a reference - and the key "id" is "fid"). A save or delete
// of the entity writes its header row through to the table; a load or query of the entity first reads the
// rows that SQL added, changed or deleted since the last look back into the store. Entry rows are written
// in the store only, but rows that SQL writes to an entry's table "t_e" (key "fentryid", header "fid"; e an
// entry of the entity x, named x + a suffix) are read back into the entry e of their header in the store.
// An entity whose table has another name is paired with it in a part's eb-registry.json ("entities": "table").
// Only entities whose table exists take part.
package kd.bos.orm.store;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.H2Database;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.runner.Registry;

public final class EntityTables {

	private static final Log log = LogFactory.getLog(EntityTables.class);

	/** Member entities, whose tables are named after the dimension's structure, not after the entity. */
	private static final Map<String, String> NAMED_TABLES = new HashMap<>();

	static {
		NAMED_TABLES.put("epm_accountmembertree", "t_eb_structofaccount");
		NAMED_TABLES.put("epm_audittrialmembertree", "t_eb_structofaudittrial");
		NAMED_TABLES.put("epm_bperiodmembertree", "t_eb_structofbperiod");
		NAMED_TABLES.put("epm_changetypemembertree", "t_eb_structofchangetype");
		NAMED_TABLES.put("epm_currencymembertree", "t_eb_structofcurrency");
		NAMED_TABLES.put("epm_datatypemembertree", "t_eb_structofdatetype");
		NAMED_TABLES.put("epm_entitymembertree", "t_eb_structofent");
		NAMED_TABLES.put("epm_icmembertree", "t_eb_structoficentity");
		NAMED_TABLES.put("epm_metricmembertree", "t_eb_structofmetric");
		NAMED_TABLES.put("epm_periodmembertree", "t_eb_structofperiod");
		NAMED_TABLES.put("epm_processmembertree", "t_eb_structofprocess");
		NAMED_TABLES.put("epm_scenemembertree", "t_eb_structofscene");
		NAMED_TABLES.put("epm_userdefinedmembertree", "t_eb_structofdefined");
		NAMED_TABLES.put("epm_versionmembertree", "t_eb_structofversion");
		NAMED_TABLES.put("epm_yearmembertree", "t_eb_structoffy");
	}

	/** "f" + these + "id" is the column of a reference that no saved row has declared yet (member tables). */
	private static final Set<String> REFERENCE_NAMES = new HashSet<>(Arrays.asList("parent", "model", "dimension", "creator", "modifier"));

	/** Writes to each table (lower-case name), counted by a trigger; the bridge's own writes are not counted. */
	private static final Map<String, AtomicLong> WRITES = new ConcurrentHashMap<>();
	private static final ThreadLocal<Boolean> OWN_WRITE = ThreadLocal.withInitial(() -> Boolean.FALSE);
	private static final ThreadLocal<Set<String>> SYNCING = ThreadLocal.withInitial(HashSet::new);

	private static final Map<String, Link> LINKS = new ConcurrentHashMap<>();
	private static final Link NONE = new Link(null, null, null);
	/** The entity tables (key "fid") and entry tables (key "fentryid") with their columns, as the schema declares them. */
	private static volatile Map<String, List<Column>> tables;
	private static volatile Map<String, List<Column>> entryTables;

	private EntityTables() {
	}

	private static final class Column {
		final String name;
		final int sqlType;

		Column(String name, int sqlType) {
			this.name = name;
			this.sqlType = sqlType;
		}
	}

	/** An entity joined with its table: the columns, and the rows of the table as last seen. */
	private static final class Link {
		final String entity;
		final String table;
		final List<Column> columns;
		final Map<Object, Map<String, Object>> known = new HashMap<>();
		long synced = -1;
		final List<Link> entries = new ArrayList<>();

		Link(String entity, String table, List<Column> columns) {
			this.entity = entity;
			this.table = table;
			this.columns = columns;
		}
	}

	/** Called by H2Database once its schema is in place: reads its tables and counts the writes to every entity and entry table. */
	public static void installTriggers(Connection c) throws SQLException {
		try (Statement st = c.createStatement()) {
			tables = readTables(c, "fid");
			entryTables = readTables(c, "fentryid");
			Map<String, List<Column>> all = new LinkedHashMap<>(tables);
			all.putAll(entryTables);
			for (String table : all.keySet()) {
				try {
					st.execute("CREATE TRIGGER IF NOT EXISTS " + table + "_sbw AFTER INSERT, UPDATE, DELETE ON " + table
							+ " FOR EACH STATEMENT CALL '" + Touch.class.getName() + "'");
					WRITES.put(table, new AtomicLong());
				} catch (SQLException e) {
					// no count of writes: the table is read again before each read of its entity
					log.debug("no write trigger on " + table + ": " + e.getMessage());
				}
			}
		}
	}

	/** The H2 trigger that counts a write to its table. */
	public static final class Touch implements org.h2.api.Trigger {
		private String table;

		@Override
		public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before, int type) {
			this.table = tableName.toLowerCase();
		}

		@Override
		public void fire(Connection conn, Object[] oldRow, Object[] newRow) {
			if (!OWN_WRITE.get()) {
				AtomicLong n = WRITES.get(table);
				if (n != null) {
					n.incrementAndGet();
					// seen from other connections only once the transaction ends
					TX.onEnd(n::incrementAndGet);
				}
			}
		}
	}

	/** The tables with a "fid" column whose key is the given column (or, for "fid", none), with their columns. */
	private static Map<String, List<Column>> readTables(Connection c, String key) throws SQLException {
		Map<String, List<Column>> all = new LinkedHashMap<>();
		DatabaseMetaData md = c.getMetaData();
		try (ResultSet rs = md.getColumns(null, "PUBLIC", null, null)) {
			while (rs.next()) {
				String table = rs.getString("TABLE_NAME").toLowerCase();
				all.computeIfAbsent(table, k -> new ArrayList<>())
						.add(new Column(rs.getString("COLUMN_NAME").toLowerCase(), rs.getInt("DATA_TYPE")));
			}
		}
		Map<String, List<Column>> keyed = new LinkedHashMap<>();
		for (Map.Entry<String, List<Column>> e : all.entrySet()) {
			boolean fid = false;
			for (Column col : e.getValue()) {
				fid |= "fid".equals(col.name);
			}
			if (!fid) {
				continue;
			}
			List<String> pk = new ArrayList<>();
			try (ResultSet rs = md.getPrimaryKeys(null, "PUBLIC", e.getKey().toUpperCase())) {
				while (rs.next()) {
					pk.add(rs.getString("COLUMN_NAME").toLowerCase());
				}
			}
			if (pk.equals(java.util.Collections.singletonList(key)) || pk.isEmpty() && "fid".equals(key)) {
				keyed.put(e.getKey(), e.getValue());
			}
		}
		return keyed;
	}

	private static Link link(String entityName) {
		if (entityName == null || !H2Database.isInitialized()) {
			// until the database is first used its tables are empty: writeStore fills them then
			return null;
		}
		String entity = entityName.trim().toLowerCase();
		Link l = LINKS.computeIfAbsent(entity, k -> {
			Registry.Entity named = Registry.get().entity(k);
			String table = named != null && named.table != null ? named.table.toLowerCase() : NAMED_TABLES.getOrDefault(k, "t_" + k);
			List<Column> cols = tables.get(table);
			Link found = new Link(k, cols == null ? null : table, cols);
			for (Map.Entry<String, List<Column>> e : entryTables.entrySet()) {
				String entry = e.getKey().substring(2);
				if (e.getKey().startsWith("t_") && entry.startsWith(k) && entry.length() > k.length()) {
					found.entries.add(new Link(entry, e.getKey(), e.getValue()));
				}
			}
			return cols == null && found.entries.isEmpty() ? NONE : found;
		});
		return l == NONE ? null : l;
	}

	/** Called by H2Database when it is first used: writes what the store holds to the tables. */
	public static void writeStore() {
		EntityStore store = EntityStore.get();
		for (String entity : store.entityNames()) {
			Link l = link(entity);
			if (l == null || l.table == null) {
				continue;
			}
			List<DynamicObject> rows;
			Map<Object, DynamicObject> mem = store.table(entity);
			synchronized (mem) {
				rows = new ArrayList<>(mem.values());
			}
			for (DynamicObject obj : rows) {
				saved(store, entity, obj);
			}
		}
	}

	/** Forgets what was seen of every table, so the next read takes all rows again (the store was cleared). */
	static void reset() {
		for (Link l : LINKS.values()) {
			if (l != NONE) {
				synchronized (l) {
					l.known.clear();
					l.synced = -1;
					for (Link entry : l.entries) {
						entry.known.clear();
						entry.synced = -1;
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------- names

	/**
	 * The property of a column: "fid" is the key ("fentryid" of an entry row, whose "fid" is its header); "fp" is p,
	 * "fpid" a reference p; "fseq" of a member table is dseq; else the column without "f".
	 */
	private static String propertyOf(DynamicObjectType type, String column, boolean entry) {
		if (entry && "fid".equals(column)) {
			return null;
		}
		if ("fid".equals(column) || entry && "fentryid".equals(column)) {
			return "id";
		}
		if (!column.startsWith("f") || column.length() < 2) {
			return null;
		}
		// a member table keeps a member's order (dseq) in fseq
		String p = "fseq".equals(column) && NAMED_TABLES.containsKey(type.getName()) ? "dseq" : column.substring(1);
		IDataEntityProperty declared = type.getProperties().get(p);
		if (declared != null) {
			return declared instanceof ICollectionProperty ? null : p;
		}
		if (p.endsWith("id") && p.length() > 2) {
			String base = p.substring(0, p.length() - 2);
			IDataEntityProperty ref = type.getProperties().get(base);
			if (ref != null) {
				return ref instanceof ICollectionProperty ? null : base;
			}
			if (REFERENCE_NAMES.contains(base)) {
				return base;
			}
		}
		return p;
	}

	// ---------------------------------------------------------------- connection

	private interface Work<T> {
		T run(Connection c) throws Exception;
	}

	private static <T> T withConnection(Work<T> work) throws Exception {
		Connection tx = TX.currentConnection();
		if (tx != null) {
			return work.run(tx);
		}
		try (Connection c = H2Database.open()) {
			return work.run(c);
		}
	}

	private static Map<String, Object> readRow(ResultSet rs, ResultSetMetaData md) throws SQLException {
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			Object v = rs.getObject(i);
			if (v instanceof Clob) {
				Clob clob = (Clob) v;
				v = clob.getSubString(1, (int) clob.length());
			}
			row.put(md.getColumnLabel(i).toLowerCase(), v);
		}
		return row;
	}

	// ---------------------------------------------------------------- writes

	/** Writes the header row of a saved object (as stored) through to its table. */
	static void saved(EntityStore store, String entityName, DynamicObject obj) {
		Link l = link(entityName);
		if (l == null) {
			return;
		}
		synchronized (l) {
			// a header saved anew takes its entry rows from the entry tables again on the next read
			for (Link entry : l.entries) {
				entry.synced = -1;
			}
		}
		if (l.table == null) {
			return;
		}
		read(store, entityName);
		Object pk = Values.normalizeKey(obj.getPkValue());
		Set<String> names = new HashSet<>();
		for (String n : obj.valueNames()) {
			names.add(n.toLowerCase());
		}
		List<String> cols = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		cols.add("fid");
		params.add(pk);
		for (Column col : l.columns) {
			String p = propertyOf(obj.getDynamicObjectType(), col.name, false);
			if (p == null || "id".equals(p) || !names.contains(p.toLowerCase())) {
				continue;
			}
			Object v = obj.get(p);
			if (v instanceof DynamicObjectCollection) {
				continue;
			}
			v = toColumn(v, col.sqlType);
			if (v != SKIP) {
				cols.add(col.name);
				params.add(v);
			}
		}
		StringBuilder sql = new StringBuilder("MERGE INTO ").append(l.table).append(" (").append(String.join(", ", cols))
				.append(") KEY (fid) VALUES (");
		for (int i = 0; i < cols.size(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		sql.append(')');
		OWN_WRITE.set(Boolean.TRUE);
		try {
			Map<String, Object> row = withConnection(c -> {
				try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
					for (int i = 0; i < params.size(); i++) {
						ps.setObject(i + 1, params.get(i));
					}
					ps.executeUpdate();
				}
				try (PreparedStatement ps = c.prepareStatement("SELECT * FROM " + l.table + " WHERE fid = ?")) {
					ps.setObject(1, pk);
					try (ResultSet rs = ps.executeQuery()) {
						return rs.next() ? readRow(rs, rs.getMetaData()) : null;
					}
				}
			});
			if (row != null) {
				synchronized (l) {
					l.known.put(pk, row);
				}
			}
		} catch (Exception e) {
			log.debug("entity " + l.entity + " row " + pk + " not written to " + l.table + ": " + e.getMessage());
		} finally {
			OWN_WRITE.set(Boolean.FALSE);
		}
	}

	/** Deletes the row of a deleted object from its table. */
	static void deleted(String entityName, Object pk) {
		Link l = link(entityName);
		if (l == null || l.table == null) {
			return;
		}
		Object key = Values.normalizeKey(pk);
		OWN_WRITE.set(Boolean.TRUE);
		try {
			withConnection(c -> {
				try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + l.table + " WHERE fid = ?")) {
					ps.setObject(1, key);
					return ps.executeUpdate();
				}
			});
			synchronized (l) {
				l.known.remove(key);
			}
		} catch (Exception e) {
			log.debug("entity " + l.entity + " row " + key + " not deleted from " + l.table + ": " + e.getMessage());
		} finally {
			OWN_WRITE.set(Boolean.FALSE);
		}
	}

	private static final Object SKIP = new Object();

	/** A property value as the column takes it (as DB binds it, but a flag as such in a BOOLEAN column), or SKIP. */
	private static Object toColumn(Object v, int sqlType) {
		if (v instanceof DynamicObject) {
			return Values.normalizeKey(((DynamicObject) v).getPkValue());
		}
		if (v instanceof ILocaleString) {
			return ((ILocaleString) v).getLocaleValue();
		}
		if (v instanceof Boolean && (sqlType == Types.BOOLEAN || sqlType == Types.BIT)) {
			return v;
		}
		v = H2Database.toParam(v);
		return v == null || v instanceof String || v instanceof Number || v instanceof Date ? v : SKIP;
	}

	// ---------------------------------------------------------------- reads

	/** Before a read of the entity: takes the rows that SQL wrote to its tables since the last look into the store. */
	static void read(EntityStore store, String entityName) {
		Link l = link(entityName);
		if (l == null) {
			return;
		}
		if (l.table != null) {
			sync(store, l, l);
		}
		for (Link entry : l.entries) {
			sync(store, l, entry);
		}
	}

	private static void sync(EntityStore store, Link header, Link t) {
		AtomicLong writes = WRITES.get(t.table);
		long seen = writes == null ? -2 : writes.get();
		if (seen >= 0 && t.synced == seen) {
			return;
		}
		Set<String> syncing = SYNCING.get();
		if (!syncing.add(t.table)) {
			return;
		}
		boolean entry = t != header;
		String key = entry ? "fentryid" : "fid";
		try {
			synchronized (header) {
				seen = writes == null ? -2 : writes.get();
				if (seen >= 0 && t.synced == seen) {
					return;
				}
				Map<Object, Map<String, Object>> rows = withConnection(c -> {
					Map<Object, Map<String, Object>> all = new LinkedHashMap<>();
					try (PreparedStatement ps = c.prepareStatement("SELECT * FROM " + t.table + " ORDER BY " + (entry ? "fid, fentryid" : "fid"));
							ResultSet rs = ps.executeQuery()) {
						ResultSetMetaData md = rs.getMetaData();
						while (rs.next()) {
							Map<String, Object> row = readRow(rs, md);
							all.put(Values.normalizeKey(row.get(key)), row);
						}
					}
					return all;
				});
				if (entry) {
					applyEntries(store, header, t, rows);
				} else {
					apply(store, header, rows);
				}
				t.synced = seen;
			}
		} catch (Exception e) {
			log.debug("entity " + header.entity + " not read from " + t.table + ": " + e.getMessage());
		} finally {
			syncing.remove(t.table);
		}
	}

	private static void apply(EntityStore store, Link l, Map<Object, Map<String, Object>> rows) {
		Map<Object, DynamicObject> mem = store.table(l.entity);
		DynamicObjectType type = store.typeOf(l.entity);
		for (Map.Entry<Object, Map<String, Object>> e : rows.entrySet()) {
			Object pk = e.getKey();
			Map<String, Object> row = e.getValue();
			Map<String, Object> was = l.known.put(pk, row);
			if (pk == null) {
				continue;
			}
			DynamicObject cur = mem.get(pk);
			if (cur == null) {
				put(mem, pk, newRow(type, pk, row, false), null);
				continue;
			}
			DynamicObject copy = refreshed(cur, row, was, false);
			if (copy != null) {
				put(mem, pk, copy, cur);
			}
		}
		for (Object pk : new ArrayList<>(l.known.keySet())) {
			if (!rows.containsKey(pk)) {
				// deleted by SQL
				l.known.remove(pk);
				DynamicObject before = mem.remove(pk);
				if (before != null) {
					TX.onRollback(() -> mem.put(pk, before));
				}
			}
		}
	}

	/** Puts the rows of an entry table into the entry of their headers in the store (headers not in the store are left). */
	private static void applyEntries(EntityStore store, Link header, Link t, Map<Object, Map<String, Object>> rows) {
		Map<Object, DynamicObject> mem = store.table(header.entity);
		Map<Object, Map<Object, Map<String, Object>>> byHeader = new LinkedHashMap<>();
		for (Map.Entry<Object, Map<String, Object>> e : rows.entrySet()) {
			byHeader.computeIfAbsent(Values.normalizeKey(e.getValue().get("fid")), k -> new LinkedHashMap<>()).put(e.getKey(), e.getValue());
		}
		Set<Object> headers = new java.util.LinkedHashSet<>(byHeader.keySet());
		for (Map<String, Object> row : t.known.values()) {
			headers.add(Values.normalizeKey(row.get("fid")));
		}
		for (Object hpk : headers) {
			DynamicObject cur = hpk == null ? null : mem.get(hpk);
			if (cur == null) {
				continue;
			}
			Map<Object, Map<String, Object>> tableRows = byHeader.getOrDefault(hpk, new LinkedHashMap<>());
			DynamicObjectCollection old = null;
			for (String name : cur.valueNames()) {
				if (name.equalsIgnoreCase(t.entity) && cur.get(name) instanceof DynamicObjectCollection) {
					old = (DynamicObjectCollection) cur.get(name);
				}
			}
			DynamicObjectType itemType = old != null ? old.getDynamicObjectType() : null;
			IDataEntityProperty declared = cur.getDynamicObjectType().getProperties().get(t.entity);
			if (itemType == null && declared instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
				itemType = ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) declared).getItemType();
			}
			if (itemType == null) {
				itemType = new DynamicObjectType(t.entity);
				itemType.setParent(cur.getDynamicObjectType());
			}
			boolean changed = false;
			List<DynamicObject> result = new ArrayList<>();
			Set<Object> seen = new HashSet<>();
			if (old != null) {
				for (DynamicObject row : old) {
					Object id = Values.normalizeKey(row.getPkValue());
					Map<String, Object> trow = tableRows.get(id);
					Map<String, Object> was = t.known.get(id);
					if (trow == null) {
						if (was != null) {
							// deleted by SQL
							changed = true;
						} else {
							result.add(row);
						}
						continue;
					}
					seen.add(id);
					DynamicObject copy = refreshed(row, trow, was, true);
					changed |= copy != null;
					result.add(copy == null ? row : copy);
				}
			}
			for (Map.Entry<Object, Map<String, Object>> e : tableRows.entrySet()) {
				if (!seen.contains(e.getKey())) {
					result.add(newRow(itemType, e.getKey(), e.getValue(), true));
					changed = true;
				}
			}
			for (Map.Entry<Object, Map<String, Object>> e : new ArrayList<>(t.known.entrySet())) {
				if (Objects.equals(Values.normalizeKey(e.getValue().get("fid")), hpk) && !tableRows.containsKey(e.getKey())) {
					t.known.remove(e.getKey());
				}
			}
			t.known.putAll(tableRows);
			if (changed) {
				DynamicObject copy = copyOf(cur);
				copy.set(t.entity, new DynamicObjectCollection(itemType, copy, result));
				put(mem, hpk, copy, cur);
			}
		}
	}

	private static DynamicObject copyOf(DynamicObject cur) {
		DynamicObject copy = new DynamicObject(cur.getDynamicObjectType());
		for (String name : cur.valueNames()) {
			copy.set(name, cur.get(name));
		}
		return copy;
	}

	private static DynamicObject newRow(DynamicObjectType type, Object pk, Map<String, Object> row, boolean entry) {
		DynamicObject obj = new DynamicObject(type);
		obj.set("id", pk);
		for (Map.Entry<String, Object> col : row.entrySet()) {
			if (col.getValue() != null) {
				setColumn(obj, col.getKey(), col.getValue(), entry);
			}
		}
		return obj;
	}

	/** A copy of cur with the columns that changed since the table was last seen (was), or null when none did. */
	private static DynamicObject refreshed(DynamicObject cur, Map<String, Object> row, Map<String, Object> was, boolean entry) {
		DynamicObject copy = null;
		for (Map.Entry<String, Object> col : row.entrySet()) {
			if (was != null && Objects.equals(was.get(col.getKey()), col.getValue())) {
				continue;
			}
			String p = propertyOf(cur.getDynamicObjectType(), col.getKey(), entry);
			if (p == null || "id".equals(p) || col.getValue() == null && cur.get(p) == null) {
				continue;
			}
			if (copy == null) {
				copy = copyOf(cur);
			}
			setColumn(copy, col.getKey(), col.getValue(), entry);
		}
		return copy;
	}

	private static void put(Map<Object, DynamicObject> mem, Object pk, DynamicObject obj, DynamicObject before) {
		mem.put(pk, obj);
		TX.onRollback(() -> EntityStore.restore(mem, pk, before));
	}

	/** Sets the property of a column from the column's value, in the kind of value the property holds. */
	private static void setColumn(DynamicObject obj, String column, Object v, boolean entry) {
		DynamicObjectType type = obj.getDynamicObjectType();
		String p = propertyOf(type, column, entry);
		if (p == null || "id".equals(p)) {
			return;
		}
		IDataEntityProperty declared = type.getProperties().get(p);
		if (declared instanceof DynamicComplexProperty) {
			if (v == null || Values.isEmptyKey(v)) {
				obj.set(p, null);
			} else {
				DynamicObject ref = new DynamicObject(((DynamicComplexProperty) declared).getComplexType());
				ref.set("id", Values.normalizeKey(v));
				obj.set(p, ref);
			}
			return;
		}
		Class<?> kind = declared instanceof DynamicProperty ? ((DynamicProperty) declared).getPropertyType() : null;
		obj.set(p, fromColumn(v, kind));
	}

	private static Object fromColumn(Object v, Class<?> kind) {
		if (v == null || kind == null || kind.isInstance(v)) {
			return v;
		}
		if (kind == Boolean.class) {
			return Values.toBool(v);
		}
		if (kind == Integer.class) {
			return Values.toInt(v);
		}
		if (kind == Long.class) {
			return Values.toLong(v);
		}
		if (kind == String.class) {
			return Values.toStr(v);
		}
		if (kind == BigDecimal.class) {
			return Values.toDecimal(v);
		}
		if (Date.class.isAssignableFrom(kind)) {
			return Values.toDate(v);
		}
		if (ILocaleString.class.isAssignableFrom(kind)) {
			return new LocaleString(Values.toStr(v));
		}
		return v;
	}
}
