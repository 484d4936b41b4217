/*
 * Verb phrase built on a cluster word that links a table's fields into left and right field sets.
 * The field sets, marker fields, alias and table view all come from the wrapped IClusterWord. The
 * foreign-key field and getClusterWord need the concrete ClusterWord type and return null for any
 * other implementation.
 */
package com.quatafen.nlq.search;

import com.quatafen.nlq.lexicon.ClusterWord;
import com.quatafen.nlq.lexicon.FieldCluster;
import com.quatafen.nlq.lexicon.FieldView;
import com.quatafen.nlq.lexicon.FieldWord;
import com.quatafen.nlq.lexicon.IClusterWord;

/**
 * 表达字段集合关系的动词语义短语 如：有
 *
 */
class ClusterPhrase extends Phrase { // 字段集合动词如：有

	private IClusterWord clusterWord; // 字段集合词

	public ClusterPhrase(Unit[] nounUnits, int from, int to, IClusterWord clusterWord) {
		super(nounUnits, from, to);
		this.clusterWord = clusterWord;
		// The table view is taken from the word at construction; a later setVerbWord does not
		// update it.
		tableView = clusterWord.getTableView();
	}

	public IClusterWord getIClusterWord() {
		return clusterWord;
	}

	@Override
	public ClusterWord getClusterWord() {
		if (clusterWord instanceof ClusterWord) {
			return (ClusterWord) clusterWord;
		} else {
			return null;
		}
	}

	public FieldWord[] getMarkFieldWords() {
		return clusterWord.getMarkFieldWords();
	}

	public void setVerbWord(IClusterWord clusterWord) {
		this.clusterWord = clusterWord;
	}

	/**
	 * 得到语义短语对应的左侧的字段集
	 */
	public FieldView[] getLeftFieldSet() {
		return clusterWord.getLeftFieldSet();
	}

	/**
	 * 得到语义短语对应的右侧的字段集
	 */
	public FieldView[] getRightFieldSet() {
		return clusterWord.getRightFieldSet();
	}

	/**
	 * 得到数据表字段的别名
	 */
	public String toAliasName() {
		return clusterWord.getName();
	}

	/**
	 * 得到字段的mql表达式
	 */
	public String toExpression(FieldView field) {
		return field.getExpString();
	}

	/**
	 * 得到语义短语对应的字段集，没有字段集返回null
	 */
	public FieldCluster getFieldCluster() {
		// Prefers the left field cluster and falls back to whatever the right side returns.
		FieldCluster fc =  clusterWord.getLeftFieldCluster();
		if(fc == null){
			return clusterWord.getRightFieldCluster();
		}else{
			return fc;
		}
	}

	@Override
	public void checkValidity() {
		// Rejects any cluster word that is not a noun word with an unchecked exception.
		if (!clusterWord.isNounWord()) {
			throw new RuntimeException();
		}
	}

	/**
	 * Not supported for cluster phrases; it always throws.
	 */
	public PhraseInfo toAggrPhraseInfo(String aliasName) {
		throw new RuntimeException();
	}

	/**
	 * 得到作为外键字段
	 */
	public FieldWord getForeignKeyField() {
		if (clusterWord instanceof ClusterWord) {
			return ((ClusterWord) clusterWord).getFkFieldWord();
		} else {
			return null;
		}
	}

}
