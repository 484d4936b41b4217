/*
 * A lexicon word that stands for a macro: a constant text, or, when isDynamic is set, a formula
 * that is evaluated each time its value is asked for. A name containing '?' makes the macro take a
 * parameter. prepare splits such a name into a prefix and a suffix held in subNames. match
 * recognises prefix, number, suffix at the start of a sentence and returns a runtime MacroWord
 * that carries the number as paramValue, and getDynamicValue passes that value to the formula. The
 * JSON and Externalizable forms hold only the base word, value and isDynamic.
 */
package com.quatafen.nlp.config;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Expression;
import com.quatafen.expression.fn.Eval;
import com.quatafen.nlp.cmd.Command;
import com.quatafen.nlp.resources.CommandMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 宏词语
 *
 */
public class MacroWord extends Word {
	private static final long serialVersionUID = 1L;
	
	private String value;				//宏的值，动态宏时是公式
	private boolean isDynamic;	//实际值是否是可执行的公式，否则是常量
	
	//---------运行时用---------
	private String []subNames;
	/**
	 * Number text captured by match, possibly wrapped as a percentage; null for words built from
	 * the lexicon itself.
	 */
	private String paramValue;

	public MacroWord() {
	}

	public MacroWord(String word, String value) {
		super(word);
		this.value = value;
	}
	
	//生成运行时的宏参数单词
	public MacroWord(String name, MacroWord macro, String paramValue) {
		super(name);
		value = macro.value;
		isDynamic = macro.isDynamic;
		subNames = macro.subNames;
		this.paramValue = paramValue;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public boolean isDynamic() {
		return isDynamic;
	}

	public void setDynamic(boolean isDynamic) {
		this.isDynamic = isDynamic;
	}
	
	/**
	 * Non-dynamic macros return value unchanged. Dynamic ones evaluate value in a fresh Context,
	 * with paramValue as the single argument when it is present. If the result is not a String,
	 * this throws an RQException naming this word.
	 */
	public String getDynamicValue() {
		if (isDynamic) {
			Context ctx = new Context();
			Object obj;
			if (paramValue == null) {
				Expression exp = new Expression(ctx, value);
				obj = exp.calculate(ctx);
			} else {
				Sequence arg = new Sequence(1);
				arg.add(paramValue);
				obj = Eval.calc(value, arg, null, ctx);				
			}
			
			if (obj instanceof String) {
				return (String)obj;
			} else {
				MessageManager mm = CommandMessage.get();
				throw new RQException(mm.getMessage("lexicon.dynamicMacroError", name));
			}
		} else {
			return value;
		}
	}

	public Object deepClone() {
		MacroWord w = new MacroWord();
		super.cloneWord(w);
		w.setValue(value);
		w.setDynamic(isDynamic);
		
		return w;
	}

	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
		super.readExternal(in);
		// The version byte is read and ignored; it must mirror the byte writeExternal writes after
		// the base word.
		in.readByte(); //version
		value = (String)in.readObject();
		isDynamic = in.readBoolean();
	}

	public void writeExternal(ObjectOutput out) throws IOException{
		super.writeExternal(out);
		out.writeByte(1); //version
		out.writeObject(value);
		out.writeBoolean(isDynamic);
	}

	//WORD-------------------------------------------
	private static final String KEY_VALUE = "value";
	private static final String KEY_IS_DYNAMIC = "isDynamic";

	public MacroWord(JSONObject json) {
		if (json == null) return;
		super.setJSONObject(json);

		value = getString(json, KEY_VALUE);
		isDynamic = getBoolean(json, KEY_IS_DYNAMIC);
	}

	public String toJSONString() throws JSONException {
		JSONObject json = new JSONObject();

		super.putJSONString(json);
		json.put(KEY_VALUE, value);
		json.put(KEY_IS_DYNAMIC, isDynamic);
		
		return json.toString();
	}
	
	/**
	 * Only the first '?' splits the name; a name without one leaves subNames null, so hasParam
	 * stays false.
	 */
	public void prepare(Lexicon lexicon) {
		int q = name.indexOf('?');
		if (q == -1) return;
		subNames = new String[2];
		subNames[0] = name.substring(0, q);
		subNames[1] = name.substring(q + 1);
	}

	public boolean hasParam() {
		if (subNames != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Call only when hasParam is true, since subNames is dereferenced; matching is anchored at
	 * index 0. For subNames {"a","b"} and sentence "a5%b", if scanNumber ends the number at the
	 * '%', value becomes "(5*0.01)" and the result is a word named "a5%b". If the number or the
	 * suffix is absent, null is returned.
	 */
	public MacroWord match(String sentence) {
		int len = sentence.length();
		int index = 0;
		int subLen = subNames[0].length();
		
		if (!sentence.regionMatches(index, subNames[0], 0, subLen)) {
			return null;
		}
		
		index += subLen;
		int integer = Command.scanNumber(sentence, index);
		// An unmoved index means no number follows the prefix.
		if (integer == index) {
			return null;
		}
		
		String value;
		// A '%' right after the number is consumed and turns the value into a fraction expression.
		if (integer < len && sentence.charAt(integer) == '%') {
			value = "(" + sentence.substring(index, integer) + "*0.01)";
			index = integer + 1;
		} else {
			value = sentence.substring(index, integer);
			index = integer;
		}
		
		subLen = subNames[1].length();
		if (sentence.regionMatches(index, subNames[1], 0, subLen)) {
			index += subLen;
			String subSentence = sentence.substring(0, index);
			return new MacroWord(subSentence, this, value);
		}
		
		return null;
	}

	public String toExpression() {
		throw new RuntimeException();
	}
	
}
