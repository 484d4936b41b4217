/*
 * A runtime search error whose getMessage returns its own stored field, so setMessage replaces it
 * and it is null after the no-arg constructor.
 */
package com.quatafen.dm.query.search;

public class SearchException extends RuntimeException{

	private static final long serialVersionUID = 1L;
	private String message;
    
	public SearchException(){
		super();
	}
	
	public SearchException(String message){
		super(message);
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	
}
