package app.garnotec.core

/**
 * A signed spending deviation as a whole percentage. The sign is carried by the variant, the
 * magnitude by `percent` (pure).
 */
public sealed interface SpendingProgress
