/*
 * Holds the definition of a pseudo table (name, file, zone or key, keys and a list of columns) and
 * turns it into a runtime com.quatafen.pseudo.PseudoTable. prepare gathers a definition Record
 * from the PseudoField columns through createDefineRecord. It passes that Record to the runtime
 * factory with the cursor parallel number and the pseudo option, and keeps the result in two
 * transient fields. getExportSpl renders the same Record as bracketed text inside a cell
 * expression. The definition also round-trips through JSON and through Java externalization, each
 * carrying the pseudo option alongside the base fields.
 */
package com.quatafen.dm.query.metadata;

import com.quatafen.common.CellLocation;
import com.quatafen.common.Escape;
import com.quatafen.common.ICloneable;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Env;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.query.resources.ParseMessage;
import com.quatafen.dm.query.utils.JsonUtils;
import com.quatafen.pseudo.PseudoColumn;
import com.quatafen.pseudo.PseudoDefination;
import com.quatafen.util.Variant;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pseudo table definition that can build a runtime com.quatafen.pseudo.PseudoTable from its columns
 * in prepare.
 */
public class PseudoTable extends PseudoDefination  implements IJSONObject, ICloneable,Externalizable
{
		private static final long serialVersionUID = 1L;
		private static final String PSEUDO_OPTION_KEY = "pseudoOpt";
		/**
		 * The option is appended after @ in the exported pseudo call and passed to the runtime
		 * factory. It stays "v" unless set otherwise or read from JSON.
		 */
		private String pseudoOption = "v";//default
		/**
		 * Both runtime fields are set only by prepare and are neither written by writeExternal nor
		 * copied by deepClone. They stay null until prepare runs on that instance.
		 */
		private transient Object sourceObject = null;
		private transient com.quatafen.pseudo.PseudoTable pseudoTable = null;
		public PseudoTable(){
			super();
		}
		public PseudoTable(com.quatafen.pseudo.PseudoTable pt){
			PseudoDefination pd = pt.getPd();
			setName(pd.getName());
			setFile(pd.getFile());
			setZone(pd.getZone());
			setKey(pd.getKey());
			setKeys(pd.getKeys());
			List<PseudoColumn> columns = pd.getColumns();
			if(columns==null){
				 setColumns(null);
			}else{
				List<PseudoColumn> pcs = new ArrayList<PseudoColumn>();
				for(PseudoColumn col:columns){
						// Each column is wrapped as a PseudoField so that createDefineRecord,
						// which skips other column types, includes it.
						PseudoField pf = new PseudoField(col);
						pcs.add(pf);
				}
				setColumns(pcs);
			}
		}
		public boolean prepare(List<ErrorData> result,Context ctx){
			Record rec = createDefineRecord(true,ctx,result);	
			// A column whose prepare fails makes createDefineRecord return null, and then no
			// runtime table is built.
			if(rec==null) return false;
			int parallelNum = Env.getCursorParallelNum();
			pseudoTable = com.quatafen.pseudo.PseudoTable.create(rec,parallelNum,pseudoOption,ctx);
			sourceObject = pseudoTable;
			return true;
		}
		public String[] getExportSpl(int row){
			// Returns three cell texts: the definition as a constant, the pseudo call on that
			// cell, and a slash followed by the table name. With option v the second reads
			// =pseudo@v(...) around the id of the cell at the given row in column 1. A blank
			// option drops the @ part.
			String[] exps = new String[3];
			Record rec = createDefineRecord(false,null,null);	
			Sequence seq = new Sequence();
			seq.add(rec);
			String pseudoJson = toPseudoJson(seq);
			exps[0] = "=" + pseudoJson;
			exps[1] = "=pseudo";
			if(StringUtils.isValidString(pseudoOption)){
				exps[1] += "@"+pseudoOption;
			}
			exps[1] += "(" + CellLocation.getCellId(row, 1) + ")"; 

			String name = getName();
			exps[2] = "/" + name;	
			return exps;
		}
		public String getPseudoOption(){
			return this.pseudoOption;
		}
		public void setPseudoOption(String pseudoOption){
			this.pseudoOption = pseudoOption;
		}
		public Object getSourceObject(){
			return sourceObject;
		}
		public com.quatafen.pseudo.PseudoTable getPseudoTable(){
			return pseudoTable;
		}
		@Override
		public Object deepClone() {
			// Name, file, zone, key, keys, pseudoOption and copies of the columns are taken over.
			PseudoTable pt = new PseudoTable();
			pt.setPseudoOption(pseudoOption);
			pt.setName(getName());
			pt.setFile(getFile());
			pt.setZone(getZone());
			pt.setKey(getKey());
			pt.setKeys(getKeys());
			List<PseudoColumn> columns = getColumns();
			if(columns!=null){
				List<PseudoColumn> pcs = new ArrayList<PseudoColumn>();
				for(PseudoColumn col:columns){
					// Columns that can clone themselves are deep-copied, and any other column
					// object is shared with the copy.
					pcs.add(col instanceof ICloneable ? (PseudoColumn)((ICloneable)col).deepClone() : col);
				}
				pt.setColumns(pcs);
			}
			return pt;
		}
		private String toPseudoJson(Sequence seq) {
			StringBuffer sb = new StringBuffer(1024);
			sb.append('[');
			int len = seq.length();
			// Sequence members are numbered from 1, so the loop runs from 1 to length and puts a
			// comma before every member after the first.
			for (int i = 1; i <= len; i++) {
				if (i > 1)
					sb.append(',');
				appendValue(seq.getMem(i), sb,true);
			}
			sb.append(']');
			return sb.toString();
		}
		/**
		 * Writes a value in cell-expression syntax. Null becomes null, a Record becomes
		 * {field:value,...} with bare field names, and a Sequence becomes [a,b]. String and Date
		 * values are escaped and quoted by Escape.addEscAndQuote, dates after Variant.toString.
		 * Anything else is written as Variant.toString gives it. Every call here passes addQuote
		 * as true.
		 */
		private void appendValue(Object obj, StringBuffer sb,boolean addQuote){
			if(obj==null){
				sb.append("null");
			}else if(obj instanceof Record){
				Record r = (Record)obj;
				String[] names = r.getFieldNames();
				Object[] vals = r.getFieldValues();
				sb.append('{');
				int fcount = vals.length;
				for (int f = 0; f < fcount; f++) {
					if (f > 0) sb.append(',');
					sb.append(names[f]);
					sb.append(':');
					appendValue(vals[f], sb,true);
				}
				sb.append('}');
			}else if(obj instanceof Sequence){
				Sequence seq = (Sequence)obj;
				sb.append('[');
				int len = seq.length();
				for (int i = 1; i <= len; i++) {
					if (i > 1)
						sb.append(',');
					appendValue(seq.getMem(i), sb,true);
				}
				sb.append(']');		
			}else if(obj instanceof String){
				String str = (String)obj;
				if(addQuote){
					str = Escape.addEscAndQuote(str);
				}
				sb.append(str);
			}else if(obj instanceof Date){
				String str = Variant.toString(obj);
				if(addQuote){
					str = Escape.addEscAndQuote(str);
				}
				sb.append(str);
			}else{
				sb.append(Variant.toString(obj));
			}
		}	
		private Record createDefineRecord(boolean isPrepare, Context ctx, List<ErrorData> result){
			List<PseudoColumn>  columns = getColumns();
			Sequence colSeq = new Sequence();
			if(columns!=null){
				for(PseudoColumn pc:columns){
					if(pc instanceof PseudoField){
						PseudoField pf = (PseudoField)pc;
						// Each included field learns its owning table before its record is taken.
						pf.setPseudoTable(this);
						if(isPrepare){
							if(!pf.prepare(result,ctx)) return null;
						}
						// Columns that are not PseudoField are left out of the record, so a table
						// with none gets an empty column sequence.
						colSeq.add(pf.getDefineRecord(!isPrepare));
					}
				}				
			}
			Record rec;
			String name = getName();
			Object file = getFile();
			// 将路径中的"\"都变为"/"
			if(file instanceof String){
				String fileName = (String)file;
				// A pair of backslashes becomes one slash first, and the next pass turns each
				// remaining single backslash into a slash. In the other order, a pair would turn
				// into two slashes.
				fileName = fileName.replaceAll("\\\\\\\\","/");
				fileName = fileName.replaceAll("\\\\","/");
				file = fileName;
			}
			// A file name ending in btx in any letter case, such as t.BTX, gets a key field in the
			// record. Any other file, including a non-String file object, gets zone instead.
			if(isBtxFile()){
				rec = new Record(new DataStruct(new String[]{"name","file","key","column"}), 
						new Object[]{name,file,getKey(),colSeq});
			}else{
				rec = new Record(new DataStruct(new String[]{"name","file","zone","column"}), 
						new Object[]{name,file,getZone(),colSeq});
			}
			return rec;
		}
		private boolean isBtxFile(){
			Object file = getFile();
			return (file instanceof String && ((String)file).toLowerCase().endsWith("btx"));
		}

