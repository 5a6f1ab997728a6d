/*
 * Builds a deterministic file name from an analysis id and a contextual reference query, so the
 * same pair always yields the same name. construir combines a sanitised id, a short slug of the
 * query title and a hash fingerprint. huella serialises the query, including nested subqueries,
 * into a labelled canonical text through agregarCanonico and hashes it. Two queries that differ in
 * parameters but share a title therefore get different names.
 */
package Servicios;

import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ReferenciaRegistroAnalitico;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

/**
 * Genera un nombre corto y determinista para archivos de referencias contextuales.
 *
 * Formato: REFERENCIAS_ANALITICAS_[ID_ANALISIS]_[RESULTADO]_[HUELLA]
 * - No contiene marca de tiempo: el mismo análisis y la misma consulta generan
 *   el mismo nombre.
 * - La huella se calcula sobre los parámetros, las referencias extremas y las
 *   subconsultas de la consulta contextual, de modo que dos consultas distintas
 *   con el mismo título no colisionan.
 * - El resultado se limita a MAX_SLUG caracteres.
 */
public final class NombreArchivoReferenciasContextuales {

    private static final int MAX_SLUG = 34;

    private NombreArchivoReferenciasContextuales() {
    }

    /**
     * A null query yields the slug RESULTADO and the fingerprint of the text "NULL". An id that is
     * blank after trimming becomes SIN_ID_ANALISIS.
     */
    public static String construir(String idAnalisis,
                                   ConsultaReferenciasContextualesAnaliticas consulta) {
        String id = sanitizar(idAnalisis);
        if (id.isEmpty()) {
            id = "SIN_ID_ANALISIS";
        }

        String titulo = consulta == null ? "RESULTADO" : consulta.getTitulo();
        String idConjunto = consulta == null ? "" : consulta.getIdConjuntoVisible();
        // The visible set id, when present, is prefixed to the title so that same-titled results
        // from different sets read differently. If the slug ends up empty, for example because the
        // title is null or only punctuation, it falls back to RESULTADO.
        String slug = slug(idConjunto != null && !idConjunto.trim().isEmpty()
                ? idConjunto + "_" + titulo
                : titulo);
        if (slug.isEmpty()) {
            slug = "RESULTADO";
        }
        String huella = huella(consulta);
        return "REFERENCIAS_ANALITICAS_" + id + "_" + slug + "_" + huella;
    }

    /**
     * Takes SHA-256 of the canonical text and keeps the first 5 bytes as 10 lowercase hex
     * characters, since each byte adds two. If the digest cannot be obtained, it falls back to the
     * 8-hex-character String.hashCode of the same text.
     */
    static String huella(ConsultaReferenciasContextualesAnaliticas consulta) {
        StringBuilder canon = new StringBuilder(512);
        agregarCanonico(canon, consulta);
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(canon.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(20);
            for (int i = 0; i < digest.length && hex.length() < 10; i++) {
                hex.append(String.format("%02x", digest[i] & 0xFF));
            }
            return hex.toString();
        } catch (Exception ex) {
            return String.format("%08x", canon.toString().hashCode());
        }
    }

    /**
     * Each field is written on its own labelled line, and list sizes are written before their
     * items, so shifting a value between fields or lists changes the text. Only the count and the
     * first and last reference keys are included, so references in between do not affect the
     * fingerprint.
     */
    private static void agregarCanonico(StringBuilder out,
                                        ConsultaReferenciasContextualesAnaliticas q) {
        if (q == null) {
            out.append("NULL");
            return;
        }
        out.append("TIPO=").append(q.getTipo()).append('\n');
        out.append("ID_CONJUNTO=").append(limpiar(q.getIdConjuntoVisible())).append('\n');
        out.append("TITULO=").append(limpiar(q.getTitulo())).append('\n');
        out.append("CRITERIO=").append(limpiar(q.getCriterioVisible())).append('\n');
        out.append("VALOR=").append(limpiar(q.getValor())).append('\n');
        out.append("VALOR2=").append(limpiar(q.getValorSecundario())).append('\n');
        out.append("RANGO=").append(q.getIndiceRangoDuracion()).append('\n');
        out.append("DESDE=").append(q.getDesde() == null ? "" : q.getDesde()).append('\n');
        out.append("HASTA=").append(q.getHasta() == null ? "" : q.getHasta()).append('\n');

        List<String> grupos = q.getGruposSubconsultas();
        out.append("GRUPOS=").append(grupos == null ? 0 : grupos.size()).append('\n');
        if (grupos != null) {
            for (String g : grupos) {
                out.append("G=").append(limpiar(g)).append('\n');
            }
        }

        List<ReferenciaRegistroAnalitico> refs = q.getReferencias();
        int n = refs == null ? 0 : refs.size();
        out.append("REFS=").append(n).append('\n');
        if (n > 0) {
            ReferenciaRegistroAnalitico primera = refs.get(0);
            ReferenciaRegistroAnalitico ultima = refs.get(n - 1);
            out.append("REF1=").append(primera == null ? "" : limpiar(primera.getClaveTrazabilidad())).append('\n');
            out.append("REFN=").append(ultima == null ? "" : limpiar(ultima.getClaveTrazabilidad())).append('\n');
        }

        List<ConsultaReferenciasContextualesAnaliticas> subs = q.getSubconsultas();
        out.append("SUBS=").append(subs == null ? 0 : subs.size()).append('\n');
        if (subs != null) {
            // Subqueries are recursed inside braces, so nesting depth and order become part of the
            // fingerprint.
            for (ConsultaReferenciasContextualesAnaliticas sub : subs) {
                out.append("{\n");
                agregarCanonico(out, sub);
                out.append("}\n");
            }
        }
    }

    /**
     * Uppercases first, so lowercase accented letters are also mapped to plain ones. Runs of any
     * other characters then become one underscore, and edge underscores are stripped. For example,
     * "Llamadas por día" becomes LLAMADAS_POR_DIA. After a cut to 34 characters, trailing
     * underscores are trimmed again.
     */
    private static String slug(String s) {
        String t = limpiar(s).toUpperCase(java.util.Locale.ROOT)
                .replace('Á', 'A').replace('É', 'E').replace('Í', 'I')
                .replace('Ó', 'O').replace('Ú', 'U').replace('Ü', 'U').replace('Ñ', 'N')
                .replaceAll("[^A-Z0-9]+", "_")
                .replaceAll("^_+|_+$", "");
        if (t.length() > MAX_SLUG) {
            t = t.substring(0, MAX_SLUG).replaceAll("_+$", "");
        }
        return t;
    }

    /**
     * Unlike slug, keeps case, dots and hyphens, replacing each other character with its own
     * underscore.
     */
    private static String sanitizar(String s) {
        return limpiar(s).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static String limpiar(String s) {
        return s == null ? "" : s.trim();
    }
}
