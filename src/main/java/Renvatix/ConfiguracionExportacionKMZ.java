/*
 * Holds the options for a KMZ/KML export and turns them into colours, angular steps and readable
 * summaries. An instance starts from fixed defaults. desdeAjustes can then fill it from any
 * settings object by calling public no-argument getters by name through reflection. It tries
 * several candidate names per option and keeps the default when none of them works. The text,
 * number and enum setters trim, clamp or fall back, so a field keeps an accepted value whichever
 * path wrote it. The fixed colour's name and KML code are kept in step, and a static palette of
 * twenty colours backs the name/code conversions.
 */
package Renvatix;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Configuración de exportación KMZ/KML.
 * Permite que la interfaz gráfica no necesite compilar con la versión exacta de la clase Ajustes.
 */
public class ConfiguracionExportacionKMZ {

    /**
     * How polygon colours are chosen. POR_RADIO is the default and the fallback for null or
     * unrecognized text. setColorDinamico maps its boolean onto POR_RADIO or FIJO only.
     */
    public enum ModoColorKMZ { POR_RADIO, POR_ABONADO, PERSONALIZADO, FIJO }

    /**
     * Folder layout of the export. In the two combined values the first word is the outer level,
     * as describirEstructura prints them. usaAgrupacionTemporal and usaAgrupacionAbonado classify
     * each value.
     */
    public enum EstructuraKMZ {
        SIN_AGRUPAR,
        TEMPORAL,
        ABONADO,
        ABONADO_TEMPORAL,
        TEMPORAL_ABONADO
    }

    /**
     * Palette entry pairing a display name with a lowercase KML colour (aabbggrr, alpha 80) and an
     * RGB text such as #FF8000. The constructor is private, so entries are built only through
     * crearColor.
     */
    public static final class ColorAbonadoKMZ {
        private final String nombre;
        private final String colorKml;
        private final String colorRgb;

        private ColorAbonadoKMZ(String nombre, String colorKml, String colorRgb) {
            this.nombre = nombre;
            this.colorKml = colorKml;
            this.colorRgb = colorRgb;
        }

        public String getNombre() { return nombre; }
        public String getColorKml() { return colorKml; }
        public String getColorRgb() { return colorRgb; }

        /**
         * Returns just the name, so wherever an entry is rendered as text it shows the colour's
         * name.
         */
        @Override public String toString() { return nombre; }
    }

    /**
     * Built once when the class loads and wrapped as unmodifiable, so every caller of
     * obtenerPaletaColoresAbonados shares one list that cannot be changed.
     */
    private static final List<ColorAbonadoKMZ> PALETA_ABONADOS = crearPaletaAbonados();

    private String nombreDocumento = "BELDELOR";
    private boolean incluirExtendedData = true;
    private boolean radioEnKilometros = true;

    /** Apertura angular por defecto de los sectores técnicos. */
    private int aperturaPorDefecto = 120;

    /**
     * Pairs with the fixed colour below. colorFijoNombre and colorFijoKml describe the same
     * colour, and each of their setters rewrites the other field from the new value.
     */
    private ModoColorKMZ modoColorKMZ = ModoColorKMZ.POR_RADIO;
    private String colorFijoNombre = "Amarillo";
    private String colorFijoKml = "8000ffff";
    /**
     * setOpacidadPoligono clamps into the range instead of resetting. aplicarOpacidadPoligono
     * turns the percentage into the alpha byte of a KML colour.
     */
    private int opacidadPoligono = 50; // 10-100

    private boolean incluirLeyendaAbonados = true;
    private boolean etiquetaMostrarOrden = true;
    private boolean etiquetaMostrarAbonado = false;
    private boolean etiquetaMostrarCelda = true;
    private boolean etiquetaMostrarFechaHora = false;

    /**
     * Keyed by the trimmed subscriber key. asignarColorPersonalizadoAbonado writes both maps with
     * the same key, and limpiarColoresPersonalizadosAbonados clears both together. Insertion order
     * is what construirResumenTrazable prints.
     */
    private Map<String, String> coloresPersonalizadosAbonados = new LinkedHashMap<String, String>();
    private Map<String, String> nombresColoresPersonalizadosAbonados = new LinkedHashMap<String, String>();

    /**
     * Stored upper-cased. obtenerPasoGrados only checks whether the text contains BAJO or ALTO, so
     * any other text behaves like MEDIO.
     */
    private String nivelDetalle = "MEDIO"; // BAJO, MEDIO, ALTO
    private EstructuraKMZ estructuraKMZ = EstructuraKMZ.TEMPORAL;
    /**
     * The four time flags are independent of estructuraKMZ. The flags choose which time levels
     * exist, while the structure decides whether time grouping is used at all.
     */
    private boolean agruparPorAnio = true;
    private boolean agruparPorMes = true;
    private boolean agruparPorDia = true;
    private boolean agruparPorHora = true;

