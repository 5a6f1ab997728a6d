/*
 * Reads pipe-delimited TXT traffic reports row by row. The two detection methods scan up to 80
 * lines for a title signature plus a table header row. leerMetadatos reads labeled header fields
 * and up to two date-times until the first line starting with "|". procesar streams every data row
 * after the header into a consumer. Column positions come from the first row that names FECHA
 * EVENTO, NRO A and CELDA once accents are stripped and text is upper-cased, and later rows are
 * read by those indices. Every read goes through abrir, which first decodes the whole file as
 * UTF-8 and falls back to the platform charset.
 */
package Mibelio;

import Herramientas.CatalogoModelosImportacion;

import Modelo.FuenteOtra;
import Modelo.RegistroOtraFuente;
import Modelo.TipoOtraFuente;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Importador genérico de reportes TXT exportados desde SISTEMA TEMIS.
 *
 * <p>Lee el encabezado opcional y la tabla de tráfico línea por línea.
 * Los registros se entregan uno por uno al consumidor.
 */
public class ImportadorTemisTxtOtrasFuentes {

    /**
     * Output pattern for every normalized date written to FuenteOtra, RegistroOtraFuente and
     * ResultadoLectura, so the same instant always produces the same text.
     */
    private final static DateTimeFormatter FECHA_HORA_SALIDA =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * parsearFecha tries these formats in this order and keeps the first that parses. A
     * slash-separated value without seconds fails the first three and is accepted by the fourth.
     */
    private final static DateTimeFormatter[] FORMATOS_FECHA = new DateTimeFormatter[]{
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"),
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
    };

    /**
     * Finds day-first or year-first date-times, with optional seconds, anywhere inside a header
     * line. Each match is still checked by parsearFecha, so text with the right shape but
     * impossible values (month 13) is dropped.
     */
    private final static Pattern PATRON_FECHA_CABECERA =
            Pattern.compile("(\\d{2}/\\d{2}/\\d{4}\\s+\\d{2}:\\d{2}(?::\\d{2})?|\\d{4}-\\d{2}-\\d{2}\\s+\\d{2}:\\d{2}(?::\\d{2})?)");

    /**
     * Consumidor streaming de registros normalizados.
     */
    @FunctionalInterface
    public interface ConsumidorRegistro {
        /**
         * May throw any exception. procesar lets it propagate, which aborts the read, and
         * try-with-resources still closes the reader.
         */
        void aceptar(RegistroOtraFuente registro) throws Exception;
    }

    /**
     * Receptor del avance de lectura del TXT.
     */
    @FunctionalInterface
    public interface EscuchadorProgresoTemis {
        /**
         * During reading porcentaje stays within 1..98; 99 is sent once reading has finished.
         */
        void actualizar(int porcentaje, long registrosLeidos, String detalle);
    }

    /**
     * Resultado consolidado de una lectura exitosa.
     */
    public static class ResultadoLectura {
        /**
         * Written directly by procesar. The dates stay empty when no row date could be parsed.
         */
        private long cantidadRegistros;
        private String fechaDesde = "";
        private String fechaHasta = "";

        public long getCantidadRegistros() { return cantidadRegistros; }
        public String getFechaDesde() { return fechaDesde; }
        public String getFechaHasta() { return fechaHasta; }
    }

    /**
     * Verifica la firma técnica del reporte TEMIS: extensión .txt, título conocido
     * y cabecera tabular con columnas mínimas.
     */
    public boolean esFormatoTemis(File archivo) {
        // Missing paths and directories are rejected before any read.
        if (archivo == null || !archivo.isFile()) {
            return false;
        }

        String nombre = archivo.getName().toLowerCase(Locale.ROOT);
        if (!nombre.endsWith(".txt")) {
            return false;
        }

        try (BufferedReader br = abrir(archivo)) {
            String linea;
            int leidas = 0;
            boolean firma = false;
            boolean encabezado = false;
            // The counter is checked after readLine, so at most 80 lines are examined. Signature
            // and header may be on different lines, in either order.
            while ((linea = br.readLine()) != null && leidas++ < 80) {
                String n = normalizar(linea);
                if (n.contains("SISTEMA TEMIS") && n.contains("REPORTE DE TRAFICO")) {
                    firma = true;
                }
                // Uses the raw line, so a header row indented before its "|" is not recognized
                // here, although leerMetadatos trims it.
                if (linea.startsWith("|")
                        && n.contains("FECHA EVENTO")
                        && n.contains("NRO A")
                        && n.contains("CELDA")) {
                    encabezado = true;
                }
                if (firma && encabezado) {
                    return true;
                }
            }
        } catch (IOException ex) {
            // Any read failure reports the file as not TEMIS instead of propagating.
            return false;
        }

        return false;
    }

