/*
 * Describes one column of a pseudo table: name, alias, enum, list, exp, bits, bitsAlias and date
 * name, held in the PseudoColumn base through its setters. The same values travel three ways: as a
 * Record of definition fields that PseudoTable embeds, through Java externalization, and as JSON
 * text. A PseudoTable registers itself as owner while building its definition record, and calls
 * prepare then, which here always succeeds.
 */
package com.quatafen.dm.query.metadata;

import com.quatafen.common.ICloneable;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.query.resources.ParseMessage;
import com.quatafen.dm.query.utils.JsonUtils;
import com.quatafen.pseudo.PseudoColumn;
import com.quatafen.util.Variant;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PseudoField extends PseudoColumn implements IJSONObject, ICloneable, Externalizable
{
	private PseudoTable pseudoTable;
	public PseudoField(){
		super();
	}
	public PseudoField(String name, Sequence alias, String _enum, Sequence list, String exp, Sequence bits, Sequence bitsAlias, String dateField){
		this.setName(name);
		this.setAlias(alias);
		this.set_enum(_enum);
		this.setList(list);
		this.setExp(exp);
		this.setBits(bits);
		this.setBitsAlias(bitsAlias);
		this.setDateName(dateField);
	}
	public PseudoField(PseudoColumn pc){
		this.setName(pc.getName());
		this.setAlias(pc.getAlias());
		this.set_enum(pc.get_enum());
		this.setList(pc.getList());
		this.setExp(pc.getExp());
		this.setBits(pc.getBits());
		this.setBitsAlias(pc.getBitsAlias());
		this.setDateName(pc.getDateName());
	}
	/**
	 * Builds the field record that PseudoTable.createDefineRecord collects into its column
	 * sequence, with fields in the order name, alias, enum, list, exp, bits, date.
	 */
	public Record getDefineRecord(boolean isExport){
		Record rec = new Record(new DataStruct(
			new String[]{"name","alias","enum","list","exp","bits","date"}), 
			new Object[]{getName(),getAlias(),get_enum(), getList(),getExp(),getBits(), getDateName()});
		return rec;	
	}
	/**
	 * Package-private, set by PseudoTable.createDefineRecord on every PseudoField it includes.
	 */
	void setPseudoTable(PseudoTable pt){
		pseudoTable = pt;
	}
	public PseudoTable getPseudoTable(){
		return pseudoTable;
	}
	/**
	 * Returns true unconditionally, so PseudoTable.prepare never stops at a field.
	 */
	public boolean prepare(List<ErrorData> result,Context ctx){
		return true;
	}
	public void writeExternal(ObjectOutput out) throws IOException {
		  // readExternal reads this leading byte and ignores it. The eight values after it must be
		  // read back in exactly this order and with these types.
		  out.writeByte(1); // version
		  out.writeObject(getName());
		  out.writeObject(getAlias());
		  out.writeObject(get_enum());
		  out.writeObject(getList());
		  out.writeObject(getExp());
		  out.writeObject(getBits());
		  out.writeObject(getBitsAlias());
		  out.writeObject(getDateName());
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		  in.readByte(); // version
		  setName((String) in.readObject());
		  setAlias((Sequence) in.readObject());
		  set_enum((String) in.readObject());
		  setList((Sequence) in.readObject());
		  setExp((String) in.readObject());
		  setBits((Sequence) in.readObject());
		  setBitsAlias((Sequence)in.readObject());
		  setDateName((String) in.readObject());
	}	
	@Override
	public Object deepClone() {
		// Passes the values returned by the getters to the full constructor, which sets them on
		// the new field.
		return new PseudoField(getName(), getAlias(), get_enum(), getList(),getExp(),getBits(), getBitsAlias(), getDateName());
	}

	public String toJsonString()throws JSONException{
		  JSONObject jo = new JSONObject();
		  jo.put("name",getName());
		  Sequence alias = getAlias();
		  // Array-valued parts are written only when present, and a failed conversion just leaves
		  // that key out. The same holds for list and bits below.
		  if(alias!=null){
			try{
		    	jo.put("alias",JsonUtils.toJSONArray(alias));
		    }catch(JSONException nje){
			  //ignore.
		    }	
		  }
		  jo.put("enum", get_enum());
		  Sequence list = getList();
		  if(list!=null){
			try{
		    	jo.put("list",JsonUtils.toJSONArray(list));
		    }catch(JSONException nje){
			   //ignore.
		    }	
		  }
		  jo.put("exp", getExp());		  
		  Sequence bits = getBits();
		  if(bits!=null){
			try{
		    	jo.put("bits",JsonUtils.toJSONArray(bits));
		    }catch(JSONException nje){
			   //ignore.
		    }	
		  }
		  jo.put("date", getDateName());
		  return jo.toString();
	}
	@Override
	public void setParamsFromJson(String json) {
		// Blank text, or text that org.json cannot parse, is reported as an RQException carrying
		// the config.invalidJSON message followed by the text itself.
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
		setName(com.quatafen.dm.query.utils.JsonUtils.getString(jo,"name"));
		//"alias" can be JSONObject/String/int...
		try{
			// getJSONArray throws JSONException when the key is absent or not an array. That
			// exception is swallowed below, so alias keeps its previous value.
			JSONArray ja = jo.getJSONArray("alias");
			if(ja!=null){
				Sequence seq = new Sequence();
				for(int i=0; i<ja.length(); i++){
					Object tmp = ja.get(i);
					//ja.get(i) may be int
					if(tmp!=null && tmp instanceof String){
						try{
							tmp = Variant.parse((String)tmp);
						}catch(Exception ex){
							
						}
					}
					seq.add(tmp);
				}
				setAlias(seq);
			}
		}catch(JSONException je){
			
		}catch(Exception e){
			// Any other failure is rethrown as RQException with the same message.
			throw new RQException(e.getMessage(), e);
		}
		set_enum(com.quatafen.dm.query.utils.JsonUtils.getString(jo,"enum"));
		try{
			JSONArray ja = jo.getJSONArray("list");
			if(ja!=null){
				Sequence seq = new Sequence();
				for(int i=0; i<ja.length(); i++){
					// Unlike alias, list and bits members are stored as org.json returned them,
					// without parsing.
					seq.add(ja.get(i));
				}
				setList(seq);
			}
		}catch(JSONException je){
			
		}catch(Exception e){
			throw new RQException(e.getMessage(), e);
		}
		setExp(com.quatafen.dm.query.utils.JsonUtils.getString(jo,"exp"));
		try{
			JSONArray ja = jo.getJSONArray("bits");
			if(ja!=null){
				Sequence seq = new Sequence();
				for(int i=0; i<ja.length(); i++){
					seq.add(ja.get(i));
				}
				setBits(seq);
			}
		}catch(JSONException je){
			
		}catch(Exception e){
			throw new RQException(e.getMessage(), e);
		}
		setDateName(JsonUtils.getString(jo,"date"));
	}
}
