/*
 * Hands out a component's services by id: GetService returns a still-reachable cached service or
 * asks the subclass's onCreateService for one, and Load stores the factory weakly so getFactory
 * returns null once the factory is collected.
 */
package com.elrirel.services;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public abstract class BaseComponent implements IComponent {
    HashMap<String, WeakReference<IService>> mSid2Service = new HashMap<String, WeakReference<IService>>();
    protected WeakReference<IComponentFactory> mFactory;

    @Override
    public IService GetService(String serviceID) {
        // Lookup and creation share the map's lock, so service requests on one component run one
        // at a time; a service whose canReUse is false is never cached and is created again on
        // every call.
        synchronized (mSid2Service) {
            WeakReference<IService> service = mSid2Service.get(serviceID);
            if (service != null) {
                IService retservice = service.get();
                if (retservice != null)
                    return retservice;
            }
            IService retservice = onCreateService(serviceID);
            if (retservice != null) {
                if (retservice.canReUse())
                    mSid2Service.put(serviceID, new WeakReference<IService>(retservice));
                return retservice;
            }
            return null;
        }
    }

    public abstract IService onCreateService(String serviceId);

    @Override
    public void Load(IComponentFactory componentFactory) {
        mFactory = new WeakReference<IComponentFactory>(componentFactory);
    }

    public abstract void OnLoad();

    public IComponentFactory getFactory() {
        return mFactory.get();
    }

}
