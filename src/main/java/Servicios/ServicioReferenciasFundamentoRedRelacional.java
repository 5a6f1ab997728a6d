/*
 * Resolves the documentary references behind each relationship foundation of a network document
 * and streams them to a caller-supplied consumer. Both public methods go through recorrerInterno.
 * When the document does not need exhaustive resolution, that method reads the stored reference
 * list. Otherwise it re-queries the unified analytic result: first one combined batch for
 * foundations whose queries are all generic kinds, then query by query for the rest. Records are
 * deduplicated per foundation by a persistent identity key and turned into reference rows. Counts
 * and the completeness flag are written back into the document and its foundation rows as side
 * effects.
 */
package Servicios;

import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.DocumentoFundamentoRedRelacional;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.ResultadoAnalisisUnificado;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ServicioReferenciasFundamentoRedRelacional {

    /**
     * Used by momento to render a record's LocalDateTime as day/month/year with 24-hour time down
     * to seconds.
     */
    private static final DateTimeFormatter FECHA =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    @FunctionalInterface
    public interface ConsumidorReferencia {
        /**
         * Receives each resolved reference row. Returning false asks the walk to stop after this
         * row; a checked exception thrown here reaches the caller of recorrer or superaUmbral
         * unchanged.
         */
        boolean aceptar(
                DocumentoFundamentoRedRelacional.FilaReferencia fila
        ) throws Exception;
    }

    /**
     * Passes false, so a consumer that stops early in the exhaustive path leaves the document
     * marked as having incomplete references. Returns the number of rows handed to the consumer,
     * including the one that stopped the walk.
     */
    public long recorrer(
            DocumentoFundamentoRedRelacional documento,
            ConsumidorReferencia consumidor
    ) throws Exception {
        return recorrerInterno(documento, consumidor, false);
    }

    /**
     * Counts rows until the count passes umbral, then stops the walk. With umbral 2, the third row
     * makes the count 3 > 2, so superado is set and the method returns true; with two or fewer
     * rows it returns false. A negative umbral returns true without walking, since any count
     * exceeds it. Passes true so that this deliberate stop does not clear the completeness flag.
     */
    public boolean superaUmbral(
            DocumentoFundamentoRedRelacional documento,
            long umbral
    ) throws Exception {
        if (documento == null) {
            throw new IllegalArgumentException(
                    "El fundamento es obligatorio."
            );
        }

        if (umbral < 0L) {
            return true;
        }

        // One-element arrays let the lambda update counters, because captured locals must be
        // effectively final.
        final long[] cantidad = {0L};
        final boolean[] superado = {false};

        recorrerInterno(
                documento,
                referencia -> {
                    cantidad[0]++;
                    if (cantidad[0] > umbral) {
                        superado[0] = true;
                        return false;
                    }
                    return true;
                },
                true
        );

        return superado[0];
    }

    /**
     * corteVoluntarioValido decides whether a stop requested by the consumer still leaves
     * referenciasCompletas true; a stop forced by the resolver itself always clears it.
     */
    private long recorrerInterno(
            DocumentoFundamentoRedRelacional documento,
            ConsumidorReferencia consumidor,
            boolean corteVoluntarioValido
    ) throws Exception {

        if (documento == null || consumidor == null) {
            throw new IllegalArgumentException(
                    "El fundamento y el consumidor de referencias son obligatorios."
            );
        }

        // Stored-list path: null rows are skipped, the row that stops the walk is still counted,
        // and the completeness flag is left as it was.
        if (!documento.requiereResolucionExhaustiva()) {
            long total = 0L;
            for (DocumentoFundamentoRedRelacional.FilaReferencia fila
                    : documento.getReferencias()) {
                if (fila == null) {
                    continue;
                }

                total++;
                if (!consumidor.aceptar(fila)) {
                    break;
                }
            }

            documento.setCantidadReferenciasResueltas(total);
            return total;
        }

        ResultadoAnalisisUnificado fuente =
                documento.getFuenteUnificada();
        // Exhaustive resolution needs the analytic source; the document is flagged incomplete
        // before failing.
        if (fuente == null) {
            documento.setReferenciasCompletas(false);
            throw new IllegalStateException(
                    "El fundamento declara resolución exhaustiva pero no conserva el resultado analítico vigente."
            );
        }

        // Validates every foundation before any row reaches the consumer, so a foundation without
        // queries fails the whole call before partial output is produced.
        for (DocumentoFundamentoRedRelacional.FilaFundamento
                fundamento : documento.getFundamentos()) {
            if (fundamento == null) {
                continue;
            }

            if (documento.getConsultasExhaustivas(fundamento).isEmpty()) {
                documento.setReferenciasCompletas(false);
                documento.setCantidadReferenciasResueltas(0L);
                throw new IllegalStateException(
                        "La RED no conserva consulta exacta: "
                                + describirFundamento(fundamento)
                );
            }
        }

        // Completeness is set optimistically here; every later path can only clear it.
        documento.setReferenciasCompletas(true);

        ServicioReferenciasContextualesAnaliticas resolver =
                new ServicioReferenciasContextualesAnaliticas();
        long total = 0L;
        List<ConsultaReferenciasContextualesAnaliticas> loteGenerico =
                new ArrayList<ConsultaReferenciasContextualesAnaliticas>();
        // Identity maps key by object reference, so each query object and each foundation row
        // keeps its own entry, set and counter even if two of them are equal by equals.
        Map<ConsultaReferenciasContextualesAnaliticas,
                DocumentoFundamentoRedRelacional.FilaFundamento>
                fundamentoPorConsulta = new IdentityHashMap<
                ConsultaReferenciasContextualesAnaliticas,
                DocumentoFundamentoRedRelacional.FilaFundamento>();
        Map<DocumentoFundamentoRedRelacional.FilaFundamento,
                Set<String>>
                emitidasGenericas = new IdentityHashMap<
                DocumentoFundamentoRedRelacional.FilaFundamento,
                Set<String>>();
        Map<DocumentoFundamentoRedRelacional.FilaFundamento,
                long[]>
                cantidadesGenericas = new IdentityHashMap<
                DocumentoFundamentoRedRelacional.FilaFundamento,
                long[]>();
        Set<DocumentoFundamentoRedRelacional.FilaFundamento>
                fundamentosGenericos = Collections.newSetFromMap(
                new IdentityHashMap<
                        DocumentoFundamentoRedRelacional.FilaFundamento,
                        Boolean
                >()
        );

        // Sorts foundations into two groups: a foundation joins the batch only if every one of its
        // queries is a generic kind. A null query makes esConsultaGenericaLote return false, which
        // sends the whole foundation to the per-query phase.
        for (DocumentoFundamentoRedRelacional.FilaFundamento
                fundamento : documento.getFundamentos()) {
            if (fundamento == null) {
                continue;
            }

            List<ConsultaReferenciasContextualesAnaliticas> consultas =
                    documento.getConsultasExhaustivas(fundamento);
            // Can only trigger if getConsultasExhaustivas returns an empty list now after
            // returning a non-empty one in the check above; here it is the foundation's count that
            // is reset.
            if (consultas.isEmpty()) {
                documento.setReferenciasCompletas(false);
                fundamento.setCantidadReferenciasResueltas(0L);
                throw new IllegalStateException(
                        "Se perdió la consulta probatoria exacta: "
                                + describirFundamento(fundamento)
                );
            }

            boolean todasGenericas = true;
            for (ConsultaReferenciasContextualesAnaliticas consulta
                    : consultas) {
                if (!esConsultaGenericaLote(consulta)) {
                    todasGenericas = false;
                    break;
                }
            }

            if (!todasGenericas) {
                continue;
            }

            fundamentosGenericos.add(fundamento);
            emitidasGenericas.put(
                    fundamento,
                    new LinkedHashSet<String>()
            );
            cantidadesGenericas.put(
                    fundamento,
                    new long[]{0L}
            );

            for (ConsultaReferenciasContextualesAnaliticas consulta
                    : consultas) {
                if (consulta == null) {
                    continue;
                }
                loteGenerico.add(consulta);
                fundamentoPorConsulta.put(consulta, fundamento);
            }
        }

        // Shared by every batched foundation: once any consumer call returns false, the batch and
        // all remaining phases stop.
        final boolean[] detener = {false};

        if (!loteGenerico.isEmpty()) {
            try {
                // One pass over the source with all batched queries; the callback learns which
                // query matched each record. If the pass reports it did not finish while the
                // consumer never asked to stop, the resolver cut the walk short, and that is
                // treated as an error.
                boolean completo = resolver.recorrerMultiplesGenericas(
                        fuente,
                        loteGenerico,
                        (consultaGenerica, registro) -> {
                            DocumentoFundamentoRedRelacional
                                    .FilaFundamento
                                    fundamentoDeConsulta =
                                    fundamentoPorConsulta.get(
                                            consultaGenerica
                                    );
                            // Records attributed to an unregistered query are ignored and the pass
                            // continues.
                            if (fundamentoDeConsulta == null) {
                                return true;
                            }

                            String identidad =
                                    identidadPersistente(registro);

                            Set<String> emitidasFundamento =
                                    emitidasGenericas.get(
                                            fundamentoDeConsulta
                                    );

                            // Skips records without a persistent identity and records already
                            // emitted for this foundation. For example, event 7 matched by both a
                            // PAR_DIRECTO and a VINCULO_TECNICO query of one foundation is emitted
                            // once as "G:7", but another foundation can still receive it.
                            if (identidad.isEmpty()
                                    || emitidasFundamento == null
                                    || !emitidasFundamento.add(
                                    identidad
                            )) {
                                return true;
                            }

                            try {
                                boolean continuar =
                                        consumidor.aceptar(
                                                convertir(
                                                        fundamentoDeConsulta,
                                                        registro,
                                                        identidad
                                                )
                                        );
                                // Incremented only after aceptar returns, so a row whose consumer
                                // threw is not counted, while the row that returned false is.
                                cantidadesGenericas.get(
                                        fundamentoDeConsulta
                                )[0]++;

                                if (!continuar) {
                                    detener[0] = true;
                                }
                                return continuar;
                            } catch (Exception ex) {
                                // Wrapping lets the checked exception cross the resolver's
                                // callback; it is unwrapped below so the caller sees the
                                // consumer's own exception.
                                throw new ExcepcionConsumidor(ex);
                            }
                        }
                );

                if (!completo && !detener[0]) {
                    documento.setReferenciasCompletas(false);
                    throw new IllegalStateException(
                            "La resolución documental genérica de la RED fue interrumpida antes de completar el universo."
                    );
                }
            } catch (ExcepcionConsumidor ex) {
                throw ex.causa;
            }
        }

        // Iteration order of this identity-based set is not defined, so when several foundations
        // fail the check below, which one the message names is not fixed.
        for (DocumentoFundamentoRedRelacional.FilaFundamento
                fundamento : fundamentosGenericos) {
            long cantidad =
                    cantidadesGenericas.get(fundamento)[0];

            // After a full pass, a foundation that declares events and has a direct-pair query but
            // yielded no reference is treated as inconsistent. The check is skipped after a stop,
            // because the batch may have ended before reaching that foundation's records.
            if (!detener[0]
                    && cantidad == 0L
                    && fundamento.getCantidad() > 0L
                    && contieneConsultaDirecta(
                    documento.getConsultasExhaustivas(fundamento)
            )) {
                documento.setReferenciasCompletas(false);
                documento.setCantidadReferenciasResueltas(0L);
                fundamento.setCantidadReferenciasResueltas(0L);
                throw new IllegalStateException(
                        "La relación directa declara "
                                + fundamento.getCantidad()
                                + " evento(s), pero no se recuperó ninguna referencia documental: "
                                + describirFundamento(fundamento)
                );
            }

            fundamento.setCantidadReferenciasResueltas(
                    cantidad
            );
            total += cantidad;
        }

        // A stop during the batch skips the per-query phase entirely; those foundations keep their
        // previous counts, and the total covers only batched ones.
        if (detener[0]) {
            if (!corteVoluntarioValido) {
                documento.setReferenciasCompletas(false);
            }
            documento.setCantidadReferenciasResueltas(total);
            return total;
        }

        // Per-query phase in document order, covering foundations that were not batched.
        for (DocumentoFundamentoRedRelacional.FilaFundamento
                fundamento : documento.getFundamentos()) {
            if (fundamento == null
                    || fundamentosGenericos.contains(
                    fundamento
            )) {
                continue;
            }

            List<ConsultaReferenciasContextualesAnaliticas> consultas =
                    documento.getConsultasExhaustivas(fundamento);
            if (consultas.isEmpty()) {
                continue;
            }

            // One identity set per foundation, shared across all its queries, so a record found by
            // two of its queries is emitted once.
            Set<String> emitidas = new LinkedHashSet<String>();
            final long[] totalFundamento = {0L};
            final boolean[] detenerFundamento = {false};

            for (ConsultaReferenciasContextualesAnaliticas consulta
                    : consultas) {
                // After this foundation's consumer stops, its remaining queries are skipped; the
                // outer loop then breaks below.
                if (consulta == null || detenerFundamento[0]) {
                    continue;
                }

                try {
                    boolean completo = resolver.recorrer(
                            fuente,
                            consulta,
                            registro -> {
                                String identidad =
                                        identidadPersistente(
                                                registro
                                        );
                                if (identidad.isEmpty()
                                        || !emitidas.add(
                                        identidad
                                )) {
                                    return true;
                                }

                                DocumentoFundamentoRedRelacional
                                        .FilaReferencia
                                        filaReferencia =
                                        convertir(
                                                fundamento,
                                                registro,
                                                identidad
                                        );
                                try {
                                    boolean continuar =
                                            consumidor.aceptar(
                                                    filaReferencia
                                            );
                                    totalFundamento[0]++;
                                    if (!continuar) {
                                        detenerFundamento[0] = true;
                                    }
                                    return continuar;
                                } catch (Exception ex) {
                                    throw new ExcepcionConsumidor(ex);
                                }
                            }
                    );

                    // Same rule as the batch: an unfinished walk without a consumer stop clears
                    // completeness and fails.
                    if (!completo
                            && !detenerFundamento[0]) {
                        documento.setReferenciasCompletas(false);
                        throw new IllegalStateException(
                                "La resolución documental exacta de la RED fue interrumpida antes de completar el criterio."
                        );
                    }
                } catch (ExcepcionConsumidor ex) {
                    throw ex.causa;
                }
            }

            // Written even after a stop, so it includes the row that stopped the walk.
            fundamento.setCantidadReferenciasResueltas(
                    totalFundamento[0]
            );
            total += totalFundamento[0];

            // A stop ends the whole walk; later foundations are never resolved and keep their
            // earlier counts.
            if (detenerFundamento[0]) {
                if (!corteVoluntarioValido) {
                    documento.setReferenciasCompletas(false);
                }
                break;
            }
        }

        // Sum of the counts of all foundations resolved in both phases.
        documento.setCantidadReferenciasResueltas(total);
        return total;
    }

    /**
     * True when any non-null query is of type PAR_DIRECTO; a null list gives false.
     */
    private static boolean contieneConsultaDirecta(
            List<ConsultaReferenciasContextualesAnaliticas>
                    consultas
    ) {
        if (consultas == null) {
            return false;
        }

        for (ConsultaReferenciasContextualesAnaliticas consulta
                : consultas) {
            if (consulta != null
                    && consulta.getTipo()
                    == ConsultaReferenciasContextualesAnaliticas
                    .Tipo.PAR_DIRECTO) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the text used in error messages; a null foundation gives a fixed placeholder.
     */
    private static String describirFundamento(
            DocumentoFundamentoRedRelacional.FilaFundamento f
    ) {
        return f == null
                ? "fundamento desconocido"
                : "relación=" + f.getNumeroRelacion()
                + ", clase=" + f.getClaseRelacion()
                + ", criterio=" + f.getFundamento()
                + ", A=" + f.getEntidadA()
                + ", B=" + f.getEntidadB();
    }

    /**
     * Only PAR_DIRECTO, VINCULO_TECNICO and ENTIDAD_TECNICA queries qualify for the combined
     * batch; null and every other kind go through the per-query path.
     */
    private static boolean esConsultaGenericaLote(
            ConsultaReferenciasContextualesAnaliticas consulta
    ) {
        if (consulta == null) {
            return false;
        }

        switch (consulta.getTipo()) {
            case PAR_DIRECTO:
            case VINCULO_TECNICO:
            case ENTIDAD_TECNICA:
                return true;
            default:
                return false;
        }
    }

    // Transporta la excepción comprobada del consumidor a través de las lambdas del resolvedor.
    private static final class ExcepcionConsumidor
            extends RuntimeException {

        /**
         * Typed as Exception rather than Throwable, so it can be rethrown directly from a method
         * declared to throw Exception.
         */
        private final Exception causa;

        private ExcepcionConsumidor(Exception causa) {
            super(causa);
            this.causa = causa;
        }
    }

    /**
     * Copies the relationship number and criterion from the foundation and the rest from the
     * record. The origin is "OTRAS FUENTES" only for that origin; any other value, including null,
     * becomes "GENERAL". A blank traffic type falls back to the analytic type's enum name. Both
     * fundamento and registro must be non-null.
     */
    private static DocumentoFundamentoRedRelacional.FilaReferencia convertir(
            DocumentoFundamentoRedRelacional.FilaFundamento
                    fundamento,
            RegistroAnaliticoUnificado registro,
            String identidad
    ) {

        DocumentoFundamentoRedRelacional.FilaReferencia fila =
                new DocumentoFundamentoRedRelacional
                        .FilaReferencia();

        fila.setNumeroRelacion(fundamento.getNumeroRelacion());
        fila.setFundamento(fundamento.getFundamento());
        fila.setReferencia(identidad);
        fila.setOrigen(
                registro.getOrigenDatos()
                        == OrigenRegistroAnalitico
                        .OTRAS_FUENTES
                        ? "OTRAS FUENTES"
                        : "GENERAL"
        );
        fila.setMomento(momento(registro));
        String tipo = seguro(registro.getTipoTrafico());
        if (tipo.isEmpty()
                && registro.getTipoAnalitico() != null) {
            tipo = registro.getTipoAnalitico().name();
        }
        fila.setTipoTrafico(tipo);
        fila.setNumeroA(registro.getNumeroA());
        fila.setNumeroB(registro.getNumeroB());
        fila.setCelda(registro.getCelda());
        fila.setLocalidad(registro.getLocalidad());
        fila.setProvincia(registro.getProvincia());
        fila.setDescripcionFuente(
                registro.getDescripcionFuente()
        );

        return fila;
    }

    /**
     * Other-source records give "O:source:record", so source 3 and record 41 yield "O:3:41"; all
     * others give "G:event", so event 12 yields "G:12". The prefixes keep the two id spaces apart.
     * A null, zero or negative id yields "", which both callers treat as having no identity and
     * drop.
     */
    private static String identidadPersistente(
            RegistroAnaliticoUnificado r
    ) {
        if (r == null) {
            return "";
        }

        if (r.getOrigenDatos()
                == OrigenRegistroAnalitico.OTRAS_FUENTES) {
            Long idFuente = r.getIdFuenteOtra();
            Long idRegistro =
                    r.getIdRegistroOtraFuente();
            return idFuente != null
                    && idFuente > 0L
                    && idRegistro != null
                    && idRegistro > 0L
                    ? "O:" + idFuente + ":" + idRegistro
                    : "";
        }

        Long idEvento = r.getIdEvento();
        return idEvento != null && idEvento > 0L
                ? "G:" + idEvento
                : "";
    }

    /**
     * Prefers the parsed timestamp formatted with FECHA; otherwise it falls back to the trimmed
     * raw fechaHora text, and a null record gives "".
     */
    private static String momento(
            RegistroAnaliticoUnificado r
    ) {
        LocalDateTime fecha =
                r == null ? null : r.getMomentoTemporal();
        if (fecha != null) {
            return fecha.format(FECHA);
        }

        return r == null ? "" : seguro(r.getFechaHora());
    }

    /**
     * Maps null to "" and trims, so callers can test for blank values with isEmpty.
     */
    private static String seguro(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
