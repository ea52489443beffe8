package kd.epm.eb.business;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.server.OlapServer;
import kd.bos.orm.store.EntityStore;

/**
 * The model of a test in the entity store: its rows take their ids from one counter; each dimension
 * gets a root member with the leaf members under it; a model whose data is in the cube gets a data
 * source on a free loopback port, where the OLAP stand-in is told to listen.
 */
public class TestModel {

	public final long id;
	/** The dataset the members belong to; members of a dataset also carry an order and a long number. */
	public long dataset;
	/** What the names of the members start with. */
	public String namePrefix = "";
	/** The dimensions saved, in order. */
	public final List<DynamicObject> dimensions = new ArrayList<>();
	/**
	 * One counter feeds every id of the model: nextId, row and member's dseq all read it.
	 */
	private long ids;

	public TestModel(long id, long lastId) {
		this.id = id;
		// The first id handed out is lastId + 1.
		this.ids = lastId;
	}

	public long nextId() {
		return ++ids;
	}

	public DynamicObject row(String entity, Object... fields) {
		return TestData.save(entity, ++ids, fields);
	}

	/** Saves the model (epm_model), with its data source when it has one. */
	public DynamicObject saveModel(String number, String reportType, DynamicObject dataSource) {
		// Without a data source the datasource field is left out, not set to null.
		if (dataSource == null) {
			return TestData.save("epm_model", id, "number", number, "shownumber", number, "name", number,
					"reporttype", reportType);
		}
		return TestData.save("epm_model", id, "number", number, "shownumber", number, "name", number,
				"reporttype", reportType, "datasource", dataSource);
	}

	/**
	 * Tells the OLAP stand-in to listen on a free loopback port and saves a data source (epbs_datasource)
	 * on that port.
	 */
	public DynamicObject saveDataSource(String number) throws IOException {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty(OlapServer.PORT_PROPERTY, String.valueOf(port));
		return row("epbs_datasource", "number", number, "name", number, "serveraddress", "127.0.0.1",
				"port", String.valueOf(port), "username", "u", "password", "p", "accountid",
				RequestContext.get().getAccountId());
	}

	/**
	 * Saves the dimensions (number, member entity, leaf numbers joined by commas) into {@link #dimensions},
	 * each with its root member and the leaves under it; gives back the leaves by number.
	 */
	public Map<String, DynamicObject> saveDimensions(String[][] dims) {
		Map<String, DynamicObject> leaves = new LinkedHashMap<>();
		for (String[] dim : dims) {
			// dseq is the 1-based position in dimensions and keeps counting across calls.
			DynamicObject dimension = row("epm_dimension", "model", id, "number", dim[0], "name", dim[0],
					"shortnumber", dim[0], "dseq", dimensions.size() + 1, "membermodel", dim[1], "issysdimension", Boolean.TRUE);
			dimensions.add(dimension);
			// The root has parent 0 and level 1. Leaves have level 2, and isleaf is true only for
			// level > 1.
			DynamicObject root = member(dim[1], dim[0], 0L, 1, dimension.getLong("id"));
			for (String leaf : dim[2].split(",")) {
				// Keyed by leaf number alone, so a number repeated in another dimension replaces
				// the earlier entry here, though both rows are saved.
				leaves.put(leaf, member(dim[1], leaf, root.getLong("id"), 2, dimension.getLong("id")));
			}
		}
		return leaves;
	}

	/**
	 * Saves the dimensions as {@link #saveDimensions} does, with a business model (eb_businessmodel) and its
	 * dataset DS1 (eb_dataset, then {@link #dataset}) of all of them; gives back the business model's id.
	 */
	public long saveDataset(String[][] dims) {
		DynamicObject busModel = EntityStore.get().newObject("eb_businessmodel");
		busModel.set("id", nextId());
		busModel.set("model", id);
		DynamicObject datasetRow = EntityStore.get().newObject("eb_dataset");
		// The dataset id is set before saveDimensions, so the members saved there get the dataset
		// and a long number.
		dataset = nextId();
		datasetRow.set("id", dataset);
		datasetRow.set("number", "DS1");
		datasetRow.set("name", "DS1");
		datasetRow.set("model", id);
		datasetRow.set("businessmodel", busModel.getLong("id"));
		saveDimensions(dims);
		// Covers every dimension in the list, including any saved by earlier calls.
		for (DynamicObject dimension : dimensions) {
			busModel.getDynamicObjectCollection("viewentry").addNew().set("dimension", dimension.getLong("id"));
			datasetRow.getDynamicObjectCollection("entryentity").addNew().set("datasetdim", dimension.getLong("id"));
		}
		// Saved only after the entries are added, so both rows go in with all dimensions.
		EntityStore.get().save(new DynamicObject[] { busModel, datasetRow });
		return busModel.getLong("id");
	}

	public DynamicObject member(String entity, String number, long parent, int level, long dimId) {
		List<Object> fields = new ArrayList<>(Arrays.asList("number", number, "name", namePrefix + number,
				"shownumber", number, "parent", parent, "aggoprt", "ADD", "level", level,
				"dseq", dataset == 0L ? 1 : (int) (ids % 1000), "membersource", "0", "disable", Boolean.FALSE,
				"enable", Boolean.TRUE, "simplename", number, "storagetype", "1", "model", id, "dimension", dimId,
				"isleaf", level > 1));
		if (dataset != 0L) {
			// Leaves get "!" before the number, for example "!E01". The root keeps its bare
			// number.
			fields.addAll(Arrays.asList("dataset", dataset, "longnumber", level > 1 ? "!" + number : number));
		}
		return row(entity, fields.toArray());
	}

	/** The dimensions of a cube as the OLAP stand-in is seeded with them: each root with its leaves under it. */
	public static String cubeDimensions(String[][] dims, String aggType) {
		StringBuilder cube = new StringBuilder();
		for (String[] dim : dims) {
			cube.append(cube.length() > 0 ? "," : "").append('"').append(dim[0]).append("\": [\"").append(dim[0]).append('"');
			for (String leaf : dim[2].split(",")) {
				cube.append(",{\"name\": \"").append(leaf).append("\", \"parent\": \"").append(dim[0])
						.append("\", \"aggType\": \"").append(aggType).append("\"}");
			}
			cube.append(']');
		}
		return cube.toString();
	}
}
