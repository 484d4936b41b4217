/*
 * Holds the settings for maintaining one data file and moves them among three forms: a deep copy,
 * a versioned binary stream and a one-row JSON table. Several settings depend on others. deleteKey
 * goes with updateable. discardZones and writePeriod go with a set choasPeriod. writeLayer,
 * highestLayer and the three per-layer block sizes go with multiZones, which otherwise selects the
 * single blockSize. deepClone, toJsonString and setParamsFromJson test these flags, and the binary
 * stream tests updateable and multiZones, so each reader expects exactly what its writer produced.
 */
package com.quatafen.dm.query.metadata;

import com.quatafen.common.ICloneable;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Record;
import com.quatafen.dm.query.resources.ParseMessage;
import com.quatafen.util.JSONUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DataMaintenanceTable implements IJSONObject, ICloneable,
		Externalizable {
	private static final long serialVersionUID = 1L;

	private String fileName = null;
	private String dataPath = null;
	private String dimKey = null;
	private String timeField = null;
	private String otherFields = null;
	private String newDataScript = null;
	private String hotDataScript = null;
	/**
	 * Start value, kept until setLastTime, readExternal or setParamsFromJson replaces it;
	 * setParamsFromJson sets it to null when the LastTime key is absent.
	 */
	private String lastTime = "1970-01-01 00:00:00";
	private boolean updateable = false;
	private String deleteKey = null;
	/**
	 * Kept as whatever object the setter was given or the JSON parser produced; deepClone passes
	 * the same reference, so the copy shares it.
	 */
	private Object zones = null;
	/**
	 * Holds the decimal text of an integer when read from JSON, so 12 becomes "12"; a non-blank
	 * value is what enables discardZones and writePeriod.
	 */
	private String choasPeriod = null;
	private Object discardZones = null;
	private String writePeriod = null;

	private boolean multiZones = false;
	/**
	 * Single-letter layer codes; m, H and d also serve as the field names of the nested BlockSize
	 * record used when multiZones is set.
	 */
	public static final String LAYER_MINUTE = "m";
	public static final String LAYER_HOUR = "H";
	public static final String LAYER_DAY = "d";
	private String writeLayer = null;
	public static final String LAYER_MONTH = "M";
	private String highestLayer = null;

	/**
	 * Used only when multiZones is false; 1,048,576 by default.
	 */
	private int blockSize = 1024 * 1024;

	/**
	 * Per-layer sizes used only when multiZones is true, for the minute, hour and day layers; they
	 * default to 131,072, 262,144 and 1,048,576.
	 */
	private int blockSizeM = 128 * 1024;
	private int blockSizeH = 256 * 1024;
	private int blockSizeD = 1024 * 1024;

	private static final String KEY_FILENAME = "Filename";
	private static final String KEY_DATA_PATH = "DataPath";
	private static final String KEY_DIM_KEY = "DimKey";
	private static final String KEY_TIME_FIELD = "TimeField";
	private static final String KEY_OTHER_FIELDS = "OtherFields";
	private static final String KEY_NEW_DATA_SCRIPT = "NewDataScript";
	private static final String KEY_HOT_DATA_SCRIPT = "HotDataScript";
	private static final String KEY_LAST_TIME = "LastTime";
	private static final String KEY_UPDATEABLE = "Updateable";
	private static final String KEY_DELETE_KEY = "DeleteKey";
	private static final String KEY_ZONES = "Zones";
	private static final String KEY_CHOAS_PERIOD = "ChoasPeriod";
	private static final String KEY_DISCARD_ZONES = "DiscardZones";
	private static final String KEY_WRITE_PERIOD = "WritePeriod";
	private static final String KEY_MULTI_ZONES = "MultiZones";
	private static final String KEY_WRITE_LAYER = "WriteLayer";
	private static final String KEY_HIGHEST_LAYER = "HighestLayer";
	private static final String KEY_BLOCK_SIZE = "BlockSize";

	public DataMaintenanceTable() {
	}

	public void setFileName(String fn) {
		this.fileName = fn;
	}

	public String getFileName() {
		return this.fileName;
	}

	public String getDataPath() {
		return this.dataPath;
	}

	public void setDataPath(String dp) {
		this.dataPath = dp;
	}

	public String getDimKey() {
		return this.dimKey;
	}

	public void setDimKey(String key) {
		this.dimKey = key;
	}

	public String getTimeField() {
		return this.timeField;
	}

	public void setTimeField(String tf) {
		this.timeField = tf;
	}

	public String getOtherFields() {
		return this.otherFields;
	}

	public void setOtherFields(String of) {
		this.otherFields = of;
	}

	public String getNewDataScript() {
		return this.newDataScript;
	}

	public void setNewDataScript(String ds) {
		this.newDataScript = ds;
	}

	public String getHotDataScript() {
		return this.hotDataScript;
	}

	public void setHotDataScript(String ds) {
		this.hotDataScript = ds;
	}

	public void setLastTime(String lt) {
		this.lastTime = lt;
	}

	public boolean isUpdateable() {
		return this.updateable;
	}

	public void setUpdateable(boolean u) {
		this.updateable = u;
	}

	public String getDeleteKey() {
		return this.deleteKey;
	}

	public void setDeleteKey(String key) {
		this.deleteKey = key;
	}

	public void setZones(Object z) {
		this.zones = z;
	}

	public String getChoasPeriod() {
		return this.choasPeriod;
	}

	public void setChoasPeriod(String cp) {
		this.choasPeriod = cp;
	}

	public void setDiscardZones(Object dz) {
		this.discardZones = dz;
	}

	public String getWritePeriod() {
		return this.writePeriod;
	}

	public void setWritePeriod(String wp) {
		this.writePeriod = wp;
	}

	public boolean isMultiZones() {
		return this.multiZones;
	}

	public void setMultiZones(boolean mz) {
		this.multiZones = mz;
	}

	public String getWriteLayer() {
		return this.writeLayer;
	}

	public void setWriteLayer(String wl) {
		this.writeLayer = wl;
	}

	public String getHighestLayer() {
		return this.highestLayer;
	}

	public void setHighestLayer(String hl) {
		this.highestLayer = hl;
	}

	public int getBlockSize() {
		return this.blockSize;
	}

	public void setBlockSize(int bs) {
		this.blockSize = bs;
	}

	public int getBlockSizeM() {
		return this.blockSizeM;
	}

	public void setBlockSizeM(int bs) {
		this.blockSizeM = bs;
	}

	public int getBlockSizeH() {
		return this.blockSizeH;
	}

	public void setBlockSizeH(int bs) {
		this.blockSizeH = bs;
	}

	public int getBlockSizeD() {
		return this.blockSizeD;
	}

	public void setBlockSizeD(int bs) {
		this.blockSizeD = bs;
	}

	/**
	 * Strings are shared, being immutable, and zones and discardZones refer to the same objects.
	 * Conditional fields that are not copied stay at the new object's defaults: null for
	 * deleteKey, discardZones, writePeriod, writeLayer and highestLayer, and the initial values
	 * for whichever block sizes multiZones leaves out.
	 */
	public Object deepClone() {
		DataMaintenanceTable dmt = new DataMaintenanceTable();
		dmt.setFileName(fileName);
		dmt.setDataPath(dataPath);
		dmt.setDimKey(dimKey);
		dmt.setTimeField(timeField);
		dmt.setOtherFields(otherFields);
		dmt.setNewDataScript(newDataScript);
		dmt.setHotDataScript(hotDataScript);
		dmt.setLastTime(lastTime);
		dmt.setUpdateable(updateable);
		if (updateable) {
			dmt.setDeleteKey(deleteKey);
		}
		dmt.setZones(zones);
		dmt.setChoasPeriod(choasPeriod);
		if (StringUtils.isValidString(choasPeriod)) {
			dmt.setDiscardZones(discardZones);
			dmt.setWritePeriod(writePeriod);
		}
		dmt.setMultiZones(multiZones);
		if (multiZones) {
			dmt.setWriteLayer(writeLayer);
			dmt.setHighestLayer(highestLayer);
		}
		if (multiZones) {
			dmt.setBlockSizeM(blockSizeM);
			dmt.setBlockSizeH(blockSizeH);
			dmt.setBlockSizeD(blockSizeD);
		} else {
			dmt.setBlockSize(blockSize);
		}
		return dmt;
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The version byte written by writeExternal is read and discarded so that the remaining
		// reads line up with the stream.
		in.readByte(); // version
		this.fileName = (String) in.readObject();
		this.dataPath = (String) in.readObject();
		this.dimKey = (String) in.readObject();
		this.timeField = (String) in.readObject();
		this.otherFields = (String) in.readObject();
		this.newDataScript = (String) in.readObject();
		this.hotDataScript = (String) in.readObject();
		this.lastTime = (String) in.readObject();
		// Each read must mirror writeExternal exactly: deleteKey is present in the stream only
		// when this flag was true on writing.
		this.updateable = in.readBoolean();
		if (this.updateable) {
			this.deleteKey = (String) in.readObject();
		}
		// choasPeriod and writePeriod are always present in the stream, whether or not choasPeriod
		// is set.
		this.choasPeriod = (String) in.readObject();
		this.writePeriod = (String) in.readObject();
		this.multiZones = in.readBoolean();
		if (this.multiZones) {
			this.writeLayer = (String) in.readObject();
			this.highestLayer = (String) in.readObject();
		}
		// A true multiZones flag means three ints follow, for m, H and d; false means a single int
		// for blockSize.
		if (this.multiZones) {
			this.blockSizeM = in.readInt();
			this.blockSizeH = in.readInt();
			this.blockSizeD = in.readInt();
		} else {
			this.blockSize = in.readInt();
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// Version marker; readExternal skips it before reading fields.
		out.writeByte(1); // version
		out.writeObject(this.fileName);
		out.writeObject(this.dataPath);
		out.writeObject(this.dimKey);
		out.writeObject(this.timeField);
		out.writeObject(this.otherFields);
		out.writeObject(this.newDataScript);
		out.writeObject(this.hotDataScript);
		out.writeObject(this.lastTime);
		// The flag precedes deleteKey so the reader knows whether to expect that object.
		out.writeBoolean(this.updateable);
		if (updateable) {
			out.writeObject(this.deleteKey);
		}
		out.writeObject(this.choasPeriod);
		out.writeObject(this.writePeriod);
		out.writeBoolean(this.multiZones);
		if (this.multiZones) {
			out.writeObject(this.writeLayer);
			out.writeObject(this.highestLayer);
		}
		if (multiZones) {
			out.writeInt(this.blockSizeM);
			out.writeInt(this.blockSizeH);
			out.writeInt(this.blockSizeD);
		} else {
			out.writeInt(this.blockSize);
		}
	}

	/**
	 * Accepts text that JSONUtil parses into a Table with at least one record. Blank text, any
	 * other parse result or an empty table raises RQException carrying the message key's text and
	 * the input.
	 */
	public void setParamsFromJson(String jsonStr) {
		if (!StringUtils.isValidString(jsonStr)) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("config.invalidJSON") + jsonStr);
		}
		char []json = jsonStr.toCharArray();
		String opt = "";
		Object obj = JSONUtil.parseJSON(json, 0, json.length - 1, opt);
		if (obj == null || !(obj instanceof com.quatafen.dm.Table)) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("config.invalidJSON") + jsonStr);
		}
		com.quatafen.dm.Table recordTable = (com.quatafen.dm.Table)obj;
		if (recordTable.length() == 0) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("config.invalidJSON") + jsonStr);
		}
		// Only this record is read. Each key goes through getRecordField, so an absent key yields
		// null instead of failing.
		BaseRecord record = recordTable.getRecord(1);
		this.fileName = toStringValue(getRecordField(record, KEY_FILENAME));
		this.dataPath = toStringValue(getRecordField(record, KEY_DATA_PATH));
		this.dimKey = toStringValue(getRecordField(record, KEY_DIM_KEY));
		this.timeField = toStringValue(getRecordField(record, KEY_TIME_FIELD));
		this.otherFields = toStringValue(getRecordField(record, KEY_OTHER_FIELDS));
		this.newDataScript = toStringValue(getRecordField(record, KEY_NEW_DATA_SCRIPT));
		this.hotDataScript = toStringValue(getRecordField(record, KEY_HOT_DATA_SCRIPT));
		this.lastTime = toStringValue(getRecordField(record, KEY_LAST_TIME));
		// Boolean.TRUE.equals makes an absent or non-boolean Updateable, such as the string
		// "true", count as false.
		this.updateable = Boolean.TRUE.equals(toBooleanValue(getRecordField(record, KEY_UPDATEABLE)));
		if (this.updateable) {
			this.deleteKey = toStringValue(getRecordField(record, KEY_DELETE_KEY));
		}
		this.zones = getRecordField(record, KEY_ZONES);
		// ChoasPeriod must be numeric. 12 becomes "12" and 12.9 becomes "12" by truncation, while
		// a string "12" gives null. When the result is null, discardZones and writePeriod keep
		// their current values.
		Integer intChoasPeriod = toIntValue(getRecordField(record, KEY_CHOAS_PERIOD));
		this.choasPeriod = intChoasPeriod == null ? null : intChoasPeriod.toString();
		if (StringUtils.isValidString(this.choasPeriod)) {
			this.discardZones = getRecordField(record, KEY_DISCARD_ZONES);
			Integer intWritePeriod = toIntValue(getRecordField(record, KEY_WRITE_PERIOD));
			this.writePeriod = intWritePeriod == null ? null : intWritePeriod.toString();
		}
		this.multiZones = Boolean.TRUE.equals(toBooleanValue(getRecordField(record, KEY_MULTI_ZONES)));
		if (this.multiZones) {
			this.writeLayer = toStringValue(getRecordField(record, KEY_WRITE_LAYER));
			this.highestLayer = toStringValue(getRecordField(record, KEY_HIGHEST_LAYER));
		}
		Object blockSizeObj = getRecordField(record, KEY_BLOCK_SIZE);
		if (this.multiZones) {
			// With multiZones, BlockSize is taken as a record. For example {m:65536} sets
			// blockSizeM to 65,536, while H and d keep 262,144 and 1,048,576.
			BaseRecord blockSizeRecord = (BaseRecord)blockSizeObj;
			if (blockSizeRecord != null) {
				this.blockSizeM = toIntValue(getRecordField(blockSizeRecord, LAYER_MINUTE), this.blockSizeM);
				this.blockSizeH = toIntValue(getRecordField(blockSizeRecord, LAYER_HOUR), this.blockSizeH);
				this.blockSizeD = toIntValue(getRecordField(blockSizeRecord, LAYER_DAY), this.blockSizeD);
			}
		} else {
			// Without multiZones, a number replaces blockSize; an absent or non-numeric value
			// keeps the current one.
			this.blockSize = toIntValue(blockSizeObj, this.blockSize);
		}
	}

	public void setParamsFromJson(JSONObject jo) {
	}

	/**
	 * Builds parallel name and value lists, turns them into a one-row Table with those columns,
	 * and has JSONUtil render it. Keys appear under the same conditions setParamsFromJson reads
	 * them, so the output can be read back.
	 */
	public String toJsonString() throws JSONException{
		List<String> fieldNames = new ArrayList<String>();
		List<Object> fieldValues = new ArrayList<Object>();
		fieldNames.add(KEY_FILENAME);
		fieldValues.add(this.fileName);
		fieldNames.add(KEY_DATA_PATH);
		fieldValues.add(this.dataPath);
		fieldNames.add(KEY_DIM_KEY);
		fieldValues.add(this.dimKey);
		fieldNames.add(KEY_TIME_FIELD);
		fieldValues.add(this.timeField);
		fieldNames.add(KEY_OTHER_FIELDS);
		fieldValues.add(this.otherFields);
		fieldNames.add(KEY_NEW_DATA_SCRIPT);
		fieldValues.add(this.newDataScript);
		fieldNames.add(KEY_HOT_DATA_SCRIPT);
		fieldValues.add(this.hotDataScript);
		fieldNames.add(KEY_LAST_TIME);
		fieldValues.add(this.lastTime);
		fieldNames.add(KEY_UPDATEABLE);
		fieldValues.add(this.updateable);
		if (this.updateable) {
			fieldNames.add(KEY_DELETE_KEY);
			fieldValues.add(this.deleteKey);
		}
		fieldNames.add(KEY_ZONES);
		fieldValues.add(this.zones);

		// choasPeriod is emitted as an Integer. Text that does not parse, such as "abc", gives
		// null, and DiscardZones and WritePeriod are then left out.
		Integer intChoasPeriod = this.parseIntValue(this.choasPeriod);
		fieldNames.add(KEY_CHOAS_PERIOD);
		fieldValues.add(intChoasPeriod);

		if (intChoasPeriod != null) {
			fieldNames.add(KEY_DISCARD_ZONES);
			fieldValues.add(this.discardZones);

			Integer intWritePeriod = this.parseIntValue(this.writePeriod);
			fieldNames.add(KEY_WRITE_PERIOD);
			fieldValues.add(intWritePeriod);
		}

		fieldNames.add(KEY_MULTI_ZONES);
		fieldValues.add(this.multiZones);

		if (this.multiZones) {
			fieldNames.add(KEY_WRITE_LAYER);
			fieldValues.add(this.writeLayer);
			fieldNames.add(KEY_HIGHEST_LAYER);
			fieldValues.add(this.highestLayer);
		}

		// With multiZones the sizes go out as a nested record with fields m, H and d, the shape
		// setParamsFromJson expects for BlockSize.
		Object blockSizeObj = null;
		if (this.multiZones) {
			blockSizeObj = new Record(new DataStruct(new String[]{LAYER_MINUTE, LAYER_HOUR, LAYER_DAY}), new Object[]{this.blockSizeM, this.blockSizeH, this.blockSizeD});
		}else {
			blockSizeObj = this.blockSize;
		}
		fieldNames.add(KEY_BLOCK_SIZE);
		fieldValues.add(blockSizeObj);

		com.quatafen.dm.Table table = new com.quatafen.dm.Table(fieldNames.toArray(new String[fieldNames.size()]));
		table.newLast(fieldValues.toArray());
		return JSONUtil.toJSON(table);
	}
	
	/**
	 * Returns null for blank text or anything Integer.parseInt rejects: "12" gives 12, but "1.5"
	 * or "x" give null.
	 */
	private Integer parseIntValue(String strValue) {
		if (StringUtils.isValidString(strValue)) {
			try {
				return Integer.parseInt(strValue);
			}catch (Exception e) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Checks the field index first, so a key missing from the record's structure gives null, which
	 * callers treat as not set.
	 */
	private Object getRecordField(BaseRecord record, String fieldName) {
		if (record.getFieldIndex(fieldName) > -1) {
			return record.getFieldValue(fieldName);
		}else{
			return null;
		}
	}
	
	/**
	 * Only Number values convert, through intValue, so 3.7 gives 3; strings and other types give
	 * null.
	 */
	private Integer toIntValue(Object val) {
		if (val != null) {
			if (val instanceof Number) {
				return ((Number)val).intValue();
			}
		}
		return null;
	}
	
	/**
	 * Falls back when the value is not a Number: null with default 1024 gives 1024.
	 */
	private int toIntValue(Object val, int defaultValue) {
		Integer intValue = toIntValue(val);
		return intValue == null ? defaultValue : intValue;
	}
	
	/**
	 * Only real Boolean values count; the string "true" gives null.
	 */
	private Boolean toBooleanValue(Object val) {
		if (val != null) {
			if (val instanceof Boolean) {
				return ((Boolean)val).booleanValue();
			}
		}
		return null;
	}
	
	/**
	 * Any non-null value becomes its toString text, so the number 5 becomes "5".
	 */
	private String toStringValue(Object val) {
		if (val != null) {
			return val.toString();
		}
		return null;
	}
}
