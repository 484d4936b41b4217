/*
 * Holds a metric's configuration as plain names: its field cluster, inherent dimension names,
 * function, result column index, metric words and referenced field views. It also holds runtime
 * links set at initialization: the table view, the field cluster, compound member field views and
 * the resolved dimension fields. setFieldCluster(cluster, dims) resolves each inherent dimension
 * to a field view of the cluster, and records a LevelFunction when the match is only hierarchical.
 * equals and isCompaitble compare dimension arrays by object identity. Copying, Java serialization
 * and JSON carry only the configuration names, never the runtime links.
 */
package com.quatafen.nlq.lexicon;

import com.quatafen.common.ICloneable;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.nlq.dql.DQLUtils;
import com.quatafen.nlq.metadata.Field;
import com.quatafen.nlq.metadata.LevelFunction;
import com.quatafen.nlq.resources.ParseMessage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 度量
 *
 */
public class Metric extends IJSONObject implements IFieldView, Externalizable, ICloneable  {
	/**
	 * 名字
	 */
	private String name;
	
	/**
	 * 字段集名字
	 */
	private String fieldClusterName;
	
	/**
	 * 对应的度量维列表，列对齐
	 */
	private List<String> inherentDimNameList;
	
	/**
	 * 函数
	 */
	private String function;
	
	/**
	 * 函数所在的结果列下标，从1开始，0表示如果是复合度量则是定义表达式
	 */
	private int resultIndex = 0;
	
	/**
	 * 度量词，多个用逗号分隔
	 */
	private String metricWordNames;
	
	/**
	 * 引用的其他度量
	 */
	private List<String> refFieldViewNames;

	/**
	 * 基表，初始化时设置
	 */
	private TableView tableView;

	/**
	 * 包含的度量（复合度量才有）
	 */
	private FieldView[] fieldViews;
	
	/**
	 * 字段集，初始化时设置
	 */
	private FieldCluster fieldCluster;
	
	/**
	 * 对应的度量维列表，列对齐
	 */
	private Field[] inherentDims;

	/**
	 * 能对应到上面维度的字段，如果完全相等则直接指向这个字段，如果只是上下级关系，则指向上级字段，
	 * 可以根据inherentFields是否与上面的一样来判断是否需要分组计算
	 * 如果上面的维度没有，则此处为null
	 */
	private FieldView[] inherentFields;
	
	/**
	 * 维度字段的级别，只有发现上面的inherentFields元素比原始字段粗粒度时才有值
	 */
	private LevelFunction[] inherentFieldLevels;
	
