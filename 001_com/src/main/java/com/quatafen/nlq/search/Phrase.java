/*
 * Base class for every phrase built over a run of sentence units. It holds the shared unit array,
 * a half-open index range [start, end) and the source table view. Subclasses override the type
 * queries, aggregate collection and toPhraseInfo; the defaults here describe a plain filter phrase
 * with no aggregate, cluster or dimension. Positions and the description come from the units'
 * character offsets in the sentence.
 */
package com.quatafen.nlq.search;

import com.quatafen.nlq.lexicon.AggrWord;
import com.quatafen.nlq.lexicon.ClusterWord;
import com.quatafen.nlq.lexicon.FieldCluster;
import com.quatafen.nlq.lexicon.TableView;
import com.quatafen.nlq.lexicon.Word;
import com.quatafen.nlq.metadata.Field;
import com.quatafen.nlq.metadata.Table;

import java.util.List;

// 短语的抽象类，分为过滤短语，可以用在条件中，例如“1000万”。
// 所有词汇可以表达的短语都是过滤短语。
// 字段短语，可以用在分组或取列中，例如由销售额、数量之类指标，以及求总、求和、求平均之类的计算词汇、维度+层次之类的短语。
abstract class Phrase {
	public static int TYPE_FILTER = 1; // 过滤短语
	public static int TYPE_FIELD = 2; // 字段短语：指标，带聚合算符的字段（也是指标）
	public static int TYPE_DIM = 1; // 维度短语：维度，维度-层次

	protected Unit[] units; // 所有单元
	/**
	 * -1 marks a phrase that covers no units; getStartPos then returns -1, getLen returns 0, and
	 * combinePhrasePos ignores such a phrase.
	 */
	protected int start = -1; // 第一个单元的序号
	protected int end; // 最后一个单元之后的序号
	protected TableView tableView; // 本短语所取自的表格视图。运算可能是跨表格视图

	public Phrase() {
	}
	
	// 初始化个短语
	public Phrase(Unit[] units, int start, int end) {
		this.units = units;
		this.start = start;
		this.end = end;
	}

	public Phrase(Phrase phrase) {
		// The unit array reference is shared with the source phrase, not copied.
		this.units = phrase.units;
		this.start = phrase.start;
		this.end = phrase.end;
		this.tableView = phrase.tableView;
	}
	
	public int getType() {
		return TYPE_FILTER;
	}

	protected void combinePhrasePos(Phrase p) {
		if (p.start < 0) return;
		// Both sides may grow: start and end are each extended independently.
		if (p.start < start) {
			start = p.start;
		}
		if (p.end > end) {
			end = p.end;
		}
	}

	// 返回第一个单元的开始位置
	public int getStartPos() {
		if (start < 0) return -1;
		return units[start].getStartPos();
	}

	// 返回到最后一个单元结束总的长度
	public int getLen() {
		if (start < 0 || end < 0) return 0;
		// Example: units spanning offsets 2–4 and 5–9, with start 0 and end 2, give a length of 9
		// - 2 = 7.
		return units[end - 1].getEndPos() - units[start].getStartPos();
	}

	public Unit[] getUnits() {
		return units;
	}

	public void setUnits(Unit[] units) {
		this.units = units;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	// 返回短语的描述
	public String toString() {
		// Takes the raw sentence text from the first unit's start to the last unit's end, so start
		// must be 0 or more.
		int startPos = units[start].getStartPos();
		int endPos = units[end - 1].getEndPos();
		return units[start].getSentence().substring(startPos, endPos); // 允许中间有空格取得结果
	}
	
	// 返回结果表格视图
	public TableView getTableView() {
		return tableView;
	}

	// 返回结果表格
	public Table getTable() {
		// Requires a table view to be set, as getTableName also does.
		return tableView.getTable();
	}	
	
	// 设置结果表格
	public void setTableView(TableView tableView) {
		this.tableView = tableView;
	}

	// 返回结果表格所指的表
	public String getTableName() {
		return tableView.getTableName();
	}

	// 合法性检查
	public void checkValidity() {		
	}

	// 是否是带聚合运算的词语
	public boolean isAggr() {
		return false;
	}

	// 是否是参数
	public boolean isParam() {
		return false;
	}
	
	// 取得聚合算符单词
	public AggrWord getAggrWord() {
		return null;
	}
	
	// 是否是带top n条件的聚合算符
	public boolean isTopAggr() {
		return false;
	}
	
	// 取得聚合算符短语
	public void getAggrPhrase(List<AbstractFieldPhrase> aggrList) {
	}
	
	// 取得表实体短语
	public TableEntityPhrase getTableEntityPhrase() {
		return null;
	}
	
	// 返回计算式填写时的位置风格
	public int getPositionStyle() {
		return Word.PS_NONE;
	}
	
	// 取得前一个单元
	public Unit getPrevUnit() {
		// Requires start to be at least 1, since it reads the unit just before the phrase.
		return units[start - 1];
	}
	
	// 判断是否相同类型（字符串、数值等）的过滤条件
	public boolean isSameTypeFilter(Phrase other) {
		return false;
	}


	// 判断是否相同字段的过滤条件，这时可以简写
	public boolean isSameFieldFilter(Phrase other) {
		return false;
	}
	
	// 形成界面上的位置JSON
	public String getPosJSON() {
		// Encodes the position as a quoted "start,len" pair; e.g. start 3 and length 4 give "3,4"
		// in quotes.
		return "\"" + getStartPos() + "," + getLen() + "\"";
	}
	
	// 形成界面上的位置JSON
	public static String getPosJSON(int startPos, int len) {
		return "\"" + startPos + "," + len + "\"";
	}
	
	// 形成参数的JSON
	public String getArgJSON() {
		return "null";
	}
	
	// 形成选择项的位置字符串，这里使用界面上的位置
	public String getSelectPosJSON() {
		return getPosJSON();
	}

	public boolean isFilterPhrase() {
		return false;
	}
	
	public boolean isComputePhrase() {
		return false;
	}

	// 取得字段簇
	public FieldCluster getFieldCluster() {
		return null;
	}
	
	// 取得簇词汇
	public ClusterWord getClusterWord() {
		return null;
	}

	// 如果是维度短语或维度与层次短语，返回维度，否则返回null
	public Field getDim() {
		return null;
	}
	
	// 得到数据类型，0-主键，8-数值，9-字符串，10-日期，11-日期时间
	public int getDataType() {
		return 0; // 主键
	}	

	// 将计算表达式转换成字段短语信息类PhraseInfo
	public PhraseInfo toPhraseInfo(FieldCluster fieldCluster) {
		return null;
	}
	
	public PhraseInfo toPhraseInfo() {
		// Subclasses may override either overload; this default passes a null cluster.
		return toPhraseInfo(null);
	}
	
}
