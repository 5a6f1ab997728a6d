/*
 * Holds a copyable configuration for importing XLS/XLSX spreadsheets. It covers either one sheet
 * read through column mappings, fixed values and temporal, direction and event-type rules, or
 * several sheets joined by key relations. Setters normalise input: they trim strings, turn null
 * enums and rules into defaults and clamp counts and versions. Collection getters return
 * unmodifiable snapshots, so the internal lists and map change only through this class's methods.
 * validar returns problems as a message list instead of throwing; in multi-sheet mode it builds a
 * single-sheet configuration per sheet with crearConfiguracionEfectivaParaHoja and reuses the
 * temporal checks on it. construirResumenTrazable flattens the state into one semicolon-delimited
 * line.
 */
package Modelo;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Configuración íntegra de importación universal desde Excel (XLS/XLSX).
 *
 * Portable y trazable: admite una hoja simple o varias hojas relacionadas.
 */
public class ConfiguracionImportacionUniversal {

    /**
     * validar reports any versionEsquema different from this value, and the trace summary prints
     * it right after the "IMPORTACION_UNIVERSAL_V" prefix.
     */
    public static final int VERSION_ESQUEMA_CONFIGURACION = 1;

    /**
     * Timestamps are kept as strings of second precision with a 24-hour clock, built by ahora().
     */
    private static final DateTimeFormatter FORMATO_FECHA_HORA =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public enum FormatoArchivo { XLS, XLSX }

    private int versionEsquema = VERSION_ESQUEMA_CONFIGURACION;
    /**
     * Field initialisers run before the constructor body, so every new instance starts with a
     * random UUID; copiar keeps it and duplicar replaces it.
     */
    private String idConfiguracion = UUID.randomUUID().toString();
    private String nombre = "Nueva configuración";
    private String descripcion = "";
    private int versionConfiguracion = 1;
    /**
     * ahora() is called once here, and the next field reuses the result, so a fresh instance has
     * identical creation and modification stamps.
     */
    private String fechaHoraCreacion = ahora();
    private String fechaHoraModificacion = fechaHoraCreacion;

    /**
     * LinkedHashSet keeps insertion order, so the summary prints the formats as [XLS, XLSX] for
     * the constructor defaults.
     */
    private Set<FormatoArchivo> formatosPermitidos = new LinkedHashSet<FormatoArchivo>();
    private TipoFuenteImportacionUniversal tipoFuente;
    private ModoClasificacionAbonadosImportacion modoClasificacionAbonados;

    private String nombreHoja;
    /**
     * Row numbers are 1-based as validar requires (at least 1), and data must start strictly after
     * the header row.
     */
    private int filaEncabezados;
    private int filaInicioDatos;
    /**
     * Null means read up to the last useful row; the summary prints it as ULTIMA_UTIL.
     */
    private Integer filaFinDatos;
    private boolean omitirFilasVacias;
    private boolean omitirFilasInformativas;
    /**
     * The setters clamp the first count to at least 1 and the last count to at least 0.
     */
    private int cantidadPrimerasFilasVistaPrevia;
    private int cantidadUltimasFilasVistaPrevia;
    private boolean conservarValoresOriginales;

    /**
     * May hold null entries when filled through setMapeos; every loop over it skips nulls.
     */
    private List<MapeoCampoImportacion> mapeos;
    private ReglaTemporalImportacion reglaTemporal;
    private ReglaEquivalenciaImportacion reglaDireccion;
    private ReglaEquivalenciaImportacion reglaTipoEvento;
    /**
     * Keyed by destination field, so each field has at most one fixed value; EnumMap iterates in
     * enum declaration order, which fixes the order of fijo segments in the summary.
     */
    private Map<CampoImportacionUniversal, String> valoresFijos;

    /** Modo multihoja/relacional para archivos Excel compuestos. */
    private boolean modoMultihoja;
    /**
     * Sheets and relations are only consulted when modoMultihoja is true, apart from copying.
     */
    private List<ConfiguracionHojaImportacionUniversal> hojas;
    private List<RelacionHojasImportacionUniversal> relacionesHojas;

    /**
     * Defaults: both formats allowed, source OTRO, no subscriber classification, headers in row 1,
     * data from row 2 to the last useful row, empty and informative rows skipped, preview of 25
     * first and 10 last rows.
     */
    public ConfiguracionImportacionUniversal() {
        formatosPermitidos.add(FormatoArchivo.XLS);
        formatosPermitidos.add(FormatoArchivo.XLSX);
        tipoFuente = TipoFuenteImportacionUniversal.OTRO;
        modoClasificacionAbonados = ModoClasificacionAbonadosImportacion.SIN_CLASIFICACION;
        nombreHoja = "";
        filaEncabezados = 1;
        filaInicioDatos = 2;
        filaFinDatos = null;
        omitirFilasVacias = true;
        omitirFilasInformativas = true;
        cantidadPrimerasFilasVistaPrevia = 25;
        cantidadUltimasFilasVistaPrevia = 10;
        conservarValoresOriginales = true;
        mapeos = new ArrayList<MapeoCampoImportacion>();
        reglaTemporal = new ReglaTemporalImportacion();
        reglaDireccion = ReglaEquivalenciaImportacion.crearDireccionPorDefecto();
        reglaTipoEvento = ReglaEquivalenciaImportacion.crearTipoEventoPorDefecto();
        valoresFijos = new EnumMap<CampoImportacionUniversal, String>(CampoImportacionUniversal.class);
        modoMultihoja = false;
        hojas = new ArrayList<ConfiguracionHojaImportacionUniversal>();
        relacionesHojas = new ArrayList<RelacionHojasImportacionUniversal>();
    }

