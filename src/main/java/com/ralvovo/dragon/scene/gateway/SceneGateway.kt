/*
 * Holds the generic callback type through which scene requests report one result.
 */
package com.ralvovo.dragon.scene.gateway

interface SceneGateway {
    interface ResultCallback<T> {
        fun onResult(result: T)
    }
}
