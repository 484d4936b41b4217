/*
 * Turns a lexicon configuration into a JSON array of tree nodes for a web page: one node per
 * function, one child per parameter, and under each parameter its possible values. Values come
 * from built-in format strings for the 显示格式 parameter and from the parameter's value type, looked
 * up by ID in a map of enum and table types. Enum items become const word nodes with color icons,
 * and table types become one node per field, with enum fields expanded again.
 */
package com.quatafen.nlr.web;

import com.quatafen.common.StringUtils;
import com.quatafen.nlr.config.ConfigUtils;
import com.quatafen.nlr.config.ConstWord;
import com.quatafen.nlr.config.EnumItem;
import com.quatafen.nlr.config.EnumType;
import com.quatafen.nlr.config.Function;
import com.quatafen.nlr.config.IType;
import com.quatafen.nlr.config.LexiconConfig;
import com.quatafen.nlr.config.Parameter;
import com.quatafen.nlr.config.TableType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

/**
 * 自然语言的Web 利用树的展示
 *
 */
public class NLRWebTree {
	private LexiconConfig lexiconConfig;
	private HttpServletRequest request;
	/**
	 * Used for icon paths; the constructor replaces it with the request's context path, so this
	 * default applies only to a null request.
	 */
	private String contextPath = "/demo";
	private String[] formats = new String[] { "￥#.00", "#.00", "yyyy/MM/dd",
			"HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "#0.00%", "0.#E0" };

	/**
	 * 构造Web树形结果
	 * 
	 * @param lexiconConfig 词库
	 * @param request HttpServletRequest
	 */
	public NLRWebTree(LexiconConfig lexiconConfig, HttpServletRequest request)
			throws Exception {
		this.request = request;
		if (request != null) {
			contextPath = request.getContextPath();
		}
		this.lexiconConfig = lexiconConfig;
	}

	/**
	 * 获取树形结果
	 * 
	 * @return JSONArray
	 */
	public JSONArray generateTreeData() throws Exception {
		JSONArray rootChildren = new JSONArray();

		// Maps a type ID to its EnumType or TableType; table types are added last, so one sharing
		// an enum type's ID replaces it.
		Map<String, Object> typeMap = new HashMap<String, Object>();
		List<EnumType> enumTypeList = lexiconConfig.getEnumTypeList();
		if (enumTypeList != null) {
			for (EnumType et : enumTypeList) {
				List<EnumItem> eil = et.getItemList();
				if (eil != null) {
					for (EnumItem item : eil) {
						item.setEnumType(et);
						// Placed inside the item loop, so an enum type with no items, or a null
						// item list, never enters the map and its parameters get no value
						// children.
						typeMap.put(et.getId(), et);
					}
				}
			}
		}

		List<TableType> tableTypeList = lexiconConfig.getTableTypeList();
		if (tableTypeList != null) {
			for (TableType tt : tableTypeList) {
				typeMap.put(tt.getId(), tt);
			}
		}

		List<Function> funcList = lexiconConfig.getFunctionList();
		if (funcList != null) {
			for (Function func : funcList) {
				// 函数
				NLRWebTreeNode funcNode = new NLRWebTreeNode(func);

				List<Parameter> paramList = func.getParamList();
				if (paramList != null) {
					for (Parameter param : paramList) {
						// 参数
						NLRWebTreeNode paramNode = new NLRWebTreeNode(param);

						String valueTypeID = param.getValueTypeID();
						String paramId = param.getId();
						// 特殊处理“显示格式”参数
						if (paramId.equals("显示格式")) {// 这个参数处理一下，内置一些格式
							for (String format : formats) {
								NLRWebTreeNode formatNode = new NLRWebTreeNode(
										format);
								formatNode.setType((byte) 13);// 给一个表达式种类
								paramNode.addChildren(formatNode);
							}
						}

						if (StringUtils.isValidString(valueTypeID)) {

							// 参数枚举值
							addValueTypeChildren(paramNode, typeMap,
									valueTypeID);

						}
						// 不添加“显示格式串”参数
						if (!paramId.equals("显示格式串")) {
							// Every parameter but 显示格式串 is attached; that one is built and then
							// left out of the tree.
							funcNode.addChildren(paramNode);
						}
					}
				}
				rootChildren.put(funcNode);
			}
		}
		return rootChildren;
	}

	// 递归添加参数枚举值的节点
	private void addValueTypeChildren(NLRWebTreeNode parentNode,
			Map<String, Object> typeMap, String valueTypeID) {
		// An ID missing from the map, or mapped to neither type, adds no children.
		if (valueTypeID == null) {
			return;
		}
		Object typeValue = typeMap.get(valueTypeID);
		if (typeValue instanceof EnumType) {
			EnumType et = (EnumType) typeValue;
			List<EnumItem> eil = et.getItemList();
			if (eil != null) {
				for (EnumItem item : eil) {
					String enumTypeID = et.getId();// 是枚举型
					item.setEnumType(et);
					String wordName = item.getConstWordName();// 取枚举值的名称
					// Items whose const word name fails StringUtils.isValidString get no node.
					if (!StringUtils.isValidString(wordName)) {
						continue;
					}
					String enumItemID = item.getId();// 取枚举值的ID

					ConstWord cw = new ConstWord();
					cw.setName(wordName);
					cw.setEnumTypeID(enumTypeID);
					cw.setEnumItemID(enumItemID);
					cw.setEnumIte(item);

					NLRWebTreeNode constNode = new NLRWebTreeNode(cw);
					constNode.setColorIcon(parentNode, cw, contextPath);// 设置颜色图标
					parentNode.addChildren(constNode);
				}
			}
		} else if (typeValue instanceof TableType) {// 表类型
			TableType tableType = (TableType) typeValue;

			List<String> fieldNameList = tableType.getFieldNameList();
			List<String> valueTypeIDList = tableType.getValueTypeIDList();
			List<IType> valueTypeList = tableType.getValueTypeList();
			List<Boolean> omitSignList = tableType.getOmitSignList();
			// Requires fieldNameList, valueTypeIDList and omitSignList non-null and at least as
			// long as fieldNameList, or this throws; a null valueTypeList only drops type suffixes
			// and enum expansion.
			for (int i = 0; i < fieldNameList.size(); i++) {
				String nodeName = fieldNameList.get(i);
				String fieldValueTypeID = valueTypeIDList.get(i);
				IType type = null;
				if (valueTypeList != null) {
					type = valueTypeList.get(i);
					if (!(type instanceof EnumType)) {
						nodeName += " " + fieldValueTypeID;
					}
				}
				Boolean omitSign = omitSignList.get(i);
				if (omitSign != null && omitSign) {
					String omitSignSuffix = " (参数名可省略)";
					nodeName += omitSignSuffix;
				}
				// E.g. field size with type ID int, a non-enum type and omit flag true gives (size
				// int (参数名可省略)); an enum field shows only its name.
				nodeName = "(" + nodeName + ")";
				
				NLRWebTreeNode fieldNode = new NLRWebTreeNode(nodeName);
				if (type != null && type instanceof EnumType) {
					// Only enum fields recurse, and enum items are leaves, so expansion goes at
					// most one level below a table.
					addValueTypeChildren(fieldNode, typeMap, fieldValueTypeID);// 递归添加枚举值
				} 
				parentNode.addChildren(fieldNode);
			}
		}
	}

	/**
	 * Test case
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Uses a null request, so icon paths keep the /demo default.
		try {
			LexiconConfig lexiconConfig = ConfigUtils
					.readLexiconConfig("D:\\workspace\\rqReport\\web\\WEB-INF\\olap.nlr");
			lexiconConfig.prepare();
			NLRWebTree tree = new NLRWebTree(lexiconConfig, null);
			JSONArray ja = tree.generateTreeData();
			System.out.println(ja.toString());
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
}