    /**
     * Indica si el reporte pertenece al universo OTRAS FUENTES.
     */
    public boolean esCompatible(File archivo) {
        // The file is read several times here: once inside esFormatoTemis, where abrir also scans
        // it in full, and again in leerMetadatos.
        if (!esFormatoTemis(archivo)) {
            return false;
        }
        try {
            FuenteOtra meta = leerMetadatos(archivo);
            // Classification depends only on the criterio text, which is empty when no CRITERIO
            // line exists.
            return ClasificadorDestinoTemis.esOtraFuente(meta.getCriterio());
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Detecta reportes TEMIS de tipo 010: consulta realizada por Abonado.
     */
    public boolean esReporteAbonado(File archivo) {
        if (!esFormatoTemis(archivo)) {
            return false;
        }
        try {
            return ClasificadorDestinoTemis.esAbonado(leerMetadatos(archivo).getCriterio());
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Lee el encabezado del TXT sin recorrer todos los registros.
     */
    public FuenteOtra leerMetadatos(File archivo) throws IOException {
        // A missing file raises IllegalArgumentException, not IOException, so callers catching
        // only IOException must check existence first, as esCompatible does.
        validarArchivo(archivo);

        FuenteOtra fuente = new FuenteOtra();
        fuente.setNombreArchivo(archivo.getName());
        fuente.setRutaArchivo(archivo.getAbsolutePath());

        String criterio = "";
        String valor = "";
        String solicitud = "";
        String oficio = "";
        boolean firmaTemis = false;
        boolean dentroRangoSolicitado = false;
        List<LocalDateTime> fechasRango = new ArrayList<>();

        try (BufferedReader br = abrir(archivo)) {
            String linea;
            int leidas = 0;
            // At most 160 lines are read, and reading stops at the first table line.
            while ((linea = br.readLine()) != null && leidas++ < 160) {
                // The BOM is removed and the line trimmed before any test, so labels are matched
                // even in the first line or when indented.
                linea = quitarBom(linea).trim();
                String n = normalizar(linea);
                if (n.contains("SISTEMA TEMIS") && n.contains("REPORTE DE TRAFICO")) {
                    firmaTemis = true;
                }
                // When a label repeats, the later line wins. The value is the text after the first
                // colon of the original line.
                if (n.startsWith("CRITERIO:") || n.startsWith("CRITERIO DE BUSQUEDA:")) {
                    criterio = valorDespuesDosPuntos(linea);
                } else if (n.startsWith("VALOR:") || n.startsWith("DATOS BUSCADOS:")) {
                    valor = valorDespuesDosPuntos(linea);
                } else if (n.startsWith("SOLICITUD N") || n.startsWith("NRO. DE SOLICITUD")
                        || n.startsWith("NRO DE SOLICITUD")) {
                    solicitud = valorDespuesDosPuntos(linea);
                } else if (n.startsWith("NRO. DE OFICIO") || n.startsWith("NRO DE OFICIO")) {
                    oficio = valorDespuesDosPuntos(linea);
                }

                // Once a requested-range heading is seen, every later header line is scanned for
                // dates, not just DESDE/HASTA lines.
                if ((n.contains("RANGO") && n.contains("SOLICIT")) || n.startsWith("PERIODO SOLICIT")) {
                    dentroRangoSolicitado = true;
                }
                if (dentroRangoSolicitado
                        || n.startsWith("DESDE:")
                        || n.startsWith("HASTA:")
                        || n.contains("FECHA DESDE")
                        || n.contains("FECHA HASTA")) {
                    // Collection stops at two dates, so the first two found become desde and hasta
                    // in reading order, even if the second is earlier.
                    extraerFechasCabecera(linea, fechasRango);
                }
                // The break comes after the checks, so the table header line is also inspected for
                // labels and dates.
                if (linea.startsWith("|")) {
                    break;
                }
            }
        }

        // The criterio decides the model code: MOD_010 for subscriber reports, MOD_001 otherwise.
        boolean reporteAbonado = ClasificadorDestinoTemis.esAbonado(criterio);

        fuente.setFormatoOrigen(reporteAbonado
                ? CatalogoModelosImportacion.MOD_010.getCodigoVisible()
                : CatalogoModelosImportacion.MOD_001.getCodigoVisible());
        fuente.setCriterio(criterio);
        fuente.setValorConsultado(valor);
        fuente.setNumeroSolicitud(solicitud);
        fuente.setNumeroOficio(oficio);
        fuente.setTipoFuente(TipoOtraFuente.desdeCriterio(criterio));
        fuente.setEmpresa("");
        // With a single date only fechaDesde is set, and fechaHasta keeps FuenteOtra's own value.
        if (!fechasRango.isEmpty()) {
            fuente.setFechaDesde(fechasRango.get(0).format(FECHA_HORA_SALIDA));
        }
        if (fechasRango.size() > 1) {
            fuente.setFechaHasta(fechasRango.get(1).format(FECHA_HORA_SALIDA));
        }

        if (reporteAbonado) {
            fuente.setObservaciones("Reporte "
                    + CatalogoModelosImportacion.MOD_010.getCodigoVisible()
                    + " de abonado. Debe incorporarse en LLAMADAS, SMS Y GPRS; "
                    + "no corresponde al universo OTRAS FUENTES.");
        } else {
            fuente.setObservaciones("Importado como OTRA FUENTE. El período solicitado "
                    + "se conserva como metadato; los registros informados en la fuente se preservan "
                    + "aunque excedan ese rango. Los números observados no se incorporan automáticamente como abonados.");
        }

        return fuente;
    }

    private void extraerFechasCabecera(String linea, List<LocalDateTime> salida) {
        Matcher m = PATRON_FECHA_CABECERA.matcher(linea == null ? "" : linea);
        // Unparseable matches are skipped without counting toward the limit of two.
        while (m.find() && salida.size() < 2) {
            LocalDateTime fecha = parsearFecha(m.group(1));
            if (fecha != null) {
                salida.add(fecha);
            }
        }
    }

    /**
     * Procesa el TXT en streaming y entrega cada evento normalizado al consumidor.
     */
    public ResultadoLectura procesar(File archivo, ConsumidorRegistro consumidor) throws Exception {
        return procesar(archivo, consumidor, null, null);
    }

    /**
     * Procesa el TXT y reporta avance aproximado.
     */
    public ResultadoLectura procesar(File archivo, ConsumidorRegistro consumidor,
                                     ControlCancelacionImportacionUniversal controlCancelacion,
                                     EscuchadorProgresoTemis escuchador) throws Exception {
        validarArchivo(archivo);
        if (consumidor == null) {
            throw new IllegalArgumentException("El consumidor de registros no puede ser nulo.");
        }

        Map<String, Integer> columnas = null;
        ResultadoLectura resultado = new ResultadoLectura();
        long orden = 0L;
        LocalDateTime minimo = null;
        LocalDateTime maximo = null;

        long bytesAproximados = 0L;
        long tamanoArchivo = Math.max(1L, archivo.length());
        int ultimoPorcentaje = -1;

        try (BufferedReader br = abrir(archivo)) {
            String linea;
            while ((linea = br.readLine()) != null) {
                // Cancellation is checked once per line before any other work. The exception
                // carries the control's reason, and the reader is closed on the way out.
                if (controlCancelacion != null
                        && controlCancelacion.isCancelacionSolicitada()) {
                    throw new CancellationException(controlCancelacion.getMotivo());
                }

                // Counts characters plus one for the line break, not encoded bytes. Multibyte
                // UTF-8 is undercounted, so the percentage is only approximate.
                bytesAproximados += Math.max(1, linea.length() + 1);
                linea = quitarBom(linea).trim();
                // Lines outside the table only drive progress updates.
                if (!linea.startsWith("|")) {
                    ultimoPorcentaje = publicarProgresoSiCorresponde(
                            archivo, escuchador, ultimoPorcentaje,
                            bytesAproximados, tamanoArchivo, orden);
                    continue;
                }

                List<String> valores = separarFila(linea);
                if (valores.isEmpty()) {
                    continue;
                }

                // Rows before the header are ignored. The first row naming the three key columns
                // fixes the column map, and if it lacks any required column an IOException stops
                // the import.
                if (columnas == null) {
                    if (esEncabezado(valores)) {
                        columnas = construirMapaColumnas(valores);
                        validarColumnasMinimas(columnas);
                    }
                    continue;
                }

                // Header rows repeated inside the table are skipped, not turned into records.
                if (esEncabezado(valores)) {
                    continue;
                }

                RegistroOtraFuente registro = construirRegistro(columnas, valores);
                // Rows with every key field empty produce no record and consume no order number.
                if (registro == null) {
                    continue;
                }

                // Order numbers start at 1 and run consecutively across accepted rows; the final
                // value is also the record count.
                orden++;
                registro.setOrden(orden);
                // The consumer sees the record before the date statistics are updated, so an
                // exception here leaves min and max without this row.
                consumidor.aceptar(registro);

                // Re-parses the stored text. Rows with unparseable dates are still counted but do
                // not affect the date range.
                LocalDateTime fecha = parsearFecha(registro.getFechaHora());
                if (fecha != null) {
                    if (minimo == null || fecha.isBefore(minimo)) {
                        minimo = fecha;
                    }
                    if (maximo == null || fecha.isAfter(maximo)) {
                        maximo = fecha;
                    }
                }

                // Inside the table, progress is considered only every 100 records.
                if (orden % 100L == 0L) {
                    ultimoPorcentaje = publicarProgresoSiCorresponde(
                            archivo, escuchador, ultimoPorcentaje,
                            bytesAproximados, tamanoArchivo, orden);
                }
            }
        }

        // Because rows are handled only after a header, the consumer has not been called when this
        // is thrown.
        if (columnas == null) {
            throw new IOException("No se encontró la tabla de tráfico TEMIS esperada en el TXT.");
        }

        resultado.cantidadRegistros = orden;
        if (minimo != null) {
            resultado.fechaDesde = minimo.format(FECHA_HORA_SALIDA);
        }
        if (maximo != null) {
            resultado.fechaHasta = maximo.format(FECHA_HORA_SALIDA);
        }
        // 99 marks the end of reading; this method never sends 100.
        if (escuchador != null) {
            escuchador.actualizar(99, orden,
                    "Lectura TEMIS finalizada; confirmando transacción de Base de Datos.");
        }
        return resultado;
    }

    private int publicarProgresoSiCorresponde(File archivo,
                                              EscuchadorProgresoTemis escuchador,
                                              int ultimoPorcentaje,
                                              long bytesAproximados,
                                              long tamanoArchivo,
                                              long registros) {
        if (escuchador == null) {
            return ultimoPorcentaje;
        }
        // For example, 5,000 counted characters in a 10,000-byte file gives 50. The clamp keeps
        // small files at 1 or more and overcounts at 98 or less.
        long bruto = (bytesAproximados * 100L) / Math.max(1L, tamanoArchivo);
        int porcentaje = (int) Math.max(1L, Math.min(98L, bruto));
        // Calls the listener only when the percentage changes. The caller stores the returned
        // value as the new ultimoPorcentaje.
        if (porcentaje != ultimoPorcentaje) {
            escuchador.actualizar(porcentaje, registros,
                    "Leyendo " + archivo.getName() + " · " + registros + " registro(s) detectado(s).");
            return porcentaje;
        }
        return ultimoPorcentaje;
    }

    private RegistroOtraFuente construirRegistro(Map<String, Integer> columnas,
                                                 List<String> valores) {
        String fecha = valor(columnas, valores, "FECHA EVENTO");
        String numeroA = valor(columnas, valores, "NRO A");
        String numeroB = valor(columnas, valores, "NRO B");
        String celda = valor(columnas, valores, "CELDA");
        String imsi = valor(columnas, valores, "IMSI");
        String imei = valor(columnas, valores, "IMEI");

        // A row is discarded only when all six key fields are empty.
        if (fecha.isEmpty()
                && numeroA.isEmpty()
                && numeroB.isEmpty()
                && celda.isEmpty()
                && imsi.isEmpty()
                && imei.isEmpty()) {
            return null;
        }

        RegistroOtraFuente r = new RegistroOtraFuente();

        // Parseable dates are stored in the output pattern; otherwise the raw text is kept
        // unchanged.
        LocalDateTime fechaNormalizada = parsearFecha(fecha);
        r.setFechaHora(fechaNormalizada == null
                ? fecha
                : fechaNormalizada.format(FECHA_HORA_SALIDA));

        r.setNumeroA(numeroA);

        String direccionEvento = valor(columnas, valores, "DIRECCION EVENTO");
        r.setDireccionEvento(direccionEvento);
        r.setNumeroB(numeroB);

        // ENTRANTE is tested first, making B the origin and A the destination. SALIENTE, or any
        // other value, keeps A as origin.
        String direccionNormalizada = normalizar(direccionEvento);
        if (direccionNormalizada.contains("ENTRANTE")) {
            r.setOrigenNormalizado(numeroB);
            r.setDestinoNormalizado(numeroA);
        } else if (direccionNormalizada.contains("SALIENTE")) {
            r.setOrigenNormalizado(numeroA);
            r.setDestinoNormalizado(numeroB);
        } else {
            r.setOrigenNormalizado(numeroA);
            r.setDestinoNormalizado(numeroB);
        }

        r.setDuracionVolumen(valor(columnas, valores, "DURACION"));
        r.setImsi(imsi);
        r.setImei(imei);
        r.setTipoTrafico(valor(columnas, valores, "TIPO TRAFICO"));
        r.setEstadoSms(valor(columnas, valores, "ESTADO SMS"));
        r.setCelda(celda);
        // Matches only a header that normalizes exactly to DIRECCION, so it never picks up the
        // DIRECCION EVENTO column.
        r.setDireccionCelda(valor(columnas, valores, "DIRECCION"));
        r.setLocalidad(valor(columnas, valores, "LOCALIDAD"));
        r.setProvincia(valor(columnas, valores, "PROVINCIA"));
        r.setLatitud(valor(columnas, valores, "LATITUD"));
        r.setLongitud(valor(columnas, valores, "LONGITUD"));
        // Header variants of this name are mapped to the same key by normalizarEncabezado.
        r.setRadioCobertura(valor(columnas, valores, "RADIO COBERTURA"));
        r.setAzimut(valor(columnas, valores, "AZIMUT"));
        r.setAperturaVertical(valor(columnas, valores, "APERTURA VERTICAL"));
        r.setAperturaHorizontal(valor(columnas, valores, "APERTURA HORIZONTAL"));
        return r;
    }

    private Map<String, Integer> construirMapaColumnas(List<String> encabezados) {
        Map<String, Integer> mapa = new HashMap<>();
        for (int i = 0; i < encabezados.size(); i++) {
            String clave = normalizarEncabezado(encabezados.get(i));
            // For duplicate header names the first column wins, and blank headers are not mapped.
            if (!clave.isEmpty() && !mapa.containsKey(clave)) {
                mapa.put(clave, i);
            }
        }
        return mapa;
    }

    private String valor(Map<String, Integer> columnas, List<String> valores, String clave) {
        // The key is normalized too, so callers pass plain names. A row shorter than the header
        // yields "" for the missing cells.
        Integer indice = columnas.get(normalizarEncabezado(clave));
        if (indice == null || indice < 0 || indice >= valores.size()) {
            return "";
        }
        return valores.get(indice).trim();
    }

    private void validarColumnasMinimas(Map<String, Integer> columnas) throws IOException {
        // Only these five columns are mandatory. Any other column that is absent simply yields
        // empty values.
        String[] requeridas = new String[]{
                "FECHA EVENTO",
                "NRO A",
                "DIRECCION EVENTO",
                "NRO B",
                "CELDA"
        };
        for (String requerida : requeridas) {
            if (!columnas.containsKey(normalizarEncabezado(requerida))) {
                throw new IOException("El TXT TEMIS no contiene la columna requerida: " + requerida);
            }
        }
    }

    private boolean esEncabezado(List<String> valores) {
        boolean fecha = false;
        boolean nroA = false;
        boolean celda = false;
        for (String valor : valores) {
            String n = normalizarEncabezado(valor);
            // Needs exact matches after normalization, unlike the substring test in
            // esFormatoTemis.
            fecha |= n.equals("FECHA EVENTO");
            nroA |= n.equals("NRO A");
            celda |= n.equals("CELDA");
        }
        return fecha && nroA && celda;
    }

    private List<String> separarFila(String linea) {
        String contenido = linea;
        // Removes one outer pipe on each side. The split limit -1 keeps trailing empty cells so
        // positions line up with the header: "|a||b|" gives a, "", b.
        if (contenido.startsWith("|")) {
            contenido = contenido.substring(1);
        }
        if (contenido.endsWith("|")) {
            contenido = contenido.substring(0, contenido.length() - 1);
        }

        String[] partes = contenido.split("\\|", -1);
        List<String> salida = new ArrayList<>(partes.length);
        for (String parte : partes) {
            salida.add(parte == null ? "" : parte.trim());
        }
        return salida;
    }

    private LocalDateTime parsearFecha(String valor) {
        String seguro = valor == null ? "" : valor.trim();
        if (seguro.isEmpty()) {
            return null;
        }

        for (DateTimeFormatter formato : FORMATOS_FECHA) {
            try {
                return LocalDateTime.parse(seguro, formato);
            } catch (DateTimeParseException ignorado) {
                // Se prueba el siguiente formato aceptado.
            }
        }
        return null;
    }

    private String normalizarEncabezado(String valor) {
        String n = normalizar(valor);
        // Replacements apply anywhere in the text. For example, "Número A" becomes "NUMERO A"
        // after accent removal and then "NRO A".
        n = n.replace("NRO.", "NRO");
        n = n.replace("NUMERO", "NRO");
        n = n.replaceAll("\\s+", " ").trim();
        if (n.equals("RADIO DE COBERTURA") || n.equals("RADIO DE COBERTURA KM")
                || n.equals("RADIO COBERTURA KM")) {
            return "RADIO COBERTURA";
        }
        return n;
    }

    private String normalizar(String valor) {
        if (valor == null) {
            return "";
        }
        // NFD splits accented letters into a base letter plus combining marks, and \p{M} removes
        // the marks, so "Dirección" becomes "DIRECCION".
        String n = Normalizer.normalize(quitarBom(valor).trim().toUpperCase(Locale.ROOT),
                Normalizer.Form.NFD);
        return n.replaceAll("\\p{M}+", "");
    }

    private String valorDespuesDosPuntos(String linea) {
        // Splits at the first colon only, so a value that itself contains a time keeps its colons.
        int idx = linea.indexOf(':');
        return idx < 0 ? "" : linea.substring(idx + 1).trim();
    }

    private BufferedReader abrir(File archivo) throws IOException {
        // A UTF-8 reader reports malformed bytes as an exception, so the whole file is decoded
        // once just as a test, then reopened from the start.
        try (BufferedReader prueba = Files.newBufferedReader(archivo.toPath(), StandardCharsets.UTF_8)) {
            // The platform default charset is used only if the file cannot be read fully as UTF-8.
            char[] buffer = new char[8192];
            while (prueba.read(buffer) != -1) {
                // Se recorre el archivo completo para validar la decodificación.
            }
            return Files.newBufferedReader(archivo.toPath(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            Charset local = Charset.defaultCharset();
            return Files.newBufferedReader(archivo.toPath(), local);
        }
    }

    private String quitarBom(String valor) {
        if (valor == null || valor.isEmpty()) {
            return valor == null ? "" : valor;
        }
        // Only a leading U+FEFF is removed. readLine leaves it at the start of the first line.
        return valor.charAt(0) == '\uFEFF' ? valor.substring(1) : valor;
    }

    private void validarArchivo(File archivo) {
        if (archivo == null || !archivo.isFile()) {
            throw new IllegalArgumentException("El archivo TEMIS no existe.");
        }
    }
}
