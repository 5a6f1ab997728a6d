/*
 * Converts rows from a tabular source into normalized event records, driven by a mapping
 * configuration, and keeps errors, warnings, original values and normalized values for each row.
 * normalizar validates the configuration once and then calls normalizarFila on every row,
 * numbering valid rows from a starting order; normalizarVistaPrevia first turns preview rows into
 * source rows. For each row, construirContexto maps columns and fixed values to fields and
 * validarObligatorios checks required fields. The row then resolves its cell, address, direction,
 * endpoints and times before it fills the event. Date, time and duration parsing try typed cell
 * values first, then a configured pattern, then fixed lists of strict formats. The only fields are
 * static and immutable, so one instance can serve any number of calls.
 */
package Mibelio;

import Modelo.CampoImportacionUniversal;
import Modelo.ConfiguracionImportacionUniversal;
import Modelo.EventoCelda;
import Modelo.FilaFuenteImportacionUniversal;
import Modelo.FilaVistaPreviaExcel;
import Modelo.MapeoCampoImportacion;
import Modelo.RegistroNormalizadoImportacionUniversal;
import Modelo.ReglaEquivalenciaImportacion;
import Modelo.ReglaTemporalImportacion;
import Modelo.ResultadoNormalizacionImportacionUniversal;
import Modelo.TipoFuenteImportacionUniversal;
import Modelo.ValorCeldaImportacionUniversal;

import Servicios.ServicioMarcadoresTraficoGeneral;

import java.text.Normalizer;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Traduce filas genéricas a registros canónicos de BELDELOR.
 *
 * <p>No abre Excel ni modifica la base. Su responsabilidad es transformar valores
 * mediante una configuración y dejar trazabilidad por fila.</p>
 */
public class NormalizadorImportacionUniversal {

    /**
     * Canonical pattern for the inicio and fin strings and the normalized date-time values. 'uuuu'
     * is the proleptic year. With a STRICT resolver, 'yyyy' would also need an era, so 'uuuu' is
     * used instead.
     */
    public static final String PATRON_CANONICO = "dd/MM/uuuu HH:mm:ss";
    /**
     * Only used by formatear to produce output, so the STRICT resolver has no effect on the
     * strings written.
     */
    private static final DateTimeFormatter FORMATO_CANONICO =
            DateTimeFormatter.ofPattern(PATRON_CANONICO).withResolverStyle(ResolverStyle.STRICT);

    /**
     * Fallback parsers are built once when the class loads and wrapped as unmodifiable lists. The
     * resolvers try them in list order and keep the first successful parse.
     */
    private static final List<DateTimeFormatter> FORMATOS_FECHA_HORA = crearFormatosFechaHora();
    private static final List<DateTimeFormatter> FORMATOS_FECHA = crearFormatosFecha();
    private static final List<DateTimeFormatter> FORMATOS_HORA = crearFormatosHora();

    /**
     * Returns early with errors and exitoso left unset when the configuration is null or fails
     * validar, and no row is touched. Otherwise every row gets a record, and the run counts as
     * successful only if at least one record is valid.
     */
    public ResultadoNormalizacionImportacionUniversal normalizar(
            List<FilaFuenteImportacionUniversal> filas,
            ConfiguracionImportacionUniversal configuracion,
            int ordenInicial) {
        ResultadoNormalizacionImportacionUniversal resultado =
                new ResultadoNormalizacionImportacionUniversal();
        if (configuracion == null) {
            resultado.agregarError("La configuración del Importador Universal es obligatoria.");
            resultado.setMensaje("No se pudo normalizar la fuente.");
            return resultado;
        }

        List<String> erroresConfiguracion = configuracion.validar();
        if (!erroresConfiguracion.isEmpty()) {
            for (String error : erroresConfiguracion) {
                resultado.agregarError("Configuración: " + error);
            }
            resultado.setMensaje("La configuración contiene errores y no puede ejecutarse.");
            return resultado;
        }

        // The counter never goes below 1. It advances only after a valid record, so empty,
        // informative or omitted rows use no number. Example with ordenInicial 0 and rows valid,
        // empty, valid: the first gets 1, the empty row is offered 2 but does not keep it, and the
        // third gets 2.
        int orden = Math.max(1, ordenInicial);
        if (filas != null) {
            for (FilaFuenteImportacionUniversal fila : filas) {
                RegistroNormalizadoImportacionUniversal registro =
                        normalizarFila(fila, configuracion, orden);
                // Records are added whatever their state, so the result also reports empty,
                // informative and omitted rows.
                resultado.agregarRegistro(registro);
                if (registro != null && registro.esValido()) {
                    // A row whose ORDEN column overrides the default still advances the counter by
                    // exactly one.
                    orden++;
                }
            }
        }

        // Success and the message depend only on the valid-row count reported by the result
        // object.
        boolean hayValidas = resultado.getFilasValidas() > 0;
        resultado.setExitoso(hayValidas);
        resultado.setMensaje(hayValidas
                ? "Normalización completada. Registros válidos: " + resultado.getFilasValidas() + "."
                : "No se obtuvieron registros válidos para importar.");
        return resultado;
    }

    /**
     * Adapts preview rows by passing each value through asignarTexto at its 0-based column index
     * and keeping the spreadsheet row number. Null rows are skipped. Parsing then relies on
     * whatever asignarTexto stores for each cell.
     */
    public ResultadoNormalizacionImportacionUniversal normalizarVistaPrevia(
            List<FilaVistaPreviaExcel> filas,
            ConfiguracionImportacionUniversal configuracion,
            int ordenInicial) {
        List<FilaFuenteImportacionUniversal> fuente = new ArrayList<>();
        if (filas != null) {
            for (FilaVistaPreviaExcel fila : filas) {
                if (fila == null) continue;
                FilaFuenteImportacionUniversal convertida =
                        new FilaFuenteImportacionUniversal(fila.getNumeroFilaExcel());
                List<String> valores = fila.getValores();
                for (int c = 0; c < valores.size(); c++) {
                    convertida.asignarTexto(c, valores.get(c));
                }
                fuente.add(convertida);
            }
        }
        return normalizar(fuente, configuracion, ordenInicial);
    }

