/*
 * Maps raw source text to an official value by comparing normalized keys against an ordered table
 * of equivalences. When nothing matches, it returns either the trimmed original or a default
 * value. The two factory methods build preset tables for call direction and event type, and copiar
 * clones a rule through the same setters. The matching flags are read at lookup time by
 * normalizarClave, so stored keys keep their trimmed spelling and a flag changed later affects
 * every existing entry.
 */
package Modelo;

import java.text.Normalizer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Regla reusable para convertir valores de origen en valores oficiales de la App.
 * Sirve para unificar direcciones (ENTRANTE/IN a E, SALIENTE/OUT a S, TRANSFER a T),
 * o valores como LLAMADA/CALL/VOZ a un tipo de evento interno.
 */
public class ReglaEquivalenciaImportacion {

    public enum Categoria {
        DIRECCION,
        TIPO_EVENTO
    }

    /**
     * A null given to setCategoria also falls back to TIPO_EVENTO, so this is never null and
     * construirResumenTrazable can safely call name() on it.
     */
    private Categoria categoria = Categoria.TIPO_EVENTO;
    /**
     * Insertion order matters because resolver returns the first key whose normalized form
     * matches. With ignorarMayusculas on, "call" and "CALL" added separately are both stored, but
     * only the earlier one is ever used.
     */
    private Map<String, String> equivalencias = new LinkedHashMap<String, String>();
    private boolean ignorarMayusculas = true;
    private boolean ignorarTildes = true;
    private boolean recortarEspacios = true;
    private boolean conservarNoMapeado = true;
    private String valorPorDefecto = "";

    /**
     * Turning off conservarNoMapeado makes any unrecognized direction resolve to valorPorDefecto,
     * which is empty unless set. For example, "X" becomes "".
     */
    public static ReglaEquivalenciaImportacion crearDireccionPorDefecto() {
        ReglaEquivalenciaImportacion regla = new ReglaEquivalenciaImportacion();
        regla.setCategoria(Categoria.DIRECCION);
        regla.setConservarNoMapeado(false);
        regla.agregarEquivalencia("E", "E");
        regla.agregarEquivalencia("ENTRANTE", "E");
        regla.agregarEquivalencia("IN", "E");
        regla.agregarEquivalencia("INCOMING", "E");
        regla.agregarEquivalencia("S", "S");
        regla.agregarEquivalencia("SALIENTE", "S");
        regla.agregarEquivalencia("OUT", "S");
        regla.agregarEquivalencia("OUTGOING", "S");
        regla.agregarEquivalencia("T", "T");
        regla.agregarEquivalencia("TRANSFERENCIA", "T");
        regla.agregarEquivalencia("TRANSFER", "T");
        return regla;
    }

    /**
     * Unmapped values are kept, so an unknown " MMS " comes back as "MMS". "SMS MO" also matches
     * "sms   mo" because normalization collapses inner whitespace.
     */
    public static ReglaEquivalenciaImportacion crearTipoEventoPorDefecto() {
        ReglaEquivalenciaImportacion regla = new ReglaEquivalenciaImportacion();
        regla.setCategoria(Categoria.TIPO_EVENTO);
        regla.setConservarNoMapeado(true);
        regla.agregarEquivalencia("LLAMADA", "LLAMADA");
        regla.agregarEquivalencia("CALL", "LLAMADA");
        regla.agregarEquivalencia("VOICE", "LLAMADA");
        regla.agregarEquivalencia("VOZ", "LLAMADA");
        regla.agregarEquivalencia("SMS", "SMS");
        regla.agregarEquivalencia("SMS MO", "SMS");
        regla.agregarEquivalencia("SMS MT", "SMS");
        regla.agregarEquivalencia("GPRS", "GPRS");
        regla.agregarEquivalencia("DATA", "GPRS");
        regla.agregarEquivalencia("DATOS", "GPRS");
        return regla;
    }

    /**
     * Entries pass through agregarEquivalencia again, which changes nothing because stored keys
     * are already trimmed and non-empty; the order is preserved.
     */
    public ReglaEquivalenciaImportacion copiar() {
        ReglaEquivalenciaImportacion copia = new ReglaEquivalenciaImportacion();
        copia.setCategoria(categoria);
        copia.setIgnorarMayusculas(ignorarMayusculas);
        copia.setIgnorarTildes(ignorarTildes);
        copia.setRecortarEspacios(recortarEspacios);
        copia.setConservarNoMapeado(conservarNoMapeado);
        copia.setValorPorDefecto(valorPorDefecto);
        copia.setEquivalencias(new LinkedHashMap<String, String>(equivalencias));
        return copia;
    }

