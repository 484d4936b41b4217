/*
 * A phrase of one or more unknown values (quoted strings) that is tied to fields through a limit
 * phrase and compared with a relation word. canCombine and combineValue merge another unknown
 * phrase with the same relation word into this one's value list. setLimitPhrase narrows the
 * candidate fields to string-typed ones. toPhraseInfo, toWhere and toHavingString then build
 * expressions; several values are joined with && or || by conjunction type.
 */
package com.quatafen.dm.query.search;

import java.util.ArrayList;
import java.util.List;

/**
 * 未知词
 * 
 */
class UnknownPhrase extends AbstractValuePhrase {
    /**
     * Values in sentence order; it starts with the constructor's word and grows only through
     * combineValue.
     */
    private ArrayList<UnknownWord> wordList = new ArrayList<UnknownWord>();

    public UnknownPhrase(Unit[] units, int start, int end, UnknownWord unknownWord) {
        super(units, start, end);
        wordList.add(unknownWord);
    }

    // newInstance专用
    public UnknownPhrase(UnknownPhrase phrase) {
        super(phrase);
        // The list is copied so that later combines on the new instance leave this phrase's values
        // unchanged; the word objects themselves are shared.
        this.wordList = new ArrayList<UnknownWord>(phrase.wordList);
    }

    public AbstractValuePhrase newInstance() {
        return new UnknownPhrase(this);
    }

    public boolean canCombine(Phrase another) {
        if (another instanceof UnknownPhrase) {
            UnknownPhrase unknownPhrase = (UnknownPhrase) another;
            // Relation words are compared by reference; two phrases with no relation word (both
            // null) can combine.
            if (relationWord != unknownPhrase.relationWord) { return false; }
            return true;
        }
        return false;
    }

    public void combineValue(Phrase another) {
        UnknownPhrase unknownPhrase = (UnknownPhrase) another;
        // Takes over the other phrase's end position and appends its values. The cast requires a
        // phrase that canCombine accepted.
        this.setEnd(unknownPhrase.getEnd());
        wordList.addAll(unknownPhrase.wordList);
    }

    public void checkValidity() {
        // A null fieldSet here means no field was ever attached, e.g. no successful
        // setLimitPhrase, and the unknown word is reported by name.
        if (fieldSet == null) {
            String name = wordList.get(0).getName();
            throw new SearchException("未知的词：" + name);
        }
    }

    // 设置限制值
    public boolean setLimitPhrase(Phrase phrase) {
        // Only the first limit phrase is accepted; later calls return false.
        if (limitPhrase != null) { return false; }

        fieldSet = phrase.getFieldSet();
        FieldView[] fieldViews = Analyzer.isect(fieldSet,
                Lexicon.DATATYPE_STRING);
        // A result with a different array reference is treated as a narrowed set. If it is null or
        // empty the limit is rejected and limitPhrase stays null, though fieldSet already holds
        // the phrase's fields.
        if (fieldViews != fieldSet) { // 修改了fieldSet
            if (fieldViews == null || fieldViews.length == 0)
                return false;
            fieldSet = fieldViews;
            tableSet = Analyzer.getTableSet(fieldViews);
        } else {
            tableSet = phrase.getTableSet();
        }
        limitPhrase = phrase;

        return true;
    }

    // 转换表达式
    public List<PhraseInfo> toPhraseInfo(TableWord tableWord) {
        ArrayList<UnknownWord> wordList = this.wordList;
        RelationWord relationWord = this.relationWord;

        FieldView[] fields = Analyzer.isect(tableWord.getTable(), fieldSet);
        List<PhraseInfo> result = new ArrayList<PhraseInfo>(fields.length);

        int valueCount = wordList.size();
        AggrWord aggrWord = getAggrWord();
        boolean isAggr = (aggrWord != null);

        // aliasName comes from a FieldPhrase limit when there is one; otherwise it comes from the
        // first field, and that value is kept for the later fields in the loop.
        String aliasName = null;
        if (limitPhrase instanceof FieldPhrase) {
            aliasName = ((FieldPhrase) limitPhrase).toAliasName();
        }

        // A single value gives one plain expression per field.
        if (valueCount == 1) {
            String value = wordList.get(0).getName();
            for (FieldView field : fields) {
                if (aliasName == null) {
                    aliasName = field.getAliasName();
                }

                String fieldExp = getLimitExpression(field);
                String exp = Analyzer.toExpression(fieldExp, relationWord,
                        value);

                PhraseInfo phraseInfo = new PhraseInfo(this, exp, isAggr);
                phraseInfo.addFieldExp(fieldExp, aliasName);
                setUnitFieldView(phraseInfo, field);
                result.add(phraseInfo);
            }

            return result;
        }

        // 拼接要作为一个子表达式
        String conj;
        // Conjunction type 0 gives &&, any other gives ||. Example: values x and y with type 1
        // give (exp x)||(exp y) for each field.
        if (getConjType() == 0) {
            conj = "&&";
        } else {
            conj = "||";
        }

        for (FieldView field : fields) {
            if (aliasName == null) {
                aliasName = field.getAliasName();
            }

            StringBuffer sb = new StringBuffer();
            String fieldExp = getLimitExpression(field);
            for (int i = 0; i < valueCount; ++i) {
                if (i > 0)
                    sb.append(conj);

                String value = wordList.get(i).getName();
                String exp = Analyzer.toExpression(fieldExp, relationWord,
                        value);
                sb.append('(').append(exp).append(')');
            }

            PhraseInfo phraseInfo = new PhraseInfo(this, sb.toString(), isAggr);
            phraseInfo.addFieldExp(fieldExp, aliasName);
            setUnitFieldView(phraseInfo, field);
            result.add(phraseInfo);
        }
        return result;
    }

