/*
 * Saves, loads and lists universal-import configurations as flat java.util.Properties files with
 * the .beldelor-import extension. Writing runs guardarEnRepositorioLocal or guardar, then
 * serializar, which flattens the object into plain keys, with every list stored as a prefix.count
 * key plus prefix.N.field keys. Reading runs cargar, which checks the format marker and file
 * version and then rebuilds each part through the leer helpers by walking those counts. Both
 * directions call the model's validar(), so an inconsistent configuration is neither written nor
 * returned. The parsing helpers never throw on a missing or malformed value; they fall back to a
 * per-key default instead.
 */
package Servicios;

import Modelo.CampoImportacionUniversal;
import Modelo.ConfiguracionHojaImportacionUniversal;
import Modelo.ConfiguracionImportacionUniversal;
import Modelo.MapeoCampoImportacion;
import Modelo.ModoClasificacionAbonadosImportacion;
import Modelo.ReglaEquivalenciaImportacion;
import Modelo.ReglaTemporalImportacion;
import Modelo.RelacionHojasImportacionUniversal;
import Modelo.RolHojaImportacionUniversal;
import Modelo.TipoFuenteImportacionUniversal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Persistencia de configuraciones del importador universal.
 *
 * <p>Formato: archivo Properties simple con extensión propia .beldelor-import.
 * Se escribe la versión de archivo 2, que incluye la configuración de varias hojas.
 * La lectura acepta archivos de versión 1 y 2.</p>
 */
public class ServicioConfiguracionesImportacion {

    /**
     * Extension without its leading dot. The file filter, the default file name and
     * asegurarExtension spell ".beldelor-import" as a literal, so the constant and those literals
     * must stay equal.
     */
    public static final String EXTENSION = "beldelor-import";

    /**
     * Written as the "formato" value of every file and compared exactly by cargar, which rejects
     * any file whose marker differs or is missing.
     */
    private static final String PREFIJO = "BELDELOR_IMPORT_CONFIG";
    /**
     * Version written into every file. cargar accepts "1" or "2" and reads a file with no version
     * key as version 1.
     */
    private static final String VERSION_ARCHIVO = "2";

    /**
     * Resolves user.home/BELDELOR/Soporte/ConfiguracionesImportacion and creates any missing
     * folders on every call. createDirectories does nothing when the folder already exists, and it
     * throws when some part of the path exists as a regular file.
     */
    public Path obtenerDirectorioLocal() throws IOException {
        Path directorio = Paths.get(System.getProperty("user.home"), "BELDELOR", "Soporte", "ConfiguracionesImportacion");
        Files.createDirectories(directorio);
        return directorio;
    }

    /**
     * Validates before building the name, so an invalid configuration throws before any path is
     * resolved. guardar validates a second time. Returns the file that was written so callers can
     * show or reopen it.
     */
    public File guardarEnRepositorioLocal(ConfiguracionImportacionUniversal configuracion) throws IOException {
        validarConfiguracion(configuracion);
        // A name such as "Mi config #1" becomes "Mi_config_1", so the file name holds only
        // letters, digits, dots, dashes and underscores.
        String nombre = limpiarNombreArchivo(configuracion.getNombre());
        String id = safe(configuracion.getIdConfiguracion());
        // The file name takes only the first 8 characters of the id, so "a1b2c3d4-e5f6" gives the
        // suffix "a1b2c3d4". A shorter id is used whole, and a blank id leaves
        // "nombre_.beldelor-import". Two configurations with the same cleaned name and the same
        // 8-character prefix overwrite each other.
        String sufijo = id.length() >= 8 ? id.substring(0, 8) : id;
        // The name already ends in the extension, so asegurarExtension inside guardar returns it
        // unchanged.
        File destino = obtenerDirectorioLocal().resolve(nombre + "_" + sufijo + ".beldelor-import").toFile();
        guardar(configuracion, destino);
        return destino;
    }

