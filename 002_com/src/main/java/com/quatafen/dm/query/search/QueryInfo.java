/*
 * Carries the result of one search for output: the words as JSON, plus either a display statement
 * and DQL or an error message, all combined into one object text by toJSON.
 */
package com.quatafen.dm.query.search;

import com.quatafen.dm.query.dql.DQLUtils;

public class QueryInfo {

	 private String wordsJSON;
	 private String displayStatement;
	 private String dql;
	 private String errorMessage;
	 
	 public QueryInfo(PhraseAnalyzer phraseAnalyzer, String dql, String displayStatement) {
		wordsJSON = phraseAnalyzer.getWordsJSON();
		this.displayStatement = displayStatement;		
		this.dql = dql;
	 }
	 
	 public QueryInfo(String wordsJSON, String dql, String displayStatement) {
		 this.wordsJSON = wordsJSON;
		 this.displayStatement = displayStatement;		
		 this.dql = dql;
	 }
	 
	 /**
	  * Error form: displayStatement and dql remain null.
	  */
	 public QueryInfo(String wordsJSON, String errorMessage) {
		 this.wordsJSON = wordsJSON;
		 this.errorMessage = errorMessage;
	 }
	 
	 public String getDisplayStatement() {
		 return displayStatement;
	 }
	 
	 public void setDisplayStatement(String displayStatement) {
		 this.displayStatement = displayStatement;
	 }
	 
	 public String getDql() {
		 return dql;
	 }
	 
	 public void setDql(String dql) {
		 this.dql = dql;
	 }
	 
	 public String getErrorMessage() {
		 return errorMessage;
	 }
	 
	 public void setErrorMessage(String errorMessage) {
		 this.errorMessage = errorMessage;
	 }
	 
	 /**
	  * wordsJSON is inserted as-is, while the three string fields go through
	  * DQLUtils.toJSONString; the keys are written without quotes, giving text shaped like
	  * {words:...,displayStatement:...,dql:...,error:...}.
	  */
	 public String toJSON() {
	        StringBuffer sb = new StringBuffer(4096);
	        sb.append("{words:");
	        sb.append(wordsJSON);
	        sb.append(",displayStatement:");
	        sb.append(DQLUtils.toJSONString(displayStatement));
	        sb.append(",dql:");
	        sb.append(DQLUtils.toJSONString(dql));
	        sb.append(",error:");
	        sb.append(DQLUtils.toJSONString(errorMessage));
	        sb.append('}');
	        return sb.toString();
	 }
}
