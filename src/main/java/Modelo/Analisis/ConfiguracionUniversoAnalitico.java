/*
 * Holds the analysis scope: the data universe, the selected subscriber and source ids, the event
 * types, the time range and shared parameters. Setters filter ids and copy sets as they go.
 * Numeric ranges and cross-field rules are enforced only by validar, which also reads the SIN
 * ASIGNAR flag stored per instance in ContextoSinAsignarAnalitico. desdeConfiguracionTradicional
 * builds an instance from a ConfiguracionAnalisis by passing each value through these same
 * setters.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Configuración visible del universo, eventos, tiempo y parámetros comunes. */
public final class ConfiguracionUniversoAnalitico {

    private UniversoDatosAnalisis universoDatos = UniversoDatosAnalisis.LLAMADAS_SMS_GPRS;
    /**
     * Both id sets keep insertion order and drop duplicates. Only non-null positive ids are added
     * to them.
     */
    private final LinkedHashSet<Long> idsAbonados = new LinkedHashSet<>();
    private final LinkedHashSet<Long> idsFuentesOtras = new LinkedHashSet<>();
    private boolean incluirTodasFuentesOtras = false;
    /**
     * All event types are included by default. An empty set is allowed here but rejected by
     * validar.
     */
    private EnumSet<TipoEventoAnalisis> tiposEventoIncluidos = EnumSet.allOf(TipoEventoAnalisis.class);

    private boolean todoPeriodo = true;
    private LocalDateTime desde = null;
    private LocalDateTime hasta = null;

    /**
     * Defaults are a 10-minute window, a recurrence of 2, radius in kilometres, and a 120°
     * aperture.
     */
    private int ventanaTemporalMinutos = 10;
    private int recurrenciaMinima = 2;
    private boolean radioEnKilometros = true;
    private int aperturaPorDefecto = 120;
    private EnumSet<FamiliaAnalisisSeleccionable> familiasAnalisis =
            FamiliaAnalisisSeleccionable.todas();

    /**
     * Throws IllegalArgumentException on null input. The universe is forced to LLAMADAS_SMS_GPRS,
     * and the other-source fields keep their defaults. Because the SIN ASIGNAR flag is keyed by
     * instance, the new object starts without it.
     */
    public static ConfiguracionUniversoAnalitico desdeConfiguracionTradicional(
            ConfiguracionAnalisis tradicional) {
        if (tradicional == null) {
            throw new IllegalArgumentException("La configuración tradicional del análisis es obligatoria.");
        }
        ConfiguracionUniversoAnalitico unificada = new ConfiguracionUniversoAnalitico();
        unificada.setUniversoDatos(UniversoDatosAnalisis.LLAMADAS_SMS_GPRS);
        unificada.setIdsAbonados(tradicional.getIdsAbonados());
        unificada.setTiposEventoIncluidos(tradicional.getTiposEventoIncluidos());
        unificada.setTodoPeriodo(tradicional.isTodoPeriodo());
        unificada.setDesde(tradicional.getDesde());
        unificada.setHasta(tradicional.getHasta());
        unificada.setVentanaTemporalMinutos(tradicional.getVentanaTemporalMinutos());
        unificada.setRecurrenciaMinima(tradicional.getRecurrenciaMinima());
        unificada.setRadioEnKilometros(tradicional.isRadioEnKilometros());
        unificada.setAperturaPorDefecto(tradicional.getAperturaPorDefecto());
        unificada.setFamiliasAnalisis(tradicional.getFamiliasAnalisis());
        return unificada;
    }

    public UniversoDatosAnalisis getUniversoDatos() {
        return universoDatos;
    }

    /**
     * Null falls back to LLAMADAS_SMS_GPRS.
     */
    public void setUniversoDatos(UniversoDatosAnalisis universoDatos) {
        this.universoDatos = universoDatos == null
                ? UniversoDatosAnalisis.LLAMADAS_SMS_GPRS
                : universoDatos;
    }

    public List<Long> getIdsAbonados() {
        // Returns an unmodifiable snapshot copy in insertion order, so later changes on either
        // side do not affect the other.
        return Collections.unmodifiableList(new ArrayList<>(idsAbonados));
    }

    /**
     * The set is cleared first, so null input empties it. Nulls, zeros and negatives are skipped
     * and duplicates collapse: [3, 0, 3, null, 7] becomes [3, 7].
     */
    public void setIdsAbonados(List<Long> ids) {
        idsAbonados.clear();
        if (ids == null) {
            return;
        }
        for (Long id : ids) {
            if (id != null && id > 0L) {
                idsAbonados.add(id);
            }
        }
    }

    /**
     * Appends a valid id. A repeated id keeps its first position.
     */
    public void agregarIdAbonado(Long idAbonado) {
        if (idAbonado != null && idAbonado > 0L) {
            idsAbonados.add(idAbonado);
        }
    }

    public List<Long> getIdsFuentesOtras() {
        return Collections.unmodifiableList(new ArrayList<>(idsFuentesOtras));
    }

    public void setIdsFuentesOtras(List<Long> ids) {
        idsFuentesOtras.clear();
        if (ids == null) {
            return;
        }
        for (Long id : ids) {
            if (id != null && id > 0L) {
                idsFuentesOtras.add(id);
            }
        }
    }

    public void agregarIdFuenteOtra(Long idFuente) {
        if (idFuente != null && idFuente > 0L) {
            idsFuentesOtras.add(idFuente);
        }
    }

    public boolean isIncluirTodasFuentesOtras() {
        return incluirTodasFuentesOtras;
    }

