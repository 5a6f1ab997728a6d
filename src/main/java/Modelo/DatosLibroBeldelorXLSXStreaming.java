/*
 * Bundles what a workbook writer needs before and during event output: a general event count, an
 * unassigned count, per-subscriber views with their own counts, an identity summary, and a
 * FuenteEventos that pushes events to callbacks instead of holding them in lists. The constructor
 * rejects negative counts and a null source, copies the view list, and substitutes an empty
 * summary for null, so the view list, the summary and the source are never null afterwards. The
 * three recorrer methods hand events one at a time to a ConsumidorEvento or
 * ConsumidorRelacionAbonado. Both the callbacks and the recorrer methods are declared to throw
 * Exception, so a callback failure can leave the walk.
 */
package Modelo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Modelo liviano para generar el XLSX desde una fuente incremental.
 */
public final class DatosLibroBeldelorXLSXStreaming {

    /**
     * Stored as given; nothing here checks it against what the source actually yields.
     */
    private final long cantidadEventosGeneral;
    private final List<VistaAbonado> vistasAbonados;
    private final long cantidadSinAsignar;
    private final boolean incluirPestanas;
    private final ResumenIdentidad resumenIdentidad;
    private final FuenteEventos fuenteEventos;

    public DatosLibroBeldelorXLSXStreaming(long cantidadEventosGeneral,
            List<VistaAbonado> vistasAbonados,
            long cantidadSinAsignar,
            boolean incluirPestanas,
            ResumenIdentidad resumenIdentidad,
            FuenteEventos fuenteEventos) {
        // Either count being negative throws, e.g. (-1, 0); zero is accepted for both.
        if (cantidadEventosGeneral < 0 || cantidadSinAsignar < 0) {
            throw new IllegalArgumentException("Las cantidades del libro no pueden ser negativas.");
        }
        // The source is the one collaborator with no fallback: null views or a null summary get
        // defaults below, but a null source fails construction.
        if (fuenteEventos == null) {
            throw new IllegalArgumentException("La fuente de eventos del libro no puede ser nula.");
        }
        this.cantidadEventosGeneral = cantidadEventosGeneral;
        // Copies the caller's list, so later edits to it do not change this object; null becomes
        // an empty list and getCantidadAbonados then returns 0.
        this.vistasAbonados = vistasAbonados == null ? new ArrayList<VistaAbonado>() : new ArrayList<VistaAbonado>(vistasAbonados);
        this.cantidadSinAsignar = cantidadSinAsignar;
        this.incluirPestanas = incluirPestanas;
        // Null is replaced by ResumenIdentidad.vacio(), so getResumenIdentidad never returns null.
        this.resumenIdentidad = resumenIdentidad == null ? ResumenIdentidad.vacio() : resumenIdentidad;
        this.fuenteEventos = fuenteEventos;
    }

    public long getCantidadEventosGeneral() {
        return cantidadEventosGeneral;
    }

    public List<VistaAbonado> getVistasAbonados() {
        // Read-only view over the internal copy; add or remove through it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(vistasAbonados);
    }

    public long getCantidadSinAsignar() {
        return cantidadSinAsignar;
    }

    public boolean isIncluirPestanas() {
        return incluirPestanas;
    }

    /**
     * Counts views, not events: it equals getVistasAbonados().size().
     */
    public int getCantidadAbonados() {
        return vistasAbonados.size();
    }

    public ResumenIdentidad getResumenIdentidad() {
        return resumenIdentidad;
    }

    public FuenteEventos getFuenteEventos() {
        return fuenteEventos;
    }

    /**
     * Immutable digest of an event set: a count, a hash string, optional first and last persisted
     * order values and an id list.
     */
    public static final class ResumenIdentidad {
        private final long cantidadEventos;
        private final String hashIdsEventoSha256;
        private final Integer primerOrdenPersistido;
        private final Integer ultimoOrdenPersistido;
        private final List<Integer> idsEventoCuandoSonPocos;