    /**
     * Clears the four time levels and the structure in one call, so tieneAgrupacion and
     * tieneAgrupacionTemporal both return false afterwards.
     */
    public void desactivarAgrupacion() {
        this.agruparPorAnio = false;
        this.agruparPorMes = false;
        this.agruparPorDia = false;
        this.agruparPorHora = false;
        this.estructuraKMZ = EstructuraKMZ.SIN_AGRUPAR;
    }

    /**
     * Returns an instance with every default, plus the document name, which setNombreDocumento
     * trims or replaces when blank.
     */
    public static ConfiguracionExportacionKMZ crearPorDefecto(String nombreDocumento) {
        ConfiguracionExportacionKMZ config = new ConfiguracionExportacionKMZ();
        config.setNombreDocumento(nombreDocumento);
        return config;
    }

    /**
     * Copies every option into a new instance under a new name. The subscriber maps are copied
     * entry by entry into the copy's own maps, so later changes to one instance's maps do not
     * reach the other.
     */
    public ConfiguracionExportacionKMZ copiarConNombre(String nombreDocumento) {
        ConfiguracionExportacionKMZ copia = new ConfiguracionExportacionKMZ();
        copia.setNombreDocumento(nombreDocumento);
        copia.setIncluirExtendedData(incluirExtendedData);
        copia.setRadioEnKilometros(radioEnKilometros);
        copia.setAperturaPorDefecto(aperturaPorDefecto);
        copia.setModoColorKMZ(modoColorKMZ);
        // Assigned directly because the setters would rebuild one field from the other. For
        // example, "Violeta" has KML 80ff0080; setColorFijoKml("80ff0080") would rename it
        // "Amarillo", since the six-entry table in convertirColorKmlANombre lacks that code.
        copia.colorFijoNombre = colorFijoNombre;
        copia.colorFijoKml = colorFijoKml;
        copia.setOpacidadPoligono(opacidadPoligono);
        copia.setIncluirLeyendaAbonados(incluirLeyendaAbonados);
        copia.setEtiquetaMostrarOrden(etiquetaMostrarOrden);
        copia.setEtiquetaMostrarAbonado(etiquetaMostrarAbonado);
        copia.setEtiquetaMostrarCelda(etiquetaMostrarCelda);
        copia.setEtiquetaMostrarFechaHora(etiquetaMostrarFechaHora);
        copia.coloresPersonalizadosAbonados.putAll(coloresPersonalizadosAbonados);
        copia.nombresColoresPersonalizadosAbonados.putAll(nombresColoresPersonalizadosAbonados);
        copia.setNivelDetalle(nivelDetalle);
        copia.setEstructuraKMZ(estructuraKMZ);
        copia.setAgruparPorAnio(agruparPorAnio);
        copia.setAgruparPorMes(agruparPorMes);
        copia.setAgruparPorDia(agruparPorDia);
        copia.setAgruparPorHora(agruparPorHora);
        return copia;
    }

