/*
 * Registers a locally issued forensic report's ZIP SHA-256 with a remote endpoint and records the
 * outcome, including the state of the notification email. registrarYNotificar loads the report
 * through the DAO and validates its fields and hashes. It re-hashes the controlled ZIP copy,
 * derives a stable request id and gets or creates a local registration record, then sends a signed
 * request through the client. Each send is logged as an attempt before the record is updated. A
 * JSON receipt is written only on confirmation. procesarPendientes runs the same path over a
 * DAO-supplied batch, turning per-report exceptions into error results.
 */
package Servicios;

import DAO.RegistroRemotoForenseDAO;

import Modelo.DatosRegistroRemotoReporte;
import Modelo.RegistroRemotoReporteForense;
import Modelo.RespuestaRegistroRemotoForense;
import Modelo.ResultadoClienteRegistroRemotoForense;
import Modelo.ResultadoRegistroRemotoForense;
import Modelo.SolicitudRegistroRemotoForense;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Holds no per-call state; the DAO, HTTP client, hashing helper and JSON mapper are created once
 * and reused by every call.
 */
public class ServicioRegistroRemotoForense {

    /**
     * Local timestamps at second precision with no zone, used for every date this class writes
     * through the DAO.
     */
    private static final DateTimeFormatter FECHA_HORA_LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static final Pattern PATRON_CORREO = Pattern.compile(
            "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,63}$",
            Pattern.CASE_INSENSITIVE
    );

    private final RegistroRemotoForenseDAO dao;

    private final ClienteRegistroRemotoForense cliente;

    private final ServicioIntegridadPaqueteForense integridad;

    private final ObjectMapper mapper;

    public ServicioRegistroRemotoForense() {
        this.dao = new RegistroRemotoForenseDAO();
        this.cliente = new ClienteRegistroRemotoForense();
        this.integridad = new ServicioIntegridadPaqueteForense();
        // Indented output makes the receipt JSON multi-line, and its SHA-256 is taken over exactly
        // those bytes.
        this.mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    }

    /**
     * Reads the static configuration each time, so a change in endpoint or secret is seen by the
     * next call without rebuilding the service.
     */
    public boolean estaConfigurado() {
        return ConfiguracionRegistroRemotoForense.estaConfigurado();
    }

    /**
     * Without an explicit address the operator email stored with the report is used.
     */
    public ResultadoRegistroRemotoForense registrarYNotificar(long idReporte) {
        return registrarYNotificar(idReporte, null);
    }

