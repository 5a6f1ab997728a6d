/*
 * Builds a time-ordered chronology from analysis findings. ejecutar indexes the base result's
 * events by positive event id, turns each non-null finding into one record through
 * construirRegistro, then sorts the records by start moment and visible references.
 * construirRegistro copies the finding's fields, fills a missing start or end from the start times
 * of the finding's linked events, and summarises those events' cell and locality labels through
 * resumirUbicaciones. The id index is built once per ejecutar call and only read by the helpers;
 * the class keeps no fields, so nothing carries over between calls.
 */
package Servicios;

import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.RegistroCronologiaAnalitica;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisHallazgos;
import Modelo.Analisis.ResultadoCronologiaAnalitica;
import Modelo.Analisis.ResultadoHallazgoAnalitico;
import Modelo.EventoCelda;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServicioCronologiaAnalitica {

    public ResultadoCronologiaAnalitica ejecutar(
        ResultadoAnalisisBase resultado,
        ResultadoAnalisisHallazgos hallazgos) {

        ResultadoCronologiaAnalitica salida =
            new ResultadoCronologiaAnalitica();

        // With either input null, the new result is returned without setRegistros ever being
        // called on it.
        if (resultado == null || hallazgos == null) {

            return salida;
        }

        Map<Integer, EventoAnalitico> eventosPorId =
            indiceEventos(resultado.getEventos());

        List<RegistroCronologiaAnalitica> registros =
            new ArrayList<RegistroCronologiaAnalitica>();

        for (ResultadoHallazgoAnalitico hallazgo :
             hallazgos.getHallazgos()) {

            // Null findings are skipped here because construirRegistro dereferences the finding
            // without checking it.
            if (hallazgo == null) {

                continue;
            }

            RegistroCronologiaAnalitica registro =
                construirRegistro(
                    hallazgo,
                    eventosPorId);

            if (registro != null) {

                registros.add(registro);
            }
        }

        // Records with no start moment sort last. Ties on the moment are broken by
        // getReferenciasVisible, ignoring case; CASE_INSENSITIVE_ORDER cannot compare null
        // strings, so that getter must not return null.
        registros.sort(
            Comparator.comparing(
                RegistroCronologiaAnalitica::getMomento,
                Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(
                    RegistroCronologiaAnalitica::getReferenciasVisible,
                    String.CASE_INSENSITIVE_ORDER));

        salida.setRegistros(registros);

        return salida;
    }

    private RegistroCronologiaAnalitica construirRegistro(
        ResultadoHallazgoAnalitico hallazgo,
        Map<Integer, EventoAnalitico> eventosPorId) {

        RegistroCronologiaAnalitica registro =
            new RegistroCronologiaAnalitica();

        registro.agregarReferenciaHallazgo(
            hallazgo.getIdHallazgo());

        registro.setEntidades(
            hallazgo.getEntidades());

        // getTipo() is dereferenced without a check, so every finding must carry a type.
        registro.setTipoEvento(
            hallazgo.getTipo().getTextoVisible());

        registro.setObservacion(
            hallazgo.getDescripcion());

        registro.agregarIdsEventos(
            hallazgo.getIdsEventos());

        // Bounds set on the finding take precedence, and each missing bound is filled on its own.
        // Example: desde is 08:00, hasta is null, and the linked events start at 10:00 and 12:00;
        // hasta becomes 12:00 and desde stays 08:00.
        LocalDateTime desde =
            hallazgo.getDesde();

        LocalDateTime hasta =
            hallazgo.getHasta();

        if (desde == null
            || hasta == null) {

            LocalDateTime[] periodo =
                periodoEventos(
                    hallazgo.getIdsEventos(),
                    eventosPorId);

            if (desde == null) {

                desde = periodo[0];
            }

            if (hasta == null) {

                hasta = periodo[1];
            }
        }

        // The start bound becomes the record's moment, which is the primary sort key in ejecutar.
        registro.setMomento(desde);
        registro.setHasta(hasta);

        registro.setCeldaLocalidad(
            resumirUbicaciones(
                hallazgo.getIdsEventos(),
                eventosPorId));

        return registro;
    }

    /**
     * Returns a two-element array holding the earliest and latest getInicioTemporal among the
     * linked events. Ids absent from the index and events with no start time are ignored, and both
     * slots stay null if nothing qualifies. Example: start times 09:00, 07:30 and 08:15 give
     * [07:30, 09:00]. Only start times are used, including for the upper bound.
     */
    private LocalDateTime[] periodoEventos(
        Set<Integer> idsEventos,
        Map<Integer, EventoAnalitico> eventosPorId) {

        LocalDateTime desde =
            null;

        LocalDateTime hasta =
            null;

        if (idsEventos != null) {

            for (Integer id :
                 idsEventos) {

                EventoAnalitico evento =
                    eventosPorId.get(id);

                LocalDateTime momento =
                    evento == null
                        ? null
                        : evento.getInicioTemporal();

                if (momento == null) {

                    continue;
                }

                if (desde == null
                    || momento.isBefore(desde)) {

                    desde =
                        momento;
                }

                if (hasta == null
                    || momento.isAfter(hasta)) {

                    hasta =
                        momento;
                }
            }
        }

        return new LocalDateTime[] {
            desde,
            hasta
        };
    }

    /**
     * The LinkedHashSet removes duplicate labels and keeps them in the iteration order of
     * idsEventos. The result is "—" when there are no labels, the label itself when there is one,
     * and otherwise the first two labels plus a count. Example: labels A, B, C and D give "A | B |
     * +2 zona(s)", and labels A and B give "A | B".
     */
    private String resumirUbicaciones(
        Set<Integer> idsEventos,
        Map<Integer, EventoAnalitico> eventosPorId) {

        LinkedHashSet<String> ubicaciones =
            new LinkedHashSet<String>();

        if (idsEventos != null) {

            for (Integer id :
                 idsEventos) {

                EventoAnalitico analitico =
                    eventosPorId.get(id);

                EventoCelda evento =
                    analitico == null
                        ? null
                        : analitico.getEvento();

                String visible =
                    celdaLocalidad(evento);

                // The placeholder returned for events with no cell or locality is dropped, so
                // those events never count as a zone.
                if (!visible.equals("—")) {

                    ubicaciones.add(
                        visible);
                }
            }
        }

        if (ubicaciones.isEmpty()) {

            return "—";
        }

        if (ubicaciones.size() == 1) {

            return ubicaciones
                .iterator()
                .next();
        }

        StringBuilder sb =
            new StringBuilder();

        int mostradas =
            0;

        for (String ubicacion :
             ubicaciones) {

            if (mostradas >= 2) {

                break;
            }

            if (sb.length() > 0) {

                sb.append(" | ");
            }

            sb.append(ubicacion);

            mostradas++;
        }

        int restantes =
            ubicaciones.size()
                - mostradas;

        if (restantes > 0) {

            sb.append(" | +")
                .append(restantes)
                .append(" zona(s)");
        }

        return sb.toString();
    }

    /**
     * Only events with a non-null, positive id are indexed. When two events share an id, put keeps
     * the later one.
     */
    private Map<Integer, EventoAnalitico> indiceEventos(
        List<EventoAnalitico> eventos) {

        HashMap<Integer, EventoAnalitico> salida =
            new HashMap<Integer, EventoAnalitico>();

        if (eventos == null) {

            return salida;
        }

        for (EventoAnalitico evento :
             eventos) {

            if (evento != null
                && evento.getEvento() != null
                && evento.getEvento().getIdEvento() != null
                && evento.getEvento().getIdEvento() > 0) {

                salida.put(
                    evento.getEvento().getIdEvento(),
                    evento);
            }
        }

        return salida;
    }

    /**
     * Joins the trimmed cell id and locality as "cell — locality". If only one of them is present,
     * that value is returned alone, and if neither is present the result is "—".
     */
    private String celdaLocalidad(EventoCelda evento) {

        if (evento == null) {

            return "—";
        }

        String celda =
            limpiar(evento.getIdCelda());

        String localidad =
            limpiar(evento.getLocalidad());

        if (celda.isEmpty()) {

            return localidad.isEmpty()
                ? "—"
                : localidad;
        }

        if (localidad.isEmpty()) {

            return celda;
        }

        return celda + " — " + localidad;
    }

    private String limpiar(String valor) {

        return valor == null
            ? ""
            : valor.trim();
    }
}
