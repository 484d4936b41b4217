/*
 * Helpers shared by the help tree: a completeness test that decides whether a lexicon object gets
 * a node, and the choice of an entry's display name.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.common.StringUtils;
import com.quatafen.nlp.config.EnumItem;
import com.quatafen.nlp.config.Function;
import com.quatafen.nlp.config.Method;
import com.quatafen.nlp.config.Parameter;
import com.quatafen.nlp.config.TableField;

import java.util.List;

/**
 * 帮助树的公用函数
 */
class NlpHelpUtil {
	private NlpHelpUtil() {
	}

	/**
	 * 词库对象是否完整，不完整的对象不显示在帮助树中：函数、方法、参数和表字段要有ID，
	 * 枚举值要有常数词名称
	 */
	static boolean isNodeComplete(Object obj) {
		if (obj instanceof Function) {
			return StringUtils.isValidString(((Function) obj).getId());
		} else if (obj instanceof Method) {
			return StringUtils.isValidString(((Method) obj).getId());
		} else if (obj instanceof Parameter) {
			return StringUtils.isValidString(((Parameter) obj).getId());
		} else if (obj instanceof TableField) {
			return StringUtils.isValidString(((TableField) obj).getId());
		} else if (obj instanceof EnumItem) {
			return StringUtils.isValidString(((EnumItem) obj).getConstWordName());
		}
		// Any other non-null object, such as a text label, counts as complete.
		return obj != null;
	}

	/**
	 * 自然语言名称列表的第一个名称，没有时返回ID
	 */
	static String getFirstName(List<String> names, String id) {
		if (names != null) {
			for (String name : names) {
				if (StringUtils.isValidString(name)) {
					return name;
				}
			}
		}
		// Reached when names is null, empty, or holds no string that passes isValidString; the id
		// returned may itself be null.
		return id;
	}
}
