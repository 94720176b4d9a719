package com.fenrilin.api.renren.connect.common;

/**
 * The constructor stores nothing from its argument; subclasses do their own parsing.
 */
public abstract class ResponseBean {

	/**
	 * Construct ResponseBean with JSON string
	 * @param string
	 */
	public ResponseBean(String string){
		
	}
	
}
