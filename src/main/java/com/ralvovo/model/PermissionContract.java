/*
 * Empty package-private interface; PermissionHelper implements it, and it declares nothing.
 */
package com.ralvovo.model;

interface PermissionContract {

}
