/*
 * Keeps a map from string ids to lists of callbacks, guarded by locking on the map itself.
 * register adds a callback under an id and returns it. dispatch posts one task per stored callback
 * to ThreadPools.postOnMain, and each task hands the same object to doAction. unregister drops
 * every callback for an id and returns false when none existed.
 */
package analytics

import app.async.BitmapCallback
import app.util2.AppLogger
import app.util2.ThreadPools

object EventBus{
    val listeners = HashMap<String, MutableList<BitmapCallback<Any>>>()

    private fun invokeAction(cb:BitmapCallback<Any>,obj:Any?){
        cb.doAction(obj)
    }
    fun dispatch(id:String,obj:Any?){
        synchronized(listeners) {
            val cb = listeners.get(id)
            if (cb == null) {
                AppLogger.error(MessageTags.tag,"failed to find listner for id:$id")
                return
            }
            cb.forEach {
                ThreadPools.postOnMain(Runnable {
                    invokeAction(it, obj)
                })
            }
        }
    }

    fun <T:Any>register(id:String, allowdup:Boolean, callback:BitmapCallback<T>):BitmapCallback<T>{
        synchronized(listeners){
            val list = listeners.get(id)?: run {
                val list = ArrayList<BitmapCallback<Any>>()
                listeners.put(id,list)
                list
            }
            // With allowdup false, the id ends up holding only this callback, so two registrations
            // under one id leave just the second.
            if(!allowdup){
                list.clear()
            }
            list.add(callback as BitmapCallback<Any>)
        }
        return callback
    }
    fun unregister(id:String):Boolean{
        synchronized(listeners){
            if(listeners.remove(id) == null){
                AppLogger.error(MessageTags.tag,"failed to unregister listener:$id")
                return false
            }
            return true
        }
    }
}
