/*
 * Builds an XLSX workbook with Apache POI that lays out one analysis result as a cover sheet plus
 * one sheet per result table, then writes it to a path. generar creates one Estilos for the
 * workbook and calls the sheet writers in a fixed order, which becomes the tab order. Apart from
 * the cover sheet, every sheet goes through escribirTabla. It names the sheet with nombreSeguro,
 * writes a styled header row and types each cell as a number or as text using a per-table set of
 * column indexes. It then freezes the header, adds an autofilter and sizes the columns with
 * ajustarAnchos. The shared helpers fecha, ids, idsLong and ajustarCelda turn dates, id sets and
 * long text into cell strings.
 */
package Servicios;

import Modelo.Analisis.DocumentoFundamentoRedRelacional;
import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.EvidenciaCartograficaAnalitica;
import Modelo.Analisis.MetricasComunicacionTecnicaVisual;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.RegistroCronologiaAnalitica;
import Modelo.Analisis.ResultadoAlternanciaAnalitica;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoClusterAnalitico;
import Modelo.Analisis.ResultadoCoincidenciaAnalitica;
import Modelo.Analisis.ResultadoCoincidenciaViajeAnalitico;
import Modelo.Analisis.ResultadoContactoEntidadAnalitica;
import Modelo.Analisis.ResultadoContactoPorAbonadoAnalitico;
import Modelo.Analisis.ResultadoGrupoViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoHallazgoAnalitico;
import Modelo.Analisis.ResultadoPatronViajesCoincidentesAnalitico;
import Modelo.Analisis.ResultadoRelacionDirectaAnalitica;
import Modelo.Analisis.ResultadoSucesionAnalitica;
import Modelo.Analisis.ResultadoTransicionMovilidadAnalitica;
import Modelo.Analisis.ResultadoViajeAnalitico;
import Modelo.Analisis.SnapshotGruposViajesCoincidentesAnalitico;
import Modelo.Analisis.SnapshotRedRelacionalReporte;
import Modelo.Analisis.SnapshotViajesCoincidentesAnalitico;
import Modelo.EventoCelda;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class GeneradorDetalleAnaliticoXLSX {

    /**
     * Public label printed in the "Plantilla" row of the cover sheet; it is written as is and
     * never parsed.
     */
    public static final String VERSION_PLANTILLA = "ANALITICO-DETALLE-XLSX-R5-HF40-5H-2026.09";
    /**
     * Shared format for every date-time cell, e.g. 05/03/2024 14:07:09; the evolution sheet uses a
     * separate date-only pattern.
     */
    private static final DateTimeFormatter FECHA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    /**
     * Excel's maximum number of characters in one cell; ajustarCelda cuts longer text to exactly
     * this length.
     */
    private static final int LIMITE_CELDA_EXCEL = 32767;
    /**
     * Column width cap in POI units (1/256 of a character width); 14080 / 256 = 55 characters,
     * matching the 55-character sample cap in ajustarAnchos.
     */
    private static final int ANCHO_MAXIMO = 14080;
    /**
     * Only header row 0 through row 300 are measured when sizing columns, so very large sheets are
     * sized from their first 301 rows.
     */
    private static final int FILAS_MUESTRA_ANCHO = 300;

    /**
     * Convenience overload without a relational network snapshot; the workbook then has no RED
     * sheets.
     */
    public int generar(Path destino,
                       ResultadoAnalisisBase resultado,
                       List<EvidenciaCartograficaAnalitica> evidencias) {
        return generar(destino, resultado, evidencias, null);
    }

    /**
     * Returns the number of sheets written: 20 without a usable network snapshot (cover plus 19
     * tables), or 22 when redActual has a fundamento. A null destination or result fails fast with
     * IllegalArgumentException. Any IOException from creating directories or writing is rethrown
     * as IllegalStateException.
     */
    public int generar(Path destino,
                       ResultadoAnalisisBase resultado,
                       List<EvidenciaCartograficaAnalitica> evidencias,
                       SnapshotRedRelacionalReporte redActual) {
        if (destino == null || resultado == null) {
            throw new IllegalArgumentException("El destino y el resultado analítico son obligatorios.");
        }
        // A null evidence list is treated as empty, so the cover count, the CART sheet and the
        // related-events union need no null checks downstream.
        List<EvidenciaCartograficaAnalitica> figuras = evidencias == null
                ? Collections.<EvidenciaCartograficaAnalitica>emptyList()
                : evidencias;
        try {
            // The path is made absolute first so that a bare file name still yields a parent
            // directory to create; for a root path getParent is null and nothing is created.
            Path padre = destino.toAbsolutePath().getParent();
            if (padre != null) {
                Files.createDirectories(padre);
            }
            // try-with-resources closes the workbook after writing; the return value is read while
            // it is still open.
            try (Workbook wb = new XSSFWorkbook()) {
                // Styles are created once per workbook and shared by every sheet; a CellStyle can
                // only be used in the workbook that created it.
                Estilos estilos = new Estilos(wb);
                // Call order below fixes the sheet tab order; the cover is created first, so its
                // name cannot clash with a later sheet name.
                escribirPresentacion(wb, estilos, resultado, figuras);
                escribirEvolucionTemporal(wb, estilos, resultado);
                escribirComunicacionesTecnica(wb, estilos, resultado);
                escribirContactosPorAbonado(wb, estilos, resultado);
                escribirContactosComunes(wb, estilos, resultado);
                escribirContactosExclusivos(wb, estilos, resultado);
                escribirRelacionesDirectas(wb, estilos, resultado);
                escribirViajes(wb, estilos, resultado);
                escribirViajesCoincidentes(wb, estilos, resultado);
                escribirPatronesViajesCoincidentes(wb, estilos, resultado);
                escribirGruposViajesCoincidentes(wb, estilos, resultado);
                escribirMovilidad(wb, estilos, resultado);
                escribirCoincidencias(wb, estilos, resultado);
                escribirSucesiones(wb, estilos, resultado);
                escribirAlternancias(wb, estilos, resultado);
                escribirClusters(wb, estilos, resultado);
                escribirHallazgos(wb, estilos, resultado);
                escribirCronologia(wb, estilos, resultado);
                escribirEvidencias(wb, estilos, figuras);
                escribirEventosRelacionados(wb, estilos, resultado, figuras);
                escribirRedActual(wb, estilos, redActual);
                // The stream is opened only after all sheets are built, so a failure while
                // building leaves any existing destination file untouched; Files.newOutputStream
                // truncates an existing file.
                try (OutputStream out = Files.newOutputStream(destino)) {
                    wb.write(out);
                }
                return wb.getNumberOfSheets();
            }
        } catch (IOException ex) {
            throw new IllegalStateException("No se pudo generar el detalle analítico XLSX.", ex);
        }
    }

    /**
     * Writes the "LEER PRIMERO" cover: the title merged over columns 0–8, ten label/value rows
     * starting at row 2, two blank rows, then a "Criterio de uso" header at row 14 and five note
     * rows (15–19). Each note is merged across columns 0–8.
     */
    private void escribirPresentacion(Workbook wb,
                                      Estilos estilos,
                                      ResultadoAnalisisBase r,
                                      List<EvidenciaCartograficaAnalitica> evidencias) {
        Sheet s = wb.createSheet("LEER PRIMERO");
        crearTitulo(s, estilos, "BELDELOR - Detalle Analítico", 0, 8);
        int fila = 2;
        // getResumen and getMovilidad are dereferenced without checks here, so the result must
        // carry both.
        fila = escribirDato(s, estilos, fila, "ID de análisis", r.getIdAnalisis());
        fila = escribirDato(s, estilos, fila, "Eventos analizados", String.valueOf(r.getResumen().getEventos()));
        fila = escribirDato(s, estilos, fila, "Entidades analizadas", String.valueOf(r.getResumen().getEntidades()));
        fila = escribirDato(s, estilos, fila, "Primer evento", fecha(r.getResumen().getPrimerEvento()));
        fila = escribirDato(s, estilos, fila, "Último evento", fecha(r.getResumen().getUltimoEvento()));
        fila = escribirDato(s, estilos, fila, "Viajes relevantes", String.valueOf(r.getMovilidad().getViajes().size()));
        // A null snapshot means coincident trips were never computed; both counts then show "No
        // calculado" instead of 0. The same lookup is repeated in the two trip-coincidence sheet
        // writers.
        SnapshotViajesCoincidentesAnalitico snapshotViajes = CacheResultadosViajesCoincidentesAnalisis.obtener(r);
        fila = escribirDato(s, estilos, fila, "Viajes coincidentes documentados",
                snapshotViajes == null ? "No calculado" : String.valueOf(snapshotViajes.getCoincidencias().size()));
        fila = escribirDato(s, estilos, fila, "Patrones recurrentes de viajes",
                snapshotViajes == null ? "No calculado" : String.valueOf(snapshotViajes.getPatrones().size()));
        fila = escribirDato(s, estilos, fila, "Capturas CART incorporadas", String.valueOf(evidencias.size()));
        fila = escribirDato(s, estilos, fila, "Plantilla", VERSION_PLANTILLA);
        // Skips two rows so the usage notes are visually separated from the data block.
        fila += 2;
        Row h = s.createRow(fila++);
        Cell hc = h.createCell(0);
        hc.setCellValue("Criterio de uso");
        hc.setCellStyle(estilos.encabezado);
        String[] notas = {
                "Este libro forma parte del Paquete Analítico junto con el PDF y contiene planillas completas para consulta, filtrado e impresión.",
                "El PDF conserva solamente tablas y hechos representativos para evitar que el informe se convierta en una exportación masiva de registros.",
                "La hoja EVENTOS RELACIONADOS reúne todos los eventos referenciados por hallazgos analíticos y capturas cartográficas incorporadas.",
                "Las hojas CRONOLOGÍA COMPLETA y HALLAZGOS COMPLETOS no aplican el límite editorial utilizado por el PDF.",
                "Las capturas CART se listan con su SHA-256 y ruta registrada para mantener trazabilidad documental."
        };
        for (String nota : notas) {
            Row rNota = s.createRow(fila++);
            Cell c = rNota.createCell(0);
            c.setCellValue(nota);
            c.setCellStyle(estilos.textoEnvuelto);
            s.addMergedRegion(new CellRangeAddress(rNota.getRowNum(), rNota.getRowNum(), 0, 8));
        }
        // 6656 = 26 characters for the label column and 4608 = 18 characters for each of columns
        // 1–8, in POI's 1/256-character units.
        s.setColumnWidth(0, 6656);
        for (int i = 1; i <= 8; i++) {
            s.setColumnWidth(i, 4608);
        }
    }

    /**
     * Writes one label/value row at the given index and returns the next free index, so calls can
     * be chained. The value is trimmed and length-limited by ajustarCelda and merged across
     * columns 1–8 so long text wraps over the wide area.
     */
    private int escribirDato(Sheet hoja, Estilos estilos, int fila, String nombre, String valor) {
        Row r = hoja.createRow(fila);
        Cell c0 = r.createCell(0);
        c0.setCellValue(nombre);
        c0.setCellStyle(estilos.etiqueta);
        Cell c1 = r.createCell(1);
        c1.setCellValue(ajustarCelda(valor));
        c1.setCellStyle(estilos.textoEnvuelto);
        hoja.addMergedRegion(new CellRangeAddress(fila, fila, 1, 8));
        return fila + 1;
    }

    /**
     * Two passes over the per-day counts: the first sums the total so the second can emit a
     * running percentage per row. Null or negative counts are counted as 0. Example: days with 3,
     * 5 and 2 events give total 10 and rows with accumulated 3/30.00%, 8/80.00% and 10/100.00%.
     * Rows follow the map's own iteration order.
     */
    private void escribirEvolucionTemporal(Workbook wb, Estilos estilos, ResultadoAnalisisBase r) {
        List<List<Object>> filas = new ArrayList<>();
        long acumulado = 0;
        long total = 0;
        if (r.getTemporal() != null) {
            for (Integer v : r.getTemporal().getEventosPorDia().values()) {
                total += Math.max(0, v == null ? 0 : v.intValue());
            }
            for (Map.Entry<LocalDate, Integer> e : r.getTemporal().getEventosPorDia().entrySet()) {
                long diarios = Math.max(0, e.getValue() == null ? 0 : e.getValue().intValue());
                acumulado += diarios;
                // A zero total (no events, or all counts null or negative) yields 0.00% instead of
                // dividing by zero.
                double porcentaje = total <= 0L ? 0d : (acumulado * 100d / total);
                filas.add(Arrays.<Object>asList(
                        e.getKey() == null ? "" : e.getKey().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                        diarios,
                        acumulado,
                        String.format(Locale.ROOT, "%.2f%%", porcentaje)));
            }
        }
        escribirTabla(wb, estilos, "Evolución temporal",
                Arrays.asList("Fecha", "Eventos del día", "Acumulado", "% acumulado"),
                filas, setNumericas(1, 2));
    }

    /**
     * Two-column metric/value sheet built from the historical metrics; when none are available the
     * sheet has only its header. The numeric set is empty, so every value, Longs included, is
     * written as text.
     */
    private void escribirComunicacionesTecnica(Workbook wb, Estilos estilos, ResultadoAnalisisBase r) {
        MetricasComunicacionTecnicaVisual m = CacheMetricasComunicacionTecnicaAnalisis.obtenerHistorico(r);
        List<List<Object>> filas = new ArrayList<>();
        if (m != null) {
            long[] rangos = m.getRangosDuracion();
            filas.add(Arrays.<Object>asList("Llamadas con duración", m.getLlamadasConDuracion()));
            filas.add(Arrays.<Object>asList("Duración total (s)", m.getDuracionTotalSegundos()));
            // Formatted to two decimals with a dot, e.g. 37.5 becomes "37.50".
            filas.add(Arrays.<Object>asList("Duración promedio (s)", String.format(Locale.ROOT, "%.2f", m.getDuracionPromedioSegundos())));
            filas.add(Arrays.<Object>asList("Duración máxima (s)", m.getDuracionMaximaSegundos()));
            // Each bucket is read only if the array is long enough; missing buckets show 0 rather
            // than throwing.
            filas.add(Arrays.<Object>asList("Duración ≤30 s", rangos.length > 0 ? rangos[0] : 0L));
            filas.add(Arrays.<Object>asList("Duración 31–60 s", rangos.length > 1 ? rangos[1] : 0L));
            filas.add(Arrays.<Object>asList("Duración 1–2 min", rangos.length > 2 ? rangos[2] : 0L));
            filas.add(Arrays.<Object>asList("Duración 2–5 min", rangos.length > 3 ? rangos[3] : 0L));
            filas.add(Arrays.<Object>asList("Duración >5 min", rangos.length > 4 ? rangos[4] : 0L));
            filas.add(Arrays.<Object>asList("Registros con IMEI", m.getRegistrosConImei()));
            filas.add(Arrays.<Object>asList("Registros con IMSI", m.getRegistrosConImsi()));
            filas.add(Arrays.<Object>asList("Registros con IP", m.getRegistrosConIp()));
            // At most 10 IMEI and 10 IMSI entries are listed, in the maps' iteration order. The
            // counter is pre-incremented, so the tenth entry is written before the break. Each
            // value is "key · count".
            int n = 0;
            for (Map.Entry<String, Long> e : m.getImei().entrySet()) {
                filas.add(Arrays.<Object>asList("IMEI observado " + (++n), e.getKey() + " · " + e.getValue()));
                if (n >= 10) {
                    break;
                }
            }
            n = 0;
            for (Map.Entry<String, Long> e : m.getImsi().entrySet()) {
                filas.add(Arrays.<Object>asList("IMSI observado " + (++n), e.getKey() + " · " + e.getValue()));
                if (n >= 10) {
                    break;
                }
            }
        }
        escribirTabla(wb, estilos, "Comunicaciones técnica", Arrays.asList("Métrica", "Valor"), filas, Collections.<Integer>emptySet());
    }

    /**
     * One row per (subscriber, contact) pair. Null type or classification becomes an empty cell.
     * Event ids are joined in ascending order by ids().
     */
    private void escribirContactosPorAbonado(Workbook wb, Estilos estilos, ResultadoAnalisisBase r) {
        List<List<Object>> filas = new ArrayList<>();
        for (ResultadoContactoPorAbonadoAnalitico c : r.getRelacional().getContactosPorAbonado()) {
            filas.add(Arrays.<Object>asList(c.getEntidadVisible(), c.getContraparteVisible(),
                    c.getTipoContraparte() == null ? "" : c.getTipoContraparte().getTextoVisible(),
                    c.getClasificacion() == null ? "" : c.getClasificacion().getTextoVisible(),
                    c.getEventos(), c.getLlamadas(), c.getSms(), fecha(c.getPrimera()), fecha(c.getUltima()),
                    c.getDiasActivos(), ids(c.getIdsEventos())));
        }
        escribirTabla(wb, estilos, "Contactos por abonado",
                Arrays.asList("Abonado", "Contacto", "Tipo", "Clasificación", "Eventos",
                        "Llamadas", "SMS", "Primera", "Última", "Días activos", "IDs eventos"),
                filas, setNumericas(4, 5, 6, 9));
    }

    /**
     * One row per contact shared by several entities; columns 2–5 (entity count, events, calls,
     * SMS) are numeric.
     */
    private void escribirContactosComunes(Workbook wb, Estilos estilos, ResultadoAnalisisBase r) {
        List<List<Object>> filas = new ArrayList<>();
        for (ResultadoContactoEntidadAnalitica c : r.getRelacional().getContactosComunes()) {
            filas.add(Arrays.<Object>asList(c.getNumeroMostrado(), c.getEntidadesVisible(),
                    c.getCantidadEntidades(), c.getEventos(), c.getLlamadas(), c.getSms(),
                    fecha(c.getPrimera()), fecha(c.getUltima()), ids(c.getIdsEventos())));
        }
        escribirTabla(wb, estilos, "Contactos comunes",
                Arrays.asList("Contacto", "Común entre", "Cantidad entidades", "Eventos", "Llamadas", "SMS",
                        "Primera", "Última", "IDs eventos"),
                filas, setNumericas(2, 3, 4, 5));
    }

    /**
     * One row per contact seen for a single subscriber only, with the owning subscriber first.
     */
    private void escribirContactosExclusivos(Workbook wb, Estilos estilos, ResultadoAnalisisBase r) {
        List<List<Object>> filas = new ArrayList<>();
        for (ResultadoContactoEntidadAnalitica c : r.getRelacional().getContactosExclusivos()) {
            filas.add(Arrays.<Object>asList(c.getEntidadExclusivaVisible(), c.getNumeroMostrado(),
                    c.getEventos(), c.getLlamadas(), c.getSms(), fecha(c.getPrimera()), fecha(c.getUltima()),
                    ids(c.getIdsEventos())));
        }
        escribirTabla(wb, estilos, "Contactos exclusivos",
                Arrays.asList("Abonado", "Contacto exclusivo", "Eventos", "Llamadas", "SMS", "Primera", "Última", "IDs eventos"),
                filas, setNumericas(2, 3, 4));
    }

    /**
     * One row per pair of analysed entities that contacted each other directly.
     */
    private void escribirRelacionesDirectas(Workbook wb, Estilos estilos, ResultadoAnalisisBase r) {
        List<List<Object>> filas = new ArrayList<>();
        for (ResultadoRelacionDirectaAnalitica x : r.getRelacional().getRelacionesDirectas()) {
            filas.add(Arrays.<Object>asList(x.getEntidadA(), x.getEntidadB(), x.getEventos(), x.getLlamadas(),
                    x.getSms(), fecha(x.getPrimera()), fecha(x.getUltima()), ids(x.getIdsEventos())));
        }
        escribirTabla(wb, estilos, "Relaciones directas",
                Arrays.asList("Entidad A", "Entidad B", "Eventos", "Llamadas", "SMS", "Primera", "Última", "IDs eventos"),
                filas, setNumericas(2, 3, 4));
    }

    /**
     * Lists every relevant trip with origin and destination cell, locality and province, times,
     * duration, both distances, leg and cell counts, and the visible route. Columns 10–14 are
     * numeric, so distances keep their decimals.
     */
    private void escribirViajes(Workbook wb, Estilos estilos, ResultadoAnalisisBase r) {
        List<List<Object>> filas = new ArrayList<>();
        for (ResultadoViajeAnalitico v : r.getMovilidad().getViajes()) {
            filas.add(Arrays.<Object>asList(
                    v.getIdViaje(),
                    v.getEntidad(),
                    v.getCeldaOrigen(),
                    v.getLocalidadOrigen(),
                    v.getProvinciaOrigen(),
                    v.getCeldaDestino(),
                    v.getLocalidadDestino(),
                    v.getProvinciaDestino(),
                    fecha(v.getInicio()),
                    fecha(v.getFin()),
                    v.getDuracionSegundos(),
                    v.getDistanciaDirectaKm(),
                    v.getDistanciaAcumuladaKm(),
                    v.getTramos(),
                    v.getCeldas(),
                    v.getRecorridoVisible(),
                    ids(v.getIdsEventos())));
        }
        escribirTabla(wb, estilos, "Viajes relevantes",
                Arrays.asList("Viaje", "Entidad", "Celda origen", "Localidad origen", "Provincia origen",
                        "Celda destino", "Localidad destino", "Provincia destino", "Inicio", "Fin", "Duración segundos",
                        "Distancia directa km", "Distancia acumulada km", "Tramos", "Celdas",
                        "Recorrido observado", "IDs eventos"),
                filas, setNumericas(10, 11, 12, 13, 14));
    }

    /**
     * Coincidence rows come from the same snapshot lookup as the cover counts. Without a snapshot
     * the sheet has only headers. Description, minimum intermediate delta and references are built
     * by PresentacionViajesCoincidentesAnaliticos.
     */
    private void escribirViajesCoincidentes(Workbook wb, Estilos estilos, ResultadoAnalisisBase r) {
        SnapshotViajesCoincidentesAnalitico snapshot = CacheResultadosViajesCoincidentesAnalisis.obtener(r);
        List<List<Object>> filas = new ArrayList<>();
        if (snapshot != null) {
            for (ResultadoCoincidenciaViajeAnalitico c : snapshot.getCoincidencias()) {
                filas.add(Arrays.<Object>asList(
                        c.getId(),
                        c.getTipoVisible(),
                        c.getEntidadA(),
                        c.getViajeA(),
                        c.getEntidadB(),
                        c.getViajeB(),
                        c.getNivelOrigenVisible(),
                        c.getNivelDestinoVisible(),
                        PresentacionViajesCoincidentesAnaliticos.descripcion(c),
                        c.getDiferenciaSalidaSegundos(),
                        c.getDiferenciaLlegadaSegundos(),
                        PresentacionViajesCoincidentesAnaliticos.deltaIntermediaMinima(c),
                        c.getOrigenA(),
                        c.getOrigenB(),
                        c.getDestinoA(),
                        c.getDestinoB(),
                        fecha(c.getDesde()),
                        fecha(c.getHasta()),
                        PresentacionViajesCoincidentesAnaliticos.referencias(c)));
            }
        }
        escribirTabla(wb, estilos, "Viajes coincidentes",
                Arrays.asList("ID", "Tipo", "Entidad A", "Viaje A", "Entidad B", "Viaje B",
                        "Coincidencia origen", "Coincidencia destino", "Coincidencia observada",
                        "Δ salida segundos", "Δ llegada segundos", "Δ intermedia mín. segundos", "Origen A", "Origen B",
                        "Destino A", "Destino B", "Desde", "Hasta", "Referencias"),
                filas, setNumericas(9, 10, 11));
    }

    /**
     * Recurrent patterns between two entities from the same snapshot. Columns 4, 5, 8 and 9
     * (repetitions, unique trips, average departure and arrival deltas) are numeric.
     */
    private void escribirPatronesViajesCoincidentes(Workbook wb, Estilos estilos, ResultadoAnalisisBase r) {
        SnapshotViajesCoincidentesAnalitico snapshot = CacheResultadosViajesCoincidentesAnalisis.obtener(r);
        List<List<Object>> filas = new ArrayList<>();
        if (snapshot != null) {
            for (ResultadoPatronViajesCoincidentesAnalitico p : snapshot.getPatrones()) {
                filas.add(Arrays.<Object>asList(
                        p.getId(),
                        p.getTipoVisible(),
                        p.getEntidadA(),
                        p.getEntidadB(),
                        p.getRepeticiones(),
                        p.getViajesUnicos(),
                        p.getTerritorioOrigen(),
                        p.getTerritorioDestino(),
                        p.getPromedioDiferenciaSalidaSegundos(),
                        p.getPromedioDiferenciaLlegadaSegundos(),
                        fecha(p.getPrimera()),
                        fecha(p.getUltima())));
            }
        }
        escribirTabla(wb, estilos, "Patrones viajes",
                Arrays.asList("ID", "Tipo", "Entidad A", "Entidad B", "Repeticiones", "Viajes únicos",
                        "Territorio origen", "Territorio destino", "Δ salida prom. segundos",
                        "Δ llegada prom. segundos", "Primera", "Última"),
                filas, setNumericas(4, 5, 8, 9));
    }

    /**
     * Groups of coincident trips use their own snapshot lookup, independent of the pair snapshot
     * above.
     */
    private void escribirGruposViajesCoincidentes(Workbook wb, Estilos estilos, ResultadoAnalisisBase r) {
        SnapshotGruposViajesCoincidentesAnalitico snapshot = CacheGruposViajesCoincidentesAnalisis.obtener(r);
        List<List<Object>> filas = new ArrayList<>();
        if (snapshot != null) {
            for (ResultadoGrupoViajesCoincidentesAnalitico g : snapshot.getGrupos()) {
                // Builds the shared territory: with only one side present it is used alone, and
                // with both it becomes "origin → destination". Example: origin "A" and destination
                // "" give "A". When both are empty the cell is empty.
                String territorio = g.getTerritorioOrigen().isEmpty()
                        ? g.getTerritorioDestino()
                        : (g.getTerritorioDestino().isEmpty()
                        ? g.getTerritorioOrigen()
                        : g.getTerritorioOrigen() + " → " + g.getTerritorioDestino());
                filas.add(Arrays.<Object>asList(
                        g.getId(),
                        g.getTipoVisible(),
                        g.getCantidadEntidades(),
                        g.getEntidadesVisible(),
                        g.getCantidadViajes(),
                        g.getViajesVisible(),
                        territorio,
                        g.getParesCompatibles(),
                        g.getDiferenciaMaximaSegundos(),
                        fecha(g.getDesde()),
                        fecha(g.getHasta()),
                        referenciasGrupo(g)));
            }
        }
        escribirTabla(wb, estilos, "Grupos coincidentes",
                Arrays.asList("Grupo", "Tipo", "Cantidad entidades", "Entidades", "Cantidad viajes",
                        "Viajes", "Territorio común", "Pares compatibles", "Δ máximo segundos", "Desde", "Hasta",
                        "Referencias"),
                filas, setNumericas(2, 4, 7, 8));
    }

    /**
     * Joins a group's references with commas. An event id becomes "G:<id>", an other-source record
     * becomes "O:<source>:<record>", and otherwise a trimmed non-blank traceability key is used as
     * is. Null references and references with none of these are skipped. Example: event 12 plus
     * source 3 record 45 gives "G:12,O:3:45".
     */
    private String referenciasGrupo(ResultadoGrupoViajesCoincidentesAnalitico g) {
        List<String> refs = new ArrayList<>();
        if (g != null) {
            for (ReferenciaRegistroAnalitico r : g.getReferencias()) {
                if (r == null) {
                    continue;
                }
                if (r.getIdEvento() != null) {
                    refs.add("G:" + r.getIdEvento());
                } else if (r.getIdFuenteOtra() != null && r.getIdRegistroOtraFuente() != null) {
                    refs.add("O:" + r.getIdFuenteOtra() + ":" + r.getIdRegistroOtraFuente());
                } else if (r.getClaveTrazabilidad() != null && !r.getClaveTrazabilidad().trim().isEmpty()) {
                    refs.add(r.getClaveTrazabilidad().trim());
                }
            }
            // Falls back to the group's event ids only when no reference produced text, so the
            // cell is empty only when both sources are empty.
            if (refs.isEmpty()) {
                for (Integer id : g.getIdsEventos()) {
                    refs.add("G:" + id);
                }
            }
        }
        return String.join(",", refs);
    }

    private void escribirMovilidad(Workbook wb, Estilos estilos, ResultadoAnalisisBase r) {
        // Works on a copy so sorting does not reorder the result's own list.
        List<ResultadoTransicionMovilidadAnalitica> lista = new ArrayList<>(r.getMovilidad().getTransiciones());
        // Most frequent transitions come first; List.sort is stable, so transitions with equal
        // counts keep their original relative order.
        lista.sort(Comparator.comparingInt(ResultadoTransicionMovilidadAnalitica::getOcurrencias).reversed());
        List<List<Object>> filas = new ArrayList<>();
        for (ResultadoTransicionMovilidadAnalitica t : lista) {
            filas.add(Arrays.<Object>asList(t.getEntidad(),
                    t.getTipoMovilidad() == null ? "" : t.getTipoMovilidad().getTextoVisible(),
                    t.getCeldaDesde(), t.getLocalidadDesde(), t.getProvinciaDesde(),
                    t.getCeldaHacia(), t.getLocalidadHacia(), t.getProvinciaHacia(),
                    t.getDistanciaKm(), t.getOcurrencias(), fecha(t.getPrimera()), fecha(t.getUltima()),
                    ids(t.getIdsEventos())));
        }
        escribirTabla(wb, estilos, "Movilidad completa",
                Arrays.asList("Entidad", "Clasificación", "Celda desde", "Localidad desde", "Provincia desde",
                        "Celda hacia", "Localidad hacia", "Provincia hacia", "Distancia km", "Ocurrencias",
                        "Inicio observado", "Fin observado", "IDs eventos"),
                filas, setNumericas(8, 9));
    }

    /**
     * Spatio-temporal coincidences between two entities' events. Event ids in columns 3 and 4 and
     * the time difference in column 7 are numeric, so they can be filtered as numbers.
     */
    private void escribirCoincidencias(Workbook wb, Estilos estilos, ResultadoAnalisisBase r) {
        List<List<Object>> filas = new ArrayList<>();
        for (ResultadoCoincidenciaAnalitica c : r.getActividadCruzada().getCoincidenciasEspacioTemporales()) {
            filas.add(Arrays.<Object>asList(c.getIdCoincidencia(), c.getEntidadA(), c.getEntidadB(),
                    c.getIdEventoA(), c.getIdEventoB(), fecha(c.getMomentoA()), fecha(c.getMomentoB()),
                    c.getDiferenciaSegundos(),
                    c.getCriterioEspacial() == null ? "" : c.getCriterioEspacial().getTextoVisible(),
                    c.getDescripcionEspacial()));
        }
        escribirTabla(wb, estilos, "Coincidencias E-T",
                Arrays.asList("ID", "Entidad A", "Entidad B", "Evento A", "Evento B", "Momento A", "Momento B",
                        "Diferencia segundos", "Criterio espacial", "Descripción"),
                filas, setNumericas(3, 4, 7));
    }

    /**
     * One row per succession occurrence, carrying its occurrence number and the total for that
     * pair.
     */
    private void escribirSucesiones(Workbook wb, Estilos estilos, ResultadoAnalisisBase r) {
        List<List<Object>> filas = new ArrayList<>();
        for (ResultadoSucesionAnalitica s : r.getActividadCruzada().getSucesiones()) {
            filas.add(Arrays.<Object>asList(s.getPrecedente(), s.getSiguiente(), s.getIdEventoPrecedente(),
                    s.getIdEventoSiguiente(), fecha(s.getMomentoPrecedente()), fecha(s.getMomentoSiguiente()),
                    s.getIntervaloSegundos(), s.getRelacionEspacial(), s.getNumeroOcurrencia(),
                    s.getTotalOcurrencias()));
        }
        escribirTabla(wb, estilos, "Sucesiones completas",
                Arrays.asList("Precedente", "Siguiente", "Evento precedente", "Evento siguiente", "Momento precedente",
                        "Momento siguiente", "Intervalo segundos", "Relación espacial", "Nro. ocurrencia", "Total ocurrencias"),
                filas, setNumericas(2, 3, 6, 8, 9));
    }

    /**
     * Alternation patterns between an outer and an intermediate entity. Occurrences, mean window
     * and spatially compatible occurrences are numeric.
     */
    private void escribirAlternancias(Workbook wb, Estilos estilos, ResultadoAnalisisBase r) {
        List<List<Object>> filas = new ArrayList<>();
        for (ResultadoAlternanciaAnalitica a : r.getActividadCruzada().getAlternancias()) {
            filas.add(Arrays.<Object>asList(a.getEntidadExterior(), a.getEntidadIntermedia(), a.getPatronVisible(),
                    a.getOcurrencias(), a.getVentanaMediaSegundos(), a.getOcurrenciasCompatiblesEspacialmente(),
                    a.getCriterioEspacial(), a.getAmbitoEspacialVisible(), ids(a.getIdsEventos())));
        }
        escribirTabla(wb, estilos, "Alternancias completas",
                Arrays.asList("Entidad A", "Entidad B", "Patrón", "Ocurrencias", "Ventana media segundos",
                        "Compatibles espacialmente", "Criterio espacial", "Ámbito espacial", "IDs eventos"),
                filas, setNumericas(3, 4, 5));
    }

    /**
     * Clusters with their type, members, criteria and related event count; only column 4 is
     * numeric.
     */
    private void escribirClusters(Workbook wb, Estilos estilos, ResultadoAnalisisBase r) {
        List<List<Object>> filas = new ArrayList<>();
        for (ResultadoClusterAnalitico c : r.getClusters().getClusters()) {
            filas.add(Arrays.<Object>asList(c.getIdCluster(),
                    c.getTipo() == null ? "" : c.getTipo().getTextoVisible(), c.getMiembrosVisible(),
                    c.getCriterios(), c.getEventosRelacionados(), ids(c.getIdsEventos())));
        }
        escribirTabla(wb, estilos, "Clusters completos",
                Arrays.asList("ID", "Tipo", "Miembros", "Criterios", "Eventos relacionados", "IDs eventos"),
                filas, setNumericas(4));
    }

    /**
     * All findings, with none of the editorial limit the cover notes mention for the PDF. Only the
     * related-event count in column 8 is numeric.
     */
    private void escribirHallazgos(Workbook wb, Estilos estilos, ResultadoAnalisisBase r) {
        List<List<Object>> filas = new ArrayList<>();
        for (ResultadoHallazgoAnalitico h : r.getHallazgos().getHallazgos()) {
            filas.add(Arrays.<Object>asList(h.getIdHallazgo(),
                    h.getTipo() == null ? "" : h.getTipo().getTextoVisible(), h.getEntidades(),
                    h.getDescripcion(), h.getCriterio(), h.getReferenciaOrigen(), fecha(h.getDesde()),
                    fecha(h.getHasta()), h.getEventosRelacionados(), ids(h.getIdsEventos())));
        }
        escribirTabla(wb, estilos, "Hallazgos completos",
                Arrays.asList("OBS", "Tipo", "Entidades", "Descripción", "Criterio", "Referencia", "Desde", "Hasta",
                        "Eventos relacionados", "IDs eventos"),
                filas, setNumericas(8));
    }

    /**
     * Full chronology rows. Momento and Hasta go through fecha, so a missing end shows as an empty
     * cell.
     */
    private void escribirCronologia(Workbook wb, Estilos estilos, ResultadoAnalisisBase r) {
        List<List<Object>> filas = new ArrayList<>();
        for (RegistroCronologiaAnalitica c : r.getCronologia().getRegistros()) {
            filas.add(Arrays.<Object>asList(fecha(c.getMomento()), fecha(c.getHasta()), c.getReferenciasVisible(),
                    c.getTipoEvento(), c.getEntidades(), c.getCeldaLocalidad(), c.getCantidadEventos(),
                    c.getEventosVisible(), c.getObservacion(), ids(c.getIdsEventos())));
        }
        escribirTabla(wb, estilos, "Cronologia completa",
                Arrays.asList("Momento", "Hasta", "Hallazgos", "Tipo", "Entidades", "Celda / Localidad", "Cantidad eventos",
                        "Eventos", "Observación", "IDs eventos"),
                filas, setNumericas(6));
    }

    /**
     * One row per CART capture with its file path and SHA-256. The numeric set is empty, so
     * everything is text. The inclusion flag becomes "Sí" or "No".
     */
    private void escribirEvidencias(Workbook wb, Estilos estilos, List<EvidenciaCartograficaAnalitica> evidencias) {
        List<List<Object>> filas = new ArrayList<>();
        for (EvidenciaCartograficaAnalitica e : evidencias) {
            filas.add(Arrays.<Object>asList(e.getCodigo(),
                    e.getTipo() == null ? "" : e.getTipo().getTextoVisible(), e.getReferenciaOrigen(),
                    e.getEntidades(), e.getPeriodo(), e.getCriterio(), e.getDescripcion(), e.getArchivo(),
                    e.getSha256(), e.isIncluidaReporte() ? "Sí" : "No", ids(e.getIdsEventos())));
        }
        escribirTabla(wb, estilos, "Capturas CART",
                Arrays.asList("Código", "Tipo", "Referencia", "Entidades", "Período", "Criterio", "Descripción",
                        "Archivo", "SHA-256", "Incorporada al reporte", "IDs eventos"),
                filas, Collections.<Integer>emptySet());
    }

    /**
     * Gathers the event ids cited by any finding or capture. The LinkedHashSet drops duplicates,
     * so an event cited several times appears once. Each id is then resolved against the result's
     * events and written in ascending id order.
     */
    private void escribirEventosRelacionados(Workbook wb,
                                             Estilos estilos,
                                             ResultadoAnalisisBase r,
                                             List<EvidenciaCartograficaAnalitica> evidencias) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (ResultadoHallazgoAnalitico h : r.getHallazgos().getHallazgos()) {
            ids.addAll(h.getIdsEventos());
        }
        for (EvidenciaCartograficaAnalitica e : evidencias) {
            ids.addAll(e.getIdsEventos());
        }
        // Indexes events by id, skipping null events and events without an id. If two events share
        // an id, the later one wins.
        Map<Integer, EventoAnalitico> porId = new LinkedHashMap<>();
        for (EventoAnalitico a : r.getEventos()) {
            if (a != null && a.getEvento() != null && a.getEvento().getIdEvento() != null) {
                porId.put(a.getEvento().getIdEvento(), a);
            }
        }
        List<Integer> ordenados = new ArrayList<>(ids);
        Collections.sort(ordenados);
        List<List<Object>> filas = new ArrayList<>();
        // Ids that do not resolve to an event are silently skipped, so the sheet can have fewer
        // rows than distinct cited ids.
        for (Integer id : ordenados) {
            EventoAnalitico a = porId.get(id);
            if (a == null || a.getEvento() == null) {
                continue;
            }
            EventoCelda e = a.getEvento();
            filas.add(Arrays.<Object>asList(id,
                    a.getTipoAnalitico() == null ? "" : a.getTipoAnalitico().getTextoVisible(),
                    e.getOrigen(), e.getDestino(), e.getIdCelda(), e.getCalle(), e.getNro(), e.getLocalidad(),
                    e.getProvincia(), e.getLatitud(), e.getLongitud(), e.getAzimut(), e.getRadioCobertura(),
                    e.getApertura(), e.getInicio(), e.getFin(), idsLong(a.getIdsAbonadosRelacionados())));
        }
        // Only the event id column is numeric. Coordinates, azimuth and coverage values are
        // written as their String.valueOf text.
        escribirTabla(wb, estilos, "Eventos relacionados",
                Arrays.asList("ID evento", "Tipo", "Origen", "Destino", "Celda", "Calle", "Nro.", "Localidad",
                        "Provincia", "Latitud", "Longitud", "Azimut", "Radio cobertura", "Apertura", "Inicio", "Fin", "IDs abonados"),
                filas, setNumericas(0));
    }

    /**
     * Adds two sheets only when a snapshot is given and it reports a fundamento; otherwise nothing
     * is written and generar returns two sheets fewer.
     */
    private void escribirRedActual(Workbook wb, Estilos estilos, SnapshotRedRelacionalReporte redActual) {
        if (redActual == null || !redActual.tieneFundamento()) {
            return;
        }
        DocumentoFundamentoRedRelacional doc = redActual.getFundamento();
        List<List<Object>> relaciones = new ArrayList<>();
        for (DocumentoFundamentoRedRelacional.FilaFundamento f : doc.getFundamentos()) {
            relaciones.add(Arrays.<Object>asList(f.getNumeroRelacion(), f.getEntidadA(), f.getEntidadB(),
                    f.getClaseRelacion(), f.getFundamento(), f.getCantidad(), f.getSentido(), f.getPeriodo(),
                    f.getDetalle(), String.join(" | ", f.getReferencias())));
        }
        escribirTabla(wb, estilos, "RED - RELACIONES",
                Arrays.asList("Relación", "Entidad A", "Entidad B", "Clase", "Fundamento", "Cantidad", "Sentido",
                        "Período", "Detalle", "Referencias conservadas"),
                relaciones, setNumericas(0, 5));
        // Second sheet: one row per persisted reference, keyed by the same relation number as the
        // first sheet so the two can be cross-filtered.
        List<List<Object>> referencias = new ArrayList<>();
        for (DocumentoFundamentoRedRelacional.FilaReferencia f : doc.getReferencias()) {
            referencias.add(Arrays.<Object>asList(f.getNumeroRelacion(), f.getFundamento(), f.getReferencia(),
                    f.getOrigen(), f.getMomento(), f.getTipoTrafico(), f.getNumeroA(), f.getNumeroB(),
                    f.getCelda(), f.getLocalidad(), f.getProvincia(), f.getDescripcionFuente()));
        }
        escribirTabla(wb, estilos, "RED - REFERENCIAS",
                Arrays.asList("Relación", "Fundamento", "Referencia persistente", "Origen", "Momento", "Tipo",
                        "A", "B", "Celda", "Localidad", "Provincia", "Descripción fuente"),
                referencias, setNumericas(0));
    }

    /**
     * Common writer for table sheets. The header count fixes the column count: shorter or null
     * rows are padded with empty cells and extra values are ignored. A cell is numeric only when
     * its value is a Number and its index is in columnasNumericas. Other values in those columns
     * become centered text, e.g. "" for null. Everything else becomes top-aligned wrapped text,
     * limited by ajustarCelda.
     */
    private void escribirTabla(Workbook wb,
                               Estilos estilos,
                               String nombre,
                               List<String> encabezados,
                               List<List<Object>> filas,
                               Set<Integer> columnasNumericas) {
        Sheet hoja = wb.createSheet(nombreSeguro(wb, nombre));
        Row header = hoja.createRow(0);
        for (int c = 0; c < encabezados.size(); c++) {
            Cell cell = header.createCell(c);
            cell.setCellValue(encabezados.get(c));
            cell.setCellStyle(estilos.encabezado);
        }
        int filaExcel = 1;
        for (List<Object> fila : filas) {
            Row r = hoja.createRow(filaExcel++);
            for (int c = 0; c < encabezados.size(); c++) {
                Object valor = fila != null && c < fila.size() ? fila.get(c) : "";
                Cell cell = r.createCell(c);
                if (valor instanceof Number && columnasNumericas.contains(c)) {
                    cell.setCellValue(((Number) valor).doubleValue());
                    cell.setCellStyle(estilos.numero);
                } else {
                    // Null becomes "" before String.valueOf, so no cell ever shows the literal
                    // "null" for a missing value.
                    cell.setCellValue(ajustarCelda(valor == null ? "" : String.valueOf(valor)));
                    cell.setCellStyle(columnasNumericas.contains(c) ? estilos.numeroTexto : estilos.texto);
                }
            }
        }
        // Freezes row 0 so headers stay visible while scrolling.
        hoja.createFreezePane(0, 1);
        // The autofilter is added only when there is at least one data row, spanning header
        // through last row and every header column.
        if (hoja.getLastRowNum() >= 1 && !encabezados.isEmpty()) {
            hoja.setAutoFilter(new CellRangeAddress(0, hoja.getLastRowNum(), 0, encabezados.size() - 1));
        }
        // Must run after all rows exist, because widths are measured from cell contents.
        ajustarAnchos(hoja, encabezados.size());
    }

    /**
     * Writes the title in column 0 and merges it up to ultimaColumna, so it spans the cover's nine
     * columns.
     */
    private void crearTitulo(Sheet hoja, Estilos estilos, String titulo, int fila, int ultimaColumna) {
        Row r = hoja.createRow(fila);
        Cell c = r.createCell(0);
        c.setCellValue(titulo);
        c.setCellStyle(estilos.titulo);
        hoja.addMergedRegion(new CellRangeAddress(fila, fila, 0, ultimaColumna));
    }

    /**
     * Sizes each column from its longest sampled cell. Each length is capped at 55 characters, two
     * characters of padding are added, the minimum is 10, and the result is multiplied by 256.
     * Example: a 15-character header gives 17 × 256 = 4352. A 100-character value gives 57 × 256 =
     * 14592, cut to ANCHO_MAXIMO 14080.
     */
    private void ajustarAnchos(Sheet hoja, int cantidadColumnas) {
        int ultimaFila = Math.min(hoja.getLastRowNum(), FILAS_MUESTRA_ANCHO);
        for (int c = 0; c < cantidadColumnas; c++) {
            int max = 10;
            for (int r = 0; r <= ultimaFila; r++) {
                Row fila = hoja.getRow(r);
                if (fila == null) {
                    continue;
                }
                Cell cell = fila.getCell(c);
                if (cell == null) {
                    continue;
                }
                // Width is based on Cell.toString, so numeric cells are measured by their printed
                // value, not by any display format.
                String texto = cell.toString();
                int largo = Math.min(55, texto == null ? 0 : texto.length());
                max = Math.max(max, largo + 2);
            }
            hoja.setColumnWidth(c, Math.min(ANCHO_MAXIMO, max * 256));
        }
    }

    /**
     * Makes a valid, unique sheet name. The characters Excel rejects in sheet names (/ \ : * ? [
     * ]) are replaced, the name is trimmed and cut to Excel's 31-character limit, and an empty
     * name becomes "Hoja". On a clash " 2", " 3", … is appended after shortening the base so the
     * total stays within 31.
     */
    private String nombreSeguro(Workbook wb, String nombre) {
        String base = safe(nombre).replace('/', '-').replace('\\', '-').replace(':', '-').replace('*', '-')
                .replace('?', '-').replace('[', '(').replace(']', ')');
        if (base.isEmpty()) {
            base = "Hoja";
        }
        if (base.length() > 31) {
            base = base.substring(0, 31);
        }
        String candidato = base;
        int n = 2;
        while (wb.getSheet(candidato) != null) {
            String sufijo = " " + n++;
            // Example: a 31-character base clashing once becomes its first 29 characters + " 2" =
            // 31 characters; the Math.max keeps at least one base character.
            int max = Math.max(1, 31 - sufijo.length());
            candidato = base.substring(0, Math.min(base.length(), max)) + sufijo;
        }
        return candidato;
    }

    /**
     * Trims every value and keeps it within Excel's per-cell limit. Longer text is cut and ends
     * with a 48-character notice: 32767 − 48 = 32719 original characters plus the notice, exactly
     * 32767 in total. Null becomes "".
     */
    private String ajustarCelda(String valor) {
        String v = safe(valor);
        if (v.length() <= LIMITE_CELDA_EXCEL) {
            return v;
        }
        String aviso = "\n[TRUNCADO EN XLSX - CONSULTAR DATOS ORIGINALES]";
        int max = Math.max(0, LIMITE_CELDA_EXCEL - aviso.length());
        return v.substring(0, max) + aviso;
    }

    /**
     * Null-safe date-time formatting; a missing moment becomes an empty cell instead of failing.
     */
    private String fecha(LocalDateTime v) {
        return v == null ? "" : v.format(FECHA_HORA);
    }

    /**
     * Turns an id set into a comma-joined list in ascending order with no spaces. Example: {12, 3,
     * 7} gives "3,7,12". Null or empty gives "". The set itself is not reordered.
     */
    private String ids(Set<Integer> valores) {
        if (valores == null || valores.isEmpty()) {
            return "";
        }
        List<Integer> ordenados = new ArrayList<>(valores);
        Collections.sort(ordenados);
        StringBuilder sb = new StringBuilder();
        for (Integer v : ordenados) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(v);
        }
        return sb.toString();
    }

    /**
     * Same as ids but for Long ids, used for related subscriber ids.
     */
    private String idsLong(Set<Long> valores) {
        if (valores == null || valores.isEmpty()) {
            return "";
        }
        List<Long> ordenados = new ArrayList<>(valores);
        Collections.sort(ordenados);
        StringBuilder sb = new StringBuilder();
        for (Long v : ordenados) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(v);
        }
        return sb.toString();
    }

    /**
     * Zero-based column indexes that escribirTabla may write as numbers; the insertion-ordered set
     * only serves for contains checks.
     */
    private Set<Integer> setNumericas(Integer... columnas) {
        return new LinkedHashSet<>(Arrays.asList(columnas));
    }

    /**
     * Null-safe trim shared by ajustarCelda and nombreSeguro, so surrounding whitespace never
     * reaches a cell or sheet name.
     */
    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Holds the workbook's seven cell styles, built once in the constructor and referenced by
     * every writer. titulo is used on the cover, etiqueta for cover labels, encabezado for header
     * rows, texto and textoEnvuelto for text, and numero and numeroTexto for numeric columns.
     */
    private static final class Estilos {
        private final CellStyle titulo;
        private final CellStyle encabezado;
        private final CellStyle etiqueta;
        private final CellStyle texto;
        private final CellStyle textoEnvuelto;
        private final CellStyle numero;
        private final CellStyle numeroTexto;

        private Estilos(Workbook wb) {
            Font fuenteTitulo = wb.createFont();
            fuenteTitulo.setBold(true);
            fuenteTitulo.setFontHeightInPoints((short) 16);

            // White bold header font; it is readable only because the header style fills cells
            // with solid dark blue.
            Font fuenteHeader = wb.createFont();
            fuenteHeader.setBold(true);
            fuenteHeader.setColor(IndexedColors.WHITE.getIndex());

            Font fuenteEtiqueta = wb.createFont();
            fuenteEtiqueta.setBold(true);

            titulo = wb.createCellStyle();
            titulo.setFont(fuenteTitulo);
            encabezado = wb.createCellStyle();
            encabezado.setFont(fuenteHeader);
            encabezado.setFillForegroundColor(IndexedColors.DARK_BLUE.getIndex());
            // SOLID_FOREGROUND is needed for the foreground fill color to show at all.
            encabezado.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            encabezado.setAlignment(HorizontalAlignment.CENTER);
            encabezado.setVerticalAlignment(VerticalAlignment.CENTER);
            encabezado.setWrapText(true);

            etiqueta = wb.createCellStyle();
            etiqueta.setFont(fuenteEtiqueta);
            etiqueta.setVerticalAlignment(VerticalAlignment.TOP);

            texto = wb.createCellStyle();
            texto.setVerticalAlignment(VerticalAlignment.TOP);
            texto.setWrapText(true);

            // Cloned from texto, so it has the same top alignment and wrapping; it is a separate
            // style object used for cover values and notes.
            textoEnvuelto = wb.createCellStyle();
            textoEnvuelto.cloneStyleFrom(texto);

            numero = wb.createCellStyle();
            numero.setAlignment(HorizontalAlignment.CENTER);
            numero.setVerticalAlignment(VerticalAlignment.CENTER);

            // Centered like numero but wrapping, for non-numeric values that end up in numeric
            // columns.
            numeroTexto = wb.createCellStyle();
            numeroTexto.cloneStyleFrom(numero);
            numeroTexto.setWrapText(true);
        }
    }
}
