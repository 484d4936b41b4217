/*
 * Computes date column statistics on epoch milliseconds taken from Date.getTime. The first pass
 * tracks max, min and sum, and stores each timestamp for quantiles, with nulls stored as null.
 * statisticsFirst turns the long results back into Date objects. The second pass sums squared and
 * cubed deviations from the mean, and standard deviation and skewness stay plain doubles in
 * milliseconds.
 */
package com.quatafen.dm.table;

import com.quatafen.dm.Sequence;

import java.util.Date;

/**
 * Date的基本统计，和具体工程强相关
 * 
 *
 *
 */
public class DMStaColDateStatistics extends DMStaColStatistics {
	Sequence points = new Sequence();
	long maxValue;
	long minValue;
	long sum;
	long mean;
	double sdSum;
	double skSum;

	public DMStaColDateStatistics(DMStaColumn c) {
		super(c);
	}

	protected void initValue() {
		super.initValue();
		points.clear();
		maxValue = 0;
		// The first non-null timestamp always replaces Long.MAX_VALUE as the minimum.
		minValue = Long.MAX_VALUE;
		sum = 0;
		sdSum = 0;
		skSum = 0;
	}

	protected void statisticsMaxMinAvg(Object obj) {
		if (null == obj)
			return;
		Date date = (Date) obj;
		Long data = date.getTime();
		if (data > maxValue)
			maxValue = data;
		if (data < minValue)
			minValue = data;
		sum += data;
	}

	protected void statisticsPoint(Object obj) {
		points.add(null == obj ? null : ((Date) obj).getTime());
	}

	protected void statisticsSdSk(Object obj) {
		if (null == obj)
			return;
		Date date = (Date) obj;
		Long data = date.getTime();
		// The cast makes the multiplication run in double, so squaring a large millisecond
		// difference does not overflow long.
		sdSum += (double) (data - mean) * (data - mean);
		skSum += Math.pow(data - mean, 3);
	}

	protected void statisticsFirst() {
		value.max = new Date(maxValue);
		value.min = new Date(minValue);
		// This is integer division, so the mean is truncated to whole milliseconds; a sum of 7
		// over 2 values gives 3.
		mean = sum / (recordCount - missCount);
		value.avg = new Date(mean);
		points.sort("");
		if (0 != points.length()) {
			// Sorted entries are Long milliseconds and are wrapped back into Date objects.
			value.upquar = new Date(((Long) points.get(recordCount / 4)).longValue());
			value.median = new Date(((Long) points.get(recordCount / 2)).longValue());
			value.lwquar = new Date(((Long) points.get(recordCount * 3 / 4)).longValue());
		}
	}

	protected void statisticsSecond() {
		value.sd = Math.sqrt(sdSum / (recordCount - missCount - 1));
		value.sk = skSum / Math.pow(value.sd, 3) / (recordCount - missCount - 1);
	}
}
