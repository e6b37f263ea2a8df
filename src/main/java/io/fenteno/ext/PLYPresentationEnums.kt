package io.fenteno.ext

/** How a presentation view ended, handed to its result handler with the plan bought, if any. */
enum class PLYProductViewResult { PURCHASED, CANCELLED, RESTORED }

/**
 * The only mode; its name travels in the view's arguments.
 */
enum class PLYPresentationDisplayMode { DEFAULT }

enum class PLYHeaderButtonAlignment { LEADING, TRAILING, CENTER }
