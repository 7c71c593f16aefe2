/*
 * String keys naming profile fields such as image, name and gender.
 */
package analytics

object ProfileKeys {
    val imageKey = "image"
    val qqGroupKey = "qqgroup"
    val nameKey = "name"
    val noticeKey = "notice"
    val genderKey = "gender"
}
