/*
 * Builds FuenteForense records for a single imported file or for a folder and each file inside it,
 * filling the session, configuration, host and user data shared by all records through crearBase.
 * A file gets its own SHA-256; a folder gets a logical set hash, a total size and one child record
 * per file found recursively, each with its own hash and a path relative to the folder. Inputs are
 * checked before anything is built, and the folder result is returned as an InventarioCarpeta
 * pairing the main record with its children.
 */
package Servicios;

import Modelo.ClaseFuenteForense;
import Modelo.ConfiguracionFuenteForense;
import Modelo.EstadoFuenteForense;
import Modelo.FuenteForense;
import Modelo.SesionModoForense;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Inventario forense de OTRAS FUENTES.
 *
 * <p>Toda fuente importada queda registrada con hash SHA-256, metadatos
 * técnicos y trazabilidad de sesión. Los archivos de una carpeta se
 * conservan como subfuentes con hash propio.</p>
 */
public class ServicioInventarioForense {
    private static final DateTimeFormatter FORMATO_FECHA_HORA =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Computes file hashes, the folder's logical hash and the recursive file list.
     */
    private final ServicioHashForense servicioHashForense;

    public ServicioInventarioForense() {
        this.servicioHashForense = new ServicioHashForense();
    }

    public FuenteForense crearFuenteArchivo(SesionModoForense sesion,
                                            File archivo,
                                            ConfiguracionFuenteForense configuracion,
                                            String fechaHoraInicio,
                                            int cantidadRegistrosAntes,
                                            String hashDatasetAntes) {
        // Validation runs before crearBase, which reads the session id without its own null check.
        validarArchivo(archivo);
        validarSesion(sesion);

        FuenteForense fuente = crearBase(sesion, configuracion, fechaHoraInicio,
                cantidadRegistrosAntes, hashDatasetAntes);
        fuente.setClaseFuente(ClaseFuenteForense.ARCHIVO);
        fuente.setNombreFuente(archivo.getName());
        fuente.setRutaOriginal(archivo.getAbsolutePath());
        fuente.setRutaRelativa(archivo.getName());
        fuente.setExtension(obtenerExtension(archivo));
        fuente.setTamanoBytes(archivo.length());
        fuente.setFechaModificacion(formatearModificacion(archivo));
        // A hash failure here propagates to the caller, whereas inside a folder it only marks that
        // child as ERROR.
        fuente.setHashSha256(servicioHashForense.calcularSha256Archivo(archivo));
        // A single file has no set hash; the empty string distinguishes it from a folder record.
        fuente.setHashConjuntoSha256("");
        fuente.setCantidadArchivosEncontrados(1);
        fuente.setCantidadArchivosAdmitidos(1);

        return fuente;
    }

    public InventarioCarpeta crearFuenteCarpeta(SesionModoForense sesion,
                                                File carpeta,
                                                ConfiguracionFuenteForense configuracion,
                                                String fechaHoraInicio,
                                                int cantidadRegistrosAntes,
                                                String hashDatasetAntes) {
        validarCarpeta(carpeta);
        validarSesion(sesion);

        FuenteForense principal = crearBase(sesion, configuracion, fechaHoraInicio,
                cantidadRegistrosAntes, hashDatasetAntes);
        principal.setClaseFuente(ClaseFuenteForense.CARPETA);
        principal.setNombreFuente(carpeta.getName());
        principal.setRutaOriginal(carpeta.getAbsolutePath());
        // The folder is the root, so its relative path is empty; children are expressed relative
        // to it.
        principal.setRutaRelativa("");
        principal.setExtension("");
        principal.setFechaModificacion(formatearModificacion(carpeta));
        principal.setHashSha256("");
        principal.setHashConjuntoSha256(servicioHashForense.calcularHashLogicoCarpeta(carpeta));

        List<File> archivos = servicioHashForense.listarArchivosRecursivos(carpeta);
        List<FuenteForense> hijas = new ArrayList<>();
        long totalBytes = 0L;
        // Normalized absolute root so relativize works with relative or dotted input paths.
        Path raiz = carpeta.toPath().toAbsolutePath().normalize();

        for (File archivo : archivos) {
            FuenteForense hija = crearBase(sesion, configuracion, fechaHoraInicio,
                    cantidadRegistrosAntes, hashDatasetAntes);
            hija.setClaseFuente(ClaseFuenteForense.ARCHIVO);
            hija.setTipoFuente("ARCHIVO_CONTENIDO");
            hija.setDescripcionPublica("Archivo contenido en fuente estructurada");
            hija.setNombreFuente(archivo.getName());
            hija.setRutaOriginal(archivo.getAbsolutePath());
            // Example: root /casos/c1 and file /casos/c1/sub/a.txt give sub/a.txt; backslashes
            // become slashes so Windows paths look the same.
            hija.setRutaRelativa(raiz.relativize(
                    archivo.toPath().toAbsolutePath().normalize()).toString()
                    .replace('\\', '/'));
            hija.setExtension(obtenerExtension(archivo));
            hija.setTamanoBytes(archivo.length());
            hija.setFechaModificacion(formatearModificacion(archivo));
            // One unreadable file does not abort the inventory: the child keeps an empty hash and
            // records the error.
            try {
                hija.setHashSha256(servicioHashForense.calcularSha256Archivo(archivo));
            } catch (Exception e) {
                hija.setHashSha256("");
                hija.setEstadoProcesamiento(EstadoFuenteForense.ERROR);
                hija.setResultadoProcesamiento("No se pudo calcular el hash SHA-256 del archivo.");
            }
            // Each file's size is added, whatever happened to its hash; max keeps a negative value
            // from lowering the total.
            totalBytes += Math.max(0L, archivo.length());
            hijas.add(hija);
        }

        principal.setTamanoBytes(totalBytes);
        // Counts every child, including those marked ERROR.
        principal.setCantidadArchivosEncontrados(hijas.size());
        return new InventarioCarpeta(principal, hijas);
    }