    /**
     * Writes the configuration to destino, replacing any file already there. A null configuration,
     * a failed validation or a null destination all end in IOException before anything is written.
     */
    public void guardar(ConfiguracionImportacionUniversal configuracion, File destino) throws IOException {
        validarConfiguracion(configuracion);
        if (destino == null) {
            throw new IOException("No se indicó el archivo de configuración.");
        }
        // The destination gets the extension appended when it lacks it, so "datos.txt" is written
        // as "datos.txt.beldelor-import". An existing file at that path is overwritten.
        File finalDestino = asegurarExtension(destino);
        // getParentFile is null for a bare relative name such as "a.beldelor-import". No folder is
        // created then, and the file is written relative to the working directory.
        File parent = finalDestino.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("No se pudo crear la carpeta de destino: " + parent.getAbsolutePath());
        }
        // Serializing before the stream is opened matters because FileOutputStream truncates the
        // file as it opens. Any exception from serializar therefore leaves an existing file
        // untouched.
        Properties p = serializar(configuracion);
        try (FileOutputStream fos = new FileOutputStream(finalDestino)) {
            p.store(fos, "BELDELOR - Configuracion Importador Universal");
        }
    }

    /**
     * Reads a file written by guardar (version 1 or 2) back into a configuration. A missing or
     * non-regular file, a wrong marker, an unknown version or a result that fails validar all
     * throw IOException. Missing keys are filled from the defaults given below.
     */
    public ConfiguracionImportacionUniversal cargar(File archivo) throws IOException {
        // A directory path fails here because isFile is false for it.
        if (archivo == null || !archivo.exists() || !archivo.isFile()) {
            throw new IOException("El archivo de configuración no existe o no es válido.");
        }
        Properties p = new Properties();
        try (FileInputStream fis = new FileInputStream(archivo)) {
            p.load(fis);
        }

        // The marker must match exactly, with no trimming or case folding, because equals is
        // applied to the raw property value.
        String formato = p.getProperty("formato", "");
        if (!PREFIJO.equals(formato)) {
            throw new IOException("El archivo no corresponde a una configuración de importación BELDELOR.");
        }
        // An absent key means version 1, so files written before the version key existed still
        // load.
        String versionArchivo = p.getProperty("version_archivo", "1");
        if (!"1".equals(versionArchivo) && !"2".equals(versionArchivo)) {
            throw new IOException("La versión del archivo de configuración no es compatible.");
        }

        // The fresh instance supplies the fallback id and timestamps used at the next steps
        // whenever the file lacks those keys.
        ConfiguracionImportacionUniversal c = new ConfiguracionImportacionUniversal();
        c.setVersionEsquema(entero(p, "version_esquema", 1));
        c.setIdConfiguracion(p.getProperty("id", c.getIdConfiguracion()));
        c.setNombre(p.getProperty("nombre", "Nueva configuración"));
        c.setDescripcion(p.getProperty("descripcion", ""));
        c.setVersionConfiguracion(entero(p, "version_configuracion", 1));
        c.setFechaHoraCreacion(p.getProperty("creacion", c.getFechaHoraCreacion()));
        c.setFechaHoraModificacion(p.getProperty("modificacion", c.getFechaHoraModificacion()));
        // A missing key gives XLS and XLSX. A key that is present but empty gives an empty set,
        // because the default string applies only when the key is absent.
        c.setFormatosPermitidos(leerFormatos(p.getProperty("formatos", "XLS,XLSX")));
        c.setTipoFuente(enumSeguro(TipoFuenteImportacionUniversal.class, p.getProperty("tipo_fuente", "OTRO"), TipoFuenteImportacionUniversal.OTRO));
        c.setModoClasificacionAbonados(enumSeguro(ModoClasificacionAbonadosImportacion.class,
                p.getProperty("clasificacion_abonados", "SIN_CLASIFICACION"),
                ModoClasificacionAbonadosImportacion.SIN_CLASIFICACION));
        c.setNombreHoja(p.getProperty("hoja", ""));
        c.setFilaEncabezados(entero(p, "fila_encabezados", 1));
        c.setFilaInicioDatos(entero(p, "fila_inicio", 2));
        // An empty or missing fila_fin means no end row. A non-numeric value also gives null,
        // because enteroTexto is called with a null default.
        String fin = safe(p.getProperty("fila_fin", ""));
        c.setFilaFinDatos(fin.isEmpty() ? null : enteroTexto(fin, null));
        c.setOmitirFilasVacias(booleano(p, "omitir_vacias", true));
        c.setOmitirFilasInformativas(booleano(p, "omitir_informativas", true));
        // Preview sizes default to the first 25 and the last 10 rows when the keys are absent or
        // not numeric.
        c.setCantidadPrimerasFilasVistaPrevia(entero(p, "preview_inicio", 25));
        c.setCantidadUltimasFilasVistaPrevia(entero(p, "preview_fin", 10));
        c.setConservarValoresOriginales(booleano(p, "conservar_original", true));
        c.setMapeos(leerMapeos(p));
        c.setReglaTemporal(leerReglaTemporal(p));
        c.setReglaDireccion(leerReglaEquivalencia(p, "direccion"));
        c.setReglaTipoEvento(leerReglaEquivalencia(p, "tipo_evento"));
        c.setValoresFijos(leerValoresFijos(p));
        // Sheets and relations are read only when multihoja is true. Otherwise any hojas or
        // relaciones keys in the file are ignored and those lists keep what the constructor set.
        // Version 1 files have no multihoja key and therefore load as single-sheet.
        c.setModoMultihoja(booleano(p, "multihoja", false));
        if (c.isModoMultihoja()) {
            c.setHojas(leerHojas(p));
            c.setRelacionesHojas(leerRelacionesHojas(p));
        }

        // Validation runs on the fully rebuilt object, so values filled in from defaults must pass
        // as well. With errors "a" and "b", the message ends ":\n- a\n- b".
        List<String> errores = c.validar();
        if (!errores.isEmpty()) {
            throw new IOException("La configuración cargada contiene inconsistencias:\n- " + String.join("\n- ", errores));
        }
        return c;
    }

    /**
     * Returns the .beldelor-import files of the local folder, newest first by lastModified. The
     * name test is case-insensitive, so ".BELDELOR-IMPORT" also matches. When listFiles returns
     * null, as it does on an I/O error, the result is an empty list rather than an exception.
     */
    public List<File> listarRepositorioLocal() throws IOException {
        File[] archivos = obtenerDirectorioLocal().toFile().listFiles((dir, name) ->
                name != null && name.toLowerCase().endsWith(".beldelor-import"));
        List<File> salida = new ArrayList<>();
        if (archivos != null) {
            // The comparator puts b before a, so larger modification times come first and the
            // newest file is at index 0.
            Arrays.sort(archivos, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            java.util.Collections.addAll(salida, archivos);
        }
        return salida;
    }

    /**
     * Returns the file unchanged when its name already ends in the extension, ignoring case.
     * Otherwise it appends the extension, so "datos.txt" becomes "datos.txt.beldelor-import". A
     * null input gives null, which guardar rejects earlier.
     */
    public File asegurarExtension(File archivo) {
        if (archivo == null) {
            return null;
        }
        String nombre = archivo.getName().toLowerCase();
        if (nombre.endsWith(".beldelor-import")) {
            return archivo;
        }
        // When there is no parent, new File(null, name) produces a plain relative name.
        return new File(archivo.getParentFile(), archivo.getName() + ".beldelor-import");
    }

    /**
     * Flattens the configuration into string keys. Scalars go under fixed names; lists go under a
     * prefix with a count key and indexed entries, for example "mapeos.count=2", "mapeos.0.campo"
     * and "mapeos.1.columna". Each nested part is written through a helper whose key names match
     * the reader for that part.
     */
    private Properties serializar(ConfiguracionImportacionUniversal c) {
        Properties p = new Properties();
        p.setProperty("formato", PREFIJO);
        p.setProperty("version_archivo", VERSION_ARCHIVO);
        p.setProperty("version_esquema", String.valueOf(c.getVersionEsquema()));
        p.setProperty("id", safe(c.getIdConfiguracion()));
        p.setProperty("nombre", safe(c.getNombre()));
        p.setProperty("descripcion", safe(c.getDescripcion()));
        p.setProperty("version_configuracion", String.valueOf(c.getVersionConfiguracion()));
        p.setProperty("creacion", safe(c.getFechaHoraCreacion()));
        p.setProperty("modificacion", safe(c.getFechaHoraModificacion()));
        p.setProperty("formatos", unirFormatos(c.getFormatosPermitidos()));
        // name() is called directly on both enums, so tipo_fuente and clasificacion_abonados must
        // be non-null when this runs.
        p.setProperty("tipo_fuente", c.getTipoFuente().name());
        p.setProperty("clasificacion_abonados", c.getModoClasificacionAbonados().name());
        p.setProperty("hoja", safe(c.getNombreHoja()));
        p.setProperty("fila_encabezados", String.valueOf(c.getFilaEncabezados()));
        p.setProperty("fila_inicio", String.valueOf(c.getFilaInicioDatos()));
        // A null end row is stored as an empty string, which cargar turns back into null.
        p.setProperty("fila_fin", c.getFilaFinDatos() == null ? "" : String.valueOf(c.getFilaFinDatos()));
        p.setProperty("omitir_vacias", String.valueOf(c.isOmitirFilasVacias()));
        p.setProperty("omitir_informativas", String.valueOf(c.isOmitirFilasInformativas()));
        p.setProperty("preview_inicio", String.valueOf(c.getCantidadPrimerasFilasVistaPrevia()));
        p.setProperty("preview_fin", String.valueOf(c.getCantidadUltimasFilasVistaPrevia()));
        p.setProperty("conservar_original", String.valueOf(c.isConservarValoresOriginales()));

        // The top-level mapping list uses the keys that leerMapeos reads: columna, encabezado,
        // campo, obligatorio, trim and original under "mapeos.N.".
        List<MapeoCampoImportacion> mapeos = c.getMapeos();
        p.setProperty("mapeos.count", String.valueOf(mapeos.size()));
        for (int i = 0; i < mapeos.size(); i++) {
            MapeoCampoImportacion m = mapeos.get(i);
            String base = "mapeos." + i + ".";
            p.setProperty(base + "columna", String.valueOf(m.getIndiceColumna()));
            p.setProperty(base + "encabezado", safe(m.getEncabezadoOrigen()));
            p.setProperty(base + "campo", m.getCampoDestino().name());
            p.setProperty(base + "obligatorio", String.valueOf(m.isObligatorio()));
            p.setProperty(base + "trim", String.valueOf(m.isRecortarEspacios()));
            p.setProperty(base + "original", String.valueOf(m.isConservarValorOriginal()));
        }

        escribirReglaTemporal(p, c.getReglaTemporal());
        escribirReglaEquivalencia(p, "direccion", c.getReglaDireccion());
        escribirReglaEquivalencia(p, "tipo_evento", c.getReglaTipoEvento());

        // The counter advances once per written entry, so fijos.count equals the number of fijos.N
        // groups. IGNORAR keys and empty values are written here, but leerValoresFijos drops them
        // on reading.
        int i = 0;
        for (Map.Entry<CampoImportacionUniversal, String> e : c.getValoresFijos().entrySet()) {
            String base = "fijos." + i + ".";
            p.setProperty(base + "campo", e.getKey().name());
            p.setProperty(base + "valor", safe(e.getValue()));
            i++;
        }
        p.setProperty("fijos.count", String.valueOf(i));

        // The sheet and relation lists are written even when multihoja is false. cargar reads them
        // back only when this flag is true.
        p.setProperty("multihoja", String.valueOf(c.isModoMultihoja()));
        List<ConfiguracionHojaImportacionUniversal> hojas = c.getHojas();
        p.setProperty("hojas.count", String.valueOf(hojas.size()));
        for (int h = 0; h < hojas.size(); h++) {
            ConfiguracionHojaImportacionUniversal hoja = hojas.get(h);
            if (hoja == null) {
                continue;
            }
            // Per-sheet keys nest every part under "hojas.N.", so the first sheet's mappings are
            // counted by "hojas.0.mapeos.count".
            String b = "hojas." + h + ".";
            p.setProperty(b + "activa", String.valueOf(hoja.isActiva()));
            p.setProperty(b + "nombre", safe(hoja.getNombreHoja()));
            // A null role is stored as IGNORAR. A missing rol key, by contrast, is read back as
            // EVENTOS by leerHojas.
            p.setProperty(b + "rol", hoja.getRol() == null ? RolHojaImportacionUniversal.IGNORAR.name() : hoja.getRol().name());
            p.setProperty(b + "fila_encabezados", String.valueOf(hoja.getFilaEncabezados()));
            p.setProperty(b + "fila_inicio", String.valueOf(hoja.getFilaInicioDatos()));
            p.setProperty(b + "fila_fin", hoja.getFilaFinDatos() == null ? "" : String.valueOf(hoja.getFilaFinDatos()));
            p.setProperty(b + "filas_finales_excluir", String.valueOf(hoja.getFilasFinalesExcluir()));
            p.setProperty(b + "celda_abonado", safe(hoja.getCeldaAbonado()));
            escribirMapeosPrefijo(p, b + "mapeos.", hoja.getMapeos());
            escribirValoresFijosPrefijo(p, b + "fijos.", hoja.getValoresFijos());
            // The personalizada flag records whether the sheet has its own time rule. leerHojas
            // reads the temporal keys only when it is true, so a null rule comes back as null
            // rather than as a rule built from defaults.
            if (hoja.getReglaTemporal() != null) {
                p.setProperty(b + "temporal.personalizada", "true");
                escribirReglaTemporalPrefijo(p, b + "temporal.", hoja.getReglaTemporal());
            } else {
                p.setProperty(b + "temporal.personalizada", "false");
            }
        }

        List<RelacionHojasImportacionUniversal> relaciones = c.getRelacionesHojas();
        p.setProperty("relaciones.count", String.valueOf(relaciones.size()));
        for (int r = 0; r < relaciones.size(); r++) {
            RelacionHojasImportacionUniversal relacion = relaciones.get(r);
            if (relacion == null) {
                continue;
            }
            String b = "relaciones." + r + ".";
            p.setProperty(b + "eventos", safe(relacion.getHojaEventos()));
            p.setProperty(b + "referencia", safe(relacion.getHojaReferencia()));
            // Keys are stored as comma-joined enum names without the null and IGNORAR entries,
            // which unirCampos skips.
            p.setProperty(b + "claves_eventos", unirCampos(relacion.getClavesEventos()));
            p.setProperty(b + "claves_referencia", unirCampos(relacion.getClavesReferencia()));
            p.setProperty(b + "obligatoria", String.valueOf(relacion.isCoincidenciaObligatoria()));
            p.setProperty(b + "solo_vacios", String.valueOf(relacion.isCompletarSoloCamposVacios()));
        }
        return p;
    }

    /**
     * Writes a mapping list under the given prefix. A null list writes count 0. A null target
     * field is stored as IGNORAR, and a null entry writes no keys while still taking up its index
     * within the count.
     */
    private void escribirMapeosPrefijo(Properties p, String prefijo, List<MapeoCampoImportacion> mapeos) {
        List<MapeoCampoImportacion> lista = mapeos == null ? Collections.emptyList() : mapeos;
        p.setProperty(prefijo + "count", String.valueOf(lista.size()));
        for (int i = 0; i < lista.size(); i++) {
            MapeoCampoImportacion m = lista.get(i);
            if (m == null) {
                continue;
            }
            String b = prefijo + i + ".";
            p.setProperty(b + "columna", String.valueOf(m.getIndiceColumna()));
            p.setProperty(b + "encabezado", safe(m.getEncabezadoOrigen()));
            p.setProperty(b + "campo", m.getCampoDestino() == null ? CampoImportacionUniversal.IGNORAR.name() : m.getCampoDestino().name());
            p.setProperty(b + "obligatorio", String.valueOf(m.isObligatorio()));
            p.setProperty(b + "trim", String.valueOf(m.isRecortarEspacios()));
            p.setProperty(b + "original", String.valueOf(m.isConservarValorOriginal()));
        }
    }

    /**
     * Writes fixed values under the given prefix, skipping null and IGNORAR keys. The index
     * advances only on written entries, so the stored groups are always numbered 0 to count-1 with
     * no gaps, and the count matches what leerValoresFijosPrefijo walks.
     */
    private void escribirValoresFijosPrefijo(Properties p, String prefijo, Map<CampoImportacionUniversal, String> valores) {
        int i = 0;
        if (valores != null) {
            for (Map.Entry<CampoImportacionUniversal, String> e : valores.entrySet()) {
                if (e.getKey() == null || e.getKey() == CampoImportacionUniversal.IGNORAR) {
                    continue;
                }
                String b = prefijo + i + ".";
                p.setProperty(b + "campo", e.getKey().name());
                p.setProperty(b + "valor", safe(e.getValue()));
                i++;
            }
        }
        p.setProperty(prefijo + "count", String.valueOf(i));
    }

    /**
     * Same key names as escribirReglaTemporal under a caller-given prefix;
     * leerReglaTemporalPrefijo reads them back. A null rule is replaced by a default instance, so
     * every key is always written.
     */
    private void escribirReglaTemporalPrefijo(Properties p, String prefijo, ReglaTemporalImportacion r) {
        ReglaTemporalImportacion regla = r == null ? new ReglaTemporalImportacion() : r;
        p.setProperty(prefijo + "inicio", regla.getModoInicio().name());
        p.setProperty(prefijo + "fin", regla.getModoFin().name());
        p.setProperty(prefijo + "unidad", regla.getUnidadDuracion().name());
        p.setProperty(prefijo + "cruce", String.valueOf(regla.isPermitirCruceMedianoche()));
        p.setProperty(prefijo + "fin_prevalece", String.valueOf(regla.isFinExplicitoPrevaleceSobreDuracion()));
        p.setProperty(prefijo + "validar_consistencia", String.valueOf(regla.isValidarConsistenciaFinDuracion()));
        p.setProperty(prefijo + "tolerancia", String.valueOf(regla.getToleranciaConsistenciaSegundos()));
        p.setProperty(prefijo + "formato_fecha", safe(regla.getFormatoFechaOrigen()));
        p.setProperty(prefijo + "formato_hora", safe(regla.getFormatoHoraOrigen()));
        p.setProperty(prefijo + "formato_fecha_hora", safe(regla.getFormatoFechaHoraOrigen()));
    }

    /**
     * Writes the top-level time rule under "temporal.". A null rule is stored with the values of a
     * new default instance, so after loading the configuration always has a non-null rule.
     */
    private void escribirReglaTemporal(Properties p, ReglaTemporalImportacion r) {
        if (r == null) {
            r = new ReglaTemporalImportacion();
        }
        p.setProperty("temporal.inicio", r.getModoInicio().name());
        p.setProperty("temporal.fin", r.getModoFin().name());
        p.setProperty("temporal.unidad", r.getUnidadDuracion().name());
        p.setProperty("temporal.cruce", String.valueOf(r.isPermitirCruceMedianoche()));
        p.setProperty("temporal.fin_prevalece", String.valueOf(r.isFinExplicitoPrevaleceSobreDuracion()));
        p.setProperty("temporal.validar_consistencia", String.valueOf(r.isValidarConsistenciaFinDuracion()));
        p.setProperty("temporal.tolerancia", String.valueOf(r.getToleranciaConsistenciaSegundos()));
        p.setProperty("temporal.formato_fecha", safe(r.getFormatoFechaOrigen()));
        p.setProperty("temporal.formato_hora", safe(r.getFormatoHoraOrigen()));
        p.setProperty("temporal.formato_fecha_hora", safe(r.getFormatoFechaHoraOrigen()));
    }

    /**
     * Rebuilds the top-level time rule. Absent or unparsable values fall back to FECHA_HORA_UNICA,
     * SIN_FIN, SEGUNDOS, all three flags true and a tolerance of 2 seconds. Absent format strings
     * become empty.
     */
    private ReglaTemporalImportacion leerReglaTemporal(Properties p) {
        ReglaTemporalImportacion r = new ReglaTemporalImportacion();
        r.setModoInicio(enumSeguro(ReglaTemporalImportacion.ModoInicio.class, p.getProperty("temporal.inicio", "FECHA_HORA_UNICA"), ReglaTemporalImportacion.ModoInicio.FECHA_HORA_UNICA));
        r.setModoFin(enumSeguro(ReglaTemporalImportacion.ModoFin.class, p.getProperty("temporal.fin", "SIN_FIN"), ReglaTemporalImportacion.ModoFin.SIN_FIN));
        r.setUnidadDuracion(enumSeguro(ReglaTemporalImportacion.UnidadDuracion.class, p.getProperty("temporal.unidad", "SEGUNDOS"), ReglaTemporalImportacion.UnidadDuracion.SEGUNDOS));
        r.setPermitirCruceMedianoche(booleano(p, "temporal.cruce", true));
        r.setFinExplicitoPrevaleceSobreDuracion(booleano(p, "temporal.fin_prevalece", true));
        r.setValidarConsistenciaFinDuracion(booleano(p, "temporal.validar_consistencia", true));
        r.setToleranciaConsistenciaSegundos(entero(p, "temporal.tolerancia", 2));
        r.setFormatoFechaOrigen(p.getProperty("temporal.formato_fecha", ""));
        r.setFormatoHoraOrigen(p.getProperty("temporal.formato_hora", ""));
        r.setFormatoFechaHoraOrigen(p.getProperty("temporal.formato_fecha_hora", ""));
        return r;
    }

    /**
     * Writes an equivalence rule under "regla.<prefijo>.". The pairs are numbered in map iteration
     * order, as in "regla.direccion.eq.0.origen" and "regla.direccion.eq.0.destino", followed by
     * an eq.count key.
     */
    private void escribirReglaEquivalencia(Properties p, String prefijo, ReglaEquivalenciaImportacion r) {
        if (r == null) {
            r = new ReglaEquivalenciaImportacion();
        }
        String b = "regla." + prefijo + ".";
        p.setProperty(b + "categoria", r.getCategoria().name());
        p.setProperty(b + "ignorar_mayusculas", String.valueOf(r.isIgnorarMayusculas()));
        p.setProperty(b + "ignorar_tildes", String.valueOf(r.isIgnorarTildes()));
        p.setProperty(b + "trim", String.valueOf(r.isRecortarEspacios()));
        p.setProperty(b + "conservar_no_mapeado", String.valueOf(r.isConservarNoMapeado()));
        p.setProperty(b + "defecto", safe(r.getValorPorDefecto()));
        int i = 0;
        for (Map.Entry<String, String> e : r.getEquivalencias().entrySet()) {
            p.setProperty(b + "eq." + i + ".origen", safe(e.getKey()));
            p.setProperty(b + "eq." + i + ".destino", safe(e.getValue()));
            i++;
        }
        p.setProperty(b + "eq.count", String.valueOf(i));
    }

    /**
     * Reads the rule written by escribirReglaEquivalencia under the same prefix.
     * conservar_no_mapeado defaults to false for "direccion" and to true for any other prefix when
     * the key is absent.
     */
    private ReglaEquivalenciaImportacion leerReglaEquivalencia(Properties p, String prefijo) {
        String b = "regla." + prefijo + ".";
        ReglaEquivalenciaImportacion r = new ReglaEquivalenciaImportacion();
        r.setCategoria(enumSeguro(ReglaEquivalenciaImportacion.Categoria.class, p.getProperty(b + "categoria", "TIPO_EVENTO"),
                "direccion".equals(prefijo) ? ReglaEquivalenciaImportacion.Categoria.DIRECCION : ReglaEquivalenciaImportacion.Categoria.TIPO_EVENTO));
        r.setIgnorarMayusculas(booleano(p, b + "ignorar_mayusculas", true));
        r.setIgnorarTildes(booleano(p, b + "ignorar_tildes", true));
        r.setRecortarEspacios(booleano(p, b + "trim", true));
        r.setConservarNoMapeado(booleano(p, b + "conservar_no_mapeado", !"direccion".equals(prefijo)));
        r.setValorPorDefecto(p.getProperty(b + "defecto", ""));
        // LinkedHashMap keeps the pairs in file index order. When an origin repeats, the later
        // index overwrites the earlier one.
        Map<String, String> eq = new LinkedHashMap<>();
        int cantidad = entero(p, b + "eq.count", 0);
        for (int i = 0; i < cantidad; i++) {
            String origen = p.getProperty(b + "eq." + i + ".origen", "");
            String destino = p.getProperty(b + "eq." + i + ".destino", "");
            // Pairs whose origin is blank are dropped. An empty destination is kept as it is.
            if (!safe(origen).isEmpty()) {
                eq.put(origen, destino);
            }
        }
        r.setEquivalencias(eq);
        return r;
    }

    /**
     * Rebuilds the sheet list by walking hojas.count. An index whose keys are absent still yields
     * a sheet, built from defaults: active, role EVENTOS, headers on row 1, data from row 2, no
     * end row and nothing excluded.
     */
    private List<ConfiguracionHojaImportacionUniversal> leerHojas(Properties p) {
        List<ConfiguracionHojaImportacionUniversal> salida = new ArrayList<>();
        int cantidad = entero(p, "hojas.count", 0);
        for (int h = 0; h < cantidad; h++) {
            String b = "hojas." + h + ".";
            ConfiguracionHojaImportacionUniversal hoja = new ConfiguracionHojaImportacionUniversal();
            hoja.setActiva(booleano(p, b + "activa", true));
            hoja.setNombreHoja(p.getProperty(b + "nombre", ""));
            hoja.setRol(enumSeguro(RolHojaImportacionUniversal.class, p.getProperty(b + "rol", RolHojaImportacionUniversal.EVENTOS.name()), RolHojaImportacionUniversal.EVENTOS));
            hoja.setFilaEncabezados(entero(p, b + "fila_encabezados", 1));
            hoja.setFilaInicioDatos(entero(p, b + "fila_inicio", 2));
            String fin = safe(p.getProperty(b + "fila_fin", ""));
            hoja.setFilaFinDatos(fin.isEmpty() ? null : enteroTexto(fin, null));
            hoja.setFilasFinalesExcluir(entero(p, b + "filas_finales_excluir", 0));
            hoja.setCeldaAbonado(p.getProperty(b + "celda_abonado", ""));
            hoja.setMapeos(leerMapeosPrefijo(p, b + "mapeos."));
            hoja.setValoresFijos(leerValoresFijosPrefijo(p, b + "fijos."));
            // The per-sheet time rule is read only when the personalizada flag is true. Otherwise
            // the sheet keeps whatever rule its constructor sets.
            if (booleano(p, b + "temporal.personalizada", false)) {
                hoja.setReglaTemporal(leerReglaTemporalPrefijo(p, b + "temporal."));
            }
            salida.add(hoja);
        }
        return salida;
    }

    /**
     * Rebuilds the sheet relations. A missing match flag defaults to optional, and solo_vacios
     * defaults to filling only empty fields. Key lists pass through leerCampos, which drops
     * unknown names.
     */
    private List<RelacionHojasImportacionUniversal> leerRelacionesHojas(Properties p) {
        List<RelacionHojasImportacionUniversal> salida = new ArrayList<>();
        int cantidad = entero(p, "relaciones.count", 0);
        for (int r = 0; r < cantidad; r++) {
            String b = "relaciones." + r + ".";
            RelacionHojasImportacionUniversal relacion = new RelacionHojasImportacionUniversal();
            relacion.setHojaEventos(p.getProperty(b + "eventos", ""));
            relacion.setHojaReferencia(p.getProperty(b + "referencia", ""));
            relacion.setClavesEventos(leerCampos(p.getProperty(b + "claves_eventos", "")));
            relacion.setClavesReferencia(leerCampos(p.getProperty(b + "claves_referencia", "")));
            relacion.setCoincidenciaObligatoria(booleano(p, b + "obligatoria", false));
            relacion.setCompletarSoloCamposVacios(booleano(p, b + "solo_vacios", true));
            salida.add(relacion);
        }
        return salida;
    }

    /**
     * Same reading as leerMapeos but under any prefix. A missing column gives -1 and an unknown
     * field gives IGNORAR. Such entries are still added, so the list length always equals the
     * stored count.
     */
    private List<MapeoCampoImportacion> leerMapeosPrefijo(Properties p, String prefijo) {
        List<MapeoCampoImportacion> salida = new ArrayList<>();
        int cantidad = entero(p, prefijo + "count", 0);
        for (int i = 0; i < cantidad; i++) {
            String b = prefijo + i + ".";
            MapeoCampoImportacion m = new MapeoCampoImportacion();
            m.setIndiceColumna(entero(p, b + "columna", -1));
            m.setEncabezadoOrigen(p.getProperty(b + "encabezado", ""));
            m.setCampoDestino(enumSeguro(CampoImportacionUniversal.class, p.getProperty(b + "campo", "IGNORAR"), CampoImportacionUniversal.IGNORAR));
            m.setObligatorio(booleano(p, b + "obligatorio", false));
            m.setRecortarEspacios(booleano(p, b + "trim", true));
            m.setConservarValorOriginal(booleano(p, b + "original", true));
            salida.add(m);
        }
        return salida;
    }

    /**
     * Reads per-sheet fixed values, dropping IGNORAR and unknown field names but keeping empty
     * values, unlike leerValoresFijos. The EnumMap orders entries by enum declaration, and a
     * repeated field keeps the last value read.
     */
    private Map<CampoImportacionUniversal, String> leerValoresFijosPrefijo(Properties p, String prefijo) {
        Map<CampoImportacionUniversal, String> salida = new EnumMap<>(CampoImportacionUniversal.class);
        int cantidad = entero(p, prefijo + "count", 0);
        for (int i = 0; i < cantidad; i++) {
            String b = prefijo + i + ".";
            CampoImportacionUniversal campo = enumSeguro(CampoImportacionUniversal.class, p.getProperty(b + "campo", "IGNORAR"), CampoImportacionUniversal.IGNORAR);
            if (campo != CampoImportacionUniversal.IGNORAR) {
                salida.put(campo, p.getProperty(b + "valor", ""));
            }
        }
        return salida;
    }

    /**
     * Mirrors leerReglaTemporal with a caller-given prefix and the same defaults.
     */
    private ReglaTemporalImportacion leerReglaTemporalPrefijo(Properties p, String prefijo) {
        ReglaTemporalImportacion r = new ReglaTemporalImportacion();
        r.setModoInicio(enumSeguro(ReglaTemporalImportacion.ModoInicio.class, p.getProperty(prefijo + "inicio", "FECHA_HORA_UNICA"), ReglaTemporalImportacion.ModoInicio.FECHA_HORA_UNICA));
        r.setModoFin(enumSeguro(ReglaTemporalImportacion.ModoFin.class, p.getProperty(prefijo + "fin", "SIN_FIN"), ReglaTemporalImportacion.ModoFin.SIN_FIN));
        r.setUnidadDuracion(enumSeguro(ReglaTemporalImportacion.UnidadDuracion.class, p.getProperty(prefijo + "unidad", "SEGUNDOS"), ReglaTemporalImportacion.UnidadDuracion.SEGUNDOS));
        r.setPermitirCruceMedianoche(booleano(p, prefijo + "cruce", true));
        r.setFinExplicitoPrevaleceSobreDuracion(booleano(p, prefijo + "fin_prevalece", true));
        r.setValidarConsistenciaFinDuracion(booleano(p, prefijo + "validar_consistencia", true));
        r.setToleranciaConsistenciaSegundos(entero(p, prefijo + "tolerancia", 2));
        r.setFormatoFechaOrigen(p.getProperty(prefijo + "formato_fecha", ""));
        r.setFormatoHoraOrigen(p.getProperty(prefijo + "formato_hora", ""));
        r.setFormatoFechaHoraOrigen(p.getProperty(prefijo + "formato_fecha_hora", ""));
        return r;
    }

    /**
     * Joins enum names with commas and no spaces, skipping null and IGNORAR entries. A null or
     * empty list gives the empty string.
     */
    private String unirCampos(List<CampoImportacionUniversal> campos) {
        StringBuilder sb = new StringBuilder();
        if (campos != null) {
            for (CampoImportacionUniversal campo : campos) {
                if (campo == null || campo == CampoImportacionUniversal.IGNORAR) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(campo.name());
            }
        }
        return sb.toString();
    }

    /**
     * Splitting "" yields a single empty token, which enumSeguro maps to null, so empty text gives
     * an empty list. Tokens are trimmed and uppercased before lookup, and unknown names and
     * IGNORAR are dropped.
     */
    private List<CampoImportacionUniversal> leerCampos(String texto) {
        List<CampoImportacionUniversal> salida = new ArrayList<>();
        for (String token : safe(texto).split(",")) {
            CampoImportacionUniversal campo = enumSeguro(CampoImportacionUniversal.class, token, null);
            if (campo != null && campo != CampoImportacionUniversal.IGNORAR) {
                salida.add(campo);
            }
        }
        return salida;
    }

    /**
     * Reads the top-level mappings under "mapeos.", applying the same defaults as
     * leerMapeosPrefijo.
     */
    private List<MapeoCampoImportacion> leerMapeos(Properties p) {
        List<MapeoCampoImportacion> salida = new ArrayList<>();
        int cantidad = entero(p, "mapeos.count", 0);
        for (int i = 0; i < cantidad; i++) {
            String base = "mapeos." + i + ".";
            MapeoCampoImportacion m = new MapeoCampoImportacion();
            m.setIndiceColumna(entero(p, base + "columna", -1));
            m.setEncabezadoOrigen(p.getProperty(base + "encabezado", ""));
            m.setCampoDestino(enumSeguro(CampoImportacionUniversal.class, p.getProperty(base + "campo", "IGNORAR"), CampoImportacionUniversal.IGNORAR));
            m.setObligatorio(booleano(p, base + "obligatorio", false));
            m.setRecortarEspacios(booleano(p, base + "trim", true));
            m.setConservarValorOriginal(booleano(p, base + "original", true));
            salida.add(m);
        }
        return salida;
    }

    /**
     * Reads the top-level fixed values, dropping IGNORAR, unknown fields and entries whose value
     * is blank after trimming.
     */
    private Map<CampoImportacionUniversal, String> leerValoresFijos(Properties p) {
        Map<CampoImportacionUniversal, String> salida = new EnumMap<>(CampoImportacionUniversal.class);
        int cantidad = entero(p, "fijos.count", 0);
        for (int i = 0; i < cantidad; i++) {
            String base = "fijos." + i + ".";
            CampoImportacionUniversal campo = enumSeguro(CampoImportacionUniversal.class, p.getProperty(base + "campo", "IGNORAR"), CampoImportacionUniversal.IGNORAR);
            String valor = p.getProperty(base + "valor", "");
            if (campo != CampoImportacionUniversal.IGNORAR && !safe(valor).isEmpty()) {
                salida.put(campo, valor);
            }
        }
        return salida;
    }

    /**
     * Parses comma-separated format names into an ordered set. Tokens are trimmed and uppercased,
     * unknown ones are dropped and duplicates collapse, so "XLSX, xls,XLSX" gives XLSX then XLS.
     */
    private Set<ConfiguracionImportacionUniversal.FormatoArchivo> leerFormatos(String texto) {
        Set<ConfiguracionImportacionUniversal.FormatoArchivo> salida = new LinkedHashSet<>();
        for (String token : safe(texto).split(",")) {
            ConfiguracionImportacionUniversal.FormatoArchivo f = enumSeguro(ConfiguracionImportacionUniversal.FormatoArchivo.class, token, null);
            if (f != null) {
                salida.add(f);
            }
        }
        return salida;
    }

    /**
     * Joins format names with commas, skipping nulls. A null or empty set gives "", which
     * leerFormatos reads back as an empty set.
     */
    private String unirFormatos(Set<ConfiguracionImportacionUniversal.FormatoArchivo> formatos) {
        StringBuilder sb = new StringBuilder();
        if (formatos != null) {
            for (ConfiguracionImportacionUniversal.FormatoArchivo f : formatos) {
                if (f == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(f.name());
            }
        }
        return sb.toString();
    }

    /**
     * Shared check for both save paths. A null configuration and any errors reported by validar
     * are both raised as IOException, so callers handle a single exception type.
     */
    private void validarConfiguracion(ConfiguracionImportacionUniversal c) throws IOException {
        if (c == null) {
            throw new IOException("La configuración es nula.");
        }
        List<String> errores = c.validar();
        if (!errores.isEmpty()) {
            throw new IOException("La configuración contiene inconsistencias:\n- " + String.join("\n- ", errores));
        }
    }

    /**
     * Missing, blank or non-numeric values give the default. "  12 " reads as 12 because safe
     * trims first, while "12.5" gives the default.
     */
    private int entero(Properties p, String clave, int defecto) {
        Integer valor = enteroTexto(p.getProperty(clave, ""), defecto);
        return valor == null ? defecto : valor;
    }

    /**
     * Returns defecto on any parse failure, including null defecto, which lets callers tell "no
     * value" apart from a number.
     */
    private Integer enteroTexto(String texto, Integer defecto) {
        try {
            return Integer.valueOf(safe(texto));
        } catch (Exception ex) {
            return defecto;
        }
    }

    /**
     * An empty or missing value gives the default. Any other text goes to parseBoolean, where only
     * "true" in any letter case is true, so "yes" or "1" becomes false rather than the default.
     */
    private boolean booleano(Properties p, String clave, boolean defecto) {
        String valor = safe(p.getProperty(clave, ""));
        return valor.isEmpty() ? defecto : Boolean.parseBoolean(valor);
    }

    /**
     * Trims and uppercases before lookup, so " otro " matches OTRO. Null, blank or unknown names
     * return defecto, which may itself be null, as leerCampos and leerFormatos rely on.
     */
    private <E extends Enum<E>> E enumSeguro(Class<E> tipo, String valor, E defecto) {
        try {
            return Enum.valueOf(tipo, safe(valor).toUpperCase());
        } catch (Exception ex) {
            return defecto;
        }
    }

    /**
     * Replaces each run of characters outside letters, digits, dot, underscore and dash with one
     * underscore, then collapses repeated underscores. "Configuración" becomes "Configuraci_n" and
     * "a__b" becomes "a_b". An empty result becomes CONFIG_IMPORTACION, and anything longer than
     * 70 characters is cut to its first 70.
     */
    private String limpiarNombreArchivo(String valor) {
        String limpio = safe(valor).replaceAll("[^A-Za-z0-9._-]+", "_");
        limpio = limpio.replaceAll("_+", "_");
        if (limpio.isEmpty()) {
            limpio = "CONFIG_IMPORTACION";
        }
        return limpio.length() > 70 ? limpio.substring(0, 70) : limpio;
    }

    /**
     * Maps null to "" and trims otherwise, so every caller treats null and whitespace-only text as
     * empty.
     */
    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
