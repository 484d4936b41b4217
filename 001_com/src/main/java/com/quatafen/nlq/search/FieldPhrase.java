/*
 * Models one field reference parsed from a query. It is either a field word, which may be reached
 * through a foreign-key field phrase on its left and may carry one aggregate, or a count over an
 * entity, which has no field word. Construction sets the table view, and setLeftFieldPhrase can
 * later move it to the left phrase's table. Paths, alias names and MQL text are built recursively
 * through the left phrase. toAggrPhraseInfo and toTopPhraseInfo package that text, with a
 * FieldInfo, into a PhraseInfo.
 */
package com.quatafen.nlq.search;

import com.quatafen.nlq.lexicon.AggrWord;
import com.quatafen.nlq.lexicon.ClusterWord;
import com.quatafen.nlq.lexicon.FieldCluster;
import com.quatafen.nlq.lexicon.FieldView;
import com.quatafen.nlq.lexicon.FieldWord;
import com.quatafen.nlq.lexicon.IFieldView;
import com.quatafen.nlq.lexicon.TableView;
import com.quatafen.nlq.metadata.Field;

import java.util.List;

/**
 * 字段短语，由字段词构成，如“订单的发货日期”。字段前可以有外键字段，如“客户的地区”，这时从外键字段所在的表取字段。
 * 由实体短语加计数聚合词构成时没有字段词，如“订单数”，计数的是实体的主键。
 *
 */
class FieldPhrase extends AbstractFieldPhrase {
	/**
	 * Null only after the entity-count constructor, and most accessors branch on that null.
	 */
	private FieldWord fieldWord; // 字段词，实体计数时为null
	private TableEntityPhrase tableEntityPhrase; // 实体计数时的实体短语
	/**
	 * Set at most once, through setLeftFieldPhrase; getFieldPath and toAliasName recurse through
	 * it.
	 */
	private FieldPhrase leftFieldPhrase; // 左侧的外键字段短语
	private ClusterWord leftClusterWord; // 限定字段的簇词
	private boolean isClusterField = false; // 是否由字段簇展开得到
	/**
	 * When false, toAliasName leaves the aggregate word out even if an aggregate is set.
	 */
	private boolean ifAddAggrName = true; // 别名是否带聚合词

	public FieldPhrase(Unit[] units, int start, int end, FieldWord fieldWord) {
		super(units, start, end);
		this.fieldWord = fieldWord;
		// The table view starts at the field's own table; a later setLeftFieldPhrase replaces it.
		this.tableView = fieldWord.getTableView();
	}

	/**
	 * The field word stands for the whole phrase, for example the foreign key field of a cluster
	 * word.
	 */
	public FieldPhrase(Phrase phrase, FieldWord fieldWord) {
		super(phrase);
		this.fieldWord = fieldWord;
		this.tableView = fieldWord.getTableView();
	}

	/**
	 * Counts the records of the entity.
	 */
	public FieldPhrase(TableEntityPhrase phrase, AggrPhrase aggrPhrase) {
		super(phrase);
		this.tableEntityPhrase = phrase;
		this.tableView = phrase.getTableView();
		setAggrPhrase(aggrPhrase);
	}

	public int getType() {
		return TYPE_FIELD;
	}

	public FieldWord getFieldWord() {
		return fieldWord;
	}

	public void setClusterField(boolean isClusterField) {
		this.isClusterField = isClusterField;
	}

	public boolean isClusterField() {
		return isClusterField;
	}

	public void setLeftClusterWord(ClusterWord clusterWord) {
		this.leftClusterWord = clusterWord;
	}

	/**
	 * Takes the phrase as the foreign key field this field is read through: the left field must
	 * point at the table view of this field. The table view of this phrase becomes the left one.
	 */
	public boolean setLeftFieldPhrase(FieldPhrase left) {
		// Rejects a second left phrase, an entity count on either side and an aggregated phrase on
		// either side; a false return leaves this phrase unchanged.
		if (leftFieldPhrase != null || fieldWord == null || left.fieldWord == null || isAggr() || left.isAggr()) {
			return false;
		}
		TableView refTable = left.fieldWord.getDimFieldRefTable();
		// This is a reference comparison, so the left field's referenced table must be the very
		// TableView object this field belongs to.
		if (refTable == null || refTable != fieldWord.getTableView()) {
			return false;
		}
		leftFieldPhrase = left;
		// From here on, getTableName and the MQL prefix come from the left table, and the field
		// path is prefixed by the left path.
		tableView = left.getTableView();
		combinePhrasePos(left);
		return true;
	}

