package com.jalrivio.ruskin.data.logger2;

import java.util.Map;

/**
 * This interface allows for other classes to have their fields exposed to the dataset for query.
 * 
 */
public interface IDescription {
	
	/**
	 * An implementation of this method builds a map with keys and values based on it's implementation. These keys and values are then passed to the dataset for querying.
	 * @return A map of keys and values of the implementation class fields that will serve as a queryable description.
	 */
	public Map toMap();

}
