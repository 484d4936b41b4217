/*
 * Supplies the int-specific hooks for the two-pass statistics. The first pass tracks max and min,
 * adds non-null values into a long sum, and collects every value for quantiles. statisticsFirst
 * derives a double mean and the quartile points. The second pass sums squared and cubed deviations
 * from that mean to give standard deviation and skewness.
 */
package com.quatafen.dm.table;

import com.quatafen.dm.Sequence;

/**
 * int的基本统计，和具体工程强相关
 * 
 *
 *
 */
public class DMStaColIntStatistics extends DMStaColStatistics {
	Sequence points = new Sequence();
	int maxValue;
	int minValue;
	/**
	 * A long sum does not overflow the way an int would when many large ints are added.
	 */
	long sum;
	double mean;
	double sdSum;
	double skSum;

	
	public DMStaColIntStatistics(DMStaColumn c) {
		super(c);
	}

	protected void initValue() {
		super.initValue();
		points.clear();
		maxValue = Integer.MIN_VALUE;
		minValue = Integer.MAX_VALUE;
		sum = 0;
		sdSum = 0;
		skSum = 0;
	}

	protected void statisticsMaxMinAvg(Object obj) {
		if (null == obj)
			return;
		Integer data =  (Integer) obj;
		if (data > maxValue)
			maxValue = data;
		if (data < minValue)
			minValue = data;
		sum += data;
	}

	protected void statisticsPoint(Object obj) {
		points.add(obj);
	}

	protected void statisticsSdSk(Object obj) {
		if (null == obj)
			return;
		Integer data = (Integer) obj;
		sdSum += (data - mean) * (data - mean);
		skSum += Math.pow(data - mean, 3);
	}

	protected void statisticsFirst() {
		value.max = new Integer(maxValue);
		value.min = new Integer(minValue);
		// The cast to double keeps the fraction; a sum of 7 over 2 non-null values gives 3.5.
		mean = (double) sum / (recordCount - missCount);
		value.avg = new Double(mean);
		points.sort("");
		if (0 != points.length()) {
			// Quartile indices use recordCount, nulls included; 12 records pick 3, 6 and 9.
			value.upquar = points.get(recordCount / 4);
			value.median = points.get(recordCount / 2);
			value.lwquar = points.get(recordCount * 3 / 4);
		}
	}

	protected void statisticsSecond() {
		// Divides by the non-null count minus 1 for the sample standard deviation.
		value.sd = Math.sqrt(sdSum / (recordCount - missCount - 1));
		value.sk = skSum / Math.pow(value.sd, 3) / (recordCount - missCount - 1);
	}
}
