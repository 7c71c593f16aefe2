package app.catalog

import app.publish.PublishTemplateTabs
import app.dialog3.SearchLauncher
import app.resource2.ResourceTabs

/**
 * Maps a resource type key from SearchLauncher to the category UI hosted in the fragment's
 * container; templates get their own tab class, every other known type shares ResourceTabs keyed
 * by the type.
 */
class ResourceFragmentFactory :FragmentFactory{
    override fun createFragment(restype: String, frag: FragmentHost): ResourceCategory {
        // Any type not listed here throws IllegalStateException, so a new resource type needs a
        // branch before it can be opened.
        return when(restype){
            SearchLauncher.templateType->PublishTemplateTabs(frag.containerId(),frag.requireActivity())
            SearchLauncher.stickerType->ResourceTabs(SearchLauncher.stickerType,frag.containerId(),frag.requireActivity())
            SearchLauncher.fontType->ResourceTabs(SearchLauncher.fontType,frag.containerId(),frag.requireActivity())
            SearchLauncher.shapeMaskType->ResourceTabs(SearchLauncher.shapeMaskType,frag.containerId(),frag.requireActivity())
            SearchLauncher.greenScreenType->ResourceTabs(SearchLauncher.greenScreenType,frag.containerId(),frag.requireActivity())
            SearchLauncher.audioEffectType-> ResourceTabs(SearchLauncher.audioEffectType,frag.containerId(),frag.requireActivity())
            SearchLauncher.effectType-> ResourceTabs(SearchLauncher.effectType,frag.containerId(),frag.requireActivity())
            SearchLauncher.transitionType->ResourceTabs(SearchLauncher.transitionType,frag.containerId(),frag.requireActivity())
            SearchLauncher.model3dType->ResourceTabs(SearchLauncher.model3dType,frag.containerId(),frag.requireActivity())
            SearchLauncher.particleType->ResourceTabs(SearchLauncher.particleType,frag.containerId(),frag.requireActivity())
            SearchLauncher.iblType->ResourceTabs(SearchLauncher.iblType,frag.containerId(),frag.requireActivity())
            else -> throw  IllegalStateException("unsuport restype:${restype}")
        }
    }

}
