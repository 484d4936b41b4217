package com.quatafen.nlq.mql;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.query.dql.Token;
import com.quatafen.dm.query.dql.Tokenizer;
import com.quatafen.nlq.lexicon.FieldView;
import com.quatafen.nlq.lexicon.Lexicon;
import com.quatafen.nlq.lexicon.TableView;
import com.quatafen.nlq.resources.ParseMessage;

import java.util.List;

/**
 * A query over the table views of a lexicon. Its text is DQL in which fields are named by their
 * field views, as the search writes it, e.g. "SELECT 订单.sum(金额) AS 金额 FROM 订单 BY 地区".
 * The field views are replaced by their expressions and the DQL is run on the lexicon's data
 * source.
 */
public class MQL {
	private Lexicon lexicon;
	private String mql;
	private Context ctx;

	public MQL(Lexicon lexicon, String mql, Context ctx) {
		this.lexicon = lexicon;
		this.mql = mql;
		this.ctx = ctx;
	}

	/**
	 * Runs the query; the result is the cursor of the DQL, null when the lexicon has no data
	 * source.
	 */
	public Object execute() {
		String dql = toDQL();
		return lexicon.executeDQL(dql, null);
	}

	/**
	 * Groups the table by its BY fields and computes the gather columns; the BY fields come first
	 * in the result, so they are fields #1 to #n.
	 */
	Sequence group(TableNode tableNode, List<Column> gatherList) {
		StringBuffer sb = new StringBuffer(1024);
		sb.append("SELECT ");
		List<FieldNode> byFieldList = tableNode.getByFieldList();
		int col = 0;
		if (byFieldList != null) {
			for (FieldNode fieldNode : byFieldList) {
				if (col++ > 0) {
					sb.append(',');
				}
				sb.append(fieldNode.toFieldDQL());
			}
		}
		for (Column column : gatherList) {
			if (col++ > 0) {
				sb.append(',');
			}
			column.setSeq(col);
			column.toDQL(sb);
		}
		sb.append(" FROM ");
		tableNode.toDQL(sb);
		ICursor cs = lexicon.executeDQL(sb.toString(), null);
		if (cs == null) {
			return null;
		}
		return cs.fetch();
	}

	/**
	 * The DQL of the query: every field reference of the FROM table view, qualified by the table
	 * or not, becomes the expression of its field view; a reference through a foreign key field
	 * continues in the table view that field refers to. Names after AS, dimension names after ON,
	 * strings and gather function names stay as written.
	 */
	String toDQL() {
		Token[] tokens = Tokenizer.parse(mql);
		TableView tableView = getFromTableView(tokens);
		String tableName = tableView.getTableName();
		StringBuffer sb = new StringBuffer(mql.length() * 2);
		int pos = 0;
		boolean inOn = false;
		int count = tokens.length;
		for (int i = 0; i < count; i++) {
			Token token = tokens[i];
			char type = token.getType();
			if (type == Tokenizer.KEYWORD) {
				if (token.isKeyWord("ON")) {
					inOn = true;
				} else if (token.isKeyWord("FROM")) {
					inOn = false;
				}
				continue;
			}
			if (type != Tokenizer.IDENT || inOn) {
				continue;
			}
			if (i > 0 && (tokens[i - 1].isKeyWord("AS") || tokens[i - 1].getType() == '.')) {
				continue;
			}

			// the field path starts after the table name
			int start = i;
			if (token.getString().equals(tableName) && i + 2 < count && tokens[i + 1].getType() == '.'
					&& tokens[i + 2].getType() == Tokenizer.IDENT) {
				if (i + 3 < count && tokens[i + 3].getType() == '(') {
					// a gather of the table, such as 订单.sum(...)
					checkMetric(tableName, tokens[i + 2].getString());
					i += 2;
					continue;
				}
				start = i + 2;
			} else if (i + 1 < count && tokens[i + 1].getType() == '(') {
				continue; // a function
			}

			FieldView fieldView = tableView.getFieldView(tokens[start].getString());
			if (fieldView == null) {
				continue;
			}
			String dql = fieldView.getExpString();
			int end = start + 1;
			while (end + 1 < count && tokens[end].getType() == '.' && tokens[end + 1].getType() == Tokenizer.IDENT) {
				TableView refTable = fieldView.getDimFieldRefTable();
				FieldView next = refTable == null ? null : refTable.getFieldView(tokens[end + 1].getString());
				if (next == null) {
					break;
				}
				fieldView = next;
				dql = fieldView.toDQL(dql);
				end += 2;
			}

			int tokenPos = tokens[i].getPos();
			Token last = tokens[end - 1];
			sb.append(mql, pos, tokenPos);
			sb.append(dql);
			pos = last.getPos() + last.getOriginString().length();
			i = end - 1;
		}
		sb.append(mql.substring(pos));
		return sb.toString();
	}

	/**
	 * The table view named after FROM.
	 */
	private TableView getFromTableView(Token[] tokens) {
		for (int i = 0; i + 1 < tokens.length; i++) {
			if (tokens[i].isKeyWord("FROM")) {
				TableView tv = lexicon.getTableView(tokens[i + 1].getString());
				if (tv != null) {
					return tv;
				}
				MessageManager mm = ParseMessage.get();
				throw new RQException(tokens[i + 1].getString() + mm.getMessage("syntax.unknownTable"));
			}
		}
		MessageManager mm = ParseMessage.get();
		throw new RQException(mm.getMessage("syntax.error") + mql);
	}

	/**
	 * A metric is computed by a script of the calculation engine, which a DQL query does not
	 * run.
	 */
	private void checkMetric(String tableName, String fnName) {
		if (lexicon.getMetric(tableName, fnName) != null) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("mql.metricUnsupported", fnName));
		}
	}
}
