package app.calsario

/**
 * Log tag visible across app.calsario, used when createControl gets an unmatched name.
 */
val TAG = "MappingPropertiesModel"
