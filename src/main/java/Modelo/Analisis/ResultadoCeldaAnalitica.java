/*
 * Accumulates the events seen at one cell, with trimmed location labels and a non-negative
 * percentage. Each call to registrarEvento bumps the event counter, collects a positive event id
 * and widens the first–last time window. The counter and the window can only grow, because the
 * class has no reset.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Set;

/**
 * Resultado agregado por celda.
 */
public class ResultadoCeldaAnalitica {

    private String idCelda = "";
    private String localidad = "";
    private String provincia = "";
    private String empresa = "";

    /**
     * Counts every registrarEvento call, including calls with a null or non-positive id. It can
     * therefore exceed the number of ids collected.
     */
    private int eventos = 0;
    private double porcentaje = 0.0d;

    private LocalDateTime primera = null;
    private LocalDateTime ultima = null;

    private final ConjuntoIdsEventos idsEventos
            = new ConjuntoIdsEventos();

    public String getIdCelda() {
        return idCelda;
    }

    public void setIdCelda(String idCelda) {
        this.idCelda = limpiar(idCelda);
    }

    public String getLocalidad() {
        return localidad;
    }

    public void setLocalidad(String localidad) {
        this.localidad = limpiar(localidad);
    }

    public String getProvincia() {
        return provincia;
    }

    public void setProvincia(String provincia) {
        this.provincia = limpiar(provincia);
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = limpiar(empresa);
    }

    public int getEventos() {
        return eventos;
    }

    public double getPorcentaje() {
        return porcentaje;
    }

    /**
     * Negative values become 0.0, and there is no upper bound, so 150.0 is kept as is.
     */
    public void setPorcentaje(double porcentaje) {
        this.porcentaje
                = porcentaje < 0.0d ? 0.0d : porcentaje;
    }

    public LocalDateTime getPrimera() {
        return primera;
    }

    public LocalDateTime getUltima() {
        return ultima;
    }

    /**
     * Read-only view of the collected ids, backed by the live set.
     */
    public Set<Integer> getIdsEventos() {
        return Collections.unmodifiableSet(idsEventos);
    }

    /**
     * Adds the id only when it is positive. A null moment updates the counter alone. For example,
     * calls at 10:00, 09:00 and 11:00 leave primera at 09:00 and ultima at 11:00.
     */
    public void registrarEvento(Integer idEvento,
            LocalDateTime momento) {

        eventos++;

        if (idEvento != null
                && idEvento.intValue() > 0) {

            idsEventos.add(idEvento);
        }

        if (momento != null) {

            // The first non-null moment sets both bounds, because both start out null.
            if (primera == null
                    || momento.isBefore(primera)) {

                primera = momento;
            }

            if (ultima == null
                    || momento.isAfter(ultima)) {

                ultima = momento;
            }
        }
    }

    private String limpiar(String valor) {

        return valor == null ? "" : valor.trim();
    }
}
