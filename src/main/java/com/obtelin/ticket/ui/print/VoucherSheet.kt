/*
 * The printable sheet of vouchers: one self-contained HTML page (A4 or thermal roll) whose QR
 * codes are drawn in the browser by the inlined qrious script.
 */
package com.obtelin.ticket.ui.print

import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.domain.model.TicketCredentialType
import java.net.URLEncoder
import java.util.Locale

/** The looks a sheet can take; their French labels are shown elsewhere. */
enum class VoucherDesign { CARD, COMPACT, TICKET, PREMIUM, MINIMAL, THERMAL, BUSINESS, HOTEL, STUDIO, ECO }

/** What to add to, or take from, every design. */
data class VoucherPrintOptions(
    val showPrice: Boolean = true,
    val cutGuides: Boolean = false,
    val monochrome: Boolean = false,
    val footer: String = "",
)

/**
 * Builds the page as a single string. BASE, the page size, the design's rules and then the option
 * rules are stacked in that order, so later rules of equal specificity win. One card is written
 * per ticket, then qrious and a loader that draws each canvas from its data-qr URL.
 */
object VoucherSheet {

    /** The page to print: [tickets] in [design], with [qrJs] (qrious) inlined to draw the QR codes. */
    fun render(
        tickets: List<Ticket>,
        business: String,
        currency: String,
        domain: String,
        qrJs: String,
        design: VoucherDesign,
        options: VoucherPrintOptions,
    ): String = buildString {
        // A blank business name falls back to Wi-Fi. It is escaped once here and the result is
        // reused on every card.
        val biz = esc(business.trim().ifBlank { "Wi-Fi" })
        // The domain goes raw into the login URL. It reaches the HTML only in escaped form, in the
        // url line and inside data-qr.
        val host = domain.trim()
        append("<!DOCTYPE html>\n<html lang=\"fr\"><head><meta charset=\"utf-8\"><title>Tickets Wi-Fi</title><style>")
        append(BASE)
        // THERMAL prints on an 80 mm wide page with 3 mm margins; every other design prints on A4
        // with 8 mm margins.
        append(if (design == VoucherDesign.THERMAL) "@page{size:80mm 297mm;margin:3mm}" else "@page{size:A4;margin:8mm}")
        // look() comes after BASE so its rules override the defaults. It also sets --cols, which
        // .grid reads for its column count.
        append(look(design))
        // Cut guides come after look() and use !important, so they beat any design's border and
        // radius. gap:0 makes neighbouring dashed borders touch.
        if (options.cutGuides) append(".grid{gap:0}.card{border:1px dashed #555!important;border-radius:0!important}")
        if (options.monochrome) {
            // Forces black text on white for every card element, overriding even dark designs such
            // as PREMIUM and STUDIO.
            append("body{filter:grayscale(1)}.card,.card *{color:#000!important;background:#fff!important;border-color:#000!important}")
        }
        // The bar shows the ticket count on screen only; BASE hides it under @media print.
        append("</style></head><body>\n<div class=\"bar\">").append(tickets.size).append(" ticket(s) — imprimez avec Ctrl+P</div>\n<div class=\"grid\">\n")
        for (t in tickets) {
            // The QR encodes a login URL with the serial as username and the pin as password, each
            // percent-encoded. The pin is included even for VOUCHER_CODE tickets, where only the
            // serial is printed.
            val url = "http://$host/login?username=${enc(t.serial)}&password=${enc(t.pin)}"
            append("<div class=\"card\"><div class=\"info\"><div class=\"biz\">").append(biz).append("</div>")
            append("<div class=\"plan\">").append(esc(t.code)).append("</div>")
            // VOUCHER_CODE prints only the serial, enlarged by the big class. Any other type
            // prints the serial as user and the pin as password.
            if (t.credentialType == TicketCredentialType.VOUCHER_CODE) {
                field("Code", t.serial, "val big")
            } else {
                field("Utilisateur", t.serial, "val")
                field("Mot de passe", t.pin, "val")
            }
            // A price line appears only for positive prices, so a 0.0 ticket prints none even with
            // showPrice on. With a blank currency the outer trim drops the trailing space, e.g.
            // 1000.0 gives "1000".
            if (options.showPrice && t.price > 0) {
                append("<div class=\"price\">").append(esc("${price(t.price)} ${currency.trim()}".trim())).append("</div>")
            }
            if (options.footer.isNotBlank()) append("<div class=\"foot\">").append(esc(options.footer.trim())).append("</div>")
            append("<div class=\"url\">").append(esc("http://$host")).append("</div></div>")
            // The URL is escaped for the attribute. The browser unescapes it again, so dataset.qr
            // holds the exact URL, & separators included.
            append("<div class=\"side\"><canvas class=\"qr\" width=\"96\" height=\"96\" data-qr=\"").append(esc(url))
            // The stub repeats the serial. BASE hides it, and only TICKET displays it under the
            // QR.
            append("\"></canvas><div class=\"stub\">").append(esc(t.serial)).append("</div></div></div>\n")
        }
        append("</div>\n")
        // qrJs is inlined so the page needs no network. Any </script inside it, matched in any
        // case, becomes <\/script so the code cannot close the tag early. A blank qrJs adds
        // nothing.
        if (qrJs.isNotBlank()) append("<script>").append(qrJs.replace("</script", "<\\/script", ignoreCase = true)).append("</script>\n")
        // Placed at the end of body, so every canvas already exists. Without QRious loaded, the
        // canvases stay empty; otherwise each is drawn at 96 px with level M error correction.
        append("<script>if(typeof QRious!=='undefined')document.querySelectorAll('canvas[data-qr]')")
        append(".forEach(c=>new QRious({element:c,value:c.dataset.qr,size:96,level:'M'}));</script>\n</body></html>\n")
    }

