package analytics

/**
 * The statistics hook that the application hands out (provideStaticts); DefaultExitListener is
 * its one implementation. No caller asks it for anything yet, so it declares no members.
 */
interface SlotInfo
