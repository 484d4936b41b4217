/*
 * Base for phrases that yield a value, with default checks for matching a phrase against an
 * expected type or parameter. By default a phrase is a valid left value unless it is boolean,
 * reports the lexicon's expression type, and refuses a left value pushed into it. isTypeMatch and
 * isMatch compare the expected type with the category from getType, and for normal and ident types
 * also with the value from getValueType.
 */
package com.quatafen.nlp.cmd;

import com.quatafen.nlp.config.EnumType;
import com.quatafen.nlp.config.IType;
import com.quatafen.nlp.config.IdentType;
import com.quatafen.nlp.config.Lexicon;
import com.quatafen.nlp.config.Parameter;

abstract class IValuePhrase extends Phrase {
	public boolean isValidLeftValue() {
		return !isBoolType();
	}

	public boolean hasLeftValuePhrase() {
		return true;
	}

	public boolean setLeftValuePhrase(IValuePhrase phrase) {
		return false;
	}

	public IType getType(Lexicon lexicon) {
		return lexicon.getExpType();
	}

	public abstract IType getValueType();

	public abstract boolean isSameType(IValuePhrase other);

	public boolean isTypeMatch(Lexicon lexicon, IType type) {
		// Checks in order. A null expected type accepts anything but an enum, and a normal type
		// defers to isCompatible on the value type. An identical category type matches, and an
		// expected enum never does. An ident type needs the identical value type, and any other
		// type accepts a non-enum phrase.
		IType phraseType = this.getType(lexicon);
		if (type == null) {
			return !(phraseType instanceof EnumType);//表达式中不能使用枚举值，只有条件中才能使用
		} else if (type.isNormalType()) {
			IType dataType = this.getValueType();
			return type.isCompatible(dataType);
		} else if (type == phraseType) {
			return true;
		} else if (type instanceof EnumType) {//枚举与所有类型都不匹配
			return false;
		} else if (type instanceof IdentType) {
			if (this.getValueType() == type) {
				return true;
			} else {
				return false;// 第一个参数是ident，且后面的表达式不是约定义的id，则不兼容
			}
		} else {
			return !(phraseType instanceof EnumType);
		}
	}

	// 现在仅仅判断大类比较
	public boolean isMatch(Lexicon lexicon, Parameter parameter) {
		// Tests identity with the parameter's type first and has no normal-type compatibility
		// branch, so it is stricter than isTypeMatch for normal types.
		IType type = parameter.getType();
		IType phraseType = this.getType(lexicon);
		if (type == phraseType) {
			return true;
		} else if (type == null) {
			return !(phraseType instanceof EnumType);
		} else if (type instanceof EnumType) {
			return false;
		} else if (type instanceof IdentType) {
			if (this.getValueType() == type) {
				return true;
			} else {
				return false;// 第一个参数是ident，且后面的表达式不是约定义的id，则不兼容
			}
		} else {
			return !(phraseType instanceof EnumType);
		}
	}
}
