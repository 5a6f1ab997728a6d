/*
 * Summarises the subscriber state captured in a forensic snapshot: the session id, the snapshot
 * timestamp text, counts of subscribers, aliases, relations and import links, and a SHA-256 text.
 * Setters clamp numbers to zero or more, trim strings and lowercase the hash. estaDisponible
 * treats the snapshot as usable only when it has both a positive session id and a non-empty hash.
 * construirResumen renders the counts and hash as one semicolon-separated line.
 */
package Modelo;

/**
 * Resumen del estado de abonados tomado en un snapshot forense.
 */
public class ResumenSnapshotAbonadosForense {

    private long idSesion = 0L;
    private String fechaHoraSnapshot = "";
    private int cantidadAbonados = 0;
    private int cantidadAliases = 0;
    private int cantidadRelaciones = 0;
    private int cantidadVinculosImportacion = 0;
    private String hashAbonadosSha256 = "";

    public long getIdSesion() {
        return idSesion;
    }

    public void setIdSesion(long idSesion) {
        this.idSesion = Math.max(0L, idSesion);
    }

    public String getFechaHoraSnapshot() {
        return fechaHoraSnapshot;
    }

    public void setFechaHoraSnapshot(String fechaHoraSnapshot) {
        this.fechaHoraSnapshot = safe(fechaHoraSnapshot);
    }

    public int getCantidadAbonados() {
        return cantidadAbonados;
    }

    public void setCantidadAbonados(int cantidadAbonados) {
        this.cantidadAbonados = Math.max(0, cantidadAbonados);
    }

    public int getCantidadAliases() {
        return cantidadAliases;
    }

    public void setCantidadAliases(int cantidadAliases) {
        this.cantidadAliases = Math.max(0, cantidadAliases);
    }

    public int getCantidadRelaciones() {
        return cantidadRelaciones;
    }

    public void setCantidadRelaciones(int cantidadRelaciones) {
        this.cantidadRelaciones = Math.max(0, cantidadRelaciones);
    }

    public int getCantidadVinculosImportacion() {
        return cantidadVinculosImportacion;
    }

    public void setCantidadVinculosImportacion(int cantidadVinculosImportacion) {
        this.cantidadVinculosImportacion = Math.max(0, cantidadVinculosImportacion);
    }

    public String getHashAbonadosSha256() {
        return hashAbonadosSha256;
    }

    public void setHashAbonadosSha256(String hashAbonadosSha256) {
        this.hashAbonadosSha256 = safe(hashAbonadosSha256).toLowerCase();
    }

    /**
     * With the defaults of 0 and "" a fresh instance returns false. Setting only idSesion to 7
     * still gives false until a hash is set, and a hash of "   " trims to "", which also keeps it
     * false.
     */
    public boolean estaDisponible() {
        return idSesion > 0L && !hashAbonadosSha256.isEmpty();
    }

    /**
     * With 3 subscribers, 1 alias, 0 relations and 2 links this yields "abonados=3; alias=1;
     * relaciones_evento_abonado=0; vinculos_importacion=2; SHA-256=" followed by the hash; the
     * session and timestamp are not included.
     */
    public String construirResumen() {
        return "abonados=" + cantidadAbonados
                + "; alias=" + cantidadAliases
                + "; relaciones_evento_abonado=" + cantidadRelaciones
                + "; vinculos_importacion=" + cantidadVinculosImportacion
                + "; SHA-256=" + hashAbonadosSha256;
    }

    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
