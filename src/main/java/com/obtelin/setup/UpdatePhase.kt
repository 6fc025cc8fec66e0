/*
 * Update flow phases: checking, downloading, verifying, ready, installing, plus up-to-date and
 * error.
 */
package com.obtelin.setup

enum class UpdatePhase { IDLE, CHECKING, DOWNLOADING, VERIFYING, READY, INSTALLING, UP_TO_DATE, ERROR }
