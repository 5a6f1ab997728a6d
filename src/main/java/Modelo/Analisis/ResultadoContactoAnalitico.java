/*
 * Accumulates activity for one counterparty. Trimmed setters fill its identity, then each
 * registrarEvento call grows the event counts, the first and last timestamps and the set of
 * distinct calendar days. Nothing is deduplicated, so reporting the same event twice counts it
 * twice. Events whose type is neither LLAMADA nor SMS only raise eventos, so eventos can exceed
 * llamadas plus sms.
 */
package Modelo.Analisis;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ResultadoContactoAnalitico {
    /**
     * Display text for the kind of counterparty; the setter turns null into CONTACTO_EXTERNO, so
     * the field is never null.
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

    private String claveNormalizada = "";
    private String numeroMostrado = "";
    private TipoContraparte tipoContraparte = TipoContraparte.CONTACTO_EXTERNO;
    private int eventos = 0;
    private int llamadas = 0;
    private int sms = 0;
    private LocalDateTime primera = null;
    private LocalDateTime ultima = null;
    /**
     * Duplicates collapse, so several events on one date count as a single active day; insertion
     * order is first-seen order, which is chronological only if events arrive in time order.
     */
    private final LinkedHashSet<LocalDate> diasActivos = new LinkedHashSet<>();

    public String getClaveNormalizada() {
        return claveNormalizada;
    }

    public void setClaveNormalizada(String claveNormalizada) {
        this.claveNormalizada = limpiar(claveNormalizada);
    }

    public String getNumeroMostrado() {
        return numeroMostrado;
    }

    public void setNumeroMostrado(String numeroMostrado) {
        this.numeroMostrado = limpiar(numeroMostrado);
    }

    public TipoContraparte getTipoContraparte() {
        return tipoContraparte;
    }

    public void setTipoContraparte(TipoContraparte tipoContraparte) {
        this.tipoContraparte = tipoContraparte == null ? TipoContraparte.CONTACTO_EXTERNO : tipoContraparte;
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

    /**
     * Read-only view backed by the live set, so days added later show up through an earlier
     * returned reference.
     */
    public Set<LocalDate> getDiasActivosDetalle() {
        return Collections.unmodifiableSet(diasActivos);
    }

    /**
     * Example: events at 10:00 and 23:00 on one day and 08:00 the next day give eventos 3,
     * diasActivos 2, primera at 10:00 and ultima at 08:00 the next day. A null momento still
     * counts the event but leaves dates and days untouched.
     */
    public void registrarEvento(TipoEventoAnalisis tipo, LocalDateTime momento) {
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
            diasActivos.add(momento.toLocalDate());
        }
    }

    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
