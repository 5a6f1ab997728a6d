/*
 * Collects the settings of one analysis run and checks them with validar before use. Setters for
 * mode, representation level and spatial criterion replace null with a default. Subscriber ids are
 * kept unique in insertion order and filtered to positive values. Event types and families are
 * copied into new EnumSets, with null or empty meaning none. Numeric parameters are stored as
 * given and range-checked only in validar, which throws IllegalArgumentException with a
 * user-facing message on the first rule that fails.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Configuración de una corrida analítica: modo, abonados, tipos de evento,
 * período, parámetros y familias de análisis.
 */
public class ConfiguracionAnalisis {

    private ModoAnalisis modoAnalisis = ModoAnalisis.INDIVIDUAL;
    private NivelRepresentacionAnalisis nivelRepresentacion = NivelRepresentacionAnalisis.POR_ABONADO;
    private CriterioEspacialAnalisis criterioEspacial = CriterioEspacialAnalisis.MISMA_CELDA;

    /**
     * LinkedHashSet drops repeated ids and keeps selection order, so setting [7, 3, 7] stores 7
     * then 3.
     */
    private final LinkedHashSet<Long> idsAbonados = new LinkedHashSet<>();
    private EnumSet<TipoEventoAnalisis> tiposEventoIncluidos = EnumSet.allOf(TipoEventoAnalisis.class);

    private boolean todoPeriodo = true;
    private LocalDateTime desde = null;
    private LocalDateTime hasta = null;

    /**
     * The defaults sit inside the ranges validar enforces: window 1 to 1440 minutes, recurrence at
     * least 1, aperture 10 to 360 degrees; radioEnKilometros is never checked.
     */
    private int ventanaTemporalMinutos = 10;
    private int recurrenciaMinima = 2;
    private boolean radioEnKilometros = true;
    private int aperturaPorDefecto = 120;
    private EnumSet<FamiliaAnalisisSeleccionable> familiasAnalisis =
            FamiliaAnalisisSeleccionable.todas();

    public ModoAnalisis getModoAnalisis() { return modoAnalisis; }
    public void setModoAnalisis(ModoAnalisis modoAnalisis) {
        this.modoAnalisis = modoAnalisis == null ? ModoAnalisis.INDIVIDUAL : modoAnalisis;
    }

    public NivelRepresentacionAnalisis getNivelRepresentacion() { return nivelRepresentacion; }
    public void setNivelRepresentacion(NivelRepresentacionAnalisis nivelRepresentacion) {
        this.nivelRepresentacion = nivelRepresentacion == null
                ? NivelRepresentacionAnalisis.POR_ABONADO
                : nivelRepresentacion;
    }

    public CriterioEspacialAnalisis getCriterioEspacial() { return criterioEspacial; }
    public void setCriterioEspacial(CriterioEspacialAnalisis criterioEspacial) {
        this.criterioEspacial = criterioEspacial == null
                ? CriterioEspacialAnalisis.MISMA_CELDA
                : criterioEspacial;
    }

    public List<Long> getIdsAbonados() {
        // Returns a read-only copy, so ids added to the configuration later do not show up in it.
        return Collections.unmodifiableList(new ArrayList<>(idsAbonados));
    }
    public void setIdsAbonados(List<Long> ids) {
        // Clearing first means null empties the selection; null, zero and negative ids are skipped
        // silently.
        idsAbonados.clear();
        if (ids == null) return;
        for (Long id : ids) {
            if (id != null && id > 0) idsAbonados.add(id);
        }
    }
    public void agregarIdAbonado(Long idAbonado) {
        if (idAbonado != null && idAbonado > 0) idsAbonados.add(idAbonado);
    }

    public Set<TipoEventoAnalisis> getTiposEventoIncluidos() {
        return Collections.unmodifiableSet(tiposEventoIncluidos);
    }
    public void setTiposEventoIncluidos(Set<TipoEventoAnalisis> tipos) {
        // The empty branch is required because EnumSet.copyOf throws on an empty collection that
        // is not an EnumSet; the empty set is then rejected by validar.
        if (tipos == null || tipos.isEmpty()) {
            tiposEventoIncluidos = EnumSet.noneOf(TipoEventoAnalisis.class);
        } else {
            tiposEventoIncluidos = EnumSet.copyOf(tipos);
        }
    }

