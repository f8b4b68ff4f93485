/*
 * Tells whether a video-on-demand item is a movie or a series.
 */
package org.veltevio.flamingosdk.enums

enum class VodType {
    MOVIE,
    SERIES
}
