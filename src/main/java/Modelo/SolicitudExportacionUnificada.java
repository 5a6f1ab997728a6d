/*
 * Holds the mutable settings of a bulk export: scope, format, the tabs to export and two content
 * flags. Setters replace a null scope or format with GENERAL_COMPLETO or XLSX, the same values the
 * fields start with, so those getters never return null. Tabs are described by the nested Pestana
 * value type, and this object owns the list: setPestanas copies non-null entries in, while
 * getPestanas hands out a read-only view.
 */
package Modelo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Estado de una exportación masiva: alcance, formato, pestañas y opciones comunes.
 */
public final class SolicitudExportacionUnificada {

    public enum Alcance {
        LIBRO_BELDELOR_COMPLETO("Libro BELDELOR completo"),
        GENERAL_COMPLETO("GENERAL completo"),
        PESTANA_ACTUAL("Pestaña actual completa"),
        VARIAS_PESTANAS("Una o varias pestañas"),
        FILAS_SELECCIONADAS("Filas seleccionadas de la pestaña actual"),
        DESDE_FILA_ACTIVA("Desde la fila activa hasta el final"),
        AREA_CARGA("Área de Carga"),
        MAPA_VISIBLES("Mapa - elementos visibles"),
        MAPA_SELECCION("Mapa - selección actual");

        private final String etiqueta;

        Alcance(String etiqueta) {
            this.etiqueta = etiqueta;
        }

        /**
         * getEtiqueta and toString return the same label; toString makes the constant display that
         * label wherever it is shown as text.
         */
        public String getEtiqueta() {
            return etiqueta;
        }

        @Override
        public String toString() {
            return etiqueta;
        }
    }

    public enum TipoPestana {
        GENERAL,
        ABONADO,
        SIN_ASIGNAR
    }

    public static final class Pestana {
        private final TipoPestana tipo;
        private final Long idAbonado;
        private final String nombre;

        public Pestana(TipoPestana tipo, Long idAbonado, String nombre) {
            // A null type becomes GENERAL and a null name becomes empty, while idAbonado keeps any
            // value, including null or non-positive ones.
            this.tipo = tipo == null ? TipoPestana.GENERAL : tipo;
            this.idAbonado = idAbonado;
            this.nombre = nombre == null ? "" : nombre.trim();
        }

        public static Pestana general() {
            return new Pestana(TipoPestana.GENERAL, null, "GENERAL");
        }

        public static Pestana sinAsignar() {
            return new Pestana(TipoPestana.SIN_ASIGNAR, null, "SIN ASIGNAR");
        }

        /**
         * The long parameter is boxed, so a tab built here always has a non-null idAbonado, though
         * it may still be zero or negative.
         */
        public static Pestana abonado(long idAbonado, String nombre) {
            return new Pestana(TipoPestana.ABONADO, idAbonado, nombre);
        }

        public TipoPestana getTipo() {
            return tipo;
        }

        public Long getIdAbonado() {
            return idAbonado;
        }

        public String getNombre() {
            return nombre;
        }

        public boolean esAbonado() {
            // True only for ABONADO tabs with a positive id: abonado(0, "x") gives false, and a
            // GENERAL tab gives false whatever its id.
            return tipo == TipoPestana.ABONADO && idAbonado != null && idAbonado > 0L;
        }

        @Override
        public String toString() {
            return nombre;
        }
    }

    private Alcance alcance = Alcance.GENERAL_COMPLETO;
    private FormatoExportacionMasiva formato = FormatoExportacionMasiva.XLSX;
    private final List<Pestana> pestanas = new ArrayList<>();
    private boolean incluirEncabezados = true;
    private boolean incluirExtendedData = true;

    public Alcance getAlcance() {
        return alcance;
    }

    public void setAlcance(Alcance alcance) {
        this.alcance = alcance == null ? Alcance.GENERAL_COMPLETO : alcance;
    }

    public FormatoExportacionMasiva getFormato() {
        return formato;
    }

    public void setFormato(FormatoExportacionMasiva formato) {
        this.formato = formato == null ? FormatoExportacionMasiva.XLSX : formato;
    }

    public List<Pestana> getPestanas() {
        // The view is backed by the internal list, so later setPestanas calls show through it, and
        // add or remove on it throws UnsupportedOperationException.
        return Collections.unmodifiableList(pestanas);
    }

    public void setPestanas(List<Pestana> nuevas) {
        // Clearing first makes each call replace the whole list; null input leaves it empty, null
        // entries are dropped and duplicates are kept, so [a, null, b] is stored as [a, b].
        pestanas.clear();
        if (nuevas != null) {
            for (Pestana pestana : nuevas) {
                if (pestana != null) {
                    pestanas.add(pestana);
                }
            }
        }
    }

    public boolean isIncluirEncabezados() {
        return incluirEncabezados;
    }

    public void setIncluirEncabezados(boolean incluirEncabezados) {
        this.incluirEncabezados = incluirEncabezados;
    }

    public boolean isIncluirExtendedData() {
        return incluirExtendedData;
    }

    public void setIncluirExtendedData(boolean incluirExtendedData) {
        this.incluirExtendedData = incluirExtendedData;
    }
}
