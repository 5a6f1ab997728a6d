/*
 * Documents a confirmed import batch as one forensic inventory operation. `registrar` first checks
 * for forensic mode and an active, verified dataset session. It then expands every monitor entry
 * into a set of regular files, walking folders recursively. Each file is hashed through the
 * inventory service and receives the monitor state of its own entry; files reached only through a
 * folder are marked PENDIENTE. A parent source with a combined SHA-256 of the children, a
 * preparation and a SIN_CAMBIOS result go to the traceability service. The returned operation id
 * is then recorded as the batch inventory state in the forensic mode service.
 */
package Servicios;

import Modelo.ClaseFuenteForense;
import Modelo.ConfiguracionFuenteForense;
import Modelo.ContextoLoteImportacion;
import Modelo.EntradaMonitorImportacion;
import Modelo.EstadoFuenteForense;
import Modelo.EstadoMonitorImportacion;
import Modelo.FuenteForense;
import Modelo.PreparacionImportacionForense;
import Modelo.RegistroOperacionImportacionForense;
import Modelo.ResultadoImportacionForense;
import Modelo.SesionModoForense;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Vincula la documentación forense con el proceso existente de importación de
 * resultados. Un lote confirmado puede contener archivos incorporados,
 * omitidos y errores; por eso se documenta como una operación integral de
 * inventario y no como una incorporación uniforme de fuentes.
 * <p>
 * La trazabilidad de cada archivo hijo se limita al estado real aportado por el
 * monitor. Cuando una carpeta fue importada de forma recursiva y no existe una
 * entrada individual por cada hijo, los hijos permanecen como evidencia
 * documental pendiente de confirmación de procesamiento: no se les atribuyen
 * operaciones, registros ni determinaciones inventadas.
 */
public final class ServicioInventarioLoteImportacionForense {

    /**
     * One timestamp is formatted once per call, so the children, the parent and the preparation
     * all carry the identical string.
     */
    private static final DateTimeFormatter FECHA =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final ServicioModoForense modo = new ServicioModoForense();
    private final ServicioInventarioForense inventario = new ServicioInventarioForense();
    private final ServicioTrazabilidadImportacionForense trazabilidad =
            new ServicioTrazabilidadImportacionForense();

    /**
     * Convenience overload that supplies a fixed default for the requested module, which ends up
     * only in each child's technical data.
     */
    public RegistroOperacionImportacionForense registrar(ContextoLoteImportacion contexto) {
        return registrar(contexto, "LLAMADAS_SMS_GPRS");
    }

