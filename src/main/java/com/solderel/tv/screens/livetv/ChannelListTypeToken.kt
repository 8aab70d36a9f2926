/*
 * Captures the List<Channel> type for Gson deserialization.
 */
package com.solderel.tv.screens.livetv

import com.google.gson.reflect.TypeToken
import com.solderel.tv.data.model.Channel

/**
 * Subclassing keeps the generic argument despite type erasure.
 */
class ChannelListTypeToken : TypeToken<List<Channel>>()