    public ResultadoRegistroRemotoForense registrarYNotificar(
            long idReporte,
            String correoDestinoOpcional
    ) {
        ResultadoRegistroRemotoForense salida = new ResultadoRegistroRemotoForense();
        salida.setIdReporte(idReporte);
        // Set before the report lookup so even the early returns tell the caller whether the
        // endpoint is configured.
        salida.setConfigurado(estaConfigurado());

        // Antes de llamar a internet, se lee el reporte histórico y se valida que ya esté emitido.
        DatosRegistroRemotoReporte datos = dao.obtenerDatosReporte(idReporte);

        if (datos == null) {
            salida.setMensaje("No se encontró el reporte emitido.");
            salida.setDetalleError("No existe reportes_forenses_emitidos.id_reporte=" + idReporte + ".");
            return salida;
        }

        // Throws IllegalStateException instead of returning a result; procesarPendientes catches
        // it, while direct callers get the exception.
        validarDatosReporte(datos);

        // A null or blank override falls back to the stored operator email, and either value is
        // trimmed and lower-cased before validation.
        String correoDestino = normalizarCorreo(
                correoDestinoOpcional == null || correoDestinoOpcional.isBlank()
                        ? datos.getCorreoOperador()
                        : correoDestinoOpcional
        );

        if (!esCorreoValido(correoDestino)) {
            salida.setCorreoDestino(correoDestino);
            salida.setMensaje("El reporte fue emitido localmente, pero no posee un correo de destino válido.");
            salida.setDetalleError("Correo de destino inválido o ausente.");
            return salida;
        }

        // Runs after the email check, so a report with no valid destination returns before any
        // file is read or any record is created.
        verificarZipControlado(datos);

        // Deterministic id: the same report UUID and ZIP hash always give the same value, which
        // lets crearSiNoExiste find an earlier record on a retry.
        String requestId = construirRequestId(datos);

        RegistroRemotoReporteForense registro = dao.crearSiNoExiste(
                datos.getIdReporte(),
                datos.getIdSesion(),
                requestId,
                correoDestino,
                ahoraLocal()
        );

        salida.setIdRegistroLocal(registro.getIdRegistroLocal());
        salida.setRequestId(registro.getRequestId());
        salida.setCorreoDestino(correoDestino);

        // A record that is already complete is returned as stored, so no second request or attempt
        // row is produced.
        if (registro.estaCompleto()) {
            return convertirResultadoExistente(registro, datos);
        }

        // The local record already exists at this point and is marked NO_CONFIGURADO with email
        // PENDIENTE, so the report keeps a trace before anything is sent.
        if (!estaConfigurado()) {
            dao.actualizarResultado(
                    registro.getIdRegistroLocal(),
                    "NO_CONFIGURADO",
                    "PENDIENTE",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    null,
                    "",
                    "El endpoint privado o el secreto HMAC no están configurados.",
                    "",
                    ""
            );

            salida.setEstadoRegistroRemoto("NO_CONFIGURADO");
            salida.setEstadoCorreo("PENDIENTE");
            salida.setMensaje("El paquete fue generado, pero el registro remoto quedó pendiente de configuración.");
            salida.setDetalleError("Configure BELDELOR_FORENSIC_ENDPOINT_URL y BELDELOR_FORENSIC_ENDPOINT_SECRET.");
            return salida;
        }

        SolicitudRegistroRemotoForense solicitud = construirSolicitud(datos, registro.getRequestId(), correoDestino);

        ResultadoClienteRegistroRemotoForense respuestaCliente = cliente.enviar(solicitud);

        // The attempt number comes from the stored count, so a record with 2 earlier attempts logs
        // this one as 3. The attempt row is written only after the send, so the client's request
        // hash and signature are available.
        int numeroIntento = registro.getIntentos() + 1;
        String fechaIntento = ahoraLocal();

        long idIntento = dao.iniciarIntento(
                registro.getIdRegistroLocal(),
                numeroIntento,
                fechaIntento,
                respuestaCliente.getHashSolicitudSha256(),
                respuestaCliente.getFirmaSolicitudHmac()
        );

        RespuestaRegistroRemotoForense respuesta = respuestaCliente.getRespuesta();

        // All five conditions must hold: transport succeeded, the response signature checked out,
        // a body was parsed, its ok flag is set and its state is REGISTRADO in any case. Any
        // failure yields ERROR.
        boolean confirmado = respuestaCliente.isTransporteExitoso()
                && respuestaCliente.isRespuestaAutentica()
                && respuesta != null
                && respuesta.isOk()
                && "REGISTRADO".equalsIgnoreCase(respuesta.getEstadoRegistro());

        String estadoRegistro = confirmado ? "REGISTRADO" : "ERROR";

        // On failure the email state stored from earlier is kept instead of the server's, so an
        // earlier ENVIADO is not replaced by a failed retry.
        String estadoCorreo = confirmado
                ? valorO(respuesta.getEstadoCorreo(), "PENDIENTE")
                : valorO(registro.getEstadoCorreo(), "PENDIENTE");

        // Confirmed with email ERROR gives the server message, or a default when it is blank.
        // Confirmed otherwise gives an empty detail. Unconfirmed gives the client's detail first,
        // then the server message, or a no-response text when the body is null.
        String detalleError = confirmado
                ? ("ERROR".equalsIgnoreCase(estadoCorreo)
                ? valorO(respuesta.getMensaje(), "El correo no pudo enviarse.")
                : "")
                : valorO(
                respuestaCliente.getDetalleError(),
                respuesta == null ? "No se obtuvo una respuesta válida del endpoint." : respuesta.getMensaje()
        );

        String resultadoIntento;

        // For example, a confirmed response with email ENVIADO logs REGISTRADO_Y_ENVIADO, while
        // PENDIENTE or ERROR logs REGISTRADO_CORREO_PENDIENTE.
        if (confirmado) {
            resultadoIntento = "ENVIADO".equalsIgnoreCase(estadoCorreo)
                    ? "REGISTRADO_Y_ENVIADO"
                    : "REGISTRADO_CORREO_PENDIENTE";
        } else {
            resultadoIntento = "ERROR";
        }

        // Closes the attempt opened above, before any receipt is written. If receipt creation then
        // throws, the attempt stays logged but the record update below is not reached.
        dao.finalizarIntento(
                idIntento,
                ahoraLocal(),
                resultadoIntento,
                respuestaCliente.getCodigoHttp(),
                respuestaCliente.getHashRespuestaSha256(),
                respuestaCliente.getFirmaRespuestaHmac(),
                respuestaCliente.getCuerpoRespuesta(),
                detalleError
        );

        Path comprobante = null;
        String hashComprobante = "";

        // El comprobante solo se crea cuando el servidor confirmó el registro.
        if (confirmado) {
            comprobante = crearComprobante(datos, solicitud, respuestaCliente);
            hashComprobante = integridad.calcularHashArchivo(comprobante);
        }

        // The confirmation date is filled only when confirmed. Server fields are stored empty when
        // no body was parsed.
        dao.actualizarResultado(
                registro.getIdRegistroLocal(),
                estadoRegistro,
                estadoCorreo,
                confirmado ? ahoraLocal() : "",
                respuesta == null ? "" : respuesta.getIdRegistroRemoto(),
                respuesta == null ? "" : respuesta.getFechaHoraServidor(),
                respuestaCliente.getHashSolicitudSha256(),
                respuestaCliente.getFirmaSolicitudHmac(),
                respuestaCliente.getHashRespuestaSha256(),
                respuestaCliente.getFirmaRespuestaHmac(),
                respuestaCliente.getCodigoHttp(),
                respuestaCliente.getCuerpoRespuesta(),
                detalleError,
                comprobante == null ? "" : comprobante.toAbsolutePath().toString(),
                hashComprobante
        );

        salida.setEstadoRegistroRemoto(estadoRegistro);
        salida.setEstadoCorreo(estadoCorreo);
        salida.setIdRegistroRemoto(respuesta == null ? "" : respuesta.getIdRegistroRemoto());
        salida.setFechaHoraServidor(respuesta == null ? "" : respuesta.getFechaHoraServidor());
        salida.setComprobante(comprobante == null ? null : comprobante.toFile());
        salida.setHashComprobanteSha256(hashComprobante);
        // Complete needs both registration and a sent email. A registered report with email
        // PENDIENTE is therefore not complete and gets the second message below.
        salida.setCompleto(confirmado && "ENVIADO".equalsIgnoreCase(estadoCorreo));
        salida.setDetalleError(detalleError);

        if (salida.isCompleto()) {
            salida.setMensaje("El SHA-256 fue registrado en el servicio privado y la constancia fue enviada por correo.");
        } else if (confirmado) {
            salida.setMensaje("El SHA-256 fue registrado, pero el correo quedó pendiente o con error.");
        } else {
            salida.setMensaje("El paquete fue emitido localmente, pero el registro remoto quedó pendiente.");
        }

        return salida;
    }

