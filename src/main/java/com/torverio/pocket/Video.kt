/*
 * One episode's id, paid flag, sort position and type. needPay is true only for a type-1 episode
 * the user has not paid for.
 */
package com.torverio.pocket

data class Video(
    val id: Long,
    var currentUserPaid: Boolean,
    val sortId: Long,
    val typeId: Long
) {
    val needPay: Boolean
        get() {
            return typeId == 1L && currentUserPaid == false
        }
}
