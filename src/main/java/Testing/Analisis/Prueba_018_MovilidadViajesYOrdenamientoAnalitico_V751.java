/*
 * Runs three standalone checks on analysis output. The first feeds cell events for two entities to
 * ServicioAnalisisMovilidad and checks an aggregated repeated transition and a multi-leg trip. The
 * second hand-builds a transition and checks that ServicioAnalisisHallazgos carries its reference
 * into the finding it raises. The third sorts a Swing table prepared by OrdenamientoTablaAnalisis
 * and checks numeric, duration and date ordering. main calls them in order, and exigir throws on
 * the first unmet condition, so the closing message appears only if every check passes.
 */
package Testing.Analisis;

import Herramientas.OrdenamientoTablaAnalisis;

import Modelo.Analisis.ConfiguracionAnalisis;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoHallazgoAnalitico;
import Modelo.Analisis.ResultadoMovilidadAnalitica;
import Modelo.Analisis.ResultadoTransicionMovilidadAnalitica;
import Modelo.Analisis.ResultadoViajeAnalitico;
import Modelo.Analisis.TipoHallazgoAnalitico;
import Modelo.Analisis.TipoMovilidadAnalitica;
import Modelo.EventoCelda;

import Servicios.ServicioAnalisisHallazgos;
import Servicios.ServicioAnalisisMovilidad;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

public final class Prueba_018_MovilidadViajesYOrdenamientoAnalitico_V751 {
    /**
     * Shared by fecha() to parse expected timestamps in the same day/month/year format the events
     * use.
     */
    private static final DateTimeFormatter F = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    private Prueba_018_MovilidadViajesYOrdenamientoAnalitico_V751() {}
    public static void main(String[] args) { probarMovilidad(); probarReferenciaMovilidadEstable(); probarOrdenamiento(); System.out.println("OK - Movilidad, viajes y ordenamiento analítico."); }
    private static void probarMovilidad() {
        EntidadAnalitica viajero = entidad(1, "VIAJERO", "3410000000");
        EntidadAnalitica repetido = entidad(2, "REPETIDO", "3510000000");
        List<EventoAnalitico> eventos = new ArrayList<EventoAnalitico>();
        eventos.add(evento(1, 1, "SF-A", "SANTA FE", "SANTA FE", -31.6333, -60.7000, "16/01/2026 08:00:00"));
        eventos.add(evento(2, 1, "SF-B", "SANTO TOME", "SANTA FE", -31.6627, -60.7653, "16/01/2026 08:35:00"));
        eventos.add(evento(3, 1, "CBA-A", "CORDOBA", "CORDOBA", -31.4201, -64.1888, "16/01/2026 12:20:00"));
        eventos.add(evento(4, 1, "RS-A", "RIO SEGUNDO", "CORDOBA", -31.6529, -63.9099, "16/01/2026 13:30:00"));
        eventos.add(evento(5, 1, "CAMP-A", "CAMPANA", "BUENOS AIRES", -34.1633, -58.9592, "16/01/2026 18:10:00"));
        eventos.add(evento(6, 1, "VC-A", "VILLA CELINA", "BUENOS AIRES", -34.6997, -58.4820, "16/01/2026 19:20:00"));
        // Entity 2 alternates A, B, A, B inside one city: A to B happens 10:00 to 10:10 and again
        // 11:00 to 11:20, with B to A in between, so A to B should aggregate to 2 occurrences.
        eventos.add(evento(20, 2, "A", "CORDOBA", "CORDOBA", -31.4201, -64.1888, "20/01/2026 10:00:00"));
        eventos.add(evento(21, 2, "B", "CORDOBA", "CORDOBA", -31.4300, -64.1700, "20/01/2026 10:10:00"));
        eventos.add(evento(22, 2, "A", "CORDOBA", "CORDOBA", -31.4201, -64.1888, "20/01/2026 11:00:00"));
        eventos.add(evento(23, 2, "B", "CORDOBA", "CORDOBA", -31.4300, -64.1700, "20/01/2026 11:20:00"));
        ResultadoMovilidadAnalitica r = new ServicioAnalisisMovilidad().ejecutar(Arrays.asList(viajero, repetido), eventos);
        ResultadoTransicionMovilidadAnalitica ab = null;
        // Scans for entity 2's A to B transition and stops at the first match; a transition for
        // another entity or direction is ignored.
        for (ResultadoTransicionMovilidadAnalitica t : r.getTransiciones()) if (t.getIdEntidad() == 2 && "A".equals(t.getCeldaDesde()) && "B".equals(t.getCeldaHacia())) { ab = t; break; }
        exigir(ab != null, "No se encontró la transición agregada A -> B.");
        exigir(ab.getOcurrencias() == 2, "A -> B debería tener 2 ocurrencias.");
        // The expected span runs from the start of the first occurrence (10:00) to the end of the
        // last (11:20), not one occurrence's own times.
        exigir(fecha("20/01/2026 10:00:00").equals(ab.getPrimera()), "Inicio observado incorrecto para A -> B: " + ab.getPrimera());
        exigir(fecha("20/01/2026 11:20:00").equals(ab.getUltima()), "Fin observado incorrecto para A -> B: " + ab.getUltima());
        // The expected reference is built from entity id 2 and the two cells, so it stays the same
        // however rows are filtered or ordered.
        exigir("MOV:2:A>B".equals(ab.getReferenciaAnalitica()), "La referencia de la transición debe depender de su identidad lógica, no de la fila: " + ab.getReferenciaAnalitica());

        ResultadoViajeAnalitico viaje = null;
        for (ResultadoViajeAnalitico v : r.getViajes()) if (v.getIdEntidad() == 1) { viaje = v; break; }
        exigir(viaje != null, "El recorrido Santa Fe -> AMBA debería formar un viaje relevante.");
        exigir(viaje.getTramos() >= 5, "El viaje debe conservar los tramos intermedios.");
        exigir(viaje.getRecorridoVisible().contains("CORDOBA"), "El recorrido debe conservar Córdoba como hito intermedio.");
        exigir(viaje.getRecorridoVisible().contains("CAMPANA"), "El recorrido debe conservar Campana como hito intermedio.");
        // Event ids 1 to 6 are all of entity 1's events, so the trip must keep every one of them.
        exigir(viaje.getIdsEventos().containsAll(Arrays.asList(1, 2, 3, 4, 5, 6)), "El viaje debe conservar la trazabilidad hacia todos los eventos base.");
    }

