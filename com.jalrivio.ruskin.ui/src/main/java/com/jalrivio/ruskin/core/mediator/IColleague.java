package com.jalrivio.ruskin.core.mediator;

/*****************************************************
 * Colleague interface that contains a notification
 * handler.
 * 
 * If you plan on getting notifications from the
 * mediator, you'll need to implement this interface
 * on your Listener class.
 ******************************************************/
public interface IColleague {
	
	/**
	 * Called for every request its mediator dispatches; filtering by request type is left to the
	 * implementer.
	 */
	void performRequest(IRequest request);
	
}
