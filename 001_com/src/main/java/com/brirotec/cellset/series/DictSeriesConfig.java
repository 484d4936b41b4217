/*
 * Holds a dictionary-driven query definition and turns it into text: selected descriptor names
 * with an optional aggregate and alias, a filter, grouping, ordering, a group filter, a left-join
 * base table and a row limit. The SQL builder maps each descriptor name to a table and column
 * through the dictionaries of a SpaceManager's spaces. It lists the involved tables either as a
 * plain FROM list tied by equality conditions or as a left-join chain from the named base table,
 * then rewrites the filter, grouping, ordering and group-filter pieces against those columns.
 * Column and descriptor names from the most recent build are kept in fields that toDesc reads.
 * Repeated table references get numbered aliases through the shared aliaspos counter and
 * aliasTableList, so alias numbering depends on call order.
 */
package com.brirotec.cellset.series;

import com.brirotec.common.DBConfig;
import com.brirotec.common.DBTypes;
import com.brirotec.common.Escape;
import com.brirotec.dm.Description;
import com.brirotec.dm.Dictionary;
import com.brirotec.dm.Space;
import com.brirotec.dm.SpaceManager;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * 字典序列设置类
 *
 */
public class DictSeriesConfig extends ISeriesConfig {

	private static final long serialVersionUID = 1L;

	/**
	 * One output column: the descriptor name to resolve, an aggregate code from the FUNC_
	 * constants and an optional alias that toSQL writes after "as" and also accepts in where,
	 * group by, order by and having.
	 */
	public static class Select implements Externalizable {
		private static final long serialVersionUID = 2L;

		/**
		 * toSQL wraps the column in count, sum, max, min or avg for codes 1 to 5; FUNC_NONE or any
		 * other value leaves the column bare.
		 */
		public static final byte FUNC_NONE = 0;
		public static final byte FUNC_COUNT = 1;
		public static final byte FUNC_SUM = 2;
		public static final byte FUNC_MAX = 3;
		public static final byte FUNC_MIN = 4;
		public static final byte FUNC_AVG = 5;

		public String descName; // 字段名
		public byte func = FUNC_NONE; // 聚合类型
		public String alias; // 别名