    private FuenteForense crearBase(SesionModoForense sesion,
                                    ConfiguracionFuenteForense configuracion,
                                    String fechaHoraInicio,
                                    int cantidadRegistrosAntes,
                                    String hashDatasetAntes) {
        // A null configuration falls back to a default one, so every record still gets type and
        // adapter fields.
        ConfiguracionFuenteForense cfg = configuracion == null
                ? new ConfiguracionFuenteForense()
                : configuracion;

        FuenteForense fuente = new FuenteForense();
        fuente.setIdSesion(sesion.getIdSesion());
        fuente.setTipoFuente(cfg.getTipoFuente());
        fuente.setFormatoContenedor(cfg.getFormatoContenedor());
        fuente.setMecanismoProcesamiento(cfg.getMecanismoProcesamiento());
        fuente.setFamiliaFormato(cfg.getFamiliaFormato());
        fuente.setDescripcionPublica(cfg.getDescripcionPublica());
        fuente.setCodigoAdaptador(cfg.getCodigoAdaptador());
        fuente.setVersionAdaptador(cfg.getVersionAdaptador());
        fuente.setModoAdaptacion(cfg.getModoAdaptacion());
        // Records start PENDIENTE; start and registration times are both set to the start time
        // given by the caller.
        fuente.setEstadoProcesamiento(EstadoFuenteForense.PENDIENTE);
        fuente.setFechaHoraInicio(fechaHoraInicio);
        fuente.setFechaHoraRegistro(fechaHoraInicio);
        fuente.setCantidadRegistrosAntes(cantidadRegistrosAntes);
        fuente.setHashDatasetAntes(hashDatasetAntes);
        fuente.setCausaSesion(sesion.getNumeroCausaExpediente());
        fuente.setUsuarioSistema(obtenerUsuarioSistema());
        fuente.setEquipo(obtenerEquipo());
        return fuente;
    }

    /**
     * Returns the part after the last dot, trimmed and in upper case: informe.pdf gives PDF,
     * archivo. and sin_punto give an empty string, and .bashrc gives BASHRC.
     */
    private String obtenerExtension(File archivo) {
        String nombre = archivo == null ? "" : archivo.getName();
        int punto = nombre.lastIndexOf('.');
        if (punto < 0 || punto == nombre.length() - 1) {
            return "";
        }
        return nombre.substring(punto + 1).trim().toUpperCase(Locale.ROOT);
    }

    private String formatearModificacion(File archivo) {
        // A lastModified of zero or less means no usable time, so the field is left empty.
        if (archivo == null || archivo.lastModified() <= 0L) {
            return "";
        }
        LocalDateTime fecha = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(archivo.lastModified()),
                ZoneId.systemDefault());
        return fecha.format(FORMATO_FECHA_HORA);
    }

    /**
     * Falls back to No identificado when the JVM user name is missing or blank.
     */
    private String obtenerUsuarioSistema() {
        String usuario = System.getProperty("user.name");
        return usuario == null || usuario.trim().isEmpty()
                ? "No identificado"
                : usuario.trim();
    }

    /**
     * Any failure resolving the local host name, or a blank name, yields No identificado rather
     * than stopping the import.
     */
    private String obtenerEquipo() {
        try {
            String host = InetAddress.getLocalHost().getHostName();
            return host == null || host.trim().isEmpty()
                    ? "No identificado"
                    : host.trim();
        } catch (Exception e) {
            return "No identificado";
        }
    }

    /**
     * Missing paths and directories are refused with IllegalArgumentException; a bad session uses
     * IllegalStateException instead.
     */
    private void validarArchivo(File archivo) {
        if (archivo == null || !archivo.exists() || !archivo.isFile()) {
            throw new IllegalArgumentException("El archivo seleccionado no es válido.");
        }
    }

    private void validarCarpeta(File carpeta) {
        if (carpeta == null || !carpeta.exists() || !carpeta.isDirectory()) {
            throw new IllegalArgumentException("La carpeta seleccionada no es válida.");
        }
    }

    private void validarSesion(SesionModoForense sesion) {
        if (sesion == null || sesion.getIdSesion() == null) {
            throw new IllegalStateException("No existe una sesión forense válida para registrar la fuente.");
        }
    }

    /**
     * Holds the folder's main record and its per-file children as returned by crearFuenteCarpeta.
     */
    public static final class InventarioCarpeta {
        private final FuenteForense fuentePrincipal;
        private final List<FuenteForense> fuentesHijas;

        public InventarioCarpeta(FuenteForense fuentePrincipal,
                                 List<FuenteForense> fuentesHijas) {
            this.fuentePrincipal = fuentePrincipal;
            // A null list becomes an empty one so callers can iterate without checks; a non-null
            // list is kept as passed, not copied.
            this.fuentesHijas = fuentesHijas == null ? new ArrayList<>() : fuentesHijas;
        }

        public FuenteForense getFuentePrincipal() {
            return fuentePrincipal;
        }

        public List<FuenteForense> getFuentesHijas() {
            return fuentesHijas;
        }
    }
}