    /**
     * The limit is passed unchanged to the DAO query that selects the report ids.
     */
    public List<ResultadoRegistroRemotoForense> procesarPendientes(int limite) {
        List<ResultadoRegistroRemotoForense> resultados = new ArrayList<>();

        // An unconfigured service returns an empty list without querying the DAO, so nothing is
        // marked as attempted.
        if (!estaConfigurado()) {
            return resultados;
        }

        for (Long idReporte : dao.listarReportesPendientes(limite)) {
            try {
                resultados.add(registrarYNotificar(idReporte));
            } catch (Exception e) {
                ResultadoRegistroRemotoForense r = new ResultadoRegistroRemotoForense();
                r.setIdReporte(idReporte == null ? 0L : idReporte);
                r.setConfigurado(true);
                r.setEstadoRegistroRemoto("ERROR");
                r.setEstadoCorreo("PENDIENTE");
                r.setMensaje("No se pudo reintentar el registro remoto.");
                r.setDetalleError(detalle(e));
                resultados.add(r);
            }
        }

        return resultados;
    }

    public RegistroRemotoReporteForense obtenerUltimoPendiente() {
        return dao.obtenerUltimoPendiente();
    }

    public boolean esCorreoValido(String correo) {
        String normalizado = normalizarCorreo(correo);

        // Normalizes first, so surrounding spaces and upper case do not fail the check. 254
        // characters is the longest accepted address.
        return !normalizado.isEmpty()
                && normalizado.length() <= 254
                && PATRON_CORREO.matcher(normalizado).matches();
    }

