/*
 * Maps avatar id strings to drawable resources: AVAILABLE_AVATARS generates the ids and
 * avatarResId resolves each one. The two must cover the same set, so adding an avatar means
 * extending both the range and the when branches.
 */
package com.solderel.tv.screens

import com.solderel.tv.R

/**
 * Pads the number to two digits, so 7 becomes "av_07" and 30 stays "av_30", giving 30 ids in
 * ascending order.
 */
val AVAILABLE_AVATARS: List<String> = (1..30).map { "av_" + it.toString().padStart(2, '0') }

/**
 * Matches exact strings only, so unpadded or out-of-range ids such as "av_7" or "av_31" give null.
 */
fun avatarResId(avatarId: String): Int? =
    when (avatarId) {
        "av_01" -> R.drawable.av_01
        "av_02" -> R.drawable.av_02
        "av_03" -> R.drawable.av_03
        "av_04" -> R.drawable.av_04
        "av_05" -> R.drawable.av_05
        "av_06" -> R.drawable.av_06
        "av_07" -> R.drawable.av_07
        "av_08" -> R.drawable.av_08
        "av_09" -> R.drawable.av_09
        "av_10" -> R.drawable.av_10
        "av_11" -> R.drawable.av_11
        "av_12" -> R.drawable.av_12
        "av_13" -> R.drawable.av_13
        "av_14" -> R.drawable.av_14
        "av_15" -> R.drawable.av_15
        "av_16" -> R.drawable.av_16
        "av_17" -> R.drawable.av_17
        "av_18" -> R.drawable.av_18
        "av_19" -> R.drawable.av_19
        "av_20" -> R.drawable.av_20
        "av_21" -> R.drawable.av_21
        "av_22" -> R.drawable.av_22
        "av_23" -> R.drawable.av_23
        "av_24" -> R.drawable.av_24
        "av_25" -> R.drawable.av_25
        "av_26" -> R.drawable.av_26
        "av_27" -> R.drawable.av_27
        "av_28" -> R.drawable.av_28
        "av_29" -> R.drawable.av_29
        "av_30" -> R.drawable.av_30
        else -> null
    }
