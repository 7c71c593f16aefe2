package app.media.renderer

/**
 * Marks a settings screen whose preview asks whether to keep the sound: while one is on top, a
 * preview with playable audio first shows the sound priority dialog.
 */
interface ScreenEffect