    /**
     * Deep copy that keeps the id, version and both timestamps, so the result is the same
     * configuration and not a new one. Mappings, rules, sheets and relations are cloned through
     * their own copiar. Null entries are dropped. Values pass through the setters, so they are
     * normalised again.
     */
    public ConfiguracionImportacionUniversal copiar() {
        ConfiguracionImportacionUniversal copia = new ConfiguracionImportacionUniversal();
        copia.setVersionEsquema(versionEsquema);
        copia.setIdConfiguracion(idConfiguracion);
        copia.setNombre(nombre);
        copia.setDescripcion(descripcion);
        copia.setVersionConfiguracion(versionConfiguracion);
        copia.setFechaHoraCreacion(fechaHoraCreacion);
        copia.setFechaHoraModificacion(fechaHoraModificacion);
        copia.setFormatosPermitidos(new LinkedHashSet<FormatoArchivo>(formatosPermitidos));
        copia.setTipoFuente(tipoFuente);
        copia.setModoClasificacionAbonados(modoClasificacionAbonados);
        copia.setNombreHoja(nombreHoja);
        copia.setFilaEncabezados(filaEncabezados);
        copia.setFilaInicioDatos(filaInicioDatos);
        copia.setFilaFinDatos(filaFinDatos);
        copia.setOmitirFilasVacias(omitirFilasVacias);
        copia.setOmitirFilasInformativas(omitirFilasInformativas);
        copia.setCantidadPrimerasFilasVistaPrevia(cantidadPrimerasFilasVistaPrevia);
        copia.setCantidadUltimasFilasVistaPrevia(cantidadUltimasFilasVistaPrevia);
        copia.setConservarValoresOriginales(conservarValoresOriginales);

        List<MapeoCampoImportacion> mapeosCopia = new ArrayList<MapeoCampoImportacion>();
        for (MapeoCampoImportacion mapeo : mapeos) {
            if (mapeo != null) mapeosCopia.add(mapeo.copiar());
        }
        copia.setMapeos(mapeosCopia);
        copia.setReglaTemporal(reglaTemporal == null ? null : reglaTemporal.copiar());
        copia.setReglaDireccion(reglaDireccion == null ? null : reglaDireccion.copiar());
        copia.setReglaTipoEvento(reglaTipoEvento == null ? null : reglaTipoEvento.copiar());
        // Map values are immutable strings, so a new EnumMap is enough to detach the copy.
        copia.setValoresFijos(new EnumMap<CampoImportacionUniversal, String>(valoresFijos));

        copia.setModoMultihoja(modoMultihoja);
        List<ConfiguracionHojaImportacionUniversal> hojasCopia = new ArrayList<ConfiguracionHojaImportacionUniversal>();
        for (ConfiguracionHojaImportacionUniversal h : hojas) if (h != null) hojasCopia.add(h.copiar());
        copia.setHojas(hojasCopia);
        List<RelacionHojasImportacionUniversal> relCopia = new ArrayList<RelacionHojasImportacionUniversal>();
        for (RelacionHojasImportacionUniversal r : relacionesHojas) if (r != null) relCopia.add(r.copiar());
        copia.setRelacionesHojas(relCopia);
        return copia;
    }

    /**
     * Makes a new configuration from this one: it gets a fresh UUID, version 1, and equal creation
     * and modification stamps. A null or blank name falls back to the current name plus " -
     * copia"; for example "Tráfico" becomes "Tráfico - copia". A given name is trimmed by
     * setNombre.
     */
    public ConfiguracionImportacionUniversal duplicar(String nuevoNombre) {
        ConfiguracionImportacionUniversal copia = copiar();
        copia.setIdConfiguracion(UUID.randomUUID().toString());
        copia.setNombre(safe(nuevoNombre).isEmpty() ? nombre + " - copia" : nuevoNombre);
        copia.setVersionConfiguracion(1);
        // A single ahora() call keeps creation and modification stamps identical even across a
        // second boundary.
        String momento = ahora();
        copia.setFechaHoraCreacion(momento);
        copia.setFechaHoraModificacion(momento);
        return copia;
    }

    public void marcarModificada() {
        fechaHoraModificacion = ahora();
    }

    /**
     * Math.max guards the base value before adding one; for example version 3 becomes 4. The
     * modification stamp is refreshed too.
     */
    public void incrementarVersion() {
        versionConfiguracion = Math.max(1, versionConfiguracion) + 1;
        marcarModificada();
    }

    /**
     * A null mapping is ignored and leaves the modification stamp untouched.
     */
    public void agregarMapeo(MapeoCampoImportacion mapeo) {
        if (mapeo != null) { mapeos.add(mapeo); marcarModificada(); }
    }

    public void limpiarMapeos() {
        mapeos.clear();
        marcarModificada();
    }

