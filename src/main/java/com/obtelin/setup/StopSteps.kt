package com.obtelin.setup

// Sentinel: step kritis gagal → setup DIHENTIKAN.
internal class StopSteps(msg: String) : Exception(msg)
