package com.elrirel.services;

import androidx.annotation.Keep;

/**
 * Component represent a function unit, it can register itself to the IComponentFactory,
 * and dispatch to other components through IComponentFactory.
 */
@Keep
public interface IComponent {

	/**
	 * Get service interface by serviceID.
	 *
	 * @param serviceID id of the component supporting unique service.
	 *
	 * @return service
	 *         object if GetService success. @see IService
	 */
	public IService GetService(String serviceID);

	/**
	 * Load opration, called by IComponentFactory after new the component object.
	 */
	public void Load(IComponentFactory componentFactory);

}