    // 产生where语句
    public PhraseInfo toWhere(FieldView aggrField) {
        // Aggregate phrases give no where clause; nor do they when no field of fieldSet relates to
        // aggrField.
        if (isAggr()) { return null; }

        FieldView field = Analyzer.getRelationField(fieldSet, aggrField);
        if (field == null) { return null; }

        int valueCount = wordList.size();
        String fieldExp = field.getExpString();

        if (valueCount == 1) {
            String value = wordList.get(0).getName();
            fieldExp = Analyzer.toExpression(fieldExp, relationWord, value);

            PhraseInfo phraseInfo = new PhraseInfo(this, fieldExp, false);
            setUnitFieldView(phraseInfo, field);
            return phraseInfo;
        }

        // 拼接要作为一个子表达式
        String conj;
        if (getConjType() == 0) {
            conj = "&&";
        } else {
            conj = "||";
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < valueCount; ++i) {
            if (i > 0)
                sb.append(conj);

            String value = wordList.get(i).getName();
            String exp = Analyzer.toExpression(fieldExp, relationWord, value);
            sb.append('(').append(exp).append(')');
        }

        PhraseInfo phraseInfo = new PhraseInfo(this, sb.toString(), false);
        setUnitFieldView(phraseInfo, field);
        return phraseInfo;

    }

    // 产生having语句，不使用pis中的where表达式
    public String toHavingString(PhraseInfo[] pis) {
        // The having expression compares the limit field's alias, not its raw expression, so
        // limitPhrase must be a FieldPhrase or the cast fails.
        int valueCount = wordList.size();

        FieldPhrase field = (FieldPhrase) limitPhrase;
        String fieldExp = field.toAliasName(); // 别名字段

        if (valueCount == 1) {
            String value = wordList.get(0).getName();
            return Analyzer.toExpression(fieldExp, relationWord, value);
        }

        // 拼接要作为一个子表达式
        String conj;
        if (getConjType() == 0) {
            conj = "&&";
        } else {
            conj = "||";
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < valueCount; ++i) {
            if (i > 0)
                sb.append(conj);

            String value = wordList.get(i).getName();
            String exp = Analyzer.toExpression(fieldExp, relationWord, value);
            sb.append('(').append(exp).append(')');
        }
        return sb.toString();
    }

    /**
     * Values are joined with '、' when there is no conjunction word, else with the conjunction word
     * between spaces. The relation word and then the limit phrase go before or after by position
     * style. Example: values a and b, no conjunction, left-style relation "=" give "= a、b".
     */
    public String toString() {
        String value = null;
        for (UnknownWord valueWord : wordList) {
            if (value == null) {
                value = valueWord.getName();

            } else if (conjWord == null) {
                value += '、' + valueWord.getName();

            } else {
                value += ' ' + conjWord.getName() + ' ' + valueWord.getName();

            }
        }

        if (relationWord != null) {
            if (relationWord.getPositionStyle() == Word.PS_RIGHT) {
                value += ' ' + relationWord.getName();
            } else {
                value = relationWord.getName() + ' ' + value;
            }
        }

        if (limitPhrase != null) {
            if (limitPhrase.getPositionStyle() == Word.PS_RIGHT) {
                value += ' ' + limitPhrase.toString();
            } else {
                value = limitPhrase.toString() + ' ' + value;
            }
        }

        return value;
    }

    public void setUnitFieldView(PhraseInfo phraseInfo, FieldView fieldView) {
        // Delegates to the limit phrase, which must already be set.
        limitPhrase.setUnitFieldView(phraseInfo, fieldView);
    }

    public boolean isSameFieldFilter(Phrase phrase) {
        if (phrase instanceof UnknownPhrase) {
            // Returns true when the two limit phrases are the same, compared by reference.
            return (limitPhrase == ((UnknownPhrase) phrase).limitPhrase);
        }
        return false;
    }

    /**
     * Any unknown phrase counts as the same filter type, whatever its field or values.
     */
    public boolean isSameTypeFilter(Phrase phrase) {
        return (phrase instanceof UnknownPhrase);
    }
}
