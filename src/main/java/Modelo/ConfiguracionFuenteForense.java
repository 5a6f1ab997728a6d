/*
 * Holds the settings that describe one imported source: its kind, container format, processing
 * mechanism, format family, public description, adapter code, version and mode, plus an atomicity
 * flag. Four static factories build presets by calling the setters, so every value passes through
 * the same normalization. Strings are trimmed, and null becomes "". Null enum values fall back to
 * NO_PROCESADO or DESCONOCIDO, so the getters never return null. Each factory sets
 * atomicidadGeneral to true, while a plain new instance leaves it false.
 */
package Modelo;

/**
 * Configuración de la fuente externa importada al caso BELDELOR.
 */
public class ConfiguracionFuenteForense {

    /**
     * These defaults only survive on an instance built with new and left untouched; each factory
     * overwrites the kind, format, mechanism, family, description and adapter code.
     */
    private String tipoFuente = "FUENTE_EXTERNA";
    private String formatoContenedor = "";
    private MecanismoProcesamientoForense mecanismoProcesamiento = MecanismoProcesamientoForense.NO_PROCESADO;
    private FamiliaFormatoForense familiaFormato = FamiliaFormatoForense.DESCONOCIDO;
    private String descripcionPublica = "Fuente externa";
    private String codigoAdaptador = "";
    /**
     * No factory touches the version, so every preset keeps "1.0" unless a caller sets it.
     */
    private String versionAdaptador = "1.0";
    private String modoAdaptacion = "AUTOMATICO";
    /**
     * False only for a bare instance; all four factories switch it to true.
     */
    private boolean atomicidadGeneral = false;

    /**
     * Preset for direct text import; formato is stored trimmed, and null becomes "".
     */
    public static ConfiguracionFuenteForense archivoTextoCompatible(String formato){ 
        ConfiguracionFuenteForense c = new ConfiguracionFuenteForense(); 
        c.setTipoFuente("ARCHIVO_TEXTO_COMPATIBLE"); 
        c.setFormatoContenedor(formato); 
        c.setMecanismoProcesamiento(MecanismoProcesamientoForense.IMPORTACION_DIRECTA); 
        c.setFamiliaFormato(FamiliaFormatoForense.TEXTO_COMPATIBLE); 
        c.setDescripcionPublica("Archivo de texto compatible"); 
        c.setCodigoAdaptador("DIR-TXT-001"); 
        c.setAtomicidadGeneral(true); 
        return c; 
    }

    /**
     * Same shape as the text preset but with the ESTANDAR_BELDELOR family and its own adapter
     * code.
     */
    public static ConfiguracionFuenteForense planillaEstandar(String formato){ 
        ConfiguracionFuenteForense c = new ConfiguracionFuenteForense(); 
        c.setTipoFuente("PLANILLA_ESTANDAR"); 
        c.setFormatoContenedor(formato); 
        c.setMecanismoProcesamiento(MecanismoProcesamientoForense.IMPORTACION_DIRECTA); 
        c.setFamiliaFormato(FamiliaFormatoForense.ESTANDAR_BELDELOR); 
        c.setDescripcionPublica("Planilla estándar compatible con BELDELOR"); 
        c.setCodigoAdaptador("DIR-XLS-001"); 
        c.setAtomicidadGeneral(true); 
        return c; 
    }

