/*
 * Holds the settings of a directed exploration: search terms, a mode, numeric tuning values and
 * source-selection flags. Setters normalize each value on the way in by trimming, dropping blanks
 * and duplicates, clamping to fixed ranges and mapping null to a default. validar checks the rules
 * that span several fields and throws IllegalArgumentException with a user-facing message at the
 * first one broken. Setters do not run those cross-field checks, so an instance can hold an
 * invalid combination until validar is called.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Parámetros de una exploración dirigida; validar() comprueba su coherencia. */
public final class SolicitudExploracionEntidad360 {
    private final List<String> terminos = new ArrayList<>();
    private ModoExploracionEntidad360 modo = ModoExploracionEntidad360.SEPARADO;
    /**
     * The defaults already sit inside the ranges the setters clamp to: 3 in 1–5, 10 in 1–1440 and
     * 120 in 10–360.
     */
    private int profundidadRed = 3;
    private int ventanaTemporalMinutos = 10;
    private boolean radioEnKilometros = true;
    private int aperturaPorDefecto = 120;
    private boolean incluirGeneral = true;
    private boolean incluirOtrasFuentes = true;
    private boolean incluirTodasFuentesOtras = true;
    private final LinkedHashSet<Long> idsFuentesOtras = new LinkedHashSet<>();

    public void setTerminos(List<String> valores) {
        terminos.clear();
        // Removes duplicates after trimming while keeping first-seen order, so [" a", "b", "a "]
        // becomes [a, b]; comparison is case-sensitive.
        LinkedHashSet<String> unicos = new LinkedHashSet<>();
        if (valores != null) {
            for (String valor : valores) {
                String limpio = limpiar(valor);
                if (!limpio.isEmpty()) unicos.add(limpio);
            }
        }
        terminos.addAll(unicos);
    }

    public void setTextoTerminos(String texto) {
        List<String> valores = new ArrayList<>();
        if (texto != null) {
            // Splits on runs of semicolons, commas and line breaks but not on spaces, so "123 456;
            // 789" yields "123 456" and "789".
            for (String parte : texto.split("[;,\\n\\r]+")) {
                String limpio = limpiar(parte);
                if (!limpio.isEmpty()) valores.add(limpio);
            }
        }
        setTerminos(valores);
    }

    public List<String> getTerminos() { return Collections.unmodifiableList(terminos); }

    public ModoExploracionEntidad360 getModo() { return modo; }

    public void setModo(ModoExploracionEntidad360 valor) {
        modo = valor == null ? ModoExploracionEntidad360.SEPARADO : valor;
    }

    public int getProfundidadRed() { return profundidadRed; }

    /**
     * Out-of-range values are clamped rather than rejected, e.g. 0 becomes 1 and 9 becomes 5.
     */
    public void setProfundidadRed(int valor) { profundidadRed = Math.max(1, Math.min(5, valor)); }

    public int getVentanaTemporalMinutos() { return ventanaTemporalMinutos; }

    public void setVentanaTemporalMinutos(int valor) {
        ventanaTemporalMinutos = Math.max(1, Math.min(1440, valor));
    }

    public boolean isRadioEnKilometros() { return radioEnKilometros; }

    public void setRadioEnKilometros(boolean valor) { radioEnKilometros = valor; }

    public int getAperturaPorDefecto() { return aperturaPorDefecto; }

    public void setAperturaPorDefecto(int valor) {
        aperturaPorDefecto = Math.max(10, Math.min(360, valor));
    }

    public boolean isIncluirGeneral() { return incluirGeneral; }
    public void setIncluirGeneral(boolean valor) { incluirGeneral = valor; }
    public boolean isIncluirOtrasFuentes() { return incluirOtrasFuentes; }
    public void setIncluirOtrasFuentes(boolean valor) { incluirOtrasFuentes = valor; }
    public boolean isIncluirTodasFuentesOtras() { return incluirTodasFuentesOtras; }
    public void setIncluirTodasFuentesOtras(boolean valor) {
        incluirTodasFuentesOtras = valor;
    }

    public Set<Long> getIdsFuentesOtras() {
        return Collections.unmodifiableSet(idsFuentesOtras);
    }

    public void setIdsFuentesOtras(Collection<Long> ids) {
        // Replaces the whole set; null clears it, and null or non-positive ids are dropped.
        idsFuentesOtras.clear();
        if (ids != null) {
            for (Long id : ids) if (id != null && id > 0L) idsFuentesOtras.add(id);
        }
    }

    public void validar() {
        if (terminos.isEmpty()) {
            throw new IllegalArgumentException("Debe indicar al menos una entidad, MSISDN, IMEI, IMSI o IP.");
        }
        // The limit counts unique terms after normalization, so a list of 25 entries with repeats
        // can still pass.
        if (terminos.size() > 20) {
            throw new IllegalArgumentException("El ANÁLISIS DIRIGIDO admite hasta 20 términos por consulta.");
        }
        if (!incluirGeneral && !incluirOtrasFuentes) {
            throw new IllegalArgumentException("Debe seleccionar al menos una fuente de información para el ANÁLISIS DIRIGIDO.");
        }
        // An empty id set is only an error when other sources are included and the all-sources
        // option is off.
        if (incluirOtrasFuentes && !incluirTodasFuentesOtras && idsFuentesOtras.isEmpty()) {
            throw new IllegalArgumentException("Seleccione al menos una fuente externa o marque Todas las OTRAS FUENTES.");
        }
    }

    private static String limpiar(String valor) { return valor == null ? "" : valor.trim(); }
}
