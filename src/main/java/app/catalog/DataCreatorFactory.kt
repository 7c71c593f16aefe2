/*
 * Contract for building a ResourceCategory from a resource type and a fragment.
 */
package app.catalog

interface DataCreatorFactory {
    fun create(restype: String, frag: ResourceTabFragment): ResourceCategory
}
