/*
 * Builds one self-contained HTML commissioning report from a router audit, the chosen options, the
 * applied steps, an optional speed result and an optional network map. The html method first
 * renders each block as a string: the step rows, a table of key facts and an optional detailed
 * network section. It then splices these blocks into a single template with inline CSS. Option
 * values win over audited values whenever they are set, and audited values or computed defaults
 * fill the gaps. Every text taken from the inputs passes through esc before insertion.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.setup.RouterAutoSetup
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Rapport de mise en service en HTML autonome (ouvrable dans un navigateur, sans dépendance). */
object Report {
  /**
   * The ampersand is replaced first so the entities added by the later replacements are not
   * escaped again; for example "a<b" becomes "a&lt;b", not "a&amp;lt;b".
   */
  private fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

  fun html(
      a: RouterAutoSetup.Audit,
      o: RouterAutoSetup.Options,
      steps: List<RouterAutoSetup.Step>,
      speed: SpeedResult?,
      host: String,
      net: NetMap? = null,
  ): String {
    // The date comes from the local clock at the moment of the call, formatted as day/month/year
    // hours:minutes.
    val date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
    // This count drives both the badge colour and the badge text: zero gives the success label,
    // and any other number n gives "n point(s) à revoir".
    val failed = steps.count { it.status == RouterAutoSetup.StepStatus.FAILED }
    val rows =
        steps.joinToString("\n") { s ->
          val (icon, cls) =
              when (s.status) {
                // The class values ok, ko and skip match the tr.ok, tr.ko and tr.skip rules in the
                // style block; any other status gets an ellipsis and the skip styling.
                RouterAutoSetup.StepStatus.DONE -> "✓" to "ok"
                RouterAutoSetup.StepStatus.FAILED -> "✗" to "ko"
                RouterAutoSetup.StepStatus.SKIPPED -> "–" to "skip"
                else -> "…" to "skip"
              }
          // A blank detail on a skipped step is shown as already in place; a blank detail on any
          // other status stays empty.
          val d = s.detail.ifBlank { if (s.status == RouterAutoSetup.StepStatus.SKIPPED) "Déjà en place" else "" }
          "<tr class=\"$cls\"><td class=\"i\">$icon</td><td>${esc(s.title)}</td><td>${esc(d)}</td></tr>"
        }
    val gw = o.gateway.ifBlank { a.lanAddress?.substringBefore('/').orEmpty() }
    // This pair is only used when the options leave the pool start or end blank.
    val pool = RouterAutoSetup.defaultPool(gw)
    // The label/value pairs render in this fixed order, and both sides are escaped.
    val facts =
        listOf(
                "Routeur" to "${a.board} · RouterOS ${a.version}",
                "Nom" to (o.identity.ifBlank { a.identity }),
                "Adresse de gestion" to host,
                "Internet" to "${o.wan ?: a.wan ?: "?"} · ${o.wanMode.name}",
                "Réseau local" to (o.gateway.ifBlank { null }?.let { "$it/24" } ?: a.lanAddress ?: "—"),
                "Plage DHCP" to "${o.poolStart.ifBlank { pool.first }} → ${o.poolEnd.ifBlank { pool.second }}",
                "Ports du pont" to (o.bridgePorts?.sorted()?.joinToString(", ") ?: "automatique"),
                "Wi-Fi" to
                    "${o.ssid.ifBlank { a.ssid.ifBlank { "—" } }} · " +
                        when (o.wifiSecurity) {
                          // Only OPEN and WPA are described; any other security value is reported
                          // as unchanged.
                          RouterAutoSetup.WifiSecurity.OPEN -> "ouvert (portail)"
                          RouterAutoSetup.WifiSecurity.WPA -> "WPA2/WPA3"
                          else -> "sécurité inchangée"
                        },
                "Portail" to (if (o.hotspot) "http://${o.dnsName}" else "non"),
                "Fuseau horaire" to o.timezone,
                "Débit mesuré" to
                    "${speed?.downloadMbps?.let { "%.1f Mb/s".format(it) } ?: "—"}${speed?.latencyMs?.let { " · $it ms" } ?: ""}",
            )
            .joinToString("\n") { (k, v) -> "<tr><th>${esc(k)}</th><td>${esc(v)}</td></tr>" }
    // When no network map is given this is an empty string, so the template just gets an empty
    // line.
    val netHtml =
        if (net == null) ""
        else {
          // All warnings go into a single paragraph joined by middle dots, and the paragraph is
          // omitted when the list is empty.
          val warn =
              if (net.warnings.isEmpty()) ""
              else
                  "<p style=\"color:#c47f00\"><b>À corriger :</b> " +
                      net.warnings.joinToString(" · ") { esc(it) } + "</p>"
          "<h2>État détaillé du réseau</h2>$warn" +
              net.sections.joinToString("") { s ->
                "<h3>${esc(s.title)}</h3><table>" +
                    s.rows.joinToString("") { r ->
                      val c =
                          when (r.state) {
                            // This when has no else branch, so adding a new NetState value means
                            // adding its colour here before the code compiles.
                            NetState.OK -> "#1f9d6f"
                            NetState.WARN -> "#c47f00"
                            NetState.BAD -> "#c0304f"
                            NetState.INFO -> "#7a8799"
                          }
                      "<tr><th><span style=\"color:$c\">●</span> ${esc(r.label)}</th><td>${esc(r.value)}</td></tr>"
                    } +
                    "</table>"
              }
        }
    // The facts, rows and netHtml are already escaped, so they are inserted as raw HTML; only the
    // identity is escaped here.
    return """<!DOCTYPE html><html lang="fr"><head><meta charset="utf-8"><title>Mise en service — ${esc(o.identity.ifBlank { a.identity })}</title>
<style>
body{font-family:Segoe UI,Arial,sans-serif;margin:32px;color:#0a1628;max-width:900px}
h1{margin:0;font-size:26px}.sub{color:#4a5b70;margin:4px 0 24px}
.badge{display:inline-block;padding:6px 14px;border-radius:20px;font-weight:600;color:#fff;background:${if (failed==0) "#1f9d6f" else "#c47f00"}}
table{border-collapse:collapse;width:100%;margin:12px 0 28px}th,td{text-align:left;padding:8px 10px;border-bottom:1px solid #e3e8ee;vertical-align:top}
th{width:34%;color:#4a5b70;font-weight:600}.i{width:28px;font-weight:700;text-align:center}
tr.ok .i{color:#1f9d6f}tr.ko .i,tr.ko td{color:#c0304f}tr.skip .i{color:#7a8799}
h2{font-size:17px;border-left:4px solid #cc1e4a;padding-left:10px}footer{color:#7a8799;font-size:12px;margin-top:30px}
@media print{body{margin:0}}
</style></head><body>
<h1>Rapport de mise en service</h1>
<div class="sub">${esc(o.identity.ifBlank { a.identity })} — $date</div>
<span class="badge">${if (failed == 0) "Configuration réussie" else "$failed point(s) à revoir"}</span>
<h2>Synthèse</h2><table>$facts</table>
<h2>Étapes appliquées</h2><table>$rows</table>
$netHtml
<footer>Généré par ObteLin Setup. Une sauvegarde « obtelin-setup.backup » est conservée sur le routeur (Files).</footer>
</body></html>"""
  }
}
