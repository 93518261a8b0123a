/*
 * Lock brands, with OTHER covering any brand not named.
 */
package com.ralvovo.dragon.innovateCda.model

enum class LockBrand {
    HOME8,
    AEOTEC,
    KWIKSET,
    PHILIO,
    SCHLAGE,
    VISION,
    YALE,
    OTHER,
}
