package com.elrirel.services;

import androidx.annotation.Keep;

/**
 * It represent program components manager, alse the comuunicate gate,
 * all components have to register to IComponentFactory, and commnicate with each other
 * through IComponentFactory
 */
@Keep
public interface IComponentFactory {

	/**
	 * Load and init a component by componentID
	 *
	 * @param componentID
	 *             id of the component which to be load
	 * @return component object if LoadComponet OK, invoke GetService to get the actual service, null if
	 * componentID not exist. @see IComponent
	 */
	public IComponent LoadComponet(String componentID);

	/**
	 * Helper method to get service object by componentID and serviceID.
	 *
	 * @param componentID component's id
	 * @param serviceID service's id
	 *
	 * @return service
	 *         object if success. @see IService
	 */
	 public IService LoadService(String componentID,String serviceID);

	 /**
	  * Register component's class, Component will be load at runtime.
	  *
	  * @param componentID id of the component to register, be careful to manage id
	  * each component
	  * @param theclass component's class, if null nothing is registered.
	  */
	 public void RegisterComponent(final String componentID,final Class<? extends IComponent> theclass);

	 /**
	  * Unregister component
	  *
	  * @param componentID which component to unregister
	  */
	 public void UnregisterComponent(String componentID);

}
