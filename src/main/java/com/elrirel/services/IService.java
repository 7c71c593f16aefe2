package com.elrirel.services;

import androidx.annotation.Keep;

/**
 * A service is handed out by a component, which keeps it for reuse only when canReUse returns
 * true.
 */
@Keep
public interface IService {
	/**
	 * Whether the instance is reusabe and could be cached.
	 *
	 * @return reusabe or false
	 */
	public boolean canReUse();

	/**
	 * Return the service's ID, in order to get specific function service
	 * on the component side.
	 *
	 * @return service's id.
	 * @see IComponent
	 */
	public String serviceID();
}
