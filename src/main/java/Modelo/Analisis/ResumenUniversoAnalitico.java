/*
 * Carries precomputed totals for an analysed set of events, filled in through setters rather than
 * computed here. Every count setter clamps negatives to zero, and the two time bounds accept any
 * value, including null. No setter checks that related counts agree. For example, events with and
 * without coordinates need not add up to the event total unless the caller makes them match.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;

public class ResumenUniversoAnalitico {
    /**
     * Total events, with llamadas, sms, gprs and otros holding the per-type split.
     */
    private int eventos;
    private int llamadas;
    private int sms;
    private int gprs;
    private int otros;
    /**
     * Counts of entities and of external contacts, each kept at zero or above by its setter.
     */
    private int entidades;
    private int contactosExternos;

    /**
     * Counterparts that match a known subscriber; setting -3 stores 0.
     */
    private int abonadosConocidosContraparte;

    /**
     * Distinct cells and localities as set by the caller.
     */
    private int celdas;
    private int localidades;
    /**
     * Paired counts for events with and without coordinates or a cell. Each pair is set
     * independently.
     */
    private int eventosConCoordenadas;
    private int eventosSinCoordenadas;
    private int eventosConCelda;
    private int eventosSinCelda;
    /**
     * Valid and invalid date counts, also clamped independently.
     */
    private int fechasValidas;
    private int fechasInvalidas;
    /**
     * Events excluded by a period filter because they had no valid date.
     */
    private int excluidosPorPeriodoSinFechaValida;
    /**
     * Time bounds of the analysed events; null means the caller has not provided one.
     */
    private LocalDateTime primerEvento;
    private LocalDateTime ultimoEvento;

    public int getEventos() { return eventos; }
    /**
     * Math.max(0, x) turns any negative input into 0 and leaves zero and positive values
     * unchanged.
     */
    public void setEventos(int eventos) { this.eventos = Math.max(0, eventos); }

    public int getLlamadas() { return llamadas; }
    public void setLlamadas(int llamadas) { this.llamadas = Math.max(0, llamadas); }

    public int getSms() { return sms; }
    public void setSms(int sms) { this.sms = Math.max(0, sms); }

    public int getGprs() { return gprs; }
    public void setGprs(int gprs) { this.gprs = Math.max(0, gprs); }

    public int getOtros() { return otros; }
    public void setOtros(int otros) { this.otros = Math.max(0, otros); }

    public int getEntidades() { return entidades; }
    public void setEntidades(int entidades) { this.entidades = Math.max(0, entidades); }

    public int getContactosExternos() { return contactosExternos; }
    public void setContactosExternos(int contactosExternos) { this.contactosExternos = Math.max(0, contactosExternos); }

    public int getAbonadosConocidosContraparte() {
        return abonadosConocidosContraparte;
    }

    public void setAbonadosConocidosContraparte(int valor) {
        this.abonadosConocidosContraparte = Math.max(0, valor);
    }

    public int getCeldas() { return celdas; }
    public void setCeldas(int celdas) { this.celdas = Math.max(0, celdas); }

    public int getLocalidades() { return localidades; }
    public void setLocalidades(int localidades) { this.localidades = Math.max(0, localidades); }

    public int getEventosConCoordenadas() { return eventosConCoordenadas; }
    public void setEventosConCoordenadas(int valor) { this.eventosConCoordenadas = Math.max(0, valor); }

    public int getEventosSinCoordenadas() { return eventosSinCoordenadas; }
    public void setEventosSinCoordenadas(int valor) { this.eventosSinCoordenadas = Math.max(0, valor); }

    public int getEventosConCelda() { return eventosConCelda; }
    public void setEventosConCelda(int valor) { this.eventosConCelda = Math.max(0, valor); }

    public int getEventosSinCelda() { return eventosSinCelda; }
    public void setEventosSinCelda(int valor) { this.eventosSinCelda = Math.max(0, valor); }

    public int getFechasValidas() { return fechasValidas; }
    public void setFechasValidas(int valor) { this.fechasValidas = Math.max(0, valor); }

    public int getFechasInvalidas() { return fechasInvalidas; }
    public void setFechasInvalidas(int valor) { this.fechasInvalidas = Math.max(0, valor); }

    public int getExcluidosPorPeriodoSinFechaValida() {
        return excluidosPorPeriodoSinFechaValida;
    }

    public void setExcluidosPorPeriodoSinFechaValida(int valor) {
        this.excluidosPorPeriodoSinFechaValida = Math.max(0, valor);
    }

    public LocalDateTime getPrimerEvento() { return primerEvento; }
    /**
     * Stored without clamping or null checks, so a null argument clears the bound.
     */
    public void setPrimerEvento(LocalDateTime primerEvento) { this.primerEvento = primerEvento; }

    public LocalDateTime getUltimoEvento() { return ultimoEvento; }
    public void setUltimoEvento(LocalDateTime ultimoEvento) { this.ultimoEvento = ultimoEvento; }
}
