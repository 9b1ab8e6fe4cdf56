/*
 * Identifies a title to load. As a data class, requests with equal id and type are equal, which
 * load relies on.
 */
package vod

import entities.Category

data class VodLoadRequest(val vodId: Long, val type: Category.Type)
