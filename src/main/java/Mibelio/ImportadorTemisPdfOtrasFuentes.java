/*
 * Reads PDF traffic reports that have a text layer, page by page with PDFBox, and turns each event
 * row into a RegistroOtraFuente without OCR. esFormatoTemis and leerMetadatos read only page 1.
 * The first checks it for heading phrases, and the second builds a FuenteOtra from labelled header
 * lines and the first two header dates. procesar walks every page and splits its text into blocks,
 * each starting at a line that begins with an ISO-shaped date. It parses each block through
 * construirRegistro and its extraction helpers, then hands records one at a time to the caller's
 * consumer while tracking the earliest and latest timestamps. Cancellation is polled before each
 * page and each block, and a block that names a call direction but cannot be parsed aborts the
 * whole read.
 */
package Mibelio;

import Modelo.FuenteOtra;
import Modelo.RegistroOtraFuente;
import Modelo.TipoOtraFuente;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Importa reportes MOD-002 del sistema TEMIS para Otras Fuentes sin OCR.
 */
public class ImportadorTemisPdfOtrasFuentes {

    /**
     * Single output format for every timestamp written to records and results, whatever input
     * format was parsed, so the range strings all look alike.
     */
    private static final DateTimeFormatter FECHA_HORA_SALIDA =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Tried in order by parsearFecha, and the first that consumes the whole string wins; a value
     * without seconds fails the first pattern and falls through to the second.
     */
    private static final DateTimeFormatter[] FORMATOS_FECHA = new DateTimeFormatter[]{
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"),
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
    };

    /**
     * Multiline anchor: a line opening with a yyyy-dd-dd shaped date starts a new event block, and
     * group 2 keeps the rest of that line as the block's first content. The digits are not
     * range-checked here; parsearFecha does that later.
     */
    private static final Pattern PATRON_FECHA_EVENTO =
            Pattern.compile("(?m)^\\s*(\\d{4}-\\d{2}-\\d{2})(.*)$");

    /**
     * The first hh:mm:ss anywhere in the flattened block is taken as the event time; the word
     * boundaries stop a match inside a longer digit run.
     */
    private static final Pattern PATRON_HORA =
            Pattern.compile("\\b(\\d{2}:\\d{2}:\\d{2})\\b");

    /**
     * Accepts day-first and ISO date-times, each with optional seconds; leerMetadatos keeps the
     * first two hits that parse as the period start and end.
     */
    private static final Pattern PATRON_FECHA_CABECERA =
            Pattern.compile("(\\d{2}/\\d{2}/\\d{4}\\s+\\d{2}:\\d{2}(?::\\d{2})?|\\d{4}-\\d{2}-\\d{2}\\s+\\d{2}:\\d{2}(?::\\d{2})?)");

    /**
     * Direction keyword; its first occurrence splits a block into the part that holds number A and
     * the part that starts with number B. A block without one is dropped silently instead of
     * failing the import.
     */
    private static final Pattern PATRON_DIRECCION_EVENTO =
            Pattern.compile("(?i)\\b(ENTRANTE|SALIENTE|OTROS|TRANSFERENCIA)\\b");

    private static final Pattern PATRON_TIPO_TRAFICO =
            Pattern.compile("(?i)\\b(DATOS|LLAMADA|MENSAJE)\\b");

    /**
     * Six trailing numbers, which construirRegistro stores as latitude and longitude (signed, at
     * least three fraction digits), then radius, azimuth and the two apertures. A dot or a comma
     * may be the decimal separator.
     */
    private static final Pattern PATRON_COLA_TECNICA = Pattern.compile(
            "(-?\\d{1,3}[\\.,]\\d{3,})\\s+" +
            "(-?\\d{1,3}[\\.,]\\d{3,})\\s+" +
            "(\\d+(?:[\\.,]\\d+)?)\\s+" +
            "(\\d+(?:[\\.,]\\d+)?)\\s+" +
            "(\\d+(?:[\\.,]\\d+)?)\\s+" +
            "(\\d+(?:[\\.,]\\d+)?)");

    /**
     * Cell prefix such as 722-07-AB12- : three digits, two digits, 1 to 8 alphanumerics and a
     * trailing hyphen; the lookbehind keeps it from starting in the middle of a token.
     */
    private static final Pattern PATRON_PREFIJO_CELDA =
            Pattern.compile("(?<![0-9A-Za-z])(\\d{3}-\\d{2}-[0-9A-Za-z]{1,8}-)");

    /**
     * The cell suffix is the token printed just before a solicitado/solicitada word; extraerCelda
     * skips the words No and disponible, which can sit in that position too.
     */
    private static final Pattern PATRON_SUFijo_CELDA =
            Pattern.compile("(?i)\\b([0-9A-Za-z-]{2,15})\\s+solicit(?:ado|ada|ados|adas)\\b");

    /**
     * Numbers of 8 to 16 digits that are not touching digits, dots or commas, and do not follow a
     * hyphen, so parts of decimal or hyphenated values are not taken as phone numbers.
     */
    private static final Pattern PATRON_NUMERO_LARGO =
            Pattern.compile("(?<![\\d\\.,-])\\b(\\d{8,16})\\b(?![\\d\\.,])");

