/*
 * Contract that supplies the ShareResourceLauncher used to show shared resources.
 */
package app.goods

interface ShareResourceProvider {
    fun provideShareResourceMakeMoney(): ShareResourceLauncher
}
