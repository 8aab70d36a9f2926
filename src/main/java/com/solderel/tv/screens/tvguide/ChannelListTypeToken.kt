/*
 * Captures the generic type List<Channel> so Gson can handle channel lists.
 */
package com.solderel.tv.screens.tvguide

import com.google.gson.reflect.TypeToken
import com.solderel.tv.data.model.Channel

class ChannelListTypeToken : TypeToken<List<Channel>>()
