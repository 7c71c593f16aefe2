/*
 * Pairs a scene host with its manager and size token. Both release and use hand it back through
 * releaseLease, and use does so in finally even when f throws.
 */
package animation.keyframe

class SceneLease(private val manage: SceneManager, private val token: SceneSizeToken, val scene: SceneHost) {

    fun release() {
        manage.releaseLease(token, scene)
    }

    fun <T> use(f: (SceneHost) -> T): T? {
        try {
            return f(scene)
        } finally {
            manage.releaseLease(token, scene)
        }
    }
}