	public void setIfAddAggrName(boolean ifAddAggrName) {
		this.ifAddAggrName = ifAddAggrName;
	}

	/**
	 * 字段视图，实体计数时为null
	 */
	public FieldView getNormalFieldView() {
		return fieldWord == null ? null : fieldWord.getFieldView();
	}

	public IFieldView getFieldView() {
		return getNormalFieldView();
	}

	public Field getDim() {
		FieldView fv = getNormalFieldView();
		return fv == null ? null : fv.getDim();
	}

	public boolean isDim() {
		return getDim() != null;
	}

	public boolean isPrimaryKey() {
		FieldView fv = getNormalFieldView();
		return fv != null && fv.isPrimaryKey();
	}

	public FieldCluster getFieldCluster() {
		if (leftClusterWord != null) {
			return leftClusterWord.getFieldCluster();
		}
		if (fieldWord != null) {
			return fieldWord.getFieldCluster();
		}
		// Only the entity-count constructor leaves fieldWord null, and it always sets
		// tableEntityPhrase.
		return tableEntityPhrase.getFieldCluster();
	}

	public TableEntityPhrase getTableEntityPhrase() {
		return tableEntityPhrase;
	}

	public boolean isAggr() {
		return aggrPhrase != null;
	}

	/**
	 * Count fits every field; sum and average only aggregate fields; the other aggregates any
	 * field. A field takes one aggregate at most.
	 */
	public boolean isValidAggr(AggrWord aggrWord) {
		// A field can take only one aggregate, so any second aggregate is refused.
		if (aggrPhrase != null) {
			return false;
		}
		if (aggrWord.isCount()) {
			return true;
		}
		// An entity count has no field view, so count is the only aggregate it can take.
		FieldView fv = getNormalFieldView();
		if (fv == null) {
			return false;
		}
		if (aggrWord.isSum() || aggrWord.isAvg()) {
			return fv.isAggrField();
		}
		return true;
	}

	public void setAggrWord(AggrWord aggrWord) {
		// Unlike setAggrPhrase, this does not widen the phrase's position to cover the aggregate.
		aggrPhrase = new AggrPhrase(aggrWord);
	}

	public void setAggrPhrase(AggrPhrase aggrPhrase) {
		this.aggrPhrase = aggrPhrase;
		combinePhrasePos(aggrPhrase);
	}

	public AggrPhrase getAggrPhrase() {
		return aggrPhrase;
	}

	public AggrWord getAggrWord() {
		if (aggrPhrase == null) return null;
		return aggrPhrase.getAggrWord();
	}

	/**
	 * Adds this phrase to the list only when it is aggregated; otherwise the list is left
	 * untouched.
	 */
	public void getAggrPhrase(List<AbstractFieldPhrase> aggrList) {
		if (aggrPhrase != null) {
			aggrList.add(this);
		}
	}

	public String getAggrName() {
		if (aggrPhrase == null) return null;
		return aggrPhrase.getAggregateName().toLowerCase();
	}

	/**
	 * Aggregates give numbers, except max and min, which keep the type of the field.
	 */
	public int getDataType() {
		FieldView fv = getNormalFieldView();
		if (aggrPhrase != null) {
			AggrWord aw = aggrPhrase.getAggrWord();
			// An entity count (fv null) also returns 1 here, whatever its aggregate word.
			if (fv == null || aw.isCount() || aw.isSum() || aw.isAvg()) {
				return 1;
			}
		}
		return fv == null ? 0 : fv.getDataType();
	}

	/**
	 * 字段名，实体计数时为实体名
	 */
	private String getFieldName() {
		if (fieldWord != null) {
			return fieldWord.getName();
		}
		return tableEntityPhrase.getName();
	}