    /**
     * The only factory that sets the adaptation mode and lets the caller choose the adapter code.
     */
    public static ConfiguracionFuenteForense formatoExterno(
            String formato, 
            String codigoAdaptador, 
            String modoAdaptacion,
            FamiliaFormatoForense familiaFormato
    ){ 
        ConfiguracionFuenteForense c = new ConfiguracionFuenteForense(); 
        c.setTipoFuente("FORMATO_EXTERNO"); 
        c.setFormatoContenedor(formato); 
        c.setMecanismoProcesamiento(MecanismoProcesamientoForense.ADAPTACION_FORMATO_EXTERNO); 
        // A null family is replaced here with EXTERNO_COMPATIBLE before the setter would turn it
        // into DESCONOCIDO.
        c.setFamiliaFormato(familiaFormato == null ? FamiliaFormatoForense.EXTERNO_COMPATIBLE : familiaFormato); 
        // Tests the raw parameter, not the stored family: only REPORTE_ESTRUCTURADO gets the
        // structured-report text, and null or any other family gets the generic text.
        c.setDescripcionPublica(familiaFormato == FamiliaFormatoForense.REPORTE_ESTRUCTURADO ? "Reporte externo estructurado compatible" : "Formato externo compatible"); 
        c.setCodigoAdaptador(codigoAdaptador); 
        // Passing null replaces the "AUTOMATICO" default with "", because the setter maps null to
        // an empty string rather than keeping the previous value.
        c.setModoAdaptacion(modoAdaptacion);
        c.setAtomicidadGeneral(true); 
        return c; 
    }

    /**
     * Builds a directory source whose container is always "DIRECTORIO" and whose mechanism is
     * INVENTARIO_ESTRUCTURADO; the kind, family, adapter code and description come from the
     * caller.
     */
    public static ConfiguracionFuenteForense carpeta(
            String tipoFuente,
            FamiliaFormatoForense familiaFormato,
            String codigoAdaptador,
            String descripcionPublica
    ){ 
        ConfiguracionFuenteForense c = new ConfiguracionFuenteForense(); 
        c.setTipoFuente(tipoFuente); 
        c.setFormatoContenedor("DIRECTORIO"); 
        c.setMecanismoProcesamiento(MecanismoProcesamientoForense.INVENTARIO_ESTRUCTURADO); 
        // Unlike formatoExterno, a null family here ends up as DESCONOCIDO through the setter.
        c.setFamiliaFormato(familiaFormato); 
        c.setDescripcionPublica(descripcionPublica); 
        c.setCodigoAdaptador(codigoAdaptador); 
        c.setAtomicidadGeneral(true); 
        return c; 
    }

        public String getTipoFuente(){ return tipoFuente; }
        /**
         * Every string setter trims, so "  CSV " is stored as "CSV", and null is stored as "".
         */
        public void setTipoFuente(String tipoFuente){ this.tipoFuente=safe(tipoFuente); }
        public String getFormatoContenedor(){ return formatoContenedor; }
        public void setFormatoContenedor(String f){ this.formatoContenedor=safe(f); }
        public MecanismoProcesamientoForense getMecanismoProcesamiento(){ return mecanismoProcesamiento; }
        /**
         * Null falls back to NO_PROCESADO, so the field is never null.
         */
        public void setMecanismoProcesamiento(MecanismoProcesamientoForense valor){ this.mecanismoProcesamiento=valor==null?MecanismoProcesamientoForense.NO_PROCESADO:valor; }
        public FamiliaFormatoForense getFamiliaFormato(){ return familiaFormato; }
        public void setFamiliaFormato(FamiliaFormatoForense valor){ this.familiaFormato=valor==null?FamiliaFormatoForense.DESCONOCIDO:valor; }
        public String getDescripcionPublica(){ return descripcionPublica; }
        public void setDescripcionPublica(String valor){ this.descripcionPublica=safe(valor); }
        public String getCodigoAdaptador(){ return codigoAdaptador; }
        public void setCodigoAdaptador(String codigoAdaptador){ this.codigoAdaptador=safe(codigoAdaptador); }
        public String getVersionAdaptador(){ return versionAdaptador; }
        public void setVersionAdaptador(String versionAdaptador){ this.versionAdaptador=safe(versionAdaptador); }
        public String getModoAdaptacion(){ return modoAdaptacion; }
        public void setModoAdaptacion(String modoAdaptacion){ this.modoAdaptacion=safe(modoAdaptacion); }
        public boolean isAtomicidadGeneral(){ return atomicidadGeneral; }
        public void setAtomicidadGeneral(boolean atomicidadGeneral){ this.atomicidadGeneral=atomicidadGeneral; }

    /**
     * Shared normalization for all string setters: null becomes "", and anything else is trimmed.
     */
    private String safe(String s){return s==null?"":s.trim();}
}
