package com.quatafen.nlq.lexicon;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 指标词，可能是度量、维度、度量表达式
 */
public class MetricWord extends Word {
	private static final long serialVersionUID = 1L;
	/**
	 * 指标名
	 */
	private String metricName;

	/**
	 * 所属基表名
	 */
	private String tableName = null;
		
	/**
	 * 所属的指标实体
	 */
	private Metric metric;
	
	private static final String METRIC_NAME_KEY="metricName";

	/**
	 * 创建空的指标词
	 */
	public MetricWord() {
	}
	
	/**
	 * 构建指标词
	 * @param name 指标词名
	 */
	public MetricWord(String name) {
		super(name);
	}

	/**
	 * 获取所属基表名
	 * @return 所属基表名
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * 设置所属基表名
	 * @param tableName 所属基表名
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * 获取指标词类型
	 * @return 指标词
	 */
	public String getWordType() {
		return "指标词";
	}
	
	/**
	 * 深度克隆指标词
	 */
	public Object deepClone() {
		MetricWord word = new MetricWord();
		super.cloneWord(word);
		word.setMetricName(metricName);
		word.setTableName(tableName);
		return word;
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		// The table name is neither serialized nor read from JSON, so it is null after either kind
		// of loading.
		in.readByte(); //版本号
		metricName = (String)in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1); //版本号
		out.writeObject(metricName);
	}
	
	/**
	 * 构建对象
	 * @param jo JSONObject，包含所有信息的Json对象
	 */
	public MetricWord(JSONObject jo) {
		if( jo == null ){
			return;
		}
		super.setJSONObject(jo);
		metricName = getString(jo,METRIC_NAME_KEY);
	}

	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(METRIC_NAME_KEY, metricName);
		return jo.toString();
	}

	/**
	 * 是否字段集列（表达式列），用于外部类来取Field
	 * @return  字段集列返回true，否则返回false
	 */
	public boolean isAggrField() {
		// Always true for a metric word.
		return true;
	}
	
	/**
	 * 获取指标对应的基表
	 * @return 基表
	 */
	public TableView getTableView() {
		// Throws NullPointerException while no metric has been set.
		return metric.getTableView();
	}

	/**
	 * 获取字段集
	 * @return 字段集
	 */
	public FieldCluster getFieldCluster() {
		return metric.getFieldCluster();
	}

	/**
	 * 获取指标名
	 * @return 指标名
	 */
	public String getMetricName() {
		return metricName;
	}

	/**
	 * 设置指标名
	 * @param metricName 指标名
	 */
	public void setMetricName(String metricName) {
		this.metricName = metricName;
	}

	/**
	 * 获取所属的指标实体
	 * @return 所属的指标实体
	 */
	public Metric getMetric() {
		return metric;
	}

	/**
	 * 设置所属的指标实体
	 * @param metric 所属的指标实体
	 */
	public void setMetric(Metric metric) {
		this.metric = metric;
	}
}