    public RegistroOperacionImportacionForense registrar(
            ContextoLoteImportacion contexto,
            String moduloSolicitado
    ) {
        // Returns null rather than throwing when there is no context or forensic mode is off, so
        // callers must read null as "nothing was documented".
        if (contexto == null || !contexto.isModoForense()) {
            return null;
        }
        ServicioModoForense.EstadoDatasetVerificado estadoDataset =
                modo.verificarYObtenerEstadoDatasetSesionActiva();
        if (estadoDataset == null || !estadoDataset.isActivo()
                || estadoDataset.getSesion() == null) {
            throw new IllegalStateException(
                    "No se puede documentar el lote sin una sesión forense activa y verificada.");
        }

        SesionModoForense sesion = estadoDataset.getSesion();
        String fechaHora = LocalDateTime.now().format(FECHA);
        // The record count and hash taken before the operation go unchanged into every child and
        // into the preparation; the result later declares 0 imported records, because the
        // operation only documents the batch.
        int registrosAntes = estadoDataset.getCantidadRegistros();
        String hashAntes = estadoDataset.getHashDataset();
        List<EntradaMonitorImportacion> entradas = contexto.obtenerEntradas();

        // porRuta holds only entries whose source is a single file, keyed the same way as
        // archivos; a later lookup miss is what marks a file as having no individual confirmation.
        // Both maps keep insertion order, so children follow entry order.
        Map<String, EntradaMonitorImportacion> porRuta = new LinkedHashMap<>();
        Map<String, File> archivos = new LinkedHashMap<>();
        for (EntradaMonitorImportacion entrada : entradas) {
            File fuente = entrada.getFuente();
            if (fuente == null) {
                continue;
            }
            if (fuente.isFile()) {
                String clave = clave(fuente);
                // putIfAbsent keeps the first File seen for a key, while put keeps the last entry,
                // so when two entries name the same file the later entry's state wins.
                archivos.putIfAbsent(clave, fuente);
                porRuta.put(clave, entrada);
            } else if (fuente.isDirectory()) {
                // Files.walk also yields the root and subfolders, so only regular files are kept,
                // sorted by path string for a stable order. A file already listed directly keeps a
                // single child, and it still takes its direct entry's state through porRuta. Any
                // failure during the walk aborts the whole call, so a partial folder inventory is
                // never recorded.
                try (Stream<Path> paths = Files.walk(fuente.toPath())) {
                    paths.filter(Files::isRegularFile)
                            .sorted(Comparator.comparing(Path::toString))
                            .forEach(p -> archivos.putIfAbsent(clave(p.toFile()), p.toFile()));
                } catch (Exception ex) {
                    throw new IllegalStateException(
                            "No se pudo inventariar completamente la carpeta "
                                    + fuente.getAbsolutePath(), ex);
                }
            }
        }
        // Entries whose source is null, or is neither a file nor a directory, are skipped silently
        // above, so a batch made only of such entries stops here.
        if (archivos.isEmpty()) {
            throw new IllegalStateException(
                    "El lote no contiene archivos identificables para su inventario forense.");
        }

        ConfiguracionFuenteForense configuracion = new ConfiguracionFuenteForense();
        configuracion.setTipoFuente("INVENTARIO_LOTE_IMPORTACION");
        configuracion.setDescripcionPublica("Inventario completo de lote de importación");
        configuracion.setCodigoAdaptador("BELDELOR-15DE");
        configuracion.setAtomicidadGeneral(false);

        List<FuenteForense> hijas = new ArrayList<>();
        int incorporados = 0;
        int omitidos = 0;
        int rechazados = 0;
        int errores = 0;
        int cancelados = 0;
        int sinConfirmacionIndividual = 0;
        long registrosConfirmados = 0L;

        int carpetasIncorporadas = 0;
        long registrosReportadosPorCarpetas = 0L;
        // Folder totals count only COMPLETADO folder entries. They appear in the summary but are
        // never split among the children, because nothing ties them to individual files.
        for (EntradaMonitorImportacion e : entradas) {
            if (e.getFuente() != null && e.getFuente().isDirectory()
                    && e.getEstado() == EstadoMonitorImportacion.COMPLETADO) {
                carpetasIncorporadas++;
                registrosReportadosPorCarpetas += e.getRegistros();
            }
        }

        for (Map.Entry<String, File> item : archivos.entrySet()) {
            File archivo = item.getValue();
            // Checked again because a file can vanish or lose permissions between listing and
            // hashing; one inaccessible file aborts the entire operation.
            if (!archivo.isFile() || !archivo.canRead()) {
                throw new IllegalStateException(
                        "Archivo no accesible al inventariar: " + archivo.getAbsolutePath());
            }
            FuenteForense hija = inventario.crearFuenteArchivo(
                    sesion, archivo, configuracion, fechaHora, registrosAntes, hashAntes);
            // Requires exactly 64 hexadecimal characters, the hex form of a SHA-256 digest; any
            // other value stops the batch instead of storing a child without a usable identity.
            if (!hija.getHashSha256().matches("[0-9a-fA-F]{64}")) {
                throw new IllegalStateException("SHA-256 faltante o inválido para " + archivo.getAbsolutePath());
            }
            EntradaMonitorImportacion entrada = porRuta.get(item.getKey());
            // No entry for this file's key means it came only from a folder walk, so it is treated
            // as PENDIENTE.
            EstadoMonitorImportacion decision = entrada == null ? EstadoMonitorImportacion.PENDIENTE : entrada.getEstado();
            String detalle = entrada == null
                    ? "Archivo contenido en carpeta; no existe confirmación individual de incorporación. No se presume procesado ni omitido."
                    : entrada.getDetalle();
            long registrosEntrada = entrada == null ? 0L : entrada.getRegistros();

            switch (decision) {
                case COMPLETADO:
                    hija.setEstadoProcesamiento(EstadoFuenteForense.PROCESADO);
                    // The child field is an int, so a monitor count of 3,000,000,000 is stored as
                    // 2,147,483,647. registrosConfirmados still adds the full long value.
                    hija.setCantidadRegistrosImportados((int) Math.min(
                            Integer.MAX_VALUE, registrosEntrada));
                    incorporados++;
                    registrosConfirmados += registrosEntrada;
                    break;
                case OMITIDO:
                    hija.setEstadoProcesamiento(EstadoFuenteForense.OMITIDO);
                    omitidos++;
                    break;
                case ERROR:
                    hija.setEstadoProcesamiento(EstadoFuenteForense.ERROR);
                    errores++;
                    break;
                case RECHAZADO:
                    hija.setEstadoProcesamiento(EstadoFuenteForense.RECHAZADO);
                    rechazados++;
                    break;
                case CANCELADO:
                    hija.setEstadoProcesamiento(EstadoFuenteForense.CANCELADO);
                    cancelados++;
                    break;
                // Catches PENDIENTE and any monitor state not listed above, and counts them all as
                // lacking individual confirmation.
                default:
                    hija.setEstadoProcesamiento(EstadoFuenteForense.PENDIENTE);
                    sinConfirmacionIndividual++;
                    break;
            }
            hija.setTipoFuente(entrada == null ? "ARCHIVO_CONTENIDO" : entrada.getTipo());
            hija.setDescripcionPublica("Archivo individual inventariado en lote");
            hija.setResultadoProcesamiento("ESTADO_MONITOR=" + decision.name() + "; " + detalle);
            hija.setDatosTecnicos("modulo_solicitado=" + moduloSolicitado
                    + "; identidad_documental=" + hija.getHashSha256()
                    + "; hash_calculado_al_cierre_del_lote=SI"
                    + "; fecha_hora_ultimo_estado=" + (entrada == null ? "NO_DISPONIBLE" : entrada.getFechaHoraUltimoEstado())
                    + "; decision=" + decision.name()
                    + "; registros_monitor=" + registrosEntrada
                    + "; origen=lote_15DE");
            // Worked example: for folder entry /casos/lote and file /casos/lote/a/b.txt this
            // yields "lote/a/b.txt". A file under no folder entry gets its bare name.
            hija.setRutaRelativa(rutaEnLote(archivo, entradas));
            hijas.add(hija);
        }

        FuenteForense principal = new FuenteForense();
        principal.setIdSesion(sesion.getIdSesion());
        principal.setClaseFuente(ClaseFuenteForense.CARPETA);
        principal.setTipoFuente("INVENTARIO_LOTE_IMPORTACION");
        principal.setDescripcionPublica(
                "Operación integral de importación: incorporados, omitidos, errores y cancelados");
        principal.setNombreFuente("LOTE_IMPORTACION_" + fechaHora.replace(' ', '_').replace(':', '-'));
        principal.setRutaOriginal("CONJUNTO_DE_FUENTES_SELECCIONADAS");
        principal.setFechaHoraInicio(fechaHora);
        principal.setFechaHoraRegistro(fechaHora);
        principal.setFormatoContenedor("LOTE_MULTIFUENTE");
        principal.setCodigoAdaptador("BELDELOR-15DE");
        // Computed only after every child's state is set, because the state name is part of each
        // hashed line.
        principal.setHashConjuntoSha256(hashInventario(hijas));
        principal.setCantidadArchivosEncontrados(hijas.size());
        String resumen = "Inventario de " + hijas.size() + " archivos; incorporados=" + incorporados
                + "; omitidos=" + omitidos + "; rechazados=" + rechazados + "; errores=" + errores
                + "; cancelados=" + cancelados + "; sin_confirmacion_individual="
                + sinConfirmacionIndividual
                + "; registros_confirmados_archivos=" + registrosConfirmados
                + "; carpetas_procesadas=" + carpetasIncorporadas
                + "; registros_reportados_por_carpetas=" + registrosReportadosPorCarpetas
                + "; los registros de carpeta no se atribuyen a hijos sin evidencia individual; operación documental SIN_CAMBIOS; las fuentes importadas conservan sus operaciones propias.";
        principal.setResultadoProcesamiento(resumen);
        principal.setDatosTecnicos(resumen);

        PreparacionImportacionForense prep = new PreparacionImportacionForense();
        prep.setActiva(true);
        prep.setSesion(sesion);
        prep.setFuentePrincipal(principal);
        prep.setFuentesHijas(hijas);
        prep.setFechaHoraInicio(fechaHora);
        prep.setCantidadRegistrosAntes(registrosAntes);
        prep.setHashDatasetAntes(hashAntes);
        prep.setAtomicidadGeneral(false);

        ResultadoImportacionForense resultado = new ResultadoImportacionForense();
        // Any file not incorporated makes the whole result PARCIAL. For example, 10 files with 9
        // COMPLETADO and 1 PENDIENTE gives PARCIAL.
        resultado.setEstado(omitidos + rechazados + errores + cancelados + sinConfirmacionIndividual > 0
                ? EstadoFuenteForense.PARCIAL : EstadoFuenteForense.PROCESADO);
        resultado.setModoIncorporacion("SIN_CAMBIOS");
        resultado.setCantidadRegistrosImportados(0);
        resultado.setCantidadArchivosProcesados(incorporados);
        // The ignored count merges omitted, cancelled and unconfirmed files, so it is not the same
        // as the omitidos value in the summary.
        resultado.setCantidadArchivosIgnorados(omitidos + cancelados + sinConfirmacionIndividual);
        resultado.setCantidadArchivosRechazados(rechazados);
        resultado.setCantidadArchivosError(errores);
        resultado.setResultado(resumen);
        resultado.setDatosTecnicos(resumen);

        RegistroOperacionImportacionForense registro =
                trazabilidad.registrarExito(prep, resultado);
        // The batch is marked CONFIRMADO only after a positive operation id comes back; otherwise
        // the method throws and no inventory state is written.
        if (registro == null || registro.getIdOperacion() <= 0) {
            throw new IllegalStateException(
                    "No se confirmó la operación del inventario forense.");
        }
        modo.registrarEstadoInventarioLote15DE(contexto.getUuidInventarioForense15DE(),
                "CONFIRMADO",
                "Inventario individual confirmado; id_operacion=" + registro.getIdOperacion()
                        + "; id_fuente=" + registro.getIdFuentePrincipal()
                        + "; archivos=" + hijas.size());
        return registro;
    }