    public void setIncluirTodasFuentesOtras(boolean incluirTodasFuentesOtras) {
        this.incluirTodasFuentesOtras = incluirTodasFuentesOtras;
    }

    public Set<TipoEventoAnalisis> getTiposEventoIncluidos() {
        // This is a read-only view, not a copy. The setter replaces the field instead of changing
        // it, so a view taken earlier keeps showing the old set.
        return Collections.unmodifiableSet(tiposEventoIncluidos);
    }

    public void setTiposEventoIncluidos(Set<TipoEventoAnalisis> tipos) {
        // Null or empty input gives an empty set rather than all types. The branch is needed
        // because EnumSet.copyOf throws on an empty collection that is not an EnumSet.
        if (tipos == null || tipos.isEmpty()) {
            tiposEventoIncluidos = EnumSet.noneOf(TipoEventoAnalisis.class);
        } else {
            tiposEventoIncluidos = EnumSet.copyOf(tipos);
        }
    }

    public boolean isTodoPeriodo() {
        return todoPeriodo;
    }

    public void setTodoPeriodo(boolean todoPeriodo) {
        this.todoPeriodo = todoPeriodo;
    }

    public LocalDateTime getDesde() {
        return desde;
    }

    public void setDesde(LocalDateTime desde) {
        this.desde = desde;
    }

    public LocalDateTime getHasta() {
        return hasta;
    }

    public void setHasta(LocalDateTime hasta) {
        this.hasta = hasta;
    }

    public int getVentanaTemporalMinutos() {
        return ventanaTemporalMinutos;
    }

    /**
     * Stored unchecked. validar requires a value from 1 to 1440.
     */
    public void setVentanaTemporalMinutos(int ventanaTemporalMinutos) {
        this.ventanaTemporalMinutos = ventanaTemporalMinutos;
    }

    public int getRecurrenciaMinima() {
        return recurrenciaMinima;
    }

    public void setRecurrenciaMinima(int recurrenciaMinima) {
        this.recurrenciaMinima = recurrenciaMinima;
    }

    public boolean isRadioEnKilometros() {
        return radioEnKilometros;
    }

    public void setRadioEnKilometros(boolean radioEnKilometros) {
        this.radioEnKilometros = radioEnKilometros;
    }

    public int getAperturaPorDefecto() {
        return aperturaPorDefecto;
    }

    public void setAperturaPorDefecto(int aperturaPorDefecto) {
        this.aperturaPorDefecto = aperturaPorDefecto;
    }

    public Set<FamiliaAnalisisSeleccionable> getFamiliasAnalisis() {
        return Collections.unmodifiableSet(familiasAnalisis);
    }

    public void setFamiliasAnalisis(Set<FamiliaAnalisisSeleccionable> familias) {
        // This follows the same rule as the event types. validar does not reject an empty family
        // set, so with one every incluyeFamilia call returns false.
        if (familias == null || familias.isEmpty()) {
            familiasAnalisis = EnumSet.noneOf(FamiliaAnalisisSeleccionable.class);
        } else {
            familiasAnalisis = EnumSet.copyOf(familias);
        }
    }

    public boolean incluyeFamilia(FamiliaAnalisisSeleccionable familia) {
        // Null never counts as included.
        return familia != null && familiasAnalisis.contains(familia);
    }

    /**
     * Checks the rules in order and throws IllegalArgumentException with the first message that
     * applies.
     */
    public void validar() {
        UniversoDatosAnalisis universoEfectivo = universoDatos == null
                ? UniversoDatosAnalisis.LLAMADAS_SMS_GPRS
                : universoDatos;
        // For the call, SMS and GPRS universe, at least one subscriber is required unless SIN
        // ASIGNAR is set for this instance.
        if (universoEfectivo.incluyeLlamadasSmsGprs()
                && idsAbonados.isEmpty()
                && !ContextoSinAsignarAnalitico.incluirSinAsignar(this)) {
            throw new IllegalArgumentException(
                    "Debe seleccionar al menos un abonado de LLAMADAS, SMS Y GPRS o incluir SIN ASIGNAR.");
        }
        // For other sources, either explicit source ids or the include-all flag is required.
        if (universoEfectivo.incluyeOtrasFuentes()
                && !incluirTodasFuentesOtras
                && idsFuentesOtras.isEmpty()) {
            throw new IllegalArgumentException(
                    "Debe seleccionar al menos una fuente de OTRAS FUENTES o indicar que se analizarán todas.");
        }
        if (tiposEventoIncluidos.isEmpty()) {
            throw new IllegalArgumentException("Debe incluir al menos un tipo de evento.");
        }
        if (!todoPeriodo) {
            if (desde == null || hasta == null) {
                throw new IllegalArgumentException("Debe indicar fecha/hora Desde y Hasta.");
            }
            // Equal desde and hasta pass, because only isAfter is rejected.
            if (desde.isAfter(hasta)) {
                throw new IllegalArgumentException("La fecha Desde no puede ser posterior a la fecha Hasta.");
            }
        }
        if (ventanaTemporalMinutos < 1 || ventanaTemporalMinutos > 1440) {
            throw new IllegalArgumentException("La ventana temporal debe estar entre 1 y 1440 minutos.");
        }
        if (recurrenciaMinima < 1) {
            throw new IllegalArgumentException("La recurrencia mínima debe ser igual o mayor que 1.");
        }
        // The aperture is in degrees, from 10 to 360 inclusive.
        if (aperturaPorDefecto < 10 || aperturaPorDefecto > 360) {
            throw new IllegalArgumentException("La apertura técnica predeterminada debe estar entre 10° y 360°.");
        }
    }
}
