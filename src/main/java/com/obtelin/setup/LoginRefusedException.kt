package com.obtelin.setup

/** Exception levée quand la connexion est refusée pour une raison diagnostiquée. */
class LoginRefusedException(val diagnosis: LoginDiagnosis) : Exception(diagnosis.message)