    /**
     * Builds the result only from the stored record. Nothing is re-sent and no receipt is
     * rewritten, while the configured flag still reflects the current settings.
     */
    private ResultadoRegistroRemotoForense convertirResultadoExistente(
            RegistroRemotoReporteForense registro,
            DatosRegistroRemotoReporte datos
    ) {
        ResultadoRegistroRemotoForense r = new ResultadoRegistroRemotoForense();
        r.setConfigurado(estaConfigurado());
        r.setIdReporte(datos.getIdReporte());
        r.setIdRegistroLocal(registro.getIdRegistroLocal());
        r.setRequestId(registro.getRequestId());
        r.setCorreoDestino(registro.getCorreoDestino());
        r.setEstadoRegistroRemoto(registro.getEstadoRegistroRemoto());
        r.setEstadoCorreo(registro.getEstadoCorreo());
        r.setIdRegistroRemoto(registro.getIdRegistroRemoto());
        r.setFechaHoraServidor(registro.getFechaHoraServidor());
        r.setCompleto(registro.estaCompleto());
        r.setDetalleError(registro.getDetalleError());
        r.setHashComprobanteSha256(registro.getHashComprobanteSha256());

        // A blank stored path means no receipt was saved, so the result's receipt file is left
        // unset.
        if (!registro.getRutaComprobante().isBlank()) {
            r.setComprobante(Path.of(registro.getRutaComprobante()).toFile());
        }

        r.setMensaje(registro.estaCompleto()
                ? "El reporte ya estaba registrado y notificado correctamente."
                : "El reporte conserva un registro remoto pendiente.");

        return r;
    }

    /**
     * Sends the cleaned-up destination address, not the raw caller value.
     */
    private SolicitudRegistroRemotoForense construirSolicitud(
            DatosRegistroRemotoReporte datos,
            String requestId,
            String correoDestino
    ) {
        SolicitudRegistroRemotoForense s = new SolicitudRegistroRemotoForense();
        s.setRequestId(requestId);
        // The timestamp and nonce are new on every call, so each retry is a distinct request even
        // though the request id stays the same.
        s.setTimestampUtc(Instant.now().toString());
        s.setNonce(UUID.randomUUID().toString());
        s.setUuidReporte(datos.getUuidReporte());
        s.setUuidSesion(datos.getUuidSesion());
        s.setCuiIndex(datos.getCuiIndex());
        s.setIdLicencia(datos.getIdLicencia());
        s.setVersionBeldelor(datos.getVersionBeldelor());
        s.setFechaHoraEmision(datos.getFechaHoraEmision());
        s.setHashZipSha256(datos.getHashZipSha256());
        s.setTamanoZipBytes(datos.getTamanoZipBytes());
        s.setHashDatasetFinal(datos.getHashDatasetFinal());
        s.setHashOperacionesFinal(datos.getHashOperacionesFinal());
        s.setHashRegistroEmisionSha256(datos.getHashRegistroEmisionSha256());
        s.setCorreoDestino(correoDestino);

        return s;
    }

