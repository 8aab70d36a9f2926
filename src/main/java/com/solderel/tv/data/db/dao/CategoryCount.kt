/*
 * Row shape for grouped queries: a group name and its channel count.
 */
package com.solderel.tv.data.db.dao

data class CategoryCount(val name: String, val count: Int)
