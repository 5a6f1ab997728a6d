/*
 * Validates or imports every row of an Excel workbook according to a universal import
 * configuration. procesar checks the configuration, detects the real format and hashes the file
 * and the traceable configuration summary. It then opens a FuenteHojas (a POI workbook, or a
 * streaming reader for large or flagged XLSX) and walks one sheet or every active event sheet.
 * Each row becomes a FilaFuenteImportacionUniversal, is completed from related reference sheets in
 * multi-sheet mode, normalised, and handed to Recorrido, which holds the counters, summary and
 * progress state for the run. Cancellation and receiver failures travel as private unchecked
 * exceptions back to procesar, which turns them into the result.
 */
package Mibelio;

import Modelo.CampoImportacionUniversal;
import Modelo.ConfiguracionHojaImportacionUniversal;
import Modelo.ConfiguracionImportacionUniversal;
import Modelo.FilaFuenteImportacionUniversal;
import Modelo.MapeoCampoImportacion;
import Modelo.ProgresoImportacionUniversal;
import Modelo.RegistroNormalizadoImportacionUniversal;
import Modelo.RelacionHojasImportacionUniversal;
import Modelo.ResultadoProcesamientoExcelUniversal;
import Modelo.ResumenValidacionImportacionUniversal;
import Modelo.RolHojaImportacionUniversal;
import Modelo.ValorCeldaImportacionUniversal;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.EnumSet;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Recorre el archivo Excel completo según la configuración del Importador Universal.
 *
 * <p>Cada fila del rango configurado se convierte en una fila fuente con sus valores
 * tipados, se normaliza con {@link NormalizadorImportacionUniversal} y se contabiliza en
 * el resumen de validación. En modo multihoja procesa cada hoja de eventos activa y
 * completa sus filas con las hojas de referencia relacionadas. Las fórmulas se leen por su
 * valor guardado; nunca se evalúan. Los XLSX de gran volumen se recorren por streaming
 * mediante {@link LectorXLSXStreamingLigero}.</p>
 */
public class ProcesadorExcelUniversal {

    /** Cada cuántas filas se informa el progreso al escuchador. */
    private static final int CADA_PROGRESO = 250;
    /**
     * 24 MiB; an XLSX file at or above this size is read by streaming.
     */
    private static final long UMBRAL_ARCHIVO_XLSX_STREAMING_BYTES = 24L * 1024L * 1024L;
    /**
     * Columnas sintéticas donde se ubican los campos que sólo aporta una hoja de referencia;
     * quedan lejos del máximo real de columnas de un XLSX.
     */
    private static final int BASE_COLUMNA_REFERENCIA = 100_000;

    private final LectorExcelUniversal lector = new LectorExcelUniversal();
    private final NormalizadorImportacionUniversal normalizador = new NormalizadorImportacionUniversal();

    /**
     * Recorre todo el archivo sin entregar registros: sólo cuenta, normaliza y calcula los
     * hashes con los que luego se comprueba la importación.
     */
    public ResultadoProcesamientoExcelUniversal validarArchivoCompleto(
            File archivo,
            ConfiguracionImportacionUniversal configuracion,
            int ordenInicial,
            ControlCancelacionImportacionUniversal control,
            EscuchadorProgresoImportacionUniversal escuchador) {
        // The null receptor is what makes this a dry run: Recorrido still counts, normalises and
        // notifies, but delivers nothing.
        return procesar(archivo, configuracion, ordenInicial, control, escuchador, null);
    }

    /**
     * Igual que la validación, pero entrega cada registro válido al receptor en el orden del
     * archivo. Un fallo del receptor detiene el recorrido y deja el resultado como fallido.
     */
    public ResultadoProcesamientoExcelUniversal procesarArchivoCompleto(
            File archivo,
            ConfiguracionImportacionUniversal configuracion,
            int ordenInicial,
            ControlCancelacionImportacionUniversal control,
            EscuchadorProgresoImportacionUniversal escuchador,
            ReceptorRegistroImportacionUniversal receptor) {
        return procesar(archivo, configuracion, ordenInicial, control, escuchador, receptor);
    }

