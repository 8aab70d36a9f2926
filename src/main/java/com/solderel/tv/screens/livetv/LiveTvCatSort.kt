package com.solderel.tv.screens.livetv

/** Sort modes for the category panel. */
enum class LiveTvCatSort { DEFAULT, AZ, ZA, COUNT, CUSTOM }