    /**
     * Starts from the defaults and overwrites each option found on the settings object. Every read
     * passes the current value as its fallback, so an option with no working getter keeps the
     * default. Flags must be read before the structure, because both structure fallbacks depend on
     * them.
     */
    public static ConfiguracionExportacionKMZ desdeAjustes(Object ajustes, String nombreDocumento) {
        ConfiguracionExportacionKMZ config = crearPorDefecto(nombreDocumento);
        // With no settings object, only the document name differs from the defaults.
        if (ajustes == null) return config;

        config.setIncluirExtendedData(leerBoolean(ajustes, config.isIncluirExtendedData(),
                "isIncluirExtendedData", "getIncluirExtendedData", "isExtendedData", "getExtendedData"));
        config.setRadioEnKilometros(leerBoolean(ajustes, config.isRadioEnKilometros(),
                "isRadioEnKilometros", "getRadioEnKilometros", "isUsarRadioEnKilometros", "getUsarRadioEnKilometros"));
        config.setAperturaPorDefecto(leerEntero(ajustes, config.getAperturaPorDefecto(),
                "getAperturaPorDefecto"));

        // The empty default tells "no getter found" apart from a real value, so the older boolean
        // switch is consulted only when no mode text exists.
        String modoColor = leerString(ajustes, "", "getModoColorKMZ", "getModoColorKmz", "getModoColor");
        if (!modoColor.isEmpty()) {
            // Text such as "por abonado" is normalized to POR_ABONADO; unrecognized text ends as
            // POR_RADIO.
            config.setModoColorKMZ(modoColor);
        } else {
            // true keeps POR_RADIO and false selects FIJO; the other two modes cannot be reached
            // through this path.
            config.setColorDinamico(leerBoolean(ajustes, config.isColorDinamico(),
                    "isColorDinamico", "getColorDinamico", "isUsarColorDinamico", "getUsarColorDinamico"));
        }

        // The getter may return a KML code or a colour name, and the default is the current name
        // "Amarillo".
        String colorFijo = leerString(ajustes, config.getColorFijoNombre(), "getColorFijo", "getColorFijoNombre", "getColorSeleccionado");
        // A code such as 800080ff is stored as-is and named "Naranja". Any other text is taken as
        // a name and converted to a code.
        if (pareceColorKml(colorFijo)) {
            config.setColorFijoKml(colorFijo);
        } else {
            config.setColorFijoNombre(colorFijo);
        }

        config.setOpacidadPoligono(leerEntero(ajustes, config.getOpacidadPoligono(),
                "getOpacidadPoligono", "getOpacidadKMZ", "getOpacidadKmz"));
        config.setIncluirLeyendaAbonados(leerBoolean(ajustes, config.isIncluirLeyendaAbonados(),
                "isIncluirLeyendaAbonados", "getIncluirLeyendaAbonados"));

        config.setEtiquetaMostrarOrden(leerBoolean(ajustes, config.isEtiquetaMostrarOrden(),
                "isEtiquetaMostrarOrden", "getEtiquetaMostrarOrden"));
        config.setEtiquetaMostrarAbonado(leerBoolean(ajustes, config.isEtiquetaMostrarAbonado(),
                "isEtiquetaMostrarAbonado", "getEtiquetaMostrarAbonado"));
        config.setEtiquetaMostrarCelda(leerBoolean(ajustes, config.isEtiquetaMostrarCelda(),
                "isEtiquetaMostrarCelda", "getEtiquetaMostrarCelda"));
        config.setEtiquetaMostrarFechaHora(leerBoolean(ajustes, config.isEtiquetaMostrarFechaHora(),
                "isEtiquetaMostrarFechaHora", "getEtiquetaMostrarFechaHora"));

        // setNivelDetalle upper-cases the text, so "alto" is stored as "ALTO".
        String nivel = leerString(ajustes, config.getNivelDetalle(), "getNivelDetalle", "getDetallePoligono", "getNivelDetallePoligono");
        config.setNivelDetalle(nivel);

        // These flags are read first so that the structure fallbacks below see them.
        config.setAgruparPorAnio(leerBoolean(ajustes, config.isAgruparPorAnio(),
                "isAgruparPorAnio", "isAgruparPorAno", "getAgruparPorAnio", "getAgruparPorAno"));
        config.setAgruparPorMes(leerBoolean(ajustes, config.isAgruparPorMes(),
                "isAgruparPorMes", "getAgruparPorMes"));
        config.setAgruparPorDia(leerBoolean(ajustes, config.isAgruparPorDia(),
                "isAgruparPorDia", "getAgruparPorDia"));
        config.setAgruparPorHora(leerBoolean(ajustes, config.isAgruparPorHora(),
                "isAgruparPorHora", "getAgruparPorHora"));

        // An explicit structure wins. setEstructuraKMZ(String) falls back to TEMPORAL or
        // SIN_AGRUPAR, by the flags, when the text matches no value.
        String estructura = leerString(ajustes, "", "getEstructuraKMZ", "getEstructuraKmz", "getEstructuraExportacionKMZ");
        if (!estructura.isEmpty()) {
            config.setEstructuraKMZ(estructura);
        } else {
            // Without a structure, a free-text grouping may adjust the flags. The structure then
            // becomes TEMPORAL if any flag is left on, otherwise SIN_AGRUPAR.
            String agrupacion = leerString(ajustes, "", "getAgrupacion", "getAgrupacionKMZ", "getTipoAgrupacion", "getModoAgrupacion");
            aplicarAgrupacionDesdeTexto(config, agrupacion);
            config.setEstructuraKMZ(config.tieneAgrupacionTemporal() ? EstructuraKMZ.TEMPORAL : EstructuraKMZ.SIN_AGRUPAR);
        }

        return config;
    }

    /**
     * Reads a grouping description by substring. Blank text changes nothing. The checks below only
     * switch flags on, except the "sin" case, so flags already read from getters stay on.
     */
    private static void aplicarAgrupacionDesdeTexto(ConfiguracionExportacionKMZ config, String agrupacion) {
        if (agrupacion == null || agrupacion.trim().isEmpty()) {
            return;
        }

        String a = agrupacion.toLowerCase(Locale.ROOT);

        // Checked first and returns at once, so "sin" switches every level off even if the text
        // also names a level.
        if (a.contains("sin")) {
            config.setAgruparPorAnio(false);
            config.setAgruparPorMes(false);
            config.setAgruparPorDia(false);
            config.setAgruparPorHora(false);
            return;
        }

        if (a.contains("anio") || a.contains("año") || a.contains("ano")) {
            config.setAgruparPorAnio(true);
        }
        // Each finer level also switches on every coarser one. "Por día" contains "día", which
        // sets year, month and day; hour keeps its previous value.
        if (a.contains("mes")) {
            config.setAgruparPorAnio(true);
            config.setAgruparPorMes(true);
        }
        if (a.contains("dia") || a.contains("día")) {
            config.setAgruparPorAnio(true);
            config.setAgruparPorMes(true);
            config.setAgruparPorDia(true);
        }
        if (a.contains("hora")) {
            config.setAgruparPorAnio(true);
            config.setAgruparPorMes(true);
            config.setAgruparPorDia(true);
            config.setAgruparPorHora(true);
        }
    }

