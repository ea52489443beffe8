package kd.bos.olap.server;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.BackupCommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.CubeDataScopeItem;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.DistinctSelectCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.MetadataTypes;

/**
 * Part of the stand-in OLAP server (replaces the host platform's OLAP server): the cubes in
 * memory. A cell is keyed by its member on each dimension and holds one value per measure. A
 * member with children is calculated on select: the sum of its leaf descendants, each counted with
 * the "aggType" of every member on its way up ("-" subtracts, "~" leaves it out), unless its
 * "storageType" is "stored", which keeps its own stored value. Each save and
 * computation is a transaction kept in the cells' history.
 */
public class OlapEngine {

	private static final Object CLEARED = new Object();
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String VERSION = "9.16.0";

	private final Map<String, Cube> cubes = new LinkedHashMap<>();
	private final Map<Long, String> transactionCommands = new HashMap<>();
	private long transactionSeq;
	private int sandboxSeq;

	public synchronized OlapResponse execute(OlapRequest request) {
		try {
			switch (request.getOp()) {
			case OlapRequest.OPEN:
				return OlapResponse.text("ready");
			case OlapRequest.METADATA:
				metadata(request, (MetadataCommandInfo) request.getCommand());
				return OlapResponse.text("done");
			case OlapRequest.FUNCTION:
				return OlapResponse.bag(function(request, (FunctionCommandInfo) request.getCommand()));
			case OlapRequest.SELECT:
				return select(request, (SelectCommandInfo) request.getCommand());
			case OlapRequest.SAVE:
				save(request, (SaveCommandInfo) request.getCommand(), request.getRows());
				return OlapResponse.text("done");
			case OlapRequest.COMPUTE:
				compute(request, (ComputingCommandInfo) request.getCommand());
				return OlapResponse.text("done");
			case OlapRequest.BACKUP:
				return OlapResponse.text(backup(request, (BackupCommandInfo) request.getCommand()));
			case OlapRequest.CREATE_SANDBOX:
				String name = "sandbox" + (++sandboxSeq);
				cube(request.getCatalog()).sandboxes.put(name, new HashMap<>());
				return OlapResponse.text(name);
			case OlapRequest.DROP_SANDBOX:
				cube(request.getCatalog()).sandboxes.remove(request.getTempSandbox());
				return OlapResponse.text("done");
			default:
				return OlapResponse.error("unknown request " + request.getOp());
			}
		} catch (RuntimeException | LinkageError e) {
			return OlapResponse.error(e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}

	// ---------------------------------------------------------------- metadata

	private void metadata(OlapRequest request, MetadataCommandInfo cmd) {
		MetadataTypes type = cmd.getMetadataType();
		CommandTypes action = cmd.getAction();
		if (type == null || action == null) {
			throw new IllegalArgumentException("metadata command without type or action");
		}
		Map<String, String> props = cmd.getProperties().asMap();
		switch (type) {
		case Cube:
			if (action == CommandTypes.create) {
				cubes.computeIfAbsent(cmd.getName(), Cube::new).properties.putAll(props);
			} else if (action == CommandTypes.alter) {
				cube(cmd.getName()).properties.putAll(props);
			} else {
				cube(cmd.getName());
				cubes.remove(cmd.getName());
			}
			break;
		case Dimension: {
			Cube cube = cube(owner(request, cmd));
			if (action == CommandTypes.create) {
				cube.dims.computeIfAbsent(cmd.getName(), Dim::new).properties.putAll(props);
			} else if (action == CommandTypes.alter) {
				cube.dim(cmd.getName()).properties.putAll(props);
			} else {
				cube.dim(cmd.getName());
				cube.dims.remove(cmd.getName());
				cube.forEachStore(store -> {
					Map<Map<String, String>, Object> copy = new HashMap<>();
					store.forEach((key, value) -> {
						Map<String, String> k = new HashMap<>(key);
						k.remove(cmd.getName());
						copy.put(Collections.unmodifiableMap(k), value);
					});
					store.clear();
					store.putAll(copy);
				});
			}
			break;
		}
		case Member: {
			Cube cube = cube(request.getCatalog());
			Dim dim = cube.dim(cmd.getOwnerUniqueName());
			if (action == CommandTypes.create) {
				Mem mem = dim.members.get(cmd.getName());
				if (mem == null) {
					mem = new Mem(cmd.getName());
					mem.apply(props);
					dim.members.put(mem.name, mem);
				}
			} else if (action == CommandTypes.alter) {
				dim.member(cmd.getName()).apply(props);
			} else {
				dim.member(cmd.getName());
				Set<String> dropped = dim.descendants(cmd.getName());
				dropped.add(cmd.getName());
				dim.members.keySet().removeAll(dropped);
				cube.forEachStore(store -> store.keySet().removeIf(key -> dropped.contains(key.get(dim.name))));
			}
			break;
		}
		case Measure: {
			Cube cube = cube(owner(request, cmd));
			if (action == CommandTypes.drop) {
				cube.measures.remove(cmd.getName());
				cube.cells.remove(cmd.getName());
			} else {
				cube.measures.add(cmd.getName());
			}
			break;
		}
		case CubeLockRule: {
			Cube cube = cube(owner(request, cmd));
			if (action == CommandTypes.drop) {
				for (Object item : cmd.getItems()) {
					cube.lockRules.remove(((CubeDataScopeItem) item).getName());
				}
				if (cmd.getName() != null) {
					cube.lockRules.remove(cmd.getName());
				}
			} else {
				if (action == CommandTypes.alter && cmd.getName() != null) {
					cube.lockRules.remove(cmd.getName());
				}
				for (Object item : cmd.getItems()) {
					CubeDataScopeItem scope = (CubeDataScopeItem) item;
					cube.lockRules.put(scope.getName(), scope);
				}
			}
			break;
		}
		default:
			throw new IllegalArgumentException("unsupported metadata type " + type);
		}
	}

	private static String owner(OlapRequest request, MetadataCommandInfo cmd) {
		return cmd.getOwnerUniqueName() != null ? cmd.getOwnerUniqueName() : request.getCatalog();
	}

	// ---------------------------------------------------------------- functions

	private PropertyBag function(OlapRequest request, FunctionCommandInfo cmd) {
		PropertyBag p = cmd.getParameters();
		PropertyBag result = new PropertyBag();
		String cubeName = p.get("cubeName") != null ? p.get("cubeName") : request.getCatalog();
		switch (cmd.getName()) {
		case "getServerVersion":
			// the version whose features this replacement has (sandboxes, dynamic calculation V2, data locks)
			result.set("version", VERSION);
			break;
		case "getCubeCount":
			result.set("count", String.valueOf(cubes.size()));
			break;
		case "existCube":
			result.set("result", String.valueOf(cubes.containsKey(p.get("name"))));
			break;
		case "existDimension":
			result.set("result", String.valueOf(cubes.containsKey(cubeName) && cube(cubeName).dims.containsKey(p.get("name"))));
			break;
		case "getMembers": {
			Dim dim = cube(cubeName).dim(p.get("dimension"));
			boolean onlyLeaf = Boolean.parseBoolean(p.get("onlyLeaf"));
			List<String> names = new ArrayList<>();
			for (Mem mem : dim.members.values()) {
				if (!onlyLeaf || dim.isLeaf(mem.name)) {
					names.add(mem.name);
				}
			}
			result.set("members", JSON.toJSONString(names));
			break;
		}
		case "getFactors": {
			Dim dim = cube(cubeName).dim(p.get("dimension"));
			Mem mem = dim.member(p.get("member"));
			Map<String, Object> factor = new LinkedHashMap<>();
			factor.put("dimension", dim.name);
			factor.put("member", mem.name);
			factor.put("parent", mem.parent);
			factor.put("aggType", mem.aggType);
			factor.put("storageType", mem.storageType != null ? mem.storageType : (dim.isLeaf(mem.name) ? "stored" : "dynamicCalc"));
			result.set("result", JSON.toJSONString(Collections.singletonList(factor)));
			break;
		}
		case "getCubeMeasures": {
			Cube cube = cube(cubeName);
			String prefix = p.get("prefixName") == null ? "" : p.get("prefixName");
			List<String> names = new ArrayList<>();
			for (String measure : cube.measures) {
				if (measure.startsWith(prefix)) {
					names.add(measure);
				}
			}
			for (Map.Entry<String, List<String>> sandbox : cube.sandboxMeasures.entrySet()) {
				for (String measure : sandbox.getValue()) {
					String name = sandbox.getKey() + measure;
					if (name.startsWith(prefix)) {
						names.add(name);
					}
				}
			}
			result.set("measures", JSON.toJSONString(names));
			break;
		}
		case "clearCubeData": {
			Cube cube = cube(cubeName);
			cube.cells.clear();
			cube.history.clear();
			cube.sandboxes.values().forEach(Map::clear);
			break;
		}
		case "createPersistentSandbox": {
			Cube cube = cube(cubeName);
			String name = p.get("name");
			if (cube.sandboxes.containsKey(name)) {
				throw new IllegalArgumentException("sandbox " + name + " exists in cube " + cube.name);
			}
			cube.sandboxes.put(name, new HashMap<>());
			List<String> measures = new ArrayList<>();
			for (String m : (p.get("measures") == null ? "" : p.get("measures")).split(",")) {
				if (!m.isEmpty()) {
					measures.add(m);
				}
			}
			cube.sandboxMeasures.put(name, measures);
			break;
		}
		case "dropPersistentSandbox": {
			Cube cube = cube(cubeName);
			cube.sandboxes.remove(p.get("name"));
			cube.sandboxMeasures.remove(p.get("name"));
			break;
		}
		case "getCubeDataLockRule": {
			Cube cube = cube(cubeName);
			List<Map<String, Object>> rules = new ArrayList<>();
			for (CubeDataScopeItem item : cube.lockRules.values()) {
				if (p.get("name") != null && !p.get("name").equals(item.getName())) {
					continue;
				}
				Map<String, Object> rule = new LinkedHashMap<>();
				rule.put("name", item.getName());
				rule.put("dimensions", new ArrayList<>(item.getFilters().keySet()));
				rule.put("members", new ArrayList<>(item.getFilters().values()));
				rules.add(rule);
			}
			result.set("scope", JSON.toJSONString(rules));
			break;
		}
		case "getCubeDataLockRuleNames":
			result.set("scopeNames", JSON.toJSONString(new ArrayList<>(cube(cubeName).lockRules.keySet())));
			break;
		case "queryTransactionTraceInfo":
			return traceInfo(cube(cubeName), p);
		case "queryTransactionCommandInfo": {
			List<String> commands = new ArrayList<>();
			for (Object id : JSON.parseArray(p.get("transactionIds"))) {
				commands.add(transactionCommands.get(Long.valueOf(String.valueOf(id))));
			}
			result.set("commands", JSON.toJSONString(commands));
			break;
		}
		default:
			throw new IllegalArgumentException("unknown function " + cmd.getName());
		}
		return result;
	}

	private PropertyBag traceInfo(Cube cube, PropertyBag p) {
		Map<String, String> key = new HashMap<>();
		JSON.parseObject(p.get("cellKey")).forEach((k, v) -> key.put(k, String.valueOf(v)));
		String measure = p.get("measureName");
		Date deadline = null;
		if (p.get("deadlineTime") != null) {
			try {
				deadline = new SimpleDateFormat(TIME_FORMAT).parse(p.get("deadlineTime"));
			} catch (ParseException e) {
				throw new IllegalArgumentException("bad deadlineTime " + p.get("deadlineTime"));
			}
		}
		int limit = p.get("limit") == null ? Integer.MAX_VALUE : Integer.parseInt(p.get("limit"));
		List<History> all = cube.history.getOrDefault(measure, Collections.emptyMap()).getOrDefault(key, Collections.emptyList());
		List<Map<String, Object>> history = new ArrayList<>();
		for (int i = all.size() - 1; i >= 0 && history.size() < limit; i--) {
			History h = all.get(i);
			if (deadline != null && h.time.after(deadline)) {
				continue;
			}
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("transactionId", h.transactionId);
			entry.put("traceId", h.traceId);
			entry.put("time", new SimpleDateFormat(TIME_FORMAT).format(h.time));
			entry.put("value", h.value);
			history.add(entry);
		}
		PropertyBag result = new PropertyBag();
		result.set("history", JSON.toJSONString(history));
		boolean stored = cube.cells.getOrDefault(measure, Collections.emptyMap()).containsKey(key);
		boolean calculated = false;
		for (Map.Entry<String, String> e : key.entrySet()) {
			Dim dim = cube.dims.get(e.getKey());
			calculated |= dim != null && dim.members.containsKey(e.getValue()) && !dim.isLeaf(e.getValue());
		}
		result.set("currentStorage", stored || !calculated ? "Stored" : "DynamicCalc");
		return result;
	}

	// ---------------------------------------------------------------- select

	private OlapResponse select(OlapRequest request, SelectCommandInfo query) {
		Cube cube = cube(request.getCatalog());
		boolean distinct = query instanceof DistinctSelectCommandInfo;
		List<String> dims = query.getDimensions() == null ? new ArrayList<>(cube.dims.keySet()) : query.getDimensions();
		List<String> measures = new ArrayList<>(query.getMeasures());
		if (measures.isEmpty()) {
			measures.addAll(cube.measures);
		}
		for (String dim : dims) {
			cube.dim(dim);
		}
		Map<String, List<String>> filters = filters(cube, query.getFilter());
		Cover cover = new Cover(cube, filters, !query.isExcludeDynamicCalcResult());

		List<String> columns = new ArrayList<>();
		List<Object[]> rows = new ArrayList<>();
		if (distinct) {
			boolean withCount = ((DistinctSelectCommandInfo) query).isIncludeDistinctCount();
			Map<List<String>, Set<Map<String, String>>> groups = new LinkedHashMap<>();
			for (String measure : measures) {
				for (Map.Entry<Map<String, String>, Object> cell : view(cube, request.getSandbox(), measure).entrySet()) {
					if (cell.getValue() == null) {
						continue;
					}
					for (Map.Entry<List<String>, Integer> out : cover.outputs(cell.getKey(), dims).entrySet()) {
						groups.computeIfAbsent(out.getKey(), k -> new LinkedHashSet<>()).add(cell.getKey());
					}
				}
			}
			if (withCount) {
				columns.add("count");
			}
			columns.addAll(dims);
			for (Map.Entry<List<String>, Set<Map<String, String>>> group : groups.entrySet()) {
				List<Object> row = new ArrayList<>();
				if (withCount) {
					row.add((long) group.getValue().size());
				}
				row.addAll(group.getKey());
				rows.add(row.toArray());
				if (query.getTop() > 0 && rows.size() >= query.getTop()) {
					break;
				}
			}
			return OlapResponse.rows(columns, rows);
		}

		Map<List<String>, Object[]> acc = new LinkedHashMap<>();
		if (!query.isExcludeNull() && filters.keySet().containsAll(dims)) {
			List<List<String>> lists = new ArrayList<>();
			for (String dim : dims) {
				lists.add(filters.get(dim));
			}
			for (List<String> combo : cartesian(lists)) {
				acc.put(combo, new Object[measures.size()]);
			}
		}
		for (int mi = 0; mi < measures.size(); mi++) {
			for (Map.Entry<Map<String, String>, Object> cell : view(cube, request.getSandbox(), measures.get(mi)).entrySet()) {
				for (Map.Entry<List<String>, Integer> out : cover.outputs(cell.getKey(), dims).entrySet()) {
					Object[] values = acc.computeIfAbsent(out.getKey(), k -> new Object[measures.size()]);
					values[mi] = add(values[mi], cell.getValue(), out.getValue());
				}
			}
		}
		columns.addAll(measures);
		columns.addAll(dims);
		for (Map.Entry<List<String>, Object[]> entry : acc.entrySet()) {
			Object[] values = entry.getValue();
			boolean allNull = true;
			boolean allNullOrZero = true;
			for (Object v : values) {
				allNull &= v == null;
				allNullOrZero &= v == null || (v instanceof BigDecimal && ((BigDecimal) v).signum() == 0);
			}
			if ((query.isExcludeNull() && allNull) || (query.isExcludeNullOrDefault() && allNullOrZero)) {
				continue;
			}
			Object[] row = new Object[values.length + dims.size()];
			System.arraycopy(values, 0, row, 0, values.length);
			for (int i = 0; i < dims.size(); i++) {
				row[values.length + i] = entry.getKey().get(i);
			}
			rows.add(row);
			if (query.getTop() > 0 && rows.size() >= query.getTop()) {
				break;
			}
		}
		return OlapResponse.rows(columns, rows);
	}

	private static Object add(Object sum, Object value, int sign) {
		if (sign == 0 || value == null) {
			return sum;
		}
		if (!(value instanceof Number)) {
			return sign == 1 && sum == null ? value : sum;
		}
		BigDecimal v = toDecimal(value);
		if (sign < 0) {
			v = v.negate();
		}
		return sum instanceof BigDecimal ? ((BigDecimal) sum).add(v) : v;
	}

	private static Map<String, List<String>> filters(Cube cube, List<DimensionFilterItem> items) {
		Map<String, List<String>> filters = new LinkedHashMap<>();
		for (DimensionFilterItem item : items) {
			cube.dim(item.getName());
			filters.put(item.getName(), new ArrayList<>(new LinkedHashSet<>(item.getValues())));
		}
		return filters;
	}

	/** Which filter members a stored cell counts towards, and with which sign. */
	private static final class Cover {
		private final Cube cube;
		private final Map<String, List<String>> filters;
		private final boolean dynamic;
		private final Map<String, Map<String, Map<String, Integer>>> cache = new HashMap<>();

		Cover(Cube cube, Map<String, List<String>> filters, boolean dynamic) {
			this.cube = cube;
			this.filters = filters;
			this.dynamic = dynamic;
		}

		/** The filter members (with sign) that the cell's member of the dimension counts towards. */
		Map<String, Integer> of(String dimName, String member) {
			return cache.computeIfAbsent(dimName, k -> new HashMap<>()).computeIfAbsent(String.valueOf(member), k -> {
				Map<String, Integer> result = new LinkedHashMap<>();
				Dim dim = cube.dims.get(dimName);
				for (String f : filters.get(dimName)) {
					int sign = sign(dim, f, member, dynamic);
					if (sign != 0) {
						result.put(f, sign);
					}
				}
				return result;
			});
		}

		/** The output keys (members of dims) a stored cell adds to, with the sign it adds with. */
		Map<List<String>, Integer> outputs(Map<String, String> key, List<String> dims) {
			Map<String, Map<String, Integer>> covered = new HashMap<>();
			for (String dimName : filters.keySet()) {
				Map<String, Integer> c = of(dimName, key.get(dimName));
				if (c.isEmpty()) {
					return Collections.emptyMap();
				}
				covered.put(dimName, c);
			}
			Map<List<String>, Integer> outputs = new LinkedHashMap<>();
			outputs.put(new ArrayList<>(), 1);
			for (String dimName : dims) {
				Map<List<String>, Integer> next = new LinkedHashMap<>();
				Map<String, Integer> c = covered.get(dimName);
				for (Map.Entry<List<String>, Integer> partial : outputs.entrySet()) {
					if (c == null) {
						List<String> k = new ArrayList<>(partial.getKey());
						k.add(key.get(dimName));
						next.put(k, partial.getValue());
					} else {
						for (Map.Entry<String, Integer> f : c.entrySet()) {
							List<String> k = new ArrayList<>(partial.getKey());
							k.add(f.getKey());
							next.put(k, partial.getValue() * f.getValue());
						}
					}
				}
				outputs = next;
			}
			// a filtered dimension that is not selected is summed over its filter members
			int sign = 1;
			for (Map.Entry<String, Map<String, Integer>> c : covered.entrySet()) {
				if (!dims.contains(c.getKey())) {
					int sum = 0;
					for (int s : c.getValue().values()) {
						sum += s;
					}
					sign *= sum;
				}
			}
			if (sign != 1) {
				for (Map.Entry<List<String>, Integer> o : outputs.entrySet()) {
					o.setValue(o.getValue() * sign);
				}
			}
			return outputs;
		}
	}

	/**
	 * How a stored member counts towards a wanted member: 1 for itself; for a calculated (parent)
	 * member, the sign of a leaf descendant on its way up; else 0.
	 */
	private static int sign(Dim dim, String wanted, String stored, boolean dynamic) {
		if (dim == null || !dim.members.containsKey(wanted) || !dynamic || dim.isLeaf(wanted)
				|| "stored".equalsIgnoreCase(dim.members.get(wanted).storageType)) {
			return wanted.equals(stored) ? 1 : 0;
		}
		if (stored == null || !dim.members.containsKey(stored) || !dim.isLeaf(stored)) {
			return 0;
		}
		int sign = 1;
		Mem mem = dim.members.get(stored);
		while (mem != null && !mem.name.equals(wanted)) {
			if ("-".equals(mem.aggType)) {
				sign = -sign;
			} else if ("~".equals(mem.aggType) || "skip".equalsIgnoreCase(mem.aggType)) {
				return 0;
			}
			mem = mem.parent == null ? null : dim.members.get(mem.parent);
		}
		return mem == null ? 0 : sign;
	}

	// ---------------------------------------------------------------- save

	private void save(OlapRequest request, SaveCommandInfo cmd, List<Object[]> rows) {
		Cube cube = cube(request.getCatalog());
		List<String> dims = cmd.getDimensions();
		List<String> measures = cmd.getMeasures();
		for (String measure : measures) {
			if (!cube.measures.contains(measure)) {
				throw new IllegalArgumentException("measure " + measure + " not in cube " + cube.name);
			}
		}
		Map<String, String> fixed = new LinkedHashMap<>();
		for (FixedDimension fd : cmd.getFixedDimensions()) {
			fixed.put(fd.getName(), fd.getMember());
		}
		long transaction = beginTransaction(request, cmd, "save " + cube.name + " " + dims + " fixed " + fixed
				+ (cmd.isIncrement() ? " increment" : "") + " rows " + rows.size());
		for (Object[] row : rows) {
			Map<String, String> key = new HashMap<>(fixed);
			for (int i = 0; i < dims.size(); i++) {
				key.put(dims.get(i), row[i] == null ? null : String.valueOf(row[i]));
			}
			checkKey(cube, key);
			if (!cmd.isIgnoreDataLock() && locked(cube, key)) {
				if (cmd.isDisallowLockData()) {
					throw new IllegalStateException("data locked: " + new TreeMap<>(key));
				}
				continue;
			}
			Map<String, String> k = Collections.unmodifiableMap(key);
			for (int mi = 0; mi < measures.size(); mi++) {
				Object value = row[dims.size() + mi];
				if (value instanceof Number) {
					value = toDecimal(value);
				}
				if (cmd.isIncrement()) {
					if (value == null) {
						continue;
					}
					Object old = view(cube, request.getSandbox(), measures.get(mi)).get(k);
					value = add(old instanceof Number ? old : null, value, 1);
				}
				write(cube, request, measures.get(mi), k, value, transaction);
			}
		}
	}

	private void checkKey(Cube cube, Map<String, String> key) {
		for (String dimName : cube.dims.keySet()) {
			if (key.get(dimName) == null) {
				throw new IllegalArgumentException("no member of dimension " + dimName + " in " + new TreeMap<>(key));
			}
		}
		for (Map.Entry<String, String> e : key.entrySet()) {
			cube.dim(e.getKey()).member(e.getValue());
		}
	}

	private static boolean locked(Cube cube, Map<String, String> key) {
		for (CubeDataScopeItem rule : cube.lockRules.values()) {
			boolean inside = !rule.getFilters().isEmpty();
			for (Map.Entry<String, List<String>> f : rule.getFilters().entrySet()) {
				Dim dim = cube.dims.get(f.getKey());
				boolean any = false;
				for (String member : f.getValue()) {
					any |= member.equals(key.get(f.getKey())) || (dim != null && dim.descendants(member).contains(key.get(f.getKey())));
				}
				inside &= any;
			}
			if (inside) {
				return true;
			}
		}
		return false;
	}

	private long beginTransaction(OlapRequest request, kd.bos.olap.dataSources.CommandInfo cmd, String text) {
		long id = ++transactionSeq;
		transactionCommands.put(id, text);
		return id;
	}

	private void write(Cube cube, OlapRequest request, String measure, Map<String, String> key, Object value, long transaction) {
		String sandbox = request.getSandbox();
		if (sandbox != null) {
			sandboxStore(cube, sandbox, measure).put(key, value == null ? CLEARED : value);
		} else {
			Map<Map<String, String>, Object> store = cube.cells.computeIfAbsent(measure, k -> new HashMap<>());
			if (value == null) {
				store.remove(key);
			} else {
				store.put(key, value);
			}
			String trace = request.getCommand().getProperties().get("traceId");
			cube.history.computeIfAbsent(measure, k -> new HashMap<>()).computeIfAbsent(key, k -> new ArrayList<>())
					.add(new History(transaction, trace == null ? 0L : Long.parseLong(trace), value));
		}
	}

	private Map<Map<String, String>, Object> sandboxStore(Cube cube, String sandbox, String measure) {
		Map<String, Map<Map<String, String>, Object>> box = cube.sandboxes.get(sandbox);
		if (box == null) {
			throw new IllegalArgumentException("sandbox " + sandbox + " not in cube " + cube.name);
		}
		return box.computeIfAbsent(measure, k -> new HashMap<>());
	}

	/** The stored cells of a measure as the request sees them: the sandbox's over the cube's. */
	private Map<Map<String, String>, Object> view(Cube cube, String sandbox, String measure) {
		Map<Map<String, String>, Object> base = cube.cells.getOrDefault(measure, Collections.emptyMap());
		if (sandbox == null) {
			return base;
		}
		Map<Map<String, String>, Object> merged = new HashMap<>(base);
		for (Map.Entry<Map<String, String>, Object> e : sandboxStore(cube, sandbox, measure).entrySet()) {
			if (e.getValue() == CLEARED) {
				merged.remove(e.getKey());
			} else {
				merged.put(e.getKey(), e.getValue());
			}
		}
		return merged;
	}

	// ---------------------------------------------------------------- compute

	private void compute(OlapRequest request, ComputingCommandInfo cmd) {
		Cube cube = cube(request.getCatalog());
		String measure = cmd.getMainMeaName();
		String mainDim = cmd.getMainDimName();
		Map<String, List<String>> filters = filters(cube, cmd.getFilter());
		long transaction = beginTransaction(request, cmd, "compute " + cube.name + " " + expressions(cmd) + " where " + filters);
		for (FelLambdaExpressionItem item : cmd.getExpressionItems()) {
			String left = item.getExpressLeft();
			int at = left.indexOf('@');
			String leftDim = at > 0 ? left.substring(0, at) : mainDim;
			String leftMember = at > 0 ? left.substring(at + 1) : left;
			cube.dim(leftDim).member(leftMember);
			OlapExpression expression = new OlapExpression(item.getExpression());
			Map<Map<String, String>, Object> stored = view(cube, request.getSandbox(), measure);

			// the cells to compute: those that hold data, and those whose referenced cells hold data
			Set<Map<String, String>> targets = new LinkedHashSet<>();
			for (Map<String, String> key : stored.keySet()) {
				if (passes(key, filters, Collections.singleton(leftDim))) {
					Map<String, String> target = new HashMap<>(key);
					target.put(leftDim, leftMember);
					targets.add(target);
				}
			}
			for (OlapExpression.Ref ref : expression.getRefs()) {
				if (ref.cube != null) {
					continue;
				}
				for (Map<String, String> key : stored.keySet()) {
					boolean hit = true;
					for (Map.Entry<String, String> m : ref.members.entrySet()) {
						hit &= m.getValue().equals(key.get(m.getKey()));
					}
					Set<String> skip = new LinkedHashSet<>(ref.members.keySet());
					skip.add(leftDim);
					if (!hit || !passes(key, filters, skip)) {
						continue;
					}
					List<Map<String, String>> partial = new ArrayList<>();
					Map<String, String> base = new HashMap<>(key);
					base.put(leftDim, leftMember);
					partial.add(base);
					for (String d : ref.members.keySet()) {
						if (d.equals(leftDim) || !filters.containsKey(d)) {
							continue;
						}
						List<Map<String, String>> next = new ArrayList<>();
						for (Map<String, String> p : partial) {
							for (String m : filters.get(d)) {
								Map<String, String> t = new HashMap<>(p);
								t.put(d, m);
								next.add(t);
							}
						}
						partial = next;
					}
					targets.addAll(partial);
				}
			}
			Map<Map<String, String>, Object> results = new LinkedHashMap<>();
			Map<String, List<List<Map.Entry<Map<String, String>, Object>>>> split = new HashMap<>();
			for (Map<String, String> target : targets) {
				Object value = expression.eval(ref -> {
					Cube refCube = ref.cube == null ? cube : cube(ref.cube);
					String refSandbox = ref.cube == null ? request.getSandbox() : ref.sandbox;
					Map<String, String> point = new HashMap<>(target);
					point.putAll(ref.members);
					return cellValue(refCube, point, split.computeIfAbsent(refCube.name + "\u0000" + refSandbox,
							k -> split(refCube, view(refCube, refSandbox, measure))));
				});
				results.put(Collections.unmodifiableMap(target), value);
			}
			for (Map.Entry<Map<String, String>, Object> r : results.entrySet()) {
				if (r.getValue() != null) {
					checkKey(cube, r.getKey());
				}
				if (r.getValue() != null || stored.containsKey(r.getKey())) {
					write(cube, request, measure, r.getKey(), r.getValue(), transaction);
				}
			}
		}
	}

	private static String expressions(ComputingCommandInfo cmd) {
		List<String> list = new ArrayList<>();
		for (FelLambdaExpressionItem item : cmd.getExpressionItems()) {
			list.add(item.getExpressLeft() + "=" + item.getExpression());
		}
		return list.toString();
	}

	private static boolean passes(Map<String, String> key, Map<String, List<String>> filters, Set<String> skip) {
		for (Map.Entry<String, List<String>> f : filters.entrySet()) {
			if (!skip.contains(f.getKey()) && !f.getValue().contains(key.get(f.getKey()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The stored cells split in two: [0] those whose members are all leaves or stored, [1] those with
	 * a calculated member (a parent that sums its leaves), which count towards no point that names
	 * the member's dimension.
	 */
	private static List<List<Map.Entry<Map<String, String>, Object>>> split(Cube cube, Map<Map<String, String>, Object> cells) {
		Map<String, Set<String>> calculated = new HashMap<>();
		for (Dim dim : cube.dims.values()) {
			Set<String> parents = new HashSet<>();
			for (Mem mem : dim.members.values()) {
				Mem parent = mem.parent == null ? null : dim.members.get(mem.parent);
				if (parent != null && !"stored".equalsIgnoreCase(parent.storageType)) {
					parents.add(parent.name);
				}
			}
			calculated.put(dim.name, parents);
		}
		List<List<Map.Entry<Map<String, String>, Object>>> split = Arrays.asList(new ArrayList<>(), new ArrayList<>());
		for (Map.Entry<Map<String, String>, Object> cell : cells.entrySet()) {
			boolean counts = true;
			for (Map.Entry<String, Set<String>> c : calculated.entrySet()) {
				counts &= !c.getValue().contains(cell.getKey().get(c.getKey()));
			}
			split.get(counts ? 0 : 1).add(cell);
		}
		return split;
	}

	/**
	 * The value of one cell, calculated members summed from their leaves; dimensions the cube lacks
	 * are left out. The cells are the cube's as {@link #split} gives them.
	 */
	private BigDecimal cellValue(Cube cube, Map<String, String> point, List<List<Map.Entry<Map<String, String>, Object>>> cells) {
		BigDecimal sum = null;
		List<Map.Entry<Map<String, String>, Object>> counting = cells.get(0);
		if (!point.keySet().containsAll(cube.dims.keySet())) {
			counting = new ArrayList<>(counting);
			counting.addAll(cells.get(1));
		}
		for (Map.Entry<Map<String, String>, Object> cell : counting) {
			int sign = 1;
			for (Map.Entry<String, String> p : point.entrySet()) {
				if (!cube.dims.containsKey(p.getKey())) {
					// a dimension the referenced cube does not have
					continue;
				}
				sign *= sign(cube.dims.get(p.getKey()), p.getValue(), cell.getKey().get(p.getKey()), true);
				if (sign == 0) {
					break;
				}
			}
			if (sign != 0 && cell.getValue() instanceof Number) {
				BigDecimal v = toDecimal(cell.getValue());
				v = sign < 0 ? v.negate() : v;
				sum = sum == null ? v : sum.add(v);
			}
		}
		return sum;
	}

	// ---------------------------------------------------------------- backup

	private String backup(OlapRequest request, BackupCommandInfo cmd) {
		Cube cube = cube(request.getCatalog());
		Map<String, Object> content = new LinkedHashMap<>();
		content.put("cube", cube.name);
		content.put("properties", cube.properties);
		Map<String, Object> dims = new LinkedHashMap<>();
		for (Dim dim : cube.dims.values()) {
			List<Map<String, Object>> members = new ArrayList<>();
			for (Mem mem : dim.members.values()) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("name", mem.name);
				m.put("parent", mem.parent);
				m.put("aggType", mem.aggType);
				m.put("storageType", mem.storageType);
				members.add(m);
			}
			dims.put(dim.name, members);
		}
		content.put("dimensions", dims);
		content.put("measures", cube.measures);
		Map<String, List<Map<String, Object>>> cells = new LinkedHashMap<>();
		cube.cells.forEach((measure, store) -> {
			List<Map<String, Object>> list = new ArrayList<>();
			store.forEach((key, value) -> {
				Map<String, Object> c = new LinkedHashMap<>(new TreeMap<>(key));
				c.put("value", value);
				list.add(c);
			});
			cells.put(measure, list);
		});
		content.put("cells", cells);
		File folder = new File(cmd.getTarget().getPath());
		File file = new File(folder, cube.name + "_" + System.currentTimeMillis() + ".backup");
		try {
			Files.write(file.toPath(), JSON.toJSONString(content).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("backup of " + cube.name + " to " + folder + " failed: " + e.getMessage(), e);
		}
		return file.getAbsolutePath();
	}

	// ---------------------------------------------------------------- model

	private Cube cube(String name) {
		Cube cube = name == null ? null : cubes.get(name);
		if (cube == null) {
			throw new IllegalArgumentException("cube " + name + " not found");
		}
		return cube;
	}

	private static BigDecimal toDecimal(Object value) {
		return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	private static <T> List<List<T>> cartesian(List<List<T>> lists) {
		List<List<T>> result = new ArrayList<>();
		result.add(new ArrayList<>());
		for (List<T> list : lists) {
			List<List<T>> next = new ArrayList<>();
			for (List<T> partial : result) {
				for (T t : list) {
					List<T> k = new ArrayList<>(partial);
					k.add(t);
					next.add(k);
				}
			}
			result = next;
		}
		return result;
	}

	private static final class Cube {
		final String name;
		final Map<String, String> properties = new LinkedHashMap<>();
		final LinkedHashMap<String, Dim> dims = new LinkedHashMap<>();
		final LinkedHashSet<String> measures = new LinkedHashSet<>();
		final Map<String, Map<Map<String, String>, Object>> cells = new HashMap<>();
		final Map<String, Map<String, Map<Map<String, String>, Object>>> sandboxes = new HashMap<>();
		final Map<String, List<String>> sandboxMeasures = new LinkedHashMap<>();
		final LinkedHashMap<String, CubeDataScopeItem> lockRules = new LinkedHashMap<>();
		final Map<String, Map<Map<String, String>, List<History>>> history = new HashMap<>();

		Cube(String name) {
			this.name = name;
		}

		Dim dim(String dimName) {
			Dim dim = dims.get(dimName);
			if (dim == null) {
				throw new IllegalArgumentException("dimension " + dimName + " not in cube " + name);
			}
			return dim;
		}

		void forEachStore(java.util.function.Consumer<Map<Map<String, String>, Object>> action) {
			cells.values().forEach(action);
			for (Map<String, Map<Map<String, String>, Object>> box : sandboxes.values()) {
				box.values().forEach(action);
			}
		}
	}

	private static final class Dim {
		final String name;
		final Map<String, String> properties = new LinkedHashMap<>();
		final LinkedHashMap<String, Mem> members = new LinkedHashMap<>();

		Dim(String name) {
			this.name = name;
		}

		Mem member(String memberName) {
			Mem mem = members.get(memberName);
			if (mem == null) {
				throw new IllegalArgumentException("member " + memberName + " not in dimension " + name);
			}
			return mem;
		}

		boolean isLeaf(String memberName) {
			for (Mem mem : members.values()) {
				if (memberName.equals(mem.parent)) {
					return false;
				}
			}
			return true;
		}

		Set<String> descendants(String memberName) {
			Set<String> found = new LinkedHashSet<>();
			boolean grew = true;
			while (grew) {
				grew = false;
				for (Iterator<Mem> it = members.values().iterator(); it.hasNext();) {
					Mem mem = it.next();
					if (mem.parent != null && (memberName.equals(mem.parent) || found.contains(mem.parent)) && found.add(mem.name)) {
						grew = true;
					}
				}
			}
			return found;
		}
	}

	private static final class Mem {
		final String name;
		String parent;
		String aggType;
		String storageType;

		Mem(String name) {
			this.name = name;
		}

		void apply(Map<String, String> props) {
			if (props.containsKey("parent")) {
				parent = props.get("parent");
			}
			if (props.containsKey("aggType")) {
				aggType = props.get("aggType");
			}
			if (props.containsKey("storageType")) {
				storageType = props.get("storageType");
			}
		}
	}

	private static final class History {
		final long transactionId;
		final long traceId;
		final Date time = new Date();
		final Object value;

		History(long transactionId, long traceId, Object value) {
			this.transactionId = transactionId;
			this.traceId = traceId;
			this.value = value;
		}
	}
}
