// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.runner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.H2Database;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.OperationEngine;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.mvc.ClientViewProxy;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.olap.server.OlapServer;
import kd.bos.orm.store.EntityStore;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * The start of the program (part of the host platform stand-in): does the host's part and no more.
 * It reads a scenario file (JSON, described in README.md, "Running a scenario"), seeds the data
 * (entity rows into the store, SQL rows into H2, cubes into the OLAP stand-in), then runs each
 * step as a user of the platform would reach the application — an entity operation, a form or
 * list driven through its events, a scheduled task, a call of a service's public method — and
 * prints what came back: the operation result and its errors, the messages shown, the values in
 * the model, the rows that changed.
 */
public final class ScenarioRunner {

	private final PrintStream out;
	private int messagesSeen;
	private int jobsSeen;
	/** Arguments kept by name ({"$as": name, ...}) for later steps ({"$use": name}), as a page keeps its state between events. */
	private final Map<String, Object> kept = new HashMap<>();

	public ScenarioRunner(PrintStream out) {
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: ScenarioRunner <scenario.json>");
			System.exit(2);
		}
		String text = new String(Files.readAllBytes(new File(args[0]).toPath()), StandardCharsets.UTF_8);
		int failed = new ScenarioRunner(System.out).run(JSON.parseObject(text, Feature.OrderedField));
		System.out.flush();
		System.exit(failed == 0 ? 0 : 1);
	}

	/** Runs a scenario; gives back how many steps ended in an exception. */
	public int run(JSONObject scenario) {
		// entity metadata first, so that every type the store makes is a main entity type
		EntityMetadataCache.getDataEntityType("bos_user");
		AbstractFormView.setOperationRunner((view, key, option) -> OperationEngine.executeCatching(key, view.getEntityId(),
				new DynamicObject[] {view.getModel().getDataEntity(true)}, option != null ? option : OperateOption.create()));
		context(scenario.getJSONObject("context"));
		if (scenario.getString("name") != null) {
			out.println("# scenario: " + scenario.getString("name"));
		}
		seed(scenario.getJSONObject("seed"));
		messagesSeen = MessageCenterServiceHelper.getSentMessages().size();
		jobsSeen = JobDispatcherProxy.getJobs().size();

		JSONArray steps = scenario.getJSONArray("steps");
		int failed = 0;
		for (int i = 0; steps != null && i < steps.size(); i++) {
			JSONObject step = steps.getJSONObject(i);
			Map<String, Map<Object, String>> rowsBefore = storeRows();
			Map<String, List<String>> sqlBefore = sqlRows();
			try {
				runStep(i + 1, step);
			} catch (Throwable t) {
				failed++;
				Throwable cause = t instanceof InvocationTargetException && t.getCause() != null ? t.getCause() : t;
				out.println("exception: " + cause);
				cause.printStackTrace(out);
			}
			printChanges(rowsBefore, storeRows(), sqlBefore, sqlRows());
			printSent();
		}
		return failed;
	}

	// ---------------------------------------------------------------- context and seed

	private void context(JSONObject ctx) {
		if (ctx == null) {
			return;
		}
		RequestContext rc = RequestContext.get();
		if (ctx.containsKey("userId")) {
			rc.setUserId(ctx.getString("userId"));
		}
		if (ctx.containsKey("userName")) {
			rc.setUserName(ctx.getString("userName"));
		}
		if (ctx.containsKey("orgId")) {
			rc.setOrgId(ctx.getLongValue("orgId"));
		}
		if (ctx.containsKey("lang")) {
			rc.setLang(Lang.from(ctx.getString("lang")));
		}
		if (ctx.containsKey("accountId")) {
			rc.setAccountId(ctx.getString("accountId"));
		}
		RequestContext.set(rc);
	}

	private void seed(JSONObject seed) {
		if (seed == null) {
			return;
		}
		JSONObject entities = seed.getJSONObject("entities");
		if (entities != null) {
			for (String entity : entities.keySet()) {
				JSONArray rows = entities.getJSONArray(entity);
				List<DynamicObject> objs = new ArrayList<>();
				for (int i = 0; i < rows.size(); i++) {
					objs.add(toDynamicObject(entity, rows.getJSONObject(i)));
				}
				EntityStore.get().save(objs.toArray(new DynamicObject[0]));
				out.println("seed: " + objs.size() + " row(s) of " + entity);
			}
		}
		JSONArray sql = seed.getJSONArray("sql");
		if (sql != null) {
			try (Connection c = H2Database.open()) {
				for (int i = 0; i < sql.size(); i++) {
					Object item = sql.get(i);
					String text = item instanceof JSONObject ? ((JSONObject) item).getString("sql") : String.valueOf(item);
					JSONArray params = item instanceof JSONObject ? ((JSONObject) item).getJSONArray("params") : null;
					try (PreparedStatement ps = c.prepareStatement(text)) {
						for (int p = 0; params != null && p < params.size(); p++) {
							ps.setObject(p + 1, params.get(p));
						}
						ps.execute();
					}
				}
				if (!c.getAutoCommit()) {
					c.commit();
				}
			} catch (SQLException e) {
				throw new IllegalStateException("seed sql: " + e.getMessage(), e);
			}
			out.println("seed: " + sql.size() + " SQL statement(s)");
		}
		Object cubes = seed.get("cubes");
		if (cubes != null) {
			seedCubes(cubes);
		}
	}

	/** Hands the cubes to the OLAP stand-in (format: {@link OlapServer#seed(String)}). */
	private void seedCubes(Object cubes) {
		OlapServer.seed(JSON.toJSONString(cubes));
		out.println("seed: cubes " + ((JSONObject) cubes).keySet());
	}

	// ---------------------------------------------------------------- steps

	private void runStep(int n, JSONObject step) throws Exception {
		if (step.containsKey("operation") && step.containsKey("entity") && !step.containsKey("form")) {
			out.println("== step " + n + ": operation " + step.getString("operation") + " on " + step.getString("entity"));
			runOperation(step);
		} else if (step.containsKey("form")) {
			out.println("== step " + n + ": form " + step.getString("form"));
			runForm(step);
		} else if (step.containsKey("task")) {
			out.println("== step " + n + ": task " + step.getString("task"));
			runTask(step);
		} else if (step.containsKey("call")) {
			out.println("== step " + n + ": call " + step.getString("call"));
			runCall(step);
		} else {
			throw new IllegalArgumentException("step " + n + " has none of operation+entity, form, task, call: " + step);
		}
	}

	private void runOperation(JSONObject step) {
		String entity = step.getString("entity");
		DynamicObject[] data;
		if (step.containsKey("pks")) {
			data = OperationEngine.load(entity, step.getJSONArray("pks").toArray());
		} else {
			JSONArray rows = step.getJSONArray("data");
			data = new DynamicObject[rows == null ? 0 : rows.size()];
			for (int i = 0; i < data.length; i++) {
				data[i] = toDynamicObject(entity, rows.getJSONObject(i));
			}
		}
		OperateOption option = OperateOption.create();
		JSONObject vars = step.getJSONObject("option");
		if (vars != null) {
			for (String k : vars.keySet()) {
				option.setVariableValue(k, vars.getString(k));
			}
		}
		OperationResult result = OperationEngine.executeCatching(step.getString("operation"), entity, data, option);
		printResult(result);
		if (!option.getVariables().isEmpty()) {
			out.println("option: " + new TreeMap<>(option.getVariables()));
		}
	}

	private void printResult(OperationResult result) {
		out.println("result: success=" + result.isSuccess() + " bills=" + result.getBillCount() + " successPkIds=" + result.getSuccessPkIds());
		if (result.getMessage() != null) {
			out.println("message: " + result.getMessage());
		}
		for (ValidationErrorInfo e : result.getAllErrorInfo()) {
			out.println("error: " + e.getLevel() + " [" + e.getErrorCode() + "] bill #" + e.getDataEntityIndex()
					+ (e.getPkValue() == null ? "" : " pk=" + e.getPkValue()) + ": " + e.getMessage());
		}
	}

	private void runForm(JSONObject step) throws Exception {
		String form = step.getString("form");
		String entity = step.getString("entity") == null ? form : step.getString("entity");
		DynamicObject data;
		if (step.containsKey("pk")) {
			data = EntityStore.get().load(entity, toValue(step.get("pk")));
			if (data == null) {
				throw new IllegalArgumentException("form " + form + ": no " + entity + " with pk " + step.get("pk"));
			}
		} else {
			data = toDynamicObject(entity, step.getJSONObject("data") == null ? new JSONObject() : step.getJSONObject("data"));
		}
		IDataModel model = new FormDataModel(data);
		List<IFormPlugin> plugins = new ArrayList<>();
		for (String className : Registry.get().formPlugins(form)) {
			plugins.add((IFormPlugin) Class.forName(className, true, loader()).getDeclaredConstructor().newInstance());
		}
		if (plugins.isEmpty()) {
			out.println("note: no plug-ins registered for form " + form);
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(form);
		parameter.setStatus(step.containsKey("status") ? OperationStatus.valueOf(step.getString("status"))
				: step.containsKey("pk") ? OperationStatus.EDIT : OperationStatus.ADDNEW);
		JSONObject params = step.getJSONObject("params");
		if (params != null) {
			for (String k : params.keySet()) {
				parameter.setCustomParam(k, params.get(k));
			}
		}
		AbstractFormView view = step.getBooleanValue("list") ? new ListView(parameter, model, plugins) : new BaseView(parameter, model, plugins);
		JSONArray events = step.getJSONArray("events");
		if (events == null) {
			events = new JSONArray();
			events.add(new JSONObject().fluentPut("open", true));
		}
		for (int i = 0; i < events.size(); i++) {
			fire(view, events.getJSONObject(i));
		}
		printView(view, step.getJSONArray("show"));
	}

	private void fire(AbstractFormView view, JSONObject event) {
		out.println("event: " + event.toJSONString());
		if (event.containsKey("open")) {
			if (!view.open()) {
				out.println("opening cancelled");
			}
		} else if (event.containsKey("change")) {
			JSONObject c = event.getJSONObject("change");
			if (c.containsKey("row")) {
				view.fireValueChanged(c.getString("key"), toValue(c.get("value")), c.getIntValue("row"));
			} else {
				view.fireValueChanged(c.getString("key"), toValue(c.get("value")));
			}
		} else if (event.containsKey("click")) {
			view.fireClick(event.getString("click"));
		} else if (event.containsKey("itemClick")) {
			JSONObject c = event.getJSONObject("itemClick");
			view.fireItemClick(c.getString("toolbar"), c.getString("item"), c.getString("operation"));
		} else if (event.containsKey("closedCallBack")) {
			JSONObject c = event.getJSONObject("closedCallBack");
			view.fireClosedCallBack(c.getString("action"), c.get("data"));
		} else if (event.containsKey("confirm")) {
			JSONObject c = event.getJSONObject("confirm");
			view.fireConfirmCallBack(c.getString("callBack"), MessageBoxResult.valueOf(c.getString("result")));
		} else if (event.containsKey("upload")) {
			JSONObject c = event.getJSONObject("upload");
			upload(view, c.getString("control"), c.getString("name"), c.getJSONArray("rows"));
		} else if (event.containsKey("close")) {
			view.request(view::close);
		} else if (event.containsKey("operation")) {
			OperationResult result = view.invokeOperation(event.getString("operation"));
			if (result == null) {
				out.println("operation cancelled by the form");
			} else {
				printResult(result);
			}
		} else {
			throw new IllegalArgumentException("unknown event " + event);
		}
	}

	/**
	 * The user uploads a workbook of the given rows (sheet 1, from its first row; a null cell stays empty) to an
	 * attachment panel: the file goes into the temporary file store, and the panel gets its URL as the client
	 * sends it, under the web address (RequestContext.getClientFullContextPath).
	 */
	private void upload(AbstractFormView view, String control, String name, JSONArray rows) {
		byte[] bytes = workbook(rows);
		String url = RequestContext.get().getClientFullContextPath()
				+ CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, bytes, 3600);
		Map<String, Object> file = new LinkedHashMap<>();
		file.put("url", url);
		file.put("name", name);
		file.put("size", bytes.length);
		AttachmentPanel panel = view.getControl(control);
		view.request(() -> panel.upload(file));
	}

	/** A workbook of the given rows (sheet 1, from its first row; a null cell stays empty). */
	private static byte[] workbook(JSONArray rows) {
		try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream file = new ByteArrayOutputStream()) {
			Sheet sheet = book.createSheet();
			for (int r = 0; rows != null && r < rows.size(); r++) {
				Row row = sheet.createRow(r);
				JSONArray cells = rows.getJSONArray(r);
				for (int c = 0; cells != null && c < cells.size(); c++) {
					Object v = cells.get(c);
					if (v instanceof Number) {
						row.createCell(c).setCellValue(((Number) v).doubleValue());
					} else if (v != null) {
						row.createCell(c).setCellValue(String.valueOf(v));
					}
				}
			}
			book.write(file);
			return file.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A downloaded workbook that is in the temporary file store, as {@link #workbookText} shows it. */
	private void printWorkbook(String url) {
		InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
		if (in == null || !url.contains(".xls")) {
			return;
		}
		try (Workbook book = WorkbookFactory.create(in)) {
			out.println(workbookText(book));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Each sheet of a workbook, and under it each row with its cells that show a text (address=text). */
	private static String workbookText(Workbook book) {
		DataFormatter formatter = new DataFormatter();
		StringBuilder text = new StringBuilder();
		for (Sheet sheet : book) {
			text.append(text.length() == 0 ? "" : "\n").append("  sheet ").append(sheet.getSheetName());
			for (Row row : sheet) {
				StringBuilder cells = new StringBuilder();
				for (Cell cell : row) {
					String shown = formatter.formatCellValue(cell);
					if (!shown.isEmpty()) {
						cells.append(' ').append(cell.getAddress().formatAsString()).append('=').append(shown);
					}
				}
				if (cells.length() > 0) {
					text.append("\n    row ").append(row.getRowNum() + 1).append(':').append(cells);
				}
			}
		}
		return text.toString();
	}

	private void printView(AbstractFormView view, JSONArray show) {
		for (String m : view.getMessages()) {
			out.println("shown: " + m);
		}
		for (FormShowParameter p : view.getShownForms()) {
			out.println("opened form: " + p.getFormId() + " " + p.getCustomParams());
		}
		for (Map.Entry<String, Map<String, Object>> e : view.getControlStates().entrySet()) {
			out.println("control " + e.getKey() + ": " + e.getValue());
		}
		for (Object action : ((ClientViewProxy) view.getClientProxy()).getActions()) {
			if ("download".equals(((Map<?, ?>) action).get("a"))) {
				out.println("download: " + ((Map<?, ?>) action).get("p"));
				printWorkbook(String.valueOf(((Map<?, ?>) action).get("p")));
			}
		}
		printSpreads(view);
		if (view.getReturnData() != null) {
			out.println("returned: " + view.getReturnData());
		}
		if (view.isClosed()) {
			out.println("closed");
		}
		DynamicObject data = view.getModel().getDataEntity(true);
		if (show != null) {
			for (int i = 0; i < show.size(); i++) {
				out.println("value " + show.getString(i) + " = " + render(view.getModel().getValue(show.getString(i))));
			}
		} else {
			out.println("model: " + data);
		}
	}

	/**
	 * The spreads the plug-ins sent to the client, as the client holds them: the first sheet of the spread JSON
	 * (setSpreadJson; "base64" + gzip when compressed), then the values that updateValue writes into its cells. A
	 * spread is printed before it is sent anew, and at the end.
	 */
	private void printSpreads(AbstractFormView view) {
		Map<String, String[][]> spreads = new LinkedHashMap<>();
		for (Object action : ((ClientViewProxy) view.getClientProxy()).getActions()) {
			Object call = ((Map<?, ?>) action).get("p");
			if (!"InvokeControlMethod".equals(((Map<?, ?>) action).get("a"))) {
				continue;
			}
			String key = (String) ((Map<?, ?>) call).get("key");
			Object method = ((Map<?, ?>) call).get("method");
			List<?> args = (List<?>) ((Map<?, ?>) call).get("args");
			if ("setSpreadJson".equals(method) && args.get(0) instanceof String) {
				if (spreads.containsKey(key)) {
					printSpread(key, spreads.get(key));
				}
				spreads.put(key, sheetCells((String) args.get(0)));
			} else if ("updateValue".equals(method) && spreads.containsKey(key)) {
				String[][] cells = spreads.get(key);
				for (Object cell : (List<?>) args.get(0)) {
					Map<?, ?> c = (Map<?, ?>) cell;
					int r = ((Number) c.get("r")).intValue();
					int col = ((Number) c.get("c")).intValue();
					if (r < cells.length && col < cells[r].length) {
						cells[r][col] = c.get("v") == null ? "" : String.valueOf(c.get("v"));
					}
				}
			}
		}
		spreads.forEach(this::printSpread);
	}

	private void printSpread(String key, String[][] cells) {
		out.println("spread " + key + ":");
		for (int r = 0; r < cells.length; r++) {
			out.println("  row " + r + ": " + String.join(" | ", cells[r]));
		}
	}

	/** The cell values of the first sheet of a spread JSON as sent. */
	private static String[][] sheetCells(String sent) {
		String json = sent;
		if (sent.startsWith("base64")) {
			try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(sent.substring(6))))) {
				json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		JSONObject sheets = JSON.parseObject(json).getJSONObject("sheets");
		JSONObject sheet = sheets.getJSONObject(sheets.keySet().iterator().next());
		String[][] cells = new String[sheet.getIntValue("rowCount")][sheet.getIntValue("columnCount")];
		JSONObject table = sheet.getJSONObject("data") == null ? null : sheet.getJSONObject("data").getJSONObject("dataTable");
		for (int r = 0; r < cells.length; r++) {
			for (int c = 0; c < cells[r].length; c++) {
				JSONObject cell = table == null || table.getJSONObject(String.valueOf(r)) == null ? null
						: table.getJSONObject(String.valueOf(r)).getJSONObject(String.valueOf(c));
				cells[r][c] = cell == null || cell.get("value") == null ? "" : cell.getString("value");
			}
		}
		return cells;
	}

	private void runTask(JSONObject step) {
		JobInfo job = new JobInfo();
		job.setTaskClassname(step.getString("task"));
		job.setNumber(step.getString("task"));
		JSONObject params = step.getJSONObject("params");
		// "files": workbooks of the given rows put into the temporary file store; "$file:name" in a text parameter is its URL
		JSONObject files = step.getJSONObject("files") == null ? new JSONObject() : step.getJSONObject("files");
		Map<String, String> urls = new LinkedHashMap<>();
		for (String name : files.keySet()) {
			urls.put("$file:" + name, CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, workbook(files.getJSONArray(name)), 3600));
		}
		Map<String, Object> map = new LinkedHashMap<>();
		if (params != null) {
			for (String k : params.keySet()) {
				Object v = plain(params.get(k));
				for (Map.Entry<String, String> url : urls.entrySet()) {
					v = v instanceof String ? ((String) v).replace(url.getKey(), url.getValue()) : v;
				}
				map.put(k, v);
			}
		}
		job.setParams(map);
		try {
			new JobDispatcherProxy().dispatch(job);
		} finally {
			List<TaskInfo> runs = JobDispatcherProxy.getRuns();
			TaskInfo last = runs.get(runs.size() - 1);
			out.println("task: status=" + last.getStatus() + " progress=" + last.getProgress()
					+ (last.getData() == null ? "" : " data=" + last.getData())
					+ (last.getFailureReason() == null ? "" : " reason=" + last.getFailureReason()));
			// the workbooks the task hands back (their temporary-file URLs in its data)
			Matcher file = Pattern.compile("tempfile/download\\.do\\?[^\"\\\\\\s]*")
					.matcher(last.getData() == null ? "" : last.getData());
			while (file.find()) {
				out.println("file: " + file.group());
				printWorkbook(file.group());
			}
		}
	}

	private void runCall(JSONObject step) throws Exception {
		String call = step.getString("call");
		int cut = call.contains("#") ? call.lastIndexOf('#') : call.lastIndexOf('.');
		Class<?> cls = Class.forName(call.substring(0, cut), true, loader());
		String name = call.substring(cut + 1);
		JSONArray args = step.getJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args");
		Method method = null;
		for (Method m : cls.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.size()) {
				if (method != null) {
					throw new IllegalArgumentException(call + ": more than one public method with " + args.size() + " argument(s)");
				}
				method = m;
			}
		}
		if (method == null) {
			throw new IllegalArgumentException(call + ": no public method with " + args.size() + " argument(s)");
		}
		// "instanceArgs": the object is what the class's static getInstance(...) gives back for them
		Object target = Modifier.isStatic(method.getModifiers()) ? null
				: step.containsKey("instanceArgs") ? callStatic(cls, "getInstance", step.getJSONArray("instanceArgs")) : instance(cls);
		Object ret = method.invoke(target, arguments(method, args));
		if (step.containsKey("show")) {
			ret = shown(ret, step.getJSONArray("show"));
		}
		out.println("returned: " + (method.getReturnType() == void.class ? "(void)" : render(ret)));
	}

	/** A call step's "show": the named properties (getters) of the returned value, of each element of a returned collection. */
	private static Object shown(Object v, JSONArray names) throws ReflectiveOperationException {
		if (v instanceof Collection) {
			List<Object> list = new ArrayList<>();
			for (Object o : (Collection<?>) v) {
				list.add(shown(o, names));
			}
			return list;
		}
		Map<String, Object> props = new LinkedHashMap<>();
		for (int i = 0; i < names.size(); i++) {
			String name = names.getString(i);
			props.put(name, v == null ? null
					: v.getClass().getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1)).invoke(v));
		}
		return props;
	}

	/** What the class's public static method of that name gives back for the arguments (JSON). */
	private Object callStatic(Class<?> cls, String name, JSONArray args) throws ReflectiveOperationException {
		for (Method m : cls.getMethods()) {
			if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == args.size()) {
				return m.invoke(null, arguments(m, args));
			}
		}
		throw new IllegalArgumentException(cls.getName() + "#" + name + ": no public static method with " + args.size() + " argument(s)");
	}

	/** The method's arguments from their JSON, as its parameters take them. */
	private Object[] arguments(Method m, JSONArray args) throws ReflectiveOperationException {
		Object[] values = new Object[m.getParameterCount()];
		for (int i = 0; i < values.length; i++) {
			values[i] = toArgument(args.get(i), m.getGenericParameterTypes()[i], m.getParameterTypes()[i]);
		}
		return values;
	}

	/**
	 * The object a public instance method is called on: what getInstance()/get()/instance() gives back when it
	 * is an instance of the class (also where the method is declared to return an interface of it), else a new one.
	 */
	private static Object instance(Class<?> cls) throws ReflectiveOperationException {
		for (String factory : new String[] {"getInstance", "get", "instance"}) {
			try {
				Method m = cls.getMethod(factory);
				if (Modifier.isStatic(m.getModifiers()) && (m.getReturnType().isAssignableFrom(cls) || cls.isAssignableFrom(m.getReturnType()))) {
					Object o = m.invoke(null);
					if (cls.isInstance(o)) {
						return o;
					}
				}
			} catch (NoSuchMethodException e) {
				// try the next way
			}
		}
		return cls.getDeclaredConstructor().newInstance();
	}

	private Object toArgument(Object json, Type type, Class<?> raw) throws ReflectiveOperationException {
		if (json == null) {
			return null;
		}
		if (json instanceof JSONObject && ((JSONObject) json).containsKey("$use")) {
			return kept.get(((JSONObject) json).getString("$use"));
		}
		if (json instanceof JSONObject && ((JSONObject) json).containsKey("$as")) {
			JSONObject rest = new JSONObject((JSONObject) json);
			String name = (String) rest.remove("$as");
			Object value = toArgument(rest, type, raw);
			kept.put(name, value);
			return value;
		}
		if (json instanceof JSONObject && ((JSONObject) json).containsKey("$call")) {
			return staticCall((JSONObject) json);
		}
		if (raw == DynamicObject.class || json instanceof JSONObject && ((JSONObject) json).containsKey("$entity")) {
			return toEntityArgument((JSONObject) json);
		}
		if (raw == DynamicObject[].class) {
			JSONArray a = (JSONArray) json;
			DynamicObject[] objs = new DynamicObject[a.size()];
			for (int i = 0; i < objs.length; i++) {
				objs[i] = toEntityArgument(a.getJSONObject(i));
			}
			return objs;
		}
		return JSON.parseObject(JSON.toJSONString(json), type);
	}

	/** An argument that the host makes ({"$call": "Class#method", "args": [...]}): what that public static method gives back. */
	private Object staticCall(JSONObject o) throws ReflectiveOperationException {
		String call = o.getString("$call");
		JSONArray args = o.getJSONArray("args") == null ? new JSONArray() : o.getJSONArray("args");
		return callStatic(Class.forName(call.substring(0, call.indexOf('#')), true, loader()), call.substring(call.indexOf('#') + 1), args);
	}

	/** A data entity argument ({"$entity": ...}): with only an id, the stored one (as the host loads it); else one made of the fields. */
	private DynamicObject toEntityArgument(JSONObject o) {
		String entity = o.getString("$entity");
		if (o.size() == 2 && o.containsKey("id")) {
			DynamicObject stored = EntityStore.get().load(entity, toValue(o.get("id")));
			if (stored != null) {
				return stored;
			}
		}
		return toDynamicObject(entity, o);
	}

	// ---------------------------------------------------------------- JSON to data entities

	/**
	 * A data entity of an entity from JSON: plain values as they are (whole numbers as Long),
	 * {"$date": "yyyy-MM-dd[ HH:mm:ss]"} a date, {"$decimal": "1.5"} a BigDecimal, {"$locale": {"zh_CN": "a"}} a
	 * multi-language text (LocaleString), an object a
	 * reference to another entity's data entity (its entity from "$ref", else the field's declared
	 * type, else the field name; with only an id, the stored one), an array of objects the rows of
	 * an entry.
	 */
	public DynamicObject toDynamicObject(String entity, JSONObject json) {
		if (entity == null) {
			throw new IllegalArgumentException("no entity for " + json);
		}
		DynamicObject obj = EntityStore.get().newObject(entity);
		fill(obj, json);
		return obj;
	}

	private void fill(DynamicObject obj, JSONObject json) {
		for (String key : json.keySet()) {
			if (key.startsWith("$")) {
				continue;
			}
			Object v = json.get(key);
			if (v instanceof JSONArray && (((JSONArray) v).isEmpty() || ((JSONArray) v).get(0) instanceof JSONObject)) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
				JSONArray array = (JSONArray) v;
				for (int i = 0; i < array.size(); i++) {
					fill(rows.addNew(), array.getJSONObject(i));
				}
			} else if (v instanceof JSONObject && !isTagged((JSONObject) v)) {
				JSONObject ref = (JSONObject) v;
				String refEntity = ref.getString("$ref");
				if (refEntity == null) {
					IDataEntityProperty p = obj.getDynamicObjectType().getProperty(key);
					refEntity = p instanceof IComplexProperty && ((IComplexProperty) p).getComplexType() != null
							? ((IComplexProperty) p).getComplexType().getName() : key;
				}
				// a reference by id alone is to the stored data entity, as the host loads it; else one made of the given fields
				DynamicObject target = ref.size() - (ref.containsKey("$ref") ? 1 : 0) == 1 && ref.containsKey("id")
						? EntityStore.get().loadReference(refEntity, toValue(ref.get("id"))) : null;
				if (target == null) {
					target = new DynamicObject(EntityStore.get().typeOf(refEntity));
					fill(target, ref);
				}
				obj.set(key, target);
			} else {
				obj.set(key, toValue(v));
			}
		}
	}

	private static boolean isTagged(JSONObject o) {
		return o.containsKey("$date") || o.containsKey("$decimal") || o.containsKey("$locale");
	}

	private static Object toValue(Object v) {
		if (v instanceof Integer || v instanceof Short || v instanceof Byte || v instanceof BigInteger) {
			return ((Number) v).longValue();
		}
		if (v instanceof JSONObject && ((JSONObject) v).containsKey("$date")) {
			String s = ((JSONObject) v).getString("$date");
			try {
				return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
			} catch (ParseException e) {
				throw new IllegalArgumentException("bad $date " + s, e);
			}
		}
		if (v instanceof JSONObject && ((JSONObject) v).containsKey("$decimal")) {
			return new BigDecimal(((JSONObject) v).getString("$decimal"));
		}
		if (v instanceof JSONObject && ((JSONObject) v).containsKey("$locale")) {
			LocaleString text = new LocaleString();
			((JSONObject) v).getJSONObject("$locale").forEach((lang, t) -> text.setItem(lang, String.valueOf(t)));
			return text;
		}
		if (v instanceof JSONArray) {
			return plain(v);
		}
		return v;
	}

	/** JSON values as plain Java maps, lists and values (for task parameters and list-valued fields). */
	private static Object plain(Object v) {
		if (v instanceof JSONObject) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
				m.put(e.getKey(), plain(e.getValue()));
			}
			return m;
		}
		if (v instanceof JSONArray) {
			List<Object> l = new ArrayList<>();
			for (Object o : (JSONArray) v) {
				l.add(plain(o));
			}
			return l;
		}
		return v;
	}

	// ---------------------------------------------------------------- what changed

	private static Map<String, Map<Object, String>> storeRows() {
		Map<String, Map<Object, String>> all = new TreeMap<>();
		EntityStore store = EntityStore.get();
		for (String entity : store.entityNames()) {
			Map<Object, String> rows = new LinkedHashMap<>();
			for (DynamicObject obj : store.load(entity, (kd.bos.orm.query.QFilter[]) null)) {
				rows.put(obj.getPkValue(), String.valueOf(obj));
			}
			all.put(entity, rows);
		}
		return all;
	}

	private static Map<String, List<String>> sqlRows() {
		Map<String, List<String>> all = new TreeMap<>();
		try (Connection c = H2Database.open(); Statement st = c.createStatement()) {
			List<String> tables = new ArrayList<>();
			try (ResultSet rs = st.executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
				while (rs.next()) {
					tables.add(rs.getString(1));
				}
			}
			for (String table : tables) {
				List<String> rows = new ArrayList<>();
				try (ResultSet rs = st.executeQuery("SELECT * FROM \"" + table.replace("\"", "\"\"") + "\"")) {
					int n = rs.getMetaData().getColumnCount();
					while (rs.next()) {
						StringBuilder sb = new StringBuilder("(");
						for (int i = 1; i <= n; i++) {
							sb.append(i > 1 ? ", " : "").append(rs.getMetaData().getColumnLabel(i).toLowerCase()).append('=')
									.append(rs.getObject(i) instanceof java.sql.Clob ? rs.getString(i) : rs.getObject(i));
						}
						rows.add(sb.append(')').toString());
					}
				}
				all.put(table.toLowerCase(), rows);
			}
		} catch (SQLException e) {
			all.put("(sql not readable: " + e.getMessage() + ")", new ArrayList<>());
		}
		return all;
	}

	private void printChanges(Map<String, Map<Object, String>> before, Map<String, Map<Object, String>> after,
			Map<String, List<String>> sqlBefore, Map<String, List<String>> sqlAfter) {
		for (Map.Entry<String, Map<Object, String>> e : after.entrySet()) {
			Map<Object, String> old = before.getOrDefault(e.getKey(), new LinkedHashMap<>());
			for (Map.Entry<Object, String> row : e.getValue().entrySet()) {
				String was = old.get(row.getKey());
				if (was == null) {
					out.println("row added: " + row.getValue());
				} else if (!was.equals(row.getValue())) {
					out.println("row changed: " + was);
					out.println("         to: " + row.getValue());
				}
			}
			for (Map.Entry<Object, String> row : old.entrySet()) {
				if (!e.getValue().containsKey(row.getKey())) {
					out.println("row deleted: " + row.getValue());
				}
			}
		}
		for (Map.Entry<String, Map<Object, String>> e : before.entrySet()) {
			if (!after.containsKey(e.getKey())) {
				for (String row : e.getValue().values()) {
					out.println("row deleted: " + row);
				}
			}
		}
		for (Map.Entry<String, List<String>> e : sqlAfter.entrySet()) {
			List<String> old = new ArrayList<>(sqlBefore.getOrDefault(e.getKey(), new ArrayList<>()));
			List<String> now = new ArrayList<>(e.getValue());
			List<String> added = new ArrayList<>(now);
			for (String r : old) {
				added.remove(r);
			}
			List<String> removed = new ArrayList<>(old);
			for (String r : now) {
				removed.remove(r);
			}
			for (String r : added) {
				out.println("sql row added: " + e.getKey() + " " + r);
			}
			for (String r : removed) {
				out.println("sql row deleted: " + e.getKey() + " " + r);
			}
		}
	}

	private void printSent() {
		List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
		for (int i = messagesSeen; i < sent.size(); i++) {
			MessageInfo m = sent.get(i);
			out.println("message sent to " + m.getUserIds() + ": " + m.shownTitle() + " / " + m.shownContent());
		}
		messagesSeen = sent.size();
		List<JobInfo> jobs = JobDispatcherProxy.getJobs();
		for (int i = jobsSeen; i < jobs.size(); i++) {
			out.println("job created: " + jobs.get(i));
		}
		jobsSeen = jobs.size();
	}

	private static String render(Object v) {
		if (v == null) {
			return "null";
		}
		if (v instanceof DynamicObject || v instanceof DynamicObjectCollection) {
			return String.valueOf(v);
		}
		if (v instanceof Object[]) {
			return Arrays.deepToString((Object[]) v);
		}
		if (v instanceof Workbook) {
			return "workbook\n" + workbookText((Workbook) v);
		}
		try {
			return JSON.toJSONString(v);
		} catch (RuntimeException e) {
			return String.valueOf(v);
		}
	}

	private static ClassLoader loader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return cl == null ? ScenarioRunner.class.getClassLoader() : cl;
	}
}
