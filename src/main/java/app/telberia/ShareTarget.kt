package app.telberia

/**
 * Where the application sends shared works (VideoAESnapApplication.provideShareManage).
 */
interface ShareTarget
