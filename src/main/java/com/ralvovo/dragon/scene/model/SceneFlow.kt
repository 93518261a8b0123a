package com.ralvovo.dragon.scene.model

interface SceneFlow {
    /**
     * These are the steps of the scene flow; the enum itself enforces no order between them.
     */
    enum class SceneFlowStep {
        LIST,
        DETAIL,
        DETAIL_NEW,
        FINISH,
    }
}