    public boolean isTodoPeriodo() { return todoPeriodo; }
    public void setTodoPeriodo(boolean todoPeriodo) { this.todoPeriodo = todoPeriodo; }

    public LocalDateTime getDesde() { return desde; }
    public void setDesde(LocalDateTime desde) { this.desde = desde; }

    public LocalDateTime getHasta() { return hasta; }
    public void setHasta(LocalDateTime hasta) { this.hasta = hasta; }

    public int getVentanaTemporalMinutos() { return ventanaTemporalMinutos; }
    public void setVentanaTemporalMinutos(int ventanaTemporalMinutos) {
        // Stored unchecked; an out-of-range value only fails later in validar.
        this.ventanaTemporalMinutos = ventanaTemporalMinutos;
    }

    public int getRecurrenciaMinima() { return recurrenciaMinima; }
    public void setRecurrenciaMinima(int recurrenciaMinima) {
        this.recurrenciaMinima = recurrenciaMinima;
    }

    public boolean isRadioEnKilometros() { return radioEnKilometros; }
    public void setRadioEnKilometros(boolean radioEnKilometros) {
        this.radioEnKilometros = radioEnKilometros;
    }

    public int getAperturaPorDefecto() { return aperturaPorDefecto; }
    public void setAperturaPorDefecto(int aperturaPorDefecto) {
        this.aperturaPorDefecto = aperturaPorDefecto;
    }

    /** Familias de análisis seleccionadas. */
    public Set<FamiliaAnalisisSeleccionable> getFamiliasAnalisis() {
        return Collections.unmodifiableSet(familiasAnalisis);
    }

    public void setFamiliasAnalisis(Set<FamiliaAnalisisSeleccionable> familias) {
        if (familias == null || familias.isEmpty()) {
            familiasAnalisis = EnumSet.noneOf(FamiliaAnalisisSeleccionable.class);
        } else {
            familiasAnalisis = EnumSet.copyOf(familias);
        }
    }

    public boolean incluyeFamilia(FamiliaAnalisisSeleccionable familia) {
        return familia != null && familiasAnalisis.contains(familia);
    }

    /** Valida solo coherencia estructural; no probabilidad, riesgo ni causalidad. */
    public void validar() {
        // Rules run in order and the first failure throws, so INDIVIDUAL with no ids reports the
        // empty-selection message, not the exactly-one message.
        if (idsAbonados.isEmpty()) {
            throw new IllegalArgumentException("Debe seleccionar al menos un abonado para analizar.");
        }
        if (modoAnalisis == ModoAnalisis.INDIVIDUAL && idsAbonados.size() != 1) {
            throw new IllegalArgumentException("El modo Individual requiere exactamente un abonado.");
        }
        // Any mode other than the three named here needs only the non-empty check above.
        if ((modoAnalisis == ModoAnalisis.COMPARATIVO || modoAnalisis == ModoAnalisis.RELACIONAL)
                && idsAbonados.size() < 2) {
            throw new IllegalArgumentException(
                    "El modo " + modoAnalisis.getTextoVisible() + " requiere al menos dos abonados."
            );
        }
        if (tiposEventoIncluidos.isEmpty()) {
            throw new IllegalArgumentException("Debe incluir al menos un tipo de evento.");
        }
        if (!todoPeriodo) {
            if (desde == null || hasta == null) {
                throw new IllegalArgumentException("Debe indicar fecha/hora Desde y Hasta.");
            }
            if (desde.isAfter(hasta)) {
                throw new IllegalArgumentException(
                        "La fecha Desde no puede ser posterior a la fecha Hasta."
                );
            }
        }
        // The bounds are inclusive: 1 and 1440 pass, while 0 and 1441 throw.
        if (ventanaTemporalMinutos < 1 || ventanaTemporalMinutos > 1440) {
            throw new IllegalArgumentException(
                    "La ventana temporal debe estar entre 1 y 1440 minutos."
            );
        }
        if (recurrenciaMinima < 1) {
            throw new IllegalArgumentException(
                    "La recurrencia mínima debe ser igual o mayor que 1."
            );
        }
        // The range is inclusive, so the default 120 passes and 5 throws.
        if (aperturaPorDefecto < 10 || aperturaPorDefecto > 360) {
            throw new IllegalArgumentException(
                    "La apertura técnica predeterminada debe estar entre 10° y 360°."
            );
        }
    }
}
