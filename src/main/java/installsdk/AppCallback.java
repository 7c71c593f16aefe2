package installsdk;

/**
 * The failure that the install-attribution SDK reports instead of wake-up data when it could not
 * start; a listener that gets one receives no data.
 */
public class AppCallback {
}
