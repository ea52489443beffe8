/*
 * Writes an EbSpreadManager as one JSON object. The object holds the optional metric column and
 * row indexes, the display type under "mdt", and any non-empty dimension views as string values.
 * The rest of the manager is byte-serialized into "sm", and the workbook is written as a "book"
 * array of sheet objects. Sheets are written by an ESheetSerializer bound to the same generator,
 * which carries the manager's new-serial flag.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Map;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;

public class EbSpreadManagerSerializer extends JsonSerializer<EbSpreadManager> {

	@Override
	public void serialize(EbSpreadManager ebSpreadManager, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
			throws IOException {
		ESheetSerializer eSheetSerializer = new ESheetSerializer();
		eSheetSerializer.setJsonGenerator(jsonGenerator);
		eSheetSerializer.setSerializerProvider(serializerProvider);
		// The flag is set before any sheet is written, so every sheet in the book is written with
		// the same setting.
		eSheetSerializer.setNewSerial(ebSpreadManager.isNewSerial());

		jsonGenerator.writeStartObject();

		Integer metricColIndex = ebSpreadManager.getMetricColIndex();

		if (metricColIndex != null) {
			jsonGenerator.writeNumberField("metricColIndex", metricColIndex);

		}

		Integer metricRowIndex = ebSpreadManager.getMetricRowIndex();

		if (metricRowIndex != null) {
			jsonGenerator.writeNumberField("metricRowIndex", metricRowIndex);

		}
		// Unlike the two indexes, this is written without a null check, so "mdt" is always
		// emitted.
		jsonGenerator.writeNumberField("mdt", ebSpreadManager.getDimMemDefaultDisplayType());
		
		// 写入维度视图
		writeDimensionViews(ebSpreadManager.getDimemsionViews(), jsonGenerator);

		//保存部分数据
		writeSpreadManager(ebSpreadManager, jsonGenerator);
		
		// 保存 book
		writeBook(ebSpreadManager.getEbook(), eSheetSerializer, jsonGenerator);		

		jsonGenerator.writeEndObject();

	}

	private void writeBook(IEBook ebook, ESheetSerializer eSheetSerializer, JsonGenerator jsonGenerator) throws IOException {

		jsonGenerator.writeArrayFieldStart("book");
		// The sheet serializer writes only the fields of each sheet; this loop opens and closes
		// the object that encloses them.
		int j = ebook.getSheetCount();
		for (int i = 0; i < j; i++) {
			jsonGenerator.writeStartObject();
			
			eSheetSerializer.serialize(ebook.getSheet(i));
			
			jsonGenerator.writeEndObject();
		}

		jsonGenerator.writeEndArray();		
	}
	
	/**
	 * 写入维度视图
	 * 
	 * @param dimensionViews
	 * @param jsonGenerator
	 * @throws IOException
	 */
	private void writeDimensionViews(Map<String, Long> dimensionViews, JsonGenerator jsonGenerator) throws IOException {
		// 没有维度视图不写入
		if (dimensionViews == null || dimensionViews.isEmpty()) {
			return;
		}
		jsonGenerator.writeObjectFieldStart("dimemsionViews");
		for (Map.Entry<String, Long> dimView : dimensionViews.entrySet()) {
			if (dimView == null) {
				continue;
			}
			// Each view id is written as a string; the deserializer turns it back into a long with
			// Long.parseLong.
			jsonGenerator.writeStringField(dimView.getKey(), String.valueOf(dimView.getValue()));
		}
		jsonGenerator.writeEndObject();
	}
	
	/**
	 * Detaches the book before byte serialization so "sm" carries only the remaining state,
	 * because the book is written separately as JSON. The book is put back afterwards so the
	 * caller's object looks unchanged. If toByteSerialized throws, the book stays detached.
	 */
	private void writeSpreadManager(IEbSpreadManager ebSpreadManager, JsonGenerator jsonGenerator) throws IOException {
		IEBook book = ebSpreadManager.getEbook();
		
		ebSpreadManager.setEbook(null);
		
		jsonGenerator.writeStringField("sm", ObjectSerialUtil.toByteSerialized(ebSpreadManager));
		
		ebSpreadManager.setEbook(book);
	}
}
