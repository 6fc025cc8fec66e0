package com.obtelin.setup

/**
 * Constat sur le portail : un niveau et un texte.
 */
data class PortalIssue(val level: Int, val text: String)