    /**
     * Sets one state on every record. VACIA is used for a null or blank row. OMITIDA is used when
     * the configuration is missing, a required field is empty, time resolution fails, or no usable
     * data results. INFORMATIVA is used for note or total lines when that option is on, and VALIDA
     * otherwise. Errors are checked at two points, so later steps only run on rows that passed the
     * earlier ones. Warnings never block validity.
     */
    public RegistroNormalizadoImportacionUniversal normalizarFila(
            FilaFuenteImportacionUniversal fila,
            ConfiguracionImportacionUniversal configuracion,
            int ordenPorDefecto) {
        RegistroNormalizadoImportacionUniversal salida =
                new RegistroNormalizadoImportacionUniversal();
        // Row number 0 marks a null source row.
        salida.setNumeroFilaExcel(fila == null ? 0 : fila.getNumeroFilaExcel());
        salida.setTipoFuente(configuracion == null
                ? TipoFuenteImportacionUniversal.OTRO
                : configuracion.getTipoFuente());

        if (fila == null) {
            salida.setEstado(RegistroNormalizadoImportacionUniversal.EstadoFila.VACIA);
            return salida;
        }
        if (fila.estaVacia()) {
            salida.setEstado(RegistroNormalizadoImportacionUniversal.EstadoFila.VACIA);
            return salida;
        }
        if (configuracion == null) {
            salida.agregarError("No existe configuración de importación.");
            salida.setEstado(RegistroNormalizadoImportacionUniversal.EstadoFila.OMITIDA);
            return salida;
        }

        // The check uses the text of the whole row, so one leading note or total cell can mark the
        // row as informative.
        if (configuracion.isOmitirFilasInformativas()
                && esFilaInformativa(fila.construirTextoFila())) {
            salida.setEstado(RegistroNormalizadoImportacionUniversal.EstadoFila.INFORMATIVA);
            return salida;
        }

        // Building the context may add duplicate-field warnings but never errors. The first error
        // checkpoint therefore reflects only required-field failures.
        ContextoFila contexto = construirContexto(fila, configuracion, salida);
        validarObligatorios(configuracion, contexto, salida);
        if (!salida.getErrores().isEmpty()) {
            salida.setEstado(RegistroNormalizadoImportacionUniversal.EstadoFila.OMITIDA);
            return salida;
        }

        EventoCelda evento = new EventoCelda();
        // A positive integer in the ORDEN column wins over the running counter. See resolverOrden.
        evento.setOrden(resolverOrden(contexto.texto(CampoImportacionUniversal.ORDEN), ordenPorDefecto));

        String lac = contexto.texto(CampoImportacionUniversal.LAC);
        String cid = contexto.texto(CampoImportacionUniversal.CID);
        String cgi = contexto.texto(CampoImportacionUniversal.CGI);
        String celda = contexto.texto(CampoImportacionUniversal.CELDA);
        // Cell id falls back from an explicit CELDA to CGI, then to LAC and CID joined. Example:
        // LAC "123" and CID "45" give "123-45". If only one of them is present, that one is used
        // alone.
        if (celda.isEmpty()) {
            celda = !cgi.isEmpty() ? cgi : combinarLacCid(lac, cid);
        }

        String calle = contexto.texto(CampoImportacionUniversal.CALLE);
        String nro = contexto.texto(CampoImportacionUniversal.NRO);
        String direccionAntena = contexto.texto(CampoImportacionUniversal.DIRECCION_ANTENA);
        // Splitting the antenna address only fills the parts that are missing. Example: "San
        // Martin 1500" gives calle "San Martin" and nro "1500". An explicit CALLE column is kept
        // even when the address also has one.
        if ((calle.isEmpty() || nro.isEmpty()) && !direccionAntena.isEmpty()) {
            DireccionParseada direccion = parsearDireccion(direccionAntena);
            if (calle.isEmpty()) calle = direccion.calle;
            if (nro.isEmpty()) nro = direccion.nro;
        }

        String tipoEventoOriginal = contexto.texto(CampoImportacionUniversal.TIPO_EVENTO);
        // Without an equivalence rule, the trimmed source text is used unchanged.
        String tipoEvento = resolverEquivalencia(configuracion.getReglaTipoEvento(), tipoEventoOriginal);

        String direccionOriginal = contexto.texto(CampoImportacionUniversal.DIRECCION_COMUNICACION);
        // Upper-casing with Locale.ROOT keeps "e" to "E" independent of the default locale. Values
        // other than E, S or T are kept, but they add a warning.
        String direccion = resolverEquivalencia(configuracion.getReglaDireccion(), direccionOriginal)
                .toUpperCase(Locale.ROOT);
        if (!direccion.isEmpty()
                && !"E".equals(direccion)
                && !"S".equals(direccion)
                && !"T".equals(direccion)) {
            salida.agregarAdvertencia("La dirección normalizada quedó como \""
                    + direccion + "\". Para dirección de llamadas/SMS se esperan E, S o T.");
        }

        String abonado = contexto.texto(CampoImportacionUniversal.ABONADO);
        String contraparte = contexto.texto(CampoImportacionUniversal.CONTRAPARTE);
        String origenExplicito = contexto.texto(CampoImportacionUniversal.ORIGEN);
        String destinoExplicito = contexto.texto(CampoImportacionUniversal.DESTINO);

        // Endpoints are resolved before the time check, so a row omitted for time errors may still
        // carry endpoint warnings.
        ExtremosComunicacion extremos = resolverExtremos(
                origenExplicito,
                destinoExplicito,
                abonado,
                contraparte,
                direccion,
                salida);

        // All time-related errors are added to salida. The checkpoint that follows turns any of
        // them into OMITIDA before the event is filled.
        TemporalFila temporal = resolverTemporal(
                contexto,
                configuracion.getReglaTemporal(),
                tipoEvento,
                salida);
        if (!salida.getErrores().isEmpty()) {
            salida.setEstado(RegistroNormalizadoImportacionUniversal.EstadoFila.OMITIDA);
            return salida;
        }

        evento.setIdCelda(celda);
        evento.setCalle(calle);
        evento.setNro(nro);
        evento.setLocalidad(contexto.texto(CampoImportacionUniversal.LOCALIDAD));
        evento.setProvincia(contexto.texto(CampoImportacionUniversal.PROVINCIA));
        // Coordinates and antenna figures pass through normalizarDecimal, so "-34,6" is stored as
        // "-34.6" and "120.0" as "120".
        evento.setLatitud(normalizarDecimal(contexto.texto(CampoImportacionUniversal.LATITUD)));
        evento.setLongitud(normalizarDecimal(contexto.texto(CampoImportacionUniversal.LONGITUD)));
        evento.setAzimut(normalizarDecimal(contexto.texto(CampoImportacionUniversal.AZIMUT)));
        evento.setRadioCobertura(normalizarDecimal(contexto.texto(CampoImportacionUniversal.RADIO_COBERTURA)));
        String apertura = normalizarDecimal(contexto.texto(CampoImportacionUniversal.APERTURA));
        evento.setApertura(apertura);
        // Empresa and expediente are always blank from this path.
        evento.setEmpresa("");
        evento.setExpediente("");
        evento.setOrigen(extremos.origen);
        evento.setDestino(extremos.destino);
        evento.setInicio(temporal.inicio == null ? "" : formatear(temporal.inicio));
        // When there is no end, data events may carry their duration here. See
        // resolverValorFinEvento.
        evento.setFin(resolverValorFinEvento(temporal, tipoEvento));
        // The operation mode is delegated to the traffic marker service, using the resolved event
        // type and cell id.
        evento.setModoOperacion(ServicioMarcadoresTraficoGeneral
                .modoParaImportacion(tipoEvento, celda));
        // The load timestamp uses the local clock without nanoseconds. It is in "yyyy-MM-dd
        // HH:mm:ss", a different pattern from inicio and fin. Normalizing the same row twice gives
        // different values.
        evento.setFechaCarga(LocalDateTime.now().withNano(0)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));

