/*
 * Supplies the byte-specific hooks for the two passes in DMStaColStatistics. The first pass tracks
 * max, min and a long sum over non-null values, and collects every value, nulls included, for
 * quantiles. statisticsFirst computes the mean and picks quartiles from the sorted list. The
 * second pass sums squared and cubed deviations from that mean to give standard deviation and
 * skewness.
 */
package com.quatafen.dm.table;

import com.quatafen.dm.Sequence;

/**
 * byte的基本统计，和具体工程强相关
 * 
 *
 *
 */
public class DMStaColByteStatistics extends DMStaColStatistics {
	Sequence points = new Sequence();
	byte maxValue;
	byte minValue;
	long sum;
	double mean;
	double sdSum;
	double skSum;

	public DMStaColByteStatistics(DMStaColumn c) {
		super(c);
	}

	protected void initValue() {
		super.initValue();
		points.clear();
		// Max and min start at the opposite extremes, so the first non-null value replaces both.
		maxValue = Byte.MIN_VALUE;
		minValue = Byte.MAX_VALUE;
		sum = 0;
		sdSum = 0;
		skSum = 0;
	}

	/**
	 * Null values are skipped here and are left out of the count when the mean is computed.
	 */
	protected void statisticsMaxMinAvg(Object obj) {
		if (null == obj)
			return;
		Byte data = (Byte) obj;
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
		Byte data = (Byte) obj;
		sdSum += (data - mean) * (data - mean);
		skSum += Math.pow(data - mean, 3);
	}

	protected void statisticsFirst() {
		value.max = new Byte(maxValue);
		value.min = new Byte(minValue);
		// The mean covers non-null values only; 10 records with 2 nulls and a sum of 40 give 5.0.
		mean = (double) sum / (recordCount - missCount);
		value.avg = new Double(mean);
		points.sort("");
		if (0 != points.length()) {
			// Positions use the full record count, nulls included; 10 records pick entries 2, 5
			// and 7.
			value.upquar = points.get(recordCount / 4);
			value.median = points.get(recordCount / 2);
			value.lwquar = points.get(recordCount * 3 / 4);
		}
	}

	protected void statisticsSecond() {
		// Standard deviation divides by n-1, where n counts non-null values; skewness divides the
		// cubed sum by sd cubed and by the same n-1.
		value.sd = Math.sqrt(sdSum / (recordCount - missCount - 1));
		value.sk = skSum / Math.pow(value.sd, 3) / (recordCount - missCount - 1);
	}
}
