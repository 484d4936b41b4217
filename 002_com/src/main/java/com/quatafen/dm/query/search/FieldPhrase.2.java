package com.quatafen.dm.query.search;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.resources.ParseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 字段短语, 由表词、列词及可选的统计词组成
 */
class FieldPhrase extends IlIlllIIIlllIlII {
	private TableWord tableWord; // 表词, 有表词才能组装列表达式
	private FieldWord fieldWord; // 列词, 为空时表示只有表词
	private llIIlllIIlIIllIl keyUnit; // fieldWord的单元格
	private lIlIllllIIlIllII aggrPhrase; // 统计词短语, 需要记住产生统计列表达式
	
	/**
	 * 生成短语
	 * @param units 单元格
	 * @param start 开始下标
	 * @param end 结束下标
	 * @param fieldWord 列词对象
	 */
	public FieldPhrase(llIIlllIIlIIllIl[] units, int start, int end,
			FieldWord fieldWord) {
		super(units, start, end);
		
		this.fieldWord = fieldWord;
		fieldSet = fieldWord.getFieldSet();
		tableSet = Analyzer.getTableSet(fieldSet);
		// The field word is the first cell of the phrase.
		keyUnit = units[start];
	}
	
	/**
	 * 生成短语
	 * @param units 单元格
	 * @param start 开始下标
	 * @param end 结束下标
	 * @param tableWord 表词对象
	 */
	public FieldPhrase(llIIlllIIlIIllIl[] units, int start, int end, 
			TableWord tableWord) {
		super(units, start, end);
		
		this.tableWord = tableWord;
		tableSet = tableWord.getTableSet();
	}
	