    /**
     * Returns the first mapping whose destination matches, so any later duplicate is invisible
     * here; validar is what reports duplicates.
     */
    public MapeoCampoImportacion buscarMapeo(CampoImportacionUniversal campo) {
        if (campo == null) return null;
        for (MapeoCampoImportacion mapeo : mapeos) {
            if (mapeo != null && mapeo.getCampoDestino() == campo) return mapeo;
        }
        return null;
    }

    /**
     * Null and IGNORAR fields are rejected silently. The value is trimmed, and a blank or null
     * value removes the field's fixed value, so "  " clears it. The stamp is refreshed even when
     * nothing was stored before.
     */
    public void asignarValorFijo(CampoImportacionUniversal campo, String valor) {
        if (campo == null || campo == CampoImportacionUniversal.IGNORAR) return;
        String limpio = safe(valor);
        if (limpio.isEmpty()) valoresFijos.remove(campo);
        else valoresFijos.put(campo, limpio);
        marcarModificada();
    }

    /**
     * Collects messages in a fixed order: common checks first, then either the multi-sheet or the
     * single-sheet branch; an empty list means no problem was found. For example, headers in row 3
     * with data from row 2 yields only the "after the headers" message.
     */
    public List<String> validar() {
        List<String> errores = new ArrayList<String>();
        if (versionEsquema != VERSION_ESQUEMA_CONFIGURACION) {
            errores.add("Versión de esquema no soportada: " + versionEsquema);
        }
        if (safe(idConfiguracion).isEmpty()) {
            errores.add("La configuración no posee identificador.");
        }
        if (safe(nombre).isEmpty()) {
            errores.add("Debe indicar un nombre para la configuración.");
        }
        if (formatosPermitidos == null || formatosPermitidos.isEmpty()) {
            errores.add("Debe habilitar al menos un formato: XLS o XLSX.");
        }
        if (tipoFuente == null) {
            errores.add("Debe indicar el tipo de fuente.");
        }
        if (modoClasificacionAbonados == null) {
            errores.add("Debe indicar cómo se tratarán los abonados de la fuente.");
        }
        if (filaEncabezados < 1) {
            errores.add("La fila de encabezados debe ser mayor o igual a 1.");
        }
        if (filaInicioDatos < 1) {
            errores.add("La primera fila de datos debe ser mayor o igual a 1.");
        }
        // Equality also fails: headers in row 1 and data from row 1 yields this error.
        if (filaInicioDatos <= filaEncabezados) {
            errores.add("La primera fila de datos debe estar después de los encabezados.");
        }
        if (filaFinDatos != null && filaFinDatos.intValue() < filaInicioDatos) {
            errores.add("La última fila de datos no puede ser anterior a la primera.");
        }
        if (cantidadPrimerasFilasVistaPrevia < 1) {
            errores.add("La vista previa debe mostrar al menos una fila inicial.");
        }
        if (cantidadUltimasFilasVistaPrevia < 0) {
            errores.add("La cantidad de filas finales de vista previa no puede ser negativa.");
        }

        // In multi-sheet mode the top-level mappings and temporal rule are not checked; each event
        // sheet is checked instead through its effective configuration.
        if (modoMultihoja) {
            validarMultihoja(errores);
            validarOrigenAbonadoExtraible(errores);
            return errores;
        }

        // Set.add returns false for a repeat, which is how duplicate columns and destination
        // fields are detected in a single pass.
        Set<Integer> columnasFisicas = new LinkedHashSet<Integer>();
        Set<CampoImportacionUniversal> camposDestino = new LinkedHashSet<CampoImportacionUniversal>();
        for (MapeoCampoImportacion mapeo : mapeos) {
            if (mapeo == null) continue;
            // A negative index is reported and skipped, so it never takes part in the duplicate
            // checks.
            if (mapeo.getIndiceColumna() < 0) {
                errores.add("Existe un mapeo con índice de columna inválido.");
                continue;
            }
            if (!columnasFisicas.add(mapeo.getIndiceColumna())) {
                // The message converts the 0-based index to a 1-based column: index 0 is reported
                // as "La columna 1".
                errores.add("La columna " + (mapeo.getIndiceColumna() + 1) + " fue asignada más de una vez.");
            }
            CampoImportacionUniversal campo = mapeo.getCampoDestino();
            // Columns mapped to IGNORAR or to no field still reserve their physical column, but
            // may repeat without a field conflict.
            if (campo == null || campo == CampoImportacionUniversal.IGNORAR) continue;
            if (!camposDestino.add(campo)) {
                errores.add("El campo " + campo.getDescripcion() + " fue asignado a más de una columna.");
            }
            // A field may come from a column or from a fixed value, never both.
            if (valoresFijos.containsKey(campo)) {
                errores.add("El campo " + campo.getDescripcion() + " no puede tener simultáneamente una columna y un valor fijo.");
            }
        }

        validarReglasTemporales(errores);
        validarOrigenAbonadoExtraible(errores);
        return errores;
    }


