package com.garnonix.qurankarim_warch;

/**
 * The state of a playlist storage or expander task. CANCELLED may be set from another thread.
 */
public enum TaskState {
    /**
     * Only PENDING moves to RUNNING. PlaylistStorage never overwrites CANCELLED with an end state.
     */
    PENDING,
    RUNNING,
    FINISHED,
    FAILED,
    CANCELLED
}
