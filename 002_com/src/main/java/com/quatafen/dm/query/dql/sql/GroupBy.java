package com.quatafen.dm.query.dql.sql;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.query.dql.Token;
import com.quatafen.dm.query.resources.ParseMessage;

/**
 * GROUP BY中的一个分组表达式
 *
 */
class GroupBy {
	private Token[] tokens;
	private int start; // 开始位置
	private int next; // 结束位置（不包含）
	private String dql; // 转换成的DQL表达式

	/**
	 * 构建分组表达式
	 * @param tokens Token数组
	 * @param start 开始位置
	 * @param next 结束位置
	 */
	public GroupBy(Token[] tokens, int start, int next) {
		this.tokens = tokens;
		this.start = start;
		this.next = next;
	}

	/**
	 * 把分组表达式转换成DQL，字段改写成从主表出发的引用
	 * @param sql SQL解析器
	 */
	public void analyse(SQL sql) {
		if (start == next) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
		}

		Token token = tokens[start];
		if (token.getType() == '\u0001') {
			String tableName = null;
			String fieldName = null;
			if (start + 1 == next) { // 字段
				fieldName = token.getString();
			} else if (start + 3 == next && tokens[start + 1].getType() == '.' &&
					tokens[start + 2].getType() == '\u0001') { // 表.字段
				tableName = token.getString();
				fieldName = tokens[start + 2].getString();
			}

			if (fieldName != null) {
				TableField tableField = sql.findTableField(tableName, fieldName);
				if (tableField == null) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(fieldName + mm.getMessage("field.notExist"));
				}

				dql = tableField.toDql();
				return;
			}
		}

		StringBuffer sb = new StringBuffer();
		SQL.appendSimpleExpression(tokens, start, next, sb);
		dql = sb.toString();
	}

	/**
	 * 判断是否和指定的表达式相同
	 * @param tokens Token数组
	 * @param start 开始位置
	 * @param next 结束位置
	 * @return
	 */
	public boolean isEquals(Token[] tokens, int start, int next) {
		if (next - start != this.next - this.start) {
			return false;
		}

		for (int i = start, j = this.start; i < next; i++, j++) {
			if (tokens[i].getType() != this.tokens[j].getType() ||
					!tokens[i].getString().equalsIgnoreCase(this.tokens[j].getString())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 取转换成的DQL表达式
	 * @return
	 */
	public String toDql() {
		return dql;
	}
}