        public ResumenIdentidad(long cantidadEventos,
                String hashIdsEventoSha256,
                Integer primerOrdenPersistido,
                Integer ultimoOrdenPersistido,
                List<Integer> idsEventoCuandoSonPocos) {
            // Negative counts are clamped rather than rejected, unlike the outer constructor: -4
            // is stored as 0.
            this.cantidadEventos = Math.max(0, cantidadEventos);
            this.hashIdsEventoSha256 = hashIdsEventoSha256 == null ? "" : hashIdsEventoSha256;
            // Both order bounds may stay null, as vacio() passes them, so callers must check
            // before unboxing.
            this.primerOrdenPersistido = primerOrdenPersistido;
            this.ultimoOrdenPersistido = ultimoOrdenPersistido;
            // Defensive copy; null becomes an empty list, and the getter exposes it read-only.
            this.idsEventoCuandoSonPocos = idsEventoCuandoSonPocos == null ? new ArrayList<Integer>() : new ArrayList<Integer>(idsEventoCuandoSonPocos);
        }

        public static ResumenIdentidad vacio() {
            return new ResumenIdentidad(0, "", null, null, null);
        }

        public long getCantidadEventos() {
            return cantidadEventos;
        }

        public String getHashIdsEventoSha256() {
            return hashIdsEventoSha256;
        }

        public Integer getPrimerOrdenPersistido() {
            return primerOrdenPersistido;
        }

        public Integer getUltimoOrdenPersistido() {
            return ultimoOrdenPersistido;
        }

        public List<Integer> getIdsEventoCuandoSonPocos() {
            return Collections.unmodifiableList(idsEventoCuandoSonPocos);
        }
    }

    public static final class VistaAbonado {
        private final Abonado abonado;
        private final List<AbonadoAlias> aliasesNumericos;
        private final long cantidadEventos;

        public VistaAbonado(Abonado abonado, List<AbonadoAlias> aliasesNumericos, long cantidadEventos) {
            // Only a subscriber with a positive id is accepted; a null subscriber, a null id or an
            // id of 0 all throw.
            if (abonado == null || abonado.getIdAbonado() == null || abonado.getIdAbonado() <= 0) {
                throw new IllegalArgumentException("La vista del Libro BELDELOR debe corresponder a un abonado registrado.");
            }
            if (cantidadEventos < 0) {
                throw new IllegalArgumentException("La cantidad de eventos del abonado no puede ser negativa.");
            }
            this.abonado = abonado;
            // Copied like the other lists, so the view does not track later changes to the
            // caller's alias list.
            this.aliasesNumericos = aliasesNumericos == null ? new ArrayList<AbonadoAlias>() : new ArrayList<AbonadoAlias>(aliasesNumericos);
            this.cantidadEventos = cantidadEventos;
        }

        public Abonado getAbonado() {
            return abonado;
        }

        public List<AbonadoAlias> getAliasesNumericos() {
            return Collections.unmodifiableList(aliasesNumericos);
        }

        public long getCantidadEventos() {
            return cantidadEventos;
        }
    }

    /**
     * Callback for the general and unassigned walks, receiving one event per call.
     */
    @FunctionalInterface
    public interface ConsumidorEvento {
        void aceptar(EventoCelda evento) throws Exception;
    }

    @FunctionalInterface
    public interface ConsumidorRelacionAbonado {
        /**
         * Also receives the id of the subscriber each event is related to.
         */
        void aceptar(long idAbonado, EventoCelda evento) throws Exception;
    }

    /**
     * Fuente que recorre los eventos de cada sección del libro.
     */
    public interface FuenteEventos {
        void recorrerGeneral(ConsumidorEvento consumidor) throws Exception;

        void recorrerSinAsignar(ConsumidorEvento consumidor) throws Exception;

        void recorrerRelacionesAbonados(ConsumidorRelacionAbonado consumidor) throws Exception;
    }
}
