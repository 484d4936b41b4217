/*
 * Supplies the long-specific hooks for the two-pass statistics. The first pass tracks max, min and
 * a long sum over non-null values, and collects every value for quantiles. statisticsFirst derives
 * a double mean and the quartile points. The second pass sums squared and cubed deviations from
 * that mean to give standard deviation and skewness.
 */
package com.quatafen.dm.table;

import com.quatafen.dm.Sequence;

/**
 * long的基本统计，和具体工程强相关
 * 
 *
 *
 */
public class DMStaColLongStatistics extends DMStaColStatistics {
	Sequence points = new Sequence();
	long maxValue;
	long minValue;
	long sum;
	double mean;
	double sdSum;
	double skSum;

	public DMStaColLongStatistics(DMStaColumn c) {
		super(c);
	}

	protected void initValue() {
		super.initValue();
		points.clear();
		maxValue = Long.MIN_VALUE;
		minValue = Long.MAX_VALUE;
		sum = 0;
		sdSum = 0;
		skSum = 0;
	}

	protected void statisticsMaxMinAvg(Object obj) {
		if (null == obj)
			return;
		Long data = (Long) obj;
		if (data > maxValue)
			maxValue = data;
		if (data < minValue)
			minValue = data;
		// The running total is itself a long, so it wraps around if the values add up past
		// Long.MAX_VALUE.
		sum += data;
	}

	protected void statisticsPoint(Object obj) {
		points.add(obj);
	}

	protected void statisticsSdSk(Object obj) {
		if (null == obj)
			return;
		Long data = (Long) obj;
		sdSum += (data - mean) * (data - mean);
		skSum += Math.pow(data - mean, 3);
	}

	protected void statisticsFirst() {
		value.max = new Long(maxValue);
		value.min = new Long(minValue);
		// The cast to double keeps the fraction; a sum of 9 over 4 non-null values gives 2.25.
		mean = (double) sum / (recordCount - missCount);
		value.avg = new Double(mean);
		points.sort("");
		if (0 != points.length()) {
			// Quartile indices use recordCount, nulls included; 20 records pick 5, 10 and 15.
			value.upquar = points.get(recordCount / 4);
			value.median = points.get(recordCount / 2);
			value.lwquar = points.get(recordCount * 3 / 4);
		}
	}

	protected void statisticsSecond() {
		// Skewness divides the cubed sum by sd cubed and by the non-null count minus 1.
		value.sd = Math.sqrt(sdSum / (recordCount - missCount - 1));
		value.sk = skSum / Math.pow(value.sd, 3) / (recordCount - missCount - 1);
	}
}
