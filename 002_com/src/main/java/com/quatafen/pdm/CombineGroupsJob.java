/*
 * Merges one groups result into another as a job: run folds other into result, changing result
 * itself, and getResult waits through join before returning it.
 */
package com.quatafen.pdm;

import com.quatafen.pdm.op.GroupsResult;
import com.quatafen.thread.Job;

/**
 * 把两个分组结果合并为一个的任务
 *
 */
public class CombineGroupsJob extends Job {
	private GroupsResult result;
	private GroupsResult other;

	/**
	 * @param result 合并到的分组结果
	 * @param other 要合并的分组结果
	 */
	public CombineGroupsJob(GroupsResult result, GroupsResult other) {
		this.result = result;
		this.other = other;
	}

	public void run() {
		result.combineGroupsResult(other);
	}

	/**
	 * 等待任务完成，返回合并后的分组结果
	 */
	public GroupsResult getResult() {
		join();
		return result;
	}
}