    private ResultadoProcesamientoExcelUniversal procesar(
            File archivo,
            ConfiguracionImportacionUniversal configuracion,
            int ordenInicial,
            ControlCancelacionImportacionUniversal control,
            EscuchadorProgresoImportacionUniversal escuchador,
            ReceptorRegistroImportacionUniversal receptor) {
        long inicio = System.currentTimeMillis();
        ResultadoProcesamientoExcelUniversal resultado = new ResultadoProcesamientoExcelUniversal();
        // The name is taken before any check so even early failures report which file they
        // concern.
        resultado.setNombreArchivo(archivo == null ? "" : archivo.getName());
        try {
            if (configuracion == null) {
                resultado.agregarError("No se recibió una configuración.");
                resultado.setMensaje("La configuración del Importador Universal es obligatoria.");
                return resultado;
            }
            // All configuration errors are reported together, and the run stops before the file is
            // opened.
            List<String> erroresConfiguracion = configuracion.validar();
            if (!erroresConfiguracion.isEmpty()) {
                for (String error : erroresConfiguracion) {
                    resultado.agregarError("Configuración: " + error);
                }
                resultado.setMensaje("La configuración contiene errores y no puede ejecutarse.");
                return resultado;
            }

            ConfiguracionImportacionUniversal.FormatoArchivo formato;
            try {
                formato = lector.detectarFormatoReal(archivo);
                // The file hash is recorded before the format check, so a rejected file still
                // shows which file was presented.
                resultado.setHashArchivoSha256(calcularSha256(archivo));
            } catch (IOException ex) {
                resultado.agregarError(ex.getMessage());
                resultado.setMensaje("No se pudo leer el archivo Excel.");
                return resultado;
            }
            String trazable = configuracion.construirResumenTrazable();
            resultado.setResumenConfiguracionTrazable(trazable);
            // The configuration hash covers the traceable summary text in UTF-8, so two
            // configurations with the same summary share a hash.
            resultado.setHashConfiguracionSha256(sha256(trazable.getBytes(StandardCharsets.UTF_8)));
            resultado.setFormatoReal(formato);
            if (!configuracion.getFormatosPermitidos().contains(formato)) {
                resultado.agregarError("La configuración no admite archivos " + formato.name() + ".");
                resultado.setMensaje("El formato real del archivo no está habilitado en la configuración.");
                return resultado;
            }

            // ordenInicial seeds the numbering of valid records; Recorrido raises it to at least
            // 1.
            Recorrido recorrido = new Recorrido(resultado, ordenInicial, control, escuchador, receptor,
                    configuracion.isModoMultihoja());
            // try-with-resources closes the source even when a cancellation or receiver failure
            // escapes the walk.
            try (FuenteHojas fuente = abrirFuente(archivo, formato)) {
                if (configuracion.isModoMultihoja()) {
                    procesarMultihoja(fuente, configuracion, recorrido);
                } else {
                    procesarHojaSimple(fuente, configuracion, recorrido);
                }
            } catch (CancelacionProcesamiento ex) {
                // Partial counts are kept so the caller sees how far the run got. The message
                // comes from the cancellation control, the only source of this exception.
                resultado.setResumen(recorrido.resumen);
                resultado.setFilasProcesadas(recorrido.procesadas);
                resultado.setCancelado(true);
                resultado.setExitoso(false);
                resultado.setMensaje(control.getMotivo());
                return resultado;
            } catch (FalloReceptor ex) {
                resultado.setResumen(recorrido.resumen);
                resultado.setFilasProcesadas(recorrido.procesadas);
                resultado.agregarError(ex.getMessage());
                // ex.fila is the Excel row whose delivery failed; earlier valid rows were already
                // delivered.
                resultado.setMensaje("No se pudo incorporar el registro de la fila " + ex.fila + ".");
                return resultado;
            }

            // Errors added during the walk, such as a missing sheet or reference, fail the run. In
            // this branch filasProcesadas is not set.
            if (!resultado.getErrores().isEmpty()) {
                resultado.setResumen(recorrido.resumen);
                resultado.setMensaje("No se pudo recorrer el archivo según la configuración.");
                return resultado;
            }
            resultado.setResumen(recorrido.resumen);
            resultado.setFilasProcesadas(recorrido.procesadas);
            // Row 0 and an empty sheet name make notificar fall back to the last row and the
            // result's sheet name. The true flag forces a final progress event regardless of
            // CADA_PROGRESO.
            recorrido.notificar("", 0, true);

            int validas = recorrido.resumen.getFilasValidas();
            int omitidas = recorrido.resumen.getFilasOmitidas();
            if (omitidas > 0) {
                resultado.agregarAdvertencia("Se omitieron " + omitidas
                        + " fila(s) con errores; el detalle por fila figura en el resumen de validación.");
            }
            // Zero valid rows is a failure even with no other error, and the message is also
            // recorded as an error.
            if (validas == 0) {
                resultado.setMensaje("No se obtuvieron registros válidos para importar.");
                resultado.agregarError(resultado.getMensaje());
                return resultado;
            }
            resultado.setExitoso(true);
            resultado.setMensaje((receptor == null ? "Validación completada" : "Procesamiento completado")
                    + ". Filas válidas: " + validas
                    + (omitidas > 0 ? "; filas omitidas: " + omitidas : "") + ".");
            return resultado;
        } catch (OutOfMemoryError err) {
            resultado.setExitoso(false);
            resultado.agregarError("El archivo Excel es demasiado grande para procesarse de una sola vez.");
            resultado.setMensaje("Se interrumpió el procesamiento para evitar agotar la memoria.");
            return resultado;
        } catch (Exception ex) {
            resultado.setExitoso(false);
            resultado.agregarError(ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
            resultado.setMensaje("No se pudo procesar el archivo Excel.");
            return resultado;
        } finally {
            // Runs on every return path, so even early failures carry a duration.
            resultado.setDuracionMilisegundos(System.currentTimeMillis() - inicio);
        }
    }

    // ------------------------------------------------------------------
    // Hoja simple
    // ------------------------------------------------------------------

    private void procesarHojaSimple(FuenteHojas fuente,
                                    ConfiguracionImportacionUniversal configuracion,
                                    Recorrido recorrido) throws Exception {
        ResultadoProcesamientoExcelUniversal resultado = recorrido.resultado;
        // safe trims, so a blank name counts as undeclared.
        String hojaConfigurada = safe(configuracion.getNombreHoja());
        String hoja;
        if (hojaConfigurada.isEmpty()) {
            // With no sheet declared, the first sheet is used and a warning records which one.
            hoja = fuente.primeraHoja();
            if (hoja == null) {
                resultado.agregarError("El libro no contiene hojas.");
                return;
            }
            resultado.agregarAdvertencia("La configuración no declara hoja; se utilizó \"" + hoja + "\".");
        } else {
            hoja = fuente.nombreReal(hojaConfigurada);
            if (hoja == null) {
                resultado.agregarError("No existe la hoja configurada: \"" + hojaConfigurada + "\".");
                return;
            }
        }
        resultado.setNombreHoja(hoja);
        int desde = configuracion.getFilaInicioDatos();
        // For example, a configured end of 500 on a sheet ending at row 120 gives 120.
        int hasta = limitarFin(configuracion.getFilaFinDatos(), fuente.ultimaFila(hoja));
        resultado.setFilaInicioEfectiva(desde);
        resultado.setFilaFinEfectiva(hasta);
        // Rows 2 to 101 give 100. A start past the end gives 0, never a negative count.
        resultado.setFilasProgramadas(Math.max(0, hasta - desde + 1));
        recorrido.total = Math.max(0, hasta - desde + 1);

        // Single-sheet mode excludes no trailing rows and uses no references.
        procesarHojaEventos(fuente, hoja, configuracion, desde, hasta, 0,
                new ArrayList<ReferenciaCargada>(), recorrido);
    }

    // ------------------------------------------------------------------
    // Multihoja
    // ------------------------------------------------------------------

    private void procesarMultihoja(FuenteHojas fuente,
                                   ConfiguracionImportacionUniversal configuracion,
                                   Recorrido recorrido) throws Exception {
        ResultadoProcesamientoExcelUniversal resultado = recorrido.resultado;
        List<ConfiguracionHojaImportacionUniversal> eventos = new ArrayList<>();
        for (ConfiguracionHojaImportacionUniversal hoja : configuracion.getHojas()) {
            // Only active event sheets are walked here; reference sheets are loaded later, per
            // relation.
            if (hoja != null && hoja.isActiva() && hoja.getRol() != RolHojaImportacionUniversal.IGNORAR
                    && hoja.getRol().esHojaEventos()) {
                eventos.add(hoja);
            }
        }
        // Cada hoja de eventos debe existir; una ausente invalida el recorrido completo.
        List<String> nombres = new ArrayList<>();
        int inicioMinimo = 0;
        int finMaximo = 0;
        int programadas = 0;
        Map<ConfiguracionHojaImportacionUniversal, int[]> rangos = new LinkedHashMap<>();
        for (ConfiguracionHojaImportacionUniversal hoja : eventos) {
            String real = fuente.nombreReal(hoja.getNombreHoja());
            // Missing sheets are collected instead of returning at the first, so all are reported;
            // the check after the loop then stops the run.
            if (real == null) {
                resultado.agregarError("No existe la hoja configurada: \"" + hoja.getNombreHoja() + "\".");
                continue;
            }
            nombres.add(real);
            int desde = hoja.getFilaInicioDatos();
            int hasta = limitarFin(hoja.getFilaFinDatos(), fuente.ultimaFila(real));
            rangos.put(hoja, new int[]{desde, hasta});
            // 0 means "not yet set", so the first sheet seeds the minimum. Starts of 5 then 3 give
            // 3.
            inicioMinimo = inicioMinimo == 0 ? desde : Math.min(inicioMinimo, desde);
            finMaximo = Math.max(finMaximo, hasta);
            // Excluded trailing rows are subtracted, so rows 2 to 101 with 3 excluded schedule 97.
            programadas += Math.max(0, hasta - desde + 1 - hoja.getFilasFinalesExcluir());
        }
        if (!resultado.getErrores().isEmpty()) {
            return;
        }
        resultado.setNombreHoja(String.join(", ", nombres));
        resultado.setFilaInicioEfectiva(inicioMinimo);
        resultado.setFilaFinEfectiva(finMaximo);
        resultado.setFilasProgramadas(programadas);
        recorrido.total = programadas;

        for (ConfiguracionHojaImportacionUniversal hoja : eventos) {
            String real = fuente.nombreReal(hoja.getNombreHoja());
            // Each event sheet gets its own effective configuration, so the abonado value and
            // reference mappings added below apply to that sheet alone.
            ConfiguracionImportacionUniversal efectiva = configuracion.crearConfiguracionEfectivaParaHoja(hoja);
            aplicarCeldaAbonado(fuente, real, hoja, efectiva.getValoresFijos(), efectiva);

            List<ReferenciaCargada> referencias = new ArrayList<>();
            for (RelacionHojasImportacionUniversal relacion : configuracion.getRelacionesHojas()) {
                // Relations link to event sheets by configured name, ignoring case.
                if (relacion == null || !hoja.getNombreHoja().equalsIgnoreCase(relacion.getHojaEventos())) {
                    continue;
                }
                ConfiguracionHojaImportacionUniversal hojaReferencia =
                        configuracion.buscarHoja(relacion.getHojaReferencia());
                String realReferencia = hojaReferencia == null ? null : fuente.nombreReal(hojaReferencia.getNombreHoja());
                if (realReferencia == null) {
                    resultado.agregarError("No existe la hoja de referencia: \"" + relacion.getHojaReferencia() + "\".");
                    // A missing reference stops the walk at once; earlier event sheets may already
                    // have delivered records.
                    return;
                }
                // References are loaded again for each event sheet, which re-reads the reference
                // sheet every time.
                referencias.add(cargarReferencia(fuente, realReferencia, hojaReferencia, relacion, recorrido));
            }
            agregarMapeosReferencia(efectiva, referencias);

            int[] rango = rangos.get(hoja);
            // The range comes from the first loop, where this sheet was confirmed to exist.
            procesarHojaEventos(fuente, real, efectiva, rango[0], rango[1],
                    hoja.getFilasFinalesExcluir(), referencias, recorrido);
        }
    }

    /**
     * La celda fija (por ejemplo D2) aporta el abonado de todas las filas de la hoja, salvo que
     * la hoja ya mapee ABONADO desde una columna o un valor fijo.
     */
    private void aplicarCeldaAbonado(FuenteHojas fuente,
                                     String hojaReal,
                                     ConfiguracionHojaImportacionUniversal hoja,
                                     Map<CampoImportacionUniversal, String> fijos,
                                     ConfiguracionImportacionUniversal efectiva) throws Exception {
        String celda = safe(hoja.getCeldaAbonado());
        // An explicit column mapping or fixed value for ABONADO takes precedence over the declared
        // cell.
        if (celda.isEmpty() || hoja.buscarMapeo(CampoImportacionUniversal.ABONADO) != null
                || fijos.containsKey(CampoImportacionUniversal.ABONADO)) {
            return;
        }
        // "D2" gives row 2, zero-based column 3.
        int[] posicion = referenciaA1(celda);
        if (posicion == null) {
            // Unlike cargarReferencia, an invalid reference here aborts the run.
            throw new IllegalArgumentException("La celda de abonado \"" + celda + "\" de la hoja "
                    + hoja.getNombreHoja() + " no es una referencia válida.");
        }
        String valor = safe(fuente.leerTexto(hojaReal, posicion[0], posicion[1]));
        if (valor.isEmpty()) {
            // Sin valor en la celda declarada la hoja queda sin abonado fijo.
            return;
        }
        // A new EnumMap is built and set, so the abonado is added without writing into the map
        // passed as fijos.
        Map<CampoImportacionUniversal, String> nuevos = new EnumMap<>(CampoImportacionUniversal.class);
        nuevos.putAll(fijos);
        nuevos.put(CampoImportacionUniversal.ABONADO, valor);
        efectiva.setValoresFijos(nuevos);
    }

    private ReferenciaCargada cargarReferencia(FuenteHojas fuente,
                                               String hojaReal,
                                               ConfiguracionHojaImportacionUniversal hoja,
                                               RelacionHojasImportacionUniversal relacion,
                                               Recorrido recorrido) throws Exception {
        final ReferenciaCargada referencia = new ReferenciaCargada(hojaReal, relacion);
        final Map<CampoImportacionUniversal, Integer> columnas = columnasPorCampo(hoja.getMapeos());
        // A copy of the sheet's fixed values, so adding ABONADO below leaves the sheet
        // configuration unchanged.
        final Map<CampoImportacionUniversal, String> fijos = new EnumMap<>(CampoImportacionUniversal.class);
        fijos.putAll(hoja.getValoresFijos());
        String celda = safe(hoja.getCeldaAbonado());
        // Same precedence as aplicarCeldaAbonado. An invalid reference or an empty cell is skipped
        // here rather than raising.
        if (!celda.isEmpty() && !columnas.containsKey(CampoImportacionUniversal.ABONADO)
                && !fijos.containsKey(CampoImportacionUniversal.ABONADO)) {
            int[] posicion = referenciaA1(celda);
            String valor = posicion == null ? "" : safe(fuente.leerTexto(hojaReal, posicion[0], posicion[1]));
            if (!valor.isEmpty()) {
                fijos.put(CampoImportacionUniversal.ABONADO, valor);
            }
        }
        int desde = hoja.getFilaInicioDatos();
        int hasta = limitarFin(hoja.getFilaFinDatos(), fuente.ultimaFila(hojaReal));
        // Trailing exclusions apply to reference sheets too, and the walk can be cancelled like
        // any event sheet.
        fuente.recorrer(hojaReal, desde, hasta, hoja.getFilasFinalesExcluir(), camposTemporales(hoja.getMapeos()),
                fila -> {
                    recorrido.comprobarCancelacion();
                    Map<CampoImportacionUniversal, ValorCeldaImportacionUniversal> valores =
                            new EnumMap<>(CampoImportacionUniversal.class);
                    for (Map.Entry<CampoImportacionUniversal, Integer> e : columnas.entrySet()) {
                        valores.put(e.getKey(), fila.obtenerCelda(e.getValue()));
                    }
                    for (Map.Entry<CampoImportacionUniversal, String> e : fijos.entrySet()) {
                        valores.put(e.getKey(), ValorCeldaImportacionUniversal.texto(e.getValue()));
                    }
                    // Built from clavesReferencia; the event side uses clavesEventos, so both
                    // lists must yield the same values in the same order to match.
                    String clave = construirClave(relacion.getClavesReferencia(), valores);
                    // La primera fila con una clave gana; las repetidas no reemplazan datos.
                    if (!clave.isEmpty() && !referencia.filas.containsKey(clave)) {
                        referencia.filas.put(clave, valores);
                    }
                });
        // campos records every field this reference can supply, so agregarMapeosReferencia can
        // give unmapped ones a synthetic column.
        for (CampoImportacionUniversal campo : columnas.keySet()) {
            referencia.campos.add(campo);
        }
        referencia.campos.addAll(fijos.keySet());
        return referencia;
    }

    /**
     * Los campos que sólo aporta una hoja de referencia se ubican en columnas sintéticas para
     * que el normalizador los lea como cualquier otra columna.
     */
    private void agregarMapeosReferencia(ConfiguracionImportacionUniversal efectiva,
                                         List<ReferenciaCargada> referencias) {
        if (referencias.isEmpty()) {
            return;
        }
        Map<CampoImportacionUniversal, Integer> propias = columnasPorCampo(efectiva.getMapeos());
        Map<CampoImportacionUniversal, String> fijos = efectiva.getValoresFijos();
        List<MapeoCampoImportacion> mapeos = new ArrayList<>(efectiva.getMapeos());
        Set<CampoImportacionUniversal> agregados = EnumSet.noneOf(CampoImportacionUniversal.class);
        for (ReferenciaCargada referencia : referencias) {
            for (CampoImportacionUniversal campo : referencia.campos) {
                // Fields mapped or fixed on the event sheet keep their own source. agregados.add
                // is false for a field an earlier reference already claimed, so the first
                // reference in the list gets the synthetic mapping.
                if (propias.containsKey(campo) || fijos.containsKey(campo) || !agregados.add(campo)) {
                    continue;
                }
                mapeos.add(new MapeoCampoImportacion(BASE_COLUMNA_REFERENCIA + campo.ordinal(),
                        referencia.hoja, campo));
            }
        }
        efectiva.setMapeos(mapeos);
    }

    // ------------------------------------------------------------------
    // Recorrido de una hoja de eventos
    // ------------------------------------------------------------------

    private void procesarHojaEventos(FuenteHojas fuente,
                                     final String hoja,
                                     final ConfiguracionImportacionUniversal configuracion,
                                     int desde,
                                     int hasta,
                                     int filasFinalesExcluir,
                                     final List<ReferenciaCargada> referencias,
                                     final Recorrido recorrido) throws Exception {
        // Computed once per sheet and shared by every row the lambda sees.
        final Map<CampoImportacionUniversal, Integer> columnas = columnasPorCampo(configuracion.getMapeos());
        final Map<CampoImportacionUniversal, String> fijos = configuracion.getValoresFijos();
        fuente.recorrer(hoja, desde, hasta, filasFinalesExcluir, camposTemporales(configuracion.getMapeos()),
                fila -> {
                    recorrido.comprobarCancelacion();
                    // References are applied before normalising, so copied values go through the
                    // same normalisation as the sheet's own cells.
                    List<String> sinCoincidencia = completarDesdeReferencias(fila, columnas, fijos, referencias);
                    RegistroNormalizadoImportacionUniversal registro =
                            normalizador.normalizarFila(fila, configuracion, recorrido.orden);
                    registro.setHojaOrigen(hoja);
                    // A missing mandatory reference turns the row OMITIDA with one error per
                    // sheet. Rows the normaliser marked VACIA or INFORMATIVA are left as they are.
                    if (!sinCoincidencia.isEmpty()
                            && registro.getEstado() != RegistroNormalizadoImportacionUniversal.EstadoFila.VACIA
                            && registro.getEstado() != RegistroNormalizadoImportacionUniversal.EstadoFila.INFORMATIVA) {
                        for (String hojaReferencia : sinCoincidencia) {
                            registro.agregarError("La fila no tiene coincidencia obligatoria en la hoja "
                                    + hojaReferencia + ".");
                        }
                        registro.setEstado(RegistroNormalizadoImportacionUniversal.EstadoFila.OMITIDA);
                    }
                    recorrido.registrar(registro, hoja, fila.getNumeroFilaExcel());
                });
    }

    /**
     * Busca la fila de referencia de cada relación y copia sus campos en la fila de eventos.
     * Devuelve las hojas de referencia obligatorias sin coincidencia.
     */
    private List<String> completarDesdeReferencias(FilaFuenteImportacionUniversal fila,
                                                   Map<CampoImportacionUniversal, Integer> columnas,
                                                   Map<CampoImportacionUniversal, String> fijos,
                                                   List<ReferenciaCargada> referencias) {
        List<String> sinCoincidencia = new ArrayList<>();
        // An empty row gets no reference data and never reports a missing match.
        if (referencias.isEmpty() || fila.estaVacia()) {
            return sinCoincidencia;
        }
        for (ReferenciaCargada referencia : referencias) {
            Map<CampoImportacionUniversal, ValorCeldaImportacionUniversal> propios =
                    new EnumMap<>(CampoImportacionUniversal.class);
            // Event-side key values come from fixed values first, then from the mapped or
            // synthetic column.
            for (CampoImportacionUniversal campo : referencia.relacion.getClavesEventos()) {
                if (campo == null) continue;
                if (fijos.containsKey(campo)) {
                    propios.put(campo, ValorCeldaImportacionUniversal.texto(fijos.get(campo)));
                } else {
                    propios.put(campo, fila.obtenerCelda(indiceColumna(campo, columnas)));
                }
            }
            String clave = construirClave(referencia.relacion.getClavesEventos(), propios);
            Map<CampoImportacionUniversal, ValorCeldaImportacionUniversal> encontrada =
                    clave.isEmpty() ? null : referencia.filas.get(clave);
            if (encontrada == null) {
                if (referencia.relacion.isCoincidenciaObligatoria()) {
                    sinCoincidencia.add(referencia.hoja);
                }
                continue;
            }
            for (Map.Entry<CampoImportacionUniversal, ValorCeldaImportacionUniversal> e : encontrada.entrySet()) {
                CampoImportacionUniversal campo = e.getKey();
                // Skips IGNORAR, fields fixed on the event sheet and blank reference values, so a
                // blank never overwrites event data.
                if (campo == CampoImportacionUniversal.IGNORAR || fijos.containsKey(campo)
                        || e.getValue() == null || e.getValue().estaVacia()) {
                    continue;
                }
                int indice = indiceColumna(campo, columnas);
                // With completarSoloCamposVacios, existing event values are kept. Otherwise the
                // reference value overwrites them.
                if (referencia.relacion.isCompletarSoloCamposVacios() && !fila.obtenerCelda(indice).estaVacia()) {
                    continue;
                }
                fila.asignarCelda(indice, e.getValue());
            }
        }
        return sinCoincidencia;
    }

    private int indiceColumna(CampoImportacionUniversal campo, Map<CampoImportacionUniversal, Integer> columnas) {
        Integer propia = columnas.get(campo);
        // Falls back to the synthetic column with the same formula agregarMapeosReferencia used.
        return propia != null ? propia : BASE_COLUMNA_REFERENCIA + campo.ordinal();
    }

    /**
     * Une los valores de la clave normalizados (sin espacios extremos, mayúsculas). Una clave
     * con algún componente vacío no relaciona filas.
     */
    private String construirClave(List<CampoImportacionUniversal> campos,
                                  Map<CampoImportacionUniversal, ValorCeldaImportacionUniversal> valores) {
        StringBuilder sb = new StringBuilder();
        for (CampoImportacionUniversal campo : campos) {
            ValorCeldaImportacionUniversal valor = campo == null ? null : valores.get(campo);
            // Parts are compared after trimming and uppercasing, so " ab " and "AB" match.
            String texto = valor == null ? "" : safe(valor.getTextoOriginal()).toUpperCase(Locale.ROOT);
            if (texto.isEmpty()) {
                return "";
            }
            sb.append(texto).append('\u001F');
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------
    // Estado del recorrido
    // ------------------------------------------------------------------

    private static final class Recorrido {
        private final ResultadoProcesamientoExcelUniversal resultado;
        private final ResumenValidacionImportacionUniversal resumen = new ResumenValidacionImportacionUniversal();
        private final ControlCancelacionImportacionUniversal control;
        private final EscuchadorProgresoImportacionUniversal escuchador;
        private final ReceptorRegistroImportacionUniversal receptor;
        private final boolean multihoja;
        /**
         * Next order number handed to the normaliser; valid rows advance it.
         */
        private int orden;
        private int procesadas;
        private int total;
        /**
         * Correlative persistence row, used only in multi-sheet mode.
         */
        private int secuenciaPersistencia;
        /**
         * Last registered Excel row, used by the final progress event.
         */
        private int filaActual;

        private Recorrido(ResultadoProcesamientoExcelUniversal resultado,
                          int ordenInicial,
                          ControlCancelacionImportacionUniversal control,
                          EscuchadorProgresoImportacionUniversal escuchador,
                          ReceptorRegistroImportacionUniversal receptor,
                          boolean multihoja) {
            this.resultado = resultado;
            this.orden = Math.max(1, ordenInicial);
            this.control = control;
            this.escuchador = escuchador;
            this.receptor = receptor;
            this.multihoja = multihoja;
        }

        private void comprobarCancelacion() {
            if (control != null && control.isCancelacionSolicitada()) {
                throw new CancelacionProcesamiento();
            }
        }

        /**
         * Sólo los registros válidos consumen un número de orden y llegan al receptor. En
         * multihoja la clave de persistencia es correlativa, porque dos hojas repiten filas.
         */
        private void registrar(RegistroNormalizadoImportacionUniversal registro, String hoja, int fila) {
            procesadas++;
            filaActual = fila;
            // Starting at 1, three valid rows with omitted rows between them take 1, 2 and 3;
            // omitted rows leave the counter unchanged.
            if (registro.esValido()) {
                orden++;
                if (multihoja) {
                    // Pre-increment, so the first valid row of the run gets 1 across all sheets.
                    registro.setFilaOrigenPersistencia(++secuenciaPersistencia);
                }
            }
            // The summary counts the row before delivery, so a receiver failure still leaves it
            // counted.
            resumen.agregarRegistro(registro);
            if (registro.esValido() && receptor != null) {
                try {
                    receptor.recibirRegistroValido(registro);
                } catch (Exception ex) {
                    // Wrapped in its own type so procesar can tell a receiver failure from other
                    // exceptions and name the row.
                    throw new FalloReceptor(fila, "Fila " + fila + (hoja.isEmpty() ? "" : " de " + hoja) + ": "
                            + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()));
                }
            }
            // Progress is sent on the first row and on every 250th after it.
            notificar(hoja, fila, procesadas <= 1 || procesadas % CADA_PROGRESO == 0);
        }

        private void notificar(String hoja, int fila, boolean corresponde) {
            if (escuchador == null || !corresponde) {
                return;
            }
            // The total is never below the processed count, so reported progress cannot pass 100%
            // when the estimate is low.
            escuchador.progresoActualizado(new ProgresoImportacionUniversal(
                    resultado.getNombreArchivo(),
                    hoja.isEmpty() ? resultado.getNombreHoja() : hoja,
                    fila == 0 ? filaActual : fila,
                    resultado.getFilaInicioEfectiva(),
                    resultado.getFilaFinEfectiva(),
                    procesadas,
                    Math.max(total, procesadas),
                    resumen.getFilasValidas(),
                    resumen.getFilasOmitidas()));
        }
    }

    /**
     * One loaded reference sheet: its rows indexed by join key, and the fields it can supply.
     */
    private static final class ReferenciaCargada {
        private final String hoja;
        private final RelacionHojasImportacionUniversal relacion;
        /**
         * Indexed by the normalised join key; only the first row for each key is kept.
         */
        private final Map<String, Map<CampoImportacionUniversal, ValorCeldaImportacionUniversal>> filas =
                new LinkedHashMap<>();
        private final Set<CampoImportacionUniversal> campos = EnumSet.noneOf(CampoImportacionUniversal.class);

        private ReferenciaCargada(String hoja, RelacionHojasImportacionUniversal relacion) {
            this.hoja = hoja;
            this.relacion = relacion;
        }
    }

    /**
     * Unchecked so it can escape the row lambdas and FuenteHojas.recorrer up to procesar.
     */
    private static final class CancelacionProcesamiento extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    private static final class FalloReceptor extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * Excel row number used in the result message.
         */
        private final int fila;

        private FalloReceptor(int fila, String mensaje) {
            super(mensaje);
            this.fila = fila;
        }
    }

    // ------------------------------------------------------------------
    // Lectura de hojas (POI o streaming)
    // ------------------------------------------------------------------

    private interface ReceptorFilaFuente {
        void recibir(FilaFuenteImportacionUniversal fila) throws Exception;
    }

    private interface FuenteHojas extends Closeable {
        String primeraHoja() throws Exception;

        /** Nombre tal como figura en el libro, o null si no existe. */
        String nombreReal(String hoja) throws Exception;

        int ultimaFila(String hoja) throws Exception;

        String leerTexto(String hoja, int filaExcel, int columna) throws Exception;

        /**
         * Entrega las filas no vacías entre desde y hasta (hasta <= 0: sin límite), reteniendo
         * las últimas filasFinalesExcluir filas no vacías, que nunca se entregan.
         */
        void recorrer(String hoja, int desde, int hasta, int filasFinalesExcluir,
                      Set<Integer> columnasFecha, ReceptorFilaFuente receptor) throws Exception;
    }

    private FuenteHojas abrirFuente(File archivo, ConfiguracionImportacionUniversal.FormatoArchivo formato)
            throws Exception {
        // Only XLSX can stream; every other format always goes through POI.
        if (formato == ConfiguracionImportacionUniversal.FormatoArchivo.XLSX && usarStreaming(archivo)) {
            return new FuenteStreaming(archivo);
        }
        return new FuentePoi(archivo);
    }

    /**
     * Mismo criterio que el lector universal: un XLSX marcado para evitar POI, de gran tamaño o
     * que el inspector declara de streaming se recorre sin cargar el libro completo.
     */
    private boolean usarStreaming(File archivo) {
        if (!InspectorLibroBeldelorXLSXStreaming.pareceXlsx(archivo)) {
            return false;
        }
        return InspectorLibroBeldelorXLSXStreaming.debeEvitarPoi(archivo)
                || archivo.length() >= UMBRAL_ARCHIVO_XLSX_STREAMING_BYTES
                || InspectorLibroBeldelorXLSXStreaming.requiereStreaming(archivo);
    }

    private static void entregarConRetencion(Deque<FilaFuenteImportacionUniversal> pendientes,
                                             FilaFuenteImportacionUniversal fila,
                                             int filasFinalesExcluir,
                                             ReceptorFilaFuente receptor) throws Exception {
        // With no exclusion every row is delivered at once.
        if (filasFinalesExcluir <= 0) {
            receptor.recibir(fila);
            return;
        }
        if (fila.estaVacia()) {
            // Las filas vacías no cuentan como filas finales; se entregan en su lugar.
            if (pendientes.isEmpty()) {
                receptor.recibir(fila);
            } else {
                pendientes.addLast(fila);
            }
            return;
        }
        // The queue holds at most filasFinalesExcluir non-empty rows plus the blanks among them.
        // With 2 excluded and rows A, B, C, the arrival of C releases A, and B and C stay held and
        // are never delivered.
        pendientes.addLast(fila);
        int noVacias = 0;
        // The count is recomputed on every call, costing time in proportion to the queue.
        for (FilaFuenteImportacionUniversal f : pendientes) {
            if (!f.estaVacia()) noVacias++;
        }
        while (noVacias > filasFinalesExcluir) {
            FilaFuenteImportacionUniversal primera = pendientes.removeFirst();
            receptor.recibir(primera);
            if (!primera.estaVacia()) noVacias--;
        }
    }

    private static final class FuentePoi implements FuenteHojas {
        private final InputStream entrada;
        private final Workbook workbook;
        private final DataFormatter formatter = new DataFormatter();

        private FuentePoi(File archivo) throws Exception {
            this.entrada = new FileInputStream(archivo);
            try {
                this.workbook = WorkbookFactory.create(entrada);
            } catch (Exception ex) {
                // The stream is closed here because a failed constructor returns no object the
                // caller could close.
                entrada.close();
                throw new IOException("No se pudo abrir el archivo Excel: " + archivo.getName()
                        + (ex.getMessage() == null ? "." : ". Detalle: " + ex.getMessage()), ex);
            }
        }

        @Override
        public String primeraHoja() {
            return workbook.getNumberOfSheets() == 0 ? null : workbook.getSheetName(0);
        }

        @Override
        public String nombreReal(String hoja) {
            Sheet sheet = resolver(hoja);
            return sheet == null ? null : sheet.getSheetName();
        }

        private Sheet resolver(String hoja) {
            String buscado = safe(hoja);
            if (buscado.isEmpty()) return null;
            // An exact name is tried first, then a case-insensitive match in sheet order.
            Sheet exacta = workbook.getSheet(buscado);
            if (exacta != null) return exacta;
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                if (workbook.getSheetName(i).equalsIgnoreCase(buscado)) return workbook.getSheetAt(i);
            }
            return null;
        }

        @Override
        public int ultimaFila(String hoja) {
            Sheet sheet = resolver(hoja);
            // getLastRowNum is zero-based, so +1 gives the Excel row number. An empty sheet gives
            // 0.
            if (sheet == null || sheet.getPhysicalNumberOfRows() <= 0) return 0;
            return sheet.getLastRowNum() + 1;
        }

        @Override
        public String leerTexto(String hoja, int filaExcel, int columna) {
            Sheet sheet = resolver(hoja);
            // filaExcel is 1-based while POI rows are 0-based.
            Row row = sheet == null ? null : sheet.getRow(filaExcel - 1);
            return leerCelda(row == null ? null : row.getCell(columna), formatter).getTextoOriginal();
        }

        @Override
        public void recorrer(String hoja, int desde, int hasta, int filasFinalesExcluir,
                             Set<Integer> columnasFecha, ReceptorFilaFuente receptor) throws Exception {
            Sheet sheet = resolver(hoja);
            if (sheet == null) return;
            int ultima = ultimaFila(hoja);
            // hasta of 0 or less means no upper bound.
            int fin = hasta <= 0 ? ultima : Math.min(hasta, ultima);
            Deque<FilaFuenteImportacionUniversal> pendientes = new ArrayDeque<>();
            for (int numero = Math.max(1, desde); numero <= fin; numero++) {
                Row row = sheet.getRow(numero - 1);
                FilaFuenteImportacionUniversal fila = new FilaFuenteImportacionUniversal(numero);
                if (row != null) {
                    // getLastCellNum is one past the last cell index, or -1 for a row without
                    // cells, in which case the loop never runs.
                    short ultimaCelda = row.getLastCellNum();
                    for (int c = 0; c < ultimaCelda; c++) {
                        Cell celda = row.getCell(c);
                        if (celda != null) {
                            fila.asignarCelda(c, leerCelda(celda, formatter));
                        }
                    }
                }
                // A missing POI row becomes an empty FilaFuente and still passes through in order.
                entregarConRetencion(pendientes, fila, filasFinalesExcluir, receptor);
            }
        }

        @Override
        public void close() throws IOException {
            try {
                // The workbook is closed first, and the stream is closed even if that fails.
                workbook.close();
            } finally {
                entrada.close();
            }
        }
    }

