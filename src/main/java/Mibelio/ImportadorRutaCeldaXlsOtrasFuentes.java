/*
 * Reads an XLS export of traffic by cell route, checks that it really is that profile, and hands
 * each usable data row to a caller-supplied receiver as a RegistroOtraFuente, returning a summary
 * of what was read. The work runs in a fixed order. It first checks the arguments.
 * AdaptadorPlanillaOperador then reads the sheets and their metadata, and DetectorPerfilFuenteReal
 * confirms the profile. LectorMetadatosRutaCeldaBiff8 supplies the embedded filter, dates and
 * query, and the declared criterion is validated before any row is converted. Rows are converted
 * one at a time by convertir and pushed immediately, while RangoTemporal tracks the earliest and
 * latest parsed timestamps. Cancellation is checked between every step and before each row.
 */
package Mibelio;

import Herramientas.AdaptadorPlanillaOperador;

import Modelo.RegistroOtraFuente;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;

public final class ImportadorRutaCeldaXlsOtrasFuentes {

    /**
     * Called once per accepted row, in sheet order; an exception thrown here propagates out of
     * procesar and stops the loop, and records already received stay received.
     */
    @FunctionalInterface
    public interface ReceptorRegistro {
        void recibir(RegistroOtraFuente registro) throws Exception;
    }

    @FunctionalInterface
    public interface EscuchadorProgreso {
        void actualizar(int porcentaje, long registros, String detalle);
    }

    /**
     * Filled only by procesar; text fields start empty so a result returned early never holds null
     * strings.
     */
    public static final class ResultadoLectura {
        private long cantidadRegistros;
        private String fechaRegistroMin = "";
        private String fechaRegistroMax = "";
        private String fechaDesdeSolicitada = "";
        private String fechaHastaSolicitada = "";
        private String valorConsultado = "";
        private String criterio = "RUTA CELDA";
        private String observaciones = "";
        /**
         * Starts from the adapter's own omitted count and is then increased for rows rejected
         * inside the loop.
         */
        private int filasOmitidas;
        private int filasInformativasIgnoradas;

        public long getCantidadRegistros() { return cantidadRegistros; }
        public String getFechaRegistroMin() { return fechaRegistroMin; }
        public String getFechaRegistroMax() { return fechaRegistroMax; }
        public String getFechaDesdeSolicitada() { return fechaDesdeSolicitada; }
        public String getFechaHastaSolicitada() { return fechaHastaSolicitada; }
        public String getValorConsultado() { return valorConsultado; }
        public String getCriterio() { return criterio; }
        public String getObservaciones() { return observaciones; }
        public int getFilasOmitidas() { return filasOmitidas; }
        public int getFilasInformativasIgnoradas() { return filasInformativasIgnoradas; }
    }

    /**
     * Serves both as the output layout for every date and as the first pattern tried when parsing,
     * so already-normalised text re-parses without change.
     */
    private static final DateTimeFormatter FORMATO_SALIDA =
            DateTimeFormatter.ofPattern("dd/MM/uuuu HH:mm:ss");