	/**
	 * 生成短语
	 * @param units 单元格
	 * @param start 开始下标
	 * @param end 结束下标
	 * @param tableWord 表词对象
	 * @param fieldWord 列词对象
	 */
	public FieldPhrase(llIIlllIIlIIllIl[] units, int start, int end,
			TableWord tableWord, FieldWord fieldWord) {
		super(units, start, end);
		
		this.tableWord = tableWord;
		tableSet = tableWord.getTableSet();
		
		// 可能只有表词而没有列词
		if (fieldWord != null) {
			// The table word takes the first cell, so the field word is the next one.
			keyUnit = units[start + 1];
			this.fieldWord = fieldWord;
			Table table = tableWord.getTable();
			// Keep only the fields that belong to the named table; a field word with no field in
			// that table is a syntax error at the phrase start.
			fieldSet = Analyzer.isect(table, fieldWord.getFieldSet());
			if (fieldSet.length == 0) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") +
						units[start].getStartPos());
			}
		}
	}
	
	public int getType() {
		return TYPE_FIELD;
	}
	
	/**
	 * 取表词
	 * @return
	 */
	public TableWord getTableWord() {
		return tableWord;
	}
	
	/**
	 * 设置表词
	 * @param tableWord
	 */
	public void setTableWord(TableWord tableWord) {
		this.tableWord = tableWord;
	}
	
	/**
	 * 取列词
	 * @return
	 */
	public FieldWord getFieldWord() {
		return fieldWord;
	}
	
	/**
	 * 是否带有统计属性
	 */
	public boolean isAggr() {
		return aggrPhrase != null;
	}
	
	/**
	 * 是否带有最顶层的统计属性
	 */
	public boolean isTopAggr() {
		return aggrPhrase != null && aggrPhrase.isTopAggr();
	}
	
	/**
	 * 返回属性短语
	 * @return
	 */
	public lIlIllllIIlIllII getAggrPhrase() {
		return aggrPhrase;
	}
	
	/**
	 * 校验属性与列之间匹配是否有效
	 */
	public boolean isValidAggr(lIlIllllIIlIllII aggrPhrase) {
		if (this.aggrPhrase != null) { // 已有属性不能再设次属性
			return false;
		}
		
		int aggrType = aggrPhrase.getType();
		// A phrase with only a table word accepts only type 2, which becomes count(1).
		if (fieldWord == null) { // 表集op只能接count
			return aggrType == 2;
		}
		
		// 数字字段才能接sum, avg
		if (aggrType == 1 ||
			aggrType == 5) {
			return fieldWord.isAggrField(); // 要看有否有数字字段
		} else {
			return true;
		}
	}
	
	/**
	 * 是否只有表词没有列词
	 */
	public boolean isTablePhrase() {
		return fieldWord == null && aggrPhrase == null;
	}
	
	/**
	 * 取属性词
	 * @return
	 */
	public AggrWord getAggrWord() {
		if (aggrPhrase == null) {
			return null;
		} else {
			return aggrPhrase.getAggrWord();
		}
	}
	
	/**
	 * 设置属性短语
	 * @param aggrPhrase
	 */
	public void setAggrPhrase(lIlIllllIIlIllII aggrPhrase) {
		this.aggrPhrase = aggrPhrase;
		/*
		 * 相应调整短语的相对位置
		 */
		if (aggrPhrase.start < start) {
			this.start = aggrPhrase.start;
		} else {
			this.end = aggrPhrase.end;
		}
		
		/*
		 * 可能因为属性词词性要求列词类型相应修改得到的字段集为空
		 * 在后面使用的时候容易因忘记校验而出现空指针错误
		 * 在这里校验更合适
		 */
		int dataType = aggrPhrase.getDataType(); // 属性词决定的字段词类型
		FieldView []fields = Analyzer.isect(fieldSet, dataType);
		// Analyzer.isect hands back the same array when the data type filters nothing out, so only
		// a new array means the field set was narrowed; the old array is never modified.
		if (fields != fieldSet) { // 保证不修改之前字段集
			// Fail here with the position of the phrase's first cell rather than leave an empty
			// field set for later code to trip over.
			if (fields.length == 0) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") +
						units[start].getStartPos());
			}
			
			fieldSet = fields;
			tableSet = Analyzer.getTableSet(fields);
		}
	}
	
	/**
	 * 设置属性词
	 * @param aggrWord
	 */
	public void setAggrWord(AggrWord aggrWord) {
		// Unlike setAggrPhrase, this neither widens the span nor narrows the field set.
		aggrPhrase = new lIlIllllIIlIllII(aggrWord);
	}
	
	/**
	 * 根据字段组装表达式, 字段是从字段集中选择的
	 * @param field
	 * @return 表达式
	 */
	public String toExpression(FieldView field) {
		if (aggrPhrase == null) { // 没有属性
			return field.getExpString();
		} else { // 有属性, 要使用属性+列生成聚合表达式
			String tableName = field._$4().getName();
			String fieldName = field.getExpString();
			int type = aggrPhrase.getType();
			// Example: table T, field amt, type 1 gives "T.sum(amt)". Type 2 counts rows as
			// count(1) without a field word and uses icount of the field with one. Any other type
			// returns the plain field expression.
			switch (type) {
			case 1:
				return tableName + ".sum(" + fieldName + ")";
			case 2:
				if (fieldWord == null) return tableName + ".count(1)";
				else return tableName + ".icount(" + fieldName + ")";
			case 3:
				return tableName + ".max(" + fieldName + ")";
			case 4:
				return tableName + ".min(" + fieldName + ")";
			case 5:
				return tableName + ".avg(" + fieldName + ")";
			}
			
			return fieldName;
		}
	}
	
	public String toDisplayString(FieldView fieldView) {
		String field = fieldView.getTableName() + Analyzer.FIELD_SEPARATOR + 
					   fieldView.getId();
		if (aggrPhrase != null) {
			if (aggrPhrase.getPositionStyle() == 1) {
				field = aggrPhrase.toString() + Analyzer.WORD_SEPARATOR +
						field;
			} else {
				field += Analyzer.WORD_SEPARATOR + aggrPhrase.toString();
			}
		}
		
		return field;
	}
	
	public String toCountDisplayString() {
		// Requires both an aggregate word and a table word.
		AggrWord aggr = getAggrWord();
		if (aggr.getPositionStyle() == 1) {
			return aggr.getName() + Analyzer.WORD_SEPARATOR +
					tableWord.getName();
		} else {
			return tableWord.getName() + Analyzer.WORD_SEPARATOR +
					aggr.getName();
		}
	}
	
	/**
	 * 根据属性词与列词合成别名
	 * @return
	 */
	public String toAliasName() {
		AggrWord aggr = getAggrWord();
		// A phrase with only a table word must have an aggregate word here. The names are joined
		// with no separator, in the aggregate word's position order.
		if (fieldWord == null) {
			if (aggr.getPositionStyle() == 1) {
				return aggr.getName() + tableWord.getName();
			} else {
				return tableWord.getName() + aggr.getName();
			}
		} else {
			if (aggr == null) {
				return fieldWord.getName();
			} else {
				if (aggr.getPositionStyle() == 1) {
					return aggr.getName() + fieldWord.getName();
				} else {
					return fieldWord.getName() + aggr.getName();
				}
			}
		}
	}
	
	/**
	 * 根据字段列表生成完成形式SQL中的选择列清单, 这样不能掺杂别的表的字段
	 * @param tableWord 对应表词
	 * @return 完成形式SQL中的选择列描述
	 */
	public List<IlIlIlllIlIllIII> toPhraseInfo(TableWord tableWord) {
		Table table = tableWord.getTable();
		// 只有表词而没有列词
		if (fieldWord == null) {
			// A bare table word selects "table.*". With an aggregate word it always becomes
			// count(1), whatever the aggregate type.
			List<IlIlIlllIlIllIII> result = new ArrayList<IlIlIlllIlIllIII>(1);
			if (aggrPhrase == null) { // 没有统计词
				String fieldExp = table.getName() + ".*";
				IlIlIlllIlIllIII phraseInfo = new IlIlIlllIlIllIII(this, fieldExp);
				phraseInfo.addFieldExp(fieldExp, tableWord.getName());
				result.add(phraseInfo);
			} else { // 有统计词
				String fieldExp = table.getName() + ".count(1)";
				IlIlIlllIlIllIII phraseInfo = new IlIlIlllIlIllIII(this, fieldExp,
						true);
				phraseInfo.addFieldExp(fieldExp, toAliasName());
				result.add(phraseInfo);
			}
			return result;
		}
		
		// 校验列的有效性, 去掉别的表的字段
		FieldView []fields = Analyzer.isect(table, fieldSet);
		List<IlIlIlllIlIllIII> result = new ArrayList<IlIlIlllIlIllIII>(fields.length);
		boolean isAggr = aggrPhrase != null;
		String aliasName = toAliasName();
		for (FieldView field : fields) {
			String fieldExp = toExpression(field);
			IlIlIlllIlIllIII phraseInfo = new IlIlIlllIlIllIII(this, fieldExp, isAggr);
			phraseInfo.addFieldExp(fieldExp, aliasName);
			phraseInfo.setFieldView(field); // 分组统计用字段描述
			setUnitFieldView(phraseInfo, field);
			result.add(phraseInfo);
		}
		
		return result;
	}
	
	/**
	 * 根据字段列表生成完成形式SQL中的选择列清单
	 * @return 完成形式SQL中的选择列描述
	 */
	public List<IlIlIlllIlIllIII> toPhraseInfo() {
		String aliasName = toAliasName();
		// 只有表词而没有列词, 此时必须有统计词, 生成count(1)
		if (fieldWord == null) {
			List<IlIlIlllIlIllIII> result = new ArrayList<IlIlIlllIlIllIII>(1);
			String fieldExp = tableWord.getTableName() + ".count(1)";
			IlIlIlllIlIllIII phraseInfo = new IlIlIlllIlIllIII(this, fieldExp, true);
			phraseInfo.addFieldExp(fieldExp, aliasName);
			result.add(phraseInfo);
			return result;
		}
		
		List<IlIlIlllIlIllIII> result = new ArrayList<IlIlIlllIlIllIII>(fieldSet.length);
		boolean isAggr = aggrPhrase != null;
		for (FieldView field : fieldSet) {
			String fieldExp = toExpression(field);
			IlIlIlllIlIllIII phraseInfo = new IlIlIlllIlIllIII(this, fieldExp, isAggr);
			phraseInfo.addFieldExp(fieldExp, aliasName);
			phraseInfo.setFieldView(field);
			result.add(phraseInfo);
		}
		
		return result;
	}
	
	public void getAggrPhrase(List<FieldPhrase> aggrList) {
		if (aggrPhrase != null) {
			aggrList.add(this);
		}
	}

	/**
	 * 实现时此处的表词列词值: 表词名+列词名
	 */
	public String toString() {
		// 有表词时要将表名加上去
		String name;
		if (fieldWord == null) {
			name = tableWord.getName();
		} else {
			name = fieldWord.getName();
			if (tableWord != null) {
				name = tableWord.getName() + '.' + name;
			}
		}
		
		// 有属性时将属性加上去
		if (aggrPhrase != null) {
			if (aggrPhrase.getPositionStyle() == 1) {
				name = aggrPhrase.toString() + ' ' + name;
			} else {
				name = name + ' ' + aggrPhrase.toString();
			}
		}
		
		return name;
	}

	/**
	 * 将列词单元格与对应字段记录到短语描述中
	 */
	public void setUnitFieldView(IlIlIlllIlIllIII phraseInfo,
			FieldView fieldView) {
		// A phrase built from a table word alone has no key cell, so nothing is recorded.
		if (keyUnit != null) {
			phraseInfo.addUnitFieldView(keyUnit, fieldView);
		}		
	}

	/**
	 * 字段是否是维表关键字
	 * @return
	 */
	public boolean isDim() {
		// Only a phrase with a field word can be a dimension key.
		return (fieldWord != null && 
				fieldWord.getFieldView()._$2() != null);
	}
}