    private static void probarReferenciaMovilidadEstable() {
        // The transition is built by hand, so the check exercises only the findings service, not
        // the mobility analysis.
        ResultadoTransicionMovilidadAnalitica t = new ResultadoTransicionMovilidadAnalitica();
        t.setIdEntidad(9L);
        t.setEntidad("ABONADO PRUEBA");
        t.setCeldaDesde("CELDA-A");
        t.setCeldaHacia("CELDA-B");
        t.setLocalidadDesde("SANTA FE");
        t.setLocalidadHacia("CORDOBA");
        t.setProvinciaDesde("SANTA FE");
        t.setProvinciaHacia("CORDOBA");
        t.setDistanciaKm(340.0);
        t.setTipoMovilidad(TipoMovilidadAnalitica.DESPLAZAMIENTO_RELEVANTE);
        t.registrarOcurrencia(100, 101, fecha("01/02/2026 08:00:00"), fecha("01/02/2026 12:00:00"));
        t.registrarOcurrencia(102, 103, fecha("03/02/2026 08:00:00"), fecha("03/02/2026 12:00:00"));
        ResultadoMovilidadAnalitica movilidad = new ResultadoMovilidadAnalitica();
        movilidad.setTransiciones(Arrays.asList(t));
        ConfiguracionAnalisis configuracion = new ConfiguracionAnalisis();
        configuracion.setRecurrenciaMinima(2);
        ResultadoAnalisisBase base = new ResultadoAnalisisBase();
        base.setConfiguracion(configuracion);
        base.setMovilidad(movilidad);
        ResultadoHallazgoAnalitico hallazgoMovilidad = null;
        // Takes the first finding of the recurrent-transition type; the base result holds only
        // this one transition.
        for (ResultadoHallazgoAnalitico h : new ServicioAnalisisHallazgos().ejecutar(base).getHallazgos()) {
            if (h.getTipo() == TipoHallazgoAnalitico.TRANSICION_MOVILIDAD_RECURRENTE) { hallazgoMovilidad = h; break; }
        }
        exigir(hallazgoMovilidad != null, "La transición recurrente relevante debe generar su hallazgo.");
        exigir(t.getReferenciaAnalitica().equals(hallazgoMovilidad.getReferenciaOrigen()),
                "La captura y el hallazgo deben compartir una referencia estable independiente de filtros/orden: " + hallazgoMovilidad.getReferenciaOrigen());
    }