	/**
	 * 别名：外键字段的名加上字段名；带聚合时加上聚合词，聚合词在字段前面的放在前面
	 */
	public String toAliasName() {
		String aliasName = getFieldName();
		if (leftFieldPhrase != null) {
			// Recurses, so left "客户" and field "地区" give "客户地区", and longer chains concatenate in
			// order.
			aliasName = leftFieldPhrase.toAliasName() + aliasName;
		}
		if (aggrPhrase == null || !ifAddAggrName) {
			return aliasName;
		}
		String aggrName = getAggrWord().getName();
		// A negative aggregate start counts as following the field. For "订单数", the count word
		// comes after the entity, which gives "订单" + "数".
		if (aggrPhrase.getStart() >= 0 && aggrPhrase.getStart() <= getStart()) {
			return aggrName + aliasName;
		} else {
			return aliasName + aggrName;
		}
	}

	/**
	 * 字段相对于表格视图的路径，外键字段在前，如“客户.地区”；实体计数时是实体的主键
	 */
	private String getFieldPath() {
		if (fieldWord == null) {
			// The count targets the first primary-key column, or "*" when the table has no primary
			// key.
			List<FieldView> pkList = tableView.getPkList();
			if (pkList != null && pkList.size() > 0) {
				return pkList.get(0).getName();
			}
			return "*";
		}
		String name = fieldWord.getFieldView().getName();
		if (leftFieldPhrase != null) {
			// A chain of left phrases yields "a.b.c", where the leftmost foreign key comes first.
			return leftFieldPhrase.getFieldPath() + "." + name;
		}
		return name;
	}

	/**
	 * 分组用的字段表达式，不带表名
	 */
	public String toBy() {
		return getFieldPath();
	}

	private String toMQL(String tableAliasName) {
		String fieldExp = getFieldPath();
		if (aggrPhrase == null) {
			return tableAliasName + "." + fieldExp;
		}
		// For example, alias "T", aggregate name "agg" and path "客户.地区" give "T.agg(客户.地区)".
		return tableAliasName + "." + aggrPhrase.getAggregateName() + "(" + fieldExp + ")";
	}

	public String toMQL() {
		return toMQL(getTableName());
	}

	private FieldInfo newFieldInfo(String fieldExp) {
		// The alias is read at call time, so it reflects the current ifAddAggrName and left
		// phrase.
		FieldInfo fieldInfo = new FieldInfo(getNormalFieldView(), getDim(), fieldExp, toAliasName());
		if (leftFieldPhrase != null) {
			fieldInfo.setLeftFieldView(leftFieldPhrase.getNormalFieldView());
		}
		return fieldInfo;
	}

	/**
	 * The cluster argument is ignored; the result matches the no-argument overload.
	 */
	public PhraseInfo toPhraseInfo(FieldCluster fieldCluster) {
		return toAggrPhraseInfo(getTableName());
	}

	public PhraseInfo toPhraseInfo() {
		return toAggrPhraseInfo(getTableName());
	}

	/**
	 * 将字段短语转换成字段短语信息类PhraseInfo，带聚合时字段加上聚合函数
	 */
	public PhraseInfo toAggrPhraseInfo(String tableAliasName) {
		// A null alias falls back to the phrase's own table name, which is the left table once a
		// left phrase is set.
		if (tableAliasName == null) tableAliasName = getTableName();
		String fieldExp = toMQL(tableAliasName);
		PhraseInfo phraseInfo = new PhraseInfo(this, fieldExp);
		FieldInfo fieldInfo = newFieldInfo(fieldExp);
		if (aggrPhrase != null) {
			// The stored aggregate name is the lower-cased form from getAggrName.
			fieldInfo.setAggr(getAggrName());
		}
		phraseInfo.addFieldInfo(fieldInfo);
		return phraseInfo;
	}

	/**
	 * 排名用的字段，不带聚合函数，由TOP排出前几名
	 */
	public PhraseInfo toTopPhraseInfo() {
		// The expression is never wrapped in the aggregate, and the FieldInfo gets no aggregate,
		// even when aggrPhrase is set.
		String fieldExp = getTableName() + "." + getFieldPath();
		PhraseInfo phraseInfo = new PhraseInfo(this, fieldExp);
		phraseInfo.addFieldInfo(newFieldInfo(fieldExp));
		return phraseInfo;
	}
}
