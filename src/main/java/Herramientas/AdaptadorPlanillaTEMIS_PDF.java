package Herramientas;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Adaptador TEMIS (PDF) al modelo común de filas BELDELOR.
 */
public class AdaptadorPlanillaTEMIS_PDF {

    public enum Modo { AUTO, ASISTIDO }

    private enum TipoEvento { DATOS, LLAMADA, MENSAJE, DESCONOCIDO }
    private enum FiltroImportacion { SOLO_DATOS, SOLO_LLAMADAS_SMS, TODO_MEZCLADO, AUTO_MAYORIA }

    /**
     * Any failure, including an unreadable or non-PDF file, yields false instead of propagating.
     * The markers are matched case-insensitively by upper-casing with the root locale.
     */
    public static boolean esPlanillaCompatible(File archivoPdf) {
        try {
            String txt = extraerTexto(archivoPdf);
            if (txt == null) return false;

            String up = txt.toUpperCase(Locale.ROOT);
            return     up.contains("REPORTE DE TRAFICO")
                    && up.contains("TRAFICO")
                    && up.contains("CELDA");
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Recupera el criterio de búsqueda informado en el PDF TEMIS, o "" si no se encuentra.
     */
    public static String detectarCriterioBusqueda(File archivoPdf) {
        if (archivoPdf == null || !archivoPdf.isFile()) return "";
        try {
            String texto = extraerTexto(archivoPdf);
            if (texto == null || texto.trim().isEmpty()) return "";
            // Takes the first line starting with "Criterio de búsqueda:", with the accent
            // optional, and keeps the rest of that line trimmed. If there is none, it falls back
            // to a bare "criterio:" line.
            Matcher matcher = Pattern.compile("(?imu)^\\s*Criterio\\s+de\\s+b(?:ú|u)squeda\\s*:\\s*([^\\r\\n]+)").matcher(texto);
            if (matcher.find()) return safe(matcher.group(1));
            Matcher alternativo = Pattern.compile("(?imu)^\\s*criterio\\s*:\\s*([^\\r\\n]+)").matcher(texto);
            return alternativo.find() ? safe(alternativo.group(1)) : "";
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Rejects a missing file, a name not ending in ".pdf" (in any case), text that is empty, and
     * text without the report markers. Parse inconsistencies from parsearRegistros propagate as
     * IllegalArgumentException and cancel the whole import.
     */
    public static AdaptadorPlanillaOperador.ResultadoAdaptacion adaptar(File archivoPdf, Modo modo) throws Exception {
        if (archivoPdf == null || !archivoPdf.exists()) throw new Exception("Archivo inexistente.");
        if (!archivoPdf.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) throw new Exception("El archivo no es PDF.");

        String texto = extraerTexto(archivoPdf);
        if (texto == null || texto.trim().isEmpty()) {
            throw new Exception("No se pudo extraer texto del PDF (vacío). Posible PDF escaneado/imagen.");
        }
        if (!esPlanillaCompatible_porTexto(texto)) {
            throw new Exception("El PDF no coincide con un formato de reporte de operador compatible.");
        }

        String operador = "SIN_OPERADOR";

        List<RegistroTEMIS> regs = parsearRegistros(texto);
        // The empty result carries the same sheet and header settings as the normal path below, so
        // callers see one shape either way.
        if (regs == null || regs.isEmpty()) {
            // Sin registros: devolver ResultadoAdaptacion vacío
            AdaptadorPlanillaOperador.ResultadoAdaptacion out = new AdaptadorPlanillaOperador.ResultadoAdaptacion();
            out.tipoResultado = AdaptadorPlanillaOperador.TipoResultado.LLAMADAS_SMS;
            out.metadatos = new AdaptadorPlanillaOperador.MetadatosConsulta();
            out.filasBeldelor = new ArrayList<>();
            out.fuenteAsociacionAbonado = AdaptadorPlanillaOperador.FuenteAsociacionAbonado.TEMIS_PDF;
            out.hojaResultado = "PDF Operador";
            out.hojaTecnicos = null;
            out.hojaCriterio = null;
            out.headerRowResultado = 0;
            out.headerRowTecnicos = 0;
            out.actualizarDetalleDeteccionAbonado();
            return out;
        }

        int cantDatos = 0, cantLlam = 0;
        for (RegistroTEMIS r : regs) {
            if (r.tipo == TipoEvento.DATOS) cantDatos++;
            if (r.tipo == TipoEvento.LLAMADA || r.tipo == TipoEvento.MENSAJE) cantLlam++;
        }
        // DESCONOCIDO records never get here, because parsearRegistros throws on them. Only the
        // DATOS versus LLAMADA/MENSAJE counts decide the filter.
        FiltroImportacion filtro = decidirFiltro(modo, cantDatos, cantLlam);

        // Shared across the whole call, so fallback ids repeated within the same second are
        // numbered in reading order, before the chronological sort.
        Map<String, Integer> contadorFallback = new HashMap<>();
        List<BufferFila> buffer = new ArrayList<>();
        int ordenLectura = 0;

        for (RegistroTEMIS r : regs) {
            if (filtro == FiltroImportacion.SOLO_DATOS && r.tipo != TipoEvento.DATOS) continue;
            if (filtro == FiltroImportacion.SOLO_LLAMADAS_SMS && !(r.tipo == TipoEvento.LLAMADA || r.tipo == TipoEvento.MENSAJE)) continue;

            // Also required by the sort below: Comparator.comparing throws on a null key.
            if (r.inicioDT == null) {
                // Sin fecha/hora de inicio no se puede ubicar la fila
                continue;
            }

            AdaptadorPlanillaOperador.FilaBeldelor fs = new AdaptadorPlanillaOperador.FilaBeldelor();
            fs.empresa = "";
            fs.causaExpediente = "";

            // Celda: si falta y hay datos técnicos, fallback "PRO-LOC-ddMMyyyyHHmmss"
            boolean traeDatosCelda = r.tieneDatosCelda();
            boolean esFilaSinCelda = r.esFilaSinDatosCelda();
            // A row with technical data but no parsed id gets a generated id. A "NO DISPONIBLE"
            // row without a technical tail keeps an empty id.
            String id = safe(r.idCelda);
            if (id.isEmpty()) {
                if (!esFilaSinCelda && traeDatosCelda) id = generarIdFallback(r.provincia, r.localidad, r.inicioDT, contadorFallback);
                else id = "";
            }
            fs.celda = id;

            // Calle: si faltan datos de celda/cola técnica, se marca "SIN_DATOS_CELDA".
            // Si hay datos de celda, se usa la calle que viene en el PDF.
            if (esFilaSinCelda || !traeDatosCelda) {
                fs.calle = "SIN_DATOS_CELDA";
            } else {
                fs.calle = safe(r.calle);
            }

            fs.nro = "";
            fs.localidad = safe(r.localidad);
            fs.provincia = safe(r.provincia);
            fs.lat = parseDoubleFlexible(r.lat);
            fs.lon = parseDoubleFlexible(r.lon);
            fs.azimut = parseDoubleFlexible(r.azimut);
            fs.radioCobertura = parseDoubleFlexible(r.radioKm);
            fs.apertura = parseDoubleFlexible(r.aperturaHorizontal);
            fs.aperturaVertical = parseDoubleFlexible(r.aperturaVertical);

            // IMSI/IMEI si vienen
            fs.imsi = safe(r.imsi);
            fs.imei = safe(r.imei);

            // Orden en TEMIS PDF:
            // 1) nro_asterisco  -> ANI / abonado consultado
            // 2) nro_b          -> contraparte
            // Para llamadas/SMS entrantes se invierte: Origen=nro_b, Destino=nro_asterisco.
            // En el resto se conserva origen=nro_asterisco, destino=nro_b.
            fs.volumenDatos = (r.tipo == TipoEvento.DATOS && r.bytes != null) ? String.valueOf(r.bytes) : "";
            String[] extremos = resolverOrigenDestino(r);
            fs.origen = extremos[0];
            fs.destino = extremos[1];
            // Número del abonado consultado, aparte de los campos Origen/Destino.
            fs.numeroAbonadoFuente = safe(r.ani);
            fs.agregarAbonadoDeclarado(r.ani,
                    AdaptadorPlanillaOperador.OrigenDeteccionAbonado.TRAFICO_EXPLICITO);

            // INICIO explícito completo: fecha y hora
            fs.inicio = formatear(r.inicioDT);

            // FIN defaults to INICIO. Only calls add the number as seconds, capped at 7 * 24 * 60
            // * 60 = 604800. A larger or negative value leaves FIN equal to INICIO.
            LocalDateTime fechaFin = r.inicioDT;
            // En llamadas, el valor numérico se toma como duración en segundos y se suma
            // al FIN solo cuando es una duración plausible (hasta 7 días).
            if (r.tipo == TipoEvento.LLAMADA
                    && r.bytes != null
                    && r.bytes >= 0L
                    && r.bytes <= 7L * 24L * 60L * 60L) {
                fechaFin = r.inicioDT.plusSeconds(r.bytes);
            }
            fs.fin = formatear(fechaFin);

            long duracion = java.time.Duration.between(r.inicioDT, fechaFin).getSeconds();
            fs.duracionSeg = duracion;

            // Tipo normalizado
            if (r.tipo == TipoEvento.DATOS) fs.tipo = "DATOS";
            else if (r.tipo == TipoEvento.MENSAJE) fs.tipo = "SMS";
            else if (r.tipo == TipoEvento.LLAMADA) fs.tipo = "LLAMADA";
            else fs.tipo = "";

            BufferFila bf = new BufferFila();
            bf.fs = fs;
            bf.inicioDT = r.inicioDT;
            bf.ordenLectura = ordenLectura++;
            buffer.add(bf);
        }

        // Orden temporal + renumerado
        buffer.sort(Comparator.comparing((BufferFila b) -> b.inicioDT)
                .thenComparingInt(b -> b.ordenLectura));

        int ord = 1;
        List<AdaptadorPlanillaOperador.FilaBeldelor> filas = new ArrayList<>();
        for (BufferFila b : buffer) {
            b.fs.ord = ord++;
            filas.add(b.fs);
        }

        completarAbonadoUnicoFaltante(filas);

        AdaptadorPlanillaOperador.ResultadoAdaptacion out = new AdaptadorPlanillaOperador.ResultadoAdaptacion();
        out.metadatos = new AdaptadorPlanillaOperador.MetadatosConsulta();
        out.filasBeldelor = filas;
        out.fuenteAsociacionAbonado = AdaptadorPlanillaOperador.FuenteAsociacionAbonado.TEMIS_PDF;

        out.tipoResultado = AdaptadorPlanillaOperador.TipoResultado.LLAMADAS_SMS;
        out.hojaResultado = "PDF Operador";
        out.hojaTecnicos = null;
        out.hojaCriterio = null;
        out.headerRowResultado = 0;
        out.headerRowTecnicos = 0;
        out.actualizarDetalleDeteccionAbonado();
        return out;
    }

    /**
     * When every declared subscriber across all rows reduces to exactly one comparison key, rows
     * with no declared subscriber get that number. Zero or several distinct keys leave the rows
     * untouched. The LinkedHashMap keeps the first spelling seen.
     */
    private static void completarAbonadoUnicoFaltante(List<AdaptadorPlanillaOperador.FilaBeldelor> filas) {
        if (filas == null || filas.isEmpty()) {
            return;
        }
        LinkedHashMap<String, String> abonados = new LinkedHashMap<>();
        for (AdaptadorPlanillaOperador.FilaBeldelor fila : filas) {
            if (fila == null) continue;
            for (String numero : fila.getAbonadosDeclarados()) {
                String clave = claveComparacionNumero(numero);
                if (!clave.isEmpty() && !abonados.containsKey(clave)) {
                    abonados.put(clave, numero);
                }
            }
        }
        if (abonados.size() != 1) {
            return;
        }
        String unico = abonados.values().iterator().next();
        for (AdaptadorPlanillaOperador.FilaBeldelor fila : filas) {
            if (fila != null && fila.getAbonadosDeclarados().isEmpty()) {
                fila.agregarAbonadoDeclarado(
                        unico,
                        AdaptadorPlanillaOperador.OrigenDeteccionAbonado.TRAFICO_EXPLICITO);
            }
        }
    }

    /**
     * Builds a key so differently written numbers compare equal. For example, "+54 9 11 1234-5678"
     * gives digits "5491112345678": 13 digits starting with 549, so the key is "1112345678". A
     * leading "00" is dropped first. A key outside 8 to 15 digits becomes "" and is ignored.
     */
    private static String claveComparacionNumero(String numero) {
        String texto = safe(numero);
        if (texto.isEmpty()) return "";
        String digitos = texto.replaceAll("[^0-9]", "");
        if (digitos.startsWith("00")) {
            digitos = digitos.substring(2);
        }
        if (digitos.length() == 13 && digitos.startsWith("549")) {
            digitos = digitos.substring(3);
        } else if (digitos.length() == 12 && digitos.startsWith("54")) {
            digitos = digitos.substring(2);
        }
        return digitos.length() >= 8 && digitos.length() <= 15 ? digitos : "";
    }

    // ===== Buffer =====
    private static class BufferFila {
        AdaptadorPlanillaOperador.FilaBeldelor fs;
        LocalDateTime inicioDT;
        int ordenLectura;
    }

    // ===== Registro =====
    private static class RegistroTEMIS {
        // DATO SOLICITADO
        LocalDateTime inicioDT;

        // NROS
        String ani;      // nro_asterisco
        String nroB;     // nro_b (tag capturado tras la dirección del evento)

        String direccionEvento; // ENTRANTE | SALIENTE | OTROS | TRANSFERENCIA
        String imsi;
        String imei;

        // bytes/duración (número que sigue a nro_b)
        Long bytes;

        // DATOS TECNICOS celda
        String idCelda;
        String calle;
        String localidad;
        String provincia;

        // Tabla técnica adicional
        String lat;
        String lon;
        String radioKm;
        String azimut;
        String aperturaVertical;
        String aperturaHorizontal;

        TipoEvento tipo;

        // interno (para detectar "NO DISPONIBLE" seguido de tabla técnica real)
        String lineaHoraRaw;
        boolean colaTecnicaEncontrada;

        /**
         * Latitude counts only together with longitude. Radius, azimuth or horizontal aperture
         * each count alone.
         */
        boolean tieneDatosCelda() {
            return (!safe(lat).isEmpty() && !safe(lon).isEmpty())
                    || !safe(radioKm).isEmpty()
                    || !safe(azimut).isEmpty()
                    || !safe(aperturaHorizontal).isEmpty();
        }

        /**
         * "NO DISPONIBLE" puede significar:
         * - (A) Real "no hay dato"
         * - (B) Etiquetas técnicas de la tabla de valores técnicos (si el parser se mezcla)
         *
         * Heurística:
         * Si hay una COLA TÉCNICA con lat/long + números → consideramos que es columna de tabla, NO "sin datos".
         */
        boolean esFilaSinDatosCelda() {
            // Must be called after extraerColaTecnicaDesdeCola, which sets colaTecnicaEncontrada.
            String up = safe(lineaHoraRaw).toUpperCase(Locale.ROOT);
            boolean noDisp = up.contains("NO DISPONIBLE");
            return noDisp && !colaTecnicaEncontrada;
        }
    }

    // ===== PDF Extract =====
    private static String extraerTexto(File pdf) throws Exception {
        // Sorting by position makes the stripped text follow the visual row order, so the cells of
        // one table row end up on one line for the regexes below. The document is closed by
        // try-with-resources.
        try (PDDocument document = PDDocument.load(pdf)) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Mantener tablas más "legibles" para regex
            stripper.setSortByPosition(true);
            return stripper.getText(document);
        }
    }

    private static boolean esPlanillaCompatible_porTexto(String texto) {
        String up = texto.toUpperCase(Locale.ROOT);
        return up.contains("REPORTE DE TRAFICO")
                && up.contains("TRAFICO")
                && up.contains("CELDA");
    }

    /**
     * Zero counts on both sides give SOLO_LLAMADAS_SMS. Mixed input imports everything in either
     * mode.
     */
    private static FiltroImportacion decidirFiltro(Modo modo, int cantDatos, int cantLlam) {
        boolean hayDatos = cantDatos > 0;
        boolean hayLlam = cantLlam > 0;
        boolean mezcla = hayDatos && hayLlam;

        if (!mezcla) return hayDatos ? FiltroImportacion.SOLO_DATOS : FiltroImportacion.SOLO_LLAMADAS_SMS;

        if (modo == Modo.AUTO) {
            return FiltroImportacion.TODO_MEZCLADO;
        }

        return FiltroImportacion.TODO_MEZCLADO;
    }

    private static List<RegistroTEMIS> parsearRegistros(String texto) {
        // Each record starts at a line beginning with yyyy-MM-dd followed by a space or line end.
        // Following lines are appended with a space until the next date line. Lines before the
        // first date are ignored.
        String[] lineas = (texto == null ? "" : texto.replace("\r", "")).split("\n");

        // Detectar fecha SOLO si es una fila real: YYYY-MM-DD al inicio de la línea.
        Pattern pFecha = Pattern.compile("^\\s*(\\d{4}-\\d{2}-\\d{2})(?=\\s|$)\\s*(.*)$");

        List<RegistroTEMIS> out = new ArrayList<>();
        String fecha = null;
        StringBuilder bloque = new StringBuilder();
        int inconsistentes = 0;
        String primerInconsistente = "";

        for (String raw : lineas) {
            String ln = safe(raw);
            if (ln.isEmpty()) continue;

            Matcher m = pFecha.matcher(ln);
            if (m.matches()) {
                if (fecha != null) {
                    RegistroTEMIS r = construirDesdeBloque(fecha, bloque.toString());
                    if (r != null) {
                        // A block with a direction but no recognizable type or time is counted
                        // here. A block with no direction word at all (construirDesdeBloque
                        // returns null) is dropped silently.
                        if (r.inicioDT != null && r.tipo != TipoEvento.DESCONOCIDO) out.add(r);
                        else {
                            inconsistentes++;
                            if (primerInconsistente.isEmpty()) primerInconsistente = fecha;
                        }
                    }
                }
                fecha = m.group(1);
                bloque.setLength(0);
                bloque.append(safe(m.group(2)));
            } else if (fecha != null) {
                bloque.append(' ').append(ln);
            }
        }

        // Flushes the last block, which has no following date line to trigger it.
        if (fecha != null) {
            RegistroTEMIS r = construirDesdeBloque(fecha, bloque.toString());
            if (r != null) {
                if (r.inicioDT != null && r.tipo != TipoEvento.DESCONOCIDO) out.add(r);
                else {
                    inconsistentes++;
                    if (primerInconsistente.isEmpty()) primerInconsistente = fecha;
                }
            }
        }

        if (inconsistentes > 0) {
            throw new IllegalArgumentException("El reporte TEMIS contiene " + inconsistentes
                    + " evento(s) de trafico que no pudieron reconstruirse completamente. Primer evento: "
                    + primerInconsistente + ". Se cancela la importacion para evitar una carga parcial.");
        }

        return out;
    }

    private static RegistroTEMIS construirDesdeBloque(String fecha, String bloque) {
        String x = safe(bloque).replaceAll("\\s+", " ");

        // Procesar TODOS los movimientos con dirección de evento y tipo reconocible.
        TipoEvento tipo = detectarTipo(" " + x + " ");
        Matcher md = Pattern.compile("(?i)\\b(ENTRANTE|SALIENTE|OTROS|TRANSFERENCIA)\\b").matcher(x);
        boolean tieneDireccion = md.find();
        if (!tieneDireccion) return null;
        if (tipo == TipoEvento.DESCONOCIDO) {
            RegistroTEMIS incompleto = new RegistroTEMIS();
            incompleto.tipo = TipoEvento.DESCONOCIDO;
            return incompleto;
        }

        // La hora es obligatoria para evitar alterar el orden cronológico.
        Matcher mh = Pattern.compile("(?<!\\d)(\\d{2}:\\d{2}:\\d{2})(?!\\d)").matcher(x);
        if (!mh.find()) {
            RegistroTEMIS incompleto = new RegistroTEMIS();
            incompleto.tipo = tipo;
            return incompleto;
        }
        String hora = mh.group(1);
        // The whole block serves as both the date line and the hour line, so the direction prefix
        // in extraerDireccionParte1 must sit at the start of the block.
        return construirRegistro(fecha, x, hora, x);
    }

    private static RegistroTEMIS construirRegistro(String fecha, String lineaFecha, String hora, String lineaHora) {
        RegistroTEMIS r = new RegistroTEMIS();
        r.lineaHoraRaw = lineaHora;

        r.inicioDT = parseFechaHora(fecha, hora);
        if (r.inicioDT == null) { r.tipo = TipoEvento.DESCONOCIDO; return r; }

        r.tipo = detectarTipo(" " + lineaHora + " ");

        // DIRECCION PARTE 1: desde LineaFecha
        // Ej: "722-06-509- no no Calle Ejemplo (...)"
        String dir1 = extraerDireccionParte1(lineaFecha);

        // ===== COLA TÉCNICA: separar primero para NO contaminar ANI/bytes/celda =====
        Segmentos seg = separarCuerpoYColaTecnica(lineaHora);
        String cuerpo = seg.cuerpo;
        String cola = seg.cola;

        extraerColaTecnicaDesdeCola(r, cola);

        // Derivados desde cuerpo (ya sin cola)
        extraerLocalidadProvinciaDesdeCuerpo(r, cuerpo);
        r.idCelda = extraerIdCeldaDesdeCuerpo(cuerpo);

        r.ani = extraerANIDesdeCuerpo(cuerpo);
        r.direccionEvento = extraerDireccionEventoDesdeCuerpo(cuerpo);
        r.nroB = extraerNroBDesdeCuerpo(cuerpo, r.tipo);
        String[] identidades = extraerIdentidadesTecnicas(cuerpo, r.ani, r.nroB);
        r.imsi = identidades[0];
        r.imei = identidades[1];

        // bytes: número que sigue a dirección + nro_b en el cuerpo (ya sin cola)
        r.bytes = extraerBytesDesdeCuerpo(cuerpo, r.nroB);

        // DIRECCION PARTE 2: lo que viene después de "disponible"
        String dir2 = extraerDireccionParte2(cuerpo);

        r.calle = (dir1 + " " + dir2).replaceAll("\\s+", " ").trim();
        return r;
    }

    // ===== Segmentación cuerpo vs cola técnica (al final de la línea) =====

    private static class Segmentos {
        String cuerpo;
        String cola; // lat lon radio azimut apVert apHor (6 números)
        Segmentos(String cuerpo, String cola) { this.cuerpo = cuerpo; this.cola = cola; }
    }

    /**
     * Uses find with a lazy body, so the tail is the first run of six numbers: two coordinates
     * with 1 to 3 integer digits and at least 3 decimals, then four plain numbers. Example: "...
     * -32.8901 -68.8450 2 120 10 65" gives the tail "-32.8901 -68.8450 2 120 10 65". Text after
     * the sixth number belongs to neither segment. A space is needed before the latitude, so it
     * cannot be the first token.
     */
    private static Segmentos separarCuerpoYColaTecnica(String lineaHora) {
        String x = safe(lineaHora).replaceAll("\\s+", " ").trim();
        if (x.isEmpty()) return new Segmentos("", "");

        // COLA TÉCNICA: lat lon radio azimut apVert apHor (6 números)
        Pattern pTail = Pattern.compile(
                "(.*?)\\s+(-?\\d{1,3}[\\.,]\\d{3,})\\s+(-?\\d{1,3}[\\.,]\\d{3,})\\s+(\\d+(?:[\\.,]\\d+)?)\\s+(\\d+(?:[\\.,]\\d+)?)\\s+(\\d+(?:[\\.,]\\d+)?)\\s+(\\d+(?:[\\.,]\\d+)?)"
        );
        Matcher m = pTail.matcher(x);
        if (m.find()) {
            String cuerpo = safe(m.group(1));
            String cola = (m.group(2) + " " + m.group(3) + " " + m.group(4) + " " + m.group(5) + " " + m.group(6) + " " + m.group(7)).trim();
            return new Segmentos(cuerpo, cola);
        }

        return new Segmentos(x, "");
    }

    // ===== DIRECCION PARTE 1: desde línea fecha =====
    // Ej: "722-06-509- no no Calle Ejemplo (...)" -> "no Calle Ejemplo (...)"
    private static String extraerDireccionParte1(String lineaFecha) {
        String x = safe(lineaFecha).replaceAll("\\s+", " ").trim();
        if (x.isEmpty()) return "";

        Matcher m = Pattern.compile("^\\s*722-\\d{2}-\\d{3}-\\s*(.*)$", Pattern.CASE_INSENSITIVE).matcher(x);
        if (m.find()) {
            String dir = safe(m.group(1)).trim();

            // puede venir como "no no Calle ..." -> quitamos solo el primer "no"
            if (dir.toLowerCase(Locale.ROOT).startsWith("no no ")) {
                // substring(3) drops exactly "no ", leaving "no Calle ...".
                dir = dir.substring(3).trim(); // quita "no "
            }

            return dir;
        }
        return "";
    }


    // ===== IdCelda =====
    // Prefijo compacto "544-04-ZNA2-" seguido del número, o bien
    // "<digitos> solicitado" más adelante como sufijo.
    private static String extraerIdCeldaDesdeCuerpo(String cuerpo) {
        String x = safe(cuerpo).replaceAll("\\s+", " ");
        if (x.isEmpty()) return "";

        // Caso compacto (sin espacios): 503-02-TMP-
        Matcher mPref = Pattern.compile("(?<![0-9A-Za-z])(\\d{3}-\\d{2}-[0-9A-Za-z]{1,8}-)").matcher(x);
        if (mPref.find()) {
            String prefijo = mPref.group(1); // termina con '-'
            Matcher mCompleta = Pattern.compile(Pattern.quote(prefijo) + "\\s*(\\d{3,15})\\b").matcher(x);
            if (mCompleta.find()) {
                String sufijo = mCompleta.group(1);
                if (!sufijo.equalsIgnoreCase("NO")) return prefijo + sufijo;
            }

            // Fallback: sufijo numérico seguido de la marca "solicitado/solicitada".
            Matcher mSuf = Pattern.compile("(?i)\\b(\\d{3,15})\\s+solicit(?:ado|ada|ados|adas)\\b").matcher(x);
            while (mSuf.find()) {
                String sufijo = mSuf.group(1);
                if (sufijo.equalsIgnoreCase("NO") || sufijo.equalsIgnoreCase("DISPONIBLE")) continue;
                return prefijo + sufijo;
            }
        }

        return "";
    }

    // ===== ANI =====
    private static String extraerANIDesdeCuerpo(String cuerpo) {
        String x = safe(cuerpo);
        if (x.isEmpty()) return "";

        // Preferir el número largo seguido de ENTRANTE/SALIENTE/OTROS/TRANSFERENCIA;
        // es más preciso que el primer número largo cuando la fila incluye coordenadas y tráfico.
        Matcher mA = Pattern.compile(
                "(?<![\\d\\.,-])\\b(\\d{8,15})\\s+(?:ENTRANTE|SALIENTE|OTROS|TRANSFERENCIA)\\b",
                Pattern.CASE_INSENSITIVE
        ).matcher(x);
        if (mA.find()) return mA.group(1);

        Matcher m = Pattern.compile("(?<![\\d\\.,-])\\b(\\d{8,15})\\b(?![\\d\\.,])").matcher(x);
        if (m.find()) return m.group(1);

        // fallback
        Matcher m2 = Pattern.compile("\\b(\\d{8,15})\\b").matcher(x);
        return m2.find() ? m2.group(1) : "";
    }

    // ===== ORIGEN / DESTINO / ENTRANTE =====
    // En llamadas/SMS entrantes, ORIGEN es la contraparte (nro_b) y DESTINO el abonado
    // consultado. En el resto se mantiene el orden ANI -> B.
    private static String extraerDireccionEventoDesdeCuerpo(String cuerpo) {
        Matcher m = Pattern.compile("(?i)\\b(ENTRANTE|SALIENTE|OTROS|TRANSFERENCIA)\\b")
                .matcher(safe(cuerpo));
        // Upper-cased so resolverOrigenDestino can compare with equals.
        return m.find() ? m.group(1).toUpperCase(Locale.ROOT) : "";
    }

    /**
     * Swaps only for ENTRANTE calls and SMS. Data rows and every other direction keep ANI first.
     */
    private static String[] resolverOrigenDestino(RegistroTEMIS r) {
        String ani = r == null ? "" : safe(r.ani);
        String nroB = r == null ? "" : safe(r.nroB);
        if (r != null
                && "ENTRANTE".equals(r.direccionEvento)
                && (r.tipo == TipoEvento.LLAMADA || r.tipo == TipoEvento.MENSAJE)) {
            return new String[]{nroB, ani};
        }
        return new String[]{ani, nroB};
    }

    // ===== NRO_B =====
    // La contraparte aparece inmediatamente después de la dirección del evento
    // (ENTRANTE, SALIENTE, etc.): ANI, dirección, NRO_B, bytes.
    // En datos, si no se encuentra, se toma el primer dominio del texto.
    private static String extraerNroBDesdeCuerpo(String cuerpo, TipoEvento tipo) {
        String x = safe(cuerpo).replaceAll("\\s+", " ");
        if (x.isEmpty()) return "";

        // The counterpart is the first token of up to 64 characters after the first direction
        // word. The words NO, DISPONIBLE and SOLICITADO in that position mean no counterpart.
        Matcher m = Pattern.compile(
                "(?i)\\b(?:ENTRANTE|SALIENTE|OTROS|TRANSFERENCIA)\\b\\s+([+A-Za-z0-9][A-Za-z0-9.+_-]{0,63})(?=\\s|$)"
        ).matcher(x);
        if (m.find()) {
            String candidato = safe(m.group(1));
            if (!candidato.equalsIgnoreCase("NO")
                    && !candidato.equalsIgnoreCase("DISPONIBLE")
                    && !candidato.equalsIgnoreCase("SOLICITADO")) {
                return candidato;
            }
        }

        return (tipo == TipoEvento.DATOS) ? extraerDominio(x) : "";
    }


    private static String extraerDominio(String s) {
        String x = safe(s);
        if (x.isEmpty()) return "";
        Matcher m = Pattern.compile("\\b[a-zA-Z0-9\\-]+\\.[a-zA-Z0-9\\-\\.]+\\b").matcher(x);
        return m.find() ? m.group(0) : "";
    }

    // ===== IMSI/IMEI =====
    // Se buscan tokens numéricos completos de 14 a 16 dígitos distintos de ANI y NRO_B.
    // Con dos o más se asignan por posición (IMSI, IMEI); con uno solo se decide por prefijo.
    private static String[] extraerIdentidadesTecnicas(String cuerpo, String ani, String nroB) {
        List<String> valores = new ArrayList<>();
        // Candidates are deduplicated and exclude the ANI and counterpart. With two or more, the
        // first two by position become IMSI and IMEI. A single value goes to IMSI or IMEI by
        // prefix, or to neither if no prefix matches.
        Matcher m = Pattern.compile("\\b(\\d{14,16})\\b").matcher(safe(cuerpo));
        while (m.find()) {
            String v = m.group(1);
            if (!v.equals(safe(ani)) && !v.equals(safe(nroB)) && !valores.contains(v)) {
                valores.add(v);
            }
        }
        String imsi = "";
        String imei = "";
        if (valores.size() >= 2) {
            imsi = valores.get(0);
            imei = valores.get(1);
        } else if (valores.size() == 1) {
            String v = valores.get(0);
            if (v.startsWith("722") || v.startsWith("730") || v.startsWith("222")) imsi = v;
            else if (v.startsWith("35") || v.startsWith("86") || v.startsWith("01")) imei = v;
        }
        return new String[]{imsi, imei};
    }


    // ===== bytes: número que sigue a la dirección del evento y a NRO_B =====
    private static Long extraerBytesDesdeCuerpo(String cuerpo, String nroB) {
        String x = safe(cuerpo).replaceAll("\\s+", " ");
        if (x.isEmpty() || safe(nroB).isEmpty()) return null;
        // The counterpart is quoted because it may contain '.' or '+'. At most 14 digits always
        // fits in a long.
        Matcher mDireccion = Pattern.compile(
                "(?i)\\b(?:ENTRANTE|SALIENTE|OTROS|TRANSFERENCIA)\\b\\s+"
                        + Pattern.quote(safe(nroB)) + "\\s+(\\d{1,14})(?=\\s|$)"
        ).matcher(x);
        if (mDireccion.find()) {
            try { return Long.parseLong(mDireccion.group(1)); } catch (NumberFormatException ignored) { return null; }
        }
        return null;
    }

    // ===== Tabla técnica adicional (cola) =====
    private static void extraerColaTecnicaDesdeCola(RegistroTEMIS r, String cola) {
        String x = safe(cola).replaceAll("\\s+", " ").trim();
        if (x.isEmpty()) {
            r.colaTecnicaEncontrada = false;
            return;
        }

        // Se asignan por posición:
        // Latitud Longitud Radio Azimut Apertura_vertical Apertura_Horizontal
        String[] p = x.split("\\s+");
        // Fields are assigned by position, with decimal commas turned into dots. Fewer than six
        // tokens leave all of them unset.
        if (p.length >= 6) {
            r.colaTecnicaEncontrada = true;
            r.lat = p[0].replace(",", ".");
            r.lon = p[1].replace(",", ".");
            r.radioKm = p[2].replace(",", ".");
            r.azimut = p[3].replace(",", ".");
            r.aperturaVertical = p[4].replace(",", ".");
            r.aperturaHorizontal = p[5].replace(",", ".");
        } else {
            r.colaTecnicaEncontrada = false;
        }
    }

    // ===== Localidad / Provincia: salen del cuerpo (misma línea) =====
    // Ej: "... ARTESANO LUJAN DE CUYO no solicitado no solicitado ..."
    // Tomamos la última secuencia de palabras en mayúsculas del cuerpo como localidad + provincia
    private static void extraerLocalidadProvinciaDesdeCuerpo(RegistroTEMIS r, String cuerpo) {
        String x = safe(cuerpo).replaceAll("\\s+", " ").trim();
        if (x.isEmpty()) { r.localidad = ""; r.provincia = ""; return; }

        // The last match wins: one to three all-caps words become localidad and the final word
        // provincia. For example, "... AAA BBB CCC no solicitado" gives localidad "AAA BBB" and
        // provincia "CCC". A lowercase word breaks the run, and a single capitalized word is never
        // matched.
        Matcher m = Pattern.compile("\\b([A-ZÁÉÍÓÚÑ]{2,}(?:\\s+[A-ZÁÉÍÓÚÑ]{2,}){0,2})\\s+([A-ZÁÉÍÓÚÑ]{2,})\\b").matcher(x);
        String loc = "";
        String prov = "";

        while (m.find()) {
            loc = m.group(1);
            prov = m.group(2);
        }
        r.localidad = safe(loc);
        r.provincia = safe(prov);
    }

    // ===== DIRECCION PARTE 2 =====
    // Tomamos lo que viene luego de "... disponible / no disponible" y lo cortamos antes de localidad/provincia (palabras finales en mayúsculas)
    private static String extraerDireccionParte2(String cuerpo) {
        String x = safe(cuerpo).replaceAll("\\s+", " ").trim();
        if (x.isEmpty()) return "";

        int idx = indexOfIgnoreCase(x, " disponible ");
        if (idx < 0) idx = indexOfIgnoreCase(x, " no disponible ");
        if (idx < 0) return "";

        // For "no disponible X" the index lands on " disponible", so the leading "no" is not part
        // of post.
        String post = x.substring(idx).trim();
        post = post.replaceAll("(?i)^no\\s+disponible\\s+", "");
        post = post.replaceAll("(?i)^disponible\\s+", "");

        // Heurística: sacar las palabras finales en MAYÚSCULAS si son 2 o más
        String[] toks = post.split("\\s+");
        if (toks.length < 2) return post;

        int countMay = 0;
        for (int i = toks.length - 1; i >= 0; i--) {
            if (toks[i].matches("[A-ZÁÉÍÓÚÑ]{2,}")) countMay++;
            else break;
        }

        int end = toks.length;
        // Two or more trailing all-caps tokens are taken as localidad/provincia and removed. A
        // single one stays, for example "Calle 12 AAA BBB" gives "Calle 12" but "Calle 12 AAA" is
        // kept whole.
        if (countMay >= 2) end = toks.length - countMay;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < end; i++) sb.append(toks[i]).append(" ");
        return sb.toString().trim();
    }

    private static int indexOfIgnoreCase(String s, String needle) {
        if (s == null || needle == null) return -1;
        return s.toLowerCase(Locale.ROOT).indexOf(needle.toLowerCase(Locale.ROOT));
    }

    private static TipoEvento detectarTipo(String s) {
        String up = (s == null ? "" : s.toUpperCase(Locale.ROOT));
        // Checked in this order, so a block naming both DATOS and LLAMADA counts as DATOS.
        if (up.contains(" DATOS ")) return TipoEvento.DATOS;
        if (up.contains(" LLAMADA ")) return TipoEvento.LLAMADA;
        if (up.contains(" MENSAJE ")) return TipoEvento.MENSAJE;

        // tráfico de datos por APN
        if (up.contains("WAP.GPRS")) return TipoEvento.DATOS;

        return TipoEvento.DESCONOCIDO;
    }

    // ===== Fallback ID celda (cuando falta IdCelda pero hay datos técnicos) =====
    private static String generarIdFallback(String provincia, String localidad, LocalDateTime dt, Map<String, Integer> contador) {
        String p = tresLetras(provincia);
        String l = tresLetras(localidad);
        String base = p + "-" + l + "-" + dt.format(DateTimeFormatter.ofPattern("ddMMyyyyHHmmss"));

        int n = contador.getOrDefault(base, 0) + 1;
        contador.put(base, n);
        if (n == 1) return base;
        return base + "-" + String.format("%02d", n);
    }

    private static String tresLetras(String s) {
        // Accents are folded before non-letters are removed, so "Río" gives "RIO". Short results
        // are padded with X: "ab" gives "ABX", and empty input gives "XXX".
        String x = normalizar(s);
        if (x.isEmpty()) return "XXX";
        x = x.toUpperCase(Locale.ROOT).replaceAll("[^A-Z]", "");
        if (x.length() >= 3) return x.substring(0, 3);
        if (x.length() == 2) return x + "X";
        return x + "XX";
    }

    private static String normalizar(String s) {
        if (s == null) return "";
        String x = s.trim().toLowerCase(Locale.ROOT);
        x = x.replace("á","a").replace("é","e").replace("í","i").replace("ó","o").replace("ú","u").replace("ü","u").replace("ñ","n");
        x = x.replaceAll("\\s+", " ");
        return x.trim();
    }

    private static LocalDateTime parseFechaHora(String fechaYYYYMMDD, String horaHHMMSS) {
        return NormalizadorFechaHora.intentarParsear(safe(fechaYYYYMMDD) + " " + safe(horaHHMMSS));
    }

    private static String formatear(LocalDateTime dt) {
        return NormalizadorFechaHora.formatear(dt);
    }

    /**
     * Accepts decimal commas. Empty or unparsable input gives null, not 0.
     */
    private static Double parseDoubleFlexible(String s) {
        String x = safe(s);
        if (x.isEmpty()) return null;
        try {
            x = x.replace(",", ".").trim();
            return Double.parseDouble(x);
        } catch (Exception e) {
            return null;
        }
    }

    private static String safe(String s) {
        // Also trims, so every field that passes through here has no surrounding whitespace.
        return (s == null) ? "" : s.trim();
    }
}
