/*
 * Turns a metric word in the sentence, optionally with an aggregate operator, into a field phrase.
 * Its table view comes from the metric word. An attached aggregate phrase widens the unit range,
 * shapes the alias, and wraps the metric call when the phrase becomes a PhraseInfo or MQL text.
 * The aggregate expression built by toAggrPhraseInfo is cached and later returned by toMQL.
 */
package com.quatafen.nlq.search;

import com.quatafen.nlq.lexicon.AggrWord;
import com.quatafen.nlq.lexicon.FieldCluster;
import com.quatafen.nlq.lexicon.IFieldView;
import com.quatafen.nlq.lexicon.Metric;
import com.quatafen.nlq.lexicon.MetricWord;

import java.util.List;

public class MetricPhrase extends AbstractFieldPhrase {
	private MetricWord metricWord;
	private String mql;

	public MetricPhrase(Unit[] units, int start, int end, MetricWord metricWord) {
		super(units, start, end);
		this.metricWord = metricWord;
		this.tableView = metricWord.getTableView();
	}

	// 设置聚合算符，构造对应的聚合算符短语
	public void setAggrWord(AggrWord aggr) {
		aggrPhrase = new AggrPhrase(aggr);
	}

	public void setAggrPhrase(AggrPhrase aggrPhrase) {
		this.aggrPhrase = aggrPhrase;
		// An aggregate before the metric moves start back, and any other position moves end to the
		// aggregate's end, so the phrase covers both words.
		if (aggrPhrase.start < start) {
			start = aggrPhrase.start;
		} else {
			end = aggrPhrase.end;
		}
	}

	// 返回聚合算符短语
	public AggrPhrase getAggrPhrase() {
		return aggrPhrase;
	}

	public FieldCluster getFieldCluster() {
		return metricWord.getFieldCluster();
	}

	public AggrWord getAggrWord() {
		if (aggrPhrase == null) return null;
		return aggrPhrase.getAggrWord();
	}

	public int getType() {
		return TYPE_FIELD;
	}

	public Metric getMetric() {
		return metricWord.getMetric();
	}

	public IFieldView getFieldView() {
		return metricWord.getMetric();
	}

	public void getAggrPhrase(List<AbstractFieldPhrase> aggrList) {
		aggrList.add(this);
	}

	public boolean isAggr() {
		return true;
	}

	public boolean isValidAggr(AggrWord aggr) {
		// Top-n aggregates are never accepted, and a second aggregate is refused once one is
		// attached.
		if (aggr.isTopAggr()) return false;
		return aggrPhrase==null;
	}

	// 返回别名
	public String toAliasName() {
		String aliasName = metricWord.getName();
		if (aggrPhrase==null) {
			return aliasName;
		} else {
			AggrWord aggrWord = getAggrWord();
			// The aggregate name goes on the side where it appears in the sentence; e.g. aggregate
			// "sum" before metric "sales" gives "sumsales", and after it gives "salessum".
			if (aggrPhrase.getStart()<=getStart()) {
				return aggrWord.getName() + aliasName;				
			} else {
				return aliasName + aggrWord.getName();
			}
		}
	}

	// 返回聚合算符的名称
	public String getAggrName() {
		if (aggrPhrase==null) return null;
		String aggrName = aggrPhrase.getAggregateName();
		return aggrName.toLowerCase();
	}
	

	// 分析指标，形成信息
	public PhraseInfo toPhraseInfo(FieldCluster fieldCluster) {
		String tableName = getTableName();
		return toAggrPhraseInfo(tableName);
	}

	// 分析指标，形成信息
	public PhraseInfo toPhraseInfo() {
		String tableName = getTableName();
		return toAggrPhraseInfo(tableName);
	}

	// 将指标短语转换成字段短语信息类PhraseInfo
	public PhraseInfo toAggrPhraseInfo(String tableAliasName) {
		// A null alias falls back to the table name, so both toPhraseInfo overloads produce this
		// same result.
		if (tableAliasName == null) tableAliasName = getTableName();
		String aliasName = toAliasName(); // 别名

		// 通过指标构造字段表达式
		Metric metric = getMetric();
		String fieldExp = metricWord.getMetricName() + "()";
		
		if (aggrPhrase==null) { // 没有聚合运算
			fieldExp = tableAliasName + "." + fieldExp;
			PhraseInfo phraseInfo = new PhraseInfo(this, fieldExp);
			FieldInfo fieldInfo = new FieldInfo(metric, fieldExp, aliasName);
			phraseInfo.addFieldInfo(fieldInfo);
			return phraseInfo;
		} else {
			String aggrName = aggrPhrase.getAggregateName();
			// COUNT is matched ignoring case and emitted as a distinct count; e.g. alias T and
			// metric m give "T.COUNT(DISTINCT m())", while SUM gives "T.SUM(m())".
			if (aggrName.equalsIgnoreCase("COUNT")) {
				mql = tableAliasName + ".COUNT(DISTINCT " + fieldExp + ")";
			} else {
				mql = tableAliasName + "." + aggrName + "(" + fieldExp + ")";
			}
			
			PhraseInfo phraseInfo = new PhraseInfo(this, mql);
			FieldInfo fieldInfo = new FieldInfo(metric, mql, aliasName);
			phraseInfo.addFieldInfo(fieldInfo);
			// The stored aggregate name is the lower-cased form from getAggrName.
			fieldInfo.setAggr(getAggrName());
			return phraseInfo;
		}
	}
	
	public String toMQL() {
		// Once toAggrPhraseInfo has built an aggregate expression, that cached text is returned,
		// and it may use a table alias other than the table name; otherwise the expression is
		// rebuilt with the table name.
		if (mql != null) return mql;
		String fieldExp = metricWord.getMetricName() + "()";
		String tableAliasName = getTableName();
		
		if (aggrPhrase==null) { // 没有聚合运算
			return tableAliasName + "." + fieldExp;
		} else {			
			String aggrName = aggrPhrase.getAggregateName();
			if (aggrName.equalsIgnoreCase("COUNT")) {
				return tableAliasName + ".COUNT(DISTINCT " + fieldExp + ")";
			} else {
				return tableAliasName + "." + aggrName + "(" + fieldExp + ")";
			}
		}
	}	
}
