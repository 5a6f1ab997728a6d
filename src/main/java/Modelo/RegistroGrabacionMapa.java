/*
 * Holds the metadata of one map recording, together with the forensic-session data captured at its
 * start and end, as a mutable bean. Every String setter goes through safe or lower, so text fields
 * are never null: null becomes an empty string and surrounding whitespace is trimmed. The hash
 * fields are also lowercased. The int and double setters clamp negatives to zero, while the two
 * Long identifiers and the forensic flag are stored as given. No setter reads another field, so
 * the fields may be filled in any order.
 */
package Modelo;

/**
 * Representa una grabación de mapa y los datos forenses asociados.
 */
public class RegistroGrabacionMapa {

    /**
     * Boxed so it can stay null until an identifier is assigned; unlike the text fields, its
     * setter stores null as given.
     */
    private Long idGrabacion;
    /**
     * Text fields start as empty strings so their getters return a non-null value even before any
     * setter runs.
     */
    private String fechaHoraInicio = "";
    private String fechaHoraFin = "";
    private String archivo = "";
    private String sha256 = "";
    private String nombreMapa = "";
    private String tipoMapa = "";
    private String filtroAbonados = "";
    private String modalidad = "";
    /**
     * Numeric fields default to zero and, through their setters, never hold a negative value.
     */
    private int fps;
    private int totalFrames;
    private double duracionSegundos;
    private String modoTemporal = "";
    private String rangoActivo = "";
    private String direccionInicial = "";
    private String velocidadInicial = "";
    private boolean modoForenseActivo;
    private Long idSesionForense;
    private String uuidSesionForense = "";
    private int cantidadRegistrosDatasetInicio;
    private String hashDatasetInicio = "";
    private int cantidadRegistrosDatasetFin;
    private String hashDatasetFin = "";
    private String hashConfiguracionForense = "";

    public Long getIdGrabacion() { return idGrabacion; }
    public void setIdGrabacion(Long idGrabacion) { this.idGrabacion = idGrabacion; }

    public String getFechaHoraInicio() { return fechaHoraInicio; }
    public void setFechaHoraInicio(String valor) { fechaHoraInicio = safe(valor); }

    public String getFechaHoraFin() { return fechaHoraFin; }
    public void setFechaHoraFin(String valor) { fechaHoraFin = safe(valor); }

    public String getArchivo() { return archivo; }
    public void setArchivo(String valor) { archivo = safe(valor); }

    public String getSha256() { return sha256; }
    /**
     * Lowercasing makes digests written in either case store identically, e.g. " AB12 " is stored
     * as "ab12".
     */
    public void setSha256(String valor) { sha256 = lower(valor); }

    public String getNombreMapa() { return nombreMapa; }
    public void setNombreMapa(String valor) { nombreMapa = safe(valor); }

    public String getTipoMapa() { return tipoMapa; }
    public void setTipoMapa(String valor) { tipoMapa = safe(valor); }

    public String getFiltroAbonados() { return filtroAbonados; }
    public void setFiltroAbonados(String valor) { filtroAbonados = safe(valor); }

    public String getModalidad() { return modalidad; }
    public void setModalidad(String valor) { modalidad = safe(valor); }

    public int getFps() { return fps; }
    /**
     * Negative input clamps to zero, e.g. setFps(-5) stores 0, and positive values pass unchanged;
     * setTotalFrames follows the same rule.
     */
    public void setFps(int fps) { this.fps = Math.max(0, fps); }

    public int getTotalFrames() { return totalFrames; }
    public void setTotalFrames(int totalFrames) { this.totalFrames = Math.max(0, totalFrames); }

    public double getDuracionSegundos() { return duracionSegundos; }
    /**
     * Clamps negatives to 0.0, e.g. -2.5 becomes 0.0; Math.max returns NaN when given NaN, so NaN
     * is stored as is.
     */
    public void setDuracionSegundos(double valor) { duracionSegundos = Math.max(0.0, valor); }

    public String getModoTemporal() { return modoTemporal; }
    public void setModoTemporal(String valor) { modoTemporal = safe(valor); }

    public String getRangoActivo() { return rangoActivo; }
    public void setRangoActivo(String valor) { rangoActivo = safe(valor); }

    public String getDireccionInicial() { return direccionInicial; }
    public void setDireccionInicial(String valor) { direccionInicial = safe(valor); }

    public String getVelocidadInicial() { return velocidadInicial; }
    public void setVelocidadInicial(String valor) { velocidadInicial = safe(valor); }

    public boolean isModoForenseActivo() { return modoForenseActivo; }
    public void setModoForenseActivo(boolean valor) { modoForenseActivo = valor; }

    public Long getIdSesionForense() { return idSesionForense; }
    /**
     * Stored without any check, so null remains null and any long value is accepted.
     */
    public void setIdSesionForense(Long valor) { idSesionForense = valor; }

    public String getUuidSesionForense() { return uuidSesionForense; }
    public void setUuidSesionForense(String valor) { uuidSesionForense = safe(valor); }

    public int getCantidadRegistrosDatasetInicio() { return cantidadRegistrosDatasetInicio; }
    /**
     * Same clamp as the other counters: setCantidadRegistrosDatasetInicio(-1) stores 0.
     */
    public void setCantidadRegistrosDatasetInicio(int valor) { cantidadRegistrosDatasetInicio = Math.max(0, valor); }

    public String getHashDatasetInicio() { return hashDatasetInicio; }
    public void setHashDatasetInicio(String valor) { hashDatasetInicio = lower(valor); }

    public int getCantidadRegistrosDatasetFin() { return cantidadRegistrosDatasetFin; }
    public void setCantidadRegistrosDatasetFin(int valor) { cantidadRegistrosDatasetFin = Math.max(0, valor); }

    public String getHashDatasetFin() { return hashDatasetFin; }
    public void setHashDatasetFin(String valor) { hashDatasetFin = lower(valor); }

    public String getHashConfiguracionForense() { return hashConfiguracionForense; }
    public void setHashConfiguracionForense(String valor) { hashConfiguracionForense = lower(valor); }

    /**
     * Maps null to "" and trims leading and trailing whitespace; every text setter relies on this
     * to keep its field non-null.
     */
    private static String safe(String valor) { return valor == null ? "" : valor.trim(); }
    /**
     * Trims before lowercasing, so null yields "" instead of throwing, and " FF " becomes "ff".
     */
    private static String lower(String valor) { return safe(valor).toLowerCase(); }
}
