/*
 * Captures the settings of one session for building KMZ output: coverage aperture, radius unit,
 * time grouping, polygon detail, colouring, label contents, folder structure and data type.
 * Enum-like strings are validated in their setters and fall back to defaults, and some setters
 * read or rewrite other fields, so the order of calls changes the result. construirAgrupacion and
 * construirEtiqueta turn groups of flags into codes joined by '>', and construirResumen flattens
 * everything into one readable line that also carries the stored configuration hash.
 */
package Modelo;

public class ConfiguracionForenseSesion {

    /**
     * Both identifiers stay null until assigned.
     */
    private Long idConfiguracion = null;
    private Long idSesion = null;
    private String fechaHoraRegistro = "";
    /**
     * These defaults match the fallbacks the setters use for aperture, polygon detail, colour
     * mode, folder structure and operation mode.
     */
    private int aperturaPorDefecto = 120;
    /**
     * When false, construirResumen reports the radius unit as METROS instead of KILOMETROS.
     */
    private boolean radioEnKilometros = true;
    private boolean agruparPorAnio = true;
    private boolean agruparPorMes = true;
    private boolean agruparPorDia = true;
    private boolean agruparPorHora = true;
    private String nivelDetallePoligono = "MEDIO";
    private boolean colorDinamico = true;
    private String modoColorKMZ = "POR_RADIO";
    private String colorFijo = "6600ff00";
    private int opacidadPoligono = 50;
    private boolean incluirLeyendaAbonados = true;
    private boolean etiquetaMostrarOrden = true;
    private boolean etiquetaMostrarAbonado = false;
    private boolean etiquetaMostrarCelda = true;
    private boolean etiquetaMostrarFechaHora = false;
    private String estructuraKMZ = "TEMPORAL";
    private boolean incluirExtendedData = true;
    private String modoOperacion = "LLAMADAS";
    private String hashConfiguracionSha256 = "";
    private String usuarioSistema = "";
    private String equipo = "";

    public Long getIdConfiguracion() {
        return idConfiguracion;
    }

    public void setIdConfiguracion(Long idConfiguracion) {
        this.idConfiguracion = idConfiguracion;
    }

    public Long getIdSesion() {
        return idSesion;
    }

    public void setIdSesion(Long idSesion) {
        this.idSesion = idSesion;
    }

    public String getFechaHoraRegistro() {
        return fechaHoraRegistro;
    }

    public void setFechaHoraRegistro(String fechaHoraRegistro) {
        this.fechaHoraRegistro = safe(fechaHoraRegistro);
    }

    public int getAperturaPorDefecto() {
        return aperturaPorDefecto;
    }

    public void setAperturaPorDefecto(int aperturaPorDefecto) {
        // Accepts 10 to 360 inclusive; anything else resets to 120 rather than being clamped, so
        // both 5 and 400 become 120.
        this.aperturaPorDefecto = aperturaPorDefecto >= 10 && aperturaPorDefecto <= 360 ? aperturaPorDefecto : 120;
    }

    public boolean isRadioEnKilometros() {
        return radioEnKilometros;
    }

    public void setRadioEnKilometros(boolean radioEnKilometros) {
        this.radioEnKilometros = radioEnKilometros;
    }

    public boolean isAgruparPorAnio() { return agruparPorAnio; }
    public void setAgruparPorAnio(boolean agruparPorAnio) { this.agruparPorAnio = agruparPorAnio; }
    public boolean isAgruparPorMes() { return agruparPorMes; }
    public void setAgruparPorMes(boolean agruparPorMes) { this.agruparPorMes = agruparPorMes; }
    public boolean isAgruparPorDia() { return agruparPorDia; }
    public void setAgruparPorDia(boolean agruparPorDia) { this.agruparPorDia = agruparPorDia; }
    public boolean isAgruparPorHora() { return agruparPorHora; }
    public void setAgruparPorHora(boolean agruparPorHora) { this.agruparPorHora = agruparPorHora; }

