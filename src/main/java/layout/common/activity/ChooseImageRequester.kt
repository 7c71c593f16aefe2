package layout.common.activity

interface ChooseImageRequester {
    fun setListener(listener: ChooseImageFrom.ImageSourceListener?)
}
