/*
 * Service-side drama detail. likeCount, currentUserSub and currentUserLike are var so
 * PlayerActivity can update them after a confirmed like or follow.
 */
package com.torverio.pocket

data class XDrama(
    val id: Long,
    val title: String,
    var likeCount: Long,
    val subCount: Long,
    val playVideoInfoCount: Long,
    var currentUserSub: Boolean,
    var currentUserLike: Boolean,
    val playVideoInfoList: List<Video>,
    val currentUserPlayVideoInfo: Video
)
