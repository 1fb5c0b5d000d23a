/*
 * Reports a tapped list item by its adapter position; PlayerActivity's episode grid uses it.
 */
package com.torverio.pocket

interface OnItemClickListener {
    fun onItemClick(position: Int)
}
