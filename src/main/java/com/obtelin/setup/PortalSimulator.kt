/*
 * Builds a self-contained HTML page that loads the chosen portal page into one scaled iframe per
 * profile in DEVICES, then inspects each loaded document for layout problems. Page names become
 * select options, and the scenario becomes a JS string literal. The script sends scenario clicks
 * to /__scenario and rebuilds every frame when the page, zoom or reload button changes. It also
 * polls /__version every 2.5 s. The first answer only sets ver, and any later different text
 * triggers a rebuild.
 */
package com.obtelin.setup

/**
 * Page HTML du simulateur de portail : affiche la page choisie dans une iframe par
 * taille d'écran et INSPECTE son document (same-origin) pour détecter les problèmes de
 * responsive : débordement horizontal, images manquantes, zones tactiles trop
 * petites, viewport absent, page trop haute sur téléphone, texte petit.
 */
object PortalSimulator {

    /** Profils d'écran courants (téléphone → écran large). */
    val DEVICES = listOf(
        SimDevice("Petit Android", 320, 640, "📱"),
        SimDevice("Android courant", 360, 780, "📱"),
        SimDevice("iPhone", 390, 844, "📱"),
        SimDevice("Grand téléphone", 430, 932, "📱"),
        SimDevice("Tablette", 768, 1024, "📲"),
        SimDevice("Tablette paysage", 1024, 768, "📲"),
        SimDevice("Ordinateur portable", 1366, 768, "💻"),
        SimDevice("Écran large", 1920, 1080, "🖥"),
    )

