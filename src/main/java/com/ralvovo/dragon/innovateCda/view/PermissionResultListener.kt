/*
 * Callback receiving the permissions of a request along with that request's string id.
 */
package com.ralvovo.dragon.innovateCda.view

interface PermissionResultListener {
    fun onPermissionsResult(permissions: Array<String>, requestId: String)
}
