/*
 * The three load states that a Resource can report.
 */
package net.dorrilin.rewrite.util

enum class Status { SUCCESS, ERROR, LOADING }
