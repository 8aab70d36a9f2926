/*
 * Gives Gson the runtime type List<TvProfile> so each array element decodes as TvProfile.
 */
package com.solderel.tv.data.storage

import com.google.gson.reflect.TypeToken

class ProfilesType : TypeToken<List<TvProfile>>()
