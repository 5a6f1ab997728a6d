/*
 * Collects resolved cartographic records and updates its tallies as each record is added. It
 * counts all resolved records, those with coordinates, and those with representable coverage. The
 * requested count is set separately by the caller, while the resolved and geographic counts change
 * only through agregar.
 */
package Modelo.Analisis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultadoResolucionCartograficaAnalitica {
    private final List<RegistroCartograficoAnalitico> registros = new ArrayList<RegistroCartograficoAnalitico>();
    private int referenciasSolicitadas;
    private int referenciasResueltas;
    private int conGeografia;
    private int conCobertura;

    /**
     * A null record is ignored and not counted. The coordinate and coverage checks are
     * independent, so one record can raise both counters.
     */
    public void agregar(RegistroCartograficoAnalitico registro) {
        if (registro == null) {
            return;
        }
        registros.add(registro);
        referenciasResueltas++;
        if (registro.tieneCoordenadas()) {
            conGeografia++;
        }
        if (registro.tieneCoberturaRepresentable()) {
            conCobertura++;
        }
    }

    public List<RegistroCartograficoAnalitico> getRegistros() {
        return Collections.unmodifiableList(registros);
    }

    public int getReferenciasSolicitadas() {
        return referenciasSolicitadas;
    }

    public void setReferenciasSolicitadas(int referenciasSolicitadas) {
        this.referenciasSolicitadas = Math.max(0, referenciasSolicitadas);
    }

    public int getReferenciasResueltas() {
        return referenciasResueltas;
    }

    public int getConGeografia() {
        return conGeografia;
    }

    public int getConCobertura() {
        return conCobertura;
    }

    /**
     * Derived as resolved minus with-geography, clamped at zero; for example, 10 resolved with 7
     * geographic gives 3.
     */
    public int getSinGeografia() {
        return Math.max(0, referenciasResueltas - conGeografia);
    }

    public boolean tieneGeografia() {
        return conGeografia > 0;
    }
}
