/*
 * Checks whether a permission is granted, and asks for it.
 */
package edu.branevia.gicitc.app.platform

interface PermissionRequester {
    fun isGranted(): Boolean
    fun request()
}