    public String getNivelDetallePoligono() {
        return nivelDetallePoligono;
    }

    public void setNivelDetallePoligono(String nivelDetallePoligono) {
        // Case-insensitive: " alto " becomes "ALTO", while any other text, null included, becomes
        // "MEDIO".
        String valor = safe(nivelDetallePoligono).toUpperCase();
        if (!"BAJO".equals(valor) && !"MEDIO".equals(valor) && !"ALTO".equals(valor)) {
            valor = "MEDIO";
        }
        this.nivelDetallePoligono = valor;
    }

    public boolean isColorDinamico() {
        return colorDinamico;
    }

    public void setColorDinamico(boolean colorDinamico) {
        this.colorDinamico = colorDinamico;
        // Only rewrites the colour mode when it is empty, POR_RADIO or FIJO, mapping true to
        // POR_RADIO and false to FIJO; POR_ABONADO and PERSONALIZADO survive, though the flag
        // still takes the new value.
        if (modoColorKMZ == null || modoColorKMZ.trim().isEmpty() || "POR_RADIO".equals(modoColorKMZ) || "FIJO".equals(modoColorKMZ)) {
            modoColorKMZ = colorDinamico ? "POR_RADIO" : "FIJO";
        }
    }

    public String getModoColorKMZ() { return modoColorKMZ; }
    public void setModoColorKMZ(String modoColorKMZ) {
        // Unknown text falls back according to the current colorDinamico, and then the flag is
        // recomputed so that only POR_RADIO leaves it true; after setModoColorKMZ("POR_ABONADO")
        // the flag is false even if it was true before.
        String valor = safe(modoColorKMZ).toUpperCase();
        if (!"POR_RADIO".equals(valor) && !"POR_ABONADO".equals(valor) && !"PERSONALIZADO".equals(valor) && !"FIJO".equals(valor)) {
            valor = colorDinamico ? "POR_RADIO" : "FIJO";
        }
        this.modoColorKMZ = valor;
        this.colorDinamico = "POR_RADIO".equals(valor);
    }
    public String getColorFijo() { return colorFijo; }
    /**
     * Stored only trimmed; unlike the colorMapa setter in Abonado, no format is checked.
     */
    public void setColorFijo(String colorFijo) { this.colorFijo = safe(colorFijo); }
    public int getOpacidadPoligono() { return opacidadPoligono; }
    /**
     * Clamps to 10..100, e.g. 0 becomes 10 and 150 becomes 100, unlike the aperture setter, which
     * resets.
     */
    public void setOpacidadPoligono(int opacidadPoligono) { this.opacidadPoligono = Math.max(10, Math.min(100, opacidadPoligono)); }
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

    public String getEstructuraKMZ() {
        return estructuraKMZ;
    }

    public void setEstructuraKMZ(String estructuraKMZ) {
        String valor = safe(estructuraKMZ).toUpperCase();
        if (!"SIN_AGRUPAR".equals(valor)
                && !"TEMPORAL".equals(valor)
                && !"ABONADO".equals(valor)
                && !"ABONADO_TEMPORAL".equals(valor)
                && !"TEMPORAL_ABONADO".equals(valor)) {
            // The fallback reads the current grouping flags, so set those first: with all four off
            // an unknown value becomes SIN_AGRUPAR, otherwise TEMPORAL.
            valor = construirAgrupacion().equals("SIN_AGRUPAR") ? "SIN_AGRUPAR" : "TEMPORAL";
        }
        this.estructuraKMZ = valor;
    }

    public boolean isIncluirExtendedData() {
        return incluirExtendedData;
    }

    public void setIncluirExtendedData(boolean incluirExtendedData) {
        this.incluirExtendedData = incluirExtendedData;
    }

    public String getModoOperacion() {
        return modoOperacion;
    }

    public void setModoOperacion(String modoOperacion) {
        String valor = safe(modoOperacion).toUpperCase();
        // Anything other than GPRS, after trimming and upper-casing, is stored as LLAMADAS, null
        // included.
        this.modoOperacion = "GPRS".equals(valor) ? "GPRS" : "LLAMADAS";
    }