    /**
     * Only applies when subscribers are extracted from the file, and that mode is only accepted
     * for an ABONADO source. In single-sheet mode, a mapping or a fixed value for ABONADO is
     * enough. In multi-sheet mode, names are trimmed and upper-cased with Locale.ROOT, so matching
     * ignores case and surrounding spaces.
     */
    private void validarOrigenAbonadoExtraible(List<String> errores) {
        if (modoClasificacionAbonados != ModoClasificacionAbonadosImportacion.EXTRAER_DEL_ARCHIVO) return;
        if (tipoFuente != TipoFuenteImportacionUniversal.ABONADO) {
            errores.add("La extracción automática de abonados sólo puede utilizarse con una fuente declarada como ABONADO.");
            return;
        }

        if (!modoMultihoja) {
            if (buscarMapeo(CampoImportacionUniversal.ABONADO) == null
                    && !valoresFijos.containsKey(CampoImportacionUniversal.ABONADO)) {
                errores.add("Para extraer abonados del archivo debe mapear el campo ABONADO/MSISDN/LÍNEA.");
            }
            return;
        }

        // The origin is found when an active, non-ignored event sheet declares ABONADO, either by
        // a mapping or by a fixed cell. Failing that, a relation whose reference sheet declares
        // ABONADO also counts.
        boolean origenEncontrado = false;
        Set<String> hojasConAbonado = new LinkedHashSet<String>();
        for (ConfiguracionHojaImportacionUniversal hoja : hojas) {
            if (hoja == null || !hoja.isActiva() || hoja.getRol() == RolHojaImportacionUniversal.IGNORAR) continue;
            // A sheet declares ABONADO if it maps the field or names a non-blank cell for it.
            boolean declara = hoja.tieneCampo(CampoImportacionUniversal.ABONADO)
                    || !safe(hoja.getCeldaAbonado()).isEmpty();
            if (declara) {
                hojasConAbonado.add(safe(hoja.getNombreHoja()).toUpperCase(Locale.ROOT));
                if (hoja.getRol() != null && hoja.getRol().esHojaEventos()) origenEncontrado = true;
            }
        }
        if (!origenEncontrado && relacionesHojas != null) {
            for (RelacionHojasImportacionUniversal relacion : relacionesHojas) {
                if (relacion == null) continue;
                String referencia = safe(relacion.getHojaReferencia()).toUpperCase(Locale.ROOT);
                if (hojasConAbonado.contains(referencia)) { origenEncontrado = true; break; }
            }
        }
        if (!origenEncontrado) {
            errores.add("Para extraer abonados del archivo configure ABONADO en una hoja de eventos, "
                    + "una celda fija (por ejemplo D2), o una hoja auxiliar ABONADOS relacionada.");
        }
    }

    /**
     * Adds each active, non-ignored sheet's own errors. Inactive and IGNORAR sheets are left out
     * of porNombre, so relations that point to them are reported as nonexistent. At least one
     * event sheet is required.
     */
    private void validarMultihoja(List<String> errores) {
        if (hojas == null || hojas.isEmpty()) {
            errores.add("El modo multihoja requiere al menos una hoja configurada.");
            return;
        }
        Map<String, ConfiguracionHojaImportacionUniversal> porNombre =
                new LinkedHashMap<String, ConfiguracionHojaImportacionUniversal>();
        int hojasEventos = 0;
        for (ConfiguracionHojaImportacionUniversal hoja : hojas) {
            if (hoja == null || !hoja.isActiva() || hoja.getRol() == RolHojaImportacionUniversal.IGNORAR) continue;
            errores.addAll(hoja.validar());
            String clave = safe(hoja.getNombreHoja()).toUpperCase(Locale.ROOT);
            // Names compare trimmed and upper-cased, so "Ventas" and " VENTAS " collide. Blank
            // names skip this check. put returns the earlier sheet on a repeat, and the later
            // sheet replaces it for relation lookups.
            if (!clave.isEmpty() && porNombre.put(clave, hoja) != null) {
                errores.add("La hoja " + hoja.getNombreHoja() + " fue configurada más de una vez.");
            }
            if (hoja.getRol() != null && hoja.getRol().esHojaEventos()) {
                hojasEventos++;
                // The effective configuration holds the sheet's mappings and the merged fixed
                // values, so the temporal checks run against what this sheet actually supplies.
                ConfiguracionImportacionUniversal efectiva = crearConfiguracionEfectivaParaHoja(hoja);
                efectiva.validarReglasTemporales(errores);
            }
        }
        if (hojasEventos == 0) errores.add("El modo multihoja requiere al menos una hoja con rol de eventos.");
        if (relacionesHojas == null) return;
        for (RelacionHojasImportacionUniversal relacion : relacionesHojas) {
            if (relacion == null) continue;
            errores.addAll(relacion.validar());
            // Relation endpoints are resolved with the same trimmed upper-case key used to fill
            // porNombre.
            ConfiguracionHojaImportacionUniversal origen = porNombre.get(safe(relacion.getHojaEventos()).toUpperCase(Locale.ROOT));
            ConfiguracionHojaImportacionUniversal destino = porNombre.get(safe(relacion.getHojaReferencia()).toUpperCase(Locale.ROOT));
            if (origen == null) {
                errores.add("La relación referencia una hoja de eventos inexistente: " + relacion.getHojaEventos() + ".");
                continue;
            }
            if (destino == null) {
                errores.add("La relación referencia una hoja de datos inexistente: " + relacion.getHojaReferencia() + ".");
                continue;
            }
            // The event side must have an event role and the reference side a lookup role; when
            // both are wrong, both messages are added.
            if (origen.getRol() == null || !origen.getRol().esHojaEventos()) {
                errores.add("La hoja " + origen.getNombreHoja() + " participa como origen de relación pero no tiene rol de eventos.");
            }
            if (destino.getRol() == null || !destino.getRol().esHojaLookup()) {
                errores.add("La hoja " + destino.getNombreHoja() + " participa como referencia pero no tiene rol de datos técnicos/base.");
            }
            // Keys are paired by position, and only the shorter list's length is walked. For
            // example, 2 event keys against 3 reference keys checks pairs 0 and 1 only.
            int cantidad = Math.min(relacion.getClavesEventos().size(), relacion.getClavesReferencia().size());
            for (int i = 0; i < cantidad; i++) {
                CampoImportacionUniversal ce = relacion.getClavesEventos().get(i);
                CampoImportacionUniversal cr = relacion.getClavesReferencia().get(i);
                if (!origen.tieneCampo(ce)) errores.add("La hoja " + origen.getNombreHoja()
                        + " no mapea la clave de relación " + (ce == null ? "<nula>" : ce.getDescripcion()) + ".");
                if (!destino.tieneCampo(cr)) errores.add("La hoja " + destino.getNombreHoja()
                        + " no mapea la clave de relación " + (cr == null ? "<nula>" : cr.getDescripcion()) + ".");
            }
        }
    }

