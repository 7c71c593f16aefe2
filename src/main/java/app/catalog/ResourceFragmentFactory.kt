/*
 * Maps a resource type string from SearchLauncher to the tab controller that fills a
 * ResourceTabFragment's container. Templates get PublishTemplateTabs. The ten other listed types
 * all get ResourceTabs, parameterised by that same type. Every controller receives the fragment's
 * container id and its hosting activity.
 */
package app.catalog

import app.publish.PublishTemplateTabs
import app.dialog3.SearchLauncher
import app.resource2.ResourceTabs

class ResourceFragmentFactory :DataCreatorFactory{
    override fun create(restype: String, frag: ResourceTabFragment): ResourceCategory {
        // when compares by equality against the SearchLauncher constants, and an unlisted type
        // throws IllegalStateException instead of returning a default. requireActivity means the
        // fragment must already be attached when create is called.
        return when(restype){
            SearchLauncher.templateType->PublishTemplateTabs(frag.fragmentContainerId,frag.requireActivity())
            SearchLauncher.stickerType->ResourceTabs(SearchLauncher.stickerType,frag.fragmentContainerId,frag.requireActivity())
            SearchLauncher.fontType->ResourceTabs(SearchLauncher.fontType,frag.fragmentContainerId,frag.requireActivity())
            SearchLauncher.shapeMaskType->ResourceTabs(SearchLauncher.shapeMaskType,frag.fragmentContainerId,frag.requireActivity())
            SearchLauncher.greenScreenType->ResourceTabs(SearchLauncher.greenScreenType,frag.fragmentContainerId,frag.requireActivity())
            SearchLauncher.audioEffectType-> ResourceTabs(SearchLauncher.audioEffectType,frag.fragmentContainerId,frag.requireActivity())
            SearchLauncher.effectType-> ResourceTabs(SearchLauncher.effectType,frag.fragmentContainerId,frag.requireActivity())
            SearchLauncher.transitionType->ResourceTabs(SearchLauncher.transitionType,frag.fragmentContainerId,frag.requireActivity())
            SearchLauncher.model3dType->ResourceTabs(SearchLauncher.model3dType,frag.fragmentContainerId,frag.requireActivity())
            SearchLauncher.particleType->ResourceTabs(SearchLauncher.particleType,frag.fragmentContainerId,frag.requireActivity())
            SearchLauncher.iblType->ResourceTabs(SearchLauncher.iblType,frag.fragmentContainerId,frag.requireActivity())
            else -> throw  IllegalStateException("unsuport restype:${restype}")
        }
    }

}