    /**
     * Name-based UUID from a fixed prefix, the report UUID and the ZIP hash. A different ZIP hash
     * for the same report gives a different id.
     */
    private String construirRequestId(DatosRegistroRemotoReporte datos) {
        String base = "BELDELOR_REMOTE_REQUEST_V1|"
                + datos.getUuidReporte()
                + "|"
                + datos.getHashZipSha256();

        return UUID.nameUUIDFromBytes(base.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Checks only stored values. The ZIP file itself is checked later by verificarZipControlado.
     */
    private void validarDatosReporte(DatosRegistroRemotoReporte datos) {
        if (!"EMITIDO".equalsIgnoreCase(datos.getEstadoEmision())) {
            throw new IllegalStateException("El registro remoto solo puede realizarse para un paquete EMITIDO.");
        }

        if (datos.getUuidReporte().isBlank() || datos.getUuidSesion().isBlank()) {
            throw new IllegalStateException("El reporte no posee UUID de reporte o sesión.");
        }

        validarHash(datos.getHashZipSha256(), "ZIP");
        validarHash(datos.getHashDatasetFinal(), "dataset final");
        validarHash(datos.getHashOperacionesFinal(), "operaciones finales");
        validarHash(datos.getHashRegistroEmisionSha256(), "registro local de emisión");

        // A size of zero is rejected along with negative sizes.
        if (datos.getTamanoZipBytes() <= 0) {
            throw new IllegalStateException("El reporte no posee un tamaño de ZIP válido.");
        }
    }

    /**
     * Guards against sending a hash that no longer matches the file on disk. The stored hash is
     * compared case-insensitively with a new hash of the copy.
     */
    private void verificarZipControlado(DatosRegistroRemotoReporte datos) {
        if (datos.getRutaZipControlada().isBlank()) {
            throw new IllegalStateException("El reporte no posee una copia controlada del ZIP.");
        }

        Path zip = Path.of(datos.getRutaZipControlada());

        if (!Files.exists(zip) || !Files.isRegularFile(zip)) {
            throw new IllegalStateException("No se encontró la copia controlada del ZIP.");
        }

        String obtenido = integridad.calcularHashArchivo(zip);

        if (!obtenido.equalsIgnoreCase(datos.getHashZipSha256())) {
            throw new IllegalStateException("La copia controlada del ZIP no conserva el SHA-256 registrado.");
        }
    }

    /**
     * Writes the receipt beside the controlled ZIP. Any I/O or serialization failure is rethrown
     * unchecked, after the remote side has already confirmed.
     */
    private Path crearComprobante(
            DatosRegistroRemotoReporte datos,
            SolicitudRegistroRemotoForense solicitud,
            ResultadoClienteRegistroRemotoForense respuestaCliente
    ) {
        try {
            Path zip = Path.of(datos.getRutaZipControlada());
            // Receipts go into a subfolder next to the controlled ZIP, which is created if
            // missing.
            Path carpeta = zip.getParent().resolve("Comprobantes_Remotos");
            Files.createDirectories(carpeta);

            // Named by report UUID, so a later confirmed run for the same report writes to the
            // same file.
            Path destino = carpeta.resolve(datos.getUuidReporte() + ".registro-remoto.json");
            RespuestaRegistroRemotoForense respuesta = respuestaCliente.getRespuesta();

            // Insertion order fixes the JSON key order, so the same inputs give the same bytes and
            // the same hash.
            LinkedHashMap<String, Object> comprobante = new LinkedHashMap<>();
            comprobante.put("version", "BELDELOR_COMPROBANTE_REMOTO_V1");
            comprobante.put("request_id", solicitud.getRequestId());
            comprobante.put("uuid_reporte", solicitud.getUuidReporte());
            comprobante.put("uuid_sesion", solicitud.getUuidSesion());
            comprobante.put("hash_zip_sha256", solicitud.getHashZipSha256());
            comprobante.put("tamano_zip_bytes", solicitud.getTamanoZipBytes());
            comprobante.put("correo_destino", solicitud.getCorreoDestino());
            comprobante.put("hash_solicitud_sha256", respuestaCliente.getHashSolicitudSha256());
            comprobante.put("firma_solicitud_hmac", respuestaCliente.getFirmaSolicitudHmac());
            comprobante.put("hash_respuesta_sha256", respuestaCliente.getHashRespuestaSha256());
            comprobante.put("firma_respuesta_hmac", respuestaCliente.getFirmaRespuestaHmac());
            comprobante.put("estado_registro", respuesta == null ? "" : respuesta.getEstadoRegistro());
            comprobante.put("id_registro_remoto", respuesta == null ? "" : respuesta.getIdRegistroRemoto());
            comprobante.put("fecha_hora_servidor", respuesta == null ? "" : respuesta.getFechaHoraServidor());
            comprobante.put("estado_correo", respuesta == null ? "" : respuesta.getEstadoCorreo());
            comprobante.put("respuesta_servidor", respuestaCliente.getCuerpoRespuesta());

            mapper.writeValue(destino.toFile(), comprobante);
            return destino;

        } catch (Exception e) {
            throw new RuntimeException("El hash fue registrado, pero no se pudo crear el comprobante local.", e);
        }
    }

    private void validarHash(String hash, String nombre) {
        // Exactly 64 hexadecimal characters in any case. A 63-character string, or one containing
        // g, fails.
        if (hash == null || !hash.matches("(?i)^[0-9a-f]{64}$")) {
            throw new IllegalStateException("El SHA-256 de " + nombre + " no es válido.");
        }
    }

    /**
     * Null becomes the empty string, which esCorreoValido then rejects.
     */
    private String normalizarCorreo(String correo) {
        return correo == null ? "" : correo.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the trimmed value, for example " ENVIADO " becomes ENVIADO. A null or all-space
     * value gives the default.
     */
    private String valorO(String valor, String defecto) {
        return valor == null || valor.trim().isEmpty() ? defecto : valor.trim();
    }

    private String ahoraLocal() {
        return LocalDateTime.now().format(FECHA_HORA_LOCAL);
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, for
     * example NullPointerException.
     */
    private String detalle(Exception e) {
        if (e == null) {
            return "Error no identificado.";
        }

        String mensaje = e.getMessage();
        return mensaje == null || mensaje.isBlank() ? e.getClass().getSimpleName() : mensaje.trim();
    }
}
