/*
 * Four constants whose ordinal values follow declaration order, from IDLE at zero to ERROR at
 * three.
 */
package com.solderel.tv.lib

enum class SearchCacheStatus {
    IDLE,
    WARMING,
    READY,
    ERROR
}