    /**
     * Tries each getter name in order. A Boolean result wins at once. Text is accepted only as the
     * tokens below, and any other text moves on to the next name. A missing method or a thrown
     * exception is swallowed, and the default is returned when no name yields a value.
     */
    private static boolean leerBoolean(Object objeto, boolean valorDefecto, String... metodos) {
        if (objeto == null || metodos == null) return valorDefecto;
        for (String nombreMetodo : metodos) {
            try {
                Method m = objeto.getClass().getMethod(nombreMetodo);
                Object valor = m.invoke(objeto);
                if (valor instanceof Boolean) return ((Boolean)valor).booleanValue();
                if (valor != null) {
                    String texto = valor.toString().trim().toLowerCase(Locale.ROOT);
                    // Comparison happens after trimming and lower-casing, so " SÍ " counts as
                    // true; text such as "yes" is not recognized.
                    if (texto.equals("true") || texto.equals("si") || texto.equals("sí") || texto.equals("1")) return true;
                    if (texto.equals("false") || texto.equals("no") || texto.equals("0")) return false;
                }
            } catch (Exception ignored) {
            }
        }
        return valorDefecto;
    }

    /**
     * Number results are truncated by intValue, so 45.9 gives 45. Non-numeric text makes parseInt
     * throw, which is caught, and the next name is tried.
     */
    private static int leerEntero(Object objeto, int valorDefecto, String... metodos) {
        if (objeto == null || metodos == null) return valorDefecto;
        for (String nombreMetodo : metodos) {
            try {
                Method m = objeto.getClass().getMethod(nombreMetodo);
                Object valor = m.invoke(objeto);
                if (valor instanceof Number) return ((Number)valor).intValue();
                if (valor != null) return Integer.parseInt(valor.toString().trim());
            } catch (Exception ignored) {
            }
        }
        return valorDefecto;
    }

    /**
     * Null and blank results are skipped rather than returned, so the value comes from the first
     * getter giving non-blank text, trimmed.
     */
    private static String leerString(Object objeto, String valorDefecto, String... metodos) {
        if (objeto == null || metodos == null) return valorDefecto;
        for (String nombreMetodo : metodos) {
            try {
                Method m = objeto.getClass().getMethod(nombreMetodo);
                Object valor = m.invoke(objeto);
                if (valor == null) continue;
                String texto = valor.toString().trim();
                if (!texto.isEmpty()) return texto;
            } catch (Exception ignored) {
            }
        }
        return valorDefecto;
    }

    public String getNombreDocumento() { return nombreDocumento; }
    public void setNombreDocumento(String nombreDocumento) {
        // A blank or null value falls back to "BELDELOR", so the name is never empty.
        this.nombreDocumento = (nombreDocumento == null || nombreDocumento.trim().isEmpty()) ? "BELDELOR" : nombreDocumento.trim();
    }

    public boolean isIncluirExtendedData() { return incluirExtendedData; }
    public void setIncluirExtendedData(boolean incluirExtendedData) { this.incluirExtendedData = incluirExtendedData; }

    public boolean isRadioEnKilometros() { return radioEnKilometros; }
    public void setRadioEnKilometros(boolean radioEnKilometros) { this.radioEnKilometros = radioEnKilometros; }

    public int getAperturaPorDefecto() { return aperturaPorDefecto; }
    public void setAperturaPorDefecto(int aperturaPorDefecto) {
        // Values outside 10..360 are replaced by 120 rather than clamped: 400 becomes 120, and 360
        // is kept.
        this.aperturaPorDefecto = (aperturaPorDefecto >= 10 && aperturaPorDefecto <= 360) ? aperturaPorDefecto : 120;
    }

    /**
     * Only POR_RADIO counts as dynamic, so POR_ABONADO and PERSONALIZADO also read as false here.
     */
    public boolean isColorDinamico() { return modoColorKMZ == ModoColorKMZ.POR_RADIO; }
    public void setColorDinamico(boolean colorDinamico) { this.modoColorKMZ = colorDinamico ? ModoColorKMZ.POR_RADIO : ModoColorKMZ.FIJO; }

    public ModoColorKMZ getModoColorKMZ() { return modoColorKMZ; }
    public void setModoColorKMZ(ModoColorKMZ modoColorKMZ) {
        this.modoColorKMZ = modoColorKMZ == null ? ModoColorKMZ.POR_RADIO : modoColorKMZ;
    }
    /**
     * normalizarEnum turns "abonado-temporal"-style text into an enum name. valueOf throws for
     * empty or unknown names, and the catch turns any of these into POR_RADIO.
     */
    public void setModoColorKMZ(String modoColorKMZ) {
        String valor = normalizarEnum(modoColorKMZ);
        try { setModoColorKMZ(ModoColorKMZ.valueOf(valor)); }
        catch (Exception e) { setModoColorKMZ(ModoColorKMZ.POR_RADIO); }
    }

