/*
 * Represents a verb matched over a span of units as a field phrase; its alias is the verb's name
 * and each field's expression is the field's own.
 */
package com.quatafen.dm.query.search;

class VerbPhrase extends AbstractFieldPhrase {

    private VerbWord verbWord;

    public VerbPhrase(Unit[] units, int start, int end, VerbWord verbWord) {
        super(units, start, end);
        this.verbWord = verbWord;
        // The field and table sets are copied from the word only here, so a later setVerbWord does
        // not refresh them.
        fieldSet = verbWord.getFieldSet();
        tableSet = verbWord.getTableSet();
    }

    public VerbWord getVerbWord() {
        return verbWord;
    }

    public void setVerbWord(VerbWord verbWord) {
        this.verbWord = verbWord;
    }

    public int getPositionStyle() {
        return verbWord.getPositionStyle();
    }

    public String toAliasName() {
        return verbWord.getName();
    }

    public String toExpression(FieldView field) {
        return field.getExpString();
    }
}
