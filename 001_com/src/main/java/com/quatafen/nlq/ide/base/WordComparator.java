/*
 * Orders Word objects by name, kind name or table name, with null entries placed last and an
 * optional reversal of the whole result.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.lexicon.Word;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class WordComparator implements Comparator{

	public static final byte TYPE_NAME = 0;
	public static final byte TYPE_KIND = 1;
	public static final byte TYPE_TABLE = 2;
	public static final byte TYPE_FIELD = 3;
	public static final byte TYPE_TYPE = 4;
	
	protected byte type;

	protected boolean desc;

	public WordComparator( byte type, boolean desc ){
		this.type = type;
		this.desc = desc;
	}
	
	public WordComparator( byte type ){
		this.type = type;
		this.desc = false;
	}

	public int compare(Object o1, Object o2) {
		// Nulls sort after non-null values when ascending, but desc negates this result too, so
		// nulls come first when descending.
		int result = 1;	//null排在后面
		if( o1==null ){
			result = o2==null?0:1;
		} else if( o2 == null ){
			result = -1;
		} else {
			Word w1 = (Word) o1;
			Word w2 = (Word) o2;
			String s1,s2;
			switch(type){
			case TYPE_NAME:
				// Name order is the Word class's own compareTo.
				result = w1.compareTo(w2);
				break;
			case TYPE_KIND:
  	    	    s1 = GMQuery.getWordTypeName(w1);
  	    	    s2 = GMQuery.getWordTypeName(w2);
			    if( s1==null ){
			    	result = s2==null?0:1;
			    } else if( s2 == null ){
			    	result = -1;
			    } else {
			    	// Uses the default-locale Collator, so order follows locale rules rather than
			    	// raw character codes.
			    	result = Collator.getInstance(Locale.getDefault()).compare(s1, s2);
			    }
				break;
			case TYPE_TABLE:
  	    	    s1 = GMQuery.getWordTableName(w1);
  	    	    s2 = GMQuery.getWordTableName(w2);
			    if( s1==null ){
			    	result = s2==null?0:1;
			    } else if( s2 == null ){
			    	result = -1;
			    } else {
			    	result = Collator.getInstance(Locale.getDefault()).compare(s1, s2);
			    }
				break;  
		        
			// TYPE_FIELD, TYPE_TYPE and unknown types leave result at 1 for every non-null pair.
			default:// shouldn't be here.
			}
		}		
		return desc?-result:result;
	}
}
