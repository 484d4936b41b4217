package com.quatafen.dm.query.search;

// 聚类词短语
class ClusterPhrase extends IlIlllIIIlllIlII {
	private ClusterWord clusterWord; // Lexical Word, 聚类词

	/**
	 * Field and table sets are copied from the cluster word only here; setVerbWord does not
	 * refresh them.
	 */
	public ClusterPhrase(llIIlllIIlIIllIl[] words, int start, int end, ClusterWord verbWord) {
		super(words, start, end);
		this.clusterWord = verbWord;

		fieldSet = clusterWord.getFieldSet();
		tableSet = clusterWord.getTableSet();
	}

	public ClusterWord getClusterWord() {
		return clusterWord;
	}

	public void setVerbWord(ClusterWord clusterWord) {
		this.clusterWord = clusterWord;
	}

	public int getPositionStyle() {
		return clusterWord.getPositionStyle();
	}

	public String toAliasName() {
		return clusterWord.getName();
	}

	public String toExpression(FieldView fieldView) {
		return fieldView.getExpString();
	}
}
