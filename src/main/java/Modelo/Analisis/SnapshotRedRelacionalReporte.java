/*
 * Holds a finished image of the relational network plus the data behind it for a report. The
 * constructor takes a private copy of the PNG bytes, turning null into an empty array. It trims
 * the view and filter texts, turning null into an empty string, and clamps the visible node and
 * relation counts to zero or above. tieneRaster, tieneFundamento and tieneContenido then answer
 * whether there is anything to print without callers checking fields themselves.
 */
package Modelo.Analisis;

import java.util.Arrays;

/**
 * Instantánea autocontenida de la red relacional para reportes analíticos.
 *
 * <p>Contiene un raster PNG y el fundamento de la red relacional.</p>
 */
public final class SnapshotRedRelacionalReporte {

    /**
     * Never null; an empty array stands for no image.
     */
    private final byte[] rasterPng;
    /**
     * Kept by reference and may be null.
     */
    private final DocumentoFundamentoRedRelacional fundamento;
    private final String vista;
    private final String filtros;
    private final int nodosVisibles;
    private final int relacionesVisibles;

    public SnapshotRedRelacionalReporte(byte[] rasterPng,
                                        DocumentoFundamentoRedRelacional fundamento,
                                        String vista,
                                        String filtros,
                                        int nodosVisibles,
                                        int relacionesVisibles) {
        this.rasterPng = rasterPng == null ? new byte[0] : Arrays.copyOf(rasterPng, rasterPng.length);
        this.fundamento = fundamento;
        this.vista = limpiar(vista);
        this.filtros = limpiar(filtros);
        this.nodosVisibles = Math.max(0, nodosVisibles);
        this.relacionesVisibles = Math.max(0, relacionesVisibles);
    }

    /** Devuelve una copia defensiva del PNG generado. */
    public byte[] getRasterPng() {
        return Arrays.copyOf(rasterPng, rasterPng.length);
    }

    /**
     * True only for a non-empty byte array, so a null or zero-length input reads as no raster.
     */
    public boolean tieneRaster() {
        return rasterPng.length > 0;
    }

    public DocumentoFundamentoRedRelacional getFundamento() {
        return fundamento;
    }

    /**
     * A non-null document with zero entries counts as having no basis.
     */
    public boolean tieneFundamento() {
        return fundamento != null && fundamento.getCantidadFundamentos() > 0;
    }

    public String getVista() {
        return vista;
    }

    public String getFiltros() {
        return filtros;
    }

    public int getNodosVisibles() {
        return nodosVisibles;
    }

    public int getRelacionesVisibles() {
        return relacionesVisibles;
    }

    /**
     * True when either the image or the basis is present; false only when both are absent.
     */
    public boolean tieneContenido() {
        return tieneRaster() || tieneFundamento();
    }

    private static String limpiar(String v) {
        return v == null ? "" : v.trim();
    }
}