        salida.setEvento(evento);
        salida.setAbonadoFuente(abonado);
        salida.setContraparte(contraparte);
        salida.setDireccionComunicacion(direccion);
        salida.setTipoEvento(tipoEvento);
        salida.setImei(contexto.texto(CampoImportacionUniversal.IMEI));
        salida.setImsi(contexto.texto(CampoImportacionUniversal.IMSI));
        salida.setLac(lac);
        salida.setCid(cid);
        salida.setCgi(cgi);
        salida.setVolumenDatos(contexto.texto(CampoImportacionUniversal.VOLUMEN_DATOS));
        salida.setIp(contexto.texto(CampoImportacionUniversal.IP));
        salida.setDuracionSegundos(temporal.duracionSegundos);
        // True only for sources of type ABONADO that have a non-empty subscriber.
        salida.setAbonadoInvestigadoDeclarado(configuracion.getTipoFuente()
                == TipoFuenteImportacionUniversal.ABONADO && !abonado.isEmpty());

        // Normalized values are stored before the usefulness check, so a row rejected there still
        // shows what was derived.
        cargarValoresNormalizados(salida, contexto, evento, temporal, direccion, tipoEvento,
                abonado, contraparte, lac, cid, cgi);

        // The row counts as usable when any location, endpoint or time field is filled, or when it
        // has IMEI, IMSI, IP or data volume. Azimut, radio or apertura alone do not make it
        // usable.
        if (eventoVacio(evento)
                && salida.getImei().isEmpty()
                && salida.getImsi().isEmpty()
                && salida.getIp().isEmpty()
                && salida.getVolumenDatos().isEmpty()) {
            salida.agregarError("La fila no produjo ningún dato utilizable para BELDELOR.");
            salida.setEstado(RegistroNormalizadoImportacionUniversal.EstadoFila.OMITIDA);
            return salida;
        }

        // For mixed sources an empty event type is only a warning, and the row stays valid.
        if (configuracion.getTipoFuente() == TipoFuenteImportacionUniversal.MIXTO
                && tipoEvento.isEmpty()) {
            salida.agregarAdvertencia("La fuente es MIXTA pero la fila no declara un tipo de evento.");
        }