    /**
     * Compared against normalized text (upper case, no accents). Longer names that contain a
     * shorter entry, such as the one containing BUENOS AIRES, come before it, which the tie rule
     * in extraerUbicacion depends on.
     */
    private static final List<String> PROVINCIAS = Arrays.asList(
            "CIUDAD AUTONOMA DE BUENOS AIRES",
            "TIERRA DEL FUEGO",
            "SANTIAGO DEL ESTERO",
            "BUENOS AIRES",
            "SANTA CRUZ",
            "RIO NEGRO",
            "LA PAMPA",
            "LA RIOJA",
            "ENTRE RIOS",
            "SANTA FE",
            "SAN LUIS",
            "SAN JUAN",
            "CATAMARCA",
            "CORRIENTES",
            "MISIONES",
            "FORMOSA",
            "CHUBUT",
            "NEUQUEN",
            "CORDOBA",
            "MENDOZA",
            "TUCUMAN",
            "CHACO",
            "JUJUY",
            "SALTA",
            "CABA");

    /**
     * Called once per record as soon as it is built; an exception from it propagates out of
     * procesar and stops the read, while records already accepted stay delivered.
     */
    @FunctionalInterface
    public interface ConsumidorRegistro {
        void aceptar(RegistroOtraFuente registro) throws Exception;
    }

    /**
     * Receives 1 to 98 after each page and 99 once reading ends; the count is the number of
     * records delivered so far.
     */
    @FunctionalInterface
    public interface EscuchadorProgresoTemisPdf {
        void actualizar(int porcentaje, long cantidadRegistros, String mensaje);
    }

    /**
     * Filled only by procesar: the dates stay empty strings when no record time parsed, and
     * paginasProcesadas is the last page whose blocks all succeeded.
     */
    public static class ResultadoLectura {
        private long cantidadRegistros;
        private String fechaDesde = "";
        private String fechaHasta = "";
        private int paginasProcesadas;

        public long getCantidadRegistros() {
            return cantidadRegistros;
        }

        public String getFechaDesde() {
            return fechaDesde;
        }

        public String getFechaHasta() {
            return fechaHasta;
        }

        public int getPaginasProcesadas() {
            return paginasProcesadas;
        }
    }