    /**
     * Returns the complete HTML. The selected page name is requested as "/"+name with a timestamp
     * t parameter so each rebuild reloads it, and scenario chooses which scenario button starts
     * highlighted.
     */
    fun page(pages: List<String>, scenario: String): String {
        // Turns each profile into a JS object literal with the short keys n, w, h and i that the
        // script reads; name and icon are placed inside double quotes as they are.
        val devices = DEVICES.joinToString(",") {
            """{n:"${it.name}",w:${it.w},h:${it.h},i:"${it.icon}"}"""
        }
        // Noms de pages échappés pour le HTML, scénario échappé pour une chaîne JS
        val opts = pages.joinToString("") {
            // Ampersands are replaced first so the entities added for < and > are not escaped
            // twice. An option without a value attribute reports its text, so this text is what
            // the script uses as the path.
            val text = it.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            """<option>$text</option>"""
        }
        val scen = scenario.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c")
        // In the script, scale takes the zoom value, halves it for profiles wider than 900 px, and
        // caps it at 1. At 66 %, the 1920 px screen is drawn at 0.33, which is about 634 px plus
        // 12 px of frame border. check reads contentDocument, which needs a same-origin page, and
        // any thrown error yields the "contrôle impossible" badge. The touch-size, small-text and
        // long-page checks apply only below 800 px. On the 360×780 profile, a page taller than
        // 1248 px is flagged.
        return """<!DOCTYPE html><html lang="fr"><head><meta charset="utf-8"><title>Simulateur de portail — ObteLin</title>
<style>
*{box-sizing:border-box}body{margin:0;font:14px/1.4 'Segoe UI',system-ui,sans-serif;background:#07131f;color:#e8f1f8}
header{position:sticky;top:0;z-index:5;display:flex;flex-wrap:wrap;gap:10px;align-items:center;padding:12px 18px;background:#0c1d2e;border-bottom:1px solid #1d3448}
h1{font-size:17px;margin:0 12px 0 0}select,button{background:#13283b;color:#e8f1f8;border:1px solid #2a4660;border-radius:9px;padding:7px 10px;font:inherit;cursor:pointer}
button.on{background:#e91e63;border-color:#e91e63}.live{display:flex;align-items:center;gap:6px;color:#2fd39a;font-weight:600}.dot{width:9px;height:9px;border-radius:50%;background:#2fd39a;box-shadow:0 0 0 0 #2fd39a88;animation:p 1.6s infinite}
@keyframes p{70%{box-shadow:0 0 0 9px #2fd39a00}100%{box-shadow:0 0 0 0 #2fd39a00}}
main{display:flex;flex-wrap:wrap;gap:22px;padding:22px;align-items:flex-start}.dev{background:#0c1d2e;border:1px solid #1d3448;border-radius:18px;padding:12px}
.dev h3{margin:0 0 4px;font-size:13px}.dev small{color:#8aa4b8}.frame{position:relative;overflow:hidden;border-radius:14px;border:6px solid #000;background:#fff;margin-top:8px}
.frame iframe{border:0;transform-origin:0 0;position:absolute;left:0;top:0;background:#fff}.badges{display:flex;flex-wrap:wrap;gap:5px;margin-top:8px;max-width:100%}
.b{font-size:11px;padding:2px 7px;border-radius:7px;font-weight:600}.ok{background:#2fd39a22;color:#2fd39a}.warn{background:#f5b84122;color:#f5b841}.bad{background:#ff5c7a22;color:#ff5c7a}
#stamp{color:#8aa4b8;font-size:12px}
</style></head><body>
<header><h1>🖥 Simulateur de portail</h1>
<label>Page <select id="pg">$opts</select></label>
<span>Scénario</span><button data-s="normal">Client</button><button data-s="error">Code refusé</button><button data-s="trial">Essai gratuit</button>
<label>Taille <select id="z"><option value="0.5">50 %</option><option value="0.66" selected>66 %</option><option value="0.8">80 %</option><option value="1">100 %</option></select></label>
<button id="rl">⟳ Recharger</button><span class="live"><span class="dot"></span>en direct</span><span id="stamp"></span></header>
<main id="m"></main>
<script>
const D=[$devices];let scen="$scen",ver=null;
const m=document.getElementById('m'),pg=document.getElementById('pg'),z=document.getElementById('z');
function scale(d){const base=parseFloat(z.value);const target=d.w>900?base*0.5:base;return Math.min(target,1)}
function build(){m.innerHTML='';D.forEach((d,i)=>{const s=scale(d);const el=document.createElement('div');el.className='dev';
el.innerHTML='<h3>'+d.i+' '+d.n+'</h3><small>'+d.w+' × '+d.h+' px</small><div class="frame" style="width:'+(d.w*s+12)+'px;height:'+(d.h*s+12)+'px"><iframe id="f'+i+'" style="width:'+d.w+'px;height:'+d.h+'px;transform:scale('+s+')"></iframe></div><div class="badges" id="b'+i+'" style="width:'+(d.w*s+12)+'px"></div>';
m.appendChild(el);const f=el.querySelector('iframe');f.onload=()=>check(f,i,d);f.src='/'+pg.value+'?t='+Date.now();});}
function badge(t,c){return '<span class="b '+c+'">'+t+'</span>'}
function check(f,i,d){const out=[];try{const doc=f.contentDocument;const de=doc.documentElement;
const vp=doc.querySelector('meta[name=viewport]');if(!vp)out.push(badge('pas de balise viewport','bad'));
if(de.scrollWidth>d.w+2)out.push(badge('déborde à droite (+'+(de.scrollWidth-d.w)+' px)','bad'));
const imgs=[...doc.images].filter(x=>x.complete&&x.naturalWidth===0);if(imgs.length)out.push(badge(imgs.length+' image(s) manquante(s)','warn'));
const small=[...doc.querySelectorAll('input,button,a')].filter(e=>{const r=e.getBoundingClientRect();return r.width>0&&r.height>0&&r.height<32&&d.w<800}).length;if(small)out.push(badge(small+' zone(s) tactile(s) < 32 px','warn'));
const fs=parseFloat(getComputedStyle(doc.body).fontSize);if(fs<13&&d.w<800)out.push(badge('texte petit ('+fs+' px)','warn'));
if(de.scrollHeight>d.h*1.6&&d.w<800)out.push(badge('page longue : '+Math.round(de.scrollHeight/d.h*10)/10+' écrans','warn'));
if(!out.length)out.push(badge('✓ affichage correct','ok'));}catch(e){out.push(badge('contrôle impossible','warn'))}
document.getElementById('b'+i).innerHTML=out.join('')}
function mark(){document.querySelectorAll('button[data-s]').forEach(b=>b.classList.toggle('on',b.dataset.s===scen))}
document.querySelectorAll('button[data-s]').forEach(b=>b.onclick=()=>{scen=b.dataset.s;mark();fetch('/__scenario?s='+scen)});
pg.onchange=build;z.onchange=build;document.getElementById('rl').onclick=build;
async function poll(){try{const v=await (await fetch('/__version',{cache:'no-store'})).text();if(ver!==null&&v!==ver){build();document.getElementById('stamp').textContent='mis à jour '+new Date().toLocaleTimeString()}ver=v}catch(e){}setTimeout(poll,2500)}
mark();build();poll();
</script></body></html>"""
    }
}
