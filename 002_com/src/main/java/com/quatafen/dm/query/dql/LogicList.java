package com.quatafen.dm.query.dql;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.ForeignKey;
import com.quatafen.dm.query.metadata.IJSONObject;
import com.quatafen.dm.query.metadata.LevelFunction;
import com.quatafen.dm.query.metadata.LevelFunctionList;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.metadata.TableList;
import com.quatafen.dm.query.resources.ParseMessage;
import com.quatafen.dm.query.utils.IOUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 根据DQL语句查询表、字段和广义字段等信息
 *
 */
public class LogicList {
	private List<Object[]> results = new ArrayList<Object[]>();
	private LogicMetaData lmd=null;
	/**
	 * 构造函数
	 * @param dql
	 * @param lmd
	 */
	public LogicList(String dql, LogicMetaData lmd){
		if(lmd==null){
			throw new RQException("缺少元数据配置");
		}
		this.lmd = lmd;
		Token[] tokens = Tokenizer.parseList(dql);
		if (tokens.length == 0) {
			throw new RQException("语法错误");
		}
		parseLogic(tokens, 0, tokens.length);
	}
	/**
	 * 分析语法
	 * @param tokens
	 * @param start
	 * @param next
	 */
	private void parseLogic(Token[] tokens, int start, int next) {
		if (!tokens[start].isKeyWord("LIST")) {
			throw new RQException("This is not a list command!");
		}
		if (++start >= next) {
			throw new RQException("语法错误");
		}
		int colPos = start;
		int ofPos = -1;
		for (int i = colPos; i < next; i++) {
			Token token = tokens[i];
			if (token.isKeyWord("OF")) {
				if (ofPos != -1)
					throw new RQException("语法错误");
				ofPos = i;
			}
		}
		if (ofPos == -1) {
			if (start + 1 != next)
				throw new RQException("语法错误");
			if (tokens[start].isKeyWord("TABLE")) {
				addTableList();
			} else if (tokens[start].isKeyWord("DIM")) {
				addDimList();
			} else if (tokens[start].isKeyWord("METADATA")) {
				addMetaData();
			} else{
				throw new RQException("语法错误");
			}
		} else {
			if (tokens[start].isKeyWord("DIM") && start + 4 == next
					&& tokens[start + 1].isKeyWord("TABLE")
					&& tokens[start + 2].isKeyWord("OF")
					&& tokens[start + 3].getType() == '\u0001') {
				Table tb = getTable(tokens[start + 3]);
				addAnnexTables(tb);
			} else if (tokens[start].isKeyWord("SUB") && start + 4 == next
					&& tokens[start + 1].isKeyWord("TABLE")
					&& tokens[start + 2].isKeyWord("OF")
					&& tokens[start + 3].getType() == '\u0001') {
				Table tb = getTable(tokens[start + 3]);
				addDetailTables(tb);
			} else if (tokens[start].isKeyWord("LAYER") && start + 3 == next
					&& tokens[start + 1].isKeyWord("OF")
					&& tokens[start + 2].getType() == '\u0001') {
				Table dm = getDim(tokens[start + 2].getString());
				addLevelFunctions(dm);
			} else if (tokens[start].isKeyWord("FIELD") && start + 2 < next
					&& start + 1 <= ofPos && ofPos + 1 < next
					&& tokens[ofPos + 1].getType() == '\u0001') {
				Table tb = getTable(tokens[ofPos + 1]);

				int depth = 1;// 默认
				int depthPos = Tokenizer.scanKeyWord("DEPTH", tokens, ofPos + 1,
						next);
				if (depthPos > 0) {
					if (depthPos + 1 >= next) {
						throw new RQException("语法错误");
					}
					if (depthPos + 2 < next
							&& !tokens[depthPos + 2].isKeyWord("PRIMARY")
							&& !tokens[depthPos + 2].isKeyWord("FOREIGN")
							&& !tokens[depthPos + 2].isKeyWord("DIM")) {
						throw new RQException("语法错误");
					}
					try {
						depth = Integer.parseInt(tokens[depthPos + 1]
								.getString());
						if (depth < 0) {
							throw new RQException("语法错误");
						}
					} catch (NumberFormatException nfe) {
						throw new RQException("语法错误", nfe);
					}
				}

				int dimPos = Tokenizer.scanKeyWord("DIM", tokens, ofPos + 1,
						next);
				Table dimLimit = null;
				if (dimPos > 0) {
					if (dimPos + 1 >= next) {
						throw new RQException("语法错误");
					}
					if (dimPos + 2 < next
							&& !tokens[dimPos + 2].isKeyWord("PRIMARY")
							&& !tokens[dimPos + 2].isKeyWord("FOREIGN")
							&& !tokens[dimPos + 2].isKeyWord("DEPTH")) {
						throw new RQException("语法错误");
					}
					dimLimit = getDim(tokens[dimPos + 1].getString());
				}

				int primaryPos = Tokenizer.scanKeyWord("PRIMARY", tokens,
						ofPos + 1, next);
				boolean pkLimit = false;
				if (primaryPos > 0) {
					if (primaryPos + 1 >= next) {
						throw new RQException("语法错误");
					}
					if (!tokens[primaryPos + 1].isKeyWord("KEY")) {
						throw new RQException("语法错误");
					}
					if (primaryPos + 2 < next
							&& !tokens[primaryPos + 2].isKeyWord("DIM")
							&& !tokens[primaryPos + 2].isKeyWord("FOREIGN")
							&& !tokens[primaryPos + 2].isKeyWord("DEPTH")) {
						throw new RQException("语法错误");
					}
					if (tb.getPK() != null && !tb.getPK().isEmpty()) {
						pkLimit = true;
					}
				}

				int foreignPos = Tokenizer.scanKeyWord("FOREIGN", tokens,
						ofPos + 1, next);
				IJSONObject fkLimit = null;
				if (foreignPos > 0) {
					if (foreignPos + 1 >= next) {
						throw new RQException("语法错误");
					}
					if (!tokens[foreignPos + 1].isKeyWord("KEY")) {
						throw new RQException("语法错误");
					}
					if (foreignPos + 2 < next
							&& !tokens[foreignPos + 2].isKeyWord("DIM")
							&& !tokens[foreignPos + 2].isKeyWord("PRIMARY")
							&& !tokens[foreignPos + 2].isKeyWord("DEPTH")) {
						if (tokens[foreignPos + 2].isKeyWord()) {
							throw new RQException("语法错误");
						}
						fkLimit = getForeignKey(tb,
								tokens[foreignPos + 2].getString());
					} else {
						fkLimit = tb;
					}
				}

				ArrayList<Integer> infoList = new ArrayList<Integer>();
				for (int k = start; k < ofPos; k += 2) {
					if (!tokens[k].isKeyWord("FIELD")
							&& !tokens[k].isKeyWord("DIM")
							&& !tokens[k].isKeyWord("TYPE")) {
						throw new RQException("语法错误");
					}
					if (tokens[k].isKeyWord("FIELD")) {
						infoList.clear();
					} else if (tokens[k].isKeyWord("DIM")) {
						infoList.add(1);
					} else if (tokens[k].isKeyWord("TYPE")) {
						infoList.add(2);
					}
					if (k + 1 < ofPos
							&& tokens[k + 1].getType() != ',') {
						throw new RQException("语法错误");
					}
				}
				addGenericFields(tb, infoList, depth, dimLimit, pkLimit,
						fkLimit);
			} else {
				if (tokens[start].isKeyWord("FIELD") || start + 2 >= next
						|| start + 1 > ofPos || ofPos + 1 >= next
						|| tokens[ofPos + 1].getType() != '\u0001')
					throw new RQException("语法错误");
				ArrayList<Integer> infoList = new ArrayList<Integer>();
				for (int k = start; k < ofPos; k += 2) {
					if (!tokens[k].isKeyWord("TABLE")
							&& !tokens[k].isKeyWord("DIM")
							&& !tokens[k].isKeyWord("TYPE")) {
						throw new RQException("语法错误");
					}
					if (tokens[k].isKeyWord("TABLE")) {
						infoList.add(0);
					} else if (tokens[k].isKeyWord("DIM")) {
						infoList.add(1);
					} else if (tokens[k].isKeyWord("TYPE")) {
						infoList.add(2);
					}
					if (k + 1 < ofPos
							&& tokens[k + 1].getType() != ',') {
						throw new RQException("语法错误");
					}
				}

				HashMap<String, Field> fdMap = new HashMap<String, Field>();
				int begin = ofPos + 1;
				while (begin < next) {
					int commaPos = Tokenizer.scanComma(tokens, begin, next);
					StringBuffer temp = new StringBuffer();
					List<Token> fieldTokenList = new ArrayList<Token>();
					if (commaPos < 0) {
						for (int k = begin; k < next; k++) {
							temp.append(tokens[k].getString());
							fieldTokenList.add(tokens[k]);
						}
						begin = next;
					} else {
						for (int k = begin; k < commaPos; k++) {
							temp.append(tokens[k].getString());
							fieldTokenList.add(tokens[k]);
						}
						begin = commaPos + 1;// 跳过逗号
						if (begin >= next) {
							throw new RQException("语法错误");
						}
					}
					Token[] fieldTokens = new Token[fieldTokenList.size()];
					fieldTokenList.toArray(fieldTokens);
					String item = temp.toString();

					Field fd = getField(fieldTokens);
					if (fd == null) {
						throw new RQException("字段不存在");
					}
					fdMap.put(item, fd);
				}
				addFieldList(fdMap, infoList);
			}
		}
	}
	/**
	 * 解析字段
	 * @param tokens
	 * @return
	 */
	private Field getField(Token[] tokens) {
		int len = tokens.length;
		if (len >= 3 && tokens[1].getType() == '.') {
			Table table = getTable(tokens[0]);
			TableNode tableNode = new TableNode(table);
			FieldNode fieldNode = DQLUtils.scanField(tableNode, tokens, 2, len);
			return (Field) fieldNode.getField();
		} else {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[0].getPos());
		}
	}
	/**
	 * 根据表名获取表
	 * @param token
	 * @return
	 */
	private Table getTable(Token token) {
		String tableName = token.getString();
		Table table = lmd.getTableByName(tableName);
		if (table == null) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(tableName + mm.getMessage("syntax.unknownTable") + token.getPos());
		}
		return table;
	}
	/**
	 * 根据维表名获取维表
	 * @param dimName
	 * @return
	 */
	private Table getDim(String dimName) {
		if (dimName == null || dimName.isEmpty()) {
			throw new RQException("非法的维表名");
		}
		Table dim = null;
		for (Table table : lmd.getDimList()) {
			if (table.getName().equalsIgnoreCase(dimName)) {
				dim = table;
				break;
			}
		}
		if (dim == null) {
			throw new RQException("未知的维名");
		}
		return dim;
	}
	/**
	 * 根据表和外键名、得到外键
	 * @param table
	 * @param fkName
	 * @return
	 */
	private ForeignKey getForeignKey(Table table, String fkName) {
		if (table == null || fkName == null || fkName.isEmpty()) {
			throw new RQException("非法的外键名");
		}
		ForeignKey fk = table.getForeignKeyByName(fkName);
		if (fk == null) {
			throw new RQException("未知的外键名");
		}
		return fk;
	}
	/**
	 * 从表table出发、获取深度depth以内的广义字段信息
	 * @param table
	 * @param depth
	 * @return
	 */
	private List<List<Object>> getGenericFieldList(Table table, int depth) {
		if (depth < 0) {
			throw new RQException("DEPTH N中的N必须为非负整数");
		}
		if (table != null) {
			return table.getGenericFieldList(depth);
		} else {
			return null;
		}
	}
	/**
	 * 初始化表列表
	 */
	private void addTableList() {
		results.add(new Object[]{"tableName","pseudo"});
		TableList list = lmd.getTableList();
		if (list != null) {
			for (Table tb : list) {
				if (tb != null) {
					results.add(new Object[]{tb.getName(),tb.getType()==Table.T_PSEUDO});
				}
			}
		}
	}
	/**
	 * 初始化维表列表
	 */
	private void addDimList() {
		results.add(new Object[]{"dimName"});
		TableList list = lmd.getDimList();
		if (list != null) {
			for (Table dm : list) {
				if (dm != null) {
					results.add(new Object[]{dm.getName()});
				}
			}
		}
	}
	/**
	 * 初始化元数据对象
	 */
	private void addMetaData() {
		try {
			String json = lmd.toJsonString();
			results.add(new Object[]{"metadata"});
			results.add(new Object[]{json});
		} catch (JSONException e) {
			throw new RQException(e.getMessage(),e);
		}
	}
	/**
	 * 初始化字段列表
	 * @param fdMap
	 * @param infoList
	 */
	private void addFieldList(Map<String, Field> fdMap,ArrayList<Integer> infoList) {
		ArrayList<Object> objList = new ArrayList<Object>();
		objList.add("fieldName");
		if (infoList == null || infoList.isEmpty()){
		} else {
			for (int info : infoList) {
				if (info == 0) {
					objList.add("tableName");
				} else if(info==1){
					objList.add("dimName");
				} else if(info==2){
					objList.add("dataType");
				}
			}
		}
		Object[] objs = new Object[objList.size()];
		objList.toArray(objs);
		results.add(objs);
		if (fdMap != null && !fdMap.isEmpty()) {
			for (Map.Entry<String, Field> entry : fdMap.entrySet()) {
				String exp = entry.getKey();
				Field fd = entry.getValue();
				if (fd == null) {
					continue;
				}
				objList = new ArrayList<Object>();
				objList.add(exp);
				for (int info : infoList) {
					if (info == 0) {
						Table tb = fd.getTable();
						if (tb != null) {
							objList.add(tb.getName());
						}
					} else if(info==1){
						Table dim = (fd.getDim()==null?null:fd.getDim().getTable());
						objList.add((dim != null && dim.getName() != null)?dim.getName():"");
					} else if(info==2){
						int dataType = fd.getDataType();
						objList.add(dataType);
					}
				}
				objs = new Object[objList.size()];
				objList.toArray(objs);
				results.add(objs);
			}
		}
	}
	/**
	 * 初始化数据表列表
	 * @param table
	 */
	private void addAnnexTables(Table table) {
		results.add(new Object[]{"tableName","pseudo"});
		if (table != null) {
			List<Table> tableList = table.getAnnexTableList();
			if (tableList != null && !tableList.isEmpty()) {
				for (Table same : tableList) {
					if (same == null || same.equals(table)) {
						continue;
					}
					results.add(new Object[]{same.getName(),same.getType()==Table.T_PSEUDO});
				}
			}
		}
	}
	/**
	 * 初始化数据表列表
	 * @param table
	 */
	private void addDetailTables(Table table) {
		results.add(new Object[]{"tableName","pseudo"});
		if (table != null) {
			List<Table> detailList = table.getDetailTableList();
			for (Table detail : detailList) {
				if (detail == null) {
					continue;
				}
				results.add(new Object[]{detail.getName(),detail.getType()==Table.T_PSEUDO});
			}
		}
	}
	/**
	 * 初始化层次函数列表
	 * @param dim
	 */
	private void addLevelFunctions(Table dim) {
		results.add(new Object[]{"dimName","levelName"});
		if (dim != null) {
			if (dim.getName() == null || dim.getName().isEmpty()) {
				throw new RQException("异常的维表名");
			}
			LevelFunctionList list = dim.getPKFieldList().get(0)
					.getLevelFunctionList();
			if (list != null) {
				for (LevelFunction v : list) {
					if (v == null) {
						continue;
					}
					results.add(new Object[]{dim.getName(),v.getName()});
				}
			}
		} else {
			throw new RQException("维表不能为空");
		}
	}
	/**
	 * 获取广义字段的名称
	 *
	 * @return
	 */
	public static String getGenericFieldName(Map<String,String> tableAliasNameMap,List<Object> genericField) {
		StringBuffer sb = new StringBuffer();
		int sz = genericField.size();
		for (int i = 0; i < sz; i++) {
			Object obj = genericField.get(i);
			if (obj instanceof Table && i == 0) {
				String aliasName = tableAliasNameMap.get(((Table) obj).getName());
				if(aliasName==null){
					aliasName = ((Table) obj).getName();
				}
				sb.append(aliasName);
			} else if (obj instanceof ForeignKey && i > 0 && i <= sz - 1) {
				sb.append(".");
				sb.append(((ForeignKey) obj).getName());
			} else if (obj instanceof LevelFunction && i > 0 && i <= sz - 1) {
				sb.append("#");
				sb.append(((LevelFunction) obj).getName());
			} else if (obj instanceof Field && i > 0 && i <= sz - 1) {
				sb.append(".");
				sb.append(((Field) obj).getName());
			} else if (obj instanceof Table && i == sz - 1) {
				sb.append("@");
				sb.append(((Table) obj).getName());
			} else {
				throw new RQException("无效的广义字段对象："
						+ (obj == null ? "null" : obj.getClass().getName()));
			}
		}
		return sb.toString();
	}
	/**
	 * 初始化表的广义字段列表
	 * @param tb
	 * @param infoList
	 * @param depth
	 * @param dimLimit
	 * @param pkLimit
	 * @param fkLimit
	 */
	private void addGenericFields(Table tb,List<Integer> infoList,int depth,Table dimLimit,boolean pkLimit,IJSONObject fkLimit) {
		List<Object> objList = new ArrayList<Object>();
		objList.add("tableName");
		Object[] objs;
		if (fkLimit == null || !(fkLimit instanceof Table)|| !fkLimit.equals(tb)) {
			objList.add("fieldName");
			if (infoList == null || infoList.isEmpty()) {
			} else {
				for (int info : infoList) {
					if (info == 1) {
						objList.add("dimName");
					} else if(info==2){
						objList.add("dataType");
					}
				}
			}
			objs = new Object[objList.size()];
			objList.toArray(objs);
			results.add(objs);
		} else {
			objList.add("FKName");
			objs = new Object[objList.size()];
			objList.toArray(objs);
			results.add(objs);
		}
		if (tb != null) {
			if (fkLimit != null && fkLimit instanceof Table && (fkLimit.equals(tb))) {
				List<ForeignKey> fkList = tb.getForeignKeyList();
				if (fkList != null && !fkList.isEmpty()) {
					for (ForeignKey fk : fkList) {
						if (fk == null) {
							continue;
						}
						List<Field> fl = fk.getFieldList();
						if (fl == null || fl.size() <= 1) {
						} else {
							objList = new ArrayList<Object>();
							objList.add(tb.getName());
							objList.add(fk.getName());
							objs = new Object[objList.size()];
							objList.toArray(objs);
							results.add(objs);
						}
					}
				}
			} else {
				if (pkLimit && tb.getPKFieldList() != null && depth > 0) {
					depth = 0;
				}
				if (fkLimit != null && fkLimit instanceof ForeignKey && ((ForeignKey) fkLimit).getFieldList() != null && depth > 0) {
					depth = 0;
				}
				List<List<Object>> genericFieldList = getGenericFieldList(tb, depth);
				if(genericFieldList==null || genericFieldList.isEmpty()){
					return;
				}
				for(List<Object> genericField : genericFieldList){
					if(genericField==null||genericField.isEmpty()){
						continue;
					}
					Object tail = genericField.get(genericField.size() - 1);
					Field fd = tail instanceof LevelFunction ? ((LevelFunction) tail)
								.getDestDim() : (Field) tail;
					Table dim = fd.getDim()==null?null:fd.getDim().getTable();
					if (dimLimit != null
								&& (dim == null || !dimLimit.equals(dim))) {
						continue;
					}
					if (pkLimit && tb.getPKFieldList() != null
								&& !tb.getPKFieldList().contains(fd)) {
							continue;
					}
					if (fkLimit != null && fkLimit instanceof ForeignKey && ((ForeignKey) fkLimit).getFieldList() != null
								&& !((ForeignKey) fkLimit).getFieldList().contains(fd)) {
							continue;
					}
					objList = new ArrayList<Object>();
					objList.add(fd.getTable().getName());
					Map<String, String> tableAliasNameMap = new LinkedHashMap<String, String>();
					for (Table t : lmd.getTableList()) {
						tableAliasNameMap.put(t.getName(), t.getName());
					}
					objList.add(getGenericFieldName(tableAliasNameMap,genericField));
					if (infoList == null || infoList.isEmpty()) {
					} else {
						for (int info : infoList) {
							if(info==1){
								objList.add((dim != null && dim.getName() != null)?dim.getName():"");
							} else if(info==2){
								int dataType = fd.getDataType();
								objList.add(dataType);
							}
						}
					}
					objs = new Object[objList.size()];
					objList.toArray(objs);
					results.add(objs);
				}
			}
		}
	}
	/**
	 * 转为字符串
	 * @return
	 */
	@Override
	public String toString(){
		StringBuffer stb = new StringBuffer();
		for(Object[] results : this.getResult()){
			if(stb.length()>0){
				stb.append("\n");
			}
			StringBuffer tmp = new StringBuffer();
			for(Object result:results){
				if(tmp.length()>0){
					tmp.append("\t");
				}
				tmp.append(result.toString());
			}
			stb.append(tmp.toString());
		}
		return stb.toString();
	}
	/**
	 * 转为表序表对象
	 * @return
	 */
	public com.quatafen.dm.Table toTable(){
		List<Object[]> resultList = this.results;
		int len = resultList.size();
		if(len==0){
			return null;
		}
		Object[] objs = resultList.get(0);
		int fcount = objs.length;
		String[] names = new String[fcount];
		for(int f=0;f<fcount;f++){
			names[f] = (String) objs[f];
		}
		com.quatafen.dm.Table result = new com.quatafen.dm.Table(names,len);
		for(int i=1;i<len;i++){
			objs = resultList.get(i);
			result.newLast(objs);
		}
		return result;
	}
	/**
	 * 获取逻辑查询的结果
	 * @return
	 */
	public List<Object[]> getResult() {
		return results;
	}
	/**
	 * 测试效果
	 * @param lmdFile
	 * @param strDql
	 * @return
	 * @throws Exception
	 */
	public static Object test(String lmdFile,String strDql)throws Exception{
		LogicMetaData lmd = IOUtil.readLogicMetaData(lmdFile);
		lmd.prepare(new Context());
		LogicList list = new LogicList(strDql, lmd);
		return list.getResult();
	}

}
