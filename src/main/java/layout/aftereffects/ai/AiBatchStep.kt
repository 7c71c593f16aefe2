package layout.aftereffects.ai

import com.google.gson.JsonObject

/** One command of an AI edit batch, with the optional name later steps use to refer to what it creates. */
data class AiBatchStep(val command: JsonObject, val bind: String?)