    /**
     * Appends a label and its escaped value. The label is not escaped, so callers pass only fixed
     * text.
     */
    private fun StringBuilder.field(label: String, value: String, cls: String) {
        append("<div class=\"lbl\">").append(label).append("</div><div class=\"").append(cls).append("\">")
        append(esc(value)).append("</div>")
    }

    /** 1000.0 → "1000", 2.5 → "2,50". */
    private fun price(p: Double): String =
        if (p % 1.0 == 0.0 && p < 1e15) p.toLong().toString() else String.format(Locale.FRANCE, "%.2f", p)

    /**
     * URLEncoder writes spaces as +; they are swapped for %20, e.g. "a b" → "a%20b". A literal +
     * in the input is already %2B, so the swap never touches it.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")

    /** Text or attribute value made safe for HTML. */
    private fun esc(s: String): String = buildString(s.length) {
        // Escapes the five HTML-sensitive characters, so both text and double- or single-quoted
        // attribute values are covered. For example, Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;.
        for (ch in s) when (ch) {
            '&' -> append("&amp;"); '<' -> append("&lt;"); '>' -> append("&gt;")
            '"' -> append("&quot;"); '\'' -> append("&#39;"); else -> append(ch)
        }
    }

    /**
     * The styling every design starts from. .grid reads --cols, which only look() sets.
     * print-color-adjust keeps backgrounds when printing.
     */
    private const val BASE =
        "*{box-sizing:border-box;-webkit-print-color-adjust:exact;print-color-adjust:exact}" +
            "body{margin:0;font-family:Arial,Helvetica,sans-serif;color:#111}" +
            ".bar{padding:6px 10px;margin-bottom:8px;background:#fff8d6;border:1px solid #e0d08a;font-size:14px}" +
            "@media print{.bar{display:none}}@media screen{body{padding:8px}}" +
            ".grid{display:grid;grid-template-columns:repeat(var(--cols),minmax(0,1fr));gap:3mm}" +
            ".card{break-inside:avoid;page-break-inside:avoid;display:flex;flex-direction:column;align-items:center;" +
            "text-align:center;gap:1.5mm;padding:2.5mm;border:1px solid #999;border-radius:2mm;overflow:hidden}" +
            ".info{flex:1;min-width:0;width:100%}.biz{font-weight:bold;font-size:11pt}.plan{font-size:8.5pt;color:#555;margin-bottom:1mm}" +
            ".lbl{font-size:6.5pt;text-transform:uppercase;letter-spacing:.5px;color:#666}" +
            ".val{font-family:'DejaVu Sans Mono',Consolas,monospace;font-weight:bold;font-size:11pt;word-break:break-all}" +
            ".big{font-size:15pt}.price{font-weight:bold;font-size:11pt;margin-top:1mm}.foot{font-size:7pt;color:#444}" +
            ".url{font-size:7pt;color:#555}.side{display:flex;flex-direction:column;align-items:center}" +
            ".qr{width:22mm;height:22mm;image-rendering:pixelated;background:#fff}.stub{display:none}"

