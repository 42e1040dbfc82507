/*
 * Immutable category tree node that holds nested nodes in children; parentId, the flags and
 * children default to null, false and empty.
 */
package com.drarivik.app.model

data class CategoryNode(
    val id: String,
    val slug: String,
    val titleRu: String,
    val titleEn: String,
    val icon: String,
    val parentId: String? = null,
    val isMutualHelp: Boolean = false,
    val requiresSpecialModeration: Boolean = false,
    val children: List<CategoryNode> = emptyList(),
)