    public String getColorFijoNombre() { return colorFijoNombre; }
    /**
     * Palette names resolve case-insensitively: "verde petróleo" gives 80666600. Unknown names
     * give the yellow code while the name is kept as typed.
     */
    public void setColorFijoNombre(String colorFijoNombre) {
        this.colorFijoNombre = (colorFijoNombre == null || colorFijoNombre.trim().isEmpty()) ? "Amarillo" : colorFijoNombre.trim();
        this.colorFijoKml = convertirColorNombreAKml(this.colorFijoNombre);
    }

    public String getColorFijoKml() { return colorFijoKml; }
    /**
     * Invalid input resets to 8000ffff. The name comes from the six-entry table, so a valid code
     * outside it is named "Amarillo".
     */
    public void setColorFijoKml(String colorFijoKml) {
        this.colorFijoKml = pareceColorKml(colorFijoKml) ? colorFijoKml.trim().toLowerCase(Locale.ROOT) : "8000ffff";
        this.colorFijoNombre = convertirColorKmlANombre(this.colorFijoKml);
    }

    public int getOpacidadPoligono() { return opacidadPoligono; }
    public void setOpacidadPoligono(int opacidadPoligono) {
        // Clamps into 10..100: 150 becomes 100, and 5 becomes 10.
        this.opacidadPoligono = Math.max(10, Math.min(100, opacidadPoligono));
    }

    /**
     * Replaces the first byte of the colour with an alpha from the opacity. 50% gives round(127.5)
     * = 128 = 80, 10% gives 26 = 1a, and 100% gives ff. For example, 8000ffff at 10% becomes
     * 1a00ffff. Invalid input starts from 80000000.
     */
    public String aplicarOpacidadPoligono(String colorKml) {
        String color = pareceColorKml(colorKml) ? colorKml.trim().toLowerCase(Locale.ROOT) : "80000000";
        int alfa = (int) Math.round((opacidadPoligono / 100.0) * 255.0);
        return String.format(Locale.ROOT, "%02x", alfa) + color.substring(2);
    }

    public boolean isIncluirLeyendaAbonados() { return incluirLeyendaAbonados; }
    public void setIncluirLeyendaAbonados(boolean incluirLeyendaAbonados) { this.incluirLeyendaAbonados = incluirLeyendaAbonados; }

    public boolean isEtiquetaMostrarOrden() { return etiquetaMostrarOrden; }
    public void setEtiquetaMostrarOrden(boolean etiquetaMostrarOrden) { this.etiquetaMostrarOrden = etiquetaMostrarOrden; }

    public boolean isEtiquetaMostrarAbonado() { return etiquetaMostrarAbonado; }
    public void setEtiquetaMostrarAbonado(boolean etiquetaMostrarAbonado) { this.etiquetaMostrarAbonado = etiquetaMostrarAbonado; }

    public boolean isEtiquetaMostrarCelda() { return etiquetaMostrarCelda; }
    public void setEtiquetaMostrarCelda(boolean etiquetaMostrarCelda) { this.etiquetaMostrarCelda = etiquetaMostrarCelda; }

    public boolean isEtiquetaMostrarFechaHora() { return etiquetaMostrarFechaHora; }
    public void setEtiquetaMostrarFechaHora(boolean etiquetaMostrarFechaHora) { this.etiquetaMostrarFechaHora = etiquetaMostrarFechaHora; }

    /**
     * False exactly when construirResumenEtiqueta would report "Automática".
     */
    public boolean tieneAlgunCampoEtiqueta() {
        return etiquetaMostrarOrden || etiquetaMostrarAbonado || etiquetaMostrarCelda || etiquetaMostrarFechaHora;
    }

    /**
     * Ignored when the trimmed key is empty or the colour is not 8 hex digits. A repeated key
     * overwrites both maps. Without a given name, the name comes from the palette first and then
     * the six-entry table.
     */
    public void asignarColorPersonalizadoAbonado(String claveAbonado, String colorKml, String nombreColor) {
        String clave = claveAbonado == null ? "" : claveAbonado.trim();
        if (clave.isEmpty() || !pareceColorKml(colorKml)) return;
        coloresPersonalizadosAbonados.put(clave, colorKml.trim().toLowerCase(Locale.ROOT));
        nombresColoresPersonalizadosAbonados.put(clave,
                nombreColor == null || nombreColor.trim().isEmpty() ? obtenerNombreColorKml(colorKml) : nombreColor.trim());
    }