    /**
     * Builds the single-sheet view of one sheet. It starts from a full copy, so formats, source
     * type, and the direction and event rules come from the global configuration. It then drops
     * multi-sheet data and takes the sheet's name, rows and mappings. A null sheet throws
     * IllegalArgumentException.
     */
    public ConfiguracionImportacionUniversal crearConfiguracionEfectivaParaHoja(ConfiguracionHojaImportacionUniversal hoja) {
        if (hoja == null) throw new IllegalArgumentException("La hoja configurada es obligatoria.");
        ConfiguracionImportacionUniversal efectiva = copiar();
        efectiva.setModoMultihoja(false);
        // setHojas and setRelacionesHojas copy into new ArrayLists, so the result still holds
        // mutable lists.
        efectiva.setHojas(Collections.<ConfiguracionHojaImportacionUniversal>emptyList());
        efectiva.setRelacionesHojas(Collections.<RelacionHojasImportacionUniversal>emptyList());
        efectiva.setNombreHoja(hoja.getNombreHoja());
        efectiva.setFilaEncabezados(hoja.getFilaEncabezados());
        efectiva.setFilaInicioDatos(hoja.getFilaInicioDatos());
        efectiva.setFilaFinDatos(hoja.getFilaFinDatos());
        List<MapeoCampoImportacion> mapas = new ArrayList<MapeoCampoImportacion>();
        // A role with a non-blank fixed direction overrides whatever the sheet reads for
        // DIRECCION_COMUNICACION.
        String direccionRol = hoja.getRol() == null ? "" : safe(hoja.getRol().getDireccionFija());
        for (MapeoCampoImportacion m : hoja.getMapeos()) {
            if (m == null) continue;
            // The column mapping for direction is dropped when the role fixes it; keeping both
            // would trip validar's column-and-fixed-value conflict check.
            if (!direccionRol.isEmpty() && m.getCampoDestino() == CampoImportacionUniversal.DIRECCION_COMUNICACION) continue;
            mapas.add(m.copiar());
        }
        efectiva.setMapeos(mapas);
        Map<CampoImportacionUniversal, String> fijos = new EnumMap<CampoImportacionUniversal, String>(CampoImportacionUniversal.class);
        // Order of putAll sets precedence: global fixed values first, then sheet values replace
        // them, then the role's direction replaces both.
        fijos.putAll(getValoresFijos());
        fijos.putAll(hoja.getValoresFijos());
        if (!direccionRol.isEmpty()) fijos.put(CampoImportacionUniversal.DIRECCION_COMUNICACION, direccionRol);
        efectiva.setValoresFijos(fijos);
        // The sheet's own temporal rule wins; otherwise a copy of the global rule is used, so the
        // effective object never shares a rule with its source.
        efectiva.setReglaTemporal(hoja.getReglaTemporal() == null ? (reglaTemporal == null ? null : reglaTemporal.copiar()) : hoja.getReglaTemporal().copiar());
        return efectiva;
    }

    /**
     * Compares the trimmed search term case-insensitively with each sheet name and returns the
     * first match, including inactive sheets; it returns null for a blank term or no match.
     */
    public ConfiguracionHojaImportacionUniversal buscarHoja(String nombre) {
        String buscado = safe(nombre);
        if (buscado.isEmpty() || hojas == null) return null;
        for (ConfiguracionHojaImportacionUniversal hoja : hojas) {
            if (hoja != null && buscado.equalsIgnoreCase(hoja.getNombreHoja())) return hoja;
        }
        return null;
    }

