/*
 * Holds everything a definitive Universal Importer run needs before it writes to storage: the
 * Excel file, its configuration, the earlier validation result, batch size, optional forensic ids,
 * the incorporation mode and the target subscriber numbers. Callers fill it through setters, which
 * trim text and drop blanks, and then call validar(), which returns every problem found rather
 * than stopping at the first. Target numbers are kept in two forms: the trimmed list as entered,
 * and a view filtered by NormalizadorNumeroAbonado keys, which is what validar checks.
 */
package Modelo;

import Servicios.NormalizadorNumeroAbonado;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class SolicitudPersistenciaImportacionUniversal {

    /**
     * Allowed batch sizes run from 25 to 5000 inclusive, with 500 as the default; setTamanoLote
     * does not enforce the range, only validar reports a value outside it.
     */
    public static final int TAMANO_LOTE_POR_DEFECTO = 500;
    public static final int TAMANO_LOTE_MINIMO = 25;
    public static final int TAMANO_LOTE_MAXIMO = 5000;

    private File archivo = null;
    private ConfiguracionImportacionUniversal configuracion = null;
    private ResultadoProcesamientoExcelUniversal validacionPrevia = null;
    /**
     * A value of 0 asks for the starting order to be calculated automatically, as validar's error
     * message states.
     */
    private int ordenInicial = 0;
    private int tamanoLote = TAMANO_LOTE_POR_DEFECTO;
    private Long idFuenteForense = null;
    private Long idOperacionForense = null;
    private String detalleAdicional = "";
    private ModoIncorporacionImportacionUniversal modoIncorporacion
            = ModoIncorporacionImportacionUniversal.AGREGAR;
    private List<String> abonadosObjetivo = new ArrayList<>();
    private String empresaImportacion = "";
    private String causaExpedienteImportacion = "";

    /**
     * Runs every check and accumulates messages, so an empty list means the request passed; the
     * same state always yields the same messages in the same order.
     */
    public List<String> validar() {
        List<String> errores = new ArrayList<>();

        if (archivo == null) {
            errores.add("Debe indicar el archivo Excel a importar.");
        } else if (!archivo.exists() || !archivo.isFile()) {
            errores.add("El archivo Excel no existe o no es un archivo legible.");
        }

        if (configuracion == null) {
            errores.add("La configuración del Importador Universal es obligatoria.");
        } else {
            // Configuration errors are appended after the file errors, so the caller receives them
            // in a single list.
            errores.addAll(configuracion.validar());
        }

        if (validacionPrevia == null) {
            errores.add("La importación definitiva requiere una validación previa completa.");
        } else {
            if (!validacionPrevia.isExitoso()) {
                errores.add("La validación previa no finalizó correctamente.");
            }
            if (validacionPrevia.isCancelado()) {
                errores.add("La validación previa fue cancelada.");
            }
            // A hash that is null or only whitespace counts as missing, because safe() turns both
            // into an empty string.
            if (safe(validacionPrevia.getHashArchivoSha256()).isEmpty()) {
                errores.add("La validación previa no posee SHA-256 del archivo.");
            }
            if (safe(validacionPrevia.getHashConfiguracionSha256()).isEmpty()) {
                errores.add("La validación previa no posee SHA-256 de la configuración.");
            }
            // Needs at least one valid row; a missing summary is reported with the same message as
            // zero valid rows.
            if (validacionPrevia.getResumen() == null
                    || validacionPrevia.getResumen().getFilasValidas() <= 0) {
                errores.add("La validación previa no contiene registros válidos para importar.");
            }
        }

        if (ordenInicial < 0) {
            errores.add("El orden inicial no puede ser negativo. Use 0 para cálculo automático.");
        }
        if (tamanoLote < TAMANO_LOTE_MINIMO || tamanoLote > TAMANO_LOTE_MAXIMO) {
            errores.add("El tamaño de lote debe estar entre "
                    + TAMANO_LOTE_MINIMO + " y " + TAMANO_LOTE_MAXIMO + ".");
        }
        if (idFuenteForense != null && idFuenteForense <= 0L) {
            errores.add("idFuenteForense debe ser mayor que cero cuando se informa.");
        }
        if (idOperacionForense != null && idOperacionForense <= 0L) {
            errores.add("idOperacionForense debe ser mayor que cero cuando se informa.");
        }
        if (modoIncorporacion == null) {
            errores.add("Debe indicar si la importación agrega o reemplaza el dataset.");
        } else if (configuracion != null
                && configuracion.getTipoFuente() != null
                && EnrutamientoTipoFuenteImportacionUniversal.usaOtrasFuentes(configuracion.getTipoFuente())
                && modoIncorporacion == ModoIncorporacionImportacionUniversal.REEMPLAZAR) {
            errores.add("OTRAS FUENTES sólo admite AGREGAR. REEMPLAZAR podría eliminar fuentes independientes ya incorporadas.");
        }
        // Uses the normalized view, so a list whose entries all normalize to an empty key is
        // reported as having no numbers, even when the raw list is not empty.
        if (configuracion != null
                && configuracion.getModoClasificacionAbonados()
                        == ModoClasificacionAbonadosImportacion.ABONADOS_OBJETIVO
                && obtenerAbonadosObjetivoNormalizados().isEmpty()) {
            errores.add("Se indicó que existen abonados objetivo, pero no se cargó ningún número.");
        }
        return errores;
    }

    public File getArchivo() { return archivo; }
    public void setArchivo(File archivo) { this.archivo = archivo; }

    public ConfiguracionImportacionUniversal getConfiguracion() { return configuracion; }
    public void setConfiguracion(ConfiguracionImportacionUniversal configuracion) {
        this.configuracion = configuracion;
    }

    public ResultadoProcesamientoExcelUniversal getValidacionPrevia() { return validacionPrevia; }
    public void setValidacionPrevia(ResultadoProcesamientoExcelUniversal validacionPrevia) {
        this.validacionPrevia = validacionPrevia;
    }

    public int getOrdenInicial() { return ordenInicial; }
    /**
     * Negative inputs are stored as 0, which means automatic calculation; for example, -5 becomes
     * 0.
     */
    public void setOrdenInicial(int ordenInicial) { this.ordenInicial = Math.max(0, ordenInicial); }

    public int getTamanoLote() { return tamanoLote; }
    public void setTamanoLote(int tamanoLote) { this.tamanoLote = tamanoLote; }

    public Long getIdFuenteForense() { return idFuenteForense; }
    public void setIdFuenteForense(Long idFuenteForense) { this.idFuenteForense = idFuenteForense; }

    public Long getIdOperacionForense() { return idOperacionForense; }
    public void setIdOperacionForense(Long idOperacionForense) {
        this.idOperacionForense = idOperacionForense;
    }

    public String getDetalleAdicional() { return detalleAdicional; }
    public void setDetalleAdicional(String detalleAdicional) {
        this.detalleAdicional = safe(detalleAdicional);
    }

    public ModoIncorporacionImportacionUniversal getModoIncorporacion() {
        return modoIncorporacion;
    }

    public void setModoIncorporacion(ModoIncorporacionImportacionUniversal modoIncorporacion) {
        this.modoIncorporacion = modoIncorporacion == null
                ? ModoIncorporacionImportacionUniversal.AGREGAR
                : modoIncorporacion;
    }

    public String getEmpresaImportacion() {
        return empresaImportacion;
    }

    public void setEmpresaImportacion(String empresaImportacion) {
        this.empresaImportacion = safe(empresaImportacion);
    }

    public String getCausaExpedienteImportacion() {
        return causaExpedienteImportacion;
    }

    public void setCausaExpedienteImportacion(String causaExpedienteImportacion) {
        this.causaExpedienteImportacion = safe(causaExpedienteImportacion);
    }

    /**
     * Returns a new list, so changes the caller makes do not touch the stored numbers.
     */
    public List<String> getAbonadosObjetivo() {
        return new ArrayList<>(abonadosObjetivo);
    }

    /**
     * Replaces the whole list. Entries are trimmed, blank entries are dropped, and exact
     * duplicates after trimming are removed while keeping the first occurrence's position.
     */
    public void setAbonadosObjetivo(List<String> abonadosObjetivo) {
        this.abonadosObjetivo = new ArrayList<>();
        if (abonadosObjetivo == null) {
            return;
        }
        for (String numero : abonadosObjetivo) {
            String limpio = safe(numero);
            if (!limpio.isEmpty() && !this.abonadosObjetivo.contains(limpio)) {
                this.abonadosObjetivo.add(limpio);
            }
        }
    }

    /**
     * Deduplicates by the normalizer's key instead of by raw text: the first entry for each key
     * keeps its trimmed original form, and later entries with the same key, or entries whose key
     * is empty, are skipped. Each call builds a new normalizer.
     */
    public List<String> obtenerAbonadosObjetivoNormalizados() {
        List<String> salida = new ArrayList<>();
        NormalizadorNumeroAbonado normalizador = new NormalizadorNumeroAbonado();
        LinkedHashSet<String> claves = new LinkedHashSet<>();
        for (String numero : abonadosObjetivo) {
            String limpio = safe(numero);
            String clave = normalizador.normalizar(limpio);
            if (!limpio.isEmpty() && !clave.isEmpty() && claves.add(clave)) {
                salida.add(limpio);
            }
        }
        return salida;
    }

    /**
     * Turns null into an empty string and trims, so text fields never hold null.
     */
    private static String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