    /**
     * Returns null for unknown keys. A null key is looked up as "", which is never stored, so it
     * also gives null.
     */
    public String obtenerColorPersonalizadoAbonado(String claveAbonado) {
        String clave = claveAbonado == null ? "" : claveAbonado.trim();
        return coloresPersonalizadosAbonados.get(clave);
    }

    public String obtenerNombreColorPersonalizadoAbonado(String claveAbonado) {
        String clave = claveAbonado == null ? "" : claveAbonado.trim();
        return nombresColoresPersonalizadosAbonados.get(clave);
    }

    /**
     * Read-only views of the live map, so they reflect later assignments and clears but reject
     * writes.
     */
    public Map<String, String> getColoresPersonalizadosAbonados() {
        return Collections.unmodifiableMap(coloresPersonalizadosAbonados);
    }

    public Map<String, String> getNombresColoresPersonalizadosAbonados() {
        return Collections.unmodifiableMap(nombresColoresPersonalizadosAbonados);
    }

    /**
     * Clears both maps together so every name keeps a matching colour.
     */
    public void limpiarColoresPersonalizadosAbonados() {
        coloresPersonalizadosAbonados.clear();
        nombresColoresPersonalizadosAbonados.clear();
    }

    public String getNivelDetalle() { return nivelDetalle; }
    public void setNivelDetalle(String nivelDetalle) {
        String nivel = (nivelDetalle == null || nivelDetalle.trim().isEmpty()) ? "MEDIO" : nivelDetalle.trim().toUpperCase(Locale.ROOT);
        this.nivelDetalle = nivel;
    }

    public EstructuraKMZ getEstructuraKMZ() { return estructuraKMZ; }
    public void setEstructuraKMZ(EstructuraKMZ estructuraKMZ) {
        this.estructuraKMZ = estructuraKMZ == null ? EstructuraKMZ.TEMPORAL : estructuraKMZ;
    }

    /**
     * Unknown or empty text does not default to TEMPORAL as the enum setter does. It derives
     * TEMPORAL or SIN_AGRUPAR from the current time flags, so those flags must be set beforehand.
     */
    public void setEstructuraKMZ(String estructuraKMZ) {
        String valor = normalizarEnum(estructuraKMZ);
        try { setEstructuraKMZ(EstructuraKMZ.valueOf(valor)); }
        catch (Exception e) { setEstructuraKMZ(tieneAgrupacionTemporal() ? EstructuraKMZ.TEMPORAL : EstructuraKMZ.SIN_AGRUPAR); }
    }

    public boolean isAgruparPorAnio() { return agruparPorAnio; }
    public void setAgruparPorAnio(boolean agruparPorAnio) { this.agruparPorAnio = agruparPorAnio; }

    public boolean isAgruparPorMes() { return agruparPorMes; }
    public void setAgruparPorMes(boolean agruparPorMes) { this.agruparPorMes = agruparPorMes; }

    public boolean isAgruparPorDia() { return agruparPorDia; }
    public void setAgruparPorDia(boolean agruparPorDia) { this.agruparPorDia = agruparPorDia; }

    public boolean isAgruparPorHora() { return agruparPorHora; }
    public void setAgruparPorHora(boolean agruparPorHora) { this.agruparPorHora = agruparPorHora; }

    /**
     * Checks the structure only, while tieneAgrupacionTemporal checks the flags only. ABONADO with
     * all flags on gives true for both.
     */
    public boolean tieneAgrupacion() {
        return estructuraKMZ != EstructuraKMZ.SIN_AGRUPAR;
    }

    public boolean tieneAgrupacionTemporal() {
        return agruparPorAnio || agruparPorMes || agruparPorDia || agruparPorHora;
    }

    public boolean usaAgrupacionTemporal() {
        return estructuraKMZ == EstructuraKMZ.TEMPORAL
                || estructuraKMZ == EstructuraKMZ.ABONADO_TEMPORAL
                || estructuraKMZ == EstructuraKMZ.TEMPORAL_ABONADO;
    }

    public boolean usaAgrupacionAbonado() {
        return estructuraKMZ == EstructuraKMZ.ABONADO
                || estructuraKMZ == EstructuraKMZ.ABONADO_TEMPORAL
                || estructuraKMZ == EstructuraKMZ.TEMPORAL_ABONADO;
    }

    /**
     * True when grouping or colouring needs to know each item's subscriber.
     */
    public boolean requiereContextoAbonado() {
        return usaAgrupacionAbonado()
                || modoColorKMZ == ModoColorKMZ.POR_ABONADO
                || modoColorKMZ == ModoColorKMZ.PERSONALIZADO;
    }

    /**
     * BAJO gives 6, ALTO gives 1, and anything else, including MEDIO, gives 3. The text is matched
     * by substring, so "MUY ALTO" also gives 1.
     */
    public int obtenerPasoGrados() {
        String nivel = nivelDetalle == null ? "" : nivelDetalle.toUpperCase(Locale.ROOT);
        if (nivel.contains("BAJO")) return 6;
        if (nivel.contains("ALTO")) return 1;
        return 3;
    }