    /** Each design: its number of columns, then what it changes in [BASE]. */
    private fun look(d: VoucherDesign): String = when (d) {
        // CARD: the biz band's -2.5 mm side margins cancel the card's 2.5 mm padding, so the blue
        // header spans the full card width.
        VoucherDesign.CARD -> ":root{--cols:4}.card{border-color:#1565c0;padding-top:0}" +
            ".biz{background:#1565c0;color:#fff;margin:0 -2.5mm 1mm;padding:1.5mm}"
        VoucherDesign.COMPACT -> ":root{--cols:5}.grid{gap:2mm}.card{padding:1.5mm;gap:1mm;border-radius:1mm;border-color:#bbb}" +
            ".biz{font-size:8.5pt}.plan{font-size:7pt}.val{font-size:9pt}.big{font-size:11pt}.price{font-size:9pt}" +
            ".qr{width:16mm;height:16mm}.url,.foot{font-size:6pt}"
        // TICKET lays the card out as a row, with info on the left and the QR side behind a dashed
        // divider. It alone un-hides .stub.
        VoucherDesign.TICKET -> ":root{--cols:2}.card{flex-direction:row;align-items:stretch;text-align:left;border:1px solid #333;border-radius:0;" +
            "background:#fffbea}.info{flex:1}.side{border-left:2px dashed #333;padding-left:3mm;justify-content:center}" +
            ".stub{display:block;font:bold 8pt monospace;margin-top:1mm}.biz{color:#8a5a00}"
        // PREMIUM uses a dark card with light text. .qr keeps its white background from BASE so
        // the codes still contrast.
        VoucherDesign.PREMIUM -> ":root{--cols:3}.card{background:#1b1b1f;color:#f4f1e8;border:1.5px solid #c9a227;border-radius:3mm}" +
            ".biz{color:#d4af37;letter-spacing:2px;text-transform:uppercase}.plan,.url,.foot{color:#cfc6a8}" +
            ".lbl{color:#c9a227}.price{color:#d4af37}.qr{padding:1mm;border-radius:1mm}"
        VoucherDesign.MINIMAL -> ":root{--cols:4}.card{border:1px solid #ddd;border-radius:0}.biz{font-weight:normal}" +
            ".lbl,.plan,.url{color:#888}"
        // THERMAL uses one column capped at 72 mm, inside the 74 mm left by the 80 mm page minus
        // two 3 mm margins. Cards are split by dashed lines, and the QR is 30 mm.
        VoucherDesign.THERMAL -> ":root{--cols:1}body{color:#000}.bar{font-size:12px}.grid{gap:0;width:100%;max-width:72mm;margin:0 auto}" +
            ".card{border:0;border-bottom:1px dashed #000;border-radius:0;padding:3mm 0}.biz{font-size:13pt}" +
            ".plan,.lbl,.url,.foot{color:#000}.big{font-size:17pt}.qr{width:30mm;height:30mm}"
        // BUSINESS zeroes the card padding; info and side each carry their own 2.5 mm padding and
        // background.
        VoucherDesign.BUSINESS -> ":root{--cols:3}.card{flex-direction:row;align-items:stretch;text-align:left;padding:0;gap:0;border:1px solid #0d3b66;" +
            "border-radius:1.5mm}.info{flex:1;padding:2.5mm;background:#eef2f7}.biz{color:#0d3b66}" +
            ".side{background:#0d3b66;padding:2.5mm;justify-content:center}.qr{width:20mm;height:20mm}"
        // HOTEL changes the body font, so the on-screen bar changes too.
        VoucherDesign.HOTEL -> ":root{--cols:3}body{font-family:Georgia,'DejaVu Serif',serif}.card{border:3px double #8b6f47;" +
            "border-radius:0;color:#3b2f22;background:#fdfaf3;padding:3mm}.biz{font:italic 13pt Georgia,serif;" +
            "font-variant:small-caps;border-bottom:1px solid #8b6f47;padding-bottom:1mm;margin-bottom:1mm}.lbl,.plan,.url{color:#8b6f47}"
        // STUDIO puts white text on a pink-to-violet gradient; .qr keeps its white background from
        // BASE.
        VoucherDesign.STUDIO -> ":root{--cols:4}.card{background:linear-gradient(135deg,#ff006e,#8338ec);color:#fff;border:0;" +
            "border-radius:4mm}.biz{font-size:13pt;font-weight:900}.plan,.lbl,.url,.foot{color:#ffe3f1}" +
            ".big{font-size:16pt}.qr{padding:1mm;border-radius:2mm}"
        // ECO removes bold weights and card backgrounds, and sets #333 text on body and every card
        // descendant.
        VoucherDesign.ECO -> ":root{--cols:4}body,.card *{color:#333}.card{border:.5px solid #999;border-radius:0;background:none}" +
            ".biz{font-weight:normal}.val{font-weight:normal}.price{font-weight:normal}"
    }
}
