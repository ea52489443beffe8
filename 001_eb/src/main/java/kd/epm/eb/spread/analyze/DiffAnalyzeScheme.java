package kd.epm.eb.spread.analyze;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.olap.impl.metadata.DataRow;

/**
 * A difference analysis scheme: the analysis columns shown under each column member (each a data
 * row of the cube query with the name and number format it is shown with) and the scheme's
 * settings, kept as JSON text.
 */
public class DiffAnalyzeScheme implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<DiffAnalyzeColumn> analyzeColumns = new ArrayList<>(8);

	private String configJson;

	public List<DiffAnalyzeColumn> getAnalyzeColumns() {
		return analyzeColumns;
	}

	public void setAnalyzeColumns(List<DiffAnalyzeColumn> analyzeColumns) {
		// Null is kept as given, so getAnalyzeColumns may then return null.
		this.analyzeColumns = analyzeColumns;
	}

	public String getConfigJson() {
		return configJson;
	}

	public void setConfigJson(String configJson) {
		this.configJson = configJson;
	}

	/**
	 * The settings of the scheme read from its JSON text; empty when it has none.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getConfigMap() {
		// Null or blank text gives an empty map without parsing.
		if (configJson == null || configJson.trim().isEmpty())
			return new HashMap<>(0);
		// The map is read from the text, so changing it does not change configJson.
		Map<String, Object> map = SerializationUtils.fromJsonString(configJson, Map.class);
		return map == null ? new HashMap<>(0) : map;
	}

	public static class DiffAnalyzeColumn implements Serializable {

		private static final long serialVersionUID = 1L;

		private String displayName;

		private String displayFormat;

		/**
		 * The row of the cube query the column shows.
		 */
		private DataRow dataRow;

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayFormat() {
			return displayFormat;
		}

		public void setDisplayFormat(String displayFormat) {
			this.displayFormat = displayFormat;
		}

		public DataRow getDataRow() {
			return dataRow;
		}

		public void setDataRow(DataRow dataRow) {
			this.dataRow = dataRow;
		}
	}
}