		/**
		 * Keys match only when pk2 is non-null, both arrays have the same length, and elements are
		 * equal at every position. Order counts, so {a,b} and {b,a} differ.
		 */
		private boolean sameKeys(String[] pk1, String[] pk2){
			if(pk1==null && pk2!=null) return false;
			if(pk2==null) return false;
			if(pk1.length!=pk2.length) return false;
			for(int i=0; i<pk1.length; i++){
				if(!pk1[i].equals(pk2[i])) return false;
			}
			return true;
		}
		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			  // Reads the same sequence writeExternal writes: version byte (ignored), name, file,
			  // zone, key, columns, option. A null option stays null here rather than falling back
			  // to v.
			  in.readByte(); // version
			  setName((String) in.readObject());
			  setFile(in.readObject());
			  setZone((Sequence) in.readObject());
			  setKey((String) in.readObject());
			  setColumns((List) in.readObject());
			  Object tmp = in.readObject();
			  pseudoOption = tmp==null?null:(String) tmp;
		}
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			  out.writeByte(1); // version
			  out.writeObject(getName());
			  out.writeObject(getFile());
			  out.writeObject(getZone());
			  out.writeObject(getKey());
			  out.writeObject(getColumns());
			  out.writeObject(pseudoOption);
		}
		@Override
		public String toJsonString() throws JSONException {
			  JSONObject jo = new JSONObject();
			  // pseudoOpt is written first, and setParamsFromJson falls back to v only when this
			  // key is absent.
			  jo.put(PSEUDO_OPTION_KEY,pseudoOption);
			  jo.put("name", getName());
			  jo.put("file", getFile());
			  Sequence zone = getZone();
			  if(zone!=null){
					try{
			      	jo.put("zone",JsonUtils.toJSONArray(zone));
			      }catch(JSONException nje){
				    //ignore.
			      }
			  }
			  jo.put("key", getKey());
			  // Columns go through JsonUtils.setList under the key column, which setParamsFromJson
			  // reads back as new PseudoField entries.
			  JsonUtils.setList(jo,"column",getColumns());
			  return jo.toString();
		}
		public void setParamsFromJson(String json) {
			if(!StringUtils.isValidString(json)){
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("config.invalidJSON")+json);
			}
			JSONObject jo = null;
			try{
				jo = new JSONObject(json);
			}catch(org.json.JSONException ex){
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("config.invalidJSON")+json,ex);
			}
			setParamsFromJson(jo);
		}
		@SuppressWarnings("unchecked")
		public void setParamsFromJson(JSONObject jo) {
			if(jo==null) return;
			try{
				// Any exception while reading the option is ignored, leaving the previous option
				// in place.
				if(!jo.has(PSEUDO_OPTION_KEY)){
					pseudoOption = "v";
				}else{				
					pseudoOption = JsonUtils.getString(jo,PSEUDO_OPTION_KEY);
				}
			}catch(Exception ex) {}
			setName(JsonUtils.getString(jo,"name"));
			setFile(JsonUtils.getObject(jo,"file"));
			try{
				JSONArray ja = jo.getJSONArray("zone");
				if(ja!=null){
					Sequence seq = new Sequence();
					for(int i=0; i<ja.length(); i++){
						// Zone members are read with getInt, so one non-integer entry raises
						// JSONException. That exception is swallowed, and the whole zone keeps its
						// old value.
						seq.add(ja.getInt(i));
					}
					setZone(seq);
				}
			}catch(JSONException je){
				
			}catch(Exception e){
				throw new RQException(e.getMessage(), e);
			}
			setKey(JsonUtils.getString(jo,"key"));
			try{
				// Each column element becomes a new PseudoField filled from its JSON object. A
				// JSONException anywhere in the loop leaves the old column list in place.
				JSONArray ja = jo.getJSONArray("column");
				if(ja!=null){
					List<PseudoColumn> fieldList = new ArrayList<PseudoColumn>();
					for(int i=0; i<ja.length(); i++){
						PseudoField fd = new PseudoField();
						fd.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
						fieldList.add(fd);
					}
					setColumns(fieldList);
				}
			}catch(JSONException je){
				
			}catch(Exception e){
				throw new RQException(e.getMessage(), e);
			}
		}
}
