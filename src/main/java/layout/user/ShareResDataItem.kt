/*
 * Describes one shared resource file (id, title, name, size) and assigns it a category string from
 * ResourceDirectories based on its extension or file name. setTypeByFileExt fills type, and
 * getTypeShowName and the is* checks read it back, so type stays empty until the setter runs or a
 * value is passed in. The class is Serializable so it can be stored or passed as a whole object.
 */
package layout.user

import android.content.Context
import app.apprentice.ResourceDirectories
import app.util2.ImageTypeUtils
import com.elrirel.R
import com.elrirel.utils.FontManager
import java.io.Serializable
import layout.aftereffects.ui.works.WorksFragment

class ShareResDataItem (var id : String, var title : String, var fileName : String, var fileSize : Long, var type : String = "") :
    Serializable {
    /**
     * No-argument form with empty strings, zero size and the default empty type.
     */
    constructor() : this("", "", "", 0L)

    // 按文件扩展名设置类型
    fun setTypeByFileExt(ext : String)
    {
        // Branches are tested in order and the first match wins, so an extension matching the
        // first branch never reaches the svg or font checks.
        if (WorksFragment.isHaeExtension(ext))
        {
            type = ResourceDirectories.aeProjectDir
        }
        else if (ext.equals("svg"))
        {
            type = ResourceDirectories.svgDir
        }
        else if (FontManager.isSupportedExtension(ext))
        {
            type = ResourceDirectories.fontDir
        }
        else if (ImageTypeUtils.isImageFile(fileName))
        {
            // The image and video checks look at fileName, not at ext, so they depend on the
            // stored name rather than on the argument.
            type = ResourceDirectories.imageDir
        }
        else if (ImageTypeUtils.isVideoFile(fileName))
        {
            type = ResourceDirectories.videoDir
        }
        else if (ext.equals("heff") || ext.equals("teff"))
        {
            type = ResourceDirectories.effectDir
        }
        else
        {
            // Anything unmatched gets the literal "unknown", which getTypeShowName maps to the
            // unknown label through its final else.
            type = "unknown"
        }
    }

    /**
     * Maps the stored type to a display label, using string resources except for SVG, which uses a
     * fixed text.
     */
    fun getTypeShowName(context: Context) : String
    {
        if (type.equals(ResourceDirectories.aeProjectDir))
        {
            return context.getString(R.string.reshare_type_aeproj)
        }
        else if (type.equals(ResourceDirectories.fontDir))
        {
            return context.getString(R.string.reshare_type_font)
        }
        else if (type.equals(ResourceDirectories.imageDir))
        {
            return context.getString(R.string.image)
        }
        else if (type.equals(ResourceDirectories.videoDir))
        {
            return context.getString(R.string.video)
        }
        else if (type.equals(ResourceDirectories.svgDir))
        {
            return "SVG"
        }
        else if (type.equals(ResourceDirectories.effectDir))
        {
            return context.getString(R.string.search_effect)
        }
        else
        {
            return context.getString(R.string.reshare_type_unknown)
        }
    }

    fun isAEProject() : Boolean
    {
        return type.equals("aeproject")
    }

    // 是否是字体
    fun isFont() : Boolean
    {
        return type.equals(ResourceDirectories.fontDir)
    }

    fun isImage() : Boolean
    {
        return type.equals(ResourceDirectories.imageDir)
    }

    fun isSVG() : Boolean
    {
        return type.equals(ResourceDirectories.svgDir)
    }

    fun isVideo() : Boolean
    {
        return type.equals(ResourceDirectories.videoDir)
    }
}
