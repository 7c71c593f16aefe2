/*
 * A store of typed values under string keys, with a version number and an init/close lifecycle.
 */
package layout.ae.persist

interface IStringPersist {
    fun init()

    fun getVersion() : Int

    fun close()

    fun  deleteByKey(key :String)

    fun<T> getValue(key :String,tClass : Class<T>) : T?

    fun<T> putValue(key:String, value: T) : Boolean
}