    public String getHashConfiguracionSha256() {
        return hashConfiguracionSha256;
    }

    public void setHashConfiguracionSha256(String hashConfiguracionSha256) {
        // Lower-cased so stored hex digests compare equal whatever case they arrived in.
        this.hashConfiguracionSha256 = safe(hashConfiguracionSha256).toLowerCase();
    }

    public String getUsuarioSistema() {
        return usuarioSistema;
    }

    public void setUsuarioSistema(String usuarioSistema) {
        this.usuarioSistema = safe(usuarioSistema);
    }

    public String getEquipo() {
        return equipo;
    }

    public void setEquipo(String equipo) {
        this.equipo = safe(equipo);
    }

    /**
     * Reads the fields directly, so it reflects the latest setter calls; the hash shown is
     * whatever was stored, not one computed here.
     */
    public String construirResumen() {
        return "Apertura por defecto=" + aperturaPorDefecto
                + "; unidad radio=" + (radioEnKilometros ? "KILOMETROS" : "METROS")
                + "; agrupación=" + construirAgrupacion()
                + "; detalle polígono=" + nivelDetallePoligono
                + "; estructura KMZ=" + estructuraKMZ
                + "; modo color KMZ=" + modoColorKMZ
                + "; color dinámico legado=" + (colorDinamico ? "SI" : "NO")
                + "; color fijo=" + colorFijo
                + "; opacidad polígono=" + opacidadPoligono + "%"
                + "; leyenda abonados=" + (incluirLeyendaAbonados ? "SI" : "NO")
                + "; etiqueta=" + construirEtiqueta()
                + "; información detallada=" + (incluirExtendedData ? "SI" : "NO")
                + "; tipo de datos=" + modoOperacion
                + "; hash configuración=" + hashConfiguracionSha256 + ".";
    }

    public String construirAgrupacion() {
        // Returns SIN_AGRUPAR when all four flags are off, which also decides the setEstructuraKMZ
        // fallback.
        if (!agruparPorAnio && !agruparPorMes && !agruparPorDia && !agruparPorHora) return "SIN_AGRUPAR";
        StringBuilder sb = new StringBuilder();
        // The order is fixed from coarse to fine whichever flags are set, e.g. year and day only
        // give ANIO>DIA, and the defaults give ANIO>MES>DIA>HORA.
        anexarAgrupacion(sb, agruparPorAnio, "ANIO");
        anexarAgrupacion(sb, agruparPorMes, "MES");
        anexarAgrupacion(sb, agruparPorDia, "DIA");
        anexarAgrupacion(sb, agruparPorHora, "HORA");
        return sb.toString();
    }

    /**
     * With the defaults (order and cell on) this yields ORDEN>CELDA; with all four off it yields
     * AUTOMATICA instead of an empty string.
     */
    public String construirEtiqueta() {
        StringBuilder sb = new StringBuilder();
        anexarAgrupacion(sb, etiquetaMostrarOrden, "ORDEN");
        anexarAgrupacion(sb, etiquetaMostrarAbonado, "ABONADO");
        anexarAgrupacion(sb, etiquetaMostrarCelda, "CELDA");
        anexarAgrupacion(sb, etiquetaMostrarFechaHora, "FECHA_HORA");
        return sb.length() == 0 ? "AUTOMATICA" : sb.toString();
    }

    /**
     * Shared by both builders: it skips inactive entries and puts '>' only between names, so the
     * result never has a leading or trailing separator.
     */
    private void anexarAgrupacion(StringBuilder sb, boolean activo, String nombre) {
        if (!activo) return;
        if (sb.length() > 0) sb.append('>');
        sb.append(nombre);
    }

    private String safe(String valor) {
        // Shared by the text setters: null becomes an empty string and surrounding spaces are
        // dropped before any upper-casing or comparison.
        return valor == null ? "" : valor.trim();
    }
}