    private static void probarOrdenamiento() {
        // Rows are deliberately out of order, and text order would be wrong in three columns: for
        // distance it gives 62.3 < 652.1 < 7.3, for duration 1h < 20s < 2m, and for percent 10 <
        // 100 < 2, so each assertion below fails under plain string sorting.
        DefaultTableModel modelo = new DefaultTableModel(new Object[][]{
                {"652.1 km", "1h 00m 00s", "17/01/2026 18:00:00", "10.00 %"},
                {"7.3 km", "20s", "16/01/2026 08:00:00", "2.00 %"},
                {"62.3 km", "2m 00s", "16/01/2026 12:00:00", "100.00 %"}
        }, new Object[]{"Distancia aprox.", "Duración", "Inicio observado", "% del conjunto"});
        JTable tabla = new JTable(modelo);
        OrdenamientoTablaAnalisis.aplicar(tabla);
        @SuppressWarnings("unchecked")
        TableRowSorter<DefaultTableModel> sorter = (TableRowSorter<DefaultTableModel>) tabla.getRowSorter();
        sorter.setSortKeys(Arrays.asList(new RowSorter.SortKey(0, SortOrder.ASCENDING)));
        sorter.sort();
        exigir("7.3 km".equals(tabla.getValueAt(0, 0)), "La distancia debe ordenarse 7.3 < 62.3 < 652.1 km.");
        // JTable.getValueAt uses view rows while the model uses model rows, so model row 0 must
        // still be the first row inserted.
        exigir("652.1 km".equals(modelo.getValueAt(0, 0)), "Ordenar la vista no debe modificar el orden interno del modelo.");
        sorter.setSortKeys(Arrays.asList(new RowSorter.SortKey(1, SortOrder.ASCENDING)));
        sorter.sort();
        // Ascending durations should be 20 s, then 120 s, then 3600 s, so the two-minute value
        // must sit in view row 1.
        exigir("20s".equals(tabla.getValueAt(0, 1)), "La duración debe ordenar segundos antes que minutos y horas.");
        exigir("2m 00s".equals(tabla.getValueAt(1, 1)), "La duración de 2 minutos debe preceder a 1 hora.");
        sorter.setSortKeys(Arrays.asList(new RowSorter.SortKey(2, SortOrder.ASCENDING)));
        sorter.sort();
        exigir("16/01/2026 08:00:00".equals(tabla.getValueAt(0, 2)), "Inicio observado debe ordenarse cronológicamente.");
        sorter.setSortKeys(Arrays.asList(new RowSorter.SortKey(3, SortOrder.ASCENDING)));
        sorter.sort();
        // Numerically 2 < 10 < 100, the order checked across these three assertions.
        exigir("2.00 %".equals(tabla.getValueAt(0, 3)), "% del conjunto debe ordenarse numéricamente y no como texto.");
        exigir("10.00 %".equals(tabla.getValueAt(1, 3)), "10 % debe preceder a 100 % en el orden numérico.");
        exigir("100.00 %".equals(tabla.getValueAt(2, 3)), "100 % debe quedar después de 10 %.");
    }

    private static EntidadAnalitica entidad(long id, String alias, String numero) { EntidadAnalitica e = new EntidadAnalitica(); e.setIdAbonado(id); e.setAliasDescriptivo(alias); e.setNumeroPrincipal(numero); return e; }
    /**
     * Wraps an EventoCelda whose order equals its event id, stores coordinates as text via
     * String.valueOf, and links the event to one entity id with a fixed label.
     */
    private static EventoAnalitico evento(int idEvento, long idEntidad, String celda, String localidad, String provincia, double lat, double lon, String fecha) { EventoCelda e = new EventoCelda(); e.setIdEvento(idEvento); e.setOrden(idEvento); e.setIdCelda(celda); e.setLocalidad(localidad); e.setProvincia(provincia); e.setLatitud(String.valueOf(lat)); e.setLongitud(String.valueOf(lon)); e.setInicio(fecha); EventoAnalitico a = new EventoAnalitico(); a.setEvento(e); a.agregarRelacionAbonado(idEntidad, "PRUEBA"); return a; }
    private static LocalDateTime fecha(String valor) { return LocalDateTime.parse(valor, F); }
    /**
     * Throwing ends main at the first failed check, so later checks do not run.
     */
    private static void exigir(boolean condicion, String mensaje) { if (!condicion) throw new IllegalStateException(mensaje); }
}
