/*
 * Gson type token that keeps the List<Movie> element type, so a cached movie list can be read
 * back.
 */
package com.solderel.tv.screens.movies

import com.google.gson.reflect.TypeToken

class CachedMoviesType : TypeToken<List<Movie>>() {}