    /**
     * Lee una celda sin evaluar fórmulas: una fórmula aporta su último valor guardado. Las
     * fechas con formato de fecha pasan como fecha-hora (u hora, si no tienen parte de día).
     */
    private static ValorCeldaImportacionUniversal leerCelda(Cell celda, DataFormatter formatter) {
        ValorCeldaImportacionUniversal valor = new ValorCeldaImportacionUniversal();
        if (celda == null) {
            return valor;
        }
        try {
            CellType tipo = celda.getCellTypeEnum();
            if (tipo == CellType.FORMULA) {
                valor.setFormula(true);
                valor.setFormulaOrigen(celda.getCellFormula());
                // A formula keeps its text and continues with the type of its cached result.
                tipo = celda.getCachedFormulaResultTypeEnum();
            }
            switch (tipo) {
                case NUMERIC:
                    double numero = celda.getNumericCellValue();
                    if (DateUtil.isCellDateFormatted(celda)) {
                        LocalDateTime fecha = aFechaHora(celda.getDateCellValue());
                        // Values below 1 have no day part, so 0.5 becomes the time 12:00 while 1.5
                        // becomes a date-time.
                        if (numero < 1.0d) {
                            valor.setValorHora(fecha.toLocalTime());
                        } else {
                            valor.setValorFechaHora(fecha);
                        }
                    } else {
                        valor.setValorNumerico(numero);
                    }
                    CellStyle estilo = celda.getCellStyle();
                    // The text follows the cell's own number format, so 0.25 with format "0%"
                    // reads "25%". Without a style, textoNumero is used.
                    valor.setTextoOriginal(estilo == null
                            ? textoNumero(numero)
                            : formatter.formatRawCellContents(numero, estilo.getDataFormat(), estilo.getDataFormatString()));
                    break;
                case STRING:
                    valor.setTextoOriginal(celda.getStringCellValue());
                    break;
                case BOOLEAN:
                    valor.setTextoOriginal(String.valueOf(celda.getBooleanCellValue()));
                    break;
                case ERROR:
                    // The error code, masked to 0–255, is embedded in the text.
                    valor.setTextoOriginal("#ERROR(" + (celda.getErrorCellValue() & 0xFF) + ")");
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            try {
                // If reading fails, formula cells get empty text and others fall back to
                // DataFormatter.
                valor.setTextoOriginal(valor.isFormula() ? "" : formatter.formatCellValue(celda));
            } catch (Exception ignorado) {
                valor.setTextoOriginal("");
            }
        }
        return valor;
    }

    private static final class FuenteStreaming implements FuenteHojas {
        private final File archivo;
        private final List<LectorXLSXStreamingLigero.ResumenHoja> hojas;

        private FuenteStreaming(File archivo) throws Exception {
            this.archivo = archivo;
            // The sheet list is read once here; recorrer and leerTexto reread the file on each
            // call.
            this.hojas = LectorXLSXStreamingLigero.inspeccionarHojas(archivo);
        }

        private LectorXLSXStreamingLigero.ResumenHoja resolver(String hoja) {
            String buscado = safe(hoja);
            if (buscado.isEmpty()) return null;
            for (LectorXLSXStreamingLigero.ResumenHoja h : hojas) {
                // An exact name is tried first, then a case-insensitive match.
                if (h.getNombre().equals(buscado)) return h;
            }
            for (LectorXLSXStreamingLigero.ResumenHoja h : hojas) {
                if (h.getNombre().equalsIgnoreCase(buscado)) return h;
            }
            return null;
        }

        @Override
        public String primeraHoja() {
            return hojas.isEmpty() ? null : hojas.get(0).getNombre();
        }

        @Override
        public String nombreReal(String hoja) {
            LectorXLSXStreamingLigero.ResumenHoja h = resolver(hoja);
            return h == null ? null : h.getNombre();
        }

        @Override
        public int ultimaFila(String hoja) {
            LectorXLSXStreamingLigero.ResumenHoja h = resolver(hoja);
            return h == null ? 0 : h.getUltimaFilaExcel();
        }

        @Override
        public String leerTexto(String hoja, int filaExcel, int columna) throws Exception {
            LectorXLSXStreamingLigero.FilaXLSX fila =
                    LectorXLSXStreamingLigero.leerFila(archivo, hoja, filaExcel, columna + 1);
            String texto = fila == null ? "" : fila.getValor(columna);
            // No date interpretation is applied, but numbers are normalised, so "5.0" returns "5".
            return texto.isEmpty() ? "" : valorStreaming(texto, false).getTextoOriginal();
        }

        /**
         * La dimensión del XML es sólo una estimación, por lo que sin fin explícito se recorre
         * hasta la última fila real.
         */
        @Override
        public void recorrer(String hoja, int desde, int hasta, int filasFinalesExcluir,
                             Set<Integer> columnasFecha, ReceptorFilaFuente receptor) throws Exception {
            final Deque<FilaFuenteImportacionUniversal> pendientes = new ArrayDeque<>();
            final int inicio = Math.max(1, desde);
            LectorXLSXStreamingLigero.recorrer(archivo, hoja, filaXlsx -> {
                int numero = filaXlsx.getNumeroFilaExcel();
                // Rows outside the range are still read from the file but are not delivered.
                if (numero < inicio || (hasta > 0 && numero > hasta)) {
                    return;
                }
                FilaFuenteImportacionUniversal fila = new FilaFuenteImportacionUniversal(numero);
                List<String> valores = filaXlsx.getValores();
                for (int c = 0; c < valores.size(); c++) {
                    String texto = valores.get(c) == null ? "" : valores.get(c);
                    if (!texto.isEmpty()) {
                        // Date interpretation applies only to columns mapped to date or time
                        // fields.
                        fila.asignarCelda(c, valorStreaming(texto, columnasFecha.contains(c)));
                    }
                }
                entregarConRetencion(pendientes, fila, filasFinalesExcluir, receptor);
            }, null, null);
        }

        @Override
        public void close() {
            // No mantiene recursos abiertos entre recorridos.
        }
    }

    /**
     * El streaming entrega valores crudos: un número se conserva como número y, en columnas de
     * fecha/hora, se interpreta como número de serie de Excel.
     */
    private static ValorCeldaImportacionUniversal valorStreaming(String texto, boolean columnaFecha) {
        // Starts as plain text; a value that is not a number stays that way.
        ValorCeldaImportacionUniversal valor = ValorCeldaImportacionUniversal.texto(texto);
        Double numero;
        try {
            numero = Double.valueOf(texto.trim());
        } catch (NumberFormatException ex) {
            return valor;
        }
        // In date columns, a valid serial below 1 becomes a time and one of 1 or more a date-time.
        // The original text is kept.
        if (columnaFecha && DateUtil.isValidExcelDate(numero)) {
            LocalDateTime fecha = aFechaHora(DateUtil.getJavaDate(numero));
            if (numero < 1.0d) {
                valor.setValorHora(fecha.toLocalTime());
            } else {
                valor.setValorFechaHora(fecha);
            }
            return valor;
        }
        valor.setValorNumerico(numero);
        // Numeric text is rewritten, so "12.0" becomes "12" while "1.5" stays.
        valor.setTextoOriginal(textoNumero(numero));
        return valor;
    }

    // ------------------------------------------------------------------
    // Utilidades
    // ------------------------------------------------------------------

    private static Map<CampoImportacionUniversal, Integer> columnasPorCampo(List<MapeoCampoImportacion> mapeos) {
        Map<CampoImportacionUniversal, Integer> columnas = new EnumMap<>(CampoImportacionUniversal.class);
        for (MapeoCampoImportacion mapeo : mapeos) {
            if (mapeo == null || mapeo.getCampoDestino() == null
                    || mapeo.getCampoDestino() == CampoImportacionUniversal.IGNORAR
                    || mapeo.getIndiceColumna() < 0) {
                continue;
            }
            // putIfAbsent makes the first mapping of a field the one used.
            columnas.putIfAbsent(mapeo.getCampoDestino(), mapeo.getIndiceColumna());
        }
        return columnas;
    }

    /** Columnas mapeadas a campos de fecha u hora (la duración queda como número). */
    private static Set<Integer> camposTemporales(List<MapeoCampoImportacion> mapeos) {
        Set<Integer> columnas = new java.util.HashSet<>();
        for (MapeoCampoImportacion mapeo : mapeos) {
            if (mapeo != null && mapeo.getCampoDestino() != null && mapeo.getCampoDestino().isTemporal()
                    && mapeo.getCampoDestino() != CampoImportacionUniversal.DURACION) {
                columnas.add(mapeo.getIndiceColumna());
            }
        }
        return columnas;
    }

    /** Un fin configurado mayor que la hoja se limita a su contenido real; sin fin, la última fila. */
    private static int limitarFin(Integer filaFin, int ultimaFila) {
        if (filaFin == null) {
            return ultimaFila;
        }
        // If the sheet's last row is unknown (0), the configured end is kept as is.
        return ultimaFila > 0 ? Math.min(filaFin, ultimaFila) : filaFin;
    }

    /** "D2" da {2, 3}: fila Excel 2 y columna base cero 3. */
    private static int[] referenciaA1(String referencia) {
        // One to three letters followed by a row number with no leading zero.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^([A-Z]{1,3})([1-9][0-9]*)$")
                .matcher(safe(referencia).toUpperCase(Locale.ROOT));
        if (!m.matches()) {
            return null;
        }
        int columna = 0;
        for (char c : m.group(1).toCharArray()) {
            // Letters are base 26 with A=1, so "AB" is 1*26+2=28, and the -1 below gives
            // zero-based column 27.
            columna = columna * 26 + (c - 'A' + 1);
        }
        return new int[]{Integer.parseInt(m.group(2)), columna - 1};
    }

    private static LocalDateTime aFechaHora(Date fecha) {
        // Uses the JVM's default zone and drops fractions of a second.
        return LocalDateTime.ofInstant(fecha.toInstant(), ZoneId.systemDefault()).withNano(0);
    }

    private static String textoNumero(double numero) {
        // Whole finite values print without ".0", so 3.0 gives "3" and 3.5 gives "3.5".
        return numero == Math.rint(numero) && !Double.isInfinite(numero)
                ? String.valueOf((long) numero) : String.valueOf(numero);
    }

    private static String calcularSha256(File archivo) throws IOException {
        try (InputStream in = new FileInputStream(archivo)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            int leidos;
            // read returns -1 at the end of the file, which ends the loop.
            while ((leidos = in.read(buffer)) > 0) {
                digest.update(buffer, 0, leidos);
            }
            // Lowercase hex, 64 characters for SHA-256.
            return hex(digest.digest());
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new IOException("SHA-256 no disponible.", ex);
        }
    }

    private static String sha256(byte[] datos) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(datos));
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 no disponible.", ex);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF makes a byte of -1 print "ff".
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    private static String safe(String valor) {
        // Null becomes "" and any other value is trimmed, so callers test emptiness instead of
        // null.
        return valor == null ? "" : valor.trim();
    }
}
