package app.render

/**
 * One load of a GLB asset: the file it is read from and the builder generation that asked for
 * it. Equal paths of different generations are different loads, so a load that finishes for an
 * older generation can be told apart from the current one.
 */
data class AssetSource(val path: String?, val generation: Long)