    /**
     * The key is the absolute path with forward slashes, lower-cased with Locale.ROOT, so paths
     * differing only in letter case or separator collapse to one file.
     */
    private static String clave(File f) {
        return f.getAbsolutePath().replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    private static String rutaEnLote(
            File archivo,
            List<EntradaMonitorImportacion> entradas
    ) {
        // Normalizing removes "." and ".." before comparing. Path.startsWith matches whole name
        // components, so base "lote" does not match "lote2". The first matching folder entry
        // decides the prefix.
        Path p = archivo.toPath().toAbsolutePath().normalize();
        for (EntradaMonitorImportacion e : entradas) {
            File f = e.getFuente();
            if (f != null && f.isDirectory()) {
                Path base = f.toPath().toAbsolutePath().normalize();
                if (p.startsWith(base)) {
                    return f.getName() + "/" + base.relativize(p).toString().replace('\\', '/');
                }
            }
        }
        return archivo.getName();
    }

    /**
     * Each child adds "rutaOriginal|hash|state" plus a newline, in list order, so reordering
     * children or changing any state changes the fingerprint. The result is 64 lowercase hex
     * characters.
     */
    private static String hashInventario(List<FuenteForense> hijas) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (FuenteForense f : hijas) {
                String linea = f.getRutaOriginal() + "|" + f.getHashSha256() + "|"
                        + f.getEstadoProcesamiento().name() + "\n";
                md.update(linea.getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder sb = new StringBuilder(64);
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception ex) {
            throw new IllegalStateException("No se pudo calcular la huella del inventario.", ex);
        }
    }
}