    /**
     * Throws IllegalArgumentException when the file, profile or criterion is unacceptable, and
     * CancellationException when the control asks to stop; nothing is sent to the receiver until
     * all validation has passed.
     */
    public ResultadoLectura procesar(File archivo,
                                     ReceptorRegistro receptor,
                                     ControlCancelacionImportacionUniversal control,
                                     EscuchadorProgreso progreso) throws Exception {
        if (archivo == null || !archivo.isFile()) {
            throw new IllegalArgumentException("El archivo XLS no es válido.");
        }
        if (receptor == null) {
            throw new IllegalArgumentException("El receptor de registros es obligatorio.");
        }

        verificarCancelacion(control);
        publicar(progreso, 2, 0L, "Leyendo estructura Ruta Celda del XLS.");

        AdaptadorPlanillaOperador.ResultadoAdaptacion adaptado =
                AdaptadorPlanillaOperador.adaptar(archivo, AdaptadorPlanillaOperador.Modo.AUTO);
        // Checked again right after the adapter call, so a cancellation requested during the sheet
        // read is honoured before profile detection reads the file again.
        verificarCancelacion(control);

        if (adaptado == null || adaptado.metadatos == null) {
            throw new IllegalArgumentException(
                    "No se pudo interpretar la estructura Resultado/Datos Técnicos/Criterio.");
        }

        DetectorPerfilFuenteReal.Resultado perfilReal =
                new DetectorPerfilFuenteReal().detectar(archivo);
        // All four conditions must hold; a detector that recognises the profile but does not mark
        // it as another source still rejects the file.
        boolean perfilRutaCeldaConfirmado = perfilReal != null
                && perfilReal.getPerfil() == DetectorPerfilFuenteReal.Perfil.TELECOM_RUTA_CELDA_XLS
                && perfilReal.esOtraFuente()
                && perfilReal.isPerfilRealReconocido();
        if (!perfilRutaCeldaConfirmado) {
            throw new IllegalArgumentException(
                    "El XLS no coincide con el modelo MOD-003 (Ruta Celda).");
        }

        LectorMetadatosRutaCeldaBiff8.Metadatos embebidos =
                LectorMetadatosRutaCeldaBiff8.leer(archivo);
        String filtroCeldas = limpiar(adaptado.metadatos.filtro);
        String filtroEmbebido = limpiar(embebidos.getFiltro());
        // The criterion written in cells takes precedence: the embedded filter is consulted only
        // when the cells declare none, and when both are empty the file is accepted on the
        // detector result alone.
        if (!filtroCeldas.isEmpty() && !normalizar(filtroCeldas).contains("RUTA CELDA")) {
            throw new IllegalArgumentException(
                    "El XLS declara en celdas un criterio distinto de Ruta Celda: " + filtroCeldas);
        }
        if (filtroCeldas.isEmpty() && !filtroEmbebido.isEmpty()
                && !normalizar(filtroEmbebido).contains("RUTA CELDA")) {
            throw new IllegalArgumentException(
                    "El archivo Excel contiene un criterio distinto de Ruta Celda: " + filtroEmbebido);
        }

        ResultadoLectura salida = new ResultadoLectura();
        salida.criterio = "RUTA CELDA";
        // primero takes the first non-blank value, so cell metadata wins over the detector's
        // value, and over the embedded BIFF8 values for the two dates below.
        salida.valorConsultado = primero(
                limpiar(adaptado.metadatos.valores),
                perfilReal.getValorConsultado());
        // Parseable dates are rewritten as dd/MM/uuuu HH:mm:ss; text that matches no known pattern
        // is kept trimmed but otherwise as written.
        salida.fechaDesdeSolicitada = normalizarFechaTexto(primero(
                limpiar(adaptado.metadatos.desde), embebidos.getDesde()));
        salida.fechaHastaSolicitada = normalizarFechaTexto(primero(
                limpiar(adaptado.metadatos.hasta), embebidos.getHasta()));
        // Clamped to zero so a negative count from the adapter cannot reduce the counters
        // incremented below.
        salida.filasOmitidas = Math.max(0, adaptado.filasOmitidas);
        salida.filasInformativasIgnoradas = Math.max(0, adaptado.filasInformativasIgnoradas);

        List<AdaptadorPlanillaOperador.FilaBeldelor> filas = adaptado.filasBeldelor;
        // With no rows, the minimum and maximum dates stay empty and progress jumps straight to
        // 100.
        if (filas == null || filas.isEmpty()) {
            salida.observaciones = "Perfil Ruta Celda reconocido sin registros de tráfico válidos.";
            publicar(progreso, 100, 0L, "XLS Ruta Celda sin registros válidos.");
            return salida;
        }

        RangoTemporal real = new RangoTemporal();
        long total = filas.size();
        // The order number advances for every row with a cell, even one convertir then rejects, so
        // the numbers can have gaps: if the second of three rows lacks a start date, the records
        // carry orders 1 and 3.
        long orden = 0L;
        for (AdaptadorPlanillaOperador.FilaBeldelor fila : filas) {
            verificarCancelacion(control);
            if (fila == null || limpiar(fila.celda).isEmpty()) {
                salida.filasOmitidas++;
                continue;
            }
            RegistroOtraFuente registro = convertir(fila, ++orden);
            if (registro == null) {
                salida.filasOmitidas++;
                continue;
            }
            receptor.recibir(registro);
            salida.cantidadRegistros++;
            // The date is re-parsed from the stored text; a raw, unparseable date yields null and
            // does not affect the range.
            real.incorporar(parsearFecha(registro.getFechaHora()));
            // Reported for the first record and every thousandth; the percentage is measured
            // against all rows, skipped ones included, so 1000 records out of 4000 rows reports
            // 25.
            if (salida.cantidadRegistros == 1L || salida.cantidadRegistros % 1000L == 0L) {
                publicar(progreso, porcentaje(salida.cantidadRegistros, total),
                        salida.cantidadRegistros, "Procesando tráfico Ruta Celda.");
            }
        }

        salida.fechaRegistroMin = real.minTexto();
        salida.fechaRegistroMax = real.maxTexto();
        // Records where the accepted criterion came from, following the same precedence used in
        // the validation above.
        String origenCriterio = !filtroCeldas.isEmpty() ? "CELDAS"
                : !filtroEmbebido.isEmpty() ? "BLOQUE_EMBEBIDO_BIFF8" : "DETECTOR_BINARIO";
        salida.observaciones = "Perfil automático Ruta Celda. Hoja resultado="
                + limpiar(adaptado.hojaResultado)
                + "; datos técnicos="
                + limpiar(adaptado.hojaTecnicos)
                + "; criterio="
                + limpiar(adaptado.hojaCriterio)
                + "; origen criterio="
                + origenCriterio
                + "; consulta="
                + limpiar(embebidos.getConsulta())
                + "; filas omitidas="
                + salida.filasOmitidas
                + "; filas informativas="
                + salida.filasInformativasIgnoradas
                + ".";
        publicar(progreso, 100, salida.cantidadRegistros, "Lectura XLS Ruta Celda finalizada.");
        return salida;
    }

