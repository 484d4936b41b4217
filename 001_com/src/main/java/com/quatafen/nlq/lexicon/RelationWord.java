/*
 * Models a word that compares a field value with a constant, adding to Word a position style, a
 * data type and an expression string. Data enters through the JSON constructor or readExternal and
 * leaves through toJSONString or writeExternal; both forms hold the parent's data followed by
 * these three fields. After the whole lexicon is loaded, prepare scans the expression to set
 * equalRelation, which reads false until then.
 */
package com.quatafen.nlq.lexicon;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 比较词，表示一个字段值与常量之间的比较
 *
 */
public class RelationWord extends Word
{
	private static final long serialVersionUID = 1L;

	/**
	 * 间隔词
	 */
	public static String[] BETWEEN_WORDS = {"至","到"};
	
	/**
	 * 右间隔词
	 */
	public static String BETWEEN_RIGHT = "之间";
	
	/**
	 * 描述词位置信息
	 */
	private int positionStyle;
	
	/**
	 * 数据类型
	 */
	private int dataType = 0;
	
	/**
	 * 表达式，描述与其他相对的位置关系，如：>being_day
	 */
	private String expression;

	
	/**
	 * 是否带等号
	 */
	private boolean equalRelation = false;
	
	public RelationWord()
	{
		
	}
	
	public RelationWord(String name)
	{
		super(name);
	}
	
	/**
	* 返回词类型
	* @return 词类型
	*/
	public String getWordType()
	{
		return "比较词";
	}
	
	
	public int getPositionStyle()
	{
		return positionStyle;
	}

	public void setPositionStyle(int positionStyle)
	{
		this.positionStyle = positionStyle;
	}

	public String getExpression()
	{
		return expression;
	}

	public void setExpression(String expression)
	{
		this.expression = expression;
	}

	public int getDataType()
	{
		return dataType;
	}


	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	/**
	 * 深度克隆
	 */
	public Object deepClone()
	{
		RelationWord word = new RelationWord();
		super.cloneWord(word);
		
		// The copy's equalRelation is not carried over; it starts false and is set only when
		// prepare runs on the copy.
		word.setPositionStyle(positionStyle);
		word.setExpression(expression);
		word.setDataType(dataType);
		return word;
	}
	
	/**
	 * 读入
	 * @param in ObjectInput
	 * @throws IOException IO异常
	 * @throws ClassNotFoundException 类未找到
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
		// The version byte is read and dropped, but it must still be consumed so the fields that
		// follow line up with what writeExternal wrote, in the same order.
		in.readByte();//version
		positionStyle = in.readInt();
		expression = (String)in.readObject();
		dataType = in.readInt();
	}
	

	/**
	 * 写出
	 * @param out ObjectOutput
	 * @throws IOException IO异常
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);
		out.writeByte(1);//version
		out.writeInt(positionStyle);
		out.writeObject(expression);
		out.writeInt(dataType);
	}
	

	/**
	 *  JSON字符串特征量
	 */
	private static final String KEY_PS = "ps";
	private static final String KEY_EXPRESSION = "expression";
	private static final String KEY_DATA_TYPE = "dataType";
	
	/**
	 * 构造
	 * @param jo JSONObject
	 */
	public RelationWord(JSONObject jo)
	{
		// A null object leaves every field, including the parent's, at its default.
		if(jo==null) return;
		
		super.setJSONObject(jo);
		
		positionStyle = getInt(jo, KEY_PS);
		expression = getString(jo, KEY_EXPRESSION);
		dataType = getInt(jo, KEY_DATA_TYPE);
	}
	
	/**
	 * @return 转为JSON字符串
	 * @throws JSONException JSON异常
	 */
	public String toJSONString() throws JSONException
	{
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);

		
		jo.put(KEY_PS,positionStyle);//描述位置信息的常量
		jo.put(KEY_EXPRESSION, expression);//表达式，描述与其他相对的位置关系，如：>being_day
		jo.put(KEY_DATA_TYPE, dataType);//数据类型
		
		return jo.toString();
	}	

	/**
	 * 预处理
	 * 整个字库加载完成后调用prepare方法，比较词、字段词，再次处理
	 * 
	 * @param lexicon 词库
	 */
	protected void prepare(Lexicon lexicon)
	{
		// Scans left to right and stops at the first operator character: '=' sets equalRelation,
		// while '!', '<' or '>' ends the scan with it unchanged. So "=x" gives true, "<=x" gives
		// false because '<' comes first, and a null or empty expression leaves it false. The flag
		// is never reset to false here.
		int len = expression==null?0:expression.length();
		for(int i=0;i<len;i++)
		{
			char c = expression.charAt(i);
			if(c=='='){
				equalRelation = true;
				break;
			}
			if(c=='!'||c=='<'||c=='>'){
				break;
			}
		}
	}

	/**
	 * 判断是否带等号
	 * @return 是否带等号
	 */
	public boolean isEqualRelation()
	{
		return equalRelation;
	}
	

	/**
	 * 位置类型为3（间隔词）时是区间关系
	 * @return 是否区间关系
	 */
	public boolean isBetween(){	
		// PS_MIDDLE comes from the Word type hierarchy.
		return positionStyle==PS_MIDDLE;
	}


}
