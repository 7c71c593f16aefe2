package app.geometry

/**
 * Per-node helper a perf-tracker node is created with; the node holds one and calls nothing on
 * it.
 */
class Calculator
