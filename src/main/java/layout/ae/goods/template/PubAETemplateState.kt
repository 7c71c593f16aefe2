/*
 * Serializable state of one template publish job; FST's @Version tags let fields be absent in
 * older serialized data.
 */
package layout.ae.goods.template

import org.nustaq.serialization.annotations.Version

data class PubAETemplateState(val item: AETemplateItem, val templateDir: String, val workId:String, val status: Int,
                              var time: Long, @Version(1) var isUpdateTemplate: Boolean = false, @Version(66) var localFileToUpload:List<Pair<String,String>>)
