package com.obtelin.ticket.platform

import java.io.File

/** Dossier de données de l'application, sous le dossier de l'utilisateur ; créé au besoin. */
fun desktopDataDir(): File =
    File(System.getProperty("user.home"), ".obtelin-setup").apply { mkdirs() }
