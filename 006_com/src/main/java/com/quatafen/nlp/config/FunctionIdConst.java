/*
 * Groups the string identifiers of the functions and operations as public constants. They cover
 * parameters, file and SQL loading, calculation, table and column operations, sorting, ranking,
 * filtering, joining, set operations, grouping, pivoting and querying.
 */
package com.quatafen.nlp.config;

/**
 * Holds no state or behaviour: every member is a compile-time String constant, so code that uses
 * one gets the literal inlined and must be recompiled if a value here changes.
 */
public class FunctionIdConst {
	public static final String PARAMETER = "参数";
	
	public static final String LOAD_FILE = "加载文件";
	public static final String READ_FILE = "文件";
	public static final String READ_SQL = "SQL";
	
	public static final String CALC = "计算";
	
	public static final String LIST = "列表";
	public static final String CONST_TABLE = "常数表";
	public static final String NEW_TABLE = "生成表";
	public static final String SEQUENCE_TABLE = "序列表";
	public static final String EXPORT_TABLE = "导出表";
	public static final String MERGE_COL = "合并列";
	public static final String ADJUST_COL = "调整列";
	public static final String FETCH_COL = "取出列";
	public static final String PRIMARY_KEY = "主键";
	
	public static final String CALC_COL = "计算列";
	public static final String SORT = "排序";
	public static final String RANK = "排名";
	public static final String ALIGN = "对齐";
	
	public static final String SELECT = "筛选";
	public static final String SORT_SELECT = "有序筛选";
	public static final String DISTINCT = "去重";

	public static final String JOIN = "拼接";
	public static final String JOIN_SELECT = "匹配";
	
	public static final String SET = "集合";				// 交并差
	
	public static final String ORDER_GROUP = "分段";
	public static final String GROUPS = "汇总";		// 分组汇总

	public static final String NEWS = "扩展";

	public static final String PIVOT = "旋转";
	public static final String MULTI_PIVOT = "多列旋转";
	
	public static final String NLQ = "查询";
}
