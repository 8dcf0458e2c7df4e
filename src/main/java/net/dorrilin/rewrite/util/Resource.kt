/*
 * Loading and success carry no message while error carries one, and any state may carry data,
 * which may be null.
 */
package net.dorrilin.rewrite.util

/** A value with its load state. */
class Resource<out T>(val status: Status, val data: T?, val message: String?) {
    companion object {
        fun <T> success(data: T?) = Resource(Status.SUCCESS, data, null)
        fun <T> error(message: String?, data: T?) = Resource(Status.ERROR, data, message)
        fun <T> loading(data: T?) = Resource(Status.LOADING, data, null)
    }
}