    /**
     * Returns null only when the start time is blank; a non-blank time that fails to parse is
     * still accepted as text.
     */
    private RegistroOtraFuente convertir(AdaptadorPlanillaOperador.FilaBeldelor f, long orden) {
        String fecha = normalizarFechaTexto(f.inicio);
        if (fecha.isEmpty()) return null;
        String tipoRaw = limpiar(f.tipo);
        String tipoTrafico = clasificarTipo(f, tipoRaw);
        String direccionEvento = clasificarDireccion(tipoRaw);
        String origen = limpiar(f.origen);
        String destino = limpiar(f.destino);
        String numeroFuente = limpiar(f.numeroAbonadoFuente);

        // Data sessions often lack a counterpart, so the origin falls back to the source
        // subscriber number and then to the IMSI, the destination gets a fixed label, and the
        // direction defaults to DATOS.
        if ("GPRS".equals(tipoTrafico)) {
            if (origen.isEmpty()) origen = primero(numeroFuente, limpiar(f.imsi));
            if (destino.isEmpty()) destino = "Conexión Móvil";
            if (direccionEvento.isEmpty()) direccionEvento = "DATOS";
        }

        RegistroOtraFuente r = new RegistroOtraFuente();
        r.setOrden(orden);
        r.setFechaHora(fecha);
        r.setNumeroA(origen);
        r.setDireccionEvento(direccionEvento);
        r.setNumeroB(destino);
        r.setOrigenNormalizado(origen);
        r.setDestinoNormalizado(destino);
        // For GPRS the data volume text is preferred, with the duration in seconds as fallback;
        // other traffic always uses the duration.
        r.setDuracionVolumen("GPRS".equals(tipoTrafico)
                ? primero(limpiar(f.volumenDatos), textoLong(f.duracionSeg))
                : textoLong(f.duracionSeg));
        r.setImsi(f.imsi);
        r.setImei(f.imei);
        // Takes the first non-blank address among the main, dual-stack and Wi-Fi IPs.
        r.setIp(primero(f.ip, f.ipDualStack, f.ipWifi));
        r.setTipoTrafico(tipoTrafico);
        r.setCelda(f.celda);
        r.setDireccionCelda(combinarDireccion(f.calle, f.nro));
        r.setLocalidad(f.localidad);
        r.setProvincia(f.provincia);
        r.setLatitud(textoDouble(f.lat));
        r.setLongitud(textoDouble(f.lon));
        r.setRadioCobertura(textoDouble(f.radioCobertura));
        r.setAzimut(textoDouble(f.azimut));
        r.setAperturaVertical(textoDouble(f.aperturaVertical));
        r.setAperturaHorizontal(textoDouble(f.apertura));
        r.setFilaOrigen(f.filaOrigen);

        // Extra fields are joined as key=value pairs separated by "; ", and agregarDato turns
        // semicolons inside values into commas, so the separator stays unambiguous.
        StringBuilder extra = new StringBuilder();
        agregarDato(extra, "tipo_origen", tipoRaw);
        agregarDato(extra, "fin_o_duracion", f.fin);
        agregarDato(extra, "ip_dual_stack", f.ipDualStack);
        agregarDato(extra, "ip_wifi", f.ipWifi);
        if ("GPRS".equals(tipoTrafico)) agregarDato(extra, "volumen_kb", f.volumenDatos);
        r.setDatosExtra(extra.toString());
        return r;
    }

    private static String clasificarTipo(AdaptadorPlanillaOperador.FilaBeldelor fila, String tipoRaw) {
        // An exact GPRS type short-circuits; otherwise keywords are matched by substring, with SMS
        // tested first, so a type reading "SMS DATOS" becomes SMS.
        if (fila != null && "GPRS".equalsIgnoreCase(limpiar(fila.tipo))) return "GPRS";
        String n = normalizar(tipoRaw);
        if (n.contains("SMS") || n.contains("MENSAJ")) return "SMS";
        if (n.contains("GPRS") || n.contains("DATOS") || n.contains("INTERNET")) return "GPRS";
        return "LLAMADA";
    }

