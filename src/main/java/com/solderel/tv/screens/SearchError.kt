package com.solderel.tv.screens

private enum class SearchError { NONE, NO_RESULTS, NETWORK, UNEXPECTED }
