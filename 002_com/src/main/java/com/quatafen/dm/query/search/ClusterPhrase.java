package com.quatafen.dm.query.search;

// 聚集短语
class ClusterPhrase extends AbstractFieldPhrase {
	// 聚集词
	private ClusterWord clusterWord;

	/**
	 * 构造函数
	 * @param units 短语对应的词组
	 * @param start 开始的下标
	 * @param end 结束的下标
	 * @param clusterWord 聚集词
	 */
	public ClusterPhrase(Unit []units, int start, int end, ClusterWord clusterWord) {
		super(units, start, end);
		this.clusterWord = clusterWord;
		// Field and table sets are taken from the cluster word once, at construction; a later
		// setVerbWord call replaces only the word, so these sets keep the old word's values.
		this.fieldSet = clusterWord.getFieldSet();
		this.tableSet = clusterWord.getTableSet();
	}

	/**
	 * 获取聚集词
	 * @return 聚集词
	 */
	public ClusterWord getClusterWord() {
		return clusterWord;
	}

	/**
	 * 设置聚集词
	 * @param clusterWord 聚集词
	 */
	public void setVerbWord(ClusterWord clusterWord) {
		this.clusterWord = clusterWord;
	}

	/**
	 * 获取位置属性
	 * @return 位置属性
	 */
	@Override
	public int getPositionStyle() {
		return clusterWord.getPositionStyle();
	}

	/**
	 * 获取字段短语的别名
	 * @return 别名
	 */
	@Override
	public String toAliasName() {
		return clusterWord.getName();
	}

	/**
	 * 转成表达式
	 * @param field 字段
	 * @return 字段的表达式
	 */
	@Override
	public String toExpression(FieldView field) {
		// The field's own expression is used as is; the cluster word is not applied to it.
		return field.getExpString();
	}
}
