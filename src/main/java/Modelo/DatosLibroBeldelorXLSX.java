/*
 * Gathers the data used to build the final BELDELOR XLSX: the general events, one view per
 * abonado, the unassigned events and whether per-abonado tabs are wanted. The constructor copies
 * each list, with null becoming empty, and the getters return unmodifiable views. The lists cannot
 * change after construction, though the elements are shared with the caller. VistaAbonado groups
 * an abonado with its numeric aliases and its events, and it rejects an abonado without a positive
 * id. The counts are read from list sizes.
 */
package Modelo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contenedor inmutable de datos para construir el XLSX final de BELDELOR.
 */
public final class DatosLibroBeldelorXLSX {

    private final List<EventoCelda> eventosGeneral;
    private final List<VistaAbonado> vistasAbonados;
    private final List<EventoCelda> eventosSinAsignar;
    private final boolean incluirPestanas;

    public DatosLibroBeldelorXLSX(
            List<EventoCelda> eventosGeneral,
            List<VistaAbonado> vistasAbonados,
            List<EventoCelda> eventosSinAsignar,
            boolean incluirPestanas
    ){
        // Copying here means later changes to the caller's list do not reach this object.
        this.eventosGeneral = copia(eventosGeneral);
        this.vistasAbonados = vistasAbonados == null ? new ArrayList<>()
                : new ArrayList<>(vistasAbonados);
        this.eventosSinAsignar = copia(eventosSinAsignar);
        this.incluirPestanas = incluirPestanas;
    }

        public List<EventoCelda> getEventosGeneral(){
        return Collections.unmodifiableList(eventosGeneral);
    }

    public List<VistaAbonado> getVistasAbonados(){
        return Collections.unmodifiableList(vistasAbonados);
    }

    public List<EventoCelda> getEventosSinAsignar(){
        return Collections.unmodifiableList(eventosSinAsignar);
    }

        public boolean isIncluirPestanas(){
        return incluirPestanas;
    }

        /**
         * Counts only the general events, not the unassigned ones.
         */
        public int getCantidadEventos(){
        return eventosGeneral.size();
    }

    public int getCantidadAbonados(){
        return vistasAbonados.size();
    }

    private static List<EventoCelda> copia(List<EventoCelda> origen){
        return origen == null ? new ArrayList<>() : new ArrayList<>(origen);
    }

        public static final class VistaAbonado {
        private final Abonado abonado;
        private final List<AbonadoAlias> aliasesNumericos;
        private final List<EventoCelda> eventos;

        public VistaAbonado(
                Abonado abonado,
                List<AbonadoAlias> aliasesNumericos,
                List<EventoCelda> eventos
        ){
            // Rejects a null abonado or one whose id is null or not positive; an id of 0 throws
            // IllegalArgumentException.
            if (abonado == null || abonado.getIdAbonado() == null
                    || abonado.getIdAbonado() <= 0L){
                throw new IllegalArgumentException(
                        "La vista debe poseer un abonado persistido.");
            }
            this.abonado = abonado;
            this.aliasesNumericos = aliasesNumericos == null
                    ? new ArrayList<>()
                    : new ArrayList<>(aliasesNumericos);
            // Reuses the outer copia helper, so null events become an empty list.
            this.eventos = DatosLibroBeldelorXLSX.copia(eventos);
        }

        public Abonado getAbonado(){
            return abonado;
        }

        public List<AbonadoAlias> getAliasesNumericos(){
            return Collections.unmodifiableList(aliasesNumericos);
        }

        public List<EventoCelda> getEventos(){
            return Collections.unmodifiableList(eventos);
        }

        public int getCantidadEventos(){
            return eventos.size();
        }
    }
}
