package com.jalrivio.ruskin.core.mediator;

import com.jalrivio.ruskin.data.dataset.IDataset;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one ViewMediator per key, such as a dataset. Mediators are created on demand and disposed
 * when their key is removed.
 */
public class MediatorManager {
	
	private static MediatorManager instance = null;	
	private Map<Object, ViewMediator> mediatorMap = new HashMap<Object, ViewMediator>();
		
	private MediatorManager(){	
		
	}
	
	/**
	 * Created on the first call; every later call returns the same instance.
	 */
	public static MediatorManager getInstance() {
		
			if (instance == null){
				instance = new MediatorManager();
			}
			return instance;
	}
	
	/**
	 * @return the mediator associated with the key.
	 */
	public ViewMediator getMediator(Object key){
		ViewMediator mediator = mediatorMap.get(key);
		  // Unknown keys get a new mediator, so this never returns null.
		  if (mediator == null) {
		  	mediator = createMediator(key);	
		  }
		  return mediator;
	}
	
	/**
	 * Creates a new mediator and associated it with the key.
	 */
	private ViewMediator createMediator(Object key) {
		ViewMediator mediator = new ViewMediator();
		mediatorMap.put(key, mediator);
		return mediator;
	}
	
	
	/**
	 * Removes the mediator associated with the key.
	 */
	public void removeMedator(Object key){
		  ViewMediator mediator = mediatorMap.get(key);
		  // A key with no mediator is allowed, because disposeMediator skips null.
		  disposeMediator(mediator);
		  mediatorMap.remove(key);
	}
	
	/**
	 * Disposes the mediator's resource
	 * @param mediator
	 */
	private void disposeMediator(ViewMediator mediator){
		if (mediator != null){
			mediator.dispose();
		}
	}

	public void registryUpdated() {
	}
	
	public void datasetAdded (IDataset dataset){
		// A dataset was added. We have to add an entry for it.
		createMediator(dataset);	
	}
	
	public void datasetRemoved (IDataset dataset){
		// A dataset was removed. Its entry is dropped.
		removeMedator(dataset);
	}
	

	/**
	 * Clears everything
	 */
	public void dispose() {
			Collection<ViewMediator> mediatorCollection = mediatorMap.values();
			for (ViewMediator mediator : mediatorCollection ){
				disposeMediator(mediator);
			}
			// Global colleagues are shared by all mediators, so they are cleared once here rather
			// than per mediator.
			ViewMediator.clear();
			mediatorMap.clear();
	}

	
}