        salida.setEstado(RegistroNormalizadoImportacionUniversal.EstadoFila.VALIDA);
        return salida;
    }

    /**
     * Builds the field-to-value maps for one row. The first mapping of a field wins, and later
     * ones only add a warning. Fixed values are applied afterwards and always replace mapped ones.
     */
    private ContextoFila construirContexto(
            FilaFuenteImportacionUniversal fila,
            ConfiguracionImportacionUniversal configuracion,
            RegistroNormalizadoImportacionUniversal salida) {
        ContextoFila contexto = new ContextoFila();
        Map<CampoImportacionUniversal, String> fijos = configuracion.getValoresFijos();

        for (MapeoCampoImportacion mapeo : configuracion.getMapeos()) {
            if (mapeo == null
                    || mapeo.getCampoDestino() == null
                    || mapeo.getCampoDestino() == CampoImportacionUniversal.IGNORAR) {
                continue;
            }
            ValorCeldaImportacionUniversal celda = fila.obtenerCelda(mapeo.getIndiceColumna());
            // A null original text becomes "". When recortarEspacios is off the untrimmed text is
            // kept, and that raw text is what cargarValoresNormalizados copies out. Reads through
            // texto() trim anyway.
            String original = celda.getTextoOriginal() == null ? "" : celda.getTextoOriginal();
            String normal = mapeo.isRecortarEspacios() ? original.trim() : original;
            // Originals are recorded for every mapping when both flags are on, including
            // duplicates that lose to an earlier column.
            if (configuracion.isConservarValoresOriginales()
                    && mapeo.isConservarValorOriginal()) {
                salida.agregarValorOriginal(mapeo.getCampoDestino(), original);
            }
            if (!contexto.valores.containsKey(mapeo.getCampoDestino())) {
                contexto.valores.put(mapeo.getCampoDestino(), celda);
                contexto.textos.put(mapeo.getCampoDestino(), normal);
            } else {
                salida.agregarAdvertencia("El campo "
                        + mapeo.getCampoDestino().getDescripcion()
                        + " fue asignado más de una vez; se utilizó la primera columna.");
            }
        }

        // A fixed value replaces both the text and the cell of a mapped field. An empty fixed
        // value therefore blanks a mapped column. Later resolvers see the cell built by
        // ValorCeldaImportacionUniversal.texto instead of the column's own cell.
        for (Map.Entry<CampoImportacionUniversal, String> entry : fijos.entrySet()) {
            CampoImportacionUniversal campo = entry.getKey();
            if (campo == null || campo == CampoImportacionUniversal.IGNORAR) continue;
            String fijo = safe(entry.getValue());
            contexto.textos.put(campo, fijo);
            contexto.valores.put(campo, ValorCeldaImportacionUniversal.texto(fijo));
        }

        return contexto;
    }

    /**
     * A required field fails only when its trimmed text is empty and its cell also reports
     * estaVacia. A cell with a typed value but no text passes. Fixed values count, because they
     * are already in the context. Each required mapping is checked on its own, so two required
     * mappings of one empty field add the error twice.
     */
    private void validarObligatorios(
            ConfiguracionImportacionUniversal configuracion,
            ContextoFila contexto,
            RegistroNormalizadoImportacionUniversal salida) {
        for (MapeoCampoImportacion mapeo : configuracion.getMapeos()) {
            if (mapeo == null || !mapeo.isObligatorio()) continue;
            CampoImportacionUniversal campo = mapeo.getCampoDestino();
            if (campo == null || campo == CampoImportacionUniversal.IGNORAR) continue;
            if (contexto.texto(campo).isEmpty() && contexto.valor(campo).estaVacia()) {
                salida.agregarError("El campo obligatorio " + campo.getDescripcion()
                        + " está vacío.");
            }
        }
    }

    /**
     * Without a rule, the default TemporalFila is returned: no start, no end, no duration and
     * modoFin SIN_FIN, with no error. Otherwise the start is resolved by modoInicio and the end by
     * modoFin. An explicit end is then reconciled with the duration, and every failure is added as
     * an error or warning on salida.
     */
    private TemporalFila resolverTemporal(
            ContextoFila contexto,
            ReglaTemporalImportacion regla,
            String tipoEvento,
            RegistroNormalizadoImportacionUniversal salida) {
        TemporalFila temporal = new TemporalFila();
        if (regla == null) return temporal;
        // The mode is copied so that resolverValorFinEvento can later detect NO_APLICA.
        temporal.modoFin = regla.getModoFin();
        // Duration is resolved in every mode. It feeds INICIO_MAS_DURACION, the consistency check
        // and the value written for data events.
        temporal.duracionSegundos = resolverDuracion(
                contexto.valor(CampoImportacionUniversal.DURACION),
                contexto.texto(CampoImportacionUniversal.DURACION),
                regla,
                salida);
        temporal.duracionOriginal = contexto.texto(CampoImportacionUniversal.DURACION);

        switch (regla.getModoInicio()) {
            case FECHA_HORA_UNICA:
                temporal.inicio = resolverFechaHora(
                        contexto.valor(CampoImportacionUniversal.FECHA_HORA_INICIO),
                        contexto.texto(CampoImportacionUniversal.FECHA_HORA_INICIO),
                        regla.getFormatoFechaHoraOrigen());
                if (temporal.inicio == null) {
                    salida.agregarError("No se pudo interpretar la fecha/hora de inicio.");
                }
                break;
            case FECHA_Y_HORA_SEPARADAS:
                LocalDate fechaInicio = resolverFecha(
                        contexto.valor(CampoImportacionUniversal.FECHA_INICIO),
                        contexto.texto(CampoImportacionUniversal.FECHA_INICIO),
                        regla.getFormatoFechaOrigen());
                LocalTime horaInicio = resolverHora(
                        contexto.valor(CampoImportacionUniversal.HORA_INICIO),
                        contexto.texto(CampoImportacionUniversal.HORA_INICIO),
                        regla.getFormatoHoraOrigen());
                if (fechaInicio != null && horaInicio != null) {
                    temporal.inicio = LocalDateTime.of(fechaInicio, horaInicio).withNano(0);
                } else {
                    salida.agregarError("No se pudieron combinar Fecha de inicio y Hora de inicio.");
                }
                break;
            // Any other start mode leaves inicio null without adding an error.
            default:
                break;
        }

        LocalDateTime finExplicito = null;
        switch (regla.getModoFin()) {
            case FECHA_HORA_UNICA:
                finExplicito = resolverFechaHora(
                        contexto.valor(CampoImportacionUniversal.FECHA_HORA_FIN),
                        contexto.texto(CampoImportacionUniversal.FECHA_HORA_FIN),
                        regla.getFormatoFechaHoraOrigen());
                if (finExplicito == null) {
                    salida.agregarError("No se pudo interpretar la fecha/hora de fin.");
                }
                break;
            case FECHA_Y_HORA_SEPARADAS:
                LocalDate fechaFin = resolverFecha(
                        contexto.valor(CampoImportacionUniversal.FECHA_FIN),
                        contexto.texto(CampoImportacionUniversal.FECHA_FIN),
                        regla.getFormatoFechaOrigen());
                LocalTime horaFin = resolverHora(
                        contexto.valor(CampoImportacionUniversal.HORA_FIN),
                        contexto.texto(CampoImportacionUniversal.HORA_FIN),
                        regla.getFormatoHoraOrigen());
                if (fechaFin != null && horaFin != null) {
                    finExplicito = LocalDateTime.of(fechaFin, horaFin).withNano(0);
                } else {
                    salida.agregarError("No se pudieron combinar Fecha de fin y Hora de fin.");
                }
                break;
            // The end time is placed on the start's date. Example: start at 23:50:00 with end hour
            // 00:10. This gives 00:10 on the same day, before the start, so with midnight crossing
            // allowed it moves to the next day.
            case HORA_FIN_MISMA_FECHA:
                if (temporal.inicio == null) {
                    salida.agregarError("No puede calcularse el fin por hora sin una fecha/hora de inicio.");
                    break;
                }
                LocalTime horaFinMismaFecha = resolverHora(
                        contexto.valor(CampoImportacionUniversal.HORA_FIN),
                        contexto.texto(CampoImportacionUniversal.HORA_FIN),
                        regla.getFormatoHoraOrigen());
                if (horaFinMismaFecha == null) {
                    salida.agregarError("No se pudo interpretar la Hora de fin.");
                    break;
                }
                finExplicito = LocalDateTime.of(temporal.inicio.toLocalDate(), horaFinMismaFecha)
                        .withNano(0);
                if (finExplicito.isBefore(temporal.inicio)) {
                    if (regla.isPermitirCruceMedianoche()) {
                        finExplicito = finExplicito.plusDays(1);
                    } else {
                        salida.agregarError("La Hora de fin es anterior al inicio y la configuración no permite cruce de medianoche.");
                    }
                }
                break;
            // The end is set directly here and finExplicito stays null, so the reconciliation
            // below is skipped. Example: 10:00:00 plus 95 seconds gives 10:01:35.
            case INICIO_MAS_DURACION:
                if (temporal.inicio == null) {
                    salida.agregarError("No puede calcularse el fin por duración sin Inicio.");
                    break;
                }
                if (temporal.duracionSegundos == null) {
                    salida.agregarError("No se pudo interpretar la Duración necesaria para calcular Fin.");
                    break;
                }
                temporal.fin = temporal.inicio.plusSeconds(temporal.duracionSegundos);
                break;
            // NO_APLICA falls into default and also leaves fin null. The difference from SIN_FIN
            // matters only for data events in resolverValorFinEvento.
            case SIN_FIN:
                temporal.fin = null;
                break;
            default:
                break;
        }

        // A duration-based end is computed only when both start and duration exist. Example:
        // explicit end 10:01:40 against duration-based end 10:01:35 differs by 5 seconds. With a
        // tolerance of 2 this warns. The explicit end is kept if there is no duration or if the
        // rule says it prevails, and the duration-based end is used otherwise.
        if (finExplicito != null) {
            LocalDateTime finPorDuracion = temporal.inicio != null
                    && temporal.duracionSegundos != null
                    ? temporal.inicio.plusSeconds(temporal.duracionSegundos.longValue())
                    : null;

            if (finPorDuracion != null && regla.isValidarConsistenciaFinDuracion()) {
                long diferencia = Math.abs(Duration.between(finExplicito, finPorDuracion).getSeconds());
                if (diferencia > regla.getToleranciaConsistenciaSegundos()) {
                    salida.agregarAdvertencia("Fin explícito y Duración difieren en "
                            + diferencia + " segundo(s).");
                }
            }

            if (finPorDuracion == null || regla.isFinExplicitoPrevaleceSobreDuracion()) {
                temporal.fin = finExplicito;
            } else {
                temporal.fin = finPorDuracion;
            }
        }

        // This check covers every mode, including an explicit end that was parsed correctly but
        // falls before the start.
        if (temporal.inicio != null
                && temporal.fin != null
                && temporal.fin.isBefore(temporal.inicio)) {
            salida.agregarError("La fecha/hora final resultó anterior a la fecha/hora inicial.");
        }

        // Warns only for data events with modoFin NO_APLICA, when duration text exists but could
        // not be converted. That text is then written raw as the event end.
        if (esGprs(tipoEvento)
                && regla.getModoFin() == ReglaTemporalImportacion.ModoFin.NO_APLICA
                && temporal.duracionSegundos == null
                && !temporal.duracionOriginal.isEmpty()) {
            salida.agregarAdvertencia("La duración GPRS se conservará como texto porque no pudo convertirse a segundos.");
        }

        return temporal;
    }

    /**
     * A numeric value in the cell is preferred over parsing the text. Units are converted to whole
     * seconds with Math.round: 1500 ms gives 2, and 2.5 minutes gives 150. Negative or unparseable
     * numbers return null silently. Any exception, including a null unit in the switch, adds a
     * warning and returns null.
     */
    private Long resolverDuracion(
            ValorCeldaImportacionUniversal valor,
            String texto,
            ReglaTemporalImportacion regla,
            RegistroNormalizadoImportacionUniversal salida) {
        if (regla == null) return null;
        String limpio = safe(texto);
        Double numero = valor == null ? null : valor.getValorNumerico();
        try {
            switch (regla.getUnidadDuracion()) {
                case MILISEGUNDOS:
                    Double ms = numero != null ? numero : parseDouble(limpio);
                    return ms == null || ms < 0 ? null : Math.round(ms / 1000.0d);
                case SEGUNDOS:
                    Double seg = numero != null ? numero : parseDouble(limpio);
                    return seg == null || seg < 0 ? null : Math.round(seg);
                case MINUTOS:
                    Double min = numero != null ? numero : parseDouble(limpio);
                    return min == null || min < 0 ? null : Math.round(min * 60.0d);
                case HORAS:
                    Double horas = numero != null ? numero : parseDouble(limpio);
                    return horas == null || horas < 0 ? null : Math.round(horas * 3600.0d);
                // A typed time value counts as seconds since midnight, so it cannot go past 24
                // hours. Text is handled by parseDuracionTexto.
                case TEXTO_HH_MM_SS:
                    if (valor != null && valor.getValorHora() != null) {
                        LocalTime hora = valor.getValorHora();
                        return (long) hora.toSecondOfDay();
                    }
                    return parseDuracionTexto(limpio);
                default:
                    return null;
            }
        } catch (Exception ex) {
            salida.agregarAdvertencia("No se pudo convertir la duración \""
                    + limpio + "\".");
            return null;
        }
    }

    /**
     * Accepts "mm:ss" or "hh:mm:ss" only. Example: "1:02:03" gives 3723 and "75:30" gives 4530,
     * because minutes are not capped in the two-part form. Seconds above 59, minutes above 59 in
     * the three-part form, negatives, non-numbers or any other part count give null.
     */
    private Long parseDuracionTexto(String texto) {
        String limpio = safe(texto);
        if (limpio.isEmpty()) return null;
        String[] partes = limpio.split(":");
        try {
            if (partes.length == 2) {
                long mm = Long.parseLong(partes[0].trim());
                long ss = Long.parseLong(partes[1].trim());
                if (mm < 0 || ss < 0 || ss > 59) return null;
                return mm * 60L + ss;
            }
            if (partes.length == 3) {
                long hh = Long.parseLong(partes[0].trim());
                long mm = Long.parseLong(partes[1].trim());
                long ss = Long.parseLong(partes[2].trim());
                if (hh < 0 || mm < 0 || mm > 59 || ss < 0 || ss > 59) return null;
                return hh * 3600L + mm * 60L + ss;
            }
        } catch (NumberFormatException ignored) {
            return null;
        }
        return null;
    }

    /**
     * Tries three sources in order: the typed date-time of the cell, then the configured pattern,
     * then the built-in list. Nanoseconds are always dropped. An empty text with no typed value
     * gives null.
     */
    private LocalDateTime resolverFechaHora(
            ValorCeldaImportacionUniversal valor,
            String texto,
            String formatoPersonalizado) {
        if (valor != null && valor.getValorFechaHora() != null) {
            return valor.getValorFechaHora().withNano(0);
        }
        String limpio = safe(texto);
        if (limpio.isEmpty()) return null;

        LocalDateTime personalizado = parseFechaHoraPersonalizada(limpio, formatoPersonalizado);
        if (personalizado != null) return personalizado.withNano(0);

        for (DateTimeFormatter formato : FORMATOS_FECHA_HORA) {
            try {
                return LocalDateTime.parse(limpio, formato).withNano(0);
            } catch (DateTimeParseException ignored) {
                // Se prueba el siguiente formato aceptado.
            }
        }
        return null;
    }

    /**
     * If no date-only format matches, the text is parsed as a full date-time and only its date is
     * kept. Text that includes a time still yields a date. The typed value was already checked as
     * null, so the fallback call works on the text alone.
     */
    private LocalDate resolverFecha(
            ValorCeldaImportacionUniversal valor,
            String texto,
            String formatoPersonalizado) {
        if (valor != null && valor.getValorFechaHora() != null) {
            return valor.getValorFechaHora().toLocalDate();
        }
        String limpio = safe(texto);
        if (limpio.isEmpty()) return null;

        LocalDate personalizada = parseFechaPersonalizada(limpio, formatoPersonalizado);
        if (personalizada != null) return personalizada;

        for (DateTimeFormatter formato : FORMATOS_FECHA) {
            try {
                return LocalDate.parse(limpio, formato);
            } catch (DateTimeParseException ignored) {
                // Se prueba el siguiente formato aceptado.
            }
        }
        LocalDateTime fechaHora = resolverFechaHora(valor, limpio, "");
        return fechaHora == null ? null : fechaHora.toLocalDate();
    }

    /**
     * Accepts, in order, a typed time, the time of a typed date-time, the configured pattern,
     * H:mm:ss or H:mm, and finally the time part of a full date-time text. Example: "9:05" matches
     * H:mm.
     */
    private LocalTime resolverHora(
            ValorCeldaImportacionUniversal valor,
            String texto,
            String formatoPersonalizado) {
        if (valor != null && valor.getValorHora() != null) {
            return valor.getValorHora().withNano(0);
        }
        if (valor != null && valor.getValorFechaHora() != null) {
            return valor.getValorFechaHora().toLocalTime().withNano(0);
        }
        String limpio = safe(texto);
        if (limpio.isEmpty()) return null;

        LocalTime personalizada = parseHoraPersonalizada(limpio, formatoPersonalizado);
        if (personalizada != null) return personalizada.withNano(0);

        for (DateTimeFormatter formato : FORMATOS_HORA) {
            try {
                return LocalTime.parse(limpio, formato).withNano(0);
            } catch (DateTimeParseException ignored) {
                // Se prueba el siguiente formato aceptado.
            }
        }
        LocalDateTime fechaHora = resolverFechaHora(valor, limpio, "");
        return fechaHora == null ? null : fechaHora.toLocalTime().withNano(0);
    }

    /**
     * Any failure, including an invalid pattern, returns null so that the caller falls back to the
     * built-in formats.
     */
    private LocalDateTime parseFechaHoraPersonalizada(String texto, String patron) {
        String normalizado = normalizarPatronFecha(patron);
        if (normalizado.isEmpty()) return null;
        try {
            return LocalDateTime.parse(texto,
                    DateTimeFormatter.ofPattern(normalizado, Locale.ROOT)
                            .withResolverStyle(ResolverStyle.STRICT));
        } catch (Exception ex) {
            return null;
        }
    }

    private LocalDate parseFechaPersonalizada(String texto, String patron) {
        String normalizado = normalizarPatronFecha(patron);
        if (normalizado.isEmpty()) return null;
        try {
            return LocalDate.parse(texto,
                    DateTimeFormatter.ofPattern(normalizado, Locale.ROOT)
                            .withResolverStyle(ResolverStyle.STRICT));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Unlike the date variants, the pattern is used as given, with no year rewrite.
     */
    private LocalTime parseHoraPersonalizada(String texto, String patron) {
        String limpio = safe(patron);
        if (limpio.isEmpty()) return null;
        try {
            return LocalTime.parse(texto,
                    DateTimeFormatter.ofPattern(limpio, Locale.ROOT)
                            .withResolverStyle(ResolverStyle.STRICT));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Rewrites "yyyy" as "uuuu" so that STRICT resolving works without an era. Example:
     * "dd/MM/yyyy" becomes "dd/MM/uuuu". "yy" is left as is.
     */
    private String normalizarPatronFecha(String patron) {
        String limpio = safe(patron);
        if (limpio.isEmpty()) return "";
        return limpio.replace("yyyy", "uuuu");
    }

    /**
     * An explicit origin or destination wins whenever either one is non-empty, even if the other
     * is blank. Otherwise, direction E makes the contraparte the origin and the subscriber the
     * destination. S, T and any other value give subscriber then contraparte, and T also adds a
     * warning.
     */
    private ExtremosComunicacion resolverExtremos(
            String origenExplicito,
            String destinoExplicito,
            String abonado,
            String contraparte,
            String direccion,
            RegistroNormalizadoImportacionUniversal salida) {
        String origen = safe(origenExplicito);
        String destino = safe(destinoExplicito);
        if (!origen.isEmpty() || !destino.isEmpty()) {
            return new ExtremosComunicacion(origen, destino);
        }

        String a = safe(abonado);
        String c = safe(contraparte);
        if (a.isEmpty() && c.isEmpty()) {
            return new ExtremosComunicacion("", "");
        }
        if ("E".equals(direccion)) {
            return new ExtremosComunicacion(c, a);
        }
        if ("S".equals(direccion)) {
            return new ExtremosComunicacion(a, c);
        }
        if ("T".equals(direccion)) {
            salida.agregarAdvertencia("La dirección T se conserva como Transferencia. "
                    + "Al no existir Origen/Destino explícitos, se mantuvo Abonado -> Contraparte "
                    + "sin inferir otro sentido.");
        }
        return new ExtremosComunicacion(a, c);
    }

    /**
     * The rule receives the already trimmed text. A null result is turned into "".
     */
    private String resolverEquivalencia(ReglaEquivalenciaImportacion regla, String original) {
        return regla == null ? safe(original) : safe(regla.resolver(original));
    }

    /**
     * Writes the formatted end when there is one. For data events in NO_APLICA mode it writes the
     * duration instead: the seconds as digits, or the original text if conversion failed. Example:
     * "00:12:30" under TEXTO_HH_MM_SS gives "750". In every other case the end is "".
     */
    private String resolverValorFinEvento(TemporalFila temporal, String tipoEvento) {
        if (temporal.fin != null) return formatear(temporal.fin);
        if (esGprs(tipoEvento)
                && temporal.modoFin == ReglaTemporalImportacion.ModoFin.NO_APLICA) {
            if (temporal.duracionSegundos != null) {
                return String.valueOf(temporal.duracionSegundos);
            }
            return safe(temporal.duracionOriginal);
        }
        return "";
    }

    /**
     * First copies every context text in field order, including fixed values and untrimmed text
     * when trimming is off. It then adds the derived values for the same fields. Dates use the
     * canonical pattern, and DURACION holds seconds or, failing that, the original text.
     */
    private void cargarValoresNormalizados(
            RegistroNormalizadoImportacionUniversal salida,
            ContextoFila contexto,
            EventoCelda evento,
            TemporalFila temporal,
            String direccion,
            String tipoEvento,
            String abonado,
            String contraparte,
            String lac,
            String cid,
            String cgi) {
        for (Map.Entry<CampoImportacionUniversal, String> entry : contexto.textos.entrySet()) {
            salida.agregarValorNormalizado(entry.getKey(), entry.getValue());
        }
        salida.agregarValorNormalizado(CampoImportacionUniversal.CELDA, evento.getIdCelda());
        salida.agregarValorNormalizado(CampoImportacionUniversal.ABONADO, abonado);
        salida.agregarValorNormalizado(CampoImportacionUniversal.CONTRAPARTE, contraparte);
        salida.agregarValorNormalizado(CampoImportacionUniversal.ORIGEN, evento.getOrigen());
        salida.agregarValorNormalizado(CampoImportacionUniversal.DESTINO, evento.getDestino());
        salida.agregarValorNormalizado(CampoImportacionUniversal.DIRECCION_COMUNICACION, direccion);
        salida.agregarValorNormalizado(CampoImportacionUniversal.TIPO_EVENTO, tipoEvento);
        salida.agregarValorNormalizado(CampoImportacionUniversal.LAC, lac);
        salida.agregarValorNormalizado(CampoImportacionUniversal.CID, cid);
        salida.agregarValorNormalizado(CampoImportacionUniversal.CGI, cgi);
        salida.agregarValorNormalizado(CampoImportacionUniversal.FECHA_HORA_INICIO,
                temporal.inicio == null ? "" : formatear(temporal.inicio));
        salida.agregarValorNormalizado(CampoImportacionUniversal.FECHA_HORA_FIN,
                temporal.fin == null ? "" : formatear(temporal.fin));
        salida.agregarValorNormalizado(CampoImportacionUniversal.DURACION,
                temporal.duracionSegundos == null
                        ? safe(temporal.duracionOriginal)
                        : String.valueOf(temporal.duracionSegundos));
    }

    /**
     * Counts location, endpoint and time fields only. Azimut, radio, apertura and the empty
     * empresa and expediente are ignored.
     */
    private boolean eventoVacio(EventoCelda evento) {
        if (evento == null) return true;
        return safe(evento.getIdCelda()).isEmpty()
                && safe(evento.getCalle()).isEmpty()
                && safe(evento.getNro()).isEmpty()
                && safe(evento.getLocalidad()).isEmpty()
                && safe(evento.getProvincia()).isEmpty()
                && safe(evento.getLatitud()).isEmpty()
                && safe(evento.getLongitud()).isEmpty()
                && safe(evento.getOrigen()).isEmpty()
                && safe(evento.getDestino()).isEmpty()
                && safe(evento.getInicio()).isEmpty()
                && safe(evento.getFin()).isEmpty();
    }

    /**
     * Accepts "12", "12.0" or "12,0" as 12. Zero, negatives, "12.5", "12.00", empty text or any
     * other failure return the default, raised to at least 1.
     */
    private int resolverOrden(String texto, int porDefecto) {
        String limpio = safe(texto).replace(",", ".");
        if (limpio.endsWith(".0")) limpio = limpio.substring(0, limpio.length() - 2);
        try {
            int valor = Integer.parseInt(limpio);
            return valor > 0 ? valor : Math.max(1, porDefecto);
        } catch (Exception ex) {
            return Math.max(1, porDefecto);
        }
    }

    /**
     * Joins with "-" only when both parts exist. If one part is empty, the other is returned
     * alone.
     */
    private String combinarLacCid(String lac, String cid) {
        String a = safe(lac);
        String b = safe(cid);
        if (a.isEmpty()) return b;
        if (b.isEmpty()) return a;
        return a + "-" + b;
    }

    /**
     * A comma becomes the decimal point only when there is no dot: "-34,6037" becomes "-34.6037"
     * and "1.234,5" is left unchanged. A single trailing ".0" is removed, so "120.0" becomes
     * "120". The result stays text and is not checked to be numeric.
     */
    private String normalizarDecimal(String valor) {
        String limpio = safe(valor);
        if (limpio.isEmpty()) return "";
        if (limpio.contains(",") && !limpio.contains(".")) {
            limpio = limpio.replace(',', '.');
        }
        if (limpio.endsWith(".0")) return limpio.substring(0, limpio.length() - 2);
        return limpio;
    }

    /**
     * Spaces are removed first. With both separators, the one that comes last is the decimal mark:
     * "1.234,5" and "1,234.5" both give 1234.5. A lone comma is decimal, so "1,234" gives 1.234.
     * Anything Double.parseDouble rejects returns null.
     */
    private Double parseDouble(String valor) {
        String limpio = safe(valor);
        if (limpio.isEmpty()) return null;
        limpio = limpio.replace(" ", "");
        if (limpio.contains(",") && !limpio.contains(".")) {
            limpio = limpio.replace(',', '.');
        } else if (limpio.contains(",") && limpio.contains(".")) {
            int ultimaComa = limpio.lastIndexOf(',');
            int ultimoPunto = limpio.lastIndexOf('.');
            if (ultimaComa > ultimoPunto) {
                limpio = limpio.replace(".", "").replace(',', '.');
            } else {
                limpio = limpio.replace(",", "");
            }
        }
        try {
            return Double.parseDouble(limpio);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Matching is done on upper-case text without accents, so "Observación:" becomes
     * "OBSERVACION:" and matches. Blank text counts as informative. Prefix words such as TOTAL
     * also match longer words like "TOTALES".
     */
    private boolean esFilaInformativa(String valor) {
        String texto = normalizarTexto(valor);
        if (texto.isEmpty()) return true;
        return texto.startsWith("OBSERVACION")
                || texto.contains(" OBSERVACION")
                || texto.startsWith("NOTA")
                || texto.startsWith("ACLARACION")
                || texto.startsWith("REFERENCIA")
                || texto.startsWith("TOTAL")
                || texto.contains("NO SE OBTUVIERON REGISTROS")
                || texto.contains("SIN REGISTROS")
                || texto.contains("FIN DEL REPORTE");
    }

    /**
     * NFD decomposition followed by removal of combining marks turns "Aclaración" into
     * "ACLARACION". Runs of whitespace are collapsed to one space.
     */
    private String normalizarTexto(String valor) {
        String salida = safe(valor);
        if (salida.isEmpty()) return "";
        salida = Normalizer.normalize(salida, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return salida.toUpperCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }

    /**
     * Whether an event type counts as data is decided by the traffic marker service, not here.
     */
    private boolean esGprs(String tipoEvento) {
        return ServicioMarcadoresTraficoGeneral.esDatosDeclarados(tipoEvento);
    }

    private String formatear(LocalDateTime fechaHora) {
        return fechaHora == null ? "" : fechaHora.withNano(0).format(FORMATO_CANONICO);
    }

    /**
     * Day-first patterns come before year-first ones, and each exists with and without seconds. d,
     * M and H accept one or two digits, while mm and ss need exactly two. uuuu needs four or more
     * digits, so two-digit years are rejected.
     */
    private static List<DateTimeFormatter> crearFormatosFechaHora() {
        List<DateTimeFormatter> formatos = new ArrayList<>();
        String[] patrones = new String[]{
                "d/M/uuuu H:mm:ss",
                "d/M/uuuu H:mm",
                "d-M-uuuu H:mm:ss",
                "d-M-uuuu H:mm",
                "uuuu-M-d H:mm:ss",
                "uuuu-M-d H:mm",
                "uuuu/M/d H:mm:ss",
                "uuuu/M/d H:mm",
                "uuuu-M-d'T'H:mm:ss",
                "uuuu-M-d'T'H:mm"
        };
        for (String patron : patrones) {
            formatos.add(DateTimeFormatter.ofPattern(patron, Locale.ROOT)
                    .withResolverStyle(ResolverStyle.STRICT));
        }
        return Collections.unmodifiableList(formatos);
    }

    private static List<DateTimeFormatter> crearFormatosFecha() {
        List<DateTimeFormatter> formatos = new ArrayList<>();
        String[] patrones = new String[]{"d/M/uuuu", "d-M-uuuu", "uuuu-M-d", "uuuu/M/d"};
        for (String patron : patrones) {
            formatos.add(DateTimeFormatter.ofPattern(patron, Locale.ROOT)
                    .withResolverStyle(ResolverStyle.STRICT));
        }
        return Collections.unmodifiableList(formatos);
    }

    private static List<DateTimeFormatter> crearFormatosHora() {
        List<DateTimeFormatter> formatos = new ArrayList<>();
        String[] patrones = new String[]{"H:mm:ss", "H:mm"};
        for (String patron : patrones) {
            formatos.add(DateTimeFormatter.ofPattern(patron, Locale.ROOT)
                    .withResolverStyle(ResolverStyle.STRICT));
        }
        return Collections.unmodifiableList(formatos);
    }

    /**
     * The lazy street part is split from a trailing number of up to six digits with an optional
     * letter, as in "1500B". Trailing commas, semicolons or dashes are stripped from the street.
     * Text with no trailing number becomes all street with an empty number. The pattern is
     * compiled on every call.
     */
    private DireccionParseada parsearDireccion(String valor) {
        String texto = safe(valor).replaceAll("\\s+", " ");
        if (texto.isEmpty()) return new DireccionParseada("", "");
        Matcher matcher = Pattern.compile("^(.*?)(?:[, ]+)(\\d{1,6}[A-Za-z]?)$").matcher(texto);
        if (matcher.matches()) {
            return new DireccionParseada(safe(matcher.group(1))
                    .replaceAll("[,;\\-]+$", "").trim(), safe(matcher.group(2)));
        }
        return new DireccionParseada(texto, "");
    }

    /**
     * Turns null into "" and trims, so callers can test isEmpty without a null check.
     */
    private static String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Holds two parallel maps keyed by field, one for cells and one for text. EnumMap iterates in
     * the enum's declaration order, which sets the order of the copied normalized values. Unmapped
     * fields read as "" and as a new empty cell.
     */
    private static final class ContextoFila {
        private final Map<CampoImportacionUniversal, ValorCeldaImportacionUniversal> valores =
                new EnumMap<>(CampoImportacionUniversal.class);
        private final Map<CampoImportacionUniversal, String> textos =
                new EnumMap<>(CampoImportacionUniversal.class);

        private String texto(CampoImportacionUniversal campo) {
            String valor = textos.get(campo);
            return valor == null ? "" : valor.trim();
        }

        private ValorCeldaImportacionUniversal valor(CampoImportacionUniversal campo) {
            ValorCeldaImportacionUniversal valor = valores.get(campo);
            return valor == null ? new ValorCeldaImportacionUniversal() : valor;
        }
    }

    /**
     * Defaults match the no-rule case: no start, no end, no duration, empty original text and
     * modoFin SIN_FIN.
     */
    private static final class TemporalFila {
        private LocalDateTime inicio;
        private LocalDateTime fin;
        private Long duracionSegundos;
        private String duracionOriginal = "";
        private ReglaTemporalImportacion.ModoFin modoFin =
                ReglaTemporalImportacion.ModoFin.SIN_FIN;
    }

    /**
     * Both endpoints are trimmed and never null.
     */
    private static final class ExtremosComunicacion {
        private final String origen;
        private final String destino;

        private ExtremosComunicacion(String origen, String destino) {
            this.origen = safe(origen);
            this.destino = safe(destino);
        }
    }

    /**
     * Street and number are trimmed and never null, so normalizarFila can copy them straight into
     * the event.
     */
    private static final class DireccionParseada {
        private final String calle;
        private final String nro;

        private DireccionParseada(String calle, String nro) {
            this.calle = safe(calle);
            this.nro = safe(nro);
        }
    }
}
