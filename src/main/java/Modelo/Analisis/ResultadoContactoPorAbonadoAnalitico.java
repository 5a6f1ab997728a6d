/*
 * Records activity between one entity and one counterparty. Setters fill the identity fields,
 * trimming strings and clamping the entity id at zero. registrarEvento then accumulates counts,
 * first and last timestamps and distinct days, skipping repeats of a positive event id. Neither
 * enum value is computed here: both classifications are supplied by the caller, and nulls fall
 * back to CONTACTO_EXTERNO and EXCLUSIVO.
 */
package Modelo.Analisis;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ResultadoContactoPorAbonadoAnalitico {
    /**
     * Same constants and texts as ResultadoContactoAnalitico.TipoContraparte, but a separate type,
     * so values are not interchangeable between the two classes.
     */
    public enum TipoContraparte {
        CONTACTO_EXTERNO("Contacto externo"),
        ABONADO_CONOCIDO("Abonado conocido");

        private final String textoVisible;

        TipoContraparte(String textoVisible) {
            this.textoVisible = textoVisible;
        }

        public String getTextoVisible() {
            return textoVisible;
        }
    }

    /**
     * Visible labels for how a contact is classified.
     */
    public enum ClasificacionContacto {
        COMUN("Común"),
        EXCLUSIVO("Exclusivo"),
        ABONADO_CONOCIDO("Abonado conocido");

        private final String textoVisible;

        ClasificacionContacto(String textoVisible) {
            this.textoVisible = textoVisible;
        }

        public String getTextoVisible() {
            return textoVisible;
        }
    }

    private long idEntidad = 0L;
    private String entidadVisible = "";
    private String claveContraparte = "";
    private String contraparteVisible = "";
    private TipoContraparte tipoContraparte = TipoContraparte.CONTACTO_EXTERNO;
    /**
     * EXCLUSIVO until set, and the setter maps null back to it.
     */
    private ClasificacionContacto clasificacion = ClasificacionContacto.EXCLUSIVO;
    private int eventos = 0;
    private int llamadas = 0;
    private int sms = 0;
    private LocalDateTime primera = null;
    private LocalDateTime ultima = null;
    private final LinkedHashSet<LocalDate> diasActivos = new LinkedHashSet<>();
    private final ConjuntoIdsEventos idsEventos = new ConjuntoIdsEventos();

    public long getIdEntidad() {
        return idEntidad;
    }

    public void setIdEntidad(long idEntidad) {
        // A negative id ends up as 0, the same as the default.
        this.idEntidad = Math.max(0L, idEntidad);
    }

    public String getEntidadVisible() {
        return entidadVisible;
    }

    public void setEntidadVisible(String entidadVisible) {
        this.entidadVisible = limpiar(entidadVisible);
    }

    public String getClaveContraparte() {
        return claveContraparte;
    }

    public void setClaveContraparte(String claveContraparte) {
        this.claveContraparte = limpiar(claveContraparte);
    }

    public String getContraparteVisible() {
        return contraparteVisible;
    }

    public void setContraparteVisible(String contraparteVisible) {
        this.contraparteVisible = limpiar(contraparteVisible);
    }

    public TipoContraparte getTipoContraparte() {
        return tipoContraparte;
    }

    public void setTipoContraparte(TipoContraparte tipoContraparte) {
        this.tipoContraparte = tipoContraparte == null ? TipoContraparte.CONTACTO_EXTERNO : tipoContraparte;
    }

    public ClasificacionContacto getClasificacion() {
        return clasificacion;
    }

    public void setClasificacion(ClasificacionContacto clasificacion) {
        this.clasificacion = clasificacion == null ? ClasificacionContacto.EXCLUSIVO : clasificacion;
    }

    public int getEventos() {
        return eventos;
    }

    public int getLlamadas() {
        return llamadas;
    }

    public int getSms() {
        return sms;
    }

    public LocalDateTime getPrimera() {
        return primera;
    }

    public LocalDateTime getUltima() {
        return ultima;
    }

    public int getDiasActivos() {
        return diasActivos.size();
    }

    public Set<LocalDate> getDiasActivosDetalle() {
        return Collections.unmodifiableSet(diasActivos);
    }

    public Set<Integer> getIdsEventos() {
        return Collections.unmodifiableSet(idsEventos);
    }

    public void registrarEvento(Integer idEvento, TipoEventoAnalisis tipo, LocalDateTime momento) {
        // The null test comes first so unboxing cannot fail. add returns false for an id already
        // held, which ends the call. For example, registrarEvento(5, ...) twice gives eventos 1,
        // while registrarEvento(null, ...) twice gives eventos 2 because null and non-positive ids
        // are never tracked.
        if (idEvento != null && idEvento > 0 && !idsEventos.add(idEvento)) {
            return;
        }
        eventos++;
        if (tipo == TipoEventoAnalisis.LLAMADA) {
            llamadas++;
        } else if (tipo == TipoEventoAnalisis.SMS) {
            sms++;
        }
        if (momento != null) {
            if (primera == null || momento.isBefore(primera)) {
                primera = momento;
            }
            if (ultima == null || momento.isAfter(ultima)) {
                ultima = momento;
            }
            // Distinct dates only, so getDiasActivos counts days with at least one counted event.
            diasActivos.add(momento.toLocalDate());
        }
    }

    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