		/**
		 * A version byte of 1 precedes the fields, and readExternal must read them back in this
		 * same order.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeByte(1); // 版本号
			out.writeObject( descName );
			out.writeByte( func );
			out.writeObject( alias );
		}

		/**
		 * The version byte is read and discarded, so every stored version is read with one layout.
		 */
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readByte(); // 版本号
			descName = (String)in.readObject();
			func = in.readByte();
			alias = (String)in.readObject();
		}
	}

	// 排序项
	public static class Orderby implements Externalizable {
		private static final long serialVersionUID = 3L;

		/**
		 * toSQL first looks this up as a descriptor name, then among the select names; asc false
		 * appends desc.
		 */
		public String alias; // 别名
		public boolean asc; // 是否升序

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeByte(1); // 版本号
			out.writeObject( alias);
			out.writeBoolean( asc);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readByte(); // 版本号
			alias = (String) in.readObject();
			asc = in.readBoolean();
		}
	}
	/**
	 * Written by toExp and serialized; toSQL does not read it.
	 */
	private int maxRows = -1; // 输出 最大值
	private Select[] select; // 输出字段
	private String where; // 过滤表达式
	private String[] groupby; // 分组字段
	private Orderby[] orderby; // 排序项
	private String having; // 分组过滤表达式
	// 多表之间'左连接'的'左表'名字
	private String left;

	public Select[] getSelect() {
		return this.select;
	}

	public void setSelect( Select[] s) {
		this.select = s;
	}

	public String getWhere() {
		return this.where;
	}

	public void setWhere(String w) {
		this.where = w;
	}

	public String[] getGroupby() {
		return this.groupby;
	}

	public void setGroupby( String[] g) {
		this.groupby = g;
	}

	public Orderby[] getOrderby() {
		return this.orderby;
	}

	public void setOrderby( Orderby[] o) {
		this.orderby = o;
	}

	public String getHaving() {
		return this.having;
	}

	public void setHaving(String h) {
		this.having = h;
	}

	public int getMaxRows() {
		return this.maxRows;
	}

	public void setMaxRows(int m) {
		this.maxRows = m;
	}

	public String getLeft() {
		return this.left;
	}

	/**
	 * Only takes effect when it equals, case-sensitively, the table of a resolved select item;
	 * otherwise toSQL writes a plain comma-separated FROM list.
	 */
	public void setLeft(String left) {
		this.left = left;
	}

	// 生成SQL, 替换aid为字典项代表的字段名
	// 如果select中有别名字段, 则该别名也要作为有效项
	public String toSQL(DBConfig dbc) {
		SpaceManager sm = null;
		if (sm == null) {
			return null;
		}
		
		// Clauses are appended in SQL order: select list, from, join and filter conditions, group
		// by, order by, having.
		StringBuffer sb = new StringBuffer();
		sb.append( "select ");

		// colList gets, per resolved select item, the name it can be referred to by later (its
		// alias if not blank, else its bare column); colIdList holds the descriptor name at the
		// same index.
		ArrayList colList = new ArrayList(); // 可排序的字段集合 用于验证排序集合的合法性
		ArrayList colIdList = new ArrayList();
		 
		// These locals shadow the field left, so the join base table is read as this.left below.
		String left = "";
		String right = "";

		// When asked for, every table and column name is wrapped in the database-specific quote
		// strings from DBTypes; otherwise names go out unquoted.
		if (dbc.isAddTilde()) {
			left = DBTypes.getLeftTilde(dbc.getDBType());
			right = DBTypes.getRightTilde(dbc.getDBType());
		}

		int ssize = ( select == null) ? 0: select.length;
		// tns keeps each table once, in first-seen order, using real table names taken before any
		// alias substitution.
		ArrayList tns = new ArrayList(); // 涉及的所有表名
		// aliasTableList is emptied per build; aliaspos is not reset here, so alias numbers
		// continue from earlier calls.
		aliasTableList.clear();
		boolean first = true;
		boolean aliasfirst = true;
		String leftTable = null;
		for ( int si = 0; si < ssize; si++) {
			Select sel = select[ si];
			if ( sel == null) {
				continue;
			}

			Description desc = findDescription( sel.descName, sm);
			if ( desc != null) {
				String[] tcs = desc.getTableCols();
				// Descriptors without at least one table and column pair are skipped, so such a
				// select item adds nothing to any clause.
				if ( tcs != null && tcs.length >= 2) {
					if ( this.left != null && this.left.equals(tcs[0])) {
						leftTable = tcs[0];
					}
					if ( tns.contains( tcs[0]) == false) {
						tns.add( tcs[0]);
					}
					// When two or more select items map to the same table and column, each call
					// hands out the next numbered alias, such as T1 then T2.
					String aliasTalbe = selAliasTable(sm,tcs);
					if(aliasTalbe!=null){
						tcs = new String[]{aliasTalbe,tcs[1]};
					}
					// 加入别名 形如 a1 a2等以表示同一表的不同实例
					if( !first) {
						sb.append( ", ");
					}
					first = false;

					// Example: func 2 on table T, column c, with empty quote strings, emits
					// sum(T.c).
					byte mode = sel.func;
					String func = "";
					if( mode == Select.FUNC_COUNT) {
						func = "count";
					} else if( mode == Select.FUNC_SUM) {
						func = "sum";
					} else if( mode == Select.FUNC_MAX) {
						func = "max";
					} else if( mode == Select.FUNC_MIN) {
						func = "min";
					} else if( mode == Select.FUNC_AVG) {
						func = "avg";
					}

					if( func.length() > 0) {
						sb.append(func).append("(");
						sb.append(left + tcs[0] + right + "." + left + tcs[1] + right);
						sb.append(")");
					} else {
						sb.append(left + tcs[0] + right + "." + left + tcs[1] + right);
					}

					if( sel.alias != null && sel.alias.trim().length() > 0) {
						sb.append(" as ").append(sel.alias);
						colList.add(sel.alias); //可排序的字段
						colIdList.add(desc.getName());
					} else {
						colList.add(tcs[1]); //可排序的字段
						colIdList.add(desc.getName());
					}
				}
			}
		}
		// 记录列名与字典名, 供toDesc使用
		this.colListNames = new ArrayList();
		this.colListIds = new ArrayList();
		this.colListNames = (ArrayList)colList.clone();
		this.colListIds = (ArrayList)colIdList.clone();

		// first is still true only when no select item resolved, and then no statement is
		// produced.
		if( first) {
			return null;
		}

		sb.append(" from ");

		int tsize = tns.size();
		first = true;
        // findTableDescription returns descriptors that link at least two involved tables, or null
        // for fewer than two tables, which leaves the loop with zero descriptors.
        if(leftTable != null){ //左连接
        	ArrayList descs = findTableDescription(tns,sm);
        	ArrayList joinTables = new ArrayList();
        	ArrayList unjoinDescs = new ArrayList();
        	int firstd = -1;
        	int dsize = ( descs == null) ? 0: descs.size();
        	for ( int di = 0; di < dsize; di++) {
        		if(di == firstd)
        			continue;
        		Description desc = (Description) descs.get( di);
        		String[] tcs = desc.getTableCols();
        		if (tcs != null && tcs.length >= 4) {
        			int tcsize = tcs.length / 2;
        			String lt = tcs[0];
        			String lc = tcs[1];
        			String lt2 = tcs[0];
        			int ti= 0 ;
        			int firstt = -1;
        			// The first descriptor that contains the base table opens the FROM part with
        			// it and left-joins its other tables in a chain. Example: pairs (A,a), (B,b),
        			// (C,c) with base A give A left join B on A.a = B.b left join C on B.b = C.c.
        			if(first){
        				boolean gettable = false;
        				for ( ti = 0; ti < tcsize; ti++) {
        					lt = tcs[2 * ti];
        					if (!leftTable.equals( lt)) {
        						continue;
        					}
        					sb.append(left + lt + right);
        					joinTables.add(lt);
        					lc = tcs[2 * ti + 1];
        					gettable = true;
            		        first = false;
            		        firstt = ti;
            		        break;					
                		}
        				if(gettable == false){
        					continue;
        				}
        				for (ti = 0; ti < tcsize; ti++) {
        					if(ti == firstt)
        	        			continue;
        					lt2 = tcs[2 * ti];
    						sb.append(" left join ").append(left + lt2 + right);
    						sb.append(" on ");
     						sb.append(left + lt + right).append(".").append(left + lc + right);
    						sb.append(" = ");
                    		lt = lt2;
            				lc = tcs[2 * ti + 1];
    						sb.append(left + lt + right).append(".").append(left + lc + right);
    						joinTables.add(lt);
        				}
        				// 从头重新处理其余的字典描述
        				firstd = di;
        				di = -1;
        			}else{
        				ti= 0 ;
        				for (ti= 0 ;ti < tcsize; ti++) {
		                    lt = tcs[2 * ti];
		                    if(joinTables.indexOf(lt) > -1 ){
		                    	continue;
		                    }
		                    if(ti == 0){
				                boolean gettable = false;
			                    for (int ti2 = 1; ti2 < tcsize; ti2++) {
			                        lt = tcs[2 * ti2];
			                        if(joinTables.indexOf(lt) > -1 ){
			                        	lc = tcs[2 * ti2 + 1];
			                        	gettable = true;
					                    break;
			                        }
			                    }
			                    if(gettable == false){
		                    		unjoinDescs.add(desc);
				                    break;
			                    }
		                    }
                    		lt2 = tcs[2 * ti];
	                        sb.append(" left join ").append(left + lt2 + right);
							sb.append(" on ");
	                 		sb.append(left + lt + right).append(".").append(left + lc + right);
							sb.append(" = ");
	                		lt = lt2;
	        				lc = tcs[2 * ti + 1];
	                        sb.append(left + lt + right).append(".").append(left + lc + right);
		                    joinTables.add(lt);
	                    } 
	        		}
        		}
        	}
        	// A single retry for deferred descriptors, since tables joined since then may anchor
        	// them; any still lacking an anchor are left out.
        	dsize = ( unjoinDescs == null) ? 0: unjoinDescs.size();
        	for ( int di = 0; di < dsize; di++) {
        		Description desc = (Description) unjoinDescs.get( di);
        		String[] tcs = desc.getTableCols();
        		if (tcs != null && tcs.length >= 4) {
        			int tcsize = tcs.length / 2;
        			String lt = tcs[0];
        			String lc = tcs[1];
        			String lt2 = tcs[0];
        			int ti= 0 ;
        			for (ti= 0 ;ti < tcsize; ti++) {
	                    lt = tcs[2 * ti];
	                    if(joinTables.indexOf(lt) > -1 ){
	                    	continue;
	                    }
	                    if(ti == 0){
			                boolean gettable = false;
		                    for (int ti2 = 1; ti2 < tcsize; ti2++) {
		                        lt = tcs[2 * ti2];
		                        if(joinTables.indexOf(lt) > -1 ){
		                        	lc = tcs[2 * ti2 + 1];
		                        	gettable = true;
				                    break;
		                        }
		                    }
		                    if(gettable == false){
			                    break;
		                    }
	                    }
                		lt2 = tcs[2 * ti];
                        sb.append(" left join ").append(left + lt2 + right);
						sb.append(" on ");
                 		sb.append(left + lt + right).append(".").append(left + lc + right);
						sb.append(" = ");
        				lt = lt2;
        				lc = tcs[2 * ti + 1];
                        sb.append(left + lt + right).append(".").append(left + lc + right);
                        joinTables.add(lt);
                    } 
        		}
        	}
        } else{
        	// Plain mode lists each table once, except a table in aliasTableList, which is listed
        	// once per recorded occurrence with its numbered alias, for example T T1, T T2.
        	for ( int ti = 0; ti < tsize; ti++) {
        		String tn = (String) tns.get(ti);
        		if ( tn == null || tn.trim().length() <= 0) {
        			continue;
        		}
        		if( !first) {
        			sb.append( ", ");
        		}
        		first = false;
				if(aliasTableList.size()>1 && aliasTableList.contains(tn)){
					int count = 0;
					for(int j=0;j<aliasTableList.size();j++){
						if(aliasTableList.get(j).equals(tn)){
							count++;
							if( !aliasfirst) {
								sb.append( ", ");
							}
							aliasfirst = false;
							sb.append(left + tn + right+" "+tn+count);
						}			
					}
				}else{
					sb.append(left + tn + right);
				}
        	}	
        	
        }

		// 加入连接条件
        first = true;
        // In left-join mode the on clauses carry the joins and first stays true, so the filter
        // opens its own where.
        if(leftTable == null){
        	ArrayList descs = findTableDescription(tns,sm);
        	int dsize = ( descs == null) ? 0: descs.size();
        	for ( int di = 0; di < dsize; di++) {
        		Description desc = (Description) descs.get( di);
        		String[] tcs = desc.getTableCols();
        		if (tcs != null && tcs.length >= 4) {
        			int tcsize = tcs.length / 2;
        			// 表有别名时使用别名
        			String lt = tcs[ 0];
        			// Each getAliasTable call advances aliaspos, so an aliased table rotates
        			// through its numbers from one condition to the next.
        			String aliasTalbe = getAliasTable(lt);
        			if(aliasTalbe!=null){
        				lt =new String(aliasTalbe);
					}
        			String lc = tcs[ 1];
        			// Chains equality conditions across a descriptor's pairs, skipping pairs whose
        			// table is not involved. Example: (A,a), (B,b), (C,c) give where A.a = B.b and
        			// B.b = C.c.
        			for ( int ti = 1; ti < tcsize; ti++) {
        				if(!tns.contains(tcs[ 0]) || !tns.contains(tcs[ 2 * ti])){
        					continue;
        				}
        				if( first) {
        					sb.append( " where ");
        				} else {
        					sb.append( " and ");
        				}

        				first = false;
        				sb.append(left + lt + right).append(".").append(left + lc + right);
        				sb.append( " = ");
        				lt = tcs[ 2 * ti];
        				String aliasTalbe1 = getAliasTable(lt);
            			if(aliasTalbe1!=null){
            				lt = new String(aliasTalbe1);
    					}
        				lc = tcs[ 2 * ti + 1];
        				sb.append(left + lt + right).append(".").append(left + lc + right);
        			}
        		}
        	}

        }

		// 过滤表达式
		if ( where != null) {
			// The filter is cut at every case-insensitive match of the word "and". Each piece is resolved
			// on its own, and its leading identifier is replaced by the qualified column.
			String [] ws = Pattern.compile( "\\band\\b", Pattern.CASE_INSENSITIVE).split( where, 0);
			int wsize = ws.length;
			for( int wi = 0; wi < wsize; wi++) {
				String getw = ws[wi];
				// Example: the piece "price > 10 " gives "price" and " > 10"; if price resolves to
				// table T, column p, this writes T.p > 10, continuing any join conditions with
				// and.
				String[] sels = scanId(getw);
				Description desc = findDescription( sels[0], sm);
				if ( desc != null) {
					String[] tcols = desc.getTableCols();
					// 关联多表时判定别名
					String aliasTalbe = getAliasTable( tcols[ 0]);
					if(aliasTalbe!=null){
						tcols = new String[]{aliasTalbe,tcols[ 1]};
					}

					if( first) {
						sb.append( " where ");
					} else {
						sb.append( " and ");
					}

					first = false;
					sb.append(left + tcols[ 0] + right).append(".").append(left + tcols[ 1] + right);
					sb.append( sels[ 1]);
				} else {
					// select中的别名也作为有效项
					int i = colList.indexOf(sels[0]);
					if(i>-1){
						if( first) {
							sb.append( " where ");
						} else {
							sb.append( " and ");
						}

						first = false;
						sb.append(getw);
					}
				}
			}
		}

		// groupby
		first = true;
		if ( groupby != null) {
			int gsize = groupby.length;
			for( int gi = 0; gi < gsize; gi++) {
				String getg = groupby[gi];
				// A descriptor name becomes a qualified column, a select name is written as it is,
				// and any other item is dropped.
				Description desc = findDescription( getg, sm);
				if ( desc != null) {
					String[] tcols = desc.getTableCols();
					// 关联多表时判定别名
					String aliasTalbe = getAliasTable( tcols[ 0]);
					if(aliasTalbe!=null){
						tcols = new String[]{aliasTalbe,tcols[ 1]};
					}

					if( first) {
						sb.append( " group by ");
					} else {
						sb.append( ",");
					}

					first = false;
					sb.append(left + tcols[ 0] + right).append(".").append(left + tcols[ 1] + right);
				} else {
					// select中的别名也作为有效项
					int i = colList.indexOf(getg);
					if(i>-1){
						if( first) {
							sb.append( " group by ");
						} else {
							sb.append( ",");
						}

						first = false;
						sb.append(getg);
					}
				}
			}
		}

		// orderby
		first = true;
		if ( orderby != null) {
			int osize = orderby.length;
			for( int oi = 0; oi < osize; oi++) {
				Orderby geto = orderby[oi];
				if ( geto == null) {
					continue;
				}
				// Same lookup as group by; asc false appends desc to either form.
				Description desc = findDescription( geto.alias, sm);
				if ( desc != null) {
					String[] tcols = desc.getTableCols();
					// 关联多表时判定别名
					String aliasTalbe = getAliasTable( tcols[ 0]);
					if(aliasTalbe!=null){
						tcols = new String[]{aliasTalbe,tcols[ 1]};
					}

					if( first) {
						sb.append( " order by ");
					} else {
						sb.append( ",");
					}

					first = false;
					sb.append(left + tcols[ 0] + right).append(".").append(left + tcols[ 1] + right).append( geto.asc ? "" : " desc");
				} else {
					// select中的别名也作为有效项
					int i = colList.indexOf(geto.alias);
					if(i>-1){
						if( first) {
							sb.append( " order by ");
						} else {
							sb.append( ",");
						}

						first = false;
						sb.append(geto.alias);
						sb.append( geto.asc ? "" : " desc");
					}
				}
			}
		}

		// having
		first = true;
		if ( having != null) {
			// Rewrites the group filter piece by piece, just like the filter, but the pieces start
			// a having clause.
			String [] hs = Pattern.compile( "\\band\\b", Pattern.CASE_INSENSITIVE).split( having, 0);
			int hsize = hs.length;
			for( int hi = 0; hi < hsize; hi++) {
				String geth = hs[hi];
				String[] sels = scanId(geth);
				Description desc = findDescription( sels[0], sm);
				if ( desc != null) {
					String[] tcols = desc.getTableCols();
					// 关联多表时判定别名
					String aliasTalbe = getAliasTable( tcols[ 0]);
					if(aliasTalbe!=null){
						tcols = new String[]{aliasTalbe,tcols[ 1]};
					}

					if( first) {
						sb.append( " having ");
					} else {
						sb.append( " and ");
					}

					first = false;
					sb.append(left + tcols[ 0] + right).append(".").append(left + tcols[ 1] + right);
					sb.append( sels[ 1]);
				} else {
					// select中的别名也作为有效项
					int i = colList.indexOf(sels[0]);
					if(i>-1){
						if( first) {
							sb.append( " having ");
						} else {
							sb.append( " and ");
						}

						first = false;
						sb.append(geth);
					}
				}
			}
		}
		return sb.toString();
	}
	/**
	 * Shared by selAliasTable and getAliasTable; each call that finds an aliased table advances
	 * it, wrapping back to 1 once it passes that table's count.
	 */
	private int aliaspos = 0; //别名序号, 形如 1 2 3
	/**
	 * One entry per aliased select occurrence, added by selAliasTable and cleared at the start of
	 * each toSQL.
	 */
	private ArrayList aliasTableList = new ArrayList();
	private ArrayList colListNames = null; // 列名序列
	private ArrayList colListIds = null; // 字典名序列
	// 取表的别名, 无别名时返回null
	private String getAliasTable(String tn){
		// Example: with aliasTableList [T, T] and aliaspos 0, successive calls for T return T1,
		// T2, T1; a list of fewer than two entries never gives an alias.
		int count = 0;
		if(aliasTableList.size()>1 && aliasTableList.contains(tn)){
			for(int j=0;j<aliasTableList.size();j++){
				if(aliasTableList.get(j).equals(tn)){
					count++;
				}			
			}
		}
		if(count> 0){
			aliaspos++;
			if(aliaspos > count ){
				aliaspos = 1;
			}
			return tn+aliaspos;
		}
		return null;

	}
	private String selAliasTable(SpaceManager sm,String[] tcss){
		// Counts select items whose descriptor has exactly one table and column pair equal to
		// tcss, ignoring case; with two or more, each call returns the next numbered alias and
		// records the table in aliasTableList once more.
		int count = 0;
		if ( sm == null) {
			return null;
		}

		int ssize = ( select == null) ? 0: select.length;
		for ( int si = 0; si < ssize; si++) {
			Select sel = select[ si];
			if ( sel == null) {
				continue;
			}
			Description desc = findDescription( sel.descName, sm);
			if ( desc != null) {
				String[] tcs = desc.getTableCols();
				if ( tcs != null && tcs.length == 2) {
					if(tcs[0].equalsIgnoreCase(tcss[0]) && tcs[1].equalsIgnoreCase(tcss[1])){
						count++;
					}
				}
			}
		}
		if(count>1){
			aliaspos++;
			if(aliaspos > count ){
				aliaspos = 1;
			}
			aliasTableList.add(tcss[0]);
			return tcss[0]+aliaspos;
		}
		return null;

	}

	/**
	 * Example: columns [a, c] and descriptor names [d1, d2] give a then d1, and c then d2, each
	 * name passed through Escape.addEscAndQuote, joined by commas; the result is empty before any
	 * build.
	 */
	public String toDesc(){
		StringBuffer sb = new StringBuffer();
		 if(colListNames != null && colListIds != null){
			 boolean first = true;
			 for ( int i = 0; i < colListNames.size(); i++) {
				 if( !first) {
					 sb.append( ",");
				 }
				 sb.append(colListNames.get(i)+":"+Escape.addEscAndQuote((String)colListIds.get(i)));
				 first = false;
			 }
		 }
		 return sb.toString();
	}
	
	/**
	 * Sections are separated by semicolons: select items, filter, group items, order items, group
	 * filter, base table, maxRows. Example: one select d1 with alias a and func 2, all else unset,
	 * gives d1:a:2;;;;;;-1.
	 */
	public String toExp(DBConfig dbc) {
		StringBuffer sb = new StringBuffer();
		boolean first = true;

		int size = (select == null) ? 0 : select.length;
		for (int i = 0; i < size; i++) {
			Select sel = select[i];
			if (sel == null) {
				continue;
			}

			if (first) {
				first = false;
			} else {
				sb.append(",");
			}

			sb.append(sel.descName).append(":");
			if (sel.alias != null && sel.alias != "") {
				sb.append(sel.alias); 
			}
			sb.append(":").append(sel.func);
		}
		sb.append(";");

		if (where != null && where != "") {
			sb.append(where);
		}
		sb.append(";");

		first = true;
		size = (groupby == null) ? 0 : groupby.length;
		for (int i = 0; i < size; i++) {
			String gb = groupby[i];
			if (gb == null) {
				continue;
			}

			if (first) {
				first = false;
			} else {
				sb.append(",");
			}
			sb.append(gb);
		}
		sb.append(";");

		first = true;
		size = (orderby == null) ? 0 : orderby.length;
		for (int i = 0; i < size; i++) {
			Orderby ob = orderby[i];
			if (ob == null) { 
				continue;
			}

			if (first) {
				first = false;
			} else {
				sb.append(",");
			}
			sb.append(ob.alias);
			sb.append(":").append(ob.asc);
		}
		sb.append(";");

		if (having != null && having != "") {
			sb.append(having);
		}
		sb.append(";");
		if (left != null && left != "") {
			sb.append(left);
		}
		sb.append(";");
		sb.append(maxRows);
		return sb.toString();
	}

	private Description findDescription( String dn, SpaceManager sm) {
		// Spaces are searched in index order and the first dictionary holding dn wins, so a name
		// defined in several spaces resolves to the earliest.
		int iSize = sm.count();
		for( int i = 0; i < iSize; i++) {
			Space space = sm.get( i);
			Dictionary dict = ( space == null) ? null : space.getDictionary();
			if( dict != null) {
				Description desc = dict.get( dn);
				if ( desc != null) {
					return desc;
				}
			}
		}
		return null;
	}

	// 查找一个表与另一个表有关联的字典描述存入列表
	private ArrayList findTableDescription( ArrayList tns, SpaceManager sm) {
		// A descriptor is kept when its even positions name at least two of the given tables,
		// compared ignoring case; null, not an empty list, means fewer than two tables or no
		// match.
		if ( tns == null || tns.size() < 2) {
			return null;
		}
		ArrayList list = new ArrayList();
		int iSize = sm.count();
		for( int i = 0; i < iSize; i++) {
			Space space = sm.get( i);
			Dictionary dict = ( space == null) ? null : space.getDictionary();
			int dsize = ( dict == null) ? 0 : dict.count();
			for ( int di = 0; di < dsize; di++) {
				Description desc = dict.get( di);
				String[] tcs = desc.getTableCols();
				if (tcs != null && tcs.length >= 4) {
					boolean march = false;
					int nsize = ( tns == null) ? 0 : tns.size();
					String tn;
					for ( int ni = 0; ni < nsize; ni++) {
						tn = (String) tns.get( ni);
						if (tn == null || tn.trim().length() < 1) {
							continue;
						}
						boolean find = false;
						int csize = ( tcs == null) ? 0 : tcs.length;
						for( int ci = 0; ci < csize; ci += 2) {
							if (tn.equalsIgnoreCase( tcs[ ci])) {
								find = true;
								break;
							}
						}
						if( find) {
							if ( march) {
								list.add(desc);
								march = false;
								break;
							} else {
								march = true;
							}
						}
					}
				}
			}
		}
		if( list.size() > 0) {
			return list;
		}
		return null;
	}

	/**
	 * Returned as a string literal, so renaming that class is not checked by the compiler.
	 */
	public String getFactoryClassName() {
		return "com.brirotec.cellset.series.DictSeriesFactory";
	}
	
	/**
	 * The version byte follows the superclass data. The fields must keep this order to match
	 * readExternal. Version 2 adds left; data of version 1 is read without it.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(2); // 版本
		out.writeInt(maxRows);
		out.writeObject(select);
		out.writeObject(where);
		out.writeObject(groupby);
		out.writeObject(orderby);
		out.writeObject(having);
		out.writeObject(left);
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		byte version = in.readByte(); // 版本
		maxRows = in.readInt();
		select = (Select[])in.readObject();
		where = (String)in.readObject();
		groupby = (String[])in.readObject();
		orderby = (Orderby[])in.readObject();
		having = (String)in.readObject();
		// Version 1 data has no base table, so left keeps the value it had before reading.
		if (version > 1) {
			left = (String)in.readObject();
		}
	}
	
	// 从字符串前面解析出一个id
	private String[] scanId(String str) {
		// Delimiters are whitespace, arithmetic, comparison, logical and bracket characters, colon
		// and comma. Example: "qty>=3" splits into "qty" and ">=3"; with no delimiter the second
		// part is empty.
		str = str.trim();
		int len = str.length();
		int location;
		int begin = 0;
		for( location = 0; location < len; location++) {
			char c = str.charAt(location);
			if( Character.isWhitespace( c) || 
				c == '+' || c == '-' || 
				c == '*' || c == '/' || 
				c == '%' || c == '=' ||
				c == '&' || c == '|' ||
				c == '!' || c == ':' ||
				c == ',' || c == '>' ||
				c == '<' || c == '(' ||
				c == ')' || c == '[' ||
				c == ']' || c == '{' || c == '}') {
				break;
			}
		}

		String[] strs = new String[ 2];
		strs[ 0] = str.substring( begin, location);
		strs[ 1] = str.substring( location);
		return strs;
	}
}