    private static String clasificarDireccion(String tipoRaw) {
        String n = normalizar(tipoRaw);
        // ENTR is tested before SAL; a type containing neither gives an empty direction, which
        // only GPRS rows later replace.
        if (n.contains("ENTR")) return "ENTRANTE";
        if (n.contains("SAL")) return "SALIENTE";
        return "";
    }

    /**
     * Joins street and number with one space, or returns whichever is present, for example "Mitre"
     * and "120" give "Mitre 120".
     */
    private static String combinarDireccion(String calle, String nro) {
        String c = limpiar(calle);
        String n = limpiar(nro);
        if (c.isEmpty()) return n;
        if (n.isEmpty()) return c;
        return c + " " + n;
    }

    private static String normalizarFechaTexto(String valor) {
        LocalDateTime dt = parsearFecha(valor);
        return dt == null ? limpiar(valor) : FORMATO_SALIDA.format(dt);
    }

    private static LocalDateTime parsearFecha(String valor) {
        // Every T becomes a space and whitespace runs collapse, so ISO-style text with a T
        // separator can match the year-first patterns.
        String texto = limpiar(valor).replace('T', ' ').replaceAll("\\s+", " ");
        if (texto.isEmpty()) return null;
        // Patterns are tried in order and the first successful parse wins; the minute-only
        // patterns yield zero seconds, and single-digit day, month or hour are accepted by the
        // later patterns.
        DateTimeFormatter[] formatos = new DateTimeFormatter[] {
                FORMATO_SALIDA,
                DateTimeFormatter.ofPattern("d/M/uuuu H:mm:ss"),
                DateTimeFormatter.ofPattern("d/M/uuuu H:mm"),
                DateTimeFormatter.ofPattern("uuuu-M-d H:mm:ss"),
                DateTimeFormatter.ofPattern("uuuu-M-d H:mm")
        };
        for (DateTimeFormatter f : formatos) {
            try {
                return LocalDateTime.parse(texto, f);
            } catch (DateTimeParseException ignored) {
            }
        }
        return null;
    }

    /**
     * Whole values drop the decimal part, so 120.0 gives "120" while 45.5 stays "45.5"; null, NaN
     * and infinities give an empty string.
     */
    private static String textoDouble(Double valor) {
        if (valor == null || !Double.isFinite(valor)) return "";
        if (valor == Math.rint(valor)) return Long.toString((long) valor.doubleValue());
        return Double.toString(valor);
    }

    private static String textoLong(Long valor) {
        return valor == null ? "" : Long.toString(valor);
    }

    private static void agregarDato(StringBuilder sb, String clave, String valor) {
        String v = limpiar(valor);
        if (v.isEmpty()) return;
        if (sb.length() > 0) sb.append("; ");
        sb.append(clave).append('=').append(v.replace(';', ','));
    }

    /**
     * Values are trimmed before testing, so a whitespace-only argument is skipped, and the chosen
     * value comes back trimmed.
     */
    private static String primero(String... valores) {
        if (valores == null) return "";
        for (String valor : valores) {
            String v = limpiar(valor);
            if (!v.isEmpty()) return v;
        }
        return "";
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }

    private static String normalizar(String valor) {
        return limpiar(valor).toUpperCase(Locale.ROOT);
    }

    /**
     * Capped at 99 so that only the final publish reports 100; a zero total gives 0 instead of
     * dividing by zero.
     */
    private static int porcentaje(long procesadas, long total) {
        if (total <= 0L) return 0;
        return Math.max(0, Math.min(99, (int) ((procesadas * 100L) / total)));
    }

    /**
     * A null control means cancellation is never checked; otherwise the control's stated reason
     * becomes the exception message.
     */
    private static void verificarCancelacion(ControlCancelacionImportacionUniversal control) {
        if (control != null && control.isCancelacionSolicitada()) {
            throw new CancellationException(control.getMotivo());
        }
    }

    /**
     * Clamps the percentage to 0..100 and the count to at least zero, and replaces a null detail
     * with an empty string; with no listener nothing is reported.
     */
    private static void publicar(EscuchadorProgreso e, int porcentaje, long registros, String detalle) {
        if (e != null) {
            e.actualizar(Math.max(0, Math.min(100, porcentaje)),
                    Math.max(0L, registros), detalle == null ? "" : detalle);
        }
    }

    /**
     * Ignores null timestamps, so when nothing parsed, both minTexto and maxTexto return an empty
     * string.
     */
    private static final class RangoTemporal {
        private LocalDateTime min;
        private LocalDateTime max;

        void incorporar(LocalDateTime dt) {
            if (dt == null) return;
            if (min == null || dt.isBefore(min)) min = dt;
            if (max == null || dt.isAfter(max)) max = dt;
        }

        String minTexto() { return min == null ? "" : FORMATO_SALIDA.format(min); }
        String maxTexto() { return max == null ? "" : FORMATO_SALIDA.format(max); }
    }
}