	private static final String NAME_KEY = "name";
	private static final String FIELD_CLUSTER_NAME_KEY = "fieldClusterName";
	private static final String INHERENT_DIM_NAME_LIST_KEY = "inherentDimNameList";
	private static final String FUNCTION_KEY = "function";
	private static final String RESULT_INDEX_KEY = "resultIndex";
	private static final String METRIC_WORD_NAMES_KEY = "metricWordNames";
	private static final String REF_FIELD_VIEW_NAMES_KEY = "refFieldViewNames";

	
	/**
	 * 创建空的度量对象
	 */
	public Metric() {
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// Apart from identity, only metrics with a positive resultIndex on both sides can be
		// equal. Those are metrics computed from a result column, as opposed to compound
		// definitions.
		if (resultIndex < 1 || !(obj instanceof Metric)) {
			return false;
		}
		Metric metric = (Metric) obj;
		if (metric.resultIndex < 1) {
			// 不是计算的维
			return false;
		}
		// Name, field cluster and word names are ignored. Two metrics with resultIndex 2 and 3,
		// the same function text and the same dimension objects in the same order compare equal.
		if (!this.function.equals(metric.function)) {
			return false;
		}

		// Dimensions are matched position by position using ==, so the arrays must hold the very
		// same Field objects. Equal-looking copies do not match.
		if (this.inherentDims != null) {
			int dcount = this.inherentDims.length;
			if (metric.inherentDims == null
					|| metric.inherentDims.length != dcount) {
				return false;
			}
			for (int i = 0; i < dcount; i++) {
				if (this.inherentDims[i] != metric.inherentDims[i]) {
					return false;
				}
			}
		} else {
			if (metric.inherentDims != null) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * 获取名称
	 * @return 名称
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置名称
	 * @param name 名称
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 获取别名
	 * @return 别名
	 */
	public String getAliasName() {
		return name;
	}
	
	/**
	 * 获取对应的维度
	 * @return null
	 */
	public Field getDim() {
		return null;
	}

	public Units getUnits() {
		return null;
	}

	/**
	 * 获取数据类型,1=数值型
	 * @return 数据类型
	 */
	public int getDataType() {
		return 1;
	}

	/**
	 * 获取字段集名字
	 * @return 字段集名字
	 */
	public String getFieldClusterName() {
		return fieldClusterName;
	}

	/**
	 * 设置字段集名字
	 * @param fieldClusterName 字段集名字
	 */
	public void setFieldClusterName(String fieldClusterName) {
		this.fieldClusterName = fieldClusterName;
	}

	/**
	 * 获取对应的度量维列表
	 * @return 度量维列表
	 */
	public List<String> getInherentDimNameList() {
		return inherentDimNameList;
	}

	/**
	 * 设置对应的度量维列表
	 * @param inherentDimNameList 度量维列表
	 */
	public void setInherentDimNameList(List<String> inherentDimNameList) {
		this.inherentDimNameList = inherentDimNameList;
	}

	/**
	 * 获取函数
	 * @return 函数
	 */
	public String getFunction() {
		return function;
	}

	/**
	 * 设置函数
	 * @param function 函数
	 */
	public void setFunction(String function) {
		this.function = function;
	}

	/**
	 * 获取函数所在的结果列下标
	 * @return 结果列下标
	 */
	public int getResultIndex() {
		return resultIndex;
	}

	/**
	 * 设置函数所在的结果列下标
	 * @param resultIndex 结果列下标
	 */
	public void setResultIndex(int resultIndex) {
		this.resultIndex = resultIndex;
	}
	
	/**
	 * 获取度量词串
	 * @return 度量词串，多个用,分隔
	 */
	public String getMetricWordNames() {
		return metricWordNames;
	}

	/**
	 * 设置度量词串
	 * @param metricWordNames 度量词串，多个用,分隔
	 */
	public void setMetricWordNames(String metricWordNames) {
		this.metricWordNames = metricWordNames;
	}

	/**
	 * 获取引用的其他度量列表
	 * @return 度量列表
	 */
	public List<String> getRefFieldViewNames() {
		return refFieldViewNames;
	}

	/**
	 * 设置引用的其他度量列表
	 * @param refFieldViewNames 引用的其他度量列表
	 */
	public void setRefFieldViewNames(List<String> refFieldViewNames) {
		this.refFieldViewNames = refFieldViewNames;
	}
	
	/**
	 * 获取所属的基表
	 * @return 所属的基表
	 */
	public TableView getTableView() {
		return tableView;
	}

	/**
	 * 设置所属的基表
	 * @param tv 所属的基表
	 */
	public void setTableView(TableView tv) {
		tableView = tv;
	}

	/**
	 * 获取引用的度量（复合度量才有）
	 * @return FieldView[] 引用的度量列表
	 */
	public FieldView[] getFieldViews() {
		return fieldViews;
	}

	/**
	 * 设置引用的度量（复合度量才有）
	 * @param fieldViews 引用的度量列表
	 */
	public void setFieldViews(FieldView[] fieldViews) {
		this.fieldViews = fieldViews;
	}
	
	/**
	 * 获取所属字段集
	 * @return 所属字段集
	 */
	public FieldCluster getFieldCluster() {
		return fieldCluster;
	}

	/**
	 * 设置所属字段集
	 * @param fieldCluster 所属字段集
	 */
	public void setFieldCluster(FieldCluster fieldCluster) {
		this.fieldCluster = fieldCluster;
	}
	
	/**
	 * 设置所属字段集与度量维度
	 * @param fieldCluster 所属字段集
	 * @param inherentDims 度量维度
	 */
	public void setFieldCluster(FieldCluster fieldCluster, Field[] inherentDims) {
		this.fieldCluster = fieldCluster;
		// The cluster and dims are stored before any resolution. With null dims the method returns
		// with inherentFields and inherentFieldLevels untouched.
		this.inherentDims = inherentDims;
		if (inherentDims == null) {
			return;
		}
		//所有的维度只有在这儿生成
		int dcount = inherentDims.length;
		inherentFields = new FieldView[dcount];
		inherentFieldLevels = new LevelFunction[dcount];
		// fieldCluster must be non-null here. View order matters: each view is tested for an exact
		// dim match and then for a level relation before the next view is tried, so an earlier
		// hierarchical match wins over a later exact one.
		FieldView[] fieldViews = fieldCluster.getFieldViews();
		for (int d = 0; d < dcount; d++) {
			Field inherentDim = inherentDims[d];
			boolean isFound = false;
			for (FieldView fieldView : fieldViews) {
				Field fieldDim = fieldView.getDim();
				if (fieldDim == inherentDim) {
					inherentFields[d] = fieldView;
					isFound = true;
					break;
				} else {
					// A non-null level means this view's dim relates to the inherent dim only
					// through a level. The view is used and the level stored, while exact matches
					// leave the level slot null.
					LevelFunction level = DQLUtils.getLevel(fieldDim,inherentDim);
					if (level != null) {
						inherentFields[d] = fieldView;
						inherentFieldLevels[d] = level;
						isFound = true;
						break;
					}
				}
			}
			// 找不到说明配置错了
			if (!isFound) {
				// Raised with the key "search.wordConfigError" and the text "table.metric". Slots
				// for dimensions already processed stay filled in the arrays created above.
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage(
						"search.wordConfigError",fieldCluster.getTableName() + '.' + name));
			}

		}
	}
	
	/**
	 * 获取对应的维度数组
	 * @return 如果上面的度量没有引用字段则返回null
	 */
	public Field[] getInherentDims() {
		return inherentDims;
	}
	
	/**
	 * 获取维度字段数组（对应上面的维对应下来）
	 * @return FieldView[]
	 */
	public FieldView[] getInherentFields() {
		return inherentFields;
	}
	
	/**
	 * 获取维度字段的级别数组（对应上面的维对应下来）
	 * @return LevelFunction[]
	 */
	public LevelFunction[] getInherentFieldLevels() {
		return inherentFieldLevels;
	}
	
	/**
	 * 判断是否兼容，也就是维度是完全一致的，指向的DIM是同一个对象
	 * @param metric 另一个度量对象
	 * @return 兼容返回true，否则返回false
	 */
	public boolean isCompaitble(Metric metric) {
		// Null dims are compatible only with null dims. Otherwise the lengths must match and every
		// position must hold the identical Field object, the same rule equals applies.
		if(inherentDims == null) {
			return metric.inherentDims == null;
		}else {
			if(metric.inherentDims == null) {
				return false;
			}
			if (inherentDims.length == metric.inherentDims.length) {
				for (int count = inherentDims.length, i = 0; i < count; i++) {
					if (inherentDims[i] != metric.inherentDims[i]) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 深度克隆度量对象
	 */
	public Object deepClone() {
		// Only configuration values are copied, with both name lists copied into new ArrayLists.
		// The table view, field cluster, field views and resolved dimension arrays stay null until
		// the copy is initialized again.
		Metric metric = new Metric();
		metric.setName(name);
		metric.setFieldClusterName(fieldClusterName);
		if(inherentDimNameList != null) {
			List<String> cloneList = new ArrayList<String>();
			cloneList.addAll(inherentDimNameList);
			metric.setInherentDimNameList(cloneList);
		}
		metric.setFunction(function);
		metric.setResultIndex(resultIndex);
		metric.setMetricWordNames(metricWordNames);
		if(refFieldViewNames != null) {
			List<String> cloneRefList = new ArrayList<String>();
			cloneRefList.addAll(refFieldViewNames);
			metric.setRefFieldViewNames(cloneRefList);
		}
		return metric;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The write order is: version byte, name, cluster name, dimension-name list, function,
		// resultIndex as an int, word names, reference list. readExternal must mirror this order
		// exactly.
		out.writeByte(1); //版本号
		out.writeObject(name);
		out.writeObject(fieldClusterName);
		out.writeObject(inherentDimNameList);
		out.writeObject(function);
		out.writeInt(resultIndex);
		out.writeObject(metricWordNames);
		out.writeObject(refFieldViewNames);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		in.readByte(); //版本号
		name = (String)in.readObject();
		fieldClusterName = (String)in.readObject();
		inherentDimNameList = (List<String>)in.readObject();
		function = (String)in.readObject();
		resultIndex = in.readInt();
		metricWordNames = (String)in.readObject();
		refFieldViewNames = (List<String>)in.readObject();
	}
	
	/**
	 * 构建对象
	 * @param jo JSONObject，包含所有信息的Json对象
	 */
	public Metric(JSONObject jo) {
		if( jo == null ){
			return;
		}
		name = getString(jo,NAME_KEY);
		fieldClusterName = getString(jo,FIELD_CLUSTER_NAME_KEY);
		try{
			// Each list is created only after its array has been read. A missing or unreadable
			// array therefore leaves that list null, and a bad element stops filling it partway.
			JSONArray ja = jo.getJSONArray(INHERENT_DIM_NAME_LIST_KEY);
			if(ja != null){
				inherentDimNameList = new ArrayList<String>();
				for(int i=0;i<ja.length();i++){
					inherentDimNameList.add(ja.getString(i));
				}
			}
		}catch(Exception ex){
		}
		function = getString(jo,FUNCTION_KEY);
		resultIndex = getInt(jo,RESULT_INDEX_KEY);
		metricWordNames = getString(jo,METRIC_WORD_NAMES_KEY);
		try{
			JSONArray ja = jo.getJSONArray(REF_FIELD_VIEW_NAMES_KEY);
			if(ja != null){
				refFieldViewNames = new ArrayList<String>();
				for(int i=0;i<ja.length();i++){
					refFieldViewNames.add(ja.getString(i));
				}
			}
		}catch(Exception ex){
		}
	}

	@Override
	public String toJSONString() throws JSONException {
		// The keys match those read by the JSON constructor, so a metric written here can be
		// rebuilt from the output.
		JSONObject jo = new JSONObject();
		jo.put(NAME_KEY,name );
		jo.put(FIELD_CLUSTER_NAME_KEY,fieldClusterName );
		setList(jo,INHERENT_DIM_NAME_LIST_KEY,inherentDimNameList);
		jo.put(FUNCTION_KEY,function );
		jo.put(RESULT_INDEX_KEY,resultIndex );
		jo.put(METRIC_WORD_NAMES_KEY,metricWordNames );
		setList(jo,REF_FIELD_VIEW_NAMES_KEY,refFieldViewNames);
		return jo.toString();
	}
}
