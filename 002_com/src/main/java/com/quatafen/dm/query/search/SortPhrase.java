/*
 * Holds one sort term from a parsed query: the matched SortWord and an optional count text,
 * turning the word's order into a direction keyword and the pair into display text.
 */
package com.quatafen.dm.query.search;

class SortPhrase extends Phrase {
    private SortWord sortWord;
    private String countParam;

    public SortPhrase(Unit[] units, int start, int end, SortWord sortWord, String countParam) {
        super(units, start, end);
        this.sortWord = sortWord;
        this.countParam = countParam;
    }

    public SortPhrase(SortWord sortWord) {
        this.sortWord = sortWord;
    }

    public SortWord getSortWord() {
        return sortWord;
    }

    public void setSortWord(SortWord sortWord) {
        this.sortWord = sortWord;
    }

    public String getCountParam() {
        return countParam;
    }

    public void setCountParam(String countParam) {
        this.countParam = countParam;
    }

    /**
     * Only ASC maps to " asc "; DESC and any other value give " desc ", both padded with a space
     * on each side.
     */
    public String getOrder() {
        if (sortWord.getOrder() == SortWord.ASC) return " asc ";
        else return " desc ";
    }

    public String toString() {
        if (countParam == null) {
            return sortWord.getName();
        } else {
            // The count follows the name with no separator, so name "top" and count "5" give
            // "top5".
            return sortWord.getName() + countParam;
        }
    }
}
