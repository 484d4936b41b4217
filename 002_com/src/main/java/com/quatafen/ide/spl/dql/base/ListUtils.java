/*
 * Static helpers for lists of query metadata objects and for general lists. getListItemByName
 * walks a list and returns the first element of a recognized metadata or physical-table type whose
 * name equals the given name; isExistName builds on it. moveUp and moveDown swap an element with
 * its neighbor in place and return the new index, or -1 when the move cannot be made.
 * getListFromArray copies an array into a new ArrayList.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.dm.query.metadata.AggrItem;
import com.quatafen.dm.query.metadata.ClassItem;
import com.quatafen.dm.query.metadata.DataItem;
import com.quatafen.dm.query.metadata.DimItem;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.ForeignKey;
import com.quatafen.dm.query.metadata.LevelFunction;
import com.quatafen.dm.query.metadata.PseudoTable;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.metadata.TableItem;
import com.quatafen.dm.query.metadata.TableVisibility;
import com.quatafen.dw.PhyTable;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表操作工具类
 *
 */
public class ListUtils {

	/**
	 * 通过名称查找列表中的对象
	 * @param list 列表
	 * @param name 名称
	 * @return found object
	 */
	public static <E> Object getListItemByName(List<E> list, String name) {
		// A null or empty list returns null, the same result as no match.
		if (list == null || list.size() == 0) {
			return null;
		}
		// The instanceof checks run in a fixed order, and the first type that matches decides
		// which name is compared. Elements of none of these types are skipped, and the name
		// comparison is case-sensitive.
		for(E e : list){
			if(e instanceof Table){
				if (((Table) e).getName().equals(name)) {
					return e;
				} 
			}else if(e instanceof PseudoTable){
				if (((PseudoTable) e).getName().equals(name)) {
					return e;
				} 
			}else if(e instanceof AggrItem){
				if (((AggrItem) e).getName().equals(name)) {
					return e;
				} 
			}else if(e instanceof ClassItem){
				if (((ClassItem) e).getName().equals(name)) {
					return e;
				} 
			}else if(e instanceof DataItem){
				if (((DataItem) e).getName().equals(name)) {
					return e;
				} 
			}else if(e instanceof DimItem){
				if (((DimItem) e).getName().equals(name)) {
					return e;
				} 
			}else if(e instanceof Field){
				if (((Field) e).getName().equals(name)) {
					return e;
				} 
			}else if(e instanceof ForeignKey){
				if (((ForeignKey) e).getName().equals(name)) {
					return e;
				} 
			}else if(e instanceof LevelFunction){
				if (((LevelFunction) e).getName().equals(name)) {
					return e;
				} 
			}else if(e instanceof TableItem){
				if (((TableItem) e).getName().equals(name)) {
					return e;
				} 
			}else if(e instanceof TableVisibility){
				if (((TableVisibility) e).getName().equals(name)) {
					return e;
				} 
			}else if(e instanceof PhyTable){
				// Physical tables are matched by getTableName instead of getName.
				if (((PhyTable) e).getTableName().equals(name)) {
					return e;
				} 
			}
		}
		return null;
	}

	/**
	 * 判断列表中是否存在名称为 name 的对象
	 * @param list 列表
	 * @param name 名称
	 * @return 是否存在
	 */
	public static <E> boolean isExistName(List<E> list, String name) {
		// True only when an element of one of the recognized types has exactly this name.
		Object o = getListItemByName(list, name);
		return o != null;
	}

	/**
	 * 将第index个元素上移
	 * @param list 列表
	 * @param index 元素位置
	 * @return 新位置
	 */
	public static <E> int moveUp(List<E> list, int index) {
		// Index 0 cannot move up, and an index outside the list also gives -1, with the list left
		// unchanged. For index 2, the elements at 2 and 1 swap and 1 is returned.
		if (list == null || index >= list.size() || index <= 0){
			return -1;
		}
		E tmp = list.get(index);
		list.set(index, list.get(index - 1));
		list.set(index - 1, tmp);
		return index - 1;
	}

	/**
	 * 将第index个元素下移
	 * @param list 列表
	 * @param index 序号
	 * @return 新位置
	 */
	public static <E> int moveDown(List<E> list, int index) {
		// The last index cannot move down, so a list of size 3 accepts only 0 and 1. Index 1 swaps
		// with 2 and returns 2.
		if (list == null || index >= (list.size() - 1)||index < 0){
			return -1;
		}
		E tmp = list.get(index);
		list.set(index, list.get(index + 1));
		list.set(index + 1, tmp);
		return index + 1;
	}

	/**
	 * 根据数组获取列表
	 * @param array 数组
	 * @return 列表
	 */
	public static List getListFromArray(Object[] array) {
		// A null array gives an empty list rather than null, and elements keep their array order.
		List list = new ArrayList();
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				list.add(array[i]);
			}
		}
		return list;
	}
}
