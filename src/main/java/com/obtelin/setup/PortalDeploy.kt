/*
 * Deploys the portal design: the bundled pages filled with the design, sent into the hotspot
 * profile's page folder, which is then made the active one.
 */
package com.obtelin.setup

/** Dépose le portail [d] (pages + témoin) dans le dossier de pages du hotspot et l'active. */
internal suspend fun SetupEngine.deployPortal(d: PortalDesign): String {
    val used = client.listTable("/ip/hotspot").getOrDefault(emptyList()).mapNotNull { it["profile"] }.toSet()
    val profiles = client.listTable("/ip/hotspot/profile").getOrDefault(emptyList())
    val dir = (profiles.filter { it["name"] in used } + profiles).firstNotNullOfOrNull { it["html-directory"]?.ifBlank { null } } ?: "hotspot"
    val files = PortalKit.deployable(d)
    val errors = mutableListOf<String>()
    val (sent, via) = withFiles(errors) { t ->
        files.count { (rel, text) ->
            runCatching { t.put("$dir/$rel", text.toByteArray()) }.onFailure { errors += "$rel : ${it.message}" }.isSuccess
        } to t.name
    }
    return "portail « ${d.business.ifBlank { "Wi-Fi" }} » : $sent/${files.size} fichier(s) déposés dans /$dir par $via\n" +
        activatePortalDir(this, dir) + errors.joinToString("") { "\n• $it" }
}