    /**
     * Recognition test that never throws: a bad file, a load or extraction exception, no pages or
     * an empty page 1 all give false. All five phrases must appear in page 1's normalized text, so
     * case and accents in the PDF do not matter.
     */
    public boolean esFormatoTemis(File archivo) {
        if (!esPdfValido(archivo)) {
            return false;
        }

        // setupTempFileOnly makes PDFBox buffer the document in temporary files instead of the
        // heap, which matters for long reports.
        try (PDDocument documento = PDDocument.load(
                archivo,
                MemoryUsageSetting.setupTempFileOnly())) {
            if (documento.getNumberOfPages() <= 0) {
                return false;
            }

            String texto = extraerPagina(documento, 1);
            if (texto.trim().isEmpty()) {
                return false;
            }

            String n = normalizar(texto);
            return n.contains("SISTEMA TEMIS")
                    && n.contains("REPORTE DE TRAFICO")
                    && n.contains("TRAFICO")
                    && n.contains("CELDA")
                    && n.contains("CRITERIO DE BUSQUEDA");
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Recognized reports count as compatible only when ClasificadorDestinoTemis.esOtraFuente
     * accepts the header criterion. The file is loaded twice, once in esFormatoTemis and once in
     * leerMetadatos; an IOException from the second load becomes false.
     */
    public boolean esCompatible(File archivo) {
        if (!esFormatoTemis(archivo)) {
            return false;
        }

        try {
            return ClasificadorDestinoTemis.esOtraFuente(
                    leerMetadatos(archivo).getCriterio());
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Same two-step check as esCompatible, but it asks ClasificadorDestinoTemis.esAbonado about
     * the header criterion.
     */
    public boolean esReporteAbonado(File archivo) {
        if (!esFormatoTemis(archivo)) {
            return false;
        }

        try {
            return ClasificadorDestinoTemis.esAbonado(
                    leerMetadatos(archivo).getCriterio());
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Unlike esFormatoTemis this throws: IllegalArgumentException for a missing or non-.pdf file,
     * and IOException for no pages, no text layer or missing main heading phrases. Labels absent
     * from page 1 leave empty strings in the result.
     */
    public FuenteOtra leerMetadatos(File archivo) throws IOException {
        validarArchivo(archivo);

        String texto;
        try (PDDocument documento = PDDocument.load(
                archivo,
                MemoryUsageSetting.setupTempFileOnly())) {
            if (documento.getNumberOfPages() <= 0) {
                throw new IOException("El PDF no contiene páginas.");
            }
            // The document is closed as soon as page 1 is extracted; everything below works on
            // that text alone.
            texto = extraerPagina(documento, 1);
        }

        if (texto.trim().isEmpty()) {
            throw new IOException("El PDF no contiene una capa de texto extraíble. "
                    + "HF38 Parte 7 no utiliza OCR.");
        }

        String normalizado = normalizar(texto);
        if (!normalizado.contains("SISTEMA TEMIS")
                || !normalizado.contains("REPORTE DE TRAFICO")) {
            throw new IOException("El PDF no coincide con el modelo MOD-002 verificado.");
        }

        FuenteOtra fuente = new FuenteOtra();
        fuente.setNombreArchivo(archivo.getName());
        fuente.setRutaArchivo(archivo.getAbsolutePath());
        fuente.setFormatoOrigen("MOD-002");
        fuente.setEmpresa("");

        // The full label, with an accented or plain u, is tried first; a bare Criterio label is
        // the fallback.
        String criterio = extraerValorLinea(texto,
                "(?imu)^\\s*Criterio\\s+de\\s+b(?:ú|u)squeda\\s*:\\s*([^\\r\\n]+)");
        if (criterio.isEmpty()) {
            criterio = extraerValorLinea(texto,
                    "(?imu)^\\s*Criterio\\s*:\\s*([^\\r\\n]+)");
        }

        String valor = extraerValorLinea(texto,
                "(?imu)^\\s*Datos\\s+buscados\\s*:\\s*([^\\r\\n]+)");
        String solicitud = extraerValorLinea(texto,
                "(?imu)^\\s*Nro\\.?\\s+de\\s+Solicitud\\s*:\\s*([^\\r\\n]+)");
        String oficio = extraerValorLinea(texto,
                "(?imu)^\\s*Nro\\.?\\s+de\\s+oficio\\s*:\\s*([^\\r\\n]+)");

        // Keeps the first two header date-times in text order that parse; a matched string that
        // fails every format is skipped and the scan goes on, so one bad hit does not hide a later
        // good one.
        List<LocalDateTime> fechas = new ArrayList<>();
        Matcher mf = PATRON_FECHA_CABECERA.matcher(texto);
        while (mf.find() && fechas.size() < 2) {
            LocalDateTime fecha = parsearFecha(mf.group(1));
            if (fecha != null) {
                fechas.add(fecha);
            }
        }

        fuente.setCriterio(criterio);
        fuente.setValorConsultado(valor);
        fuente.setNumeroSolicitud(solicitud);
        fuente.setNumeroOficio(oficio);
        // The type comes from whichever criterion was found above, which may be the fallback value
        // or empty.
        fuente.setTipoFuente(TipoOtraFuente.desdeCriterio(criterio));

        if (!fechas.isEmpty()) {
            fuente.setFechaDesde(fechas.get(0).format(FECHA_HORA_SALIDA));
        }
        if (fechas.size() > 1) {
            fuente.setFechaHasta(fechas.get(1).format(FECHA_HORA_SALIDA));
        }

        // Subscriber reports still return their metadata, but the observation text states that
        // they belong to the calls, SMS and GPRS import instead.
        if (ClasificadorDestinoTemis.esAbonado(criterio)) {
            fuente.setObservaciones("Reporte MOD-002 de abonado con "
                    + "texto extraíble. Debe incorporarse en LLAMADAS, SMS "
                    + "Y GPRS; no corresponde a OTRAS FUENTES.");
        } else {
            fuente.setObservaciones("Reporte MOD-002 con texto extraíble, "
                    + "importado sin OCR. Los números observados se conservan "
                    + "como entidades y no se crean abonados BELDELOR "
                    + "automáticamente.");
        }

        return fuente;
    }

    /**
     * Overload with no cancellation control and no progress listener.
     */
    public ResultadoLectura procesar(File archivo, ConsumidorRegistro consumidor) throws Exception {
        return procesar(archivo, consumidor, null, null);
    }

    /**
     * Delivers records to consumidor in page and row order, numbered from 1. Requires a valid .pdf
     * file and a non-null consumer. A page without text, an event block that cannot be parsed, a
     * cell that disagrees with the query or zero records throws IOException, and cancellation
     * throws CancellationException. Records already passed to the consumer are not recalled, so
     * any undo is left to the consumer side.
     */
    public ResultadoLectura procesar(
            File archivo,
            ConsumidorRegistro consumidor,
            ControlCancelacionImportacionUniversal controlCancelacion,
            EscuchadorProgresoTemisPdf escuchador) throws Exception {
        validarArchivo(archivo);
        if (consumidor == null) {
            throw new IllegalArgumentException("El consumidor de registros no puede ser nulo.");
        }

        ResultadoLectura resultado = new ResultadoLectura();
        long orden = 0L;
        LocalDateTime minimo = null;
        LocalDateTime maximo = null;

        try (PDDocument documento = PDDocument.load(
                archivo,
                MemoryUsageSetting.setupTempFileOnly())) {
            int totalPaginas = documento.getNumberOfPages();
            if (totalPaginas <= 0) {
                throw new IOException("El PDF no contiene páginas.");
            }

            // Page 1 is extracted once here for the header and again inside the loop for its rows.
            String cabecera = extraerPagina(documento, 1);
            String criterio = extraerValorLinea(cabecera,
                    "(?imu)^\\s*Criterio\\s+de\\s+b(?:ú|u)squeda\\s*:\\s*([^\\r\\n]+)");
            // A query cell is taken only when the criterion mentions CELDA and the Datos buscados
            // value has the full prefix-plus-suffix shape. For example, 722-07-AB12-C3D4 passes,
            // while 722-07-AB12 without a suffix becomes empty. Only the full criterion label is
            // tried here, unlike leerMetadatos.
            String identificadorCelda = normalizar(criterio).contains("CELDA")
                    ? extraerValorLinea(cabecera,
                            "(?imu)^\\s*Datos\\s+buscados\\s*:\\s*([^\\r\\n]+)")
                    : "";
            if (!identificadorCelda.matches("[0-9]{3}-[0-9]{2}-[0-9A-Za-z]{1,8}-[0-9A-Za-z]{2,15}")) {
                identificadorCelda = "";
            }

            for (int pagina = 1; pagina <= totalPaginas; pagina++) {
                verificarCancelacion(controlCancelacion);
                String textoPagina = extraerPagina(documento, pagina);
                // An empty page stops the read instead of being skipped, because skipping it would
                // silently lose its rows.
                if (textoPagina.trim().isEmpty()) {
                    throw new IOException("La página " + pagina
                            + " no contiene texto extraíble. El importador del "
                            + "modelo MOD-002 no utiliza OCR.");
                }
                List<BloqueEvento> bloques = separarBloques(textoPagina, pagina);
                for (BloqueEvento bloque : bloques) {
                    verificarCancelacion(controlCancelacion);
                    RegistroOtraFuente registro = construirRegistro(bloque);
                    // A block that fails to parse is fatal only when it contains a direction
                    // keyword; dated lines without one are dropped.
                    if (registro == null) {
                        if (PATRON_DIRECCION_EVENTO.matcher(
                                bloque.textoCompleto()).find()) {
                            throw new IOException("El PDF contiene un evento TEMIS "
                                    + "sin fecha/hora o sin datos mínimos legibles "
                                    + "en página " + pagina + ". Se cancela para "
                                    + "impedir una importación parcial.");
                        }
                        continue;
                    }
                    // When the query names a cell, each row's parsed cell must equal it or be it
                    // cut at a hyphen, and the row then takes the full id. Example: query
                    // 722-07-AB12-C3D4 accepts row cell 722-07-AB12 and rejects 722-07-ZZ99-C3D4.
                    // Rows with no parsed cell are left as they are.
                    if (!identificadorCelda.isEmpty()
                            && !registro.getCelda().isEmpty()) {
                        String parcial = registro.getCelda();
                        if (!parcial.equals(identificadorCelda)
                                && !identificadorCelda.startsWith(parcial + "-")) {
                            throw new IOException("Celda del evento discordante "
                                    + "con la consulta en pagina " + pagina
                                    + ": " + parcial);
                        }
                        registro.setCelda(identificadorCelda);
                        // The suffix printed in the row tends to run into the address column.
                        // A copy of it leading the address is cut off: suffix "ABC" turns "ABC
                        // Av Siempre 123" into "Av Siempre 123".
                        String sufijo = identificadorCelda.substring(
                                identificadorCelda.lastIndexOf('-') + 1);
                        String direccionCelda = registro.getDireccionCelda();
                        // Removes the suffix only at the very start of the address, so
                        // inicioSufijo is either 0 or -1; an address that is exactly the suffix
                        // becomes empty.
                        int inicioSufijo = direccionCelda.equals(sufijo)
                                || direccionCelda.startsWith(sufijo + " ") ? 0 : -1;
                        if (inicioSufijo >= 0) {
                            registro.setDireccionCelda(
                                    direccionCelda.substring(
                                            inicioSufijo
                                                    + sufijo.length()).trim());
                        }
                    }

                    // orden counts delivered records only, so dropped blocks leave no gaps.
                    // filaOrigen is capped at Integer.MAX_VALUE because orden is a long.
                    orden++;
                    registro.setOrden(orden);
                    registro.setFilaOrigen(orden > Integer.MAX_VALUE
                            ? Integer.MAX_VALUE : (int) orden);
                    // The source page goes into datosExtra because filaOrigen is a running count
                    // across pages, not a row number within a page.
                    registro.setDatosExtra("MOD-002;pagina=" + pagina);
                    consumidor.aceptar(registro);

                    // The stored timestamp was written with FECHA_HORA_SALIDA, which is also the
                    // first parse format tried here.
                    LocalDateTime fecha = parsearFecha(registro.getFechaHora());
                    if (fecha != null) {
                        if (minimo == null || fecha.isBefore(minimo)) {
                            minimo = fecha;
                        }
                        if (maximo == null || fecha.isAfter(maximo)) {
                            maximo = fecha;
                        }
                    }
                }

                // Set only after every block on the page succeeded, so it counts completed pages.
                resultado.paginasProcesadas = pagina;
                if (escuchador != null) {
                    // Scales page progress into 1 to 98, leaving 99 for the end-of-reading notice.
                    // Example: page 3 of 10 gives 3*98/10 = 29, and page 1 of 500 gives 0, which
                    // is raised to 1.
                    int porcentaje = (int) Math.min(98L,
                            Math.max(1L, (pagina * 98L) / totalPaginas));
                    escuchador.actualizar(porcentaje, orden,
                            "Leyendo MOD-002: página " + pagina + " de "
                                    + totalPaginas + ".");
                }
            }
        }

        // A recognized file that yields no records is treated as an error, not as an empty
        // success.
        if (orden <= 0L) {
            throw new IOException("El archivo MOD-002 fue reconocido, pero "
                    + "no produjo registros de tráfico válidos.");
        }

        resultado.cantidadRegistros = orden;
        if (minimo != null) {
            resultado.fechaDesde = minimo.format(FECHA_HORA_SALIDA);
        }
        if (maximo != null) {
            resultado.fechaHasta = maximo.format(FECHA_HORA_SALIDA);
        }

        if (escuchador != null) {
            escuchador.actualizar(99, orden,
                    "Lectura MOD-002 finalizada; confirmando transacción "
                            + "de Base de Datos.");
        }
        return resultado;
    }

    /**
     * Returns null when the block lacks a date, an hh:mm:ss time, a valid date-time or a direction
     * keyword. The direction word is the anchor: A is the last long number before it, B the first
     * token after it, and the duration the first integer between B and a traffic-type word.
     * Example: "<date> 10:15:00 1122334455 SALIENTE 1166778899 42 LLAMADA" gives A 1122334455, B
     * 1166778899 and duration 42.
     */
    private RegistroOtraFuente construirRegistro(BloqueEvento bloque) {
        if (bloque == null || bloque.fecha.isEmpty()) {
            return null;
        }

        String texto = bloque.textoCompleto();
        Matcher mh = PATRON_HORA.matcher(texto);
        if (!mh.find()) {
            return null;
        }

        String hora = mh.group(1);
        // Joins the date from the block's opening line with the first time found anywhere in the
        // block; an impossible date such as month 13 makes this null.
        LocalDateTime fechaHora = parsearFecha(bloque.fecha + " " + hora);
        if (fechaHora == null) {
            return null;
        }

        Matcher md = PATRON_DIRECCION_EVENTO.matcher(texto);
        if (!md.find()) {
            return null;
        }

        String direccionEvento = md.group(1).toUpperCase(Locale.ROOT);
        String antesDireccion = texto.substring(0, md.start());
        String despuesDireccion = texto.substring(md.end()).trim();

        String numeroA = ultimoNumeroLargo(antesDireccion);
        // B is taken by position, so it can be any token, not only digits; the text after it is
        // searched for the duration.
        TokenValor numeroBToken = primerToken(despuesDireccion);
        String numeroB = numeroBToken.valor;
        String despuesNumeroB = numeroBToken.resto;

        // The type is the first keyword anywhere in the block, with content hints for data
        // sessions as the fallback; it may stay empty.
        Matcher mt = PATRON_TIPO_TRAFICO.matcher(texto);
        String tipoTrafico = mt.find()
                ? mt.group(1).toUpperCase(Locale.ROOT)
                : detectarTipoPorContenido(texto);

        // If no type word follows B, the whole remainder after B is searched for the duration.
        String antesTipo = despuesNumeroB;
        Matcher mTipoDespuesB = PATRON_TIPO_TRAFICO.matcher(despuesNumeroB);
        if (mTipoDespuesB.find()) {
            antesTipo = despuesNumeroB.substring(0, mTipoDespuesB.start());
        }

        String duracion = primerEntero(antesTipo);
        String estadoSms = "";
        // For messages estadoSms is the integer printed after MENSAJE; for any other type, a No
        // disponible anywhere in the block sets a fixed text.
        if ("MENSAJE".equals(tipoTrafico)) {
            Matcher me = Pattern.compile("(?i)\\bMENSAJE\\b\\s+(\\d+)\\b").matcher(texto);
            if (me.find()) {
                estadoSms = me.group(1);
            }
        } else if (Pattern.compile("(?i)\\bNO\\s+DISPONIBLE\\b").matcher(texto).find()) {
            estadoSms = "No disponible";
        }

        String celda = extraerCelda(texto);
        // The cell is extracted first so that digit runs inside the cell id are not taken as IMSI
        // or IMEI.
        String[] equipos = extraerImsiImei(texto, numeroA, numeroB, celda);
        String[] tecnica = extraerColaTecnica(texto);
        // The latitude string tells location parsing where the address text ends.
        Ubicacion ubicacion = extraerUbicacion(texto, tecnica);

        RegistroOtraFuente r = new RegistroOtraFuente();
        r.setFechaHora(fechaHora.format(FECHA_HORA_SALIDA));
        r.setNumeroA(numeroA);
        r.setDireccionEvento(direccionEvento);
        r.setNumeroB(numeroB);
        // Normalized origin and destination follow the direction: for incoming events B is the
        // originator and A the receiver, and every other keyword keeps A to B.
        if ("ENTRANTE".equals(direccionEvento)) {
            r.setOrigenNormalizado(numeroB);
            r.setDestinoNormalizado(numeroA);
        } else {
            r.setOrigenNormalizado(numeroA);
            r.setDestinoNormalizado(numeroB);
        }
        r.setDuracionVolumen(duracion);
        r.setImsi(equipos[0]);
        r.setImei(equipos[1]);
        r.setTipoTrafico(tipoTrafico);
        r.setEstadoSms(estadoSms);
        r.setCelda(celda);
        r.setDireccionCelda(ubicacion.direccion);
        r.setLocalidad(ubicacion.localidad);
        r.setProvincia(ubicacion.provincia);
        r.setLatitud(tecnica[0]);
        r.setLongitud(tecnica[1]);
        r.setRadioCobertura(tecnica[2]);
        r.setAzimut(tecnica[3]);
        r.setAperturaVertical(tecnica[4]);
        r.setAperturaHorizontal(tecnica[5]);
        return r;
    }

    /**
     * Groups page lines into events: a dated line starts a new block with the rest of that line,
     * and later lines join it until the next dated line. Lines before the first date and
     * column-header lines are dropped, so headers repeated on each page do not leak into the
     * previous row. A block never spans pages, since each page is split on its own.
     */
    private List<BloqueEvento> separarBloques(String textoPagina, int pagina) {
        List<BloqueEvento> bloques = new ArrayList<>();
        // Carriage returns are removed so CRLF and LF line endings split the same way.
        String[] lineas = textoPagina.replace("\r", "").split("\n");
        BloqueEvento actual = null;

        for (String raw : lineas) {
            String linea = raw == null ? "" : raw.trim();
            if (linea.isEmpty()) {
                continue;
            }

            Matcher mf = PATRON_FECHA_EVENTO.matcher(linea);
            if (mf.find()) {
                if (actual != null) {
                    bloques.add(actual);
                }
                actual = new BloqueEvento(mf.group(1), pagina);
                String resto = seguro(mf.group(2));
                if (!resto.isEmpty()) {
                    actual.lineas.add(resto);
                }
                continue;
            }

            if (actual != null && !esLineaEncabezado(linea)) {
                actual.lineas.add(linea);
            }
        }

        if (actual != null) {
            bloques.add(actual);
        }
        return bloques;
    }

    /**
     * Tests normalized column-header fragments; && binds tighter than ||, so each
     * startsWith/contains pair forms one alternative.
     */
    private boolean esLineaEncabezado(String linea) {
        String n = normalizar(linea);
        return n.equals("TRAFICO")
                || n.startsWith("DURACION: LLAMADAS")
                || n.startsWith("FECHA") && n.contains("DIRECCION")
                || n.startsWith("EVENTO") && n.contains("TRAFICO")
                || n.startsWith("SMS: CANT CARACTERES")
                || n.startsWith("RADIO DE");
    }

    /**
     * Joins the first prefix in the block with the first suffix token before a solicitado word,
     * skipping No and disponible. Example: "722-07-AB12- C3D4 solicitado" gives 722-07-AB12-C3D4.
     * With no usable suffix the prefix is returned without its hyphen, the partial form that
     * procesar accepts against the query id. With no prefix the result is empty.
     */
    private String extraerCelda(String texto) {
        Matcher mp = PATRON_PREFIJO_CELDA.matcher(texto);
        String prefijo = mp.find() ? mp.group(1) : "";
        if (prefijo.isEmpty()) {
            return "";
        }

        Matcher ms = PATRON_SUFijo_CELDA.matcher(texto);
        while (ms.find()) {
            String sufijo = seguro(ms.group(1));
            if (!sufijo.equalsIgnoreCase("No")
                    && !sufijo.equalsIgnoreCase("disponible")) {
                return prefijo + sufijo;
            }
        }
        return prefijo.endsWith("-") ? prefijo.substring(0, prefijo.length() - 1) : prefijo;
    }

    /**
     * Candidates are distinct 13 to 16 digit runs, in text order, that are neither A nor B nor
     * inside the cell id. With two or more, the first is the IMSI and the second the IMEI. A lone
     * candidate is the IMSI when the text between it and the first type word says No disponible or
     * No solicitado, and the IMEI otherwise. With none, both stay empty.
     */
    private String[] extraerImsiImei(String texto, String numeroA, String numeroB, String celda) {
        List<CandidatoNumerico> candidatos = new ArrayList<>();
        Matcher m = Pattern.compile("\\b(\\d{13,16})\\b").matcher(texto);
        while (m.find()) {
            String valor = m.group(1);
            if (valor.equals(numeroA) || valor.equals(numeroB)
                    || (!celda.isEmpty() && celda.contains(valor))) {
                continue;
            }
            boolean repetido = false;
            for (CandidatoNumerico c : candidatos) {
                if (c.valor.equals(valor)) {
                    repetido = true;
                    break;
                }
            }
            if (!repetido) {
                candidatos.add(new CandidatoNumerico(valor, m.start(), m.end()));
            }
        }

        String imsi = "";
        String imei = "";
        if (candidatos.size() >= 2) {
            imsi = candidatos.get(0).valor;
            imei = candidatos.get(1).valor;
        } else if (candidatos.size() == 1) {
            CandidatoNumerico unico = candidatos.get(0);
            Matcher tipo = PATRON_TIPO_TRAFICO.matcher(texto);
            int inicioTipo = tipo.find() ? tipo.start() : texto.length();
            // If the type word comes before the candidate, or there is none and the candidate ends
            // the text, nothing lies between them and the candidate is treated as the IMEI.
            String entre = inicioTipo > unico.fin ? texto.substring(unico.fin, inicioTipo) : "";
            String nEntre = normalizar(entre);
            if (nEntre.contains("NO DISPONIBLE") || nEntre.contains("NO SOLICITADO")) {
                imsi = unico.valor;
            } else {
                imei = unico.valor;
            }
        }
        return new String[]{imsi, imei};
    }

    /**
     * The loop overwrites the output on each match, so the last six-number run in the block wins.
     * Values come back with dot decimals, and all six stay empty when nothing matches.
     */
    private String[] extraerColaTecnica(String texto) {
        String[] salida = new String[]{"", "", "", "", "", ""};
        Matcher m = PATRON_COLA_TECNICA.matcher(texto);
        while (m.find()) {
            salida[0] = decimal(m.group(1));
            salida[1] = decimal(m.group(2));
            salida[2] = decimal(m.group(3));
            salida[3] = decimal(m.group(4));
            salida[4] = decimal(m.group(5));
            salida[5] = decimal(m.group(6));
        }
        return salida;
    }

    /**
     * Looks only at the text before the latitude. The province is found there, up to four
     * upper-case words just before it become the locality, and the rest is cleaned into the
     * address. With no coordinates or no known province, all three fields stay empty.
     */
    private Ubicacion extraerUbicacion(String texto, String[] tecnica) {
        Ubicacion salida = new Ubicacion();
        if (tecnica == null || tecnica.length < 2
                || tecnica[0].isEmpty() || tecnica[1].isEmpty()) {
            return salida;
        }

        String antes = texto == null ? "" : texto;
        // Searched as printed and then with a comma, because decimal() turned any comma into a
        // dot.
        int indiceLatitud = indiceCoordenada(antes, tecnica[0]);
        if (indiceLatitud >= 0) {
            antes = antes.substring(0, indiceLatitud);
        }
        antes = limpiarEspacios(antes);
        String normalizado = normalizar(antes);
        String provinciaEncontrada = "";
        int indiceProvincia = -1;
        int finProvincia = -1;
        // The province is the entry whose last occurrence ends latest, and ties keep the earlier,
        // longer entry. In "CIUDAD AUTONOMA DE BUENOS AIRES" this means the full name is picked.
        for (String provincia : PROVINCIAS) {
            int idx = normalizado.lastIndexOf(provincia);
            if (idx >= 0 && idx + provincia.length() > finProvincia) {
                finProvincia = idx + provincia.length();
                indiceProvincia = idx;
                provinciaEncontrada = provincia;
            }
        }

        if (indiceProvincia < 0) {
            return salida;
        }

        salida.provincia = provinciaEncontrada;
        // indiceProvincia comes from the normalized copy but is applied to the original text;
        // Math.min keeps the substring in bounds if the two lengths differ.
        String prefijo = antes.substring(0, Math.min(indiceProvincia, antes.length())).trim();
        // Locality: one to four words of two or more capitals ending the prefix. Example: "AV
        // SIEMPRE 123 SAN ISIDRO" gives locality SAN ISIDRO and leaves "AV SIEMPRE 123" for the
        // address.
        Matcher ml = Pattern.compile(
                "([A-ZÁÉÍÓÚÜÑ]{2,}(?:\\s+[A-ZÁÉÍÓÚÜÑ]{2,}){0,3})\\s*$").matcher(prefijo);
        if (ml.find()) {
            salida.localidad = limpiarEspacios(ml.group(1));
            prefijo = prefijo.substring(0, ml.start()).trim();
        }
        salida.direccion = limpiarDireccion(prefijo);
        return salida;
    }

    private int indiceCoordenada(String texto, String coordenada) {
        if (texto == null || coordenada == null || coordenada.isEmpty()) {
            return -1;
        }
        int idx = texto.indexOf(coordenada);
        if (idx >= 0) {
            return idx;
        }
        return texto.indexOf(coordenada.replace('.', ','));
    }

    /**
     * Strips leftovers of earlier columns: everything before the last disponible marker, status
     * words, traffic-type words, and a cell id with its suffix together with all text before it.
     * The result is capped at its last 500 characters.
     */
    private String limpiarDireccion(String valor) {
        String x = limpiarEspacios(valor);
        // " no disponible " contains " disponible ", so the maximum always lands on the disponible
        // word itself; the leading-word replacement below then removes it.
        int idxDisponible = Math.max(
                ultimoIndiceIgnoreCase(x, " disponible "),
                ultimoIndiceIgnoreCase(x, " no disponible "));
        if (idxDisponible >= 0) {
            x = x.substring(idxDisponible).trim();
        }
        x = x.replaceFirst("(?i)^no\\s+disponible\\s+", "")
                .replaceFirst("(?i)^disponible\\s+", "")
                .replaceAll("(?i)\\bNo\\s+solicitado\\b", " ")
                .replaceAll("(?i)\\bsolicitado\\b", " ")
                .replaceAll("(?i)\\b(DATOS|LLAMADA|MENSAJE)\\b", " ")
                .replaceFirst("(?is)^.*\\b[0-9]{3}-[0-9]{2}-[0-9A-Za-z]{1,8}-\\s*"
                        + "[0-9A-Za-z-]{2,15}\\s+", "");
        x = limpiarEspacios(x);
        if (x.length() > 500) {
            x = x.substring(x.length() - 500).trim();
        }
        return x;
    }

    /**
     * Fallback when no traffic keyword appears: data-session markers give DATOS, otherwise the
     * result is empty. " IMS " needs spaces on both sides, so it never matches at the very start
     * or end of the trimmed text.
     */
    private String detectarTipoPorContenido(String texto) {
        String n = normalizar(texto);
        if (n.contains("WAP.GPRS") || n.contains(" IMS ")) {
            return "DATOS";
        }
        return "";
    }

    /**
     * First number of 8 to 16 digits under PATRON_NUMERO_LARGO's neighbour rules, or empty.
     */
    private String primerNumeroLargo(String texto) {
        Matcher m = PATRON_NUMERO_LARGO.matcher(texto == null ? "" : texto);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Keeps the last match, so the number nearest the direction word wins; shorter digit groups
     * such as a four-digit code never qualify.
     */
    private String ultimoNumeroLargo(String texto) {
        Matcher m = PATRON_NUMERO_LARGO.matcher(texto == null ? "" : texto);
        String ultimo = "";
        while (m.find()) {
            ultimo = m.group(1);
        }
        return ultimo;
    }

    /**
     * Splits off the first token after collapsing whitespace; empty text gives two empty strings,
     * and a single token gives an empty rest.
     */
    private TokenValor primerToken(String texto) {
        String x = limpiarEspacios(texto);
        if (x.isEmpty()) {
            return new TokenValor("", "");
        }
        int idx = x.indexOf(' ');
        if (idx < 0) {
            return new TokenValor(x, "");
        }
        return new TokenValor(x.substring(0, idx), x.substring(idx + 1).trim());
    }

    /**
     * First standalone run of 1 to 12 digits; in "3,5" it returns 3, because the comma is a word
     * boundary.
     */
    private String primerEntero(String texto) {
        Matcher m = Pattern.compile("\\b(\\d{1,12})\\b")
                .matcher(texto == null ? "" : texto);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Compiles the given regex on each call and returns group 1 of the first match, trimmed;
     * callers pass (?m) patterns so that ^ anchors at each line.
     */
    private String extraerValorLinea(String texto, String regex) {
        Matcher m = Pattern.compile(regex).matcher(texto == null ? "" : texto);
        return m.find() ? seguro(m.group(1)) : "";
    }

    /**
     * Position sorting rebuilds the visual row order that block splitting relies on; setting the
     * same 1-based start and end page extracts just that page.
     */
    private String extraerPagina(PDDocument documento, int pagina) throws IOException {
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setSortByPosition(true);
        stripper.setStartPage(pagina);
        stripper.setEndPage(pagina);
        return stripper.getText(documento);
    }

    /**
     * CancellationException is unchecked, so it leaves procesar through the try-with-resources,
     * which still closes the document.
     */
    private void verificarCancelacion(ControlCancelacionImportacionUniversal control) {
        if (control != null && control.isCancelacionSolicitada()) {
            throw new CancellationException(control.getMotivo());
        }
    }

    /**
     * Checks only that the file exists as a regular file and that its name ends in .pdf in any
     * case; the content is not inspected here.
     */
    private boolean esPdfValido(File archivo) {
        return archivo != null
                && archivo.isFile()
                && archivo.getName().toLowerCase(Locale.ROOT).endsWith(".pdf");
    }

    private void validarArchivo(File archivo) {
        if (!esPdfValido(archivo)) {
            throw new IllegalArgumentException("El archivo del modelo MOD-002 no existe "
                    + "o no posee extensión .pdf.");
        }
    }

    /**
     * Returns null for empty input or when no format consumes the whole string; these formats
     * reject trailing text, so callers pass exact substrings.
     */
    private LocalDateTime parsearFecha(String valor) {
        String x = seguro(valor);
        if (x.isEmpty()) {
            return null;
        }

        for (DateTimeFormatter formato : FORMATOS_FECHA) {
            try {
                return LocalDateTime.parse(x, formato);
            } catch (DateTimeParseException ignorado) {
                // probar el siguiente formato
            }
        }
        return null;
    }

    /**
     * Normalizes the decimal separator so that coordinates and measures always use a dot.
     */
    private String decimal(String valor) {
        return seguro(valor).replace(',', '.');
    }

    /**
     * Upper-cases with the root locale, decomposes to NFD, drops combining marks and collapses
     * whitespace, so "Búsqueda  de" becomes "BUSQUEDA DE". All keyword tests compare against this
     * form.
     */
    private String normalizar(String valor) {
        if (valor == null) {
            return "";
        }
        String n = Normalizer.normalize(
                valor.trim().toUpperCase(Locale.ROOT),
                Normalizer.Form.NFD);
        n = n.replaceAll("\\p{M}+", "");
        return n.replaceAll("\\s+", " ").trim();
    }

    private String limpiarEspacios(String valor) {
        return valor == null ? "" : valor.replaceAll("\\s+", " ").trim();
    }

    /**
     * Both sides are lower-cased before the search, so the match ignores case; a null on either
     * side gives -1.
     */
    private int ultimoIndiceIgnoreCase(String valor, String aguja) {
        if (valor == null || aguja == null) {
            return -1;
        }
        return valor.toLowerCase(Locale.ROOT).lastIndexOf(aguja.toLowerCase(Locale.ROOT));
    }

    /**
     * Turns null into an empty string and trims; used where regex groups or optional values may be
     * null.
     */
    private String seguro(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * One event's lines from a single page, in order; the date from the opening line is kept apart
     * so construirRegistro can test it and join it with the time.
     */
    private static final class BloqueEvento {
        private final String fecha;
        private final int pagina;
        private final List<String> lineas = new ArrayList<>();

        private BloqueEvento(String fecha, int pagina) {
            this.fecha = fecha == null ? "" : fecha.trim();
            this.pagina = pagina;
        }

        /**
         * Joins the date and the non-blank lines with single spaces into one line; every field
         * pattern runs on this flattened text and never sees a line break.
         */
        private String textoCompleto() {
            StringBuilder sb = new StringBuilder(fecha);
            for (String linea : lineas) {
                if (linea == null || linea.trim().isEmpty()) {
                    continue;
                }
                sb.append(' ').append(linea.trim());
            }
            return sb.toString().replaceAll("\\s+", " ").trim();
        }
    }

    /**
     * A digit run with its match span; fin lets extraerImsiImei read the text that follows a lone
     * candidate.
     */
    private static final class CandidatoNumerico {
        private final String valor;
        private final int inicio;
        private final int fin;

        private CandidatoNumerico(String valor, int inicio, int fin) {
            this.valor = valor == null ? "" : valor.trim();
            this.inicio = inicio;
            this.fin = fin;
        }
    }

    /**
     * First token and remaining text from primerToken, both trimmed and never null.
     */
    private static final class TokenValor {
        private final String valor;
        private final String resto;

        private TokenValor(String valor, String resto) {
            this.valor = valor == null ? "" : valor.trim();
            this.resto = resto == null ? "" : resto.trim();
        }
    }

    /**
     * Address parts from extraerUbicacion; each defaults to an empty string so records never
     * receive null.
     */
    private static final class Ubicacion {
        private String direccion = "";
        private String localidad = "";
        private String provincia = "";
    }
}