    /**
     * Checks that each start or end mode has its source fields, either mapped or fixed. Start
     * modes other than the two listed need nothing. End by end time or by duration is derived from
     * the start, so it also needs a start rule other than NO_APLICA. For example,
     * INICIO_MAS_DURACION with DURACION mapped but start NO_APLICA adds exactly one error.
     */
    private void validarReglasTemporales(List<String> errores) {
        if (reglaTemporal == null) {
            errores.add("No se definieron las reglas temporales.");
            return;
        }
        switch (reglaTemporal.getModoInicio()) {
            case FECHA_HORA_UNICA:
                exigirCampo(errores, CampoImportacionUniversal.FECHA_HORA_INICIO,
                        "Inicio requiere una columna Fecha/Hora de inicio.");
                break;
            case FECHA_Y_HORA_SEPARADAS:
                exigirCampo(errores, CampoImportacionUniversal.FECHA_INICIO,
                        "Inicio requiere una columna Fecha de inicio.");
                exigirCampo(errores, CampoImportacionUniversal.HORA_INICIO,
                        "Inicio requiere una columna Hora de inicio.");
                break;
            default:
                break;
        }
        switch (reglaTemporal.getModoFin()) {
            case FECHA_HORA_UNICA:
                exigirCampo(errores, CampoImportacionUniversal.FECHA_HORA_FIN,
                        "Fin requiere una columna Fecha/Hora de fin.");
                break;
            case FECHA_Y_HORA_SEPARADAS:
                exigirCampo(errores, CampoImportacionUniversal.FECHA_FIN, "Fin requiere una columna Fecha de fin.");
                exigirCampo(errores, CampoImportacionUniversal.HORA_FIN, "Fin requiere una columna Hora de fin.");
                break;
            case HORA_FIN_MISMA_FECHA:
                exigirCampo(errores, CampoImportacionUniversal.HORA_FIN, "Fin requiere una columna Hora de fin.");
                if (reglaTemporal.getModoInicio() == ReglaTemporalImportacion.ModoInicio.NO_APLICA) {
                    errores.add("Fin por Hora de fin requiere una regla de Inicio.");
                }
                break;
            case INICIO_MAS_DURACION:
                exigirCampo(errores, CampoImportacionUniversal.DURACION, "Fin calculado requiere una columna Duración.");
                if (reglaTemporal.getModoInicio() == ReglaTemporalImportacion.ModoInicio.NO_APLICA) {
                    errores.add("Fin calculado por Duración requiere una regla de Inicio.");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uses this instance's own mappings and fixed values, so on an effective configuration it
     * checks the sheet's data.
     */
    private void exigirCampo(List<String> errores, CampoImportacionUniversal campo, String mensaje) {
        if (buscarMapeo(campo) == null && !valoresFijos.containsKey(campo)) errores.add(mensaje);
    }

    /**
     * Builds one line of "; "-separated key=value segments. The header comes first, then, in
     * multi-sheet mode, one block per sheet and per relation, then the rules, top-level mappings
     * and fixed values. Free text goes through limpiarTraza so that semicolons or line breaks
     * inside it cannot split segments.
     */
    public String construirResumenTrazable() {
        StringBuilder sb = new StringBuilder();
        sb.append("IMPORTACION_UNIVERSAL_V").append(versionEsquema)
                .append("; id=").append(limpiarTraza(idConfiguracion))
                .append("; nombre=").append(limpiarTraza(nombre))
                .append("; version=").append(versionConfiguracion)
                .append("; tipo_fuente=").append(tipoFuente == null ? "" : tipoFuente.name())
                .append("; clasificacion_abonados=")
                .append(modoClasificacionAbonados == null ? "" : modoClasificacionAbonados.name())
                .append("; formatos=").append(formatosPermitidos)
                .append("; hoja=").append(limpiarTraza(nombreHoja))
                .append("; encabezados_fila=").append(filaEncabezados)
                .append("; datos_desde=").append(filaInicioDatos)
                .append("; datos_hasta=").append(filaFinDatos == null ? "ULTIMA_UTIL" : filaFinDatos)
                .append("; conserva_original=").append(conservarValoresOriginales)
                .append("; multihoja=").append(modoMultihoja);
        // Inactive sheets are printed too, with their activa flag, so the trace reflects the whole
        // configuration.
        if (modoMultihoja) {
            for (ConfiguracionHojaImportacionUniversal h : hojas) {
                if (h == null) continue;
                sb.append("; hoja_multi={nombre=").append(limpiarTraza(h.getNombreHoja()))
                  .append(",rol=").append(h.getRol() == null ? "" : h.getRol().name())
                  .append(",activa=").append(h.isActiva())
                  .append(",header=").append(h.getFilaEncabezados())
                  .append(",desde=").append(h.getFilaInicioDatos())
                  .append(",hasta=").append(h.getFilaFinDatos() == null ? "ULTIMA_UTIL" : h.getFilaFinDatos())
                  .append(", excluir_finales=").append(h.getFilasFinalesExcluir());
                // Each sheet mapping summary is cleaned with limpiarTraza, because it is nested
                // inside the braces of the sheet block.
                for (MapeoCampoImportacion m : h.getMapeos()) if (m != null) sb.append(",map=").append(limpiarTraza(m.construirResumenTrazable()));
                sb.append('}');
            }
            for (RelacionHojasImportacionUniversal r : relacionesHojas) {
                if (r == null) continue;
                sb.append("; relacion={eventos=").append(limpiarTraza(r.getHojaEventos()))
                  .append(",referencia=").append(limpiarTraza(r.getHojaReferencia()))
                  .append(",claves_eventos=").append(r.getClavesEventos())
                  .append(",claves_ref=").append(r.getClavesReferencia())
                  .append(",obligatoria=").append(r.isCoincidenciaObligatoria()).append('}');
            }
        }
        if (reglaTemporal != null) sb.append("; temporal={").append(reglaTemporal.construirResumenTrazable()).append('}');
        if (reglaDireccion != null) sb.append("; direccion={").append(reglaDireccion.construirResumenTrazable()).append('}');
        if (reglaTipoEvento != null) sb.append("; tipo_evento={").append(reglaTipoEvento.construirResumenTrazable()).append('}');
        for (MapeoCampoImportacion mapeo : mapeos) {
            if (mapeo != null) sb.append("; mapeo={").append(mapeo.construirResumenTrazable()).append('}');
        }
        // EnumMap iteration puts fixed values in enum declaration order, so the same configuration
        // always yields the same text.
        for (Map.Entry<CampoImportacionUniversal, String> entry : valoresFijos.entrySet()) {
            sb.append("; fijo={").append(entry.getKey().name()).append("=")
                    .append(limpiarTraza(entry.getValue())).append('}');
        }
        return sb.toString();
    }

    public int getVersionEsquema() { return versionEsquema; }
    public void setVersionEsquema(int versionEsquema) { this.versionEsquema = versionEsquema; }
    public String getIdConfiguracion() { return idConfiguracion; }
    /**
     * The string setters trim their input and store "" for null, so these fields are never null.
     */
    public void setIdConfiguracion(String idConfiguracion) { this.idConfiguracion = safe(idConfiguracion); }
    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = safe(nombre); }
    public String getDescripcion() { return descripcion; }
    public void setDescripcion(String descripcion) { this.descripcion = safe(descripcion); }
    public int getVersionConfiguracion() { return versionConfiguracion; }
    /**
     * Values of 0 or below become 1.
     */
    public void setVersionConfiguracion(int versionConfiguracion) {
        this.versionConfiguracion = Math.max(1, versionConfiguracion);
    }
    public String getFechaHoraCreacion() { return fechaHoraCreacion; }
    public void setFechaHoraCreacion(String fechaHoraCreacion) { this.fechaHoraCreacion = safe(fechaHoraCreacion); }
    public String getFechaHoraModificacion() { return fechaHoraModificacion; }
    public void setFechaHoraModificacion(String fechaHoraModificacion) {
        this.fechaHoraModificacion = safe(fechaHoraModificacion);
    }
    /**
     * Returns an unmodifiable snapshot; later changes to this object are not reflected in it.
     */
    public Set<FormatoArchivo> getFormatosPermitidos() {
        return Collections.unmodifiableSet(new LinkedHashSet<FormatoArchivo>(formatosPermitidos));
    }
    /**
     * Null becomes an empty set, which validar then reports as having no format enabled.
     */
    public void setFormatosPermitidos(Set<FormatoArchivo> formatosPermitidos) {
        this.formatosPermitidos = new LinkedHashSet<FormatoArchivo>();
        if (formatosPermitidos != null) this.formatosPermitidos.addAll(formatosPermitidos);
    }
    public TipoFuenteImportacionUniversal getTipoFuente() { return tipoFuente; }
    public void setTipoFuente(TipoFuenteImportacionUniversal tipoFuente) {
        // Null becomes OTRO, so the field is never null; validar's null check for it cannot fire
        // through this setter.
        this.tipoFuente = tipoFuente == null ? TipoFuenteImportacionUniversal.OTRO : tipoFuente;
    }
    public ModoClasificacionAbonadosImportacion getModoClasificacionAbonados() { return modoClasificacionAbonados; }
    public void setModoClasificacionAbonados(ModoClasificacionAbonadosImportacion modoClasificacionAbonados) {
        // Null becomes SIN_CLASIFICACION, which skips the subscriber-extraction check.
        this.modoClasificacionAbonados = modoClasificacionAbonados == null
                ? ModoClasificacionAbonadosImportacion.SIN_CLASIFICACION : modoClasificacionAbonados;
    }
    public String getNombreHoja() { return nombreHoja; }
    public void setNombreHoja(String nombreHoja) { this.nombreHoja = safe(nombreHoja); }
    public int getFilaEncabezados() { return filaEncabezados; }
    /**
     * Row setters do not clamp; out-of-range rows are left for validar to report.
     */
    public void setFilaEncabezados(int filaEncabezados) { this.filaEncabezados = filaEncabezados; }
    public int getFilaInicioDatos() { return filaInicioDatos; }
    public void setFilaInicioDatos(int filaInicioDatos) { this.filaInicioDatos = filaInicioDatos; }
    public Integer getFilaFinDatos() { return filaFinDatos; }
    public void setFilaFinDatos(Integer filaFinDatos) { this.filaFinDatos = filaFinDatos; }
    public boolean isOmitirFilasVacias() { return omitirFilasVacias; }
    public void setOmitirFilasVacias(boolean omitirFilasVacias) { this.omitirFilasVacias = omitirFilasVacias; }
    public boolean isOmitirFilasInformativas() { return omitirFilasInformativas; }
    public void setOmitirFilasInformativas(boolean omitirFilasInformativas) {
        this.omitirFilasInformativas = omitirFilasInformativas;
    }
    public int getCantidadPrimerasFilasVistaPrevia() { return cantidadPrimerasFilasVistaPrevia; }
    public void setCantidadPrimerasFilasVistaPrevia(int cantidadPrimerasFilasVistaPrevia) {
        // Clamped to at least 1; for example, 0 is stored as 1.
        this.cantidadPrimerasFilasVistaPrevia = Math.max(1, cantidadPrimerasFilasVistaPrevia);
    }
    public int getCantidadUltimasFilasVistaPrevia() { return cantidadUltimasFilasVistaPrevia; }
    public void setCantidadUltimasFilasVistaPrevia(int cantidadUltimasFilasVistaPrevia) {
        // Clamped to at least 0; for example, -5 is stored as 0.
        this.cantidadUltimasFilasVistaPrevia = Math.max(0, cantidadUltimasFilasVistaPrevia);
    }
    public boolean isConservarValoresOriginales() { return conservarValoresOriginales; }
    public void setConservarValoresOriginales(boolean conservarValoresOriginales) {
        this.conservarValoresOriginales = conservarValoresOriginales;
    }
    /**
     * Returns a snapshot of the list, but the mapping objects inside it are shared with this
     * configuration.
     */
    public List<MapeoCampoImportacion> getMapeos() {
        return Collections.unmodifiableList(new ArrayList<MapeoCampoImportacion>(mapeos));
    }
    public void setMapeos(List<MapeoCampoImportacion> mapeos) {
        this.mapeos = new ArrayList<MapeoCampoImportacion>();
        if (mapeos != null) this.mapeos.addAll(mapeos);
    }
    public ReglaTemporalImportacion getReglaTemporal() { return reglaTemporal; }
    public void setReglaTemporal(ReglaTemporalImportacion reglaTemporal) {
        // Null is replaced with a new default temporal rule, so validar's missing-rule branch
        // cannot fire through this setter.
        this.reglaTemporal = reglaTemporal == null ? new ReglaTemporalImportacion() : reglaTemporal;
    }
    public ReglaEquivalenciaImportacion getReglaDireccion() { return reglaDireccion; }
    public void setReglaDireccion(ReglaEquivalenciaImportacion reglaDireccion) {
        this.reglaDireccion = reglaDireccion == null
                ? ReglaEquivalenciaImportacion.crearDireccionPorDefecto() : reglaDireccion;
    }
    public ReglaEquivalenciaImportacion getReglaTipoEvento() { return reglaTipoEvento; }
    public void setReglaTipoEvento(ReglaEquivalenciaImportacion reglaTipoEvento) {
        this.reglaTipoEvento = reglaTipoEvento == null
                ? ReglaEquivalenciaImportacion.crearTipoEventoPorDefecto() : reglaTipoEvento;
    }
    public Map<CampoImportacionUniversal, String> getValoresFijos() {
        // Snapshot in enum order; change it with asignarValorFijo or setValoresFijos.
        return Collections.unmodifiableMap(new EnumMap<CampoImportacionUniversal, String>(valoresFijos));
    }
    public void setValoresFijos(Map<CampoImportacionUniversal, String> valoresFijos) {
        this.valoresFijos = new EnumMap<CampoImportacionUniversal, String>(CampoImportacionUniversal.class);
        if (valoresFijos != null) this.valoresFijos.putAll(valoresFijos);
    }

    public boolean isModoMultihoja() { return modoMultihoja; }
    /**
     * Turning the mode off keeps the sheets and relations; they are still copied and stored but no
     * longer validated or printed.
     */
    public void setModoMultihoja(boolean modoMultihoja) { this.modoMultihoja = modoMultihoja; }
    public List<ConfiguracionHojaImportacionUniversal> getHojas() { return Collections.unmodifiableList(new ArrayList<ConfiguracionHojaImportacionUniversal>(hojas)); }
    public void setHojas(List<ConfiguracionHojaImportacionUniversal> hojas) { this.hojas = new ArrayList<ConfiguracionHojaImportacionUniversal>(); if (hojas != null) this.hojas.addAll(hojas); }
    public List<RelacionHojasImportacionUniversal> getRelacionesHojas() { return Collections.unmodifiableList(new ArrayList<RelacionHojasImportacionUniversal>(relacionesHojas)); }
    public void setRelacionesHojas(List<RelacionHojasImportacionUniversal> relacionesHojas) { this.relacionesHojas = new ArrayList<RelacionHojasImportacionUniversal>(); if (relacionesHojas != null) this.relacionesHojas.addAll(relacionesHojas); }
    /**
     * Adding a sheet or a relation switches to multi-sheet mode and refreshes the modification
     * stamp; null is ignored.
     */
    public void agregarHoja(ConfiguracionHojaImportacionUniversal hoja) { if (hoja != null) { hojas.add(hoja); modoMultihoja = true; marcarModificada(); } }
    public void agregarRelacion(RelacionHojasImportacionUniversal relacion) { if (relacion != null) { relacionesHojas.add(relacion); modoMultihoja = true; marcarModificada(); } }

    private static String ahora() { return LocalDateTime.now().format(FORMATO_FECHA_HORA); }
    /**
     * Maps null to "" and trims, so blank checks elsewhere can rely on isEmpty().
     */
    private static String safe(String valor) { return valor == null ? "" : valor.trim(); }
    /**
     * Replaces ';' with ',' and line breaks with spaces so that a value cannot end a summary
     * segment or span lines; for example "a;b" becomes "a,b".
     */
    private static String limpiarTraza(String valor) {
        return safe(valor).replace(';', ',').replace('\n', ' ').replace('\r', ' ');
    }
}
