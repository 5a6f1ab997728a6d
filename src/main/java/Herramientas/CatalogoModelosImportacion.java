/*
 * Holds a fixed, ordered catalog of ten import models, each with a hyphenated code shown to users,
 * an underscored code used for storage, and a description. buscar resolves a code by comparing it,
 * trimmed and ignoring case, with both codes of each model in list order. When nothing matches, a
 * few alternative codes are mapped to MOD_009 or MOD_010, and anything else gives null.
 */
package Herramientas;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Catálogo fijo de modelos de importación.
 * Mantiene el código visible y la clave técnica de persistencia por separado.
 */
public final class CatalogoModelosImportacion {

    public static final ModeloImportacion MOD_001 = new ModeloImportacion("MOD-001", "MOD_001", "Reporte de Tráfico TXT");
    public static final ModeloImportacion MOD_002 = new ModeloImportacion("MOD-002", "MOD_002", "Reporte de Tráfico PDF");
    public static final ModeloImportacion MOD_003 = new ModeloImportacion("MOD-003", "MOD_003", "Resultado de Tráfico · Ruta Celda XLS");
    public static final ModeloImportacion MOD_004 = new ModeloImportacion("MOD-004", "MOD_004", "Titularidad por documento");
    public static final ModeloImportacion MOD_005 = new ModeloImportacion("MOD-005", "MOD_005", "Resultado de Tráfico · Abonado XLS");
    public static final ModeloImportacion MOD_006 = new ModeloImportacion("MOD-006", "MOD_006", "Resultado de Tráfico · Abonado XLSX");
    public static final ModeloImportacion MOD_007 = new ModeloImportacion("MOD-007", "MOD_007", "Sábana por línea XLSX");
    public static final ModeloImportacion MOD_008 = new ModeloImportacion("MOD-008", "MOD_008", "Tráfico por coordenadas/celdas XLSX");
    public static final ModeloImportacion MOD_009 = new ModeloImportacion("MOD-009", "MOD_009", "Plantilla de tráfico externa 563043");
    public static final ModeloImportacion MOD_010 = new ModeloImportacion("MOD-010", "MOD_010", "Sábana TEMIS de abonado TXT (ANI/MSISDN)");

    /**
     * This order is both what listar returns and the order buscar checks; the list is
     * unmodifiable, so callers cannot change the catalog through it.
     */
    private static final List<ModeloImportacion> TODOS = Collections.unmodifiableList(Arrays.asList(
            MOD_001,
            MOD_002,
            MOD_003,
            MOD_004,
            MOD_005,
            MOD_006,
            MOD_007,
            MOD_008,
            MOD_009,
            MOD_010
    ));

    private CatalogoModelosImportacion() {
    }

    public static List<ModeloImportacion> listar() {
        return TODOS;
    }

    /**
     * Null or blank codes return null at once. Example: " mod_003 " is trimmed to "mod_003" and
     * matches MOD_003's storage code ignoring case. The alternative codes are only checked when no
     * model matched.
     */
    public static ModeloImportacion buscar(String codigo) {
        String buscado = seguro(codigo);
        if (buscado.isEmpty()) {
            return null;
        }
        for (ModeloImportacion modelo : TODOS) {
            if (modelo.coincide(buscado)) {
                return modelo;
            }
        }

        // Códigos alternativos aceptados
        if ("EMPRESA_563043".equalsIgnoreCase(buscado) || "EMPRESA_563043_ASISTIDO".equalsIgnoreCase(buscado)) {
            return MOD_009;
        }
        if ("MOD_001_ABONADO".equalsIgnoreCase(buscado)) {
            return MOD_010;
        }
        return null;
    }

    /**
     * The private constructor means only the catalog's constants exist; every field is trimmed,
     * and null becomes empty.
     */
    public static final class ModeloImportacion {

        private final String codigoVisible;
        private final String codigoPersistencia;
        private final String descripcion;

        private ModeloImportacion(String codigoVisible, String codigoPersistencia, String descripcion) {
            this.codigoVisible = seguro(codigoVisible);
            this.codigoPersistencia = seguro(codigoPersistencia);
            this.descripcion = seguro(descripcion);
        }

        public String getCodigoVisible() {
            return codigoVisible;
        }

        public String getCodigoPersistencia() {
            return codigoPersistencia;
        }

        public String getDescripcion() {
            return descripcion;
        }

        /**
         * Also returned by toString, so anything that renders a model through toString shows, for
         * example, "MOD-001 · Reporte de Tráfico TXT".
         */
        public String getEtiqueta() {
            return codigoVisible + " · " + descripcion;
        }

        /**
         * The argument is trimmed too; null becomes "", which matches no model because every
         * catalog code is non-empty.
         */
        public boolean coincide(String codigo) {
            String c = seguro(codigo);
            return codigoVisible.equalsIgnoreCase(c) || codigoPersistencia.equalsIgnoreCase(c);
        }

        @Override
        public String toString() {
            return getEtiqueta();
        }
    }

    private static String seguro(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
