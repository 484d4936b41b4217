/*
 * Drives column statistics over a DMDataColReader in up to two passes, calling hook methods that
 * subclasses fill in for each data type. The first pass reads recordCount values and feeds each
 * one to the missing-count and max/min/sum hooks, and to the importance, cardinality and point
 * hooks unless they are masked off. statisticsFirst then derives the first-pass results. A second
 * pass runs only when traTimes is at least 2; it rereads the column for the deviation hook, which
 * needs the first-pass mean. Results collect in one DMStaColValue that initValue resets, so an
 * instance can be reused across calls.
 */
package com.quatafen.dm.table;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Column基本统计算法，衍生类与具体工程强相关
 * 
 *
 *
 */
public class DMStaColStatistics {
	protected DMStaColumn column;
	protected DMStaColValue value = new DMStaColValue();
	protected int recordCount = 0;
	protected BigDecimal total = new BigDecimal(0.0);
	protected int missCount = 0;
	protected double sdTempCount = 0;
	protected double skTempCount = 0;

	public DMStaColStatistics(DMStaColumn c) {
		column = c;
		// The record count is fixed at construction, and the first pass reads exactly this many
		// values.
		recordCount = (int) c.getRecordCount();
	}

	public DMStaColValue statistics(int traTimes, int ignoreMark) throws IOException, Exception {
		DMDataColReader reader = null;
		try {
			initValue();
			// start first
			reader = new DMDataColReader(column);
			for (int i = 0; i < recordCount; i++) {
				Object obj = reader.next();
				// Bits of ignoreMark turn hooks off: 1 for importance, 4 for cardinality, 64 for
				// points and 512 for the second-pass deviations. The missing-count and max/min/sum
				// hooks always run.
				if (0 == (1 & ignoreMark))
					statisticsImp(obj);
				statisticsMiss(obj);
				statisticsMaxMinAvg(obj);
				if (0 == (4 & ignoreMark))
					statisticsCard(obj);
				if (0 == (64 & ignoreMark))
					statisticsPoint(obj);
			}
			value.miss = missCount;

			statisticsFirst();
			// With a single pass, value is returned here; the reader's read lock is released below.
			if (traTimes < 2 || 0 == traTimes) {
				return value;
			}

			// The first reader is finished before a new reader starts again from the first record.
			reader.finish();
			reader = null;
			reader = new DMDataColReader(column);
			// start second
			for (int i = 0; i < column.getRecordCount(); i++) {
				Object obj = reader.next();
				if (0 == (512 & ignoreMark))
					statisticsSdSk(obj);
			}

			statisticsSecond();
			return value;
		} finally {
			if (null != reader)
				reader.finish();
		}
	}

	/**
	 * Resets each result and accumulator; subclasses call this and then reset their own fields.
	 */
	protected void initValue() {
		value.imp = 0;
		value.miss = 0;
		value.min = 0;
		value.max = 0;
		value.avg = 0;
		value.card = 0;
		value.cardValues.clear();
		value.lwquar = 0;
		value.median = 0;
		value.upquar = 0;
		value.sd = 0;
		value.sk = 0;
		total = new BigDecimal(0.0);
		missCount = 0;
		sdTempCount = 0;
		skTempCount = 0;
	}

	protected void statisticsImp(Object obj) {

	}

	protected void statisticsMiss(Object obj) {
		if (null == obj)
			missCount++;
	}

	protected void statisticsCard(Object obj) {
		if (null == obj)
			return;
		// Searches the values seen so far using equals, so duplicates and nulls never raise card.
		for (int i = 0; i < value.cardValues.size(); i++) {
			if (value.cardValues.get(i).equals(obj)) {
				return;
			}
		}
		value.cardValues.add(obj);
		value.card++;
	}

	protected void statisticsMaxMinAvg(Object obj) {
	}

	protected void statisticsPoint(Object obj) {

	}

	// 必须在max min后，不然基本算法不能整合
	protected void statisticsSdSk(Object obj) {
	}

	/**
	 * Runs after the first pass, when missCount and the first-pass sums are final.
	 */
	protected void statisticsFirst() {

	}

	protected void statisticsSecond() {

	}
}