    /**
     * Convierte un valor de origen en el valor oficial esperado por la App.
     */
    public String resolver(String valorOrigen) {
        String original = (valorOrigen == null) ? "" : valorOrigen;
        String clave = normalizarClave(original);

        // Every stored key is normalized on each call. Trace: " incoming " becomes "INCOMING" and
        // yields "E", and "Transferéncia" loses its accent under NFD and yields "T".
        for (Map.Entry<String, String> entry : equivalencias.entrySet()) {
            if (normalizarClave(entry.getKey()).equals(clave)) {
                return safe(entry.getValue());
            }
        }

        // The fallback returns the original text, not the normalized key, so case and accents
        // survive; outer whitespace is removed only when recortarEspacios is on.
        if (conservarNoMapeado) {
            return recortarEspacios ? original.trim() : original;
        }
        return safe(valorPorDefecto);
    }

    /**
     * Re-adding the same trimmed key replaces its target but keeps its position.
     */
    public void agregarEquivalencia(String valorOrigen, String valorDestino) {
        String origen = safe(valorOrigen);
        if (origen.isEmpty()) {
            return;
        }
        equivalencias.put(origen, safe(valorDestino));
    }

    /**
     * Uses the same normalization as resolver, so "out " removes "OUT". Only the first matching
     * key is removed.
     */
    public void eliminarEquivalencia(String valorOrigen) {
        String buscada = normalizarClave(valorOrigen);
        String encontrada = null;
        for (String clave : equivalencias.keySet()) {
            if (normalizarClave(clave).equals(buscada)) {
                encontrada = clave;
                break;
            }
        }
        if (encontrada != null) {
            equivalencias.remove(encontrada);
        }
    }

    public Categoria getCategoria() {
        return categoria;
    }

    public void setCategoria(Categoria categoria) {
        this.categoria = (categoria == null) ? Categoria.TIPO_EVENTO : categoria;
    }

    public Map<String, String> getEquivalencias() {
        return Collections.unmodifiableMap(new LinkedHashMap<String, String>(equivalencias));
    }

    /**
     * Null clears the table, and blank keys are dropped.
     */
    public void setEquivalencias(Map<String, String> equivalencias) {
        this.equivalencias = new LinkedHashMap<String, String>();
        if (equivalencias == null) {
            return;
        }
        for (Map.Entry<String, String> entry : equivalencias.entrySet()) {
            agregarEquivalencia(entry.getKey(), entry.getValue());
        }
    }

    public boolean isIgnorarMayusculas() {
        return ignorarMayusculas;
    }

    public void setIgnorarMayusculas(boolean ignorarMayusculas) {
        this.ignorarMayusculas = ignorarMayusculas;
    }

    public boolean isIgnorarTildes() {
        return ignorarTildes;
    }

    public void setIgnorarTildes(boolean ignorarTildes) {
        this.ignorarTildes = ignorarTildes;
    }

    public boolean isRecortarEspacios() {
        return recortarEspacios;
    }

    public void setRecortarEspacios(boolean recortarEspacios) {
        this.recortarEspacios = recortarEspacios;
    }

    public boolean isConservarNoMapeado() {
        return conservarNoMapeado;
    }

    public void setConservarNoMapeado(boolean conservarNoMapeado) {
        this.conservarNoMapeado = conservarNoMapeado;
    }

    public String getValorPorDefecto() {
        return valorPorDefecto;
    }

    public void setValorPorDefecto(String valorPorDefecto) {
        this.valorPorDefecto = safe(valorPorDefecto);
    }

    public String construirResumenTrazable() {
        StringBuilder sb = new StringBuilder();
        sb.append("categoria=").append(categoria.name()).append("; equivalencias=");
        boolean primera = true;
        for (Map.Entry<String, String> entry : equivalencias.entrySet()) {
            if (!primera) {
                sb.append(" | ");
            }
            sb.append(limpiarTraza(entry.getKey())).append("->")
                    .append(limpiarTraza(entry.getValue()));
            primera = false;
        }
        sb.append("; conservar_no_mapeado=").append(conservarNoMapeado)
                .append("; valor_defecto=").append(limpiarTraza(valorPorDefecto));
        return sb.toString();
    }

    /**
     * Whitespace is trimmed and collapsed first, then NFD strips combining marks, then Locale.ROOT
     * upper-casing keeps the result independent of the default locale.
     */
    private String normalizarClave(String valor) {
        String salida = (valor == null) ? "" : valor;
        if (recortarEspacios) {
            salida = salida.trim().replaceAll("\\s+", " ");
        }
        if (ignorarTildes) {
            salida = Normalizer.normalize(salida, Normalizer.Form.NFD)
                    .replaceAll("\\p{M}+", "");
        }
        if (ignorarMayusculas) {
            salida = salida.toUpperCase(Locale.ROOT);
        }
        return salida;
    }

    private static String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Semicolons become commas and line breaks become spaces, so "a;b" appears as "a,b" and cannot
     * add a summary field.
     */
    private static String limpiarTraza(String valor) {
        return safe(valor).replace(';', ',').replace('\n', ' ').replace('\r', ' ');
    }
}
