package com.ralvovo.dragon.scene.gateway

interface SceneGateway {
    /**
     * Single-method callback that hands back one result of type T for a request.
     */
    interface Callback2<T> {
        fun onResult(result: T)
    }
}
