package com.jalrivio.ruskin.core.mediator;

import java.util.List;

/****************************************************
 * Interface used to request service(s) from another
 * listener.
 * 
 *****************************************************/
public interface IRequest {

	/**
	 * The selectionObject hold the information associated with
	 * the request.
	 */
	List<Object> getSelectionObject();

	/**
	 * 
	 * @return an object identifying the object that sent
	 *         this request.
	 */
	Object getSource();

	/**
	 * 
	 * @return the request type.
	 */
	Request.RequestType getType();
	
}
