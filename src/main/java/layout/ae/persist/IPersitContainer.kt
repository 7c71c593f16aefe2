package layout.ae.persist

/**
 * Children are saved and loaded in two kinds: fast layers hold in-memory content, json layers hold
 * file content.
 */
interface IPersitContainer {
    /*
    * prepare child fast layer,it's content is not file content
    * */
    fun  loadChildFast(persist: ILayerStorage)
    /*
    *
    * prepare child json layer to memory,it's content is file content
    * */
    fun loadChildJson(persist: ILayerStorage)

    /*
       * save child fast layer,it's content is not file content
       * */
    fun saveChildFast(persist : ILayerStorage,forceSave : Boolean)
    /*
    *
    * save child json layer,it's content is file content
    * */
    fun saveChildJson(persist: ILayerStorage,forceSave : Boolean)
}
