/*
 * Stores technical context as text: the timestamp, installation id, base UUID, system user,
 * equipment, the CUI values, licence id, BELDELOR version, an HMAC-SHA256 context signature, and a
 * continuity flag with its detail. Every string setter trims its input and stores null as "", so
 * no getter returns null. construirResumenCompacto joins most of these values into one "key=value;
 * " line.
 */
package Modelo;

public class ContextoTecnicoForense {

    private String fechaHora = "";
    private String idInstalacion = "";
    private String uuidBase = "";
    private String usuarioSistema = "";
    private String equipo = "";

    private String cuiLocal = "";
    private String cuiIndex = "";
    private String idLicencia = "";
    private String versionBeldelor = "";
    /**
     * Holds whatever signature text a caller sets; it is trimmed but not computed or checked here.
     */
    private String firmaContextoHmacSha256 = "";

    /**
     * False until set, so a fresh context reports continuity as "NO".
     */
    private boolean continuidadValida;
    private String detalleContinuidad = "";

    public String getFechaHora(){ return fechaHora; }
    public void setFechaHora(String v){ fechaHora = texto(v); }

    public String getIdInstalacion(){ return idInstalacion; }
    public void setIdInstalacion(String v){ idInstalacion = texto(v); }

    public String getUuidBase(){ return uuidBase; }
    public void setUuidBase(String v){ uuidBase = texto(v); }

    public String getUsuarioSistema(){ return usuarioSistema; }
    public void setUsuarioSistema(String v){ usuarioSistema = texto(v); }

    public String getEquipo(){ return equipo; }
    public void setEquipo(String v){ equipo = texto(v); }

    public String getCuiLocal(){ return cuiLocal; }
    public void setCuiLocal(String v){ cuiLocal = texto(v); }

    public String getCuiIndex(){ return cuiIndex; }
    public void setCuiIndex(String v){ cuiIndex = texto(v); }

    public String getIdLicencia(){ return idLicencia; }
    public void setIdLicencia(String v){ idLicencia = texto(v); }

    public String getVersionBeldelor(){ return versionBeldelor; }
    public void setVersionBeldelor(String v){ versionBeldelor = texto(v); }

    public String getFirmaContextoHmacSha256(){ return firmaContextoHmacSha256; }
    public void setFirmaContextoHmacSha256(String v){ firmaContextoHmacSha256 = texto(v); }

    public boolean isContinuidadValida(){ return continuidadValida; }
    public void setContinuidadValida(boolean v){ continuidadValida = v; }

    public String getDetalleContinuidad(){ return detalleContinuidad; }
    public void setDetalleContinuidad(String v){ detalleContinuidad = texto(v); }

    /**
     * The timestamp and continuity detail are left out, and continuity appears as OK or NO. Empty
     * fields still appear, for example "equipo=" when no equipment is set.
     */
    public String construirResumenCompacto(){
        return "instalacion=" + idInstalacion
                + "; base=" + uuidBase
                + "; usuario=" + usuarioSistema
                + "; equipo=" + equipo
                + "; cui_local=" + cuiLocal
                + "; cui_index=" + cuiIndex
                + "; id_licencia=" + idLicencia
                + "; version_beldelor=" + versionBeldelor
                + "; continuidad=" + (continuidadValida ? "OK" : "NO")
                + "; firma_contexto_hmac=" + firmaContextoHmacSha256;
    }

    /**
     * Shared normalization for every string setter: null becomes "", and anything else is trimmed.
     */
    private String texto(String v){ return v == null ? "" : v.trim(); }
}