    /**
     * Every mode except FIJO uses the radius bands with alpha 80. For example, 1.0 gives green
     * 8000ff00, 2.5 gives yellow, 5 gives orange 800080ff, and 10 gives red 800000ff.
     */
    public String obtenerColorParaRadio(double radio) {
        if (modoColorKMZ == ModoColorKMZ.FIJO) return colorFijoKml;
        if (radio <= 1.0) return "8000ff00";
        if (radio <= 3.0) return "8000ffff";
        if (radio <= 8.0) return "800080ff";
        return "800000ff";
    }

    /**
     * Three lines separated by '\n', listing structure, colour mode, label fields and the
     * remaining options with their units and percentages.
     */
    public String construirResumen() {
        return "Estructura: " + describirEstructura()
                + "\nColores: " + describirModoColor() + " | Etiqueta: " + construirResumenEtiqueta()
                + "\nDetalle: " + nivelDetalle
                + " | ExtendedData: " + (incluirExtendedData ? "Sí" : "No")
                + " | Radio: " + (radioEnKilometros ? "km" : "m")
                + " | Apertura técnica por defecto: " + aperturaPorDefecto + "°"
                + " | Opacidad: " + opacidadPoligono + "%"
                + " | Leyenda: " + (incluirLeyendaAbonados ? "Sí" : "No");
    }

    /**
     * Resumen que incluye también los colores personalizados elegidos por abonado.
     */
    public String construirResumenTrazable() {
        // Pairs are joined with " | " in the order their keys were first added, and each prints
        // the stored colour name, not the KML code.
        StringBuilder sb = new StringBuilder(construirResumen());
        if (!coloresPersonalizadosAbonados.isEmpty()) {
            sb.append("\nColores personalizados: ");
            boolean primero = true;
            for (Map.Entry<String, String> entrada : coloresPersonalizadosAbonados.entrySet()) {
                if (!primero) sb.append(" | ");
                primero = false;
                sb.append(entrada.getKey()).append('=').append(obtenerNombreColorPersonalizadoAbonado(entrada.getKey()));
            }
        }
        return sb.toString();
    }

    /**
     * Fields appear in a fixed order. The defaults (order and cell) give "Ord. + Celda", and no
     * fields gives "Automática".
     */
    public String construirResumenEtiqueta() {
        List<String> campos = new ArrayList<String>();
        if (etiquetaMostrarOrden) campos.add("Ord.");
        if (etiquetaMostrarAbonado) campos.add("Abonado");
        if (etiquetaMostrarCelda) campos.add("Celda");
        if (etiquetaMostrarFechaHora) campos.add("Fecha/Hora");
        return campos.isEmpty() ? "Automática" : String.join(" + ", campos);
    }

    /**
     * Only FIJO names its colour. The default branch makes any unlisted mode read as the radius
     * description.
     */
    public String describirModoColor() {
        switch (modoColorKMZ) {
            case POR_ABONADO: return "Automáticos y diferenciados por abonado";
            case PERSONALIZADO: return "Elegidos por el usuario para cada abonado";
            case FIJO: return "Fijo (" + colorFijoNombre + ")";
            case POR_RADIO:
            default: return "Dinámicos según radio de cobertura";
        }
    }

    /**
     * ABONADO_TEMPORAL with all time flags on gives "Abonado > AÑO > MES > DÍA > HORA".
     */
    public String describirEstructura() {
        switch (estructuraKMZ) {
            case SIN_AGRUPAR: return "Sin agrupar";
            case ABONADO: return "Abonado";
            case ABONADO_TEMPORAL: return "Abonado > " + construirNivelTemporal();
            case TEMPORAL_ABONADO: return construirNivelTemporal() + " > Abonado";
            case TEMPORAL:
            default: return construirNivelTemporal();
        }
    }

    /**
     * Levels always appear from coarse to fine. Month and hour only give "MES > HORA", and no
     * flags give "DESAGRUPADO".
     */
    public String construirNivelTemporal() {
        if (!tieneAgrupacionTemporal()) return "DESAGRUPADO";
        StringBuilder sb = new StringBuilder();
        anexar(sb, agruparPorAnio, "AÑO");
        anexar(sb, agruparPorMes, "MES");
        anexar(sb, agruparPorDia, "DÍA");
        anexar(sb, agruparPorHora, "HORA");
        return sb.toString();
    }

    /**
     * Adds the separator only after the first appended level, so the result never starts with " >
     * ".
     */
    private void anexar(StringBuilder sb, boolean activo, String valor) {
        if (!activo) return;
        if (sb.length() > 0) sb.append(" > ");
        sb.append(valor);
    }

    public static List<ColorAbonadoKMZ> obtenerPaletaColoresAbonados() {
        return PALETA_ABONADOS;
    }

