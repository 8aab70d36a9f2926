/*
 * Gson type token that lets a string-to-string map decode with its generic types.
 */
package com.solderel.tv.screens.livetv

import com.google.gson.reflect.TypeToken

internal class LoadCatMapType : TypeToken<Map<String, String>>()