    /**
     * Searches the palette first, so 80ff0080 gives "Violeta". Codes outside the palette go to the
     * six-entry table, whose default is "Amarillo".
     */
    public static String obtenerNombreColorKml(String colorKml) {
        String color = colorKml == null ? "" : colorKml.trim().toLowerCase(Locale.ROOT);
        for (ColorAbonadoKMZ opcion : PALETA_ABONADOS) {
            if (opcion.getColorKml().equalsIgnoreCase(color)) return opcion.getNombre();
        }
        return convertirColorKmlANombre(colorKml);
    }

    /**
     * Knows only six codes, and every other or null input is named "Amarillo".
     */
    public static String convertirColorKmlANombre(String colorKml) {
        String color = colorKml == null ? "" : colorKml.trim().toLowerCase(Locale.ROOT);
        switch (color) {
            case "8000ffff": return "Amarillo";
            case "8000ff00": return "Verde";
            case "800080ff": return "Naranja";
            case "800000ff": return "Rojo";
            case "80ff0000": return "Azul";
            case "80808080": return "Gris";
            default: return "Amarillo";
        }
    }

    /**
     * Palette names match case-insensitively after trimming. The switch adds "gris", which the
     * palette lacks, and any other name gives the yellow code.
     */
    public static String convertirColorNombreAKml(String nombre) {
        if (nombre != null) {
            for (ColorAbonadoKMZ opcion : PALETA_ABONADOS) {
                if (opcion.getNombre().equalsIgnoreCase(nombre.trim())) return opcion.getColorKml();
            }
        }

        String n = nombre == null ? "" : nombre.trim().toLowerCase(Locale.ROOT);
        switch (n) {
            case "azul": return "80ff0000";
            case "verde": return "8000ff00";
            case "rojo": return "800000ff";
            case "naranja": return "800080ff";
            case "gris": return "80808080";
            case "amarillo":
            default: return "8000ffff";
        }
    }

    /**
     * The list order is the order obtenerPaletaColoresAbonados exposes and the order lookups try.
     * Each name is unique, so each lookup by name has one match.
     */
    private static List<ColorAbonadoKMZ> crearPaletaAbonados() {
        List<ColorAbonadoKMZ> colores = new ArrayList<ColorAbonadoKMZ>();
        colores.add(crearColor("Rojo", "FF0000"));
        colores.add(crearColor("Azul", "0000FF"));
        colores.add(crearColor("Amarillo", "FFFF00"));
        colores.add(crearColor("Verde", "00FF00"));
        colores.add(crearColor("Naranja", "FF8000"));
        colores.add(crearColor("Violeta", "8000FF"));
        colores.add(crearColor("Magenta", "FF00FF"));
        colores.add(crearColor("Cian", "00FFFF"));
        colores.add(crearColor("Marrón", "8B4513"));
        colores.add(crearColor("Rosa", "FF69B4"));
        colores.add(crearColor("Turquesa", "008C8C"));
        colores.add(crearColor("Lima", "80FF00"));
        colores.add(crearColor("Azul marino", "000080"));
        colores.add(crearColor("Bordó", "800020"));
        colores.add(crearColor("Verde petróleo", "006666"));
        colores.add(crearColor("Púrpura", "660066"));
        colores.add(crearColor("Dorado", "D4A000"));
        colores.add(crearColor("Coral", "FF5A4F"));
        colores.add(crearColor("Celeste", "3AAFFF"));
        colores.add(crearColor("Oliva", "808000"));
        return Collections.unmodifiableList(colores);
    }

    private static ColorAbonadoKMZ crearColor(String nombre, String rgb) {
        return new ColorAbonadoKMZ(nombre, convertirRgbAKml(rgb), "#" + rgb.toUpperCase(Locale.ROOT));
    }

    /**
     * Reorders RRGGBB into the KML aabbggrr form with a fixed 80 alpha. FF8000 gives 80 + 00 + 80
     * + FF = 800080ff. Anything that is not six hex digits becomes 80000000.
     */
    private static String convertirRgbAKml(String rgb) {
        String valor = rgb == null ? "000000" : rgb.trim();
        if (!valor.matches("(?i)[0-9a-f]{6}")) valor = "000000";
        String rr = valor.substring(0, 2);
        String gg = valor.substring(2, 4);
        String bb = valor.substring(4, 6);
        return ("80" + bb + gg + rr).toLowerCase(Locale.ROOT);
    }

    /**
     * True only for exactly eight hex digits after trimming, in either case.
     */
    private static boolean pareceColorKml(String valor) {
        return valor != null && valor.trim().matches("(?i)[0-9a-f]{8}");
    }

    /**
     * Upper-cases and turns spaces, hyphens and '>' into underscores, so "por radio" becomes
     * POR_RADIO. Null becomes empty text, which valueOf then rejects.
     */
    private static String normalizarEnum(String valor) {
        return valor == null ? "" : valor.trim().toUpperCase(Locale.ROOT)
                .replace(' ', '_')
                .replace('-', '_')
                .replace('>', '_');
    }
}
